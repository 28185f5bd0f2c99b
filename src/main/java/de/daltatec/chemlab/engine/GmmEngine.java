/*
 * Fits Gaussian mixtures by expectation-maximisation. fit clamps k to the row count and keeps the
 * restart with the highest log-likelihood. fitOnce seeds one-hot responsibilities from K-means,
 * then alternates eStep and mStep until the relative change in log-likelihood drops below tol.
 * eStep and mStep mutate the shared weights, means, covariances and responsibility arrays in
 * place. safeCholesky supplies the lower factor for full covariances, adding growing diagonal
 * jitter when a decomposition fails.
 */
package de.daltatec.chemlab.engine;

import java.util.Arrays;
import java.util.Random;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.factory.DecompositionFactory_DDRM;
import org.ejml.interfaces.decomposition.CholeskyDecomposition_F64;

/**
 * Gaussian mixture models fitted with expectation-maximisation: fuzzy membership probabilities,
 * BIC/AIC model selection, and a K-means run for the initialisation.
 *
 * <p>Covariance is {@code FULL} (a Cholesky factor per component, solved by forward substitution)
 * or {@code DIAGONAL}. Both use a small ridge for stability.
 */
public final class GmmEngine {

  public enum CovarianceType {
    FULL,
    DIAGONAL
  }

  private static final double logTwoPi = Math.log(2 * Math.PI);

  public record GmmResult(
      double[][] means,
      double[][][] covariances,
      double[] weights,
      double[][] responsibilities,
      int[] labels,
      double logLikelihood,
      double bic,
      double aic,
      boolean converged) {}

  /**
   * Fits a GMM with {@code k} components, keeping the run with the highest log-likelihood across
   * several K-means initialisations.
   */
  public static GmmResult fit(
      double[][] data,
      int k,
      CovarianceType type,
      int restarts,
      int maxIterations,
      double tol,
      long seed) {
    // For example, k = 0 becomes 1, and k = 10 with 4 rows becomes 4, so there are never more
    // components than rows.
    k = Math.max(1, Math.min(k, data.length));
    Random random = new Random(seed);
    GmmResult best = null;
    // A restart count of zero or less still runs one fit, so best is never returned null.
    for (int r = 0; r < Math.max(1, restarts); r++) {
      // Every restart draws its seed from one Random, so the same seed reproduces the whole set of
      // runs.
      GmmResult candidate = fitOnce(data, k, type, maxIterations, tol, random.nextLong());
      if (best == null || candidate.logLikelihood() > best.logLikelihood()) {
        best = candidate;
      }
    }
    return best;
  }

  private static GmmResult fitOnce(
      double[][] data, int k, CovarianceType type, int maxIter, double tol, long seed) {
    int n = data.length;
    int p = data[0].length;

    // K-means initialisation -> initial responsibilities.
    int[] initLabels =
        KMeansClustering.clusterKMeans(data, k, 1, 50, 1e-3, seed).labels();
    // One-hot rows built from the K-means labels make the first M-step produce per-cluster
    // weights, means and covariances.
    double[][] resp = new double[n][k];
    for (int i = 0; i < n; i++) {
      resp[i][initLabels[i]] = 1.0;
    }
    double[] weights = new double[k];
    double[][] means = new double[k][p];
    double[][][] covariances = new double[k][p][p];
    // This M-step must come before the first E-step, because until now the parameter arrays are
    // all zeros.
    mStep(data, resp, type, weights, means, covariances);

    double logLf = Double.NEGATIVE_INFINITY;
    double prev = Double.NEGATIVE_INFINITY;
    boolean converged = false;
    int iter;
    for (iter = 0; iter < maxIter; iter++) {
      logLf = eStep(data, type, weights, means, covariances, resp);
      // The test is relative and skipped on the first pass, where prev is still negative infinity;
      // with tol 1e-4 and logLf -5000, it stops once the change is under 0.5.
      if (iter > 0 && Math.abs(logLf - prev) < tol * Math.abs(logLf)) {
        converged = true;
        break;
      }
      prev = logLf;
      mStep(data, resp, type, weights, means, covariances);
    }
    if (!converged) {
      // After an M-step the responsibilities are stale, so this final E-step realigns them and
      // logLf with the last parameters; with maxIter of zero or less it is the only E-step.
      logLf = eStep(data, type, weights, means, covariances, resp);
    }
    int[] labels = new int[n];
    for (int i = 0; i < n; i++) {
      int argmax = 0;
      // On equal responsibilities the strict comparison keeps the lowest component index.
      for (int c = 1; c < k; c++) {
        if (resp[i][c] > resp[i][argmax]) {
          argmax = c;
        }
      }
      labels[i] = argmax;
    }
    // Free parameters are k-1 weights (they sum to one), k*p means, and p(p+1)/2 or p covariance
    // entries per component; k=3, p=2, FULL gives 2+6+9=17.
    int numParams = (k - 1) + k * p + (type == CovarianceType.FULL ? k * p * (p + 1) / 2 : k * p);
    double bic = -2 * logLf + numParams * Math.log(n);
    double aic = -2 * logLf + 2 * numParams;
    return new GmmResult(means, covariances, weights, resp, labels, logLf, bic, aic, converged);
  }

