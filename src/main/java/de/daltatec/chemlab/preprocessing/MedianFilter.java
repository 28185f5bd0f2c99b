package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;

/**
 * Median Filtering
 *
 * <p>Replaces each feature value with the median of a centered odd-width neighborhood along the
 * feature axis. The median is robust to isolated single-point spikes (salt-and-pepper noise) because
 * a lone outlier never enters the middle of the ordered neighborhood. Edges are handled by shrinking
 * the window to the available neighbors, so every point still receives an estimate.</p>
 */
public final class MedianFilter implements Transformer {

    private final int window;
    private final int half;

    public MedianFilter() {
        this(5);
    }

    public MedianFilter(int window) {
        // An odd window is needed so it can be centred on each point.
        if (window < 1 || window % 2 == 0) {
            throw new IllegalArgumentException("window must be a positive odd integer, was " + window);
        }
        this.window = window;
        // This is the neighbour count on each side; window 5 gives half 2.
        this.half = window / 2;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        return apply(dataset); // a median filter has no learned state
    }

    @Override
    public Dataset apply(Dataset dataset) {
        int p = dataset.featureCount();
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];

        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] filtered = new double[p];
            // The buffer is reused for every point in the row. A window never holds more than
            // 2*half + 1 = window values.
            double[] buffer = new double[window];
            for (int j = 0; j < p; j++) {
                int from = Math.max(0, j - half);
                int to = Math.min(p - 1, j + half);
                int count = 0;
                for (int k = from; k <= to; k++) {
                    // Finite values are packed at the front of the buffer and non-finite ones are
                    // skipped. Stale entries beyond count are never read.
                    if (Double.isFinite(row[k])) buffer[count++] = row[k];
                }
                // A window with no finite values yields NaN.
                if (count == 0) {
                    filtered[j] = Double.NaN;
                    continue;
                }
                Arrays.sort(buffer, 0, count);
                // An even count, from truncated edges or skipped values, averages the middle pair.
                // For example, {1, 3, 8, 9} gives 5.5.
                filtered[j] = count % 2 == 1
                        ? buffer[count / 2]
                        : (buffer[count / 2 - 1] + buffer[count / 2]) / 2.0;
            }
            out[r] = filtered;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    public int window() {
        return window;
    }

    @Override
    public String describe() {
        return "Median Filtering (window = " + window + ")";
    }
}
