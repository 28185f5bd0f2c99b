package de.daltatec.chemlab.regress;

/** A regression model exposing a latent-variable representation. */
public interface LatentRegressorModel extends RegressorModel {

    /** Scores of new samples. */
    double[][] scores(double[][] x);

    /** Regression coefficients. */
    double[] regressionCoefficients();

    /**
     * Constant term that goes with regressionCoefficients().
     */
    double intercept();

    /** Variable importance in projection per feature. */
    double[] vip();

    /** Loadings. */
    double[][] loadings();

    /** Explained variance of X; {@code NaN} if unknown. */
    default double explainedVarianceX() {
        // Default for models that do not track X variance, so callers must expect NaN.
        return Double.NaN;
    }
}
