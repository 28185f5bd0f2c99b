/*
 * Fits an epsilon-insensitive support vector regression and packages it as an SvrRegModel.
 * trainSvr optionally draws a seeded subsample of rows, standardizes features and target, and
 * precomputes the full kernel matrix. It then runs repeated coordinate sweeps over the dual
 * coefficients while keeping a running kernel-weighted sum, and finally keeps only rows with
 * non-negligible coefficients as support vectors. The scaling statistics, kernel choice and gamma
 * go to the model along with the support vectors.
 */
package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.RegressionTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.pca.MatrixUtils;

/**
 * ε-insensitive support vector regression via a Gauss–Seidel dual solver
 * (SMO-style coordinate ascent), with an RBF or linear kernel. Above
 * {@link #SVR_SUBSAMPLE_LIMIT} training samples the dense n×n Gram matrix is
 * built on a seeded random subsample so the kernel matrix stays tractable.
 */
public final class SvrTrainer {

    /** Largest sample count trained on directly; beyond this a seeded subsample is used. */
    private static final int SVR_SUBSAMPLE_LIMIT = 2500;
    /**
     * A fixed seed means the same dataset always yields the same subsample and therefore the same
     * model.
     */
    private static final long SVR_SUBSAMPLE_SEED = 20240709L;

