package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Gaussian Smoothing (spectral)
 *
 * <p>Convolves each spectrum with a normalized Gaussian kernel of width sigma along the feature
 * axis, suppressing high-frequency noise while preserving broad spectral features.
 * Truncated at 3 sigma; edges are handled by renormalizing over the available kernel. Kernel
 * weights are computed as exp(-x^2 / 2*sigma^2) and normalized per output point.</p>
 */
public final class GaussianSmoothing implements Transformer {

    private final double sigma;
    private final int radius;
    private final double[] kernel;

    public GaussianSmoothing() {
        this(1.0);
    }

    public GaussianSmoothing(double sigma) {
        if (!(sigma > 0) || !Double.isFinite(sigma)) {
            throw new IllegalArgumentException("sigma must be a finite positive number, was " + sigma);
        }
        this.sigma = sigma;
        // The radius is at least 1, so even a tiny sigma still averages three points. For example,
        // sigma 1.0 gives radius 3, which spans 7 points.
        this.radius = Math.max(1, (int) Math.ceil(3.0 * sigma));
        // Only one side of the kernel is stored. The kernel is symmetric, so it is indexed by the
        // distance |k - j| from the centre point.
        this.kernel = new double[radius + 1];
        double twoSigmaSq = 2.0 * sigma * sigma;
        // The weights are left unnormalized here. Apply divides by the weights actually used, so
        // both truncated edges and skipped values are renormalized.
        for (int k = 0; k <= radius; k++) kernel[k] = Math.exp(-(k * k) / twoSigmaSq);
    }

    @Override
    public Dataset fit(Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        int p = dataset.featureCount();
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];

        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] smoothed = new double[p];
            for (int j = 0; j < p; j++) {
                int from = Math.max(0, j - radius);
                int to = Math.min(p - 1, j + radius);
                double sum = 0.0;
                double weightSum = 0.0;
                for (int k = from; k <= to; k++) {
                    // A non-finite neighbour is skipped and its weight stays out of weightSum. The
                    // remaining weights therefore still average correctly.
                    if (!Double.isFinite(row[k])) continue;
                    double w = kernel[Math.abs(k - j)];
                    sum += w * row[k];
                    weightSum += w;
                }
                // weightSum > 0 only when at least one finite value lies inside the window;
                // otherwise emit NaN explicitly instead of 0/0.
                smoothed[j] = weightSum > 0 ? sum / weightSum : Double.NaN;
            }
            out[r] = smoothed;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    public double sigma() {
        return sigma;
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "Gaussian Smoothing (sigma = %s)", trim(sigma));
    }

    private static String trim(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : String.format(Locale.ROOT, "%.2f", d);
    }
}
