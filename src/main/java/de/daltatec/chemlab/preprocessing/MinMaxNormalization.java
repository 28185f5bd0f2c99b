/*
 * Learns each feature's minimum and range in fit, then maps values onto [lo, hi] in apply using
 * those stored arrays. The min and span fields are shared between the two methods and stay null
 * until the first fit. If apply runs first, it fits on its own input. Later data is not clamped,
 * so values outside the fitted range map outside [lo, hi].
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Min–Max Normalization
 *
 * <p>Maps every feature independently onto a fixed interval (default [0, 1]):
 * x' = lo + (x - min) / (max - min) * (hi - lo). After scaling each non-constant feature of the
 * fitted data spans exactly the target range.</p>
 */
public final class MinMaxNormalization implements Transformer {

    private final double lo;
    private final double hi;

    private double[] min;
    private double[] span;

    public MinMaxNormalization() {
        this(0, 1);
    }

    public MinMaxNormalization(double lo, double hi) {
        // Written as a negation so that NaN bounds are rejected too.
        if (!(hi > lo)) throw new IllegalArgumentException("upper bound must exceed lower bound");
        this.lo = lo;
        this.hi = hi;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        int p = dataset.featureCount();
        double[][] values = dataset.getValues();
        min = new double[p];
        span = new double[p];
        for (int j = 0; j < p; j++) {
            double[] column = ArrayStatistics.column(values, j);
            // The 0th and 100th percentiles serve as the column minimum and maximum.
            double colMin = ArrayStatistics.percentile(column, 0);
            double colMax = ArrayStatistics.percentile(column, 100);
            min[j] = colMin;
            double range = colMax - colMin;
            // For a constant column of 5, span becomes 1, so 5 maps exactly to lo.
            span[j] = range > 1e-12 ? range : 1.0; // constant feature collapses to lo
        }
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        // The nested fit calls apply once with min already set, which ends the recursion; its
        // result is discarded and recomputed below.
        if (min == null) fit(dataset);
        double targetSpan = hi - lo;
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] scaled = new double[row.length];
            for (int j = 0; j < row.length; j++) {
                // With min 2, span 8 and the range [0, 1], x = 6 gives 0.5.
                scaled[j] = lo + (row[j] - min[j]) / span[j] * targetSpan;
            }
            out[r] = scaled;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "Min–Max Normalization (each feature to [%s, %s])",
                trim(lo), trim(hi));
    }

    private static String trim(double d) {
        // Whole bounds print as integers, for example 1.0 as "1".
        return d == Math.rint(d) ? Long.toString((long) d) : String.format(Locale.ROOT, "%.2f", d);
    }
}