  /** E-step: updates responsibilities, returns the total log-likelihood. */
  private static double eStep(
      double[][] data,
      CovarianceType type,
      double[] weights,
      double[][] means,
      double[][][] covariances,
      double[][] resp) {
    int n = data.length;
    int p = data[0].length;
    int k = weights.length;
    double[][] logProb = new double[n][k];
    for (int c = 0; c < k; c++) {
      // Flooring the weight keeps the log finite for a component whose weight has dropped to zero.
      double logWeight = Math.log(Math.max(weights[c], 1e-300));
      if (type == CovarianceType.FULL) {
        double[][] chol = safeCholesky(covariances[c]);
        double logDet = 0;
        for (int a = 0; a < p; a++) {
          // The determinant of L times its transpose is the squared product of L's diagonal, hence
          // twice the sum of its logs.
          logDet += 2 * Math.log(chol[a][a]);
        }
        // z can be reused across rows because entry a is written before any later entry reads it.
        double[] z = new double[p];
        for (int i = 0; i < n; i++) {
          double quad = 0;
          for (int a = 0; a < p; a++) {
            // Forward substitution solves L z = x - mean, so the sum of z squared is the squared
            // Mahalanobis distance.
            double sum = data[i][a] - means[c][a];
            for (int b = 0; b < a; b++) {
              sum -= chol[a][b] * z[b];
            }
            z[a] = sum / chol[a][a];
            quad += z[a] * z[a];
          }
          logProb[i][c] = logWeight - 0.5 * (p * logTwoPi + logDet + quad);
        }
      } else {
        double logDet = 0;
        for (int a = 0; a < p; a++) {
          logDet += Math.log(covariances[c][a][a]);
        }
        for (int i = 0; i < n; i++) {
          double quad = 0;
          for (int a = 0; a < p; a++) {
            double d = data[i][a] - means[c][a];
            quad += d * d / covariances[c][a][a];
          }
          logProb[i][c] = logWeight - 0.5 * (p * logTwoPi + logDet + quad);
        }
      }
    }
    double logLikelihood = 0;
    for (int i = 0; i < n; i++) {
      // Subtracting the row maximum before exponentiating stops every term underflowing to zero,
      // and each responsibility row then sums to one.
      double max = Double.NEGATIVE_INFINITY;
      for (int c = 0; c < k; c++) {
        max = Math.max(max, logProb[i][c]);
      }
      double sum = 0;
      for (int c = 0; c < k; c++) {
        sum += Math.exp(logProb[i][c] - max);
      }
      double logRow = max + Math.log(sum);
      logLikelihood += logRow;
      for (int c = 0; c < k; c++) {
        resp[i][c] = Math.exp(logProb[i][c] - logRow);
      }
    }
    return logLikelihood;
  }

  /** M-step: re-estimates weights, means and covariances from the responsibilities. */
  private static void mStep(
      double[][] data,
      double[][] resp,
      CovarianceType type,
      double[] weights,
      double[][] means,
      double[][][] covariances) {
    int n = data.length;
    int p = data[0].length;
    int k = weights.length;
    for (int c = 0; c < k; c++) {
      double nk = 0;
      for (int i = 0; i < n; i++) {
        nk += resp[i][c];
      }
      weights[c] = nk / n;
      // This floor avoids dividing by zero when a component has no responsibility mass.
      double effective = Math.max(nk, 1e-10);
      for (int a = 0; a < p; a++) {
        double sum = 0;
        for (int i = 0; i < n; i++) {
          sum += resp[i][c] * data[i][a];
        }
        means[c][a] = sum / effective;
      }
      if (type == CovarianceType.FULL) {
        for (int a = 0; a < p; a++) {
          for (int b = a; b < p; b++) {
            double sum = 0;
            for (int i = 0; i < n; i++) {
              sum += resp[i][c] * (data[i][a] - means[c][a]) * (data[i][b] - means[c][b]);
            }
            double value = sum / effective;
            covariances[c][a][b] = value;
            covariances[c][b][a] = value;
          }
          // A ridge of 1e-6 on the diagonal keeps the covariance positive definite when a
          // component collapses or columns are collinear.
          covariances[c][a][a] += 1e-6;
        }
      } else {
        // Diagonal entries only.
        for (int a = 0; a < p; a++) {
          double sum = 0;
          for (int i = 0; i < n; i++) {
            double d = data[i][a] - means[c][a];
            sum += resp[i][c] * d * d;
          }
          // Clearing the row leaves every off-diagonal entry at zero.
          Arrays.fill(covariances[c][a], 0);
          covariances[c][a][a] = sum / effective + 1e-6;
        }
      }
    }
  }

  /** Cholesky with escalating jitter; falls back to the square-rooted diagonal. */
  private static double[][] safeCholesky(double[][] matrix) {
    int p = matrix.length;
    CholeskyDecomposition_F64<DMatrixRMaj> chol =
        DecompositionFactory_DDRM.chol(p, true);
    double jitter = 0;
    for (int attempt = 0; attempt < 12; attempt++) {
      // A fresh matrix is built on each attempt so that jitter from earlier attempts does not
      // accumulate.
      DMatrixRMaj a = new DMatrixRMaj(matrix);
      if (jitter > 0) {
        for (int i = 0; i < p; i++) {
          a.add(i, i, jitter);
        }
      }
      if (chol.decompose(a)) {
        // Only the lower triangle is copied, which gives the factor L used in eStep's forward
        // substitution.
        DMatrixRMaj tRaw = chol.getT(null);
        double[][] lower = new double[p][p];
        for (int i = 0; i < p; i++) {
          for (int j = 0; j <= i; j++) {
            lower[i][j] = tRaw.get(i, j);
          }
        }
        return lower;
      }
      // The jitter runs 0, 1e-6, 1e-5 and onward, reaching 1e4 on the twelfth attempt.
      jitter = jitter == 0 ? 1e-6 : jitter * 10;
    }
    // Fall back to the diagonal.
    double[][] diag = new double[p][p];
    for (int i = 0; i < p; i++) {
      // The fallback treats the covariance as diagonal, with square-rooted variances floored at
      // 1e-6 as the factor.
      diag[i][i] = Math.sqrt(Math.max(matrix[i][i], 1e-6));
    }
    return diag;
  }
}
