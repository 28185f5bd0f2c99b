package de.daltatec.chemlab.regress.eval;

/**
 * Regression scoring. All metrics take {@code (actual, predicted)} and are
 * degenerate-safe: a constant/empty vector yields {@link Double#NaN} rather
 * than an exception.
 */
public final class RegressionMetrics {

    /** R² = 1 − SS_res/SS_tot; NaN when SS_tot = 0 (constant target). Can be < 0. */
    public static double rSquared(double[] y, double[] yhat) {
        double mean = mean(y);
        double ssRes = 0, ssTot = 0;
        for (int i = 0; i < y.length; i++) {
            double r = y[i] - yhat[i]; ssRes += r * r;
            double d = y[i] - mean;    ssTot += d * d;
        }
        // A constant target has SS_tot = 0. For example, y = {2,2,2} gives NaN rather than a
        // division by zero.
        return ssTot > 0 ? 1.0 - ssRes / ssTot : Double.NaN;
    }

    /**
     * Adjusted R² = 1 − (1 − R²)·(n − 1)/(n − p − 1). Penalizes R² for the
     * number of effective model terms {@code p} (latent components for PLS,
     * non-zero coefficients for linear models).
     */
    public static double adjustedRSquared(double[] y, double[] yhat, int p) {
        double r2 = rSquared(y, yhat);
        int n = y.length;
        // For example, n = 10, p = 3 and R² = 0.8 give 1 − 0.2·9/6 = 0.7. With n = 4 and p = 3 the
        // denominator is 0, so the result is NaN.
        if (Double.isNaN(r2) || n - p - 1 <= 0) return Double.NaN;
        return 1.0 - (1.0 - r2) * (n - 1.0) / (n - p - 1.0);
    }

    /** Mean squared error = mean((y − yhat)²). */
    public static double meanSquaredError(double[] y, double[] yhat) {
        double s = 0;
        for (int i = 0; i < y.length; i++) {
            double r = y[i] - yhat[i]; s += r * r;
        }
        return y.length > 0 ? s / y.length : Double.NaN;
    }

    /** Root mean squared error = sqrt(MSE). */
    public static double rootMeanSquaredError(double[] y, double[] yhat) {
        return Math.sqrt(meanSquaredError(y, yhat));
    }

    /** Mean absolute error = mean(|y − yhat|). */
    public static double meanAbsoluteError(double[] y, double[] yhat) {
        double s = 0;
        for (int i = 0; i < y.length; i++) s += Math.abs(y[i] - yhat[i]);
        return y.length > 0 ? s / y.length : Double.NaN;
    }

    /** Median absolute error = median |y - yhat| (robust to outliers). */
    public static double medianAbsoluteError(double[] y, double[] yhat) {
        int n = y.length;
        if (n == 0) return Double.NaN;
        double[] a = new double[n];
        for (int i = 0; i < n; i++) a[i] = Math.abs(y[i] - yhat[i]);
        java.util.Arrays.sort(a);
        // An even count averages the two middle values; errors {1,2,4,9} give 3.
        return n % 2 == 1 ? a[n / 2] : 0.5 * (a[n / 2 - 1] + a[n / 2]);
    }

    /** Mean absolute percentage error in percent; rows with |y| ≤ 1e-9 skipped. */
    public static double meanAbsolutePercentageError(double[] y, double[] yhat) {
        double s = 0; int k = 0;
        for (int i = 0; i < y.length; i++) {
            // Near-zero targets are excluded from both the sum and the count. For example, y =
            // {0,10} with yhat = {1,8} uses only the second row, giving 20.
            if (Math.abs(y[i]) > 1e-9) { s += Math.abs((y[i] - yhat[i]) / y[i]); k++; }
        }
        return k > 0 ? (100.0 * s / k) : Double.NaN;
    }

    /** Symmetric mean absolute percentage error in percent (0..200); degenerate-safe. */
    public static double symmetricMeanAbsolutePercentageError(double[] y, double[] yhat) {
        double s = 0; int k = 0;
        for (int i = 0; i < y.length; i++) {
            double den = Math.abs(y[i]) + Math.abs(yhat[i]);
            // Each term is at most 1, which bounds the result to 0..200. For example, y = 0 with
            // yhat = 5 gives a term of 1, or 200 percent. Rows where both values are near zero are
            // skipped.
            if (den > 1e-9) { s += Math.abs(y[i] - yhat[i]) / den; k++; }
        }
        return k > 0 ? 200.0 * s / k : Double.NaN;
    }

    /**
     * Root mean squared log error = sqrt(mean((ln(1+y) − ln(1+yhat))²)).
     * NaN if any value is ≤ −1 (undefined in log space).
     */
    public static double rootMeanSquaredLogError(double[] y, double[] yhat) {
        double s = 0;
        for (int i = 0; i < y.length; i++) {
            // A single value ≤ −1 makes the whole result NaN, not just that row.
            if (y[i] <= -1.0 || yhat[i] <= -1.0) return Double.NaN;
            double r = Math.log1p(y[i]) - Math.log1p(yhat[i]);
            s += r * r;
        }
        return y.length > 0 ? Math.sqrt(s / y.length) : Double.NaN;
    }

    /**
     * Explained variance = 1 − var(y − yhat)/var(y), sample variance. Bias-blind:
     * systematic offsets do not reduce it (unlike R²).
     */
    public static double explainedVariance(double[] y, double[] yhat) {
        double[] r = new double[y.length];
        for (int i = 0; i < y.length; i++) r[i] = y[i] - yhat[i];
        double vy = sampleVariance(y);
        // A constant offset leaves the residual variance at 0. For example, yhat = y + 1 scores
        // 1.0 here, while R² drops.
        return vy > 0 ? 1.0 - sampleVariance(r) / vy : Double.NaN;
    }

