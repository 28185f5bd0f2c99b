package results;

import de.daltatec.chemlab.explore.AnalysisOutput;

/**
 * Marker: A result that splits the data into sources and a mixing matrix.
 */
public interface Decomposed extends AnalysisOutput {
}
