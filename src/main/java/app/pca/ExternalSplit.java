package app.pca;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * How an external validation set is set apart from the modelling table before
 * a model is trained.
 *
 * <p>Two variants:</p>
 * <ul>
 *   <li>{@link #usesMarkedSamples() marked samples} — concrete samples of the
 *       modelling table, identified by their sample names.</li>
 *   <li>{@link #random random draw} — a fixed fraction with a stored seed,
 *       optionally stratified across the classes.</li>
 * </ul>
 *
 * <p>{@link #split} refuses a training remainder in which fewer than two
 * classes keep at least 2 samples, with a clear message.</p>
 */
public record ExternalSplit(
        double fraction,
        boolean stratified,
        long seed,
        String[] markedSamples) {

    /** A random external split at {@code fraction} of the modelling table. */
    public static ExternalSplit random(double fraction, boolean stratified, long seed) {
        // A null markedSamples selects the random variant.
        return new ExternalSplit(fraction, stratified, seed, null);
    }

    /** A split by explicitly marked samples (sample ids). */
    public static ExternalSplit marked(String... ids) {
        // Null ids, blank ids and duplicates are dropped, keeping the first-seen order. If none
        // remain, the result is still a marked split with an empty array, and split rejects it.
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids) if (id != null && !id.isBlank()) unique.add(id);
        }
        // fraction, stratified and seed are not used when samples are marked.
        return new ExternalSplit(0.0, true, 0L, unique.toArray(new String[0]));
    }

    /** {@code true} when concrete samples are marked instead of drawing randomly. */
    public boolean usesMarkedSamples() {
        // An empty array still counts as marked.
        return markedSamples != null;
    }

    /**
     * Splits the modelling data set into a training remainder and an external
     * validation data set.
     *
     * @param modelling the modelling table
     * @return training remainder, external set, both row index sets (sorted,
     *         training-table-relative) and the ids of marked samples that are
     *         no longer in the modelling table (with random draws always empty)
     * @throws IllegalArgumentException when marking/drawing yields no external
     *         samples, every sample is external, or the remainder keeps too few
     *         samples per class
     */
    public SplitResult split(Dataset modelling) {
        int n = modelling.sampleCount();
        List<String> unresolved = new ArrayList<>();
        int[] external = usesMarkedSamples()
                ? markedIndices(modelling, unresolved)
                : randomIndices(modelling);

        boolean[] isExternal = new boolean[n];
        // Duplicate indices count once.
        for (int idx : external) isExternal[idx] = true;
        int externalCount = 0;
        for (boolean e : isExternal) if (e) externalCount++;
        if (externalCount == 0) {
            // A stratified draw can reach this when every class has 2 samples or fewer.
            throw new IllegalArgumentException(usesMarkedSamples()
                    ? "None of the marked samples is in the modelling table any more ("
                    + String.join(", ", unresolved)
                    + ") — mark samples again."
                    : "The external validation set is empty.");
        }
        int[] externalRows = new int[externalCount];
        int[] trainingRows = new int[n - externalCount];
        int ei = 0, ti = 0;
        for (int i = 0; i < n; i++) {
            if (isExternal[i]) externalRows[ei++] = i;
            else trainingRows[ti++] = i;
        }
        // This is reached when all samples are marked, or with a one-row table where a plain draw
        // still takes one external sample.
        if (trainingRows.length == 0) {
            throw new IllegalArgumentException(
                    "Every sample was assigned to the external validation set.");
        }

        Dataset training = modelling.subsetRows(trainingRows);
        // Coverage is checked on the remainder only; the external set may hold any classes.
        checkClassCoverage(training);
        return new SplitResult(training, modelling.subsetRows(externalRows),
                trainingRows, externalRows, List.copyOf(unresolved));
    }

    // ------------- row selection -------------

    private int[] markedIndices(Dataset data, List<String> unresolved) {
        String[] names = data.getSampleNames();
        java.util.Map<String, Integer> byName = new LinkedHashMap<>();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                // With duplicate sample names, only the first row can be marked.
                if (names[i] != null) byName.putIfAbsent(names[i], i);
            }
        }
        List<Integer> idx = new ArrayList<>();
        for (String id : markedSamples) {
            Integer row = byName.get(id);
            if (row == null) unresolved.add(id); else idx.add(row);
        }
        // Rows are returned in ascending order, while unresolved ids keep their marking order.
        return idx.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    private int[] randomIndices(Dataset data) {
        // The negated form also rejects NaN.
        if (!(fraction > 0.0 && fraction < 1.0)) {
            throw new IllegalArgumentException(
                    "The external validation fraction must lie between 0 and 1, was "
                            + fraction + ".");
        }
        int n = data.sampleCount();
        // One generator serves all classes in their order of first appearance. The same seed, rows
        // and labels therefore always give the same split.
        Random rnd = new Random(seed);
        List<Integer> external = new ArrayList<>();
        String[] labels = data.getLabels();
        if (stratified && labels != null) {
            // Stratified: each class by the fraction, at least 1 external sample
            // per class as long as 2 remain for training.
            java.util.Map<String, List<Integer>> byClass = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                // A null label forms its own class.
                byClass.computeIfAbsent(labels[i], k -> new ArrayList<>()).add(i);
            }
            for (List<Integer> rows : byClass.values()) {
                // Example: 10 rows at 0.25 give round(2.5) = 3 external samples. With 3 rows at
                // 0.1, want is 0 but 1 is taken, and with 2 rows both stay for training.
                int want = (int) Math.round(fraction * rows.size());
                int maxExternal = Math.max(0, rows.size() - 2); // >= 2 remainder
                int chosen = Math.min(maxExternal, Math.max(want, maxExternal > 0 ? 1 : 0));
                List<Integer> shuffled = new ArrayList<>(rows);
                Collections.shuffle(shuffled, rnd);
                external.addAll(shuffled.subList(0, chosen));
            }
        } else {
            List<Integer> all = new ArrayList<>();
            for (int i = 0; i < n; i++) all.add(i);
            Collections.shuffle(all, rnd);
            // A plain draw takes between 1 and n - 1 samples; for example, 10 rows at 0.2 give 2.
            int want = Math.max(1, Math.min(n - 1, (int) Math.round(fraction * n)));
            external.addAll(all.subList(0, want));
        }
        return external.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    /** Checks whether at least two remaining classes keep 2 or more samples. */
    private static void checkClassCoverage(Dataset training) {
        String[] labels = training.getLabels();
        // Without labels, nothing is checked.
        if (labels == null) return;
        java.util.Map<String, Integer> counts = new LinkedHashMap<>();
        for (String label : labels) counts.merge(label, 1, Integer::sum);
        int supported = 0;
        for (int count : counts.values()) if (count >= 2) supported++;
        // Example: a remainder with 5 samples of A and 1 of B keeps only one supported class and
        // is rejected.
        if (supported < 2) {
            throw new IllegalArgumentException(
                    "After setting the external validation set apart, fewer than two "
                            + "classes keep 2 or more training samples. Hold out fewer samples.");
        }
    }

    /** One-line description for logging and messages. */
    public String describe() {
        if (usesMarkedSamples()) {
            return markedSamples.length + " marked sample"
                    + (markedSamples.length == 1 ? "" : "s");
        }
        // Example: fraction 0.25, stratified, seed 7 gives "25% stratified random draw (seed 7)".
        return String.format(Locale.US, "%.0f%% %srandom draw (seed %d)",
                fraction * 100, stratified ? "stratified " : "", seed);
    }

    /**
     * Overridden because the record default compares the array by reference. Double.compare treats
     * NaN as equal to itself and 0.0 and -0.0 as different.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ExternalSplit other
                && Double.compare(other.fraction, fraction) == 0
                && other.stratified == stratified && other.seed == seed
                && Arrays.equals(other.markedSamples, markedSamples);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based equals.
        return Objects.hash(fraction, stratified, seed, Arrays.hashCode(markedSamples));
    }

    @Override
    public String toString() {
        return "ExternalSplit[" + describe() + "]";
    }

    /**
     * Outcome of the split: training remainder, external set, both row index
     * sets and the marked-but-unresolved ids.
     */
    public record SplitResult(
            Dataset training,
            Dataset external,
            int[] trainingRows,
            int[] externalRows,
            List<String> unresolvedMarks) {
    }
}
