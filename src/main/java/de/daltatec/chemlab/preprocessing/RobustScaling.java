package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/**
 * Robust scaling: centres each feature on its <b>median</b> and divides by its
 * <b>interquartile range</b> (IQR, the 75th minus the 25th percentile). Both
 * statistics are robust to outlier samples, so a few extreme readings neither
 * shift the centre nor inflate the scale. Fit during {@link #fit}, applied thereafter.
 */
public final class RobustScaling implements Transformer {

    private double[] median;
    private double[] iqr;

    @Override
    public Dataset fit(final Dataset dataset) {
        final int cols = dataset.featureCount();
        final double[][] values = dataset.getValues();
        median = new double[cols];
        iqr = new double[cols];
        for (int c = 0; c < cols; c++) {
            final double[] col = ArrayStatistics.column(values, c);
            median[c] = ArrayStatistics.percentile(col, 50);
            // IQR is the 75th minus the 25th percentile. The negated test below also turns a NaN
            // IQR into 1.
            iqr[c] = ArrayStatistics.percentile(col, 75) - ArrayStatistics.percentile(col, 25);
            if (!(iqr[c] > 1e-12)) {
                iqr[c] = 1; // (near) constant / binary feature: leave it unscaled rather than divide by ~0
            }
        }
        return apply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        if (median == null) {
            // The fitted result is discarded; only the stored median and IQR are used below.
            fit(dataset); // not fitted yet: fit on the given data first
        }
        final double[][] values = dataset.getValues();
        final double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            final double[] row = values[r];
            final double[] scaled = new double[row.length];
            for (int i = 0; i < row.length; i++) {
                // NaN propagates via the arithmetic.
                scaled[i] = (row[i] - median[i]) / iqr[i];
            }
            out[r] = scaled;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return "Robust Scaling (centre by median, divide each feature by its IQR)";
    }
}
