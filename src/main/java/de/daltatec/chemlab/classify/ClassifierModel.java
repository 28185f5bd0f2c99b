package de.daltatec.chemlab.classify;

import java.io.Serializable;
import java.util.List;

/**
 * A trained model of any family. All families answer the same
 * family-agnostic questions — predictions, probabilities, novelty.
 */
public interface ClassifierModel extends Serializable {

    /** The class labels. */
    List<String> classNames();

    /** Number of input features the model was trained on. */
    int featureCount();

    /** One decision value per class. */
    double[] decisionFunction(double[] features);

    /** One probability per class. */
    double[] predictProba(double[] features);

    /** Index of the class with the highest probability. */
    default int predict(double[] features) {
        // Ties go to the lowest index, so equal probabilities resolve to the earliest entry of
        // classNames.
        return argmax(predictProba(features));
    }

    /**
     * How far the sample sits from everything seen in training; larger means
     * more suspicious. Zero by default.
     */
    default double noveltyScore(double[] features) {
        // Zero never exceeds the default limit of +inf, so models without a novelty measure never
        // flag a sample.
        return 0.0;
    }

    /** Threshold for {@link #noveltyScore}; {@code +inf} by default. */
    default double noveltyLimit() {
        return Double.POSITIVE_INFINITY;
    }

    /** {@code true} for families whose probabilities are real ones. */
    default boolean probabilistic() {
        return false;
    }

    /** Index of the first largest value. */
    static int argmax(double[] values) {
        // An empty array still yields 0, which is no valid index, so callers must pass at least
        // one value.
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) best = i;
        }
        return best;
    }
}
