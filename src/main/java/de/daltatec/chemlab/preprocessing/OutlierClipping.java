package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Outlier Clipping (per feature)
 *
 * <p>Detects extreme values within each feature and clips them to a reference band rather than
 * removing whole samples. Two bands are supported:</p>
 * <ul>
 *   <li>{@link Method#MAD} (default) — a modified z-score band:
 *       center = median, scale = 1.4826·MAD (the 1.4826 factor makes the MAD a consistent estimator
 *       of the standard deviation for normal data). Values farther than {@code threshold} · σ̂ from
 *       the median on either side are clipped to the band edge.</li>
 *   <li>{@link Method#PERCENTILE} — the band is the chosen lower and upper percentiles of the feature;
 *       values outside are clipped to the nearest edge.</li>
 * </ul>
 * <p>Clipping bounds are learned per feature at fit time and reused unchanged at apply time.</p>
 */
public final class OutlierClipping implements Transformer {

    /** Reference band used to define the inlier range. */
    public enum Method { MAD, PERCENTILE }

    private final Method method;
    /**
     * Its meaning depends on method: robust sigmas for MAD, the lower percentile for PERCENTILE.
     */
    private final double threshold;

    /** Per-feature [low, high] band learned at fit time. */
    private double[] lo;
    private double[] hi;

    /** MAD band, threshold 3.0. */
    public OutlierClipping() {
        this(Method.MAD, 3.0);
    }

    /**
     * @param method    reference band; {@code null} means {@link Method#MAD}
     * @param threshold for {@link Method#MAD}: number of robust sigmas; for
     *                  {@link Method#PERCENTILE}: the lower percentile (the upper is 100 − threshold)
     */
    public OutlierClipping(Method method, double threshold) {
        if (!Double.isFinite(threshold) || threshold <= 0) {
            throw new IllegalArgumentException("threshold must be a finite positive number");
        }
        // Passing null is allowed and selects the default MAD band.
        this.method = method == null ? Method.MAD : method;
        this.threshold = threshold;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        int p = dataset.featureCount();
        double[][] values = dataset.getValues();
        lo = new double[p];
        hi = new double[p];
        for (int j = 0; j < p; j++) {
            double[] column = ArrayStatistics.column(values, j);
            if (method == Method.PERCENTILE) {
                // Capping at 49 keeps the lower percentile below the upper one, which would then
                // be 51. Threshold 5 gives a 5th-95th band; threshold 60 gives 49th-51st.
                double loPct = Math.min(49.0, threshold);
                lo[j] = ArrayStatistics.percentile(column, loPct);
                hi[j] = ArrayStatistics.percentile(column, 100.0 - loPct);
            } else {
                double center = ArrayStatistics.percentile(column, 50.0);
                double sigma = 1.4826 * medianAbsoluteDeviation(column, center);
                // Zero spread yields lo == hi. Apply treats that as a zero-width band and leaves
                // the feature unclipped.
                if (sigma <= 1e-12) sigma = 0.0; // no spread: zero-width band, clip nothing
                lo[j] = center - threshold * sigma;
                hi[j] = center + threshold * sigma;
            }
            // The swap guarantees lo <= hi, so the clamp in apply is always well ordered.
            if (hi[j] < lo[j]) {
                double swap = lo[j]; lo[j] = hi[j]; hi[j] = swap; // keep lo <= hi
            }
        }
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        // fit assigns lo before calling apply, so this lazy fit does not recurse.
        if (lo == null) fit(dataset);
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] clipped = new double[row.length];
            for (int j = 0; j < row.length; j++) {
                double v = row[j];
                if (!Double.isFinite(v)) {
                    clipped[j] = v; // non-finite cells pass through unchanged
                } else if (hi[j] > lo[j]) {
                    // Example: median 10 and MAD 2 give sigma 2.9652. Threshold 3 gives the band
                    // [1.1044, 18.8956], so a value of 25 becomes 18.8956.
                    clipped[j] = Math.max(lo[j], Math.min(hi[j], v));
                } else {
                    clipped[j] = v; // zero-width band: nothing to clip
                }
            }
            out[r] = clipped;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    /** Median of |x − center|; non-finite inputs become NaN deviations. */
    private static double medianAbsoluteDeviation(double[] column, double center) {
        double[] dev = new double[column.length];
        for (int i = 0; i < column.length; i++) {
            // The deviations are measured from the band centre, which is the median passed in by
            // fit.
            dev[i] = Double.isFinite(column[i]) ? Math.abs(column[i] - center) : Double.NaN;
        }
        return ArrayStatistics.percentile(dev, 50.0);
    }

    @Override
    public String describe() {
        if (method == Method.PERCENTILE) {
            return String.format(Locale.ROOT, "Outlier Clipping (%.1f–%.1f percentile per feature)",
                    threshold, 100.0 - threshold);
        }
        return String.format(Locale.ROOT, "Outlier Clipping (median ± %s·MAD per feature)", trim(threshold));
    }

    private static String trim(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : String.format(Locale.ROOT, "%.2f", d);
    }
}
