/*
 * Converts every cell to its base-10 logarithm after adding the fixed offset, with no learned
 * state, so fit and apply give the same result. Each row is processed by its own length into fresh
 * arrays, and the result is wrapped by ArrayStatistics.withValues.
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Logarithmic Transformation
 *
 * <p>Applies y = log10(x + offset) to every point, compressing large dynamic ranges and stabilizing
 * variance. The offset must be finite and non-negative; points where x + offset is not positive
 * become NaN.</p>
 */
public final class LogTransform implements Transformer {

    /**
     * Dividing the natural log by ln 10 gives log10, for example log(100) / ln 10 = 2.
     */
    private static final double LN10 = Math.log(10.0);

    private final double offset;

    public LogTransform() {
        this(1.0);
    }

    public LogTransform(double offset) {
        // NaN fails the first test but is caught by isFinite, which also rejects positive
        // infinity.
        if (offset < 0 || !Double.isFinite(offset)) {
            throw new IllegalArgumentException("offset must be finite and >= 0, was " + offset);
        }
        this.offset = offset;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] transformed = new double[row.length];
            for (int j = 0; j < row.length; j++) {
                double shifted = row[j] + offset;
                // A NaN input stays NaN because the test NaN > 0 is false; with offset 1, x = 9
                // gives 1 and x = -1 gives NaN.
                transformed[j] = shifted > 0 ? Math.log(shifted) / LN10 : Double.NaN;
            }
            out[r] = transformed;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    public double offset() {
        return offset;
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "Log10 Transform (offset = %s)", trim(offset));
    }

    private static String trim(double d) {
        // Whole numbers print without decimals, so 1.0 shows as "1" and 0.5 as "0.500".
        if (d == Math.rint(d)) return Long.toString((long) d);
        return String.format(Locale.ROOT, "%.3f", d);
    }
}
