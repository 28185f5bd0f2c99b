package de.daltatec.chemlab.engine;

import java.util.Arrays;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.factory.DecompositionFactory_DDRM;
import org.ejml.interfaces.decomposition.EigenDecomposition_F64;

/**
 * Kernel principal component analysis (Schölkopf/Smola/Müller): PCA carried out
 * implicitly in a feature space reached by a non-linear kernel, without ever
 * forming that space explicitly.
 *
 * <p>The kernel matrix {@code K} is double-centred
 * {@code K' = K − 1K − K1 + 1K1}, and its leading eigenpairs deliver the
 * embedding {@code T_c = √λ_c · α_c}. Three kernel families are offered:
 * {@code linear} reproduces classical PCA (as scores up to sign), a polynomial
 * kernel and the radial-basis-function kernel capture non-linear structure.
 */
public final class KernelPcaEngine {

    /** Kernel family. */
    public enum Kernel {
        RBF, POLYNOMIAL, LINEAR
    }

    /** Outcome of kernel PCA: the kernel-space projections of the training samples. */
    public record KernelPcaResult(
            double[][] projections,
            double[] eigenvalues,
            double[] explainedRatio) {}

    /** Returns {@code gamma} if positive, otherwise {@code 1 / features}. */
    public static double kernelScale(double gamma, int features) {
        // A NaN or non-positive gamma falls back to 1/features: 4 features give 0.25, and zero
        // features count as one, giving 1.
        return gamma > 0.0d ? gamma : 1.0d / Math.max(1, features);
    }

