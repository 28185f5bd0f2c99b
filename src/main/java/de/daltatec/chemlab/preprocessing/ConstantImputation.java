package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Replaces every {@code NaN} feature of every sample with a fixed constant.
 *
 * <p>The simplest imputer — no statistics are learned, so {@link #fit} just
 * applies the transform.</p>
 */
public final class ConstantImputation implements Transformer {

    private final double value;

    /** Fill missing values with {@code 0}. */
    public ConstantImputation() {
        this(0.0);
    }

    /**
     * @param value the constant inserted in place of every {@code NaN}
     */
    public ConstantImputation(double value) {
        this.value = value;
    }

    /** Constant imputation is stateless; fitting just applies it. */
    @Override
    public Dataset fit(Dataset source) {
        return apply(source);
    }

    @Override
    public Dataset apply(Dataset source) {
        double[][] rows = source.getValues();
        double[][] out = new double[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            double[] row = rows[r];
            // Results go into a new array and never into the source row.
            double[] copy = new double[row.length];
            for (int c = 0; c < row.length; c++) {
                // Only NaN is replaced. Infinite values pass through unchanged.
                copy[c] = Double.isNaN(row[c]) ? value : row[c];
            }
            out[r] = copy;
        }
        return ArrayStatistics.withValues(source, out);
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "Constant Imputation (fill missing with %s)",
            value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.3f", value));
    }
}
