package de.daltatec.chemlab.regress.methods;

/**
 * Small vector/matrix kernels shared by the regression fitters.
 */
final class VectorMath {

    /**
     * Sums over a.length only, so b must be at least as long as a. Empty arrays give 0.
     */
    static double dot(double[] a, double[] b) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /** {@code y = X v} for row-major {@code X}. */
    static double[] multiply(double[][] x, double[] v) {
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double s = 0.0;
            double[] row = x[i];
            for (int j = 0; j < row.length; j++) {
                s += row[j] * v[j];
            }
            y[i] = s;
        }
        return y;
    }

    /** {@code z = X^T u} for row-major {@code X}. */
    static double[] multiplyTransposed(double[][] x, double[] u) {
        // Reads x[0] for the column count, so x needs at least one row. u is indexed by row and
        // must have x.length entries.
        int rows = x.length;
        int cols = x[0].length;
        double[] z = new double[cols];
        for (int i = 0; i < rows; i++) {
            double[] row = x[i];
            double ui = u[i];
            for (int j = 0; j < cols; j++) {
                z[j] += row[j] * ui;
            }
        }
        return z;
    }

    static double[] columnMeans(double[][] x) {
        int rows = x.length;
        // Reads x[0], so x must have at least one row. Divides by the row count taken from
        // x.length.
        int cols = x[0].length;
        double[] means = new double[cols];
        for (double[] row : x) {
            for (int j = 0; j < cols; j++) {
                means[j] += row[j];
            }
        }
        for (int j = 0; j < cols; j++) {
            means[j] /= rows;
        }
        return means;
    }

    static double mean(double[] values) {
        double sum = 0.0;
        for (double v : values) {
            sum += v;
        }
        // An empty array gives 0.0 instead of dividing by zero.
        return values.length > 0 ? sum / values.length : 0.0;
    }

    /** Center and scale {@code x} by {@code means} and {@code scales} (an {@code x.length x m} copy). */
    static double[][] standardize(double[][] x, double[] means, double[] scales) {
        int rows = x.length;
        int cols = x[0].length;
        double[][] out = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Every scales[j] must be non-zero, or the column becomes infinite or NaN.
                out[i][j] = (x[i][j] - means[j]) / scales[j];
            }
        }
        return out;
    }

    /** Plain deep copy of a row-major matrix. */
    static double[][] copy(double[][] x) {
        double[][] out = new double[x.length][];
        for (int i = 0; i < x.length; i++) {
            // Each row is cloned, so writes to the copy never reach x. Ragged rows keep their own
            // lengths.
            out[i] = x[i].clone();
        }
        return out;
    }

    /** Frobenius norm squared of a row-major matrix. */
    static double sumOfSquares(double[][] x) {
        double sum = 0.0;
        for (double[] row : x) {
            for (double v : row) {
                sum += v * v;
            }
        }
        return sum;
    }

    /**
     * Population (or sample) variance of {@code values}; sample variance uses
     * the {@code n-1} denominator.
     */
    static double variance(double[] values, boolean sample) {
        int n = values.length;
        // Zero or one value returns 0 in both modes. This keeps the sample denominator n-1 from
        // being zero.
        if (n <= 1) {
            return 0.0;
        }
        double m = mean(values);
        double s = 0.0;
        for (double v : values) {
            double d = v - m;
            s += d * d;
        }
        return s / (sample ? (n - 1) : n);
    }

    /** Scale {@code values} in place by {@code factor}. */
    static void scale(double[] values, double factor) {
        // Mutates the caller's array.
        for (int i = 0; i < values.length; i++) {
            values[i] *= factor;
        }
    }
}
