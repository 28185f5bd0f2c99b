package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Element-wise Yeo–Johnson power transform, which unlike Box–Cox accepts zeros and negatives:
 * for {@code x ≥ 0}, {@code ((x + 1)^λ − 1) / λ} (or {@code ln(x + 1)} at {@code λ = 0}); for
 * {@code x < 0}, {@code −((1 − x)^(2 − λ) − 1) / (2 − λ)} (or {@code −ln(1 − x)} at
 * {@code λ = 2}). NaN stays NaN. No learned state.
 */
public final class YeoJohnsonTransform implements Transformer {

    /** |λ| (or |2 − λ|) below this is treated as exactly 0 (or 2), where the log form applies. */
    private static final double EPS = 1e-9;

    private final double lambda;

    public YeoJohnsonTransform(double lambda) {
        if (!Double.isFinite(lambda)) {
            throw new IllegalArgumentException("lambda must be finite");
        }
        this.lambda = lambda;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        double[][] rows = dataset.getValues();
        double[][] out = new double[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            double[] row = rows[r];
            double[] copy = new double[row.length];
            for (int c = 0; c < row.length; c++) copy[c] = transform(row[c]);
            out[r] = copy;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    private double transform(double x) {
        if (x >= 0) {
            // Example: λ = 0.5 and x = 3 gives (2 − 1) / 0.5 = 2.
            return Math.abs(lambda) < EPS ? Math.log1p(x) : (Math.pow(x + 1, lambda) - 1) / lambda;
        }
        if (x < 0) {
            double power = 2 - lambda;
            return Math.abs(power) < EPS ? -Math.log1p(-x) : -(Math.pow(1 - x, power) - 1) / power;
        }
        return x;
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "Yeo–Johnson Transform (λ = %s)",
                lambda == Math.rint(lambda) ? Long.toString((long) lambda)
                        : String.format(Locale.ROOT, "%.3f", lambda));
    }
}
