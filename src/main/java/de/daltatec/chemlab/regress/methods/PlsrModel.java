package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.regress.LatentRegressorModel;

import app.pca.StatDistributions;

/**
 * PLSR regression model - latent-variable regression for continuous
 * responses.
 */
public final class PlsrModel implements LatentRegressorModel {

    /** Serial UID for serialization. */
    private static final long serialVersionUID = 1L;

    /** X centering vector. */
    final double[] xCenter;

    /** X scaling vector. */
    final double[] xScale;

    /** Response mean-centering value for PLSR. */
    final double yCenter;

    /** Coefficients on the scaled-X / centred-y scale. */
    final double[] b;

    /** Weights W* mapping a scaled sample to latent scores. */
    final double[][] wStar;

    /** X-loadings P. */
    final double[][] pLoad;

    /** Per-component score variance (novelty distance). */
    final double[] scoreVar;

    /** Variable Importance in Projection. */
    final double[] vip;

    /** Number of retained components. */
    final int nComponents;

    /** Cumulative explained X-variance. */
    final double r2xCum;

    /**
     * Constructor for PlsrModel.
     *
     * @param xCenter PLSR X centering vector
     * @param xScale PLSR X scaling vector
     * @param yCenter response mean-centering value
     * @param b coefficients on the scaled-X / centred-y scale
     * @param wStar weights W*
     * @param pLoad X-loadings P
     * @param scoreVar per-component score variance
     * @param vip variable importance in projection
     * @param nComponents retained component count
     * @param r2xCum cumulative explained X-variance
     */
    PlsrModel(double[] xCenter, double[] xScale, double yCenter,
            double[] b, double[][] wStar, double[][] pLoad,
            double[] scoreVar, double[] vip, int nComponents,
            double r2xCum) {
        // Arrays are kept by reference. vip() and loadings() hand out these same arrays.
        this.xCenter = xCenter;
        this.xScale = xScale;
        this.yCenter = yCenter;
        this.b = b;
        this.wStar = wStar;
        this.pLoad = pLoad;
        this.scoreVar = scoreVar;
        this.vip = vip;
        this.nComponents = nComponents;
        this.r2xCum = r2xCum;
    }

    @Override
    public int featureCount() {
        return xCenter.length;
    }

    /**
     * Centres and scales a sample.
     *
     * @param features features
     * @return the scaled sample
     */
    private double[] scaled(double[] features) {
        int length = xCenter.length;
        double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            // Samples are centred and scaled the same way as in training. Both predictions and
            // scores depend on this.
            result[i] = (features[i] - xCenter[i]) / xScale[i];
        }
        return result;
    }

    @Override
    public double predict(double[] features) {
        double[] z = scaled(features);
        // This gives the same result as intercept() plus regressionCoefficients() applied to the
        // raw sample.
        double result = yCenter;
        for (int i = 0; i < b.length; i++) {
            result += z[i] * b[i];
        }
        return result;
    }

    /**
     * @see LatentRegressorModel#scores(double[][])
     */
    @Override
    public double[][] scores(double[][] samples) {
        int rows = samples.length;
        int components = this.nComponents;
        int p = xCenter.length;
        double[][] result = new double[rows][components];
        for (int i = 0; i < rows; i++) {
            double[] z = scaled(samples[i]);
            for (int c = 0; c < components; c++) {
                double sum = 0.0;
                for (int j = 0; j < p; j++) {
                    // wStar is indexed [feature][component]. Each score is a sample's projection
                    // onto one latent direction.
                    sum += z[j] * wStar[j][c];
                }
                result[i][c] = sum;
            }
        }
        return result;
    }

    /**
     * b / xScale - directly applicable to raw (unstandardised) X.
     *
     * @see LatentRegressorModel#regressionCoefficients()
     */
    @Override
    public double[] regressionCoefficients() {
        int length = xCenter.length;
        double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            // Dividing by the scale makes the coefficient act on raw X. Example: b = 0.6 with
            // xScale 2 gives 0.3 per raw unit.
            result[i] = b[i] / xScale[i];
        }
        return result;
    }

    /**
     * @see LatentRegressorModel#intercept()
     */
    @Override
    public double intercept() {
        double[] coefficients = regressionCoefficients();
        double result = yCenter;
        for (int i = 0; i < coefficients.length; i++) {
            // Centring is folded into the intercept, which becomes yCenter - sum(coef_i *
            // xCenter_i).
            result -= coefficients[i] * xCenter[i];
        }
        return result;
    }

    /**
     * @see LatentRegressorModel#vip()
     */
    @Override
    public double[] vip() {
        // The internal array is returned, not a copy.
        return vip;
    }

    /**
     * @see LatentRegressorModel#loadings()
     */
    @Override
    public double[][] loadings() {
        return pLoad;
    }

    /**
     * @see LatentRegressorModel#explainedVarianceX()
     */
    @Override
    public double explainedVarianceX() {
        return r2xCum;
    }

    /**
     * T^2-like score distance: squared scores divided by their variance.
     */
    @Override
    public double noveltyScore(double[] features) {
        double[] z = scaled(features);
        int length = xCenter.length;
        double sum = 0.0;
        for (int c = 0; c < nComponents; c++) {
            double t = 0.0;
            for (int j = 0; j < length; j++) {
                t += z[j] * wStar[j][c];
            }
            // A component with zero or negative score variance is divided by 1 rather than by
            // zero.
            sum += t * t / (scoreVar[c] > 0.0 ? scoreVar[c] : 1.0);
        }
        return sum;
    }

    /**
     * 95% chi-square quantile with at least one degree of freedom.
     */
    @Override
    public double noveltyLimit() {
        // With zero components the limit still uses one degree of freedom, so it stays finite.
        return StatDistributions.chiSquareQuantile(0.95, Math.max(1, nComponents));
    }
}
