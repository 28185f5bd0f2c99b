package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.regress.LinearRegressorModel;

/**
 * A linear regressor - {@code y = intercept + sum(coef_j * x_j)} on the
 * original (unstandardised) feature scale.
 */
public final class LinearRegModel implements LinearRegressorModel {
    /** Serial UID for serialization. */
    private static final long serialVersionUID = 1L;

    /** Coefficient or weight vector. */
    private final double[] coef;

    /** Intercept or bias term. */
    private final double intercept;

    /**
     * Constructor for LinearRegModel.
     *
     * @param coef coefficients per feature
     * @param intercept bias term
     */
    public LinearRegModel(double[] coef, double intercept) {
        // The coefficient array is stored as given; only the accessor returns a copy.
        this.coef = coef;
        this.intercept = intercept;
    }

    /**
     * Returns the feature count.
     *
     * @return the feature count
     */
    @Override
    public int featureCount() {
        // The feature count is the number of coefficients.
        return coef.length;
    }

    /**
     * {@inheritDoc}.
     * @param features Feature array
     *
     * @return the predict
     */
    @Override
    public double predict(double[] features) {
        double result = intercept;
        // Only the first coef.length features are used. Example: coef {2, -1}, intercept 0.5 and x
        // {3, 4} give 0.5 + 6 - 4 = 2.5.
        for (int i = 0; i < coef.length; i++) {
            result += coef[i] * features[i];
        }
        return result;
    }

    /**
     * Returns a copy of the coefficients.
     */
    @Override
    public double[] coefficients() {
        return coef.clone();
    }

    /**
     * Returns the intercept.
     *
     * @see LinearRegressorModel#intercept()
     * @return the intercept
     */
    @Override
    public double intercept() {
        return intercept;
    }
}
