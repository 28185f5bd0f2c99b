/*
 * Pairs each category constant with the label that displayName() returns; values() lists the
 * constants in the order they are declared here.
 */
package de.daltatec.chemlab.explore;

/** Categories of analysis methods, each with its display name. */
public enum AnalysisCategory {
    DIMENSIONALITY_REDUCTION("Dimensionality Reduction"),
    CLUSTERING("Clustering"),
    OUTLIER_DETECTION("Outlier Detection"),
    DATA_DIAGNOSTICS("Data Explorer");

    private final String displayName;

    AnalysisCategory(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
