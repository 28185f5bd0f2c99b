package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;
import java.util.Locale;

/**
 * Generalized Logarithm (glog)
 *
 * <p>Applies y = log10(x + sqrt(x^2 + lambda^2)) to every point. Like the plain log transform it
 * compresses large dynamic ranges, but unlike log10(x + offset) it is defined for negative values:
 * it behaves nearly linearly for intensities much smaller than lambda and approaches log10(2x) for
 * intensities much greater than lambda.</p>
 *
 * <p>The scale lambda must match the data's intensity scale. When not given explicitly it is
 * estimated from the positive values: lambda is set to roughly the 10th percentile, a robust choice
 * that leaves quiet signals in the near-linear regime and lets strong signals log-compress.</p>
 */
public final class Glog implements Transformer {

    /**
     * This is the natural-log to base-10 conversion factor: log10(y) = ln(y) / LN10.
     */
    private static final double LN10 = Math.log(10.0);

    /** The user-supplied lambda; 0 means auto-estimate. */
    private final double requestedLambda;
    /** Effective lambda after fit. */
    private double lambda;

    public Glog() {
        this(0.0);
    }

    public Glog(double lambda) {
        if (!Double.isFinite(lambda) || lambda < 0) {
            throw new IllegalArgumentException("lambda must be finite and >= 0 (0 = auto), was " + lambda);
        }
        this.requestedLambda = lambda;
        // Apply uses this placeholder when auto mode is on and fit has not run yet.
        this.lambda = lambda > 0 ? lambda : 1.0; // placeholder until fit
    }

    @Override
    public Dataset fit(Dataset dataset) {
        // An explicit lambda always wins. In auto mode, lambda is re-estimated from whatever data
        // each fit call receives.
        this.lambda = requestedLambda > 0 ? requestedLambda : autoLambda(dataset.getValues());
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        double lambdaSq = lambda * lambda;
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] transformed = new double[row.length];
            for (int j = 0; j < row.length; j++) {
                double x = row[j];
                // NaN passes through. With lambda > 0, x + sqrt(x^2 + lambda^2) is positive for
                // finite x, so negatives get a defined log. For example, lambda 1 and x 0 give
                // log10(1) = 0.
                transformed[j] = Double.isNaN(x) ? Double.NaN
                        : Math.log(x + Math.sqrt(x * x + lambdaSq)) / LN10;
            }
            out[r] = transformed;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    /** Lambda = ~10th percentile of the positive finite values, or 1 if none exist. */
    private static double autoLambda(double[][] values) {
        // The positive values are counted in a first pass so the array below can be sized exactly.
        int count = 0;
        for (double[] row : values) {
            for (double v : row) {
                if (Double.isFinite(v) && v > 0) count++;
            }
        }
        if (count == 0) return 1.0;
        double[] positive = new double[count];
        int idx = 0;
        for (double[] row : values) {
            for (double v : row) {
                if (Double.isFinite(v) && v > 0) positive[idx++] = v;
            }
        }
        Arrays.sort(positive);
        // Linear interpolation between ranks. With count 11 the rank is 1.0 and picks positive[1].
        // With count 6 the rank is 0.5, midway between positive[0] and positive[1].
        double rank = 0.10 * (count - 1);
        int lo = (int) Math.floor(rank);
        int hi = (int) Math.ceil(rank);
        double estimate = positive[lo] + (rank - lo) * (positive[hi] - positive[lo]);
        // A vanishingly small estimate falls back to 1 so lambda never collapses to about zero.
        return estimate > 1e-12 ? estimate : 1.0;
    }

    public double lambda() {
        return lambda;
    }

    @Override
    public String describe() {
        // Auto mode prints "auto", even after fit has chosen a value.
        return "Generalized Log (glog, \u03bb = "
                + (requestedLambda > 0 ? String.format(Locale.ROOT, "%.4g", lambda) : "auto") + ")";
    }
}
