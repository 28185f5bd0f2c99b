package results;

import de.daltatec.chemlab.explore.AnalysisOutput;

/**
 * A result that assigns the samples to numbered clusters and names them for display.
 */
public interface ClusteredResult extends AnalysisOutput {

    /** Display name of a cluster number: "Cluster n" counting from 1, "Noise" when negative. */
    default String labelName(int cluster) {
        return cluster < 0 ? "Noise" : "Cluster " + (cluster + 1);
    }
}
