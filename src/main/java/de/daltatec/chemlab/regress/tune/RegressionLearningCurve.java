package de.daltatec.chemlab.regress.tune;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.regress.RegressionTargets;
import de.daltatec.chemlab.regress.RegressorModel;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.eval.RegressionEvaluator;
import de.daltatec.chemlab.regress.eval.RegressionMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.pca.EvalOptions;

/**
 * Learning curve of a regressor: cross-validated and training R² over growing random subsamples
 * of the dataset (30 % to 100 %).
 */
public final class RegressionLearningCurve {

    /** Points of the curve; arrays are parallel, NaN marks a point whose fit failed. */
    public record LearningCurveResult(double[] fractions, int[] sampleCounts,
                                      double[] trainingScores, double[] validationScores) {
    }

    private static final int POINTS = 6;

    private RegressionLearningCurve() { }

    /** The curve of the regressor with its default parameters, validated with {@code options}. */
    public static LearningCurveResult compute(RegressorSpec spec, Dataset dataset, EvalOptions options) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (ParamSpec p : spec.createRuns(dataset)) {
            params.put(p.getName(), p.getDefaultValue());
        }
        double[] fractions = new double[POINTS];
        int[] counts = new int[POINTS];
        double[] training = new double[POINTS];
        double[] validation = new double[POINTS];
        for (int i = 0; i < POINTS; i++) {
            fractions[i] = 0.3 + i * 0.7 / (POINTS - 1);
            // Each point draws its own subsample, reproducible from the validation seed.
            Dataset sub = dataset.subsetRows(subsample(dataset.sampleCount(), fractions[i], options.seed() + 31L * i));
            counts[i] = sub.sampleCount();
            // A subsample too small for the model or its validation leaves a gap (NaN) in the curve.
            try {
                validation[i] = RegressionScorer.R2.score(
                        RegressionEvaluator.evaluateModel(spec, params, sub, options, null));
            } catch (RuntimeException e) {
                validation[i] = Double.NaN;
            }
            try {
                RegressorModel fit = spec.getTrainer().train(sub, params, CancellableProgress.NONE);
                double[] y = RegressionTargets.targetValues(sub);
                double[] yhat = new double[y.length];
                double[][] x = sub.getValues();
                for (int r = 0; r < y.length; r++) yhat[r] = fit.predict(x[r]);
                training[i] = RegressionMetrics.rSquared(y, yhat);
            } catch (Exception e) {
                training[i] = Double.NaN;
            }
        }
        return new LearningCurveResult(fractions, counts, training, validation);
    }

    /**
     * A random subsample of round(fraction · n) rows (at least 3) in original order. Regression
     * targets are continuous, so unlike classification the subsample is not stratified.
     */
    static int[] subsample(int n, double fraction, long seed) {
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < n; i++) all.add(i);
        Collections.shuffle(all, new Random(seed));
        int take = Math.min(n, Math.max(3, (int) Math.round(fraction * n)));
        List<Integer> picked = new ArrayList<>(all.subList(0, take));
        Collections.sort(picked);
        int[] rows = new int[take];
        for (int i = 0; i < take; i++) rows[i] = picked.get(i);
        return rows;
    }
}
