package de.daltatec.chemlab.explore;

/**
 * Marker for a typed record of one part of a method run's results. Each concrete method defines
 * its own record.
 */
public interface AnalysisOutput {
}
