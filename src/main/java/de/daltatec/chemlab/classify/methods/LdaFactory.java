/*
 * Fits linear discriminant analysis on standardised features. Fitting computes the class centroids
 * and the pooled within-class covariance, blends that covariance towards a scaled identity, and
 * pseudo-inverts it. It then forms one linear score per class, a_c·x + b_c, with a_c = S⁻¹μ_c and
 * b_c = −½ a_c·μ_c + log prior. The package-visible helpers (standardize, classMeans, addOuter,
 * scale, shrink, inverse) are also called by KnnFactory, QdaFactory and RidgeFactory, so changing
 * them changes those fits as well. The model additionally receives the 95% chi-square quantile for
 * p degrees of freedom.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;

import org.ejml.data.DMatrixRMaj;

import app.pca.MatrixUtils;
import app.pca.StatDistributions;

/**
 * Linear discriminant analysis with a shrunk pooled covariance (Ledoit–Wolf style blend with the
 * scaled identity) on z-standardised features.
 */
public final class LdaFactory {

    private LdaFactory() { }

    /** The shrinkage LDA classifier. */
    public static Classifier create() {
        // Shrinkage defaults to 0.1 both in the form and when the option map lacks it; the form
        // allows 0 to 1 in steps of 0.05.
        return Classifier.builder("lda", "Linear Discriminant Analysis", ClassifierFamily.DISCRIMINANT)
                .describe("Gaussian classes with one shared covariance: linear boundaries between the "
                        + "class centroids, with shrinkage of the covariance towards the identity.")
                .setUsage("A fast, stable linear classifier; shrinkage keeps it usable when there are "
                        + "more features than samples.")
                .setCitation("Two or more classes with at least two samples each; features are standardized internally.")
                .tags("Fisher (1936)", "Ledoit & Wolf (2004)")
                .runFactory(ds -> List.of(ParamSpec.doubleParam("shrinkage", "Shrinkage",
                        "Blend of the pooled covariance with the scaled identity (0 = plain LDA, 1 = nearest centroid)",
                        0.1, 0.0, 1.0, 0.05)))
                .trainer((data, options, progress) -> fit(data,
                        ClassifierSupport.getDouble(options, "shrinkage", 0.1)))
                .build();
    }

    /** Fits LDA with the given covariance shrinkage in {@code [0, 1]}. */
    static LdaModel fit(Dataset dataset, double shrinkage) {
        List<String> classNames = dataset.distinctLabels();
        int k = classNames.size();
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        double[] mean = MatrixUtils.columnMeans(dataset.getValues());
        double[] sd = MatrixUtils.columnScales(dataset.getValues(), true);
        double[][] z = standardize(dataset.getValues(), mean, sd);
        int[] y = ClassifierSupport.classIndices(dataset, classNames);
        // counts is filled by classMeans as a side effect, so it must be a fresh zeroed array of
        // length k before that call.
        int[] counts = new int[k];
        double[][] mu = classMeans(z, y, counts, p);
        double[][] cov = new double[p][p];
        // Each row contributes its deviation from its own class centroid, so the sum pools
        // within-class scatter across all classes.
        for (int i = 0; i < n; i++) addOuter(cov, z[i], mu[y[i]]);
        // Dividing by n − k gives the pooled estimate; the floor of 1 keeps n ≤ k from dividing by
        // zero or a negative number, so 3 samples in 3 classes divide by 1.
        scale(cov, 1.0 / Math.max(1, n - k));
        double[][] sinv = inverse(shrink(cov, shrinkage));
        double[][] a = new double[k][];
        double[] b = new double[k];
        for (int c = 0; c < k; c++) {
            // Precomputing S⁻¹μ_c lets the model score a sample with one dot product per class.
            a[c] = multiply(sinv, mu[c]);
            // The intercept carries the log prior: a class holding 30 of 90 samples adds log(1/3)
            // ≈ −1.10.
            b[c] = -0.5 * dot(a[c], mu[c]) + Math.log((double) counts[c] / n);
        }
        // The quantile uses at least one degree of freedom, even when p is 0.
        return new LdaModel(classNames, mean, sd, mu, sinv, a, b,
                StatDistributions.chiSquareQuantile(0.95, Math.max(1, p)));
    }

