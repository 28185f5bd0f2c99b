package de.daltatec.chemlab.preprocessing;

/**
 * The family a preprocessing method belongs to, each with a display label.
 */
public enum MethodCategory {

    /**
     * Declaration order fixes ordinal() and the order returned by values().
     */
    IMPUTATION("Missing data"),
    TRANSFORM("Data transformation"),
    BASELINE("Baseline correction"),
    ALIGNMENT("Alignment"),
    SCATTER("Scatter correction"),
    SMOOTHING("Smoothing"),
    DERIVATIVE("Derivatives"),
    DENOISING("Denoising"),
    OUTLIER("Outlier handling"),
    FEATURE_SELECTION("Feature selection"),
    DIMENSION_REDUCTION("Dimensionality reduction"),
    NORMALIZATION("Normalization"),
    SCALING("Scaling");

    private final String label;

    MethodCategory(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** True if the category emphasizes data that is naturally ordered as a signal (spectrum, profile). */
    public boolean signalDomain() {
        // Exactly these six categories report true; every other category reports false.
        switch (this) {
            case BASELINE: case ALIGNMENT: case SCATTER: case SMOOTHING: case DERIVATIVE: case DENOISING:
                return true;
            default:
                return false;
        }
    }
}
