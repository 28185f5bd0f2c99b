package app.pca;

import de.daltatec.chemlab.explore.AnalysisOutput;

/**
 * A clustering result: one cluster label per sample (negative = noise) and the number of clusters.
 */
public interface ClusterLabels extends AnalysisOutput {

    /** Cluster label of each sample, in dataset row order; a negative label marks noise. */
    int[] getLabels();

    /** Number of clusters, noise not counted. */
    int getClusterCount();

    /** Display name of a cluster label, as used for bars, series and groups. */
    default String labelName(int cluster) {
        return cluster < 0 ? "Noise" : "Cluster " + (cluster + 1);
    }
}
