package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/** Range scaling: centres each feature on its mean and divides by its range (max−min), bringing
 * every feature to a comparable width. Fit during {@link #fit}, applied thereafter. */
public final class RangeScaling implements Transformer {

    private double[] center;
    private double[] range;

    @Override
    public Dataset fit(final Dataset dataset) {
        final int cols = dataset.featureCount();
        final double[][] values = dataset.getValues();
        center = new double[cols];
        range = new double[cols];
        for (int c = 0; c < cols; c++) {
            final double[] col = ArrayStatistics.column(values, c);
            center[c] = ArrayStatistics.mean(col);
            // Range is the 100th minus the 0th percentile of the column.
            range[c] = ArrayStatistics.percentile(col, 100) - ArrayStatistics.percentile(col, 0);
            // The negated test also catches a NaN range, which then becomes 1 as well.
            if (!(range[c] > 1e-12)) {
                range[c] = 1; // flat feature: leave it unscaled rather than divide by ~0
            }
        }
        return apply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        if (center == null) {
            // Only the stored centre and range are needed here, so fit's transformed result is
            // discarded. fit's own call to apply finds center already set and does not loop.
            fit(dataset);
        }
        final double[][] values = dataset.getValues();
        final double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            final double[] row = values[r];
            final double[] scaled = new double[row.length]; // NaN propagates via the arithmetic below
            for (int c = 0; c < row.length; c++) {
                // For example, column [2, 4, 9] gives centre 5 and range 7, so 4 becomes -1/7. A
                // row longer than the fitted feature count would run past these arrays.
                scaled[c] = (row[c] - center[c]) / range[c];
            }
            out[r] = scaled;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return "Range Scaling (centre, divide each feature by its max − min)";
    }
}
