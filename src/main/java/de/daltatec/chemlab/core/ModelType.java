package de.daltatec.chemlab.core;

/**
 * The model variants; the difference is whether orthogonal components are removed.
 *
 */
public enum ModelType {

    /** Partial least squares (predictive components only). */
    PLS_DA("PLS-DA"),

    /** Orthogonal partial least squares (predictive + orthogonal components). */
    OPLS_DA("OPLS-DA");


    /**
     * label is display text; ModelOptions reports zero orthogonal components for any type other
     * than OPLS_DA.
     */
    private final String label;

    private ModelType(final String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

}
