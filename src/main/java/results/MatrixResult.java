package results;

import de.daltatec.chemlab.explore.AnalysisOutput;

/**
 * Marker: A result holding a feature-by-feature matrix (e.g. correlations).
 */
public interface MatrixResult extends AnalysisOutput {
}
