/*
 * Checks the PCA and PLS engines on small seeded data: a noisy line drives PCA fitting, projection
 * and the T²/SPE diagnostics, and two-class sets from TestData drive PLS-DA, OPLS-DA, VIP-based
 * feature selection and the permutation test. Each test builds its own data and options and fits
 * through the engines' static entry points. evaluate and evaluateSelected then take the fitted
 * model or selection back together with the same data and options, and the assertions read the
 * returned result fields. Fixed Random seeds keep every threshold check reproducible.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.MetricsRecord;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.ModelType;
import de.daltatec.chemlab.core.PlsFitResult;
import de.daltatec.chemlab.core.PlsModel;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PCA (fit, projection, diagnostics) and PLS-DA / OPLS-DA with cross-validated Q². */
class PcaPlsTest {

    /** Points on the line (t, 2t) plus small noise on a third column. */
    private static Dataset line() {
        // A fixed seed keeps the noise column the same on every run, and with it the explained
        // ratio and the loading's small third entry.
        Random random = new Random(3);
        double[][] x = new double[20][3];
        for (int i = 0; i < x.length; i++) {
            // t runs from −9.5 to 9.5 in steps of 1, so the first two columns already have mean 0;
            // the projection check at t = 20 relies on that.
            double t = i - 9.5;
            // Noise with standard deviation 0.01, against a spread of about ±9.5 along the line,
            // leaves nearly all of the variance on the first component.
            x[i] = new double[] {t, 2 * t, 0.01 * random.nextGaussian()};
        }
        return new Dataset(x, TestData.names("f", 3), TestData.names("s", 20), null);
    }

    @Test
    void pcaFindsTheLineAndProjectsNewSamplesOntoIt() {
        Dataset data = line();
        // Two components are requested although the data is almost one-dimensional, and the count
        // check confirms the fit keeps both.
        Projector pca = PcaEngine.fitPca(data, Scaling.MEAN_CENTER, 2);
        assertEquals(2, pca.componentCount());
        assertTrue(pca.explainedRatio[0] > 0.999, "first component explains the line");
        // The loading points along (1, 2, 0)/√5, up to sign.
        double sign = Math.signum(pca.loadings[0][0]);
        assertArrayEquals(new double[] {1 / Math.sqrt(5), 2 / Math.sqrt(5), 0},
                new double[] {sign * pca.loadings[0][0], sign * pca.loadings[1][0], sign * pca.loadings[2][0]}, 1e-3);

        // Projecting the training rows gives back the training scores.
        double[][] projected = pca.project(data.getValues());
        // Agreement to 1e-9 shows that project applies the same centring as the fit.
        for (int i = 0; i < projected.length; i++) {
            assertArrayEquals(pca.scores[i], projected[i], 1e-9);
        }
        // A new sample at t = 20 (mean 0) lies 20·√5 along the line.
        double[][] fresh = pca.project(new double[][] {{20, 40, 0}});
        // Worked: (20, 40, 0)·(1, 2, 0)/√5 = 100/√5 = 20√5 ≈ 44.72; the looser tolerance absorbs
        // the small noise in the loading and in the mean.
        assertEquals(20 * Math.sqrt(5), sign * fresh[0][0], 1e-2);
        // The third column equals the sum of the first two in every row, so the centred 4×3 data
        // has rank at most 2, and 2 is the expected estimate.
        assertEquals(2, PcaEngine.estimateComponents(new Dataset(new double[][] {{1, 0, 1}, {0, 1, 1}, {1, 1, 2}, {2, 0, 2}},
                TestData.names("f", 3), TestData.names("s", 4), null), Scaling.MEAN_CENTER));
    }

    @Test
    void diagnosticsFlagASampleFarOutAlongTheModel() {
        Dataset data = line();
        // With a single component, the outlier's offset along the line feeds T² while its residual
        // stays near zero.
        Projector pca = PcaEngine.fitPca(data, Scaling.MEAN_CENTER, 1);
        // clone copies only the outer array, so assigning a new row 0 leaves the array returned by
        // getValues unchanged.
        double[][] withOutlier = data.getValues().clone();
        // Far out along the line: a large T² with no residual.
        withOutlier[0] = new double[] {30, 60, 0};
        PlsDiagnostics.DiagnosticsResult result = PlsDiagnostics.diagnose(pca, withOutlier, 1, 0.95);
        assertTrue(result.t2[0] > result.t2Limit);
        assertTrue(result.outliers[0]);
        // Every other sample, including those at the ends of the training line, must stay within
        // the limit.
        for (int i = 1; i < withOutlier.length; i++) {
            assertFalse(result.t2[i] > result.t2Limit, "sample " + i);
        }
        // Per-feature contributions add up to the sample's T² and (in absolute value) its SPE.
        double[] t2Parts = PlsDiagnostics.t2Contributions(pca, withOutlier, 0, 1);
        double[] speParts = PlsDiagnostics.speContributions(pca, withOutlier, 3, 1);
        assertEquals(result.t2[0], java.util.Arrays.stream(t2Parts).sum(), 1e-9);
        // SPE parts are summed as absolute values, so individual parts may be negative.
        assertEquals(result.spe[3], java.util.Arrays.stream(speParts).map(Math::abs).sum(), 1e-12);
    }

