package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/**
 * Moving-average smoothing: the Savitzky–Golay smoother of polynomial order zero, whose weights
 * are all equal.
 *
 * <p>Each point becomes the mean of the {@code window} points centred on it along the feature
 * axis. At the edges the window shrinks to the available neighbours, and non-finite values are
 * left out of the mean (a window with none finite gives NaN). No learned state.</p>
 */
public final class SmoothingSavitzkyGolay implements Transformer {

    private final int window;
    private final int half;

    public SmoothingSavitzkyGolay(int window) {
        if (window < 1 || window % 2 == 0) {
            throw new IllegalArgumentException("window must be a positive odd integer, was " + window);
        }
        this.window = window;
        this.half = window / 2;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        int p = dataset.featureCount();
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] smoothed = new double[p];
            for (int j = 0; j < p; j++) {
                double sum = 0.0;
                int count = 0;
                for (int k = Math.max(0, j - half); k <= Math.min(p - 1, j + half); k++) {
                    if (Double.isFinite(row[k])) {
                        sum += row[k];
                        count++;
                    }
                }
                smoothed[j] = count > 0 ? sum / count : Double.NaN;
            }
            out[r] = smoothed;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return "Moving Average Smoothing (window = " + window + ")";
    }
}
