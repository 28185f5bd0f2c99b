package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Element-wise Box–Cox power transform: {@code y = (x^λ − 1) / λ} for
 * {@code λ ≠ 0}, and {@code y = ln(x)} for {@code λ = 0}.
 *
 * <p>Setting {@code λ = 0} gives the natural log, {@code λ = ½} a square-root-like
 * variance stabiliser, {@code λ = 1} a shifted identity. Box–Cox is only defined for
 * positive values, so an {@link #offset} is added first:
 * {@code y = box((x + offset), λ)}.</p>
 *
 * <p>Values with {@code (x + offset)} non-positive and {@code NaN} features are
 * emitted as {@code NaN}.
 */
public final class BoxCoxTransform implements Transformer {

    /** |λ| below threshold is treated as λ = 0 (numerically log(x + offset)). */
    private static final double EPS = 1e-9;

    private final double lambda;
    private final double offset;

    /** λ = 0 with offset 1 — natural log of {@code x + 1}. */
    public BoxCoxTransform() {
        this(0.0, 1.0);
    }

    /**
     * @param lambda power in {@code y = (x^λ − 1) / λ}; {@code 0} → {@code ln(x)}
     * @param offset added to every input before transforming; must be finite
     */
    public BoxCoxTransform(double lambda, double offset) {
        if (!Double.isFinite(lambda) || !Double.isFinite(offset)) {
            throw new IllegalArgumentException("lambda and offset must be finite");
        }
        this.lambda = lambda;
        this.offset = offset;
    }

    /** The transform is stateless given the parameters; fitting just applies it. */
    @Override
    public Dataset fit(Dataset source) {
        return apply(source);
    }

    @Override
    public Dataset apply(Dataset source) {
        // The limit of (x^λ − 1)/λ as λ → 0 is ln x. Tiny λ therefore uses the log directly
        // instead of a near 0/0 division.
        boolean zero = Math.abs(lambda) < EPS;
        double[][] rows = source.getValues();
        double[][] out = new double[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            double[] row = rows[r];
            double[] copy = new double[row.length];
            for (int c = 0; c < row.length; c++) {
                double x = row[c] + offset;
                // A shifted value of zero or below has no real Box–Cox value, so it becomes NaN
                // instead of reaching log or pow. Example: offset 1 and x = −1 gives 0, which
                // becomes NaN.
                if (Double.isNaN(row[c]) || x <= 0) {
                    copy[c] = Double.NaN;
                } else if (zero) {
                    copy[c] = Math.log(x);
                } else {
                    // Example: λ = 0.5 and x + offset = 4 gives (2 − 1) / 0.5 = 2.
                    copy[c] = (Math.pow(x, lambda) - 1.0) / lambda;
                }
            }
            out[r] = copy;
        }
        return ArrayStatistics.withValues(source, out);
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT,
            "Box–Cox Transform (λ = %s, offset = %s)", trim(lambda), trim(offset));
    }

    private static String trim(double v) {
        // Whole numbers print without decimals (1.0 gives "1"). Others print with three decimals
        // (0.5 gives "0.500").
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.3f", v);
    }
}
