package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/**
 * Per-sample detrending: subtract a low-order polynomial fit to the row along the
 * feature axis, removing slow trends.
 *
 * <p>Two order options:
 * <ul>
 *   <li>{@link Order#CONSTANT} — subtract the row mean.</li>
 *   <li>{@link Order#LINEAR} (default) — subtract a least-squares line over the
 *       feature index, removing slow linear baseline drift.</li>
 * </ul>
 *
 * <p>Non-finite features are excluded from the linear fit and stay non-finite.</p>
 */
public final class Detrend implements Transformer {

    /** Order of the polynomial removed from each sample. */
    public enum Order {
        /** Subtract the row mean. */
        CONSTANT,
        /** Subtract a least-squares line fit to the row over the feature index. */
        LINEAR
    }

    private final Order order;

    /** Linear (slope+intercept) detrending. */
    public Detrend() {
        this(Order.LINEAR);
    }

    public Detrend(Order order) {
        // A null order falls back to LINEAR, as the no-argument constructor does.
        this.order = order == null ? Order.LINEAR : order;
    }

    /** Detrending is stateless; fitting just applies it. */
    @Override
    public Dataset fit(Dataset source) {
        return apply(source);
    }

    @Override
    public Dataset apply(Dataset source) {
        double[][] rows = source.getValues();
        double[][] out = new double[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            out[r] = order == Order.CONSTANT
                ? detrendConstant(rows[r])
                : detrendLinear(rows[r]);
        }
        return ArrayStatistics.withValues(source, out);
    }

    /** Subtract the row mean. */
    private static double[] detrendConstant(double[] row) {
        double mean = ArrayStatistics.mean(row);
        double[] out = new double[row.length];
        for (int i = 0; i < row.length; i++) out[i] = row[i] - mean;
        return out;
    }

    /** Subtract a least-squares line y = a*x + b fit to (featureIndex, value), skipping non-finite values. */
    private static double[] detrendLinear(double[] row) {
        double sumX = 0;
        double sumY = 0;
        int n = 0;
        for (int i = 0; i < row.length; i++) {
            if (Double.isFinite(row[i])) {
                // x is the feature index itself, so skipped values leave gaps without shifting the
                // positions of the others.
                sumX += i;
                sumY += row[i];
                n++;
            }
        }
        // With fewer than two finite points no line is defined, so the row mean is subtracted
        // instead.
        if (n < 2) {
            return detrendConstant(row);                // best we can do with ≤1 finite value
        }
        double meanX = sumX / n;
        double meanY = sumY / n;

        double sxx = 0;
        double sxy = 0;
        for (int i = 0; i < row.length; i++) {
            if (!Double.isFinite(row[i])) continue;
            double dx = i - meanX;
            sxx += dx * dx;
            sxy += dx * (row[i] - meanY);
        }
        // When x has no spread the slope falls back to 0, which reduces the fit to subtracting the
        // mean.
        double slope = sxx > 1e-12 ? sxy / sxx : 0.0;
        // Example: row {1, 3, 5} gives meanX 1, meanY 3, sxx 2, sxy 4, slope 2, intercept 1 and
        // output {0, 0, 0}.
        double intercept = meanY - slope * meanX;

        double[] out = new double[row.length];
        for (int i = 0; i < row.length; i++) {
            // Non-finite inputs stay non-finite because row[i] enters the subtraction unchanged.
            out[i] = row[i] - (intercept + slope * i);
        }
        return out;
    }

    @Override
    public String describe() {
        String o = (order == Order.CONSTANT) ? "constant" : "linear";
        return "Detrending (" + o + " per sample)";
    }
}
