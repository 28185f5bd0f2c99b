package results;

import de.daltatec.chemlab.explore.AnalysisOutput;

/**
 * Marker: A result that keeps its own per-sample data (e.g. a tree over the samples).
 */
public interface ResultData extends AnalysisOutput {
}