    /**
     * ε-insensitive support vector regression via a Gauss–Seidel dual solver
     * (SMO-style coordinate ascent), with an RBF or linear kernel.
     */
    public static SvrRegModel trainSvr(Dataset dataset, double c, double epsilon, double gammaOverride,
                                        String kernelName) {
        double[][] rawX = dataset.getValues();
        double[] rawY = RegressionTargets.targetValues(dataset);

        // Dense n×n Gram matrix: subsample above SVR_SUBSAMPLE_LIMIT so the
        // kernel matrix stays tractable on large datasets.
        double[][] trainX = rawX;
        double[] trainYRaw = rawY;
        if (rawX.length > SVR_SUBSAMPLE_LIMIT) {
            Random rng = new Random(SVR_SUBSAMPLE_SEED);
            int n = rawX.length;
            int[] idx = new int[n];
            for (int i = 0; i < n; i++) idx[i] = i;
            // Partial Fisher–Yates shuffle: after step i the first i+1 slots hold distinct
            // randomly chosen rows, so the first SVR_SUBSAMPLE_LIMIT indices form a sample drawn
            // without replacement.
            for (int i = 0; i < SVR_SUBSAMPLE_LIMIT; i++) {
                int j = i + rng.nextInt(n - i);
                int tmp = idx[i]; idx[i] = idx[j]; idx[j] = tmp;
            }
            trainX = new double[SVR_SUBSAMPLE_LIMIT][];
            trainYRaw = new double[SVR_SUBSAMPLE_LIMIT];
            for (int s = 0; s < SVR_SUBSAMPLE_LIMIT; s++) {
                trainX[s] = rawX[idx[s]];
                trainYRaw[s] = rawY[idx[s]];
            }
        }

        int m = trainX.length;
        int p = trainX[0].length;
        // Any name other than Linear, in any letter case, selects RBF; a null name does too.
        boolean rbf = !"Linear".equalsIgnoreCase(kernelName);

        // Standardize features
        double[] mu = VectorMath.columnMeans(trainX);
        double[] sd = MatrixUtils.columnScales(trainX, true);
        double[][] X = new double[m][p];
        for (int i = 0; i < m; i++)
            for (int j = 0; j < p; j++)
                X[i][j] = (trainX[i][j] - mu[j]) / sd[j];

        // Get gamma
        double gamma = gammaOverride > 0 ? gammaOverride : 1.0 / p;

        // Standardize target
        double yMean = VectorMath.mean(trainYRaw);
        // Flooring the variance at 1e-12 keeps a constant target from dividing by zero, and its
        // yStd becomes 1e-6.
        double yStd = Math.sqrt(Math.max(1e-12, VectorMath.variance(trainYRaw, true)));
        double[] y = new double[m];
        for (int i = 0; i < m; i++)
            y[i] = (trainYRaw[i] - yMean) / yStd;

        // Precompute kernel matrix K[i][j] = K(x_i, x_j)
        double[][] K = new double[m][m];
        for (int i = 0; i < m; i++) {
            // The RBF self-similarity is exp(0) = 1.
            K[i][i] = rbf ? 1.0 : dotProduct(X[i], X[i]);
            for (int j = i + 1; j < m; j++) {
                double kij = rbf ? rbfKernel(X[i], X[j], gamma) : dotProduct(X[i], X[j]);
                K[i][j] = kij;
                K[j][i] = kij;
            }
        }

        // Dual coefficients alpha[i] (each in [-C, C])
        double[] alpha = new double[m];
        // Running sum: h[j] = sum_k alpha[k] * K[k][j]
        double[] h = new double[m];

        // Gauss-Seidel coordinate ascent
        int maxIter = 100;
        double tol = 1e-4;
        for (int iter = 0; iter < maxIter; iter++) {
            double maxChange = 0;
            for (int j = 0; j < m; j++) {
                // The floor guards the divisions below against a zero diagonal, which the linear
                // kernel gives for an all-zero standardized row.
                double kjj = K[j][j] > 1e-12 ? K[j][j] : 1e-12;

                // Residual at j without sample j's own contribution
                double error = h[j] - alpha[j] * kjj - y[j];
                // g is the standardized target minus the prediction from all other coefficients.
                // With epsilon 0.1 and kjj 1, g = 0.5 gives alpha 0.4 and g = -0.05 gives 0,
                // before clipping to ±C.
                double g = -error;

                // Soft-threshold for epsilon-insensitive dead zone
                double newAlpha;
                if (g > epsilon) {
                    newAlpha = (g - epsilon) / kjj;
                } else if (g < -epsilon) {
                    newAlpha = (g + epsilon) / kjj;
                } else {
                    newAlpha = 0;
                }
                // Clip to [-C, C]
                if (newAlpha > c) newAlpha = c;
                else if (newAlpha < -c) newAlpha = -c;

                double delta = newAlpha - alpha[j];
                // Updating h by the change keeps it equal to the kernel-weighted sum of alpha,
                // which the next coordinate reads at once.
                if (delta != 0) {
                    double[] kj = K[j];
                    for (int k = 0; k < m; k++)
                        h[k] += delta * kj[k];
                    alpha[j] = newAlpha;
                    maxChange = Math.max(maxChange, Math.abs(delta));
                }
            }
            // Stops once a full sweep moves no coefficient by 1e-4 or more, or after 100 sweeps.
            if (maxChange < tol) break;
        }

        // Extract support vectors (|alpha| > threshold)
        List<double[]> svX = new ArrayList<>();
        List<Double> svA = new ArrayList<>();
        for (int i = 0; i < m; i++) {
            if (Math.abs(alpha[i]) > 1e-8) {
                svX.add(X[i]);
                svA.add(alpha[i]);
            }
        }
        // Keeps one zero-weight vector so the model always receives non-empty arrays.
        if (svX.isEmpty()) {
            svX.add(X[0]);
            svA.add(0.0);
        }
        double[][] svArr = svX.toArray(new double[0][]);
        double[] svAlpha = new double[svA.size()];
        for (int i = 0; i < svAlpha.length; i++) svAlpha[i] = svA.get(i);

        // mu and sd come from the rows actually trained on, which is the subsample when one was
        // drawn.
        return new SvrRegModel(svArr, svAlpha, mu, sd, yMean, yStd, rbf, gamma);
    }

    private static double dotProduct(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    private static double rbfKernel(double[] x, double[] z, double gamma) {
        double dist = 0;
        for (int i = 0; i < x.length; i++) { double d = x[i] - z[i]; dist += d * d; }
        return Math.exp(-gamma * dist);
    }
}
