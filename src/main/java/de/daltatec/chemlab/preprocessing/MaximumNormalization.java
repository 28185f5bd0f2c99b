package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/**
 * Maximum Normalization
 *
 * <p>Scales every sample to unit peak: all points are divided by the sample's largest finite value,
 * so the tallest feature equals one. Samples whose maximum is not above 1e-12 are left untouched.
 * This is a per-sample amplitude normalization needing no fit.</p>
 */
public final class MaximumNormalization implements Transformer {

    @Override
    public Dataset fit(Dataset dataset) {
        // Stateless: nothing to learn.
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double max = Double.NEGATIVE_INFINITY;
            // Only finite values compete for the maximum, but every cell is divided by it. So {2,
            // 4, NaN} becomes {0.5, 1, NaN}.
            for (double v : row) if (Double.isFinite(v) && v > max) max = v;
            double[] normalized = new double[row.length];
            // Rows with no finite value (max stays -Infinity) or a peak of at most 1e-12 are
            // copied unchanged rather than divided.
            if (max > 1e-12) {
                for (int j = 0; j < row.length; j++) normalized[j] = row[j] / max;
            } else {
                System.arraycopy(row, 0, normalized, 0, row.length);
            }
            out[r] = normalized;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return "Maximum Normalization (each sample divided by its peak value)";
    }
}
