/*
 * Scores samples with a trained multiclass SVM stored in dual form. decisionFunction standardizes
 * the input with the stored mean and sd and evaluates the kernel against each stored support
 * vector. For each class it then sums the bias plus coefficient-weighted kernel values.
 * predictProba turns those scores into a softmax distribution. The rbf flag chooses between
 * exp(−gamma·‖a − b‖²) and a plain dot product; gamma is ignored for the linear kernel.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.KernelModel;

import java.util.List;

/**
 * Trained SVM behind {@link KernelModel}: per-class decision functions in
 * dual form over the support vectors. Both kernels are evaluated the same
 * way — only the kernel function differs.
 */
final class SvmModel implements KernelModel {

    private static final long serialVersionUID = 1L;

    private final List<String> classNames;
    private final double[] mean;
    private final double[] sd;
    /** Support vectors, already standardized. */
    private final double[][] svX;
    private final int[] svIndices;
    /** coef[class][sv]. */
    private final double[][] coef;
    private final double[] bias;
    private final boolean rbf;
    private final double gamma;

    SvmModel(List<String> classNames, double[] mean, double[] sd,
             double[][] svX, int[] svIndices, double[][] coef, double[] bias,
             boolean rbf, double gamma) {
        this.classNames = List.copyOf(classNames);
        this.mean = mean;
        this.sd = sd;
        this.svX = svX;
        this.svIndices = svIndices;
        this.coef = coef;
        this.bias = bias;
        this.rbf = rbf;
        this.gamma = gamma;
    }

    @Override
    public List<String> classNames() {
        return classNames;
    }

    @Override
    public int featureCount() {
        // The input width is taken from the standardization vector; features needs at least that
        // many entries, and only the first mean.length are read.
        return mean.length;
    }

    @Override
    public double[] decisionFunction(double[] features) {
        int p = mean.length;
        double[] z = new double[p];
        for (int j = 0; j < p; j++) z[j] = (features[j] - mean[j]) / sd[j];
        // kernel row between the sample and all support vectors
        double[] kernelRow = new double[svX.length];
        // The kernel row is computed once and reused by every class's sum, so cost is one kernel
        // pass plus one multiply-add per class and support vector.
        for (int s = 0; s < svX.length; s++) {
            kernelRow[s] = kernel(z, svX[s]);
        }
        double[] scores = new double[coef.length];
        for (int c = 0; c < coef.length; c++) {
            double sum = bias[c];
            double[] coefC = coef[c];
            for (int s = 0; s < kernelRow.length; s++) {
                sum += coefC[s] * kernelRow[s];
            }
            scores[c] = sum;
        }
        return scores;
    }

    @Override
    public double[] predictProba(double[] features) {
        // Probabilities are a softmax over the raw per-class margins.
        return ClassifierSupport.softmax(decisionFunction(features));
    }

    private double kernel(double[] a, double[] b) {
        if (rbf) {
            double sq = 0;
            for (int j = 0; j < a.length; j++) {
                double diff = a[j] - b[j];
                sq += diff * diff;
            }
            // Example: gamma = 0.5 and squared distance 2 give exp(−1) ≈ 0.368; identical points
            // give 1.
            return Math.exp(-gamma * sq);
        }
        double dot = 0;
        for (int j = 0; j < a.length; j++) dot += a[j] * b[j];
        return dot;
    }

    @Override
    public int[] supportVectorIndices() {
        // A clone is returned, so callers cannot change the model's stored indices.
        return svIndices.clone();
    }

    @Override
    public int supportVectorCount() {
        return svIndices.length;
    }
}
