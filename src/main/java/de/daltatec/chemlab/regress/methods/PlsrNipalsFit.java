/*
 * Fits a single-target partial least squares model by extracting one component at a time from
 * standardized X and centered y. Each component takes a unit weight vector proportional to Xᵀy,
 * scores t = Xw, an X loading p and a y coefficient q, and then removes that component's part from
 * both X and y. Extraction stops early when the weight or the scores collapse numerically. The
 * stored components are then turned into W* = W(PᵀW)⁻¹ so that regression coefficients, explained
 * X variance and VIP scores can be computed directly from the original standardized data.
 */
package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.regress.RegressionTargets;

import app.pca.MatrixUtils;

import org.ejml.data.DMatrixRMaj;

/**
 * PLS1 via the NIPALS algorithm (iterative deflation of X and y).
 */
public final class PlsrNipalsFit {

    /**
     * Weight vectors with a norm below this value mean that y has no covariance left with the
     * deflated X.
     */
    private static final double BREAK_THRESHOLD = 1e-12;

    public static PlsrModel fit(Dataset dataset, int requestedComponents, Scaling scaling) {
        double[][] raw = dataset.getValues();
        double[] targets = RegressionTargets.targetValues(dataset);
        int sampleCount = raw.length;
        int featureCount = raw[0].length;

        double[] means = VectorMath.columnMeans(raw);
        double[] scales = RegressionTargets.scalingFactors(raw,
                scaling == null ? Scaling.UNIT_VARIANCE : scaling);
        double[][] x0 = VectorMath.standardize(raw, means, scales);
        double totalVariance = VectorMath.sumOfSquares(x0);
        // Reusing 1.0 when every column is constant avoids dividing by zero in the
        // explained-variance ratio later.
        if (totalVariance <= 0.0) {
            totalVariance = 1.0;
        }

        double targetMean = VectorMath.mean(targets);
        double[] y0 = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            y0[i] = targets[i] - targetMean;
        }

        // For example, 3 features and 10 samples allow 3 components. A single sample gives 0, but
        // the next line still asks for 1.
        int maxComponents = Math.min(featureCount, sampleCount - 1);
        int actualComponents = Math.max(1, Math.min(requestedComponents, maxComponents));

        // Deflation changes x and y in place, so it works on copies and leaves x0 and y0 intact.
        double[][] x = VectorMath.copy(x0);
        double[] y = y0.clone();

        // Stored per-component results.
        double[][] weightVectors = new double[actualComponents][];
        double[][] loadingVectors = new double[actualComponents][];
        double[][] scoreVectors = new double[actualComponents][];
        double[] regs = new double[actualComponents];

        int actual = 0;
        double firstNormSs = 0.0;
        for (int a = 0; a < actualComponents; a++) {
            // w = X^T y, normalised to unit length.
            double[] w = VectorMath.multiplyTransposed(x, y);
            double wNorm = VectorMath.norm(w);
            // A NaN or infinite norm also stops extraction, and only the components found so far
            // are kept.
            if (wNorm < BREAK_THRESHOLD || !Double.isFinite(wNorm)) {
                break;
            }
            VectorMath.scale(w, 1.0 / wNorm);

            double[] t = VectorMath.multiply(x, w);
            double tNormSs = VectorMath.dot(t, t);
            if (tNormSs < 1e-300 || !Double.isFinite(tNormSs)) {
                break;
            }
            // Relative rank break: stop once the residual score norm has
            // collapsed far below the first component's.
            if (a == 0) {
                firstNormSs = tNormSs;
            } else if (tNormSs < 1e-10 * firstNormSs) {
                break;
            }

            // The loading p is the X regression on t. The coefficient q is the matching regression
            // of y on t.
            double[] p = VectorMath.multiplyTransposed(x, t);
            VectorMath.scale(p, 1.0 / tNormSs);
            double q = VectorMath.dot(y, t) / tNormSs;

            weightVectors[a] = w;
            loadingVectors[a] = p;
            scoreVectors[a] = t;
            regs[a] = q;
            // actual counts only the components that passed every check.
            actual = a + 1;

            // Deflate.
            for (int i = 0; i < sampleCount; i++) {
                double ti = t[i];
                double[] xi = x[i];
                for (int j = 0; j < featureCount; j++) {
                    xi[j] -= ti * p[j];
                }
                y[i] -= ti * q;
            }
        }

