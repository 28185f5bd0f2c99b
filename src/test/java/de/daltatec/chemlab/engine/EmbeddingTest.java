/*
 * Tests the embedding engines on three blobs of twelve six-dimensional points and on a mixed pair
 * of signals. The blob embeddings are judged by the separation helper and by
 * TrustworthinessMetric. FastICA must recover two independent sources, and a linear-kernel PCA
 * must match ordinary PCA scores up to sign. The correlation helper sends two vectors through
 * CorrelationMath's Pearson matrix.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** t-SNE, UMAP, ICA and kernel PCA on small data with a known structure. */
class EmbeddingTest {

    private static final int BLOBS = 3;
    private static final int PER_BLOB = 12;

    private static double[][] blobs() {
        // The separation helper assumes the rows come blob by blob, because it assigns each row to
        // a blob by i / PER_BLOB.
        return TestData.blobs(BLOBS, PER_BLOB, 6, 0.5, 23);
    }

    /** Smallest distance between points of different blobs over the largest distance within a blob. */
    private static double separation(double[][] y) {
        // within starts at 0 and between at infinity, so the first pair of each kind replaces
        // them.
        double within = 0;
        double between = Double.POSITIVE_INFINITY;
        for (int i = 0; i < y.length; i++) {
            for (int j = i + 1; j < y.length; j++) {
                double d = Distances.euclideanDistance(y[i], y[j]);
                // Integer division maps rows 0 to 11 to blob 0, rows 12 to 23 to blob 1, and so
                // on.
                if (i / PER_BLOB == j / PER_BLOB) {
                    within = Math.max(within, d);
                } else {
                    between = Math.min(between, d);
                }
            }
        }
        // A ratio above 1 means every blob's diameter is smaller than its gap to the nearest other
        // blob.
        return between / within;
    }

    @Test
    void tsneKeepsTheBlobsApartAndNeighbourhoodsTrustworthy() {
        double[][] x = blobs();
        Tsne.TsneResult result = Tsne.run(x, 2, 5, 1000, 0, true, 1, CancellableProgress.NONE);
        assertEquals(2, result.embedding()[0].length);
        assertTrue(separation(result.embedding()) > 1, "separation " + separation(result.embedding()));
        assertTrue(TrustworthinessMetric.trustworthiness(x, result.embedding(), 5) > 0.9);
        // The first recorded KL value must be larger than the final one.
        assertTrue(result.finalKl() < result.klHistory()[0], "KL falls during the optimisation");

        // The metric itself: the data is a perfect embedding of itself, a random one is not.
        assertEquals(1.0, TrustworthinessMetric.trustworthiness(x, x, 5), 1e-12);
        double[][] random = new double[x.length][2];
        java.util.Random r = new java.util.Random(1);
        // Only column 0 gets random values and column 1 stays 0, so this embedding is a line
        // unrelated to the blobs.
        for (double[] row : random) row[0] = r.nextGaussian();
        assertTrue(TrustworthinessMetric.trustworthiness(x, random, 5) < 0.8);
    }

    @Test
    void umapKeepsTheBlobsApart() {
        double[][] x = blobs();
        Umap.UmapResult result = Umap.run(x, 2, 8, 0.1, 200, 1, CancellableProgress.NONE);
        assertTrue(separation(result.embedding()) > 1, "separation " + separation(result.embedding()));
        assertTrue(TrustworthinessMetric.trustworthiness(x, result.embedding(), 5) > 0.9);
    }

    @Test
    void fastIcaUnmixesTwoIndependentSignals() {
        int n = 400;
        double[][] sources = new double[n][2];
        double[][] mixed = new double[n][2];
        for (int i = 0; i < n; i++) {
            sources[i][0] = Math.sin(i * 0.13);
            // A square wave that changes sign every 17 samples, independent of the sine in column
            // 0.
            sources[i][1] = (i / 17) % 2 == 0 ? 1 : -1;
            // The mixing matrix [[1, 0.6], [0.5, -1]] has determinant -1.3, so it is invertible
            // and the sources can be unmixed.
            mixed[i][0] = sources[i][0] + 0.6 * sources[i][1];
            mixed[i][1] = 0.5 * sources[i][0] - sources[i][1];
        }
        IcaEngine.IcaResult result = IcaEngine.fastIca(mixed, 2, IcaEngine.Contrast.LOGCOSH, 500, 1e-8, 3);
        assertTrue(result.converged());
        // Each true source matches one recovered component up to sign and scale.
        for (int s = 0; s < 2; s++) {
            double best = 0;
            for (int c = 0; c < 2; c++) {
                // Correlation ignores scale, and taking its absolute value ignores sign, so ICA's
                // sign and scale freedom does not matter; the best match over both components is
                // kept.
                best = Math.max(best, Math.abs(correlation(VectorMath.column(sources, s), VectorMath.column(result.sources(), c))));
            }
            assertTrue(best > 0.98, "source " + s + " correlation " + best);
        }
    }

    @Test
    void linearKernelPcaReproducesPcaScores() {
        double[][] x = blobs();
        KernelPcaEngine.KernelPcaResult kpca = KernelPcaEngine.kernelPca(x, 2, KernelPcaEngine.Kernel.LINEAR, 0, 1, 0);
        // Labels are null because PCA reads only the values; mean-centring without scaling gives
        // the PCA that the linear kernel is compared against.
        Projector pca = PcaEngine.fitPca(new Dataset(x, TestData.names("f", 6), TestData.names("s", x.length), null),
                Scaling.MEAN_CENTER, 2);
        for (int c = 0; c < 2; c++) {
            // Scores can differ in sign, so the absolute correlation is tested against 1.
            assertEquals(1.0, Math.abs(correlation(VectorMath.column(kpca.projections(), c), VectorMath.column(pca.scores, c))), 1e-6);
            assertEquals(pca.explainedRatio[c], kpca.explainedRatio()[c], 1e-6);
        }
        // An RBF kernel still separates the blobs along its leading components.
        KernelPcaEngine.KernelPcaResult rbf = KernelPcaEngine.kernelPca(x, 2, KernelPcaEngine.Kernel.RBF, 0.01, 1, 0);
        assertTrue(separation(rbf.projections()) > 1);
    }

    private static double correlation(double[] a, double[] b) {
        // The Pearson correlation of a and b is the off-diagonal entry of the 2 by 2 matrix built
        // from the two columns.
        return CorrelationMath.correlationMatrix(transpose(a, b),
                CorrelationMath.Kind.PEARSON)[0][1];
    }

    /**
     * Puts a and b side by side as the two columns of an n by 2 matrix, the layout that
     * correlationMatrix reads.
     */
    private static double[][] transpose(double[] a, double[] b) {
        double[][] out = new double[a.length][2];
        for (int i = 0; i < a.length; i++) {
            out[i][0] = a[i];
            out[i][1] = b[i];
        }
        return out;
    }
}