    /** The class centroids of the rows of {@code z}; {@code counts} receives the class sizes. */
    static double[][] classMeans(double[][] z, int[] y, int[] counts, int p) {
        // counts is only incremented, never reset, so callers pass an array of zeros.
        double[][] mu = new double[counts.length][p];
        for (int i = 0; i < z.length; i++) {
            counts[y[i]]++;
            for (int j = 0; j < p; j++) mu[y[i]][j] += z[i][j];
        }
        for (int c = 0; c < counts.length; c++) {
            // The floor of 1 keeps an empty class from dividing by zero; its centroid stays the
            // zero vector.
            for (int j = 0; j < p; j++) mu[c][j] /= Math.max(1, counts[c]);
        }
        return mu;
    }

    static double[][] standardize(double[][] x, double[] mean, double[] sd) {
        double[][] z = new double[x.length][mean.length];
        for (int i = 0; i < x.length; i++) {
            // Column j is centred by mean[j] and divided by sd[j]; the output width follows
            // mean.length, not the row length.
            for (int j = 0; j < mean.length; j++) z[i][j] = (x[i][j] - mean[j]) / sd[j];
        }
        return z;
    }

    /** Adds (row − centre)(row − centre)ᵀ to {@code sum}. */
    static void addOuter(double[][] sum, double[] row, double[] centre) {
        // The deviation vector is built once, so each of the p × p entries costs one
        // multiplication; sum is updated in place.
        int p = row.length;
        double[] d = new double[p];
        for (int j = 0; j < p; j++) d[j] = row[j] - centre[j];
        for (int j = 0; j < p; j++) {
            for (int l = 0; l < p; l++) sum[j][l] += d[j] * d[l];
        }
    }

    /**
     * Scales every entry in place; nothing is copied.
     */
    static void scale(double[][] m, double factor) {
        for (double[] row : m) {
            for (int j = 0; j < row.length; j++) row[j] *= factor;
        }
    }

    /** (1 − λ)·S + λ·(tr S / p)·I. */
    static double[][] shrink(double[][] cov, double lambda) {
        int p = cov.length;
        double trace = 0;
        for (int j = 0; j < p; j++) trace += cov[j][j];
        // A zero trace (constant data) still gets a unit target, so the blend stays invertible.
        double target = trace > 0 ? trace / p : 1.0;
        double[][] out = new double[p][p];
        for (int j = 0; j < p; j++) {
            // Example with λ = 0.1 and diagonal [2, 4]: the target is 3, so the diagonal becomes
            // 0.9·2 + 0.3 = 2.1 and 0.9·4 + 0.3 = 3.9, while off-diagonals shrink by 0.9. With λ =
            // 1 the result is target · I.
            for (int l = 0; l < p; l++) out[j][l] = (1 - lambda) * cov[j][l] + (j == l ? lambda * target : 0);
        }
        return out;
    }

    /** The (pseudo-)inverse; a singular covariance, as with more features than samples, still inverts. */
    static double[][] inverse(double[][] m) {
        DMatrixRMaj inv = MatrixUtils.pseudoInverseSanitized(new DMatrixRMaj(m));
        int p = m.length;
        double[][] out = new double[p][p];
        // The EJML result is copied back into plain arrays so callers keep working with
        // double[][].
        for (int j = 0; j < p; j++) {
            for (int l = 0; l < p; l++) out[j][l] = inv.get(j, l);
        }
        return out;
    }

    static double[] multiply(double[][] m, double[] v) {
        double[] out = new double[m.length];
        // Each output entry is the dot product of one row of m with v.
        for (int j = 0; j < m.length; j++) out[j] = dot(m[j], v);
        return out;
    }

    static double dot(double[] a, double[] b) {
        double s = 0;
        // Runs over a's length, so b must be at least as long as a.
        for (int j = 0; j < a.length; j++) s += a[j] * b[j];
        return s;
    }
}
