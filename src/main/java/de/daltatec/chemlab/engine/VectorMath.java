/*
 * Small dense linear-algebra helpers on plain double arrays, package-private for the engine's
 * numeric code. Matrices are row-major arrays of rows assumed rectangular, and several methods
 * read the column count from the first row, so they need at least one row. Every method returns a
 * new array except scaleInPlace, which changes its argument.
 */
package de.daltatec.chemlab.engine;

/** Dichte lineare Algebra auf double-Arrays. */
final class VectorMath {
    /**
     * Loops over the length of a, so b must be at least that long.
     */
    static double dot(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    static double norm(double[] vector) {
        return Math.sqrt(dot(vector, vector));
    }

    static double[] multiply(double[][] matrix, double[] vector) {
        double[] result = new double[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            double sum = 0.0;
            for (int j = 0; j < matrix[i].length; j++) {
                sum += matrix[i][j] * vector[j];
            }
            result[i] = sum;
        }
        return result;
    }

    /**
     * Computes the transpose of the matrix times the vector without building the transpose; the
     * vector needs one entry per matrix row.
     */
    static double[] multiplyTranspose(double[][] matrix, double[] vector) {
        double[] result = new double[matrix[0].length];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < result.length; j++) {
                result[j] += matrix[i][j] * vector[i];
            }
        }
        return result;
    }

    /**
     * Centres each column by its mean and divides by its scale; a zero scale gives infinite or NaN
     * entries.
     */
    static double[][] standardize(double[][] values, double[] means, double[] scales) {
        double[][] standardized = new double[values.length][values[0].length];
        for (int row = 0; row < values.length; row++) {
            for (int col = 0; col < values[0].length; col++) {
                standardized[row][col] = (values[row][col] - means[col]) / scales[col];
            }
        }
        return standardized;
    }

    static double frobeniusNormSquared(double[][] matrix) {
        double sum = 0.0;
        for (double[] row : matrix) {
            for (double value : row) {
                sum += value * value;
            }
        }
        return sum;
    }

    static double[] column(double[][] matrix, int column) {
        double[] result = new double[matrix.length];
        for (int row = 0; row < matrix.length; row++) {
            result[row] = matrix[row][column];
        }
        return result;
    }

    /**
     * Returns 0 for zero or one value; sample divides by n − 1, so [1, 3] gives 2 as a sample and
     * 1 as a population variance.
     */
    static double variance(double[] values, boolean sample) {
        if (values.length <= 1) {
            return 0.0;
        }
        double average = 0.0;
        for (double value : values) {
            average += value;
        }
        average /= values.length;
        double sum = 0.0;
        for (double value : values) {
            double delta = value - average;
            sum += delta * delta;
        }
        return sum / (sample ? values.length - 1 : values.length);
    }

    static double[] columnMeans(double[][] matrix) {
        double[] means = new double[matrix[0].length];
        for (double[] row : matrix) {
            for (int col = 0; col < means.length; col++) {
                means[col] += row[col];
            }
        }
        for (int col = 0; col < means.length; col++) {
            means[col] /= matrix.length;
        }
        return means;
    }

    /**
     * Returns a copy of the column with the largest sample variance; the earliest column wins
     * ties, and column 0 is chosen even when all variances are zero.
     */
    static double[] highestVarianceColumn(double[][] matrix) {
        int bestColumn = 0;
        double bestVariance = -1.0;
        for (int column = 0; column < matrix[0].length; column++) {
            double variance = variance(column(matrix, column), true);
            if (variance > bestVariance) {
                bestVariance = variance;
                bestColumn = column;
            }
        }
        return column(matrix, bestColumn);
    }

    static void scaleInPlace(double[] vector, double factor) {
        for (int i = 0; i < vector.length; i++) {
            vector[i] *= factor;
        }
    }
}
