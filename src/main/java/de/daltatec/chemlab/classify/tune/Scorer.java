package de.daltatec.chemlab.classify.tune;

import app.pca.ClassWeights;
import de.daltatec.chemlab.classify.eval.ClassificationResult;

/**
 * The tuning objective. Each entry names one metric key of the evaluation
 * result's metric map.
 */
public enum Scorer {

    /** Accuracy — fraction of correct classifications. */
    ACCURACY("Accuracy"),

    /** Balanced accuracy — mean per-class recall. */
    BALANCED_ACCURACY("Balanced Accuracy"),

    /** F1 macro-averaged over all classes. */
    F1_MACRO("F1 (macro)"),

    /** Matthews correlation coefficient. */
    MCC("MCC"),

    /** Area under the ROC curve. */
    ROC_AUC("ROC-AUC");

    private final String metricKey;

    Scorer(String metricKey) {
        this.metricKey = metricKey;
    }

    /** The key of this metric in the evaluation's metric map. */
    public String metricKey() {
        return metricKey;
    }

    /** The label shown in the UI (identical to the metric key). */
    public String displayName() {
        return metricKey;
    }

    /**
     * Extract this objective's score from an evaluation result.
     * Returns {@code -Infinity} when the metric is absent or {@code NaN}.
     */
    public double score(ClassificationResult result) {
        // The metric is read from the ClassWeights entry's map under metricKey. A null result or a
        // missing entry yields no value.
        ClassWeights weights = result == null ? null : result.findResult(ClassWeights.class);
        Double value = weights == null ? null : weights.weights().get(metricKey);
        if (value == null || value.isNaN()) {
            // When scores are maximized, -Infinity ranks a missing or NaN metric below every real
            // score, so that trial never wins.
            return Double.NEGATIVE_INFINITY;
        }
        return value;
    }

    @Override
    public String toString() {
        return metricKey;
    }
}
