/*
 * Runs linear regression through RegressionEvaluator on a seeded 50 × 3 dataset, then grades the
 * result with QualityAssessor. It checks that a target built from the features gets a green light,
 * that pure noise gets red, and that the numeric score orders the two.
 */
package de.daltatec.chemlab.regress.eval;

import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.assistant.TrafficLight;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.methods.RegressorCatalog;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Random;

import app.pca.EvalOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The regression model report's verdict on a linear target and on pure noise. */
class QualityAssessorTest {

    private static ModelReport assess(boolean linear) {
        // Both calls use the same seed, so the feature matrices are identical and only the target
        // differs.
        Random random = new Random(9);
        double[][] x = new double[50][3];
        String[] y = new String[50];
        String[] names = new String[50];
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 3; j++) x[i][j] = random.nextDouble();
            // The linear target is 5·x0 + 2·x2 with noise of standard deviation 0.05, which linear
            // regression can fit almost exactly; the other target is unrelated Gaussian noise.
            double target = linear ? 5 * x[i][0] + 2 * x[i][2] + random.nextGaussian() * 0.05 : random.nextGaussian();
            // The Dataset takes its targets as strings, so each numeric target is formatted with
            // Double.toString.
            y[i] = Double.toString(target);
            names[i] = "S" + i;
        }
        Dataset data = new Dataset(x, new String[] {"a", "b", "c"}, names, y);
        RegressorSpec linreg = RegressorCatalog.allRegressors().stream()
                .filter(r -> r.getId().equals("linreg")).findFirst().orElseThrow();
        RegressionResult result = RegressionEvaluator.evaluateModel(linreg, Map.of(), data, EvalOptions.of(5, 1L), null);
        // The assessor is given the sample and feature counts (50 and 3) along with the evaluation
        // result.
        return QualityAssessor.assess(result, data.sampleCount(), data.featureCount());
    }

    @Test
    void linearTargetGradesWellAndNoisePoorly() {
        ModelReport good = assess(true);
        ModelReport poor = assess(false);
        // The report headline is the failure message, so a wrong light shows the assessor's own
        // summary.
        assertEquals(TrafficLight.GREEN, good.overallLight, good.headline);
        assertEquals(TrafficLight.RED, poor.overallLight, poor.headline);
        assertTrue(good.score > poor.score);
    }
}
