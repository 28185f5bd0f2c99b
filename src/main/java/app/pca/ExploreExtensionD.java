package app.pca;

import de.daltatec.chemlab.explore.AnalysisOutput;

/**
 * Marker sub-interface of {@link AnalysisOutput}.
 */
public interface ExploreExtensionD extends AnalysisOutput {
}
