package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Variance threshold: masks features whose training variance is at or below a threshold.
 *
 * <p>The variance (population form, over the finite values) of every feature is measured in
 * {@link #fit}; masked features are replaced by their training mean in every dataset, which keeps
 * the matrix shape and the feature names, as {@link DetectionFrequencyFilter} does. A threshold of
 * 0 masks only constant features.</p>
 */
public final class VarianceThreshold implements Transformer {

    private final double threshold;
    /** Per-feature flag set by {@link #fit}: masked or kept. */
    private boolean[] masked;
    /** Per-feature training mean that masked values are replaced with. */
    private double[] mean;

    public VarianceThreshold(double threshold) {
        if (!Double.isFinite(threshold) || threshold < 0) {
            throw new IllegalArgumentException("threshold must be finite and >= 0, was " + threshold);
        }
        this.threshold = threshold;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        int cols = dataset.featureCount();
        double[][] matrix = dataset.getValues();
        masked = new boolean[cols];
        mean = new double[cols];
        for (int c = 0; c < cols; c++) {
            double[] column = ArrayStatistics.column(matrix, c);
            mean[c] = ArrayStatistics.mean(column);
            double squares = 0.0;
            int count = 0;
            for (double v : column) {
                if (Double.isFinite(v)) {
                    squares += (v - mean[c]) * (v - mean[c]);
                    count++;
                }
            }
            double variance = count > 0 ? squares / count : 0.0;
            masked[c] = variance <= threshold;
        }
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        if (masked == null) {
            return fit(dataset);
        }
        return ArrayStatistics.withMaskedColumns(dataset, masked, mean);
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "Variance Threshold (mask features with variance <= %s)",
                threshold == Math.rint(threshold) ? Long.toString((long) threshold)
                        : String.format(Locale.ROOT, "%.4g", threshold));
    }
}
