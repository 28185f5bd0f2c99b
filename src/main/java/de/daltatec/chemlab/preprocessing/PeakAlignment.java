package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/**
 * Peak alignment: corrects small peak shifts by cross-correlating each sample against a
 * reference spectrum.
 *
 * <p>The reference is the mean spectrum of the data the transform is fitted on (or of the
 * given data when not fitted). Each sample is shifted by at most {@code maxLag} features to
 * maximise its overlap with the reference.
 */
public final class PeakAlignment implements Transformer {

    private final int maxLag;
    /**
     * Null until fit. Without it, each apply uses the mean spectrum of its own input.
     */
    private double[] reference;

    /**
     * Default window: shifts of up to 3 features either way.
     */
    public PeakAlignment() {
        this(3);
    }

    public PeakAlignment(final int maxLag) {
        if (maxLag < 0) {
            throw new IllegalArgumentException("maxLag must be >= 0, was " + maxLag);
        }
        this.maxLag = maxLag;
    }

    @Override
    public Dataset fit(final Dataset dataset) {
        reference = meanSpectrum(dataset.getValues(), dataset.featureCount());
        return apply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        // A zero window returns the same Dataset instance, not a copy.
        if (maxLag == 0) {
            return dataset;
        }
        // The unfitted reference is rebuilt on every call and never stored.
        final double[] ref = reference != null
                ? reference
                : meanSpectrum(dataset.getValues(), dataset.featureCount());
        final double[][] values = dataset.getValues();
        final double[][] aligned = new double[values.length][];
        for (int row = 0; row < values.length; row++) {
            aligned[row] = alignRow(values[row], ref);
        }
        return ArrayStatistics.withValues(dataset, aligned);
    }

    /** Shift {@code row} by the lag in [-maxLag, maxLag] maximising overlap with {@code reference}. */
    private double[] alignRow(final double[] row, final double[] reference) {
        final int n = row.length;
        int bestLag = 0;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Tries 2 * maxLag + 1 lags, from most negative up. The strict > below keeps the earliest
        // lag on ties, so a negative lag beats 0 on an equal score.
        for (int lag = -maxLag; lag <= maxLag; lag++) {
            double score = 0;
            for (int i = 0; i < n; i++) {
                // Reading row[i + lag] moves content toward lower indices when lag is positive.
                // Clamping repeats the edge value: with lag 2, the last two cells both take row[n
                // - 1].
                final double value = row[clamp(i + lag, n)];
                // Non-finite cells add nothing to the score, but they are still shifted into the
                // result.
                if (Double.isFinite(value) && Double.isFinite(reference[i])) {
                    score += value * reference[i];
                }
            }
            if (score > bestScore) {
                bestScore = score;
                bestLag = lag;
            }
        }
        if (bestLag == 0) {
            // Cloned so the output never shares an array with the input.
            return row.clone();
        }
        final double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = row[clamp(i + bestLag, n)];
        }
        return result;
    }

    private static int clamp(final int index, final int n) {
        if (index < 0) {
            return 0;
        }
        return Math.min(index, n - 1);
    }

    /**
     * Per-feature mean over finite values only. A feature with no finite value gets 0.
     */
    private static double[] meanSpectrum(final double[][] values, final int cols) {
        final double[] sum = new double[cols];
        final int[] count = new int[cols];
        for (final double[] row : values) {
            for (int c = 0; c < cols; c++) {
                if (Double.isFinite(row[c])) {
                    sum[c] += row[c];
                    count[c]++;
                }
            }
        }
        for (int c = 0; c < cols; c++) {
            sum[c] = count[c] > 0 ? sum[c] / count[c] : 0;
        }
        return sum;
    }

    @Override
    public String describe() {
        return "Peak Alignment (max shift = " + maxLag + " features vs mean spectrum)";
    }

    /** @return the configured maximum per-sample peak shift, in features. */
    public int maxLag() {
        return maxLag;
    }
}
