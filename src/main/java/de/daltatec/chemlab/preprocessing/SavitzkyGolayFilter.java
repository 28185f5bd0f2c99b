package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import org.ejml.simple.SimpleMatrix;

/**
 * Savitzky–Golay filter: smoothing, first or second derivative along the feature axis.
 *
 * <p>A polynomial of order {@code poly} is least-squares fitted to each window of {@code window}
 * neighbouring points, and the fit (or its first or second derivative, per unit feature spacing)
 * is evaluated at the point. Near the edges the window is shifted inwards rather than truncated,
 * so the first and last points are taken from the polynomial fitted to the first and last full
 * window. The filter has no learned state.</p>
 */
public final class SavitzkyGolayFilter implements Transformer {

    private final int window;
    private final int poly;
    private final int derivative;

    public SavitzkyGolayFilter(int window, int poly, int derivative) {
        if (window < 1 || window % 2 == 0) {
            throw new IllegalArgumentException("window must be a positive odd integer, was " + window);
        }
        if (poly < 0 || derivative < 0 || derivative > 2) {
            throw new IllegalArgumentException("poly must be >= 0 and derivative 0, 1 or 2");
        }
        this.window = window;
        this.poly = poly;
        this.derivative = derivative;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        int p = dataset.featureCount();
        // A spectrum shorter than the window uses the widest odd window it holds, and the order
        // is capped below the window width so the fit stays determined.
        int w = Math.min(window, p % 2 == 1 ? p : p - 1);
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        if (w < 1) {
            for (int r = 0; r < values.length; r++) out[r] = values[r].clone();
            return ArrayStatistics.withValues(dataset, out);
        }
        double[][] weights = coefficients(w, Math.min(poly, w - 1), derivative);
        int half = w / 2;
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] filtered = new double[p];
            for (int j = 0; j < p; j++) {
                // The window starts half points before j, shifted inwards at the edges; j's place
                // inside it selects the matching row of weights.
                int start = Math.max(0, Math.min(j - half, p - w));
                double[] h = weights[j - start];
                double sum = 0.0;
                for (int k = 0; k < w; k++) sum += h[k] * row[start + k];
                filtered[j] = sum;
            }
            out[r] = filtered;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    /**
     * Weights {@code [pos][k]} that give the {@code deriv}-th derivative at window position
     * {@code pos} of the order-{@code order} least-squares polynomial through the {@code w}
     * window values.
     */
    static double[][] coefficients(int w, int order, int deriv) {
        double[][] result = new double[w][w];
        // A polynomial of lower order than the derivative has a zero derivative everywhere.
        if (deriv > order) return result;
        // Offsets are divided by the window width so high powers stay near 1 and the fit stays
        // well conditioned; the derivative is scaled back by width^deriv.
        double width = Math.max(1, w - 1);
        double factor = (deriv == 2 ? 2.0 : 1.0) / Math.pow(width, deriv);
        for (int pos = 0; pos < w; pos++) {
            // Design matrix in the offset from pos, so the derivative at pos is deriv! times the
            // coefficient of x^deriv.
            SimpleMatrix a = new SimpleMatrix(w, order + 1);
            for (int k = 0; k < w; k++) {
                double x = (k - pos) / width;
                double power = 1.0;
                for (int c = 0; c <= order; c++) {
                    a.set(k, c, power);
                    power *= x;
                }
            }
            SimpleMatrix pinv = a.pseudoInverse();
            for (int k = 0; k < w; k++) result[pos][k] = factor * pinv.get(deriv, k);
        }
        return result;
    }

    @Override
    public String describe() {
        String what = derivative == 0 ? "Savitzky–Golay Smoothing"
                : derivative == 1 ? "Savitzky–Golay First Derivative" : "Savitzky–Golay Second Derivative";
        return what + " (window = " + window + ", polynomial order = " + poly + ")";
    }
}
