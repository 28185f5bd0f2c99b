/*
 * Computes critical values and p-values for statistical tests: a normal quantile from a piecewise
 * rational formula, a chi-square quantile built on it, and an F-test upper-tail p-value that
 * delegates to the Commons Math regularized incomplete beta. chiSquareQuantile depends on
 * normalQuantile, and fTestPValue depends on regularizedIncompleteBeta.
 */
package app.pca;

import org.apache.commons.math3.special.Beta;

/**
 * Small statistics helpers: critical values (normal, chi-square) and the F-test
 * p-value. Commons Math has the incomplete beta; the rest are computed here.
 */
public final class StatDistributions {

    /**
     * Inverse standard-normal CDF (rational approximation).
     */
    public static double normalQuantile(double probability) {
        // The endpoints return infinities directly, so the tail branches never take the logarithm
        // of zero.
        if (probability <= 0) return Double.NEGATIVE_INFINITY;
        if (probability >= 1) return Double.POSITIVE_INFINITY;
        final double[] a = {-3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
                1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00};
        final double[] b = {-5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
                6.680131188771972e+01, -1.328068155288572e+01};
        final double[] c = {-7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
                -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00};
        final double[] d = {7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
                3.754408661907416e+00};
        // Probabilities below low use the lower-tail formula in q = sqrt(-2 ln p), those above
        // high mirror it using 1 - p with the sign flipped, and the rest use the central formula
        // in r = (p - 0.5)².
        final double low = 0.02425;
        final double high = 0.97575;
        double q, r;
        if (probability < low) {
            q = Math.sqrt(-2 * Math.log(probability));
            return (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                    / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
        } else if (probability <= high) {
            q = probability - 0.5;
            r = q * q;
            return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
                    / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
        } else {
            q = Math.sqrt(-2 * Math.log(1 - probability));
            return -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                    / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
        }
    }

    /** Wilson–Hilferty approximation to the chi-square quantile with {@code df} degrees of freedom. */
    public static double chiSquareQuantile(double probability, int df) {
        // For probability 0.5 and df 9, z is 0 and the result is 9·(1 - 2/81)³ ≈ 8.35.
        double z = normalQuantile(probability);
        double term = 1 - 2.0 / (9.0 * df) + z * Math.sqrt(2.0 / (9.0 * df));
        return df * term * term * term;
    }

    /**
     * Upper-tail p-value of an F statistic via the regularized incomplete beta
     * function: {@code I_{df2/(df2+df1·F)}(df2/2, df1/2)}.
     */
    public static double fTestPValue(double f, int df1, int df2) {
        if (f <= 0) return 1.0;
        // For f = 2, df1 = 2, df2 = 4, x = 4/(4 + 4) = 0.5 and the p-value is I_0.5(2, 1) = 0.5² =
        // 0.25.
        double x = df2 / (df2 + df1 * f);
        return regularizedIncompleteBeta(x, df2 / 2.0, df1 / 2.0);
    }

    public static double regularizedIncompleteBeta(double x, double a, double b) {
        // Arguments outside the open interval (0, 1) are clamped to the limiting values 0 and 1
        // before reaching Commons Math.
        if (x <= 0) return 0;
        if (x >= 1) return 1;
        return Beta.regularizedBeta(x, a, b);
    }
}
