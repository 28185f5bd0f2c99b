/*
 * Raises each cell plus a fixed offset to a fixed power, element by element. It keeps no fitted
 * state, so fit just runs apply, and describe prints the two settings.
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/** Power transform {@code (x + offset)^exponent}. Defaults to a square root (exponent
 * 0.5). */
public final class PowerTransform implements Transformer {

    private final double exponent;
    private final double offset;

    public PowerTransform() {
        this(0.5, 0);
    }

    public PowerTransform(final double exponent, final double offset) {
        // The negated comparison also fails for NaN, so only finite offsets of zero or more pass.
        if (!Double.isFinite(exponent) || !Double.isFinite(offset) || !(offset >= 0)) {
            throw new IllegalArgumentException(
                    "exponent must be finite and offset a finite value >= 0");
        }
        this.exponent = exponent;
        this.offset = offset;
    }

    @Override
    public Dataset fit(final Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        final double[][] values = dataset.getValues();
        final double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            final double[] row = values[r];
            final double[] transformed = new double[row.length];
            // NaN inputs and values below zero after the offset become NaN.
            for (int f = 0; f < row.length; f++) {
                final double v = row[f] + offset;
                if (Double.isNaN(row[f])) {
                    transformed[f] = Double.NaN;
                } else if (v < 0) {
                    transformed[f] = Double.NaN;
                } else {
                    transformed[f] = Math.pow(v, exponent);
                }
            }
            out[r] = transformed;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "Power Transform ((x + %s)^%s)", trim(offset), trim(exponent));
    }

    private static String trim(final double value) {
        // Whole numbers print without decimals and others with three, under Locale.ROOT so the
        // decimal point is a dot. Offset 0 and exponent 0.5 give "(x + 0)^0.500".
        return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.3f", value);
    }
}
