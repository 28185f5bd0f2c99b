package app.pca;

import org.ejml.data.DMatrixRMaj;
import org.ejml.simple.SimpleMatrix;

/**
 * Shared linear-algebra helpers.
 */
public final class MatrixUtils {

    /**
     * Pseudoinverse that tolerates non-finite entries: they are replaced with zero in
     * the given matrix first, then the pseudoinverse is taken through {@code SimpleMatrix}.
     */
    public static DMatrixRMaj pseudoInverseSanitized(DMatrixRMaj matrix) {
        // Zeros are written into the caller's matrix, so the argument is changed as a side effect.
        double[] values = matrix.data;
        // The loop is bounded by getNumElements because the backing array may be longer than the
        // matrix.
        for (int i = 0; i < matrix.getNumElements(); i++) {
            if (!Double.isFinite(values[i])) values[i] = 0;
        }
        return SimpleMatrix.wrap(matrix).pseudoInverse().getDDRM();
    }

    /** Per-column mean of a row-major sample matrix. */
    public static double[] columnMeans(double[][] values) {
        // Needs at least one row, and every row must have at least as many entries as the first.
        int rows = values.length, columns = values[0].length;
        double[] means = new double[columns];
        for (double[] row : values) {
            for (int c = 0; c < columns; c++) means[c] += row[c];
        }
        for (int c = 0; c < columns; c++) means[c] /= rows;
        return means;
    }

    /**
     * Per-column standard deviation, with {@code n-1} (at least 1) when {@code unbiased}
     * or {@code n} otherwise; near-zero spreads fall back to scale 1.
     */
    public static double[] columnScales(double[][] values, boolean unbiased) {
        int rows = values.length, columns = values[0].length;
        double[] means = columnMeans(values);
        double[] squares = new double[columns];
        for (double[] row : values) {
            for (int c = 0; c < columns; c++) {
                double shift = row[c] - means[c];
                squares[c] += shift * shift;
            }
        }
        // In unbiased mode a single sample gives divisor 1 rather than 0.
        int divisor = unbiased ? Math.max(1, rows - 1) : rows;
        double[] scales = new double[columns];
        for (int c = 0; c < columns; c++) {
            double spread = Math.sqrt(squares[c] / divisor);
            // Constant columns get scale 1, so a later division by the scale never divides by
            // zero. Example: the column {2, 4} gives about 1.414 unbiased and 1.0 biased.
            scales[c] = spread > 1e-12 ? spread : 1;
        }
        return scales;
    }

    /** Sum of squares of a vector. */
    public static double sumOfSquares(double[] values) {
        double total = 0;
        for (double value : values) total += value * value;
        return total;
    }

    /** A deep copy of a row-major matrix. */
    public static double[][] copyMatrix(double[][] source) {
        double[][] copy = new double[source.length][];
        // Each row is cloned on its own, so row lengths are kept, including ragged ones.
        for (int row = 0; row < source.length; row++) copy[row] = source[row].clone();
        return copy;
    }
}
