package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Total-area (TIC) normalization
 *
 * <p>Divides every sample by its total signal (the sum of its finite values) and multiplies it by
 * a common target, so only the relative profile remains. The target is either fixed (1 gives
 * closed profiles that sum to 1) or, with {@link #toMeanTotal()}, the mean positive total of the
 * training samples captured in {@link #fit}, which keeps the overall intensity scale. Samples
 * whose total is not positive are left unchanged.</p>
 */
public final class TicNormalization implements Transformer {

    private final boolean meanTotal;
    private double target;

    /** Rescales every sample so its total equals {@code target}. */
    public TicNormalization(double target) {
        if (!(target > 0) || !Double.isFinite(target)) {
            throw new IllegalArgumentException("target must be a finite positive number, was " + target);
        }
        this.meanTotal = false;
        this.target = target;
    }

    private TicNormalization() {
        this.meanTotal = true;
        this.target = Double.NaN;
    }

    /** Rescales every sample to the mean total of the training samples. */
    public static TicNormalization toMeanTotal() {
        return new TicNormalization();
    }

    @Override
    public Dataset fit(Dataset dataset) {
        if (meanTotal) {
            double sum = 0.0;
            int count = 0;
            for (double[] row : dataset.getValues()) {
                double total = ArrayStatistics.sum(row);
                if (total > 0) {
                    sum += total;
                    count++;
                }
            }
            // With no positive total there is nothing to rescale to, and 1 closes the profiles.
            target = count > 0 ? sum / count : 1.0;
        }
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        // The mean total is learned; an unfitted apply learns it from the given data.
        if (Double.isNaN(target)) {
            return fit(dataset);
        }
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double total = ArrayStatistics.sum(row);
            double[] normalized = new double[row.length];
            double factor = total > 0 ? target / total : 1.0;
            for (int j = 0; j < row.length; j++) normalized[j] = row[j] * factor;
            out[r] = normalized;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return meanTotal
                ? "Total Area (TIC) Normalization (to the mean total)"
                : String.format(Locale.ROOT, "Total Area (TIC) Normalization (sum to %s)",
                        target == Math.rint(target) ? Long.toString((long) target)
                                : String.format(Locale.ROOT, "%.3f", target));
    }
}
