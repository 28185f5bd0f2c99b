package de.daltatec.chemlab.regress;

/** A linear model exposing interpretable coefficients. */
public interface LinearRegressorModel extends RegressorModel {

    /** Coefficients per feature. */
    double[] coefficients();

    /**
     * Constant term that goes with coefficients(), which has one entry per feature.
     */
    double intercept();
}
