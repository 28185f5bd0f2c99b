/*
 * Record of per-sample cross-validation predictions, held as parallel arrays indexed by validated
 * sample. It offers counts and sorted sets of original row indices. A prediction below 0 is never
 * counted as an error. `errorCount` counts such cases per entry, while the index sets merge
 * repeated rows. `classNames` is copied into an unmodifiable list, and `List.copyOf` rejects a
 * null list or null names.
 */
package app.pca;

import java.util.List;

// Cross-validation outcome — per-sample predictions
public record ValidationOutcome(
        int[] sampleIndices,
        int[] foldIds,
        int[] predictedLabels,
        int[] actualLabels,
        double[][] probabilities,
        List<String> classNames,
        boolean binary,
        int splitCount,
        int datasetSampleCount) implements ModelOutput {

    public ValidationOutcome {
        classNames = List.copyOf(classNames);
    }

    /** Number of validated samples in cross-validation. */
    public int sampleCount() { return sampleIndices.length; }

    /** Number of wrongly predicted samples. */
    public int errorCount() {
        int n = 0;
        for (int i = 0; i < sampleIndices.length; i++) {
            // A negative prediction means no prediction was made, so it does not count as an
            // error.
            if (predictedLabels[i] >= 0 && actualLabels[i] != predictedLabels[i]) n++;
        }
        return n;
    }

    /** Set of validated training-table rows (original indices). */
    public java.util.Set<Integer> sampleIndexSet() {
        // The TreeSet returns the indices sorted and merges repeated rows.
        java.util.Set<Integer> s = new java.util.TreeSet<>();
        for (int idx : sampleIndices) s.add(idx);
        return s;
    }

    /** Original indices of misclassified validated rows. */
    public java.util.Set<Integer> errorIndexSet() {
        // Uses the same error rule as `errorCount`, but repeated rows merge, so this set can be
        // smaller than that count.
        java.util.Set<Integer> s = new java.util.TreeSet<>();
        for (int i = 0; i < sampleIndices.length; i++) {
            if (predictedLabels[i] >= 0 && actualLabels[i] != predictedLabels[i]) {
                s.add(sampleIndices[i]);
            }
        }
        return s;
    }
}
