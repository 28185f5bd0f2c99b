/*
 * Clusters samples through the spectrum of a graph built from them. An affinity matrix is built
 * either from a Gaussian kernel, whose gamma comes from the caller or from the median pairwise
 * distance, or from symmetrised 0/1 nearest-neighbour links. Normalising it gives the Laplacian I
 * − D^(−1/2)·W·D^(−1/2). The eigenvectors of its smallest eigenvalues, row-normalised, form the
 * embedding that KMeansClustering labels. The ascending eigenvalues also drive an eigengap guess
 * at the cluster count, returned alongside the labels, the affinity matrix and the gamma used.
 */
package de.daltatec.chemlab.engine;

import java.util.Arrays;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.factory.DecompositionFactory_DDRM;
import org.ejml.interfaces.decomposition.EigenDecomposition_F64;

/**
 * Spectral clustering and embedding on the graph Laplacian (von Luxburg;
 * Ng/Jordan/Weiss): samples become the vertices of an affinity graph
 * whose edge weights are a Gaussian RBF kernel or a symmetrized k-nearest-
 * neighbour relation. The normalized Laplacian
 *
 * <pre>L_sym = I − D^(−1/2) · W · D^(−1/2)</pre>
 *
 * spectrally embeds the samples (the smallest eigenvectors, row-normalized —
 * Ng/Jordan/Weiss), and k-means on the embedding delivers the clusters.
 */
public final class SpectralEngine {

    /** Edge-weight structure of the affinity graph. */
    public enum Affinity {
        /** Gaussian RBF kernel {@code w_ij = exp(−γ ‖x_i − x_j‖²)}. */
        RBF,
        /** Symmetrized adjacency of the k nearest neighbours (w_ij ∈ {0,1}). */
        KNN
    }

    /** Outcome of spectral analysis. */
    public record SpectralResult(
            int[] labels,
            double[][] embedding,
            double[] eigenvalues,
            int clusterCount,
            double[][] affinity,
            double gamma) {}