    /** Pearson linear correlation; NaN for n < 2 or a constant vector. */
    public static double pearsonR(double[] y, double[] yhat) {
        int n = y.length;
        if (n < 2) return Double.NaN;
        double my = mean(y), mh = mean(yhat);
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            double dy = y[i] - my, dh = yhat[i] - mh;
            sxy += dy * dh; sxx += dy * dy; syy += dh * dh;
        }
        double den = Math.sqrt(sxx * syy);
        // Also returns NaN when either vector is constant, because its sum of squares is 0.
        return den > 1e-12 ? sxy / den : Double.NaN;
    }

    /** Spearman rank correlation = Pearson on midranks (ties averaged). */
    public static double spearmanRho(double[] y, double[] yhat) {
        return pearsonR(averageRanks(y), averageRanks(yhat));
    }

    /** Midranks (1-based, ties averaged). */
    static double[] averageRanks(double[] v) {
        int n = v.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        // Double.compare sorts NaN last, but == never matches NaN, so each NaN gets its own rank.
        // −0.0 and 0.0 tie. For example, {5,1,5} ranks as {2.5,1,2.5}.
        java.util.Arrays.sort(idx, (a, b) -> Double.compare(v[a], v[b]));
        double[] r = new double[n];
        int i = 0;
        while (i < n) {
            int j = i;
            while (j + 1 < n && v[idx[j + 1]] == v[idx[i]]) j++;
            double avg = (i + j) / 2.0 + 1.0;   // ranks i..j in 1-based
            for (int k = i; k <= j; k++) r[idx[k]] = avg;
            i = j + 1;
        }
        return r;
    }

    /** Lin's concordance correlation coefficient (1:1-line agreement); NaN for n < 2. */
    public static double concordanceCorrelation(double[] y, double[] yhat) {
        int n = y.length;
        if (n < 2) return Double.NaN;
        double my = mean(y), mh = mean(yhat);
        // Population (÷n) variances match the ÷n covariance below. The squared mean gap penalises
        // offsets, so yhat = y + 1 lowers CCC but not Pearson r.
        double vy = populationVariance(y), vh = populationVariance(yhat);
        double cov = 0;
        for (int i = 0; i < n; i++) cov += (y[i] - my) * (yhat[i] - mh);
        cov /= n;
        double den = vy + vh + (my - mh) * (my - mh);
        return den > 1e-12 ? (2.0 * cov) / den : Double.NaN;
    }

    /** Bias = mean(yhat − y) (systematic over/under-prediction, target units). */
    public static double bias(double[] y, double[] yhat) {
        double s = 0;
        for (int i = 0; i < y.length; i++) s += (yhat[i] - y[i]);
        return y.length > 0 ? s / y.length : Double.NaN;
    }

    /** Residual standard error sqrt(SS_res/(n−p)); NaN if n − p ≤ 0. */
    public static double residualStandardError(double[] y, double[] yhat, int p) {
        int n = y.length, dof = n - p;
        // For example, n = 10 and p = 3 divide by 7.
        if (dof <= 0) return Double.NaN;
        double ss = 0;
        for (int i = 0; i < n; i++) { double r = y[i] - yhat[i]; ss += r * r; }
        return Math.sqrt(ss / dof);
    }

    /** RPD = SD(y)/RMSE (residual predictive deviation — chemometrics convention). */
    public static double residualPredictiveDeviation(double[] y, double[] yhat) {
        double rmse = rootMeanSquaredError(y, yhat);
        double sd = Math.sqrt(sampleVariance(y));
        // For example, SD(y) = 2 and RMSE = 1 give RPD = 2. A perfect fit, with RMSE near 0, gives
        // NaN.
        return rmse > 1e-12 ? sd / rmse : Double.NaN;
    }

    /** RPIQ = IQR(y)/RMSE (interquartile-range variant robust to non-normal targets). */
    public static double rangePredictiveInterquartile(double[] y, double[] yhat) {
        double rmse = rootMeanSquaredError(y, yhat);
        double iqr = interquartileRange(y);
        return rmse > 1e-12 ? iqr / rmse : Double.NaN;
    }

    private static double mean(double[] v) {
        double s = 0;
        for (double x : v) s += x;
        // An empty vector yields NaN, and that NaN propagates into every caller.
        return v.length > 0 ? s / v.length : Double.NaN;
    }

    private static double sampleVariance(double[] v) {
        int n = v.length;
        // Returns 0 below two values, which makes explainedVariance NaN and RPD 0.
        if (n < 2) return 0;
        double m = mean(v);
        double s = 0;
        for (double x : v) s += (x - m) * (x - m);
        return s / (n - 1);
    }

    private static double populationVariance(double[] v) {
        int n = v.length;
        if (n < 1) return 0;
        double m = mean(v);
        double s = 0;
        for (double x : v) s += (x - m) * (x - m);
        return s / n;
    }

    private static double interquartileRange(double[] v) {
        // Returns 0 below two values, so RPIQ is then 0.
        if (v.length < 2) return 0;
        double[] a = v.clone();
        java.util.Arrays.sort(a);
        return quantile(a, 0.75) - quantile(a, 0.25);
    }

    private static double quantile(double[] sorted, double p) {
        // Linear interpolation between neighbouring order statistics. With 5 values, p = 0.25
        // lands exactly on sorted[1]. With 4 values, pos = 0.75, giving 0.25·a[0] + 0.75·a[1].
        double pos = p * (sorted.length - 1);
        int lo = (int) Math.floor(pos), hi = (int) Math.ceil(pos);
        if (lo == hi) return sorted[lo];
        double frac = pos - lo;
        return sorted[lo] * (1 - frac) + sorted[hi] * frac;
    }
}
