package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;

/**
 * Quantile normalization: forces every sample to share one distribution.
 *
 * <p>Each sample's sorted values are mapped (rank-wise) onto a common <i>reference</i> — the
 * mean of the sorted samples, quantile by quantile. Substituting the reference's value of the
 * same rank makes all samples' distributions alike while preserving each sample's internal
 * ordering. The reference is captured in {@link #fit} and reused for {@link #apply}; {@code
 * apply} before {@code fit} uses the first sample's own distribution as the reference.
 *
 * <p>The mean distribution is computed on a fixed number of quantile points (the feature
 * count), and each sample's finite values are remapped by rank; non-finite cells stay as
 * they are.
 */
public final class QuantileNormalization implements Transformer {

    /**
     * One value per grid point, as many as the fitted feature count. Null until fit.
     */
    private double[] reference;

    @Override
    public Dataset fit(final Dataset dataset) {
        final int cols = dataset.featureCount();
        final double[] mean = new double[cols];
        // Rows with no finite value are skipped, not averaged in as zeros.
        int counted = 0;
        for (final double[] row : dataset.getValues()) {
            final double[] onGrid = sortedToGrid(row, cols);
            if (onGrid != null) {
                for (int i = 0; i < cols; i++) {
                    mean[i] += onGrid[i];
                }
                counted++;
            }
        }
        reference = new double[cols];
        for (int i = 0; i < cols; i++) {
            // With no usable row the reference is all zeros.
            reference[i] = counted > 0 ? mean[i] / counted : 0;
        }
        return apply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        final int cols = dataset.featureCount();
        // The unfitted reference is rebuilt from the first row on every call and never stored.
        final double[] target = reference != null ? reference : uniformReference(dataset, cols);
        final double[][] values = dataset.getValues();
        final double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            out[r] = mapRow(values[r], target, cols);
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    /**
     * The row's finite values, sorted and linearly interpolated onto {@code cols} evenly spaced
     * quantile points; {@code null} when the row has no finite value.
     */
    private static double[] sortedToGrid(final double[] row, final int cols) {
        final double[] values = finiteSorted(row);
        if (values.length == 0) {
            return null;
        }
        final double[] onGrid = new double[cols];
        for (int i = 0; i < cols; i++) {
            // A single grid point sits at quantile 0.
            final double q = cols == 1 ? 0 : i / (double) (cols - 1);
            // Rows with fewer finite values than features are stretched by interpolation: finite
            // values [1, 3] on a grid of 3 give [1, 2, 3].
            onGrid[i] = interp(values, values.length, q);
        }
        return onGrid;
    }

    /** Map the row onto the reference: rank the present values, look up the reference's value
     * of that rank (linearly interpolated to the reference's quantile count if needed). */
    private static double[] mapRow(final double[] row, final double[] target, final int cols) {
        int present = 0;
        for (final double v : row) {
            if (Double.isFinite(v)) {
                present++;
            }
        }
        // Non-finite cells keep their values; only the finite cells are remapped.
        final double[] result = row.clone();
        if (present == 0) {
            return result; // nothing to remap; keep missing cells missing
        }

        // The row's present columns, ordered by their values (ties by column so the
        // mapping is deterministic).
        final Integer[] cols2 = new Integer[present];
        final double[] vals = new double[present];
        int n = 0;
        for (int i = 0; i < row.length; i++) {
            if (Double.isFinite(row[i])) {
                cols2[n] = i;
                vals[n] = row[i];
                n++;
            }
        }
        final Integer[] order = cols2.clone();
        // Arrays.sort on objects is stable, so tied values keep their column order. Ties still
        // receive different reference values, not a shared one.
        Arrays.sort(order, (a, b) -> Double.compare(row[a], row[b]));
        for (int i = 0; i < present; i++) {
            // Rank i of `present` values maps to quantile i / (present - 1). With 3 present values
            // and target [10, 20, 30, 40, 50], the ranks get 10, 30 and 50.
            final double q = present == 1 ? 0 : i / (double) (present - 1);
            result[order[i]] = interp(target, cols, q); // the reference's value at the same relative rank (quantile)
        }
        return result;
    }

    /** The finite values of the row, sorted ascending. */
    private static double[] finiteSorted(final double[] row) {
        int k = 0;
        for (final double v : row) {
            if (Double.isFinite(v)) {
                k++;
            }
        }
        final double[] out = new double[k];
        int p = 0;
        for (final double v : row) {
            if (Double.isFinite(v)) {
                out[p++] = v;
            }
        }
        Arrays.sort(out);
        return out;
    }

    /** Linear interpolation of a sorted, non-empty array at relative position {@code q ∈ [0,1]}. */
    private static double interp(final double[] sorted, final int n, final double q) {
        if (n == 1) {
            return sorted[0];
        }
        // For example, n = 5 and q = 0.3 give pos 1.2, so the result is sorted[1] + 0.2 *
        // (sorted[2] - sorted[1]). When pos is whole, lo equals hi.
        final double pos = q * (n - 1);
        final int lo = (int) Math.floor(pos);
        final int hi = (int) Math.ceil(pos);
        return sorted[lo] + (pos - lo) * (sorted[hi] - sorted[lo]);
    }

    /** Reference used when {@code apply} is called before {@code fit}: the first row's own spread. */
    private static double[] uniformReference(final Dataset dataset, final int cols) {
        final double[] reference = new double[cols];
        // Uses the first row only, so it assumes the dataset has at least one row. If that row has
        // no finite value, the reference stays all zeros.
        final double[] first = sortedToGrid(dataset.getValues()[0], cols);
        if (first != null) {
            System.arraycopy(first, 0, reference, 0, cols);
        }
        return reference;
    }

    @Override
    public String describe() {
        return "Quantile Normalization (match each sample to the mean distribution)";
    }
}
