/*
 * Tests the clustering engines on three tight, well-separated blobs of ten two-dimensional points
 * each, which TestData builds with spread 0.3 and seed 17. TestData.recoversBlobs judges each
 * labelling against the blob and per-blob counts. For the density methods, one distant point is
 * added as the last row and must be labelled -1. The k-means test also checks the pass count of a
 * capped run and compares a small tolerance with zero tolerance on uniform data.
 */
package de.daltatec.chemlab.engine;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** k-means, DBSCAN, OPTICS, HCA, GMM and spectral clustering on well-separated blobs. */
class ClusteringTest {

    /**
     * The blob count and points per blob are passed to recoversBlobs along with each labelling.
     */
    private static final int BLOBS = 3;
    private static final int PER_BLOB = 10;

    private static double[][] blobs() {
        // The blobs are regenerated from seed 17 on each call, so every test gets identical
        // points.
        return TestData.blobs(BLOBS, PER_BLOB, 2, 0.3, 17);
    }

    /** The blobs plus one isolated point far from all of them, as the last row. */
    private static double[][] blobsAndNoise() {
        double[][] blobs = blobs();
        // copyOf keeps the blob rows and pads one null slot at the end, which the next line fills.
        double[][] x = Arrays.copyOf(blobs, blobs.length + 1);
        // The point at (-30, -30) lies far from every blob, so the density methods must mark it as
        // noise.
        x[blobs.length] = new double[] {-30, -30};
        return x;
    }

    @Test
    void kMeansFindsTheBlobs() {
        // Asks for three clusters with a cap of 100 passes and a tolerance of 1e-6.
        KMeansClustering.KMeansResult result = KMeansClustering.clusterKMeans(blobs(), 3, 5, 100, 1e-6, 1);
        assertTrue(TestData.recoversBlobs(result.labels(), BLOBS, PER_BLOB));
        // Within-cluster scatter is only the noise: 30 points of variance 2 · 0.09.
        assertTrue(result.inertia() < 30 * 2 * 0.09 * 2, "inertia " + result.inertia());
        // A mean silhouette above 0.8 means points lie far closer to their own cluster than to the
        // next one.
        double silhouette = Distances.mean(Distances.silhouetteValues(blobs(), result.labels(), 3));
        assertTrue(silhouette > 0.8, "silhouette " + silhouette);
        // A run cut short reports the passes it made.
        assertEquals(1, KMeansClustering.clusterKMeans(blobs(), 3, 1, 1, 0, 1).iterations());
        // On structureless data a small positive tolerance still iterates to the fixed point.
        double[][] uniform = new double[200][2];
        Random random = new Random(5);
        for (double[] point : uniform) {
            point[0] = random.nextDouble();
            point[1] = random.nextDouble();
        }
        // The zero-tolerance reference below uses the same k, cap and other arguments, so only the
        // tolerance differs between the two runs.
        KMeansClustering.KMeansResult tolerant = KMeansClustering.clusterKMeans(uniform, 5, 1, 100, 1e-12, 3);
        assertTrue(tolerant.iterations() > 1, "iterations " + tolerant.iterations());
        assertEquals(KMeansClustering.clusterKMeans(uniform, 5, 1, 100, 0, 3).inertia(), tolerant.inertia(), 1e-9);
    }

    @Test
    void dbscanAndOpticsFindTheBlobsAndTheNoisePoint() {
        double[][] x = blobsAndNoise();
        // DBSCAN runs with eps 2.0 and 3 as its second density argument.
        DbscanClusterer.ClusterResult dbscan = DbscanClusterer.cluster(x, 2.0, 3);
        assertEquals(3, dbscan.clusterCount());
        assertEquals(1, dbscan.noiseCount());
        assertEquals(-1, dbscan.labels()[x.length - 1]);
        assertTrue(TestData.recoversBlobs(dbscan.labels(), BLOBS, PER_BLOB));
        // The estimate only has to fall in the broad range from 0.1 to 10.
        double eps = DbscanClusterer.estimateEpsilon(x, 3);
        assertTrue(eps > 0.1 && eps < 10, "estimated eps " + eps);

        // OPTICS must reach the same three clusters and the same noise label as DBSCAN.
        DensityClustering.DensityClusterResult optics = DensityClustering.clusterOptics(x, 3, 0, 2.0);
        assertEquals(3, optics.clusterCount());
        assertEquals(-1, optics.labels()[x.length - 1]);
        assertTrue(TestData.recoversBlobs(optics.labels(), BLOBS, PER_BLOB));
    }

    @Test
    void hierarchicalClusteringCutsIntoTheBlobsForEveryLinkage() {
        double[][] x = blobs();
        // Every linkage in the enum is tested, and its name labels any failed assertion.
        for (HierarchicalEngine.Linkage linkage : HierarchicalEngine.Linkage.values()) {
            HierarchicalEngine.Dendrogram tree = HierarchicalEngine.cluster(x, linkage);
            // n points merge in n - 1 steps, so 30 points give 29 heights.
            assertEquals(x.length - 1, tree.heights().length);
            assertTrue(TestData.recoversBlobs(HierarchicalEngine.cutTree(tree, 3), BLOBS, PER_BLOB), linkage.name());
            // A cophenetic correlation above 0.9 means the merge heights closely track the
            // original distances.
            assertTrue(HierarchicalEngine.copheneticCorrelation(x, tree) > 0.9, linkage.name());
        }
    }

    @Test
    void gaussianMixtureRecoversTheComponents() {
        GmmEngine.GmmResult result = GmmEngine.fit(blobs(), 3, GmmEngine.CovarianceType.FULL, 3, 200, 1e-6, 4);
        assertTrue(TestData.recoversBlobs(result.labels(), BLOBS, PER_BLOB));
        // With three equal blobs, each mixing weight should be close to 10 / 30.
        for (double weight : result.weights()) assertEquals(1.0 / 3, weight, 1e-3);
        // Each responsibility row is a probability distribution.
        for (double[] row : result.responsibilities()) assertEquals(1.0, Arrays.stream(row).sum(), 1e-9);
        GmmEngine.GmmResult two = GmmEngine.fit(blobs(), 2, GmmEngine.CovarianceType.DIAGONAL, 3, 200, 1e-6, 4);
        // Lower BIC is better, so the three-component full fit must beat the two-component
        // diagonal fit.
        assertTrue(result.bic() < two.bic(), "three components describe three blobs better");
    }

    @Test
    void spectralClusteringSeparatesTheBlobs() {
        // Every affinity in the enum is tested, and its name appears in the failure messages.
        for (SpectralEngine.Affinity affinity : SpectralEngine.Affinity.values()) {
            // γ = 0.5 keeps the blobs (10 apart, spread 0.3) nearly disconnected in the RBF graph.
            SpectralEngine.SpectralResult result = SpectralEngine.spectralEmbed(blobs(), 3, affinity, 0.5, 5, 2);
            assertEquals(3, result.clusterCount(), affinity.name());
            assertTrue(TestData.recoversBlobs(result.labels(), BLOBS, PER_BLOB), affinity.name());
        }
    }
}
