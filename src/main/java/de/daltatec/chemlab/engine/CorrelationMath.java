/*
 * Builds a column-by-column correlation matrix from row-major data. Each column is copied out of
 * the rows and, for Spearman, replaced by its average ranks from rankData. Each column is then
 * centred on its mean, and each pair's cross-product sum is divided by the product of the two
 * column norms. Only the upper triangle is computed and then mirrored.
 */
package de.daltatec.chemlab.engine;

import java.util.Arrays;

/**
 * Column-wise correlation matrices. Pearson works on the raw data; Spearman ranks each column
 * first. The returned matrix is symmetric with a unit diagonal.
 */
public final class CorrelationMath {

  public enum Kind {
    PEARSON,
    SPEARMAN
  }

  /** @return the {@code columns x columns} correlation matrix. */
  public static double[][] correlationMatrix(double[][] data, Kind kind) {
    int n = data.length;
    // The column count is read from the first row, so empty data yields a 0 x 0 matrix.
    int m = n == 0 ? 0 : data[0].length;
    double[][] columns = new double[m][n];
    for (int j = 0; j < m; j++) {
      for (int i = 0; i < n; i++) {
        columns[j][i] = data[i][j];
      }
      if (kind == Kind.SPEARMAN) {
        columns[j] = rankData(columns[j]);
      }
    }
    double[] mean = new double[m];
    double[] norm = new double[m];
    for (int j = 0; j < m; j++) {
      double sum = 0;
      for (double v : columns[j]) {
        sum += v;
      }
      mean[j] = sum / Math.max(1, n);
      double ss = 0;
      for (double v : columns[j]) {
        double d = v - mean[j];
        ss += d * d;
      }
      norm[j] = Math.sqrt(ss);
    }
    double[][] r = new double[m][m];
    for (int a = 0; a < m; a++) {
      r[a][a] = 1;
      for (int b = a + 1; b < m; b++) {
        double num = 0;
        for (int i = 0; i < n; i++) {
          num += (columns[a][i] - mean[a]) * (columns[b][i] - mean[b]);
        }
        double den = norm[a] * norm[b];
        // A constant column has norm 0, so its correlation with every other column is reported as
        // 0 rather than NaN.
        double value = den > 0 ? num / den : 0;
        // Clamping absorbs rounding that can push a perfect correlation slightly past plus or
        // minus 1.
        value = Math.max(-1, Math.min(1, value));
        r[a][b] = value;
        r[b][a] = value;
      }
    }
    return r;
  }

  /** Assigns average ranks, resolving ties to their mean position. */
  static double[] rankData(double[] values) {
    int n = values.length;
    Integer[] order = new Integer[n];
    for (int i = 0; i < n; i++) {
      order[i] = i;
    }
    // Indices are sorted instead of values so that each rank can be written back to the value's
    // original position.
    Arrays.sort(order, (a, b) -> Double.compare(values[a], values[b]));
    double[] ranks = new double[n];
    int i = 0;
    while (i < n) {
      int j = i;
      while (j + 1 < n && values[order[j + 1]] == values[order[i]]) {
        j++;
      }
      // A tied run from sorted position i to j shares the mean of ranks i+1..j+1; for {5,3,5,1}
      // the ranks come out as {3.5,2,3.5,1}.
      double rank = (i + j) / 2.0 + 1;
      for (int k = i; k <= j; k++) {
        ranks[order[k]] = rank;
      }
      i = j + 1;
    }
    return ranks;
  }
}
