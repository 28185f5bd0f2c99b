/*
 * Gets the built-in methods through PluginLoader and checks each one works on data. Every
 * classifier must cross-validate on the sample dataset above 0.6 accuracy. Every regressor must
 * fit a noisy linear target with a cross-validated R² above 0.6. Each method runs with the
 * defaults from its ParamSpec list, and the fixed seeds keep the scores the same from run to run.
 */
package de.daltatec.chemlab.plugin;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.eval.ClassificationEvaluator;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.eval.RegressionEvaluator;
import de.daltatec.chemlab.regress.methods.RegressorCatalog;
import de.daltatec.chemlab.regress.tune.RegressionScorer;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import app.pca.AnalysisSession;
import app.pca.Edition;
import app.pca.EvalOptions;
import app.pca.SplitConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The built-in methods reach the catalogues through {@link PluginLoader} and work. */
class BuiltInPluginTest {

    static Map<String, Object> defaults(List<ParamSpec> specs) {
        // Keys keep the spec order; if a name repeats, the later default replaces the earlier one.
        Map<String, Object> params = new LinkedHashMap<>();
        for (ParamSpec spec : specs) params.put(spec.getName(), spec.getDefaultValue());
        return params;
    }

    /** 80 samples of four uniform features with y = 3·x0 − 2·x1 + x2 + 5 and a little noise. */
    static Dataset linearTarget() {
        // The fixed seed makes the data, and so the score thresholds, the same on every run.
        Random random = new Random(3);
        int n = 80;
        double[][] x = new double[n][4];
        String[] names = new String[n];
        String[] y = new String[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 4; j++) x[i][j] = random.nextDouble() * 10;
            names[i] = "S" + i;
            // The target goes into the label array as a string. The noise SD of 0.2 is small
            // against x0 alone, which spans 0 to 30 once multiplied by 3.
            y[i] = Double.toString(3 * x[i][0] - 2 * x[i][1] + x[i][2] + 5 + random.nextGaussian() * 0.2);
        }
        return new Dataset(x, new String[] {"a", "b", "c", "d"}, names, y);
    }

    @Test
    void everyLicensedClassifierIsOfferedAndPredictsThreeClassesAboveChance() {
        Dataset data = SampleData.createSampleDataset();
        List<Classifier> classifiers = PluginLoader.classifiers(new AnalysisSession());
        // Only distinct ids are counted, so twenty different classifiers must be offered.
        assertEquals(20, classifiers.stream().map(Classifier::getId).distinct().count());
        SplitConfig split = new SplitConfig("stratkfold", 3, 0.2, true, 1, 1, 42);
        for (Classifier c : classifiers) {
            // Each classifier's cache key must map to an edition other than ENTERPRISE.
            assertNotEquals(Edition.ENTERPRISE, Edition.fromKey(c.getCacheKey()), c.getId() + " has no licence key");
            // run(data) gives this data's parameter specs, and their defaults become the settings
            // for the cross-validation.
            double accuracy = ClassificationEvaluator.crossValidate(c, defaults(c.run(data)), data, split, null)
                    .getAccuracy();
            // 0.6 is well above the one-in-three accuracy that guessing among three classes would
            // give.
            assertTrue(accuracy > 0.6, c.getId() + " cross-validated accuracy " + accuracy);
        }
    }

    @Test
    void everyRegressorFitsALinearRelation() {
        Dataset data = linearTarget();
        List<RegressorSpec> regressors = PluginLoader.regressors(new AnalysisSession());
        // The loader must offer exactly the catalogue's regressors. They are compared as sets of
        // ids, so order does not matter.
        assertEquals(RegressorCatalog.allRegressors().stream().map(RegressorSpec::getId).collect(Collectors.toSet()),
                regressors.stream().map(RegressorSpec::getId).collect(Collectors.toSet()));
        for (RegressorSpec r : regressors) {
            double r2 = RegressionScorer.R2.score(RegressionEvaluator.evaluateModel(
                    r, defaults(r.createRuns(data)), data, EvalOptions.of(5, 42L), null));
            assertTrue(r2 > 0.6, r.getId() + " cross-validated R² " + r2);
        }
    }
}
