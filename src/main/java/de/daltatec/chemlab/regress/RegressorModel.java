package de.daltatec.chemlab.regress;

import java.io.Serializable;

/** A trained regression model predicting a scalar value per sample. */
public interface RegressorModel extends Serializable {

    int featureCount();

    /** Predict the scalar target value. */
    double predict(double[] features);

    /** Novelty score for a single sample; models without one return 0.0. */
    default double noveltyScore(double[] features) {
        // 0.0 never exceeds the default limit of positive infinity, so models without a score flag
        // no sample as novel.
        return 0.0;
    }

    /**
     * Novelty threshold belonging to {@link #noveltyScore(double[])}. Samples with a score above
     * this are considered novel by the model.
     */
    default double noveltyLimit() {
        return Double.POSITIVE_INFINITY;
    }

    /** Whether the model provides prediction intervals. */
    default boolean providesInterval() {
        return false;
    }

    /** Prediction interval at the given confidence level, null if unsupported. */
    default double[] predictionInterval(double[] features, double confidence) {
        // Check providesInterval() before calling. The default returns null.
        return null;
    }
}
