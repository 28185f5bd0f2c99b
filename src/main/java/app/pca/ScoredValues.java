/*
 * Analysis output that exposes its results as doubles keyed by string.
 */
package app.pca;

import java.util.Map;

import de.daltatec.chemlab.explore.AnalysisOutput;

public interface ScoredValues extends AnalysisOutput {
    Map<String, Double> getScores();
}