    @Test
    void plsDaSeparatesTwoClassesWithAHighCrossValidatedQ2() {
        // 30 samples, 15 per class with A first and B second, and 6 features; B is shifted by 4 on
        // features 0 and 1.
        Dataset data = TestData.twoClasses(15, 6, 4.0, 11);
        ModelOptions options = new ModelOptions().setModelType(ModelType.PLS_DA)
                .setComponents(2).setOrthogonalComponents(0);
        PlsModel model = PlsDaEngine.fit(data, options);
        PlsFitResult fit = PlsDaEngine.evaluate(model, data, options);
        // Accuracy is measured on the training samples, where a shift of 4 noise standard
        // deviations separates the classes completely.
        assertEquals(1.0, fit.accuracy, 1e-9);
        assertTrue(fit.q2 > 0.6, "CV Q² " + fit.q2);
        // The VIP ranks the two shifted features first.
        assertTrue(Math.min(fit.vip[0], fit.vip[1]) > Math.max(fit.vip[2], fit.vip[5]));
        assertEquals("B", fit.referenceClass);
        assertEquals(data.sampleCount(), fit.actualClasses.length);
        // Index 29 is the last class B sample and is coded 1, in line with B as the reference
        // class.
        assertEquals(1, fit.actualClasses[29]);

        // Labels that carry no information give a poor Q².
        String[] shuffled = data.getLabels().clone();
        // Alternating labels cut across the first-15 / last-15 split that the shift follows, so
        // the features hardly predict them.
        for (int i = 0; i < shuffled.length; i++) shuffled[i] = i % 2 == 0 ? "A" : "B";
        Dataset noise = new Dataset(data.getValues(), data.getFeatureNames(), data.getSampleNames(), shuffled);
        assertTrue(PlsDaEngine.crossValidatedQ2(noise, options) < 0.3);
    }

    @Test
    void oplsDaRemovesAnOrthogonalVariationAndPredictsTheClasses() {
        // Feature 2 carries a large variation unrelated to the classes that OPLS should filter.
        Dataset base = TestData.twoClasses(12, 5, 3.0, 5);
        // The drift is written into the array that getValues returns, and base is fitted
        // afterwards.
        double[][] x = base.getValues();
        Random random = new Random(9);
        for (double[] row : x) {
            // One draw with standard deviation 8 is added to both features 2 and 3 of a row,
            // giving a strong shared variation that does not depend on the class.
            double drift = 8 * random.nextGaussian();
            row[2] += drift;
            row[3] += drift;
        }
        ModelOptions options = new ModelOptions().setModelType(ModelType.OPLS_DA)
                .setComponents(1).setOrthogonalComponents(1);
        PlsModel model = PlsDaEngine.fit(base, options);
        // nOrthogonal reports that the fit kept the requested orthogonal component.
        assertEquals(1, model.nOrthogonal);
        PlsFitResult fit = PlsDaEngine.evaluate(model, base, options);
        assertTrue(fit.accuracy > 0.9);
        assertTrue(fit.q2 > 0.5, "CV Q² " + fit.q2);
    }

    @Test
    void variableSelectionKeepsTheInformativeFeatures() {
        // Eight features, of which only 0 and 1 carry the class shift.
        Dataset data = TestData.twoClasses(15, 8, 4.0, 21);
        ModelOptions options = new ModelOptions().setModelType(ModelType.PLS_DA)
                .setComponents(1).setOrthogonalComponents(0).setVipThreshold(1.0);
        PlsDaEngine.Selected selected = PlsDaEngine.selectFeatures(data, options);
        PlsFitResult fit = PlsDaEngine.evaluateSelected(selected, data, options);
        // keptFeatures lists the original column indices, while fullVip still covers all 8
        // features.
        assertArrayEquals(new int[] {0, 1}, fit.keptFeatures);
        assertEquals(8, fit.fullVip.length);
    }

    @Test
    void permutationTestGivesASmallPValueForRealClasses() {
        // 20 samples, 10 per class, and 4 features.
        Dataset data = TestData.twoClasses(10, 4, 4.0, 13);
        ModelOptions options = new ModelOptions().setModelType(ModelType.PLS_DA)
                .setComponents(1).setOrthogonalComponents(0).setPermutationCount(19).setCvFolds(5);
        // A one-element array lets the lambda record the last progress index, because captured
        // locals must be effectively final.
        int[] calls = {0};
        MetricsRecord result = PermutationTest.runPermutationTest(data, options, i -> calls[0] = i);
        assertEquals(19, calls[0]);
        // The last reported index equals the permutation count, and there is one permuted Q² per
        // permutation.
        assertEquals(19, result.permutedQ2().length);
        // No permutation reaches the observed Q²: p = 1 / 20.
        assertEquals(0.05, result.pQ2(), 1e-12);
        assertTrue(result.q2() > 0.5);
    }
}
