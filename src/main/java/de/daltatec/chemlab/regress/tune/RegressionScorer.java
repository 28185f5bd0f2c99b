package de.daltatec.chemlab.regress.tune;

import de.daltatec.chemlab.regress.eval.RegressionResult;

import app.pca.MetricsResult;

/**
 * The regression tuning objective: one metric of the evaluation's metric map, signed so that a
 * higher score is always better (error metrics are negated).
 */
public enum RegressionScorer {

    /** Coefficient of determination. */
    R2("R\u00b2", true),

    /** Root mean squared error (negated). */
    RMSE("RMSE", false),

    /** Mean absolute error (negated). */
    MAE("MAE", false),

    /** Lin's concordance correlation coefficient. */
    CCC("CCC", true),

    /** Ratio of performance to deviation. */
    RPD("RPD", true);

    private final String metricKey;
    private final boolean higherIsBetter;

    RegressionScorer(String metricKey, boolean higherIsBetter) {
        this.metricKey = metricKey;
        this.higherIsBetter = higherIsBetter;
    }

    /** The label shown in the UI (the metric's key). */
    public String displayName() {
        return metricKey;
    }

    /**
     * This objective's score of an evaluation; {@code -Infinity} when the metric is absent or
     * NaN, so such a trial never wins.
     */
    public double score(RegressionResult result) {
        MetricsResult metrics = result == null ? null : result.findResult(MetricsResult.class);
        Double value = metrics == null ? null : metrics.values().get(metricKey);
        if (value == null || value.isNaN()) {
            return Double.NEGATIVE_INFINITY;
        }
        return higherIsBetter ? value : -value;
    }

    @Override
    public String toString() {
        return metricKey;
    }
}
