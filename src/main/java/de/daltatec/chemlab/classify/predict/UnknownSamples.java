package de.daltatec.chemlab.classify.predict;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Detects the reserved "Unknown" class label and a legacy "Test" label inside a
 * loaded dataset and splits the dataset into model-training rows and prediction
 * rows. Matching is case-/whitespace-insensitive.
 */
public final class UnknownSamples {

    /** Accepted spellings of the unknown-class label (lowercased, trimmed). */
    private static final List<String> UNKNOWN_NAMES =
            List.of("unknown", "unknowns", "unlabelled", "unlabeled", "unassigned", "?");

    /** Accepted spellings of the legacy test-class label (lowercased, trimmed). */
    private static final List<String> TEST_NAMES = List.of("test", "query", "predict");

    /**
     * Return the actual label spelling present in the dataset that matches the
     * reserved unknown class, or {@code null} when absent.
     */
    public static String findUnknownLabel(Dataset dataset) {
        return findLabel(dataset, UNKNOWN_NAMES);
    }

    /**
     * Return the actual label spelling present in the dataset that acts as a
     * legacy test class, or {@code null} when absent or when a canonical
     * "Unknown" label already exists.
     */
    public static String findTestLabel(Dataset dataset) {
        // An unknown label takes priority, so a dataset holding both "Unknown" and "Test" reports
        // no test label.
        if (findUnknownLabel(dataset) != null) return null;
        return findLabel(dataset, TEST_NAMES);
    }

    private static String findLabel(Dataset dataset, List<String> candidates) {
        if (dataset == null || dataset.getLabels() == null) return null;
        List<String> distinct = dataset.distinctLabels();
        // The outer loop runs over candidates, so list order sets priority. "unknown" is preferred
        // over "?" whatever order the dataset's labels come in.
        for (String candidate : candidates) {
            for (String label : distinct) {
                // The dataset's own spelling is returned, e.g. " Unknown ", so split() can match
                // rows against it.
                if (normalize(label).equals(candidate)) return label;
            }
        }
        return null;
    }

    /**
     * Partition the dataset into known rows (all other labels) and unknown rows
     * (the given unknown label). When no unknown label is given the whole
     * dataset is treated as known data.
     */
    public static SplitResult split(Dataset dataset, String unknownLabel) {
        if (dataset == null) {
            return new SplitResult(null, null, unknownLabel);
        }
        String[] labels = dataset.getLabels();
        // A null or blank unknown label, or an unlabeled dataset, puts every row in the known
        // partition. The unknown partition is then null.
        if (unknownLabel == null || unknownLabel.isBlank() || labels == null) {
            return new SplitResult(dataset, null, unknownLabel);
        }
        List<Integer> known = new ArrayList<>();
        List<Integer> unknown = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // Matching is normalized, so "UNKNOWN " matches "unknown". A null row label normalizes
            // to "" and never matches, because a blank unknownLabel was rejected above.
            if (sameLabel(labels[i], unknownLabel)) {
                unknown.add(i);
            } else {
                known.add(i);
            }
        }
        // The known partition is null rather than empty when every row is unknown. Callers must
        // check for null.
        Dataset knownDataset = known.isEmpty() ? null : dataset.subsetRows(toIntArray(known));
        // "Unknowns" come back without class labels — we don't know them
        Dataset unknownDataset = null;
        if (!unknown.isEmpty()) {
            Dataset raw = dataset.subsetRows(toIntArray(unknown));
            // The rows are rebuilt with null labels, so the reserved label never reaches
            // prediction as a class.
            unknownDataset = new Dataset(raw.getValues(), raw.getFeatureNames(),
                    raw.getSampleNames(), null);
        }
        return new SplitResult(knownDataset, unknownDataset, unknownLabel);
    }

    /**
     * Normalized (case-/whitespace-insensitive) membership test: is any of the
     * labels the same as {@code value}?
     */
    public static boolean containsLabel(List<String> labels, String value) {
        if (labels == null || value == null) return false;
        for (String label : labels) {
            if (sameLabel(label, value)) return true;
        }
        return false;
    }

    private static boolean sameLabel(String label, String other) {
        return normalize(label).equals(normalize(other));
    }

    private static String normalize(String label) {
        // Locale.ROOT keeps lowercasing independent of the default locale, e.g. "I" stays "i"
        // under a Turkish locale.
        return label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Result of {@link #split(Dataset, String)}; either partition may be null.
     */
    public record SplitResult(Dataset known, Dataset unknown, String unknownLabel) {

        /** Number of actual unknown rows (0 when the label is absent). */
        public int unknownCount() {
            return unknown == null ? 0 : unknown.sampleCount();
        }

        public Dataset getKnown() { return known; }
        public Dataset getUnknown() { return unknown; }
        public String getUnknownLabel() { return unknownLabel; }
    }
}
