package de.daltatec.chemlab.classify;

/**
 * A model with linear coefficients and intercepts.
 */
public interface LinearModel extends ClassifierModel {

    /** Coefficient matrix. */
    double[][] coefficients();

    /** Intercepts. */
    double[] intercepts();
}
