package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Half-Minimum Imputation
 *
 * <p>Replaces missing values with a fixed fraction (default one half) of the smallest positive
 * finite value observed in that feature, or 0 if the feature has no such value.</p>
 */
public final class HalfMinimumImputation implements Transformer {

    private final double fraction;
    /**
     * This is null until fit runs. Without a fit, apply derives the fill values from the data it
     * is transforming.
     */
    private double[] fill; // per-feature fill value learned at fit time

    public HalfMinimumImputation() {
        this(0.5);
    }

    public HalfMinimumImputation(double fraction) {
        // A fraction in (0, 1] keeps every fill between zero and the feature's smallest positive
        // value.
        if (!Double.isFinite(fraction) || fraction <= 0 || fraction > 1) {
            throw new IllegalArgumentException("fraction must be in (0, 1], was " + fraction);
        }
        this.fraction = fraction;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        this.fill = fillValues(dataset);
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        double[] fillVec = fill != null ? fill : fillValues(dataset);
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] imputed = new double[row.length];
            for (int j = 0; j < row.length; j++) {
                // Only NaN is replaced. Infinite cells are kept as they are.
                imputed[j] = Double.isNaN(row[j]) ? fillVec[j] : row[j];
            }
            out[r] = imputed;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    /** Per-feature fill: fraction of the smallest positive finite value, or 0 if there is none. */
    private double[] fillValues(Dataset dataset) {
        int p = dataset.featureCount();
        double[][] values = dataset.getValues();
        double[] fillVec = new double[p];
        for (int j = 0; j < p; j++) {
            double min = Double.POSITIVE_INFINITY;
            for (double[] row : values) {
                double v = row[j];
                // Zeros, negatives and non-finite values are ignored. For example, column {0, 4,
                // 2, NaN} with fraction 0.5 gives min 2 and fill 1.0.
                if (Double.isFinite(v) && v > 0 && v < min) min = v;
            }
            // If the column has no positive finite value, min stays +Infinity and the fill becomes
            // 0.
            fillVec[j] = Double.isFinite(min) ? fraction * min : 0.0;
        }
        return fillVec;
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "Half-Minimum Imputation (fill = %.2f × feature min)", fraction);
    }
}