    /**
     * maxClusters is never below 2 and otherwise at most samples−1. Example: requesting 5 clusters
     * for 4 samples gives 3.
     */
    public static SpectralResult spectralEmbed(
            double[][] input,
            int requestedClusters,
            Affinity affinity,
            double gamma,
            int neighbors,
            long seed) {
        final int samples = input.length;
        final int maxClusters = Math.max(2, Math.min(requestedClusters, samples - 1));
        final double kernelGamma;
        final double[][] w;
        if (affinity == Affinity.KNN) {
            // Neighbour counts are clamped the same way: 10 neighbours for 6 samples becomes 5,
            // and 1 becomes 2. The reported gamma is 0 because no kernel is used.
            w = knnAffinity(input, Math.max(2, Math.min(neighbors, samples - 1)));
            kernelGamma = 0.0d;
        } else {
            // A non-positive gamma selects the median-distance heuristic.
            kernelGamma = gamma <= 0.0d ? medianGamma(input) : gamma;
            w = new double[samples][samples];
            // Only pairs with j > i are filled, so the diagonal stays 0 and the graph has no
            // self-loops.
            for (int i = 0; i < samples; i++) {
                for (int j = i + 1; j < samples; j++) {
                    final double affinityValue = Math.exp(
                            -kernelGamma * Distances.squaredDistance(input[i], input[j]));
                    w[i][j] = affinityValue;
                    w[j][i] = affinityValue;
                }
            }
        }

        // symmetric normalized Laplacian L = I − D^(−1/2) W D^(−1/2)
        final double[] degreeInverseSqrt = new double[samples];
        for (int i = 0; i < samples; i++) {
            double degree = 0.0d;
            for (int j = 0; j < samples; j++) {
                degree += w[i][j];
            }
            // A vertex with no weight gets factor 0, which leaves its Laplacian row as the
            // identity row.
            degreeInverseSqrt[i] = degree > 1.0e-300d ? 1.0d / Math.sqrt(degree) : 0.0d;
        }
        final DMatrixRMaj laplacian = new DMatrixRMaj(samples, samples);
        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < samples; j++) {
                final double value = (i == j ? 1.0d : 0.0d) - degreeInverseSqrt[i] * w[i][j] * degreeInverseSqrt[j];
                laplacian.set(i, j, value);
            }
        }

        // Requests eigenvectors and treats the Laplacian as symmetric, so the eigenvalues are
        // real.
        final EigenDecomposition_F64<DMatrixRMaj> decomposition = DecompositionFactory_DDRM.eig(
                samples,
                true,
                true);
        if (!decomposition.decompose(laplacian)) {
            throw new IllegalStateException("Eigendecomposition of the Laplacian failed.");
        }
        final int eigenCount = decomposition.getNumberOfEigenvalues();
        final double[] eigenvalues = new double[eigenCount];
        for (int c = 0; c < eigenCount; c++) {
            eigenvalues[c] = decomposition.getEigenvalue(c).real;
        }
        final Integer[] order = new Integer[eigenCount];
        for (int c = 0; c < eigenCount; c++) {
            order[c] = c;
        }
        // Sorts ascending because the informative Laplacian eigenvectors belong to the smallest
        // eigenvalues.
        Arrays.sort(order, (a, b) -> Double.compare(eigenvalues[a], eigenvalues[b]));

        // spectral embedding: the eigenvectors of the maxClusters smallest
        // eigenvalues, each row-normalized (Ng/Jordan/Weiss)
        final double[][] embedding = new double[samples][maxClusters];
        for (int c = 0; c < maxClusters; c++) {
            final DMatrixRMaj vector = (DMatrixRMaj) decomposition.getEigenVector(order[c]);
            for (int i = 0; i < samples; i++) {
                embedding[i][c] = vector.get(i, 0);
            }
        }
        // Each embedding row is scaled to unit length. Rows with norm ≤ 1e-12 are left unchanged
        // rather than divided by about zero.
        for (int i = 0; i < samples; i++) {
            double norm = 0.0d;
            for (int c = 0; c < maxClusters; c++) {
                norm += embedding[i][c] * embedding[i][c];
            }
            norm = Math.sqrt(norm);
            if (norm > 1.0e-12d) {
                for (int c = 0; c < maxClusters; c++) {
                    embedding[i][c] /= norm;
                }
            }
        }
        final int[] labels = KMeansClustering
                .clusterKMeans(embedding, maxClusters, 10, 300, 1.0e-4d, seed)
                .labels();

        // Reports all eigenvalues in ascending order, the same order the eigengap heuristic reads
        // them in.
        final double[] eigenvalueResult = new double[eigenCount];
        for (int i = 0; i < eigenCount; i++) {
            eigenvalueResult[i] = eigenvalues[order[i]];
        }
        return new SpectralResult(
                labels,
                embedding,
                eigenvalueResult,
                eigengapClusterCount(eigenvalueResult, samples),
                w,
                kernelGamma);
    }

    /** Eigengap heuristic: the suggested cluster count maximizes {@code λ_k − λ_(k−1)}. */
    static int eigengapClusterCount(double[] eigenvalues, int samples) {
        // Tests cluster counts from 2 up to 8, capped by the eigenvalue count and samples−1. If
        // that cap is below 2, the loop does not run and 2 is returned. Example: [0, .01, .02, .6,
        // .7] with 5 samples gives gaps .01, .58, .1 for k = 2..4, so the answer is 3.
        final int maxTest = Math.min(8, Math.min(eigenvalues.length - 1, samples - 1));
        int bestCount = 2;
        double bestGap = Double.NEGATIVE_INFINITY;
        for (int k = 2; k <= maxTest; k++) {
            final double gap = eigenvalues[k] - eigenvalues[k - 1];
            if (gap > bestGap) {
                bestGap = gap;
                bestCount = k;
            }
        }
        return bestCount;
    }

    /** γ = 1 / (2 · median(d)²) over pairwise Euclidean distances (robust default). */
    static double medianGamma(double[][] input) {
        // For an even count, the index length/2 picks the upper median: sorted [1,2,3,4] gives 3,
        // so γ = 1/18. A single sample has no pairs and gives median 1, so γ = 0.5. A zero median
        // falls back to γ = 1.
        final int samples = input.length;
        final double[] distances = new double[samples * (samples - 1) / 2];
        int index = 0;
        for (int i = 0; i < samples; i++) {
            for (int j = i + 1; j < samples; j++) {
                distances[index++] = Distances.euclideanDistance(input[i], input[j]);
            }
        }
        Arrays.sort(distances);
        final double median = distances.length == 0 ? 1.0d : distances[distances.length / 2];
        return median > 1.0e-12d ? 1.0d / (2.0d * median * median) : 1.0d;
    }

    /**
     * Links each sample to its k nearest other samples with weight 1 and sets both directions, so
     * a vertex can end up with more than k edges. Arrays.sort on objects is stable, so among equal
     * distances the lower index is taken first.
     */
    private static double[][] knnAffinity(double[][] input, int k) {
        final int samples = input.length;
        final double[][] w = new double[samples][samples];
        final double[] dist = new double[samples];
        final Integer[] order = new Integer[samples];
        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < samples; j++) {
                dist[j] = Distances.squaredDistance(input[i], input[j]);
                order[j] = j;
            }
            final double[] distCopy = dist.clone();
            Arrays.sort(order, (a, b) -> Double.compare(distCopy[a], distCopy[b]));
            int taken = 0;
            for (int idx = 0; idx < samples && taken < k; idx++) {
                final int j = order[idx];
                // Excludes the sample itself by index rather than by distance, because duplicate
                // points also sit at distance 0 and still count as neighbours.
                if (j != i) {
                    w[i][j] = 1.0d;
                    w[j][i] = 1.0d;
                    taken++;
                }
            }
        }
        return w;
    }
}
