package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.regress.KernelRegressorModel;

/**
 * Support Vector Regression model - coefficients beta_i on the
 * (z-standardised) support vectors; prediction {@code f(x) = sum_i beta_i K(x, sv_i)}
 * and the target {@code y = yMean + yStd * f(x)} un-standardised.
 */
public final class SvrRegModel implements KernelRegressorModel {

    /** Serial UID for serialization. */
    private static final long serialVersionUID = 1L;

    /** Support vectors on the standardised scale. */
    private final double[][] svZ;

    /** Beta coefficients i.e. support vector weights. */
    private final double[] beta;

    /** Feature mean values. */
    private final double[] mean;

    /** Feature standard deviation values. */
    private final double[] sd;

    /** Mean of the training target values. */
    private final double yMean;

    /** Standard deviation of the training target values. */
    private final double yStd;

    /** Linear kernel when false. */
    private final boolean rbf;

    /** Rbf kernel hyperparameter. */
    private final double gamma;

    /**
     * Creates an SvrRegModel.
     *
     * @param svZ           support vectors on the standardised scale
     * @param beta          beta coefficients i.e. support vector weights
     * @param mean          feature mean values
     * @param sd            feature standard deviation values
     * @param yMean         mean of the training target values
     * @param yStd          standard deviation of the training target values
     * @param rbf           linear kernel when false
     * @param gammaOrDegree rbf kernel hyperparameter
     */
    SvrRegModel(double[][] svZ, double[] beta,
            double[] mean, double[] sd,
            double yMean, double yStd,
            boolean rbf, double gammaOrDegree) {
        // Arrays are stored by reference; svZ and beta must have the same length.
        this.svZ = svZ;
        this.beta = beta;
        this.mean = mean;
        this.sd = sd;
        this.yMean = yMean;
        this.yStd = yStd;
        this.rbf = rbf;
        // In linear mode this value is stored but never used.
        this.gamma = gammaOrDegree;
    }

    @Override
    public int featureCount() {
        return mean.length;
    }

    @Override
    public double predict(double[] features) {
        double[] z = new double[features.length];
        for (int i = 0; i < features.length; i++) {
            // Queries are standardised with the training statistics, because the support vectors
            // are on that scale.
            z[i] = (features[i] - mean[i]) / sd[i];
        }
        double sum = 0.0;
        for (int i = 0; i < svZ.length; i++) {
            sum += beta[i] * kernel(z, svZ[i]);
        }
        // The kernel sum is on the standardised target scale. It is mapped back with yStd and
        // yMean.
        return yMean + yStd * sum;
    }

    /**
     * RBF kernel {@code exp(-gamma * ||a - b||^2)}, or the dot product when
     * the kernel is linear.
     *
     * @param a first vector
     * @param b second vector
     * @return the kernel value
     */
    private double kernel(double[] a, double[] b) {
        // The linear kernel is the plain dot product of the standardised vectors.
        if (!rbf) {
            double dot = 0.0;
            for (int i = 0; i < a.length; i++) {
                dot += a[i] * b[i];
            }
            return dot;
        }
        double sq = 0.0;
        for (int i = 0; i < a.length; i++) {
            double diff = a[i] - b[i];
            sq += diff * diff;
        }
        // Identical vectors give 1. Example: gamma 0.5 and a squared distance of 2 give exp(-1),
        // about 0.368.
        return Math.exp(-gamma * sq);
    }

    /**
     * @see KernelRegressorModel#supportVectorCount()
     */
    @Override
    public int supportVectorCount() {
        return svZ.length;
    }
}
