package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import org.ejml.simple.SimpleMatrix;

/**
 * Polynomial baseline (drift) removal: subtracts a least-squares polynomial fitted to each
 * sample across its features.
 *
 * <p>A baseline that wanders slowly across the features is approximated by a low-order
 * polynomial in the feature index; subtracting it removes that slow drift. The transform is
 * self-contained per sample, so {@link #fit} simply applies it.
 */
public final class PolynomialBaseline implements Transformer {

    private final int degree;

    public PolynomialBaseline() {
        this(3);
    }

    public PolynomialBaseline(final int degree) {
        // Powers of the raw index grow fast: at 1000 features, 999^8 is about 9.9e23. The upper
        // bound keeps the design matrix within a usable range.
        if (degree < 1 || degree > 8) {
            throw new IllegalArgumentException("degree must be in [1, 8], was " + degree);
        }
        this.degree = degree;
    }

    @Override
    public Dataset fit(final Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        final int cols = dataset.featureCount();
        final double[][] values = dataset.getValues();
        final double[][] out = new double[values.length][];
        for (int row = 0; row < values.length; row++) {
            out[row] = subtractBaseline(values[row], cols);
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    private double[] subtractBaseline(final double[] sample,
                                      final int cols) {
        // Count finite points; need more than (degree + 1) to fit, else subtract the mean.
        int count = 0;
        for (final double v : sample) {
            if (Double.isFinite(v)) {
                count++;
            }
        }
        // With degree 3, four finite points fall back to the mean and five are fitted. The
        // fallback works on the whole row at once.
        if (count <= degree + 1) {
            final double mean = ArrayStatistics.mean(sample);
            final double[] result = new double[cols];
            for (int i = 0; i < cols; i++) {
                result[i] = sample[i] - mean;
            }
            return result;
        }

        // Design matrix (powers of the feature index) and target over the finite data points.
        final var matrix = new SimpleMatrix(count, degree + 1);
        final var target = new SimpleMatrix(count, 1);
        int row = 0;
        for (int i = 0; i < cols; i++) {
            if (Double.isFinite(sample[i])) {
                // Missing cells are skipped, but the remaining points keep their true index, scaled
                // to [-1, 1]. The polynomial therefore lives in the scaled original index space.
                final double position = 2.0 * i / (cols - 1) - 1.0;
                double power = 1.0;
                for (int d = 0; d <= degree; d++) {
                    matrix.set(row, d, power);
                    power *= position;
                }
                target.set(row, 0, sample[i]);
                row++;
            }
        }

        // Least-squares coefficients solve (X^T X) c = X^T y.
        final SimpleMatrix transposed = matrix.transpose();
        // Solved through the normal equations with the (degree + 1)-square matrix X^T X, without
        // forming an explicit inverse.
        final SimpleMatrix coefficients = transposed.mult(matrix)
                .solve(transposed.mult(target));

        final double[] result = new double[cols];
        // The baseline is evaluated at every index. Non-finite cells stay non-finite after the
        // subtraction.
        for (int i = 0; i < cols; i++) {
            final double position = 2.0 * i / (cols - 1) - 1.0;
            double fit = 0;
            double power = 1.0;
            for (int d = 0; d <= degree; d++) {
                fit += coefficients.get(d, 0) * power;
                power *= position;
            }
            result[i] = sample[i] - fit;
        }
        return result;
    }

    @Override
    public String describe() {
        return "Polynomial Baseline (degree " + degree + ", subtracted per sample)";
    }
}
