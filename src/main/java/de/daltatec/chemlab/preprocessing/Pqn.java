package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;

/**
 * Probabilistic Quotient Normalization (PQN).
 *
 * <p>Two steps: first, every sample is <i>total-normalized</i> so that all
 * samples share one common total (the mean of the positive row sums); then the
 * per-feature median (or mean) of those normalized samples is taken as the
 * <i>reference</i> spectrum, and each sample is divided by the median of its
 * quotients <i>x<sub>s,f</sub> / ref<sub>f</sub></i> across the features.
 *
 * <p>The reference and common total are captured during {@link #fit} and reused
 * by every subsequent {@link #apply}. {@code apply} before {@code fit} has
 * captured a reference falls back to fitting on the given data.
 *
 * <p>The reference may use the <i>mean</i> instead of the <i>median</i>
 * by passing {@code false}.
 */
public final class Pqn implements Transformer {

    private final boolean useMedianReference;
    private double[] reference;
    /**
     * Set in fit. totalNormalize reads it, so it must be assigned before that call.
     */
    private double commonTotal;

    public Pqn() {
        this(true);
    }

    public Pqn(final boolean useMedianReference) {
        this.useMedianReference = useMedianReference;
    }

    @Override
    public Dataset fit(final Dataset dataset) {
        final double[][] values = dataset.getValues();
        final int samples = values.length;
        final int cols = dataset.featureCount();

        // The common total every sample is normalized to: the mean of the
        // positive row sums, or 1 when there are none.
        double totalSum = 0;
        int nonDegenerateRows = 0;
        for (final double[] sample : values) {
            final double sum = ArrayStatistics.sum(sample);
            // False for NaN as well, so rows with a non-positive or NaN sum are left out of the
            // common total.
            if (sum > 0) {
                totalSum += sum;
                nonDegenerateRows++;
            }
        }
        // For example, row sums 10, 30 and -2 give a common total of (10 + 30) / 2 = 20.
        commonTotal = nonDegenerateRows > 0 ? totalSum / nonDegenerateRows : 1;

        final double[][] normalized = totalNormalize(values);

        // Reference spectrum: the per-feature median (or mean, when
        // `useMedianReference` is false) across the total-normalized samples.
        reference = new double[cols];
        // One buffer is reused for every feature. Only its first n entries are valid, which is why
        // median and mean take n.
        final double[] column = new double[samples];
        for (int f = 0; f < cols; f++) {
            int n = 0;
            for (int s = 0; s < samples; s++) {
                final double v = normalized[s][f];
                if (Double.isFinite(v)) {
                    column[n++] = v;
                }
            }
            // A feature with no finite value gets reference 0. The ref > 1e-12 test in apply then
            // excludes it.
            reference[f] = useMedianReference ? median(column, n) : mean(column, n);
        }
        return apply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        // An unfitted transform fits on the given data and keeps that reference for later calls.
        if (reference == null) {
            return fit(dataset);
        }
        final double[][] values = dataset.getValues();
        final double[][] normalized = totalNormalize(values);
        final double[][] out = new double[values.length][];
        // Reused for every sample, with only the first count entries valid. It is sized by
        // featureCount, so no sample may be longer.
        final double[] ratios = new double[dataset.featureCount()];
        for (int s = 0; s < values.length; s++) {
            final double[] sample = normalized[s];

            // Quotients against the fitted reference spectrum; features whose
            // quotient cannot be formed (non-finite, zero/negative intensity,
            // near-zero reference) are left out of the scaling factor.
            int count = 0;
            for (int f = 0; f < sample.length; f++) {
                final double v = sample[f];
                final double ref = reference[f];
                // For example, a normalized sample [2, 4] against reference [1, 2] gives quotients
                // 2 and 2. The factor is 2, and the result is [1, 2].
                if (Double.isFinite(v) && v > 0 && ref > 1e-12) {
                    ratios[count++] = v / ref;
                }
            }
            // The PQN scale factor: the median quotient; 1 (unchanged) when no
            // quotient could be formed at all.
            final double factor = count > 0 ? median(ratios, count) : 1.0;

            final double[] result = new double[sample.length];
            // Also catches an infinite factor, which an overflowing quotient could produce.
            if (factor <= 0 || !Double.isFinite(factor)) {
                // No usable factor: keep the total-normalized sample as it is.
                System.arraycopy(sample, 0, result, 0, sample.length);
            } else {
                for (int f = 0; f < sample.length; f++) {
                    result[f] = sample[f] / factor;
                }
            }
            out[s] = result;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    /** Scale each sample so its sum equals the common total; samples with a non-positive sum stay unchanged. */
    private double[][] totalNormalize(final double[][] values) {
        final double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            final double[] row = values[r];
            final double sum = ArrayStatistics.sum(row);
            final double[] normalized = new double[row.length];
            if (sum > 0) {
                // For example, a row sum of 5 with a common total of 20 scales every cell by 4.
                final double scale = commonTotal / sum;
                for (int f = 0; f < row.length; f++) {
                    normalized[f] = row[f] * scale;
                }
            } else {
                System.arraycopy(row, 0, normalized, 0, row.length);
            }
            out[r] = normalized;
        }
        return out;
    }

    private static double median(final double[] values, final int n) {
        if (n == 0) {
            return 0;
        }
        // Copies so the caller's buffer stays in insertion order. An even count averages the
        // middle pair: [1, 3, 5, 7] gives 4.
        final double[] copy = Arrays.copyOf(values, n);
        Arrays.sort(copy);
        final int mid = n / 2;
        return n % 2 == 1 ? copy[mid] : (copy[mid - 1] + copy[mid]) / 2;
    }

    private static double mean(final double[] values, final int n) {
        if (n == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += values[i];
        }
        return sum / n;
    }

    @Override
    public String describe() {
        return "PQN Normalization (" + (useMedianReference ? "median" : "mean") + " reference)";
    }
}
