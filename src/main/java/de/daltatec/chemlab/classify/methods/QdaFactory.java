/*
 * Fits regularised quadratic discriminant analysis on standardised features, reusing LdaFactory's
 * helpers for standardising, centroids, outer products, scaling, shrinkage and pseudo-inversion.
 * For each class it builds a covariance from that class's rows alone and blends it towards a
 * scaled identity by the regularization amount. It then stores the inverse, the log-determinant
 * and the log prior, which the QdaModel combines with the class centroids.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

import app.pca.MatrixUtils;
import app.pca.StatDistributions;

/**
 * Quadratic discriminant analysis: one regularised covariance per class on z-standardised
 * features, trained into a {@link QdaModel}.
 */
public final class QdaFactory {

    private QdaFactory() { }

    /** The regularised QDA classifier. */
    public static Classifier create() {
        return Classifier.builder("qda", "Quadratic Discriminant Analysis", ClassifierFamily.DISCRIMINANT)
                .describe("Gaussian classes, each with its own covariance: quadratic boundaries that "
                        + "follow differences in class spread.")
                .setUsage("When classes differ in spread or orientation, not only in location; needs "
                        + "more samples per class than LDA.")
                .setCitation("Two or more classes; regularization shrinks each class covariance towards "
                        + "the identity when a class has few samples.")
                .tags("Friedman (1989)")
                .runFactory(ds -> List.of(ParamSpec.doubleParam("regularization", "Regularization",
                        "Blend of each class covariance with the scaled identity", 0.1, 0.0, 1.0, 0.05)))
                .trainer((data, options, progress) -> fit(data,
                        ClassifierSupport.getDouble(options, "regularization", 0.1)))
                .build();
    }

    private static QdaModel fit(Dataset dataset, double regularization) {
        List<String> classNames = dataset.distinctLabels();
        int k = classNames.size();
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        double[] mean = MatrixUtils.columnMeans(dataset.getValues());
        double[] sd = MatrixUtils.columnScales(dataset.getValues(), true);
        double[][] z = LdaFactory.standardize(dataset.getValues(), mean, sd);
        int[] y = ClassifierSupport.classIndices(dataset, classNames);
        int[] counts = new int[k];
        // counts is filled here and later supplies both the covariance divisors and the priors.
        double[][] mu = LdaFactory.classMeans(z, y, counts, p);
        double[][][] sinv = new double[k][][];
        double[] logdet = new double[k];
        double[] logPrior = new double[k];
        for (int c = 0; c < k; c++) {
            double[][] cov = new double[p][p];
            for (int i = 0; i < n; i++) {
                // Each class scans all n rows, so building the covariances costs O(k · n · p²).
                if (y[i] == c) LdaFactory.addOuter(cov, z[i], mu[c]);
            }
            LdaFactory.scale(cov, 1.0 / Math.max(1, counts[c] - 1));
            double[][] reg = LdaFactory.shrink(cov, regularization);
            // The log-determinant from the eigenvalues stays finite where the determinant itself
            // would under- or overflow; eigenvalues of a singular class covariance are floored.
            double sum = 0;
            for (double ev : new EigenDecomposition(new Array2DRowRealMatrix(reg)).getRealEigenvalues()) {
                // Flooring at 1e-10 caps each non-positive or tiny eigenvalue's contribution at
                // about −23.03, so a singular class covariance (λ = 0) gives a finite
                // log-determinant.
                sum += Math.log(Math.max(ev, 1e-10));
            }
            logdet[c] = sum;
            // The pseudo-inverse still returns a matrix when regularization is 0 and the class
            // covariance is singular.
            sinv[c] = LdaFactory.inverse(reg);
            // Example: 12 of 48 samples give log(0.25) ≈ −1.39.
            logPrior[c] = Math.log((double) counts[c] / n);
        }
        // The same 95% chi-square quantile as LDA, with at least one degree of freedom.
        return new QdaModel(classNames, mean, sd, mu, sinv, logdet, logPrior,
                StatDistributions.chiSquareQuantile(0.95, Math.max(1, p)));
    }
}
