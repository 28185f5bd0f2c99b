/*
 * Provides finite-aware statistics and Dataset rebuilding for preprocessing. sum, mean and
 * percentile skip NaN and infinite entries, and column copies one column out of a row-major
 * matrix. withMaskedColumns builds fresh row copies and passes them to withValues, which keeps the
 * source's feature names, sample names and labels.
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;

/** Small statistics helpers for preprocessing. */
final class ArrayStatistics {

    /**
     * Adds only finite entries, so NaN and infinities are skipped. An empty array, or one with no
     * finite values, gives 0.0.
     */
    static double sum(double[] values) {
        double total = 0.0;
        for (double value : values) {
            if (Double.isFinite(value)) {
                total += value;
            }
        }
        return total;
    }

    /** Linear-interpolation percentile over the finite values; no finite values -> 0.0. */
    static double percentile(double[] values, double p) {
        int finite = 0;
        for (double value : values) {
            if (Double.isFinite(value)) {
                finite++;
            }
        }
        if (finite == 0) {
            return 0.0;
        }
        double[] sorted = new double[finite];
        int index = 0;
        for (double value : values) {
            if (Double.isFinite(value)) {
                sorted[index++] = value;
            }
        }
        Arrays.sort(sorted);
        if (finite == 1) {
            return sorted[0];
        }
        // p is clamped to 0..100 and mapped onto sorted positions 0..finite-1. For {4, NaN, 1, 3,
        // 2} and p = 50, sorted is {1, 2, 3, 4} and rank = 1.5, so the result is 2 + 0.5 * (3 - 2)
        // = 2.5; p = 150 acts as 100 and gives 4.
        double rank = Math.max(0.0, Math.min(100.0, p)) / 100.0 * (finite - 1);
        int low = (int) Math.floor(rank);
        int high = (int) Math.ceil(rank);
        return sorted[low] + (rank - low) * (sorted[high] - sorted[low]);
    }

    /** A Dataset with replaced values but the original metadata. */
    static Dataset withValues(Dataset source, double[][] values) {
        return new Dataset(
                values, source.getFeatureNames(), source.getSampleNames(), source.getLabels());
    }

    /**
     * A Dataset whose masked columns hold their fill value in every row; the other cells are
     * kept. Rows longer than {@code masked} would run past it.
     */
    static Dataset withMaskedColumns(Dataset source, boolean[] masked, double[] fill) {
        double[][] matrix = source.getValues();
        double[][] out = new double[matrix.length][];
        for (int r = 0; r < matrix.length; r++) {
            double[] row = matrix[r];
            double[] copy = new double[row.length];
            for (int c = 0; c < row.length; c++) {
                copy[c] = masked[c] ? fill[c] : row[c];
            }
            out[r] = copy;
        }
        return withValues(source, out);
    }

    /**
     * Each row must have an entry at index column.
     */
    static double[] column(double[][] values, int column) {
        double[] result = new double[values.length];
        for (int row = 0; row < values.length; row++) {
            result[row] = values[row][column];
        }
        return result;
    }

    /**
     * Divides by the count of finite entries only; with none it returns 0.0 rather than NaN.
     */
    static double mean(double[] values) {
        double total = 0.0;
        int count = 0;
        for (double value : values) {
            if (Double.isFinite(value)) {
                total += value;
                count++;
            }
        }
        return count > 0 ? total / count : 0.0;
    }
}
