package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.RegressionTargets;

import app.pca.MatrixUtils;

import org.ejml.data.DMatrixRMaj;

/**
 * Linear regression ladder - OLS ({@code lambda = 0}), ridge
 * ({@code lambda > 0}) and elastic net / lasso (coordinate descent).
 *
 * <p>Features are <em>internally</em> z-standardised and the response is
 * centred; the fitted coefficients are back-transformed to the
 * <em>original</em> feature scale.</p>
 *
 * @see LinearRegModel
 */
public final class LinearRegTrainer {

    /**
     * Ordinary least squares.
     *
     * @param dataset the calibration set (original scale)
     * @return the fitted model on the original feature scale
     */
    public static LinearRegModel ols(Dataset dataset) {
        // OLS is ridge with no penalty, so it relies on the pseudo-inverse when X'X is singular.
        return ridge(dataset, 0.0);
    }

    /**
     * Ridge regression {@code min ||y - Xb||^2 + lambda ||b||^2}.
     *
     * @param dataset the calibration set (original scale)
     * @param lambda  the L2 penalty (larger = stronger shrinkage)
     * @return the fitted model on the original feature scale
     */
    public static LinearRegModel ridge(Dataset dataset,
            double lambda) {
        CenteredData centered = prepare(dataset);
        int n = centered.scaledX.length;
        int p = centered.scaledX[0].length;
        // normal equations on the standardised scale
        // (X'X + lambda I) b = X'y
        DMatrixRMaj gram = new DMatrixRMaj(p, p);
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                double sum = 0.0;
                for (int k = 0; k < n; k++) {
                    sum += centered.scaledX[k][i] * centered.scaledX[k][j];
                }
                if (i == j) {
                    // The penalty is added on the standardised scale, so it shrinks all features
                    // equally. The intercept is not penalised because y is centred.
                    sum += lambda;
                }
                gram.set(i, j, sum);
            }
        }
        double[] xty = new double[p];
        for (int i = 0; i < p; i++) {
            double sum = 0.0;
            for (int k = 0; k < n; k++) {
                sum += centered.scaledX[k][i] * centered.y[k];
            }
            xty[i] = sum;
        }
        // A pseudo-inverse is used so that collinear features, with lambda = 0, still give a
        // solution.
        DMatrixRMaj inverse = MatrixUtils.pseudoInverseSanitized(gram);
        double[] beta = new double[p];
        for (int i = 0; i < p; i++) {
            double sum = 0.0;
            for (int j = 0; j < p; j++) {
                sum += inverse.get(i, j) * xty[j];
            }
            beta[i] = sum;
        }
        return centered.toLinearModel(beta);
    }

    /**
     * Elastic net {@code min ||y - Xb||^2/(2n) + alpha l1Ratio ||b||_1
     * + alpha (1 - l1Ratio)/2 ||b||_2^2} via cyclic coordinate descent.
     *
     * <p>{@code l1Ratio = 1} is the lasso (exact zeros).</p>
     *
     * @param dataset the calibration set (original scale)
     * @param alpha   the overall penalty strength
     * @param l1Ratio the L1 share (0 = ridge, 1 = lasso)
     * @param maxIter maximal coordinate sweeps (at least one)
     * @param tol     convergence threshold on the maximal coefficient change
     * @return the fitted model on the original feature scale
     */
    public static LinearRegModel elasticNet(Dataset dataset,
            double alpha, double l1Ratio, int maxIter, double tol) {
        CenteredData centered = prepare(dataset);
        int n = centered.scaledX.length;
        int p = centered.scaledX[0].length;
        // alpha is split between the L1 and L2 parts by l1Ratio. Example: alpha 0.2 with l1Ratio
        // 0.25 gives 0.05 for L1 and 0.15 for L2.
        double l1Penalty = alpha * l1Ratio;
        double l2Penalty = alpha * (1.0 - l1Ratio);
        double[] beta = new double[p];
        double[] colSq = new double[p];
        for (int j = 0; j < p; j++) {
            double sum = 0.0;
            for (int k = 0; k < n; k++) {
                sum += centered.scaledX[k][j] * centered.scaledX[k][j];
            }
            colSq[j] = sum;
        }
        // residual r = y - X b (starts as y, b = 0)
        double[] residual = centered.y.clone();
        // At least one sweep always runs, even when maxIter is 0 or negative.
        for (int iter = 0; iter < Math.max(1, maxIter); iter++) {
            double maxChange = 0.0;
            for (int j = 0; j < p; j++) {
                double oldB = beta[j];
                double dot = 0.0;
                for (int k = 0; k < n; k++) {
                    dot += centered.scaledX[k][j] * residual[k];
                }
                // rho is column j's correlation with the residual as if b_j were zero, i.e. with
                // the partial residual that excludes feature j.
                double rho = dot + colSq[j] * oldB;
                // Both penalties are multiplied by n to match the 1/(2n) loss in the objective.
                double denom = colSq[j] + l2Penalty * n;
                double newB = softThreshold(rho, l1Penalty * n)
                        / (denom > 1e-12 ? denom : 1e-12);
                double delta = newB - oldB;
                // The residual is updated in place so that r = y - Xb stays true without a full
                // recompute.
                if (delta != 0.0) {
                    for (int k = 0; k < n; k++) {
                        residual[k] -= centered.scaledX[k][j] * delta;
                    }
                    beta[j] = newB;
                    maxChange = Math.max(maxChange, Math.abs(delta));
                }
            }
            // Stop once a whole sweep changes no coefficient by tol or more.
            if (maxChange < tol) {
                break;
            }
        }
        return centered.toLinearModel(beta);
    }

    /**
     * The soft-thresholding operator of coordinate descent.
     *
     * @param z     the partial-residual correlation
     * @param gamma the L1 penalty mass
     * @return the shrunken coefficient
     */
    private static double softThreshold(double z, double gamma) {
        // Example: z = 3 and gamma = 1 give 2. Any z within [-1, 1] gives exactly 0, which is how
        // the lasso produces zeros.
        if (z > gamma) {
            return z - gamma;
        }
        if (z < -gamma) {
            return z + gamma;
        }
        return 0.0;
    }

    /**
     * Standardises X (z-scores) and centres y for the solvers.
     *
     * @param dataset the calibration set
     * @return the standardised design + centring vectors
     */
    private static CenteredData prepare(Dataset dataset) {
        double[][] x = dataset.getValues();
        double[] y = RegressionTargets.targetValues(dataset);
        int n = x.length;
        int p = x[0].length;
        double[] mean = VectorMath.columnMeans(x);
        // This uses columnScales(x, false), unlike the k-NN model, which passes true.
        double[] sd = MatrixUtils.columnScales(x, false);
        double[][] z = new double[n][p];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < p; j++) {
                z[i][j] = (x[i][j] - mean[j]) / sd[j];
            }
        }
        double yMean = VectorMath.mean(y);
        double[] centeredY = new double[n];
        for (int i = 0; i < n; i++) {
            // Centring y removes the intercept from the solvers. It is restored in toLinearModel.
            centeredY[i] = y[i] - yMean;
        }
        return new CenteredData(z, centeredY, mean, sd, yMean);
    }

    /**
     * The standardised training frame plus its centring vectors.
     *
     * @param scaledX standardised design matrix
     * @param y centred response
     * @param mean per-variable mean
     * @param sd per-variable scale
     * @param yMean mean of y
     */
    private record CenteredData(double[][] scaledX, double[] y,
            double[] mean, double[] sd, double yMean) {

        /**
         * Back-transforms standardised-scale coefficients to the original scale.
         *
         * @param beta the coefficients on the standardised scale
         * @return the model on the original feature scale
         */
        LinearRegModel toLinearModel(double[] beta) {
            int length = mean.length;
            double[] coef = new double[length];
            double intercept = yMean;
            for (int i = 0; i < length; i++) {
                // Example: beta 4, sd 2 and mean 3 with yMean 10 give coef 2 and intercept 10 - 6
                // = 4.
                coef[i] = beta[i] / sd[i];
                intercept -= coef[i] * mean[i];
            }
            return new LinearRegModel(coef, intercept);
        }
    }
}
