package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import org.ejml.simple.SimpleMatrix;

/**
 * Extended Multiplicative Scatter Correction: each sample is fit against a linear
 * scatter term of a <em>common reference spectrum</em> plus a low-order polynomial
 * of the feature index,
 *
 * <pre>row_j ≈ b·ref_j + Σ_k c_k · j^k (k = 0..d),   corrected_j = (row_j − Σ c_k j^k) / b</pre>
 *
 * <p>which absorbs baseline curvature that plain MSC's {@code a + b·ref} misses. The
 * reference spectrum is the mean training spectrum, learned by {@link #fit} and reused
 * on any dataset. A near-zero scatter slope, or too few finite points for the fit,
 * leaves the row untouched. With degree 0 the transform reduces to classical MSC.</p>
 *
 * <p>Non-finite features are excluded from both the reference and the per-sample fit
 * and stay non-finite in the output.</p>
 */
public final class ExtendedMsc implements Transformer {

    private final int polyDegree;

    /** Common reference spectrum learned by {@link #fit}; null until then. */
    private double[] reference;

    /** Extended MSC with a degree-2 polynomial. */
    public ExtendedMsc() {
        this(2);
    }

    /** @param polyDegree polynomial degree in {@code [0, 4]} (0 ⇒ plain MSC) */
    public ExtendedMsc(int polyDegree) {
        // Powers of the feature index grow fast (j^4 is 1e12 at j = 1000), which is why the degree
        // is capped.
        if (polyDegree < 0 || polyDegree > 4) {
            throw new IllegalArgumentException("polyDegree must be in [0, 4], was " + polyDegree);
        }
        this.polyDegree = polyDegree;
    }

    @Override
    public Dataset fit(Dataset source) {
        // The reference comes from the training rows only, and later apply calls reuse it on other
        // data.
        reference = meanSpectrum(source.getValues(), source.featureCount());
        return apply(source);
    }

    @Override
    public Dataset apply(Dataset source) {
        // Before fit, each dataset is corrected against its own mean spectrum.
        double[] ref = reference != null ? reference : meanSpectrum(source.getValues(), source.featureCount());
        int n = source.featureCount();
        double[][] rows = source.getValues();
        double[][] out = new double[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            out[r] = correctRow(rows[r], ref, n);
        }
        return ArrayStatistics.withValues(source, out);
    }

    /** Fit row = b·ref + Σ c_k j^k (k = 0..d) and return (row − Σ c_k j^k)/b. */
    private double[] correctRow(double[] row, double[] ref, int n) {
        int finiteCount = 0;
        for (int k = 0; k < n; k++) {
            if (Double.isFinite(row[k]) && Double.isFinite(ref[k])) finiteCount++;
        }
        // columns: ref, then j^0..j^d
        int terms = polyDegree + 2;
        // The fit needs at least as many usable points as unknowns. Example: degree 2 gives 4
        // terms, so 4 points where both row and ref are finite. With fewer, the row is returned as
        // an uncorrected copy.
        if (finiteCount < terms) {
            return row.clone();
        }

        SimpleMatrix a = new SimpleMatrix(finiteCount, terms);
        SimpleMatrix y = new SimpleMatrix(finiteCount, 1);
        int i = 0;
        for (int j = 0; j < n; j++) {
            if (!Double.isFinite(row[j]) || !Double.isFinite(ref[j])) {
                continue;
            }
            a.set(i, 0, ref[j]);
            // jp starts at 1, so column 1 is the constant term, followed by x, x², and so on, where
            // x is the feature index j mapped onto [-1, 1] to keep the powers well-scaled.
            double x = j * 2.0 / (n - 1) - 1.0;
            double jp = 1.0;
            for (int p = 0; p <= polyDegree; p++) {
                a.set(i, p + 1, jp);
                jp *= x;
            }
            y.set(i, 0, row[j]);
            i++;
        }

        // least squares: (AᵀA)⁻¹ Aᵀ y
        SimpleMatrix xtx = a.transpose().mult(a);
        // Row 0 of coef is the scatter slope b. Rows 1..d+1 are c_0..c_d.
        SimpleMatrix coef = xtx.invert().mult(a.transpose()).mult(y);

        double b = coef.get(0, 0);
        // Dividing by a near-zero b would blow the row up, so it is left uncorrected.
        if (Math.abs(b) < 1e-12) {
            return row.clone();       // degenerate scatter slope
        }
        double[] out = new double[n];
        for (int j = 0; j < n; j++) {
            double x = j * 2.0 / (n - 1) - 1.0;
            double baseline = 0;
            double jp = 1.0;
            for (int p = 0; p <= polyDegree; p++) {
                baseline += coef.get(p + 1, 0) * jp;
                jp *= x;
            }
            // A non-finite row value stays non-finite. A finite value whose ref entry is not
            // finite is still corrected with the fitted coefficients.
            out[j] = (row[j] - baseline) / b;
        }
        return out;
    }

    /** Column-wise mean spectrum, skipping non-finite values. */
    private static double[] meanSpectrum(double[][] rows, int n) {
        double[] sum = new double[n];
        int[] count = new int[n];
        for (double[] row : rows) {
            for (int c = 0; c < n; c++) {
                if (Double.isFinite(row[c])) {
                    sum[c] += row[c];
                    count[c]++;
                }
            }
        }
        for (int c = 0; c < n; c++) {
            // A column with no finite values gets reference 0.
            sum[c] = count[c] > 0 ? sum[c] / count[c] : 0.0;
        }
        return sum;
    }

    @Override
    public String describe() {
        return "Extended MSC (mean reference + degree-" + polyDegree + " polynomial)";
    }
}
