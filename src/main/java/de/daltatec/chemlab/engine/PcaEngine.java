/*
 * Builds PCA models from a Dataset. fitPca and estimateComponents both centre the columns, divide
 * by scalingVector's scales, and take an EJML SVD of the result. fitPca ranks the singular values,
 * keeps the top components, and fills a Projector with means, scales, scores, loadings,
 * explained-variance ratios and eigenvalues. estimateComponents only counts singular values above
 * a relative tolerance. Both read values[0], so the dataset needs at least one row.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;

import java.util.Arrays;

import app.pca.MatrixUtils;

import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

/**
 * PCA engine: fits a {@link Projector} via SVD and estimates the number of
 * significant components. Pure math — no JavaFX.
 */
public final class PcaEngine {
  /** Unsupervised fit of a PCA projector with up to {@code maxComponents} components. */
  public static Projector fitPca(Dataset dataset, Scaling scaling, int maxComponents) {
    double[][] values = dataset.getValues();
    int n = values.length;
    int d = values[0].length;
    double[] means = MatrixUtils.columnMeans(values);
    double[] scales = scalingVector(values, scaling);
    double[][] x = VectorMath.standardize(values, means, scales);
    // svd(true) requests the compact decomposition, so U, W and V share min(n, d) as their
    // component dimension.
    SimpleSVD<SimpleMatrix> svd = new SimpleMatrix(x).svd(true);
    SimpleMatrix U = svd.getU();
    SimpleMatrix V = svd.getV();
    SimpleMatrix W = svd.getW();
    int k = Math.min(W.getNumRows(), W.getNumCols());
    double[] singular = new double[k];
    for (int i = 0; i < k; i++) {
      singular[i] = W.get(i, i);
    }
    Integer[] order = new Integer[k];
    for (int i = 0; i < k; i++) {
      order[i] = i;
    }
    // After sorting, order[a] is the column in U, V and W holding the a-th largest singular value.
    Arrays.sort(order, (a, b) -> Double.compare(singular[b], singular[a]));
    double totalSquares = 0d;
    for (double s : singular) {
      totalSquares += s * s;
    }
    // All-zero standardized data has zero total; using 1 avoids division by zero and leaves every
    // ratio at 0.
    if (totalSquares <= 0d) {
      totalSquares = 1d;
    }
    // Capped at min(n - 1, d), then raised to at least 1 and limited to k. For example, 10
    // samples, 3 features and maxComponents 5 give 3.
    int componentCount = Math.min(maxComponents, Math.min(n - 1, d));
    if (componentCount < 1) {
      componentCount = 1;
    }
    if (componentCount > k) {
      componentCount = k;
    }
    // Eigenvalues are score variances with the n - 1 divisor, which is floored at 1 for a single
    // sample.
    int denom = Math.max(1, n - 1);
    double[][] scores = new double[n][componentCount];
    double[][] loadings = new double[d][componentCount];
    double[] explainedRatio = new double[componentCount];
    double[] cumulativeExplained = new double[componentCount];
    double[] eigenvalues = new double[componentCount];
    double cumulative = 0d;
    for (int a = 0; a < componentCount; a++) {
      int src = order[a];
      double s = singular[src];
      for (int i = 0; i < n; i++) {
        scores[i][a] = U.get(i, src) * s;
      }
      for (int j = 0; j < d; j++) {
        loadings[j][a] = V.get(j, src);
      }
      // Each squared singular value is divided by the total over all of them, including components
      // not kept, so the cumulative ratio can stay below 1.
      explainedRatio[a] = (s * s) / totalSquares;
      cumulative += explainedRatio[a];
      cumulativeExplained[a] = cumulative;
      eigenvalues[a] = (s * s) / denom;
    }
    Projector projector = new Projector();
    projector.means = means;
    projector.scales = scales;
    projector.scores = scores;
    projector.loadings = loadings;
    // PCA loadings are orthonormal, so they are also the weights that project() maps new samples
    // with.
    projector.weights = loadings;
    projector.explainedRatio = explainedRatio;
    projector.cumulativeRatio = cumulativeExplained;
    projector.eigenvalues = eigenvalues;
    return projector;
  }

  /**
   * Numerical rank estimate: counts singular values above a relative tolerance,
   * limited to 1 … min(n − 1, d).
   */
  public static int estimateComponents(Dataset dataset, Scaling scaling) {
    double[][] values = dataset.getValues();
    int n = values.length;
    int d = values[0].length;
    int kMax = Math.min(n - 1, d);
    if (kMax < 1) {
      return 1;
    }
    double[] means = MatrixUtils.columnMeans(values);
    double[] scales = scalingVector(values, scaling);
    double[][] x = VectorMath.standardize(values, means, scales);
    SimpleSVD<SimpleMatrix> svd = new SimpleMatrix(x).svd(true);
    SimpleMatrix W = svd.getW();
    int k = Math.min(W.getNumRows(), W.getNumCols());
    double maxSingular = 0d;
    double[] singular = new double[k];
    for (int i = 0; i < k; i++) {
      singular[i] = W.get(i, i);
      maxSingular = Math.max(maxSingular, singular[i]);
    }
    // The cutoff is relative to the largest value and grows with the larger dimension: a largest
    // value of 50 with 20 × 8 data gives 50 · 20 · 1e-12 = 1e-9.
    double tolerance = maxSingular * Math.max(n, d) * 1e-12;
    int significant = 0;
    for (int i = 0; i < k; i++) {
      if (singular[i] > tolerance) {
        significant++;
      }
    }
    return Math.max(1, Math.min(kMax, significant));
  }

  /**
   * Returns per-column divisors: UNIT_VARIANCE uses MatrixUtils.columnScales directly, PARETO uses
   * its square root, and any other scaling uses 1.
   */
  static double[] scalingVector(double[][] values, Scaling scaling) {
    int d = values[0].length;
    double[] scales = new double[d];
    switch (scaling) {
      case UNIT_VARIANCE -> {
        return MatrixUtils.columnScales(values, true);
      }
      case PARETO -> {
        double[] sd = MatrixUtils.columnScales(values, true);
        for (int j = 0; j < d; j++) {
          double root = Math.sqrt(sd[j]);
          // Roots at or below 1e-12 become 1, so near-constant columns are not divided by almost
          // zero.
          scales[j] = root > 1e-12 ? root : 1d;
        }
      }
      default -> Arrays.fill(scales, 1d);
    }
    return scales;
  }

}
