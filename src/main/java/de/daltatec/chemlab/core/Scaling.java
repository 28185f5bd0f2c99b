package de.daltatec.chemlab.core;

/**
 * Column-wise scaling method applied before model fitting.
 */
public enum Scaling {

    /** No scaling. */
    NONE("None"),

    /** Centre each feature to mean 0. */
    MEAN_CENTER("Mean-center"),

    /** Centre and scale each feature by its standard deviation (autoscaling). */
    UNIT_VARIANCE("Unit variance (UV)"),

    /** Pareto scaling. */
    PARETO("Pareto");


    private final String label;

    /**
     * label is display text; ModelOptions defaults to UNIT_VARIANCE.
     */
    private Scaling(final String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

}