        // This happens when even the first component failed, for example when y is constant or X
        // has no variance.
        if (actual < 1) {
            // Degenerate input: keep a single zero component so the model is valid.
            actual = 1;
            weightVectors[0] = new double[featureCount];
            loadingVectors[0] = new double[featureCount];
            scoreVectors[0] = new double[sampleCount];
            regs[0] = 0.0;
        }

        // The components are transposed into feature × component matrices to match the layout
        // PlsrModel expects.
        double[][] w = new double[featureCount][actual];
        double[][] p = new double[featureCount][actual];
        for (int a = 0; a < actual; a++) {
            for (int j = 0; j < featureCount; j++) {
                w[j][a] = weightVectors[a][j];
                p[j][a] = loadingVectors[a][j];
            }
        }

        // Direct regression coefficients on the standardized X = W*·q,
        // with W* = W (P^T W)^{-1}.
        double[][] wStar = invertedProjection(w, p, actual);
        double[] direct = new double[featureCount];
        for (int j = 0; j < featureCount; j++) {
            double sum = 0.0;
            for (int a = 0; a < actual; a++) {
                sum += wStar[j][a] * regs[a];
            }
            direct[j] = sum;
        }

        // Variances (sample variance, n-1): explained X = sum_A ||t_A||^2 ||p_A||^2.
        double[] componentVariances = new double[actual];
        double explained = 0.0;
        for (int a = 0; a < actual; a++) {
            componentVariances[a] = VectorMath.variance(scoreVectors[a], true);
            // Zero variance is replaced with 1.0 so that later division by these variances stays
            // finite.
            if (componentVariances[a] <= 0.0) {
                componentVariances[a] = 1.0;
            }
            explained += VectorMath.dot(scoreVectors[a], scoreVectors[a])
                    * VectorMath.dot(loadingVectors[a], loadingVectors[a]);
        }
        // The sum of ‖t‖²‖p‖² divided by ‖X0‖² gives the fraction of standardized X variance that
        // the kept components explain.
        explained /= totalVariance;

        // VIP scores: per-feature importance for explaining y.
        double[] q2t2 = new double[actual];
        double sumQt = 0.0;
        for (int a = 0; a < actual; a++) {
            double normSs = VectorMath.dot(scoreVectors[a], scoreVectors[a]);
            q2t2[a] = regs[a] * regs[a] * normSs;
            sumQt += q2t2[a];
        }
        double[] vip = new double[featureCount];
        // When all q are zero, every VIP score stays at 0.
        if (sumQt > 0) {
            for (int j = 0; j < featureCount; j++) {
                double s = 0.0;
                for (int a = 0; a < actual; a++) {
                    s += w[j][a] * w[j][a] * q2t2[a];
                }
                // The squared VIP scores average to 1 across features, because the weight columns
                // have unit norm.
                vip[j] = Math.sqrt(featureCount * s / sumQt);
            }
        }

        return new PlsrModel(means, scales, targetMean, direct,
                wStar, p, componentVariances, vip, actual, explained);
    }

    /**
     * {@code W* = W (P^T W)^{-1}}.
     */
    private static double[][] invertedProjection(double[][] w, double[][] p, int actual) {
        int featureCount = w.length;
        DMatrixRMaj pTw = new DMatrixRMaj(actual, actual);
        for (int i = 0; i < actual; i++) {
            for (int k = 0; k < actual; k++) {
                double s = 0.0;
                for (int f = 0; f < featureCount; f++) {
                    s += p[f][i] * w[f][k];
                }
                pTw.set(i, k, s);
            }
        }
        DMatrixRMaj inverse = MatrixUtils.pseudoInverseSanitized(pTw);
        double[][] wStar = new double[featureCount][actual];
        for (int f = 0; f < featureCount; f++) {
            for (int j = 0; j < actual; j++) {
                double s = 0.0;
                for (int k = 0; k < actual; k++) {
                    s += w[f][k] * inverse.get(k, j);
                }
                wStar[f][j] = s;
            }
        }
        return wStar;
    }
}
