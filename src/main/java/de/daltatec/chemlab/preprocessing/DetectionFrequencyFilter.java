package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Masks features that are detected too rarely — a <em>detection frequency</em> filter.
 *
 * <p>For every feature the <em>detection frequency</em> is measured: the fraction of
 * samples in which the feature is detected at all, i.e. carries a finite non-zero
 * value. Features detected in fewer than {@link #minFraction} of the samples are
 * replaced by the column mean. Unlike deleting the column, masking keeps the data
 * shape intact; the replaced values carry no information and leave the variable
 * contributing only a constant.</p>
 *
 * <p>With {@code perClass} the frequency is measured within every labelled class and
 * the best class counts: 0.5 then means "must be detected in at least half the samples
 * of at least one class". 0.0 disables the filter, 1.0 demands detection in every
 * sample (of a class).</p>
 */
public final class DetectionFrequencyFilter implements Transformer {

    private static final long serialVersionUID = 3050328969716173148L;

    /** Minimum detection frequency a feature must reach to be kept. */
    private final double minFraction;

    /** Apply the filter to every class separately (must reach the threshold in one). */
    private final boolean perClass;

    /** Per-feature flag: masked (replaced by the column mean) or kept. Set by {@link #fit}. */
    private boolean[] masked;

    /** Per-feature column mean used to replace masked values. Set by {@link #fit}. */
    private double[] mean;

    /** Masks features detected in fewer than 50% of the samples. */
    public DetectionFrequencyFilter() {
        this(0.5, false);
    }

    /**
     * @param minFraction minimum detection frequency, in {@code [0, 1]}:
     *                    {@code 0} disables the filter, {@code 1} demands detection in
     *                    every sample
     */
    public DetectionFrequencyFilter(double minFraction) {
        this(minFraction, false);
    }

    /**
     * @param minFraction minimum detection frequency, in {@code [0, 1]}
     * @param perClass    demand the threshold in at least one <em>class</em>; without
     *                    usable {@linkplain Dataset#getLabels labels} all samples count
     */
    public DetectionFrequencyFilter(double minFraction, boolean perClass) {
        if (!Double.isFinite(minFraction) || minFraction < 0 || minFraction > 1) {
            throw new IllegalArgumentException("minFraction must be in [0, 1], was " + minFraction);
        }
        this.minFraction = minFraction;
        this.perClass = perClass;
    }

    @Override
    public Dataset fit(Dataset source) {
        int cols = source.featureCount();
        double[][] matrix = source.getValues();

        masked = new boolean[cols];
        mean = new double[cols];
        // Null means whole-dataset frequency. This is both the non-per-class case and the case of
        // no usable labels.
        int[][] classes = perClass ? classRows(source) : null;

        for (int c = 0; c < cols; c++) {
            double[] column = ArrayStatistics.column(matrix, c);
            // The replacement mean is taken over the whole column, whatever the class split.
            mean[c] = ArrayStatistics.mean(column);
            // Example: 4 of 10 samples detected gives 0.4, which is masked at the 0.5 default. Per
            // class, 3 of 4 in one class gives 0.75, which is kept.
            double frequency = detectionFraction(column, classes);
            // Strict less-than: reaching the threshold exactly keeps the feature. With 0 nothing
            // is masked. With 1 a single undetected sample masks the feature.
            masked[c] = frequency < minFraction;
        }
        return apply(source);
    }

    @Override
    public Dataset apply(Dataset source) {
        // An unfitted apply fits on the given data. That mask then stays in place for every later
        // call.
        if (masked == null) {
            fit(source);
        }
        // Masked columns become the constant training mean in every dataset.
        return ArrayStatistics.withMaskedColumns(source, masked, mean);
    }

    /** Number of features masked during {@link #fit}. */
    public int maskedCount() {
        // Before fit nothing counts as masked.
        if (masked == null) {
            return 0;
        }
        int n = 0;
        for (boolean m : masked) {
            if (m) {
                n++;
            }
        }
        return n;
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT,
            "Detection-Frequency Filter (mask features detected in < %.0f%% of %s)",
            minFraction * 100, perClass ? "the samples of every class" : "samples");
    }

    /**
     * Row indices grouped by label; {@code null} when there are no usable labels.
     */
    static int[][] classRows(Dataset source) {
        String[] labels = source.getLabels();
        if (labels == null) {
            return null;
        }
        // Insertion order keeps classes in first-seen order.
        Map<String, List<Integer>> byLabel = new LinkedHashMap<>();
        for (int r = 0; r < labels.length; r++) {
            // Null or blank labels belong to no class, so those samples count toward no class
            // frequency.
            if (labels[r] != null && !labels[r].isBlank()) {
                byLabel.computeIfAbsent(labels[r], k -> new ArrayList<>()).add(r);
            }
        }
        if (byLabel.isEmpty()) {
            // Null makes detectionFraction fall back to whole-dataset frequency.
            return null;                // unlabelled → fall back to whole-dataset frequency
        }
        int[][] groups = new int[byLabel.size()][];
        int g = 0;
        for (List<Integer> rows : byLabel.values()) {
            int[] group = new int[rows.size()];
            for (int i = 0; i < group.length; i++) {
                group[i] = rows.get(i);
            }
            groups[g++] = group;
        }
        return groups;
    }

    /**
     * The (class-wise maximal) detection frequency of one feature column: the fraction
     * of samples — of the whole dataset, or of the best class — with a finite non-zero
     * value.
     */
    static double detectionFraction(double[] column, int[][] classes) {
        if (classes == null) {
            // A column with no samples yields 0, so any positive threshold masks it.
            return column.length > 0 ? (double) detected(column, null) / column.length : 0;
        }
        double best = 0;
        for (int[] group : classes) {
            // Skips empty groups so the fraction is never 0/0.
            if (group.length == 0) {
                continue;
            }
            // The best class decides. Example: 1 of 2 in one class (0.5) beats 0 of 8 in another.
            best = Math.max(best, (double) detected(column, group) / group.length);
        }
        return best;
    }

    /** Samples with a finite non-zero value ({@code null} = all samples). */
    private static int detected(double[] column, int[] rows) {
        int n = 0;
        if (rows == null) {
            for (double v : column) {
                // Zero, NaN and infinities all count as not detected.
                if (Double.isFinite(v) && v != 0) {
                    n++;
                }
            }
        } else {
            for (int r : rows) {
                double v = column[r];
                if (Double.isFinite(v) && v != 0) {
                    n++;
                }
            }
        }
        return n;
    }
}
