/*
 * Scores each row of a numeric matrix for how unusual it is, in two independent ways.
 * localOutlierFactor compares each point's local reachability density with that of its k nearest
 * neighbours. robustZScores measures per-column distances from the median in MAD units and keeps
 * each row's largest. The two share no state, and median serves only the second.
 */
package de.daltatec.chemlab.engine;

import java.util.Arrays;

/** Outlier scores: Local Outlier Factor and robust Z-scores. */
public final class OutlierScoring {
  /** Local Outlier Factor with neighbourhood size k; values » 1 indicate outlying points. */
  public static double[] localOutlierFactor(double[][] data, int k) {
    int n = data.length;
    // With fewer than three points, every score is the neutral value 1.
    if (n < 3) {
      double[] ones = new double[n];
      Arrays.fill(ones, 1d);
      return ones;
    }
    // Clamping k to the range 1 to n - 1 guarantees kEff other points to fill each neighbour row.
    int kEff = Math.max(1, Math.min(k, n - 1));
    int[][] neighbours = new int[n][kEff];
    double[] kDistance = new double[n];
    double[] row = new double[n];
    Integer[] rank = new Integer[n];
    double[][] pairwise = new double[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        pairwise[i][j] = Distances.euclideanDistance(data[i], data[j]);
      }
    }
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        row[j] = pairwise[i][j];
        rank[j] = j;
      }
      double[] rowCopy = row.clone();
      // The object sort is stable, so equal distances keep index order. The point itself is
      // skipped only by index, so duplicates at distance 0 still count as neighbours.
      Arrays.sort(rank, (a, b) -> Double.compare(rowCopy[a], rowCopy[b]));
      // Neighbours exclude the point itself.
      int filled = 0;
      for (int j = 0; j < n && filled < kEff; j++) {
        if (rank[j] == i) {
          continue;
        }
        neighbours[i][filled++] = rank[j];
      }
      kDistance[i] = pairwise[i][neighbours[i][kEff - 1]];
    }
    double[] lrd = new double[n];
    for (int i = 0; i < n; i++) {
      double sum = 0d;
      for (int j = 0; j < kEff; j++) {
        int neighbour = neighbours[i][j];
        sum += Math.max(kDistance[neighbour], pairwise[i][neighbour]);
      }
      // Density is kEff divided by the summed reachability distances. A zero sum, as with
      // coincident neighbours, gives infinite density.
      lrd[i] = sum > 0 ? kEff / sum : Double.POSITIVE_INFINITY;
    }
    double[] lof = new double[n];
    for (int i = 0; i < n; i++) {
      // An infinite density would make every ratio 0 or NaN, so such points get 1.
      if (Double.isInfinite(lrd[i])) {
        lof[i] = 1d;
        continue;
      }
      double sum = 0d;
      for (int j = 0; j < kEff; j++) {
        double ratio = lrd[neighbours[i][j]] / lrd[i];
        // An infinite neighbour density divided by a finite one counts as a ratio of 1.
        sum += Double.isInfinite(ratio) ? 1d : ratio;
      }
      lof[i] = sum / kEff;
    }
    return lof;
  }

  /**
   * Robust Z-Score: per point, the maximum over all columns of
   * |x − median| / (MAD / 0.6745).
   */
  public static double[] robustZScores(double[][] data) {
    int n = data.length;
    int d = n == 0 ? 0 : data[0].length;
    double[] outlierScore = new double[n];
    double[] column = new double[n];
    for (int j = 0; j < d; j++) {
      for (int i = 0; i < n; i++) {
        column[i] = data[i][j];
      }
      double median = median(column.clone());
      double[] deviations = new double[n];
      for (int i = 0; i < n; i++) {
        deviations[i] = Math.abs(column[i] - median);
      }
      double mad = median(deviations.clone());
      // The floor prevents division by zero when the MAD is 0, meaning at least half the column
      // shares one value. Any other value in that column then gets a very large score.
      double scale = Math.max(mad / 0.6745, 1e-12);
      for (int i = 0; i < n; i++) {
        double z = Math.abs(column[i] - median) / scale;
        outlierScore[i] = Math.max(outlierScore[i], z);
      }
    }
    return outlierScore;
  }

  /**
   * Sorts its argument in place, which is why callers pass clones and column and deviations keep
   * row order.
   */
  private static double median(double[] values) {
    Arrays.sort(values);
    int n = values.length;
    if (n == 0) {
      return 0d;
    }
    return n % 2 == 1 ? values[n / 2] : (values[n / 2 - 1] + values[n / 2]) / 2d;
  }

}
