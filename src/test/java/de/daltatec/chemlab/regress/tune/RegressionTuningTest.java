/*
 * Builds one seeded, almost noiseless linear dataset and uses it for two checks. It tunes ridge
 * regression by grid search scored with negated RMSE. It also computes the learning curve of
 * linear regression. The tuner must pick the smallest ridge penalty in the regressor's own range,
 * and the curve must grow to the full dataset while keeping a high cross-validated R².
 */
package de.daltatec.chemlab.regress.tune;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.methods.RegressorCatalog;
import de.daltatec.chemlab.classify.tune.TuningResult;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Random;

import app.pca.EvalOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Regression tuning and the learning curve on a known linear relation. */
class RegressionTuningTest {

    /** y = 4·x0 − x1 plus a little noise, on 60 samples of three features. */
    private static Dataset linear() {
        Random random = new Random(11);
        double[][] x = new double[60][3];
        String[] y = new String[60];
        String[] names = new String[60];
        for (int i = 0; i < 60; i++) {
            for (int j = 0; j < 3; j++) x[i][j] = random.nextDouble() * 5;
            // The noise has standard deviation 0.1 on features spread over [0, 5), so an exact
            // linear fit leaves almost no error. The third feature, x2, does not enter the target.
            y[i] = Double.toString(4 * x[i][0] - x[i][1] + random.nextGaussian() * 0.1);
            names[i] = "S" + i;
        }
        return new Dataset(x, new String[] {"a", "b", "c"}, names, y);
    }

    private static RegressorSpec regressor(String id) {
        // Throws if no regressor has the id, so a renamed catalog entry fails the test at once.
        return RegressorCatalog.allRegressors().stream().filter(r -> r.getId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void tunerPrefersTheSmallRidgePenaltyAndScoresErrorsNegated() {
        RegressorSpec ridge = regressor("ridge");
        TuningResult result = RegressionTuner.tune(
                new RegressionTuner.TuningSpec("grid", RegressionScorer.RMSE, 10, 2, 1L),
                ridge, linear(), EvalOptions.of(5, 42L), Map.of(), CancellableProgress.NONE);
        // The expected penalty is the lower bound of the "alpha" range among the ridge's run
        // parameters, after removing seed parameters. With so little noise, the least shrinkage
        // fits best.
        double min = RegressionTuner.removeSeedParams(ridge.createRuns(linear())).stream()
                .filter(p -> p.getName().equals("alpha")).findFirst().orElseThrow().getMin();
        // The tuned value is read through Number, so either an integer or a floating-point alpha
        // is accepted.
        assertEquals(min, ((Number) result.params().get("alpha")).doubleValue(), 1e-12);
        // RMSE is an error, so the best (negated) score is the one closest to zero.
        assertTrue(result.bestScore() < 0 && result.bestScore() > -0.5, "best −RMSE " + result.bestScore());
    }

    @Test
    void learningCurveGrowsToTheWholeDatasetAndValidatesWell() {
        Dataset data = linear();
        RegressionLearningCurve.LearningCurveResult curve =
                RegressionLearningCurve.compute(regressor("linreg"), data, EvalOptions.of(5, 42L));
        int[] counts = curve.sampleCounts();
        // The curve's first point trains on 18 of the 60 samples.
        assertEquals(18, counts[0]);
        assertEquals(data.sampleCount(), counts[counts.length - 1]);
        // The sample counts must rise strictly from point to point, with no repeated size.
        for (int i = 1; i < counts.length; i++) assertTrue(counts[i] > counts[i - 1]);
        int last = counts.length - 1;
        assertTrue(curve.validationScores()[last] > 0.99, "CV R² " + curve.validationScores()[last]);
        // At the full size the fit on its own training data must score at least as well as
        // cross-validation.
        assertTrue(curve.trainingScores()[last] >= curve.validationScores()[last]);
    }
}
