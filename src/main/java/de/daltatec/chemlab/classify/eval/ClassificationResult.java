package de.daltatec.chemlab.classify.eval;

import java.util.List;

import app.pca.ClassWeights;
import app.pca.ModelOutput;

/**
 * Ordered collection of {@link app.pca.ModelOutput} tabs plus class labels.
 *
 */
public final class ClassificationResult {
    private final List<ModelOutput> results;
    private final List<String>      labels;

    /** {@code labels} is the ordered list of class names. */
    public ClassificationResult(List<ModelOutput> results, List<String> labels) {
        // List.copyOf takes immutable copies, so later changes to the caller's lists do not show
        // up here. It throws on null elements.
        this.results = List.copyOf(results);
        this.labels  = List.copyOf(labels);
    }

    public List<ModelOutput> getResults() { return results; }
    public List<String>      getLabels()  { return labels;  }

    /** Finds the first output of the given type, or {@code null} if absent. */
    public <T extends ModelOutput> T findResult(Class<T> type) {
        // Outputs are scanned in insertion order, and subclasses of type also match, so the
        // earliest compatible output wins.
        for (ModelOutput result : results) {
            if (type.isInstance(result)) {
                return type.cast(result);
            }
        }
        return null;
    }

    /**
     * Convenience accessor for the {@code "Accuracy"} key in the first
     * {@link ClassWeights} output. Returns {@link Double#NaN} when absent.
     */
    public double getAccuracy() {
        ClassWeights weights = findResult(ClassWeights.class);
        if (weights == null) {
            return Double.NaN;
        }
        Double value = weights.weights().get("Accuracy");
        return value == null ? Double.NaN : value.doubleValue();
    }
}