    /**
     * Rows are samples, and every row must have the length of the first. The output has
     * min(requested, eigenvalues above the threshold) columns, or one zero column if none pass.
     * gamma is used by RBF and POLYNOMIAL; degree and coef0 only by POLYNOMIAL.
     */
    public static KernelPcaResult kernelPca(
            double[][] input,
            int requested,
            Kernel kernel,
            double gamma,
            int degree,
            double coef0) {
        if (input == null || input.length == 0) {
            throw new IllegalArgumentException("Kernel PCA needs at least one sample.");
        }
        if (requested < 1) {
            throw new IllegalArgumentException("Kernel PCA needs at least one component.");
        }
        if (kernel == Kernel.POLYNOMIAL && degree < 1) {
            throw new IllegalArgumentException("Polynomial degree must be at least 1.");
        }
        final int samples = input.length;
        final double kernelGamma = kernelScale(gamma, input[0].length);

        // kernel matrix K(i,j) = kernel(x_i, x_j)
        final double[][] kernelMatrix = computeKernelMatrix(input, kernel, kernelGamma, degree, coef0);

        // double-centre: K' = K − 1K − K1 + 1K1
        final double[] rowMean = new double[samples];
        // K is symmetric, so row means double as column means, and one pass yields both the row
        // means and the grand mean.
        double grandMean = 0.0d;
        for (int i = 0; i < samples; i++) {
            double sum = 0.0d;
            for (int j = 0; j < samples; j++) {
                sum += kernelMatrix[i][j];
            }
            rowMean[i] = sum / samples;
            grandMean += sum;
        }
        grandMean /= (double) samples * samples;
        final DMatrixRMaj centered = new DMatrixRMaj(samples, samples);
        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < samples; j++) {
                centered.set(i, j, kernelMatrix[i][j] - rowMean[i] - rowMean[j] + grandMean);
            }
        }

        // eigendecomposition of the (symmetric, real) centred kernel matrix
        final EigenDecomposition_F64<DMatrixRMaj> decomposition = DecompositionFactory_DDRM.eig(
                samples,
                true,
                true);
        if (!decomposition.decompose(centered)) {
            throw new IllegalStateException("Eigendecomposition of the kernel matrix failed.");
        }
        final int eigenCount = decomposition.getNumberOfEigenvalues();
        final double[] eigenvalues = new double[eigenCount];
        double largest = 0.0d;
        for (int e = 0; e < eigenCount; e++) {
            // Only real parts are read. Negative eigenvalues, from rounding or from a kernel that
            // is not positive semidefinite, are clamped to 0 and then fall below the threshold.
            eigenvalues[e] = Math.max(0.0d, decomposition.getEigenvalue(e).real);
            largest = Math.max(largest, eigenvalues[e]);
        }
        final Integer[] order = new Integer[eigenCount];
        for (int e = 0; e < eigenCount; e++) {
            order[e] = e;
        }
        Arrays.sort(order, (a, b) -> Double.compare(eigenvalues[b], eigenvalues[a]));

        // The cut-off is relative. If every eigenvalue is 0, for example with a single sample or
        // identical rows, nothing passes.
        final double tiny = largest * 1.0e-12d;
        // count the eigenvalues above the threshold; their sum is the
        // denominator of the explained-variance ratio
        int positive = 0;
        double positiveSum = 0.0d;
        for (int idx = 0; idx < eigenCount; idx++) {
            if (eigenvalues[idx] > tiny) {
                positive++;
                positiveSum += eigenvalues[idx];
            }
        }
        // Ratios divide by the sum of all eigenvalues above the threshold. The returned ratios
        // therefore sum to 1 only when every such eigenvalue is kept.
        final int effective = Math.min(requested, positive);
        if (effective < 1) {
            return new KernelPcaResult(new double[samples][1], new double[] {0.0d}, new double[] {0.0d});
        }
        final double[][] projections = new double[samples][effective];
        final double[] resultEigenvalues = new double[effective];
        final double[] explainedRatio = new double[effective];
        for (int c = 0; c < effective; c++) {
            final int eigenIndex = order[c];
            // normalize the eigenvector to unit Euclidean length
            final DMatrixRMaj vector = (DMatrixRMaj) decomposition.getEigenVector(eigenIndex);
            double norm = 0.0d;
            // Unit length of the returned eigenvector is not relied on; its norm is divided out in
            // scale below.
            for (int i = 0; i < samples; i++) {
                norm += vector.get(i, 0) * vector.get(i, 0);
            }
            norm = Math.sqrt(norm);
            if (norm <= 0.0d) {
                norm = 1.0d;
            }
            // deterministic sign: positive dominant loading
            double sign = 1.0d;
            double maxAbs = 0.0d;
            // Strict > keeps the first entry among equal magnitudes, so the sign choice is
            // repeatable.
            for (int i = 0; i < samples; i++) {
                final double value = vector.get(i, 0);
                if (Math.abs(value) > maxAbs) {
                    maxAbs = Math.abs(value);
                    sign = value >= 0.0d ? 1.0d : -1.0d;
                }
            }
            // scores T_c = √λ_c · α_c with ‖α_c‖ = 1
            final double scale = sign * Math.sqrt(eigenvalues[eigenIndex]) / norm;
            for (int i = 0; i < samples; i++) {
                projections[i][c] = scale * vector.get(i, 0);
            }
            resultEigenvalues[c] = eigenvalues[eigenIndex];
            explainedRatio[c] = positiveSum > 0.0d ? eigenvalues[eigenIndex] / positiveSum : 0.0d;
        }
        return new KernelPcaResult(projections, resultEigenvalues, explainedRatio);
    }

    private static double[][] computeKernelMatrix(
            double[][] input,
            Kernel kernel,
            double gamma,
            int degree,
            double coef0) {
        final int samples = input.length;
        final double[][] matrix = new double[samples][samples];
        for (int i = 0; i < samples; i++) {
            // Only j ≥ i is evaluated and then mirrored, so there are n(n+1)/2 kernel calls. The
            // RBF diagonal is always 1.
            for (int j = i; j < samples; j++) {
                final double value = switch (kernel) {
                    case RBF -> {
                        double sq = 0.0d;
                        for (int a = 0; a < input[i].length; a++) {
                            final double diff = input[i][a] - input[j][a];
                            sq += diff * diff;
                        }
                        yield Math.exp(-gamma * sq);
                    }
                    // Math.pow with an integral degree keeps the sign of a negative base, so odd
                    // degrees can give negative kernel values.
                    case POLYNOMIAL -> Math.pow(gamma * dotProduct(input[i], input[j]) + coef0, degree);
                    case LINEAR -> dotProduct(input[i], input[j]);
                };
                matrix[i][j] = value;
                matrix[j][i] = value;
            }
        }
        return matrix;
    }

    private static double dotProduct(double[] a, double[] b) {
        double sum = 0.0d;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }
}
