/*
 * Groups rows of a numeric matrix by density. clusterOptics builds a full Euclidean distance
 * matrix and derives each point's core distance. It then walks the points in OPTICS order, using
 * updateReachability to lower a seed array, and cuts that ordering into flat labels with
 * extractLabels at the caller's threshold or the defaultEpsilon value. The order, reachability,
 * core-distance and label arrays are all indexed by point. Each point enters order exactly once,
 * which extractLabels relies on. The result record receives the working arrays themselves.
 */
package de.daltatec.chemlab.engine;

import java.util.Arrays;

/**
 * Density-based clustering via an OPTICS-style reachability walk, with flat-cluster
 * extraction at a fixed threshold: either the given one or, by default, 1.5 times
 * the median finite reachability. Pure math — no JavaFX.
 */
public final class DensityClustering {
  /**
   * Labels are -1 for noise and otherwise run from 0 to clusterCount - 1; threshold is the eps
   * actually applied.
   */
  public record DensityClusterResult(
      int[] order,
      double[] reachability,
      double[] coreDistances,
      int[] labels,
      int clusterCount,
      double threshold) {

    public int[] getLabels() {
      return labels;
    }

    public int getClusterCount() {
      return clusterCount;
    }

    public double getThreshold() {
      return threshold;
    }
  }

  public static DensityClusterResult clusterOptics(
      double[][] data, int minPts, double maxEps, double reachabilityThreshold) {
    int n = data.length;
    // A non-positive maxEps means there is no radius limit, so every distance counts as reachable.
    final double unreachable = maxEps > 0 ? maxEps : Double.POSITIVE_INFINITY;
    // The sorted row includes the point's own zero distance. Clamping k to at least 2 keeps the
    // core distance from being that zero: minPts 3 takes the third smallest entry, which is the
    // second nearest other point.
    int k = Math.max(2, minPts);
    double[][] distances = new double[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        double d = Distances.euclideanDistance(data[i], data[j]);
        distances[i][j] = d;
        distances[j][i] = d;
      }
    }
    double[] coreDistances = new double[n];
    for (int i = 0; i < n; i++) {
      double[] sorted = distances[i].clone();
      Arrays.sort(sorted);
      // Clamping to n - 1 handles datasets with fewer than k points by using the farthest
      // distance. With n = 1 the row is [0], so the core distance is 0.
      double core = sorted[Math.min(k - 1, n - 1)];
      // Points whose k-th distance exceeds maxEps are not core points and are marked infinite.
      coreDistances[i] = core <= unreachable ? core : Double.POSITIVE_INFINITY;
    }
    double[] reachability = new double[n];
    Arrays.fill(reachability, Double.POSITIVE_INFINITY);
    boolean[] processed = new boolean[n];
    int[] order = new int[n];
    int orderIndex = 0;
    // Each still unprocessed point starts a new component. Its reachability stays infinite, which
    // extractLabels reads as a break between clusters.
    for (int start = 0; start < n; start++) {
      if (processed[start]) {
        continue;
      }
      processed[start] = true;
      order[orderIndex++] = start;
      // A non-core start cannot expand to any neighbour, so it stands alone in the order.
      if (coreDistances[start] == Double.POSITIVE_INFINITY) {
        continue;
      }
      // seeds holds the best reachability found so far for each unprocessed point of the current
      // component.
      double[] seeds = new double[n];
      Arrays.fill(seeds, Double.POSITIVE_INFINITY);
      updateReachability(distances, coreDistances, start, processed, seeds, unreachable);
      // Each step linearly scans for the unprocessed point with the smallest seed, fixes its
      // reachability, and expands from it if it is a core point. The loop stops once no finite
      // seed remains.
      while (true) {
        int next = -1;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
          if (!processed[i] && seeds[i] < best) {
            best = seeds[i];
            next = i;
          }
        }
        if (next < 0) {
          break;
        }
        processed[next] = true;
        reachability[next] = seeds[next];
        order[orderIndex++] = next;
        if (coreDistances[next] != Double.POSITIVE_INFINITY) {
          updateReachability(distances, coreDistances, next, processed, seeds, unreachable);
        }
      }
    }
    // A positive reachabilityThreshold is used directly as the threshold. Otherwise the
    // median-based default applies.
    double eps =
        reachabilityThreshold > 0 ? reachabilityThreshold : defaultEpsilon(reachability, coreDistances);
    int[] labels = extractLabels(order, reachability, coreDistances, eps);
    // Labels run from 0 up to the maximum, so the count is the largest label plus one. If every
    // point is noise, the count is 0.
    int clusterCount = 0;
    for (int label : labels) {
      clusterCount = Math.max(clusterCount, label + 1);
    }
    return new DensityClusterResult(order, reachability, coreDistances, labels, clusterCount, eps);
  }

  /**
   * Lowers seeds from one core point: each unprocessed neighbour within maxEps is offered max(core
   * distance, distance), kept only if smaller. For example, core 2 and distance 1.5 give 2, while
   * distance 3 gives 3.
   */
  private static void updateReachability(
      double[][] distances,
      double[] coreDistances,
      int pointIndex,
      boolean[] processed,
      double[] seeds,
      double maxEps) {
    int n = distances.length;
    for (int neighbor = 0; neighbor < n; neighbor++) {
      if (processed[neighbor]) {
        continue;
      }
      double dist = distances[pointIndex][neighbor];
      if (dist > maxEps) {
        continue;
      }
      double reach = Math.max(coreDistances[pointIndex], dist);
      if (reach < seeds[neighbor]) {
        seeds[neighbor] = reach;
      }
    }
  }

  /**
   * Default threshold: 1.5 times the median finite reachability, or of the finite core
   * distances if no reachability is finite; 1 if neither has a finite value.
   */
  static double defaultEpsilon(double[] reachability, double[] coreDistances) {
    double[] finite = Arrays.stream(reachability)
        .filter(value -> value != Double.POSITIVE_INFINITY)
        .toArray();
    if (finite.length == 0) {
      finite = Arrays.stream(coreDistances)
          .filter(value -> value != Double.POSITIVE_INFINITY)
          .toArray();
    }
    if (finite.length == 0) {
      return 1d;
    }
    Arrays.sort(finite);
    // For even counts this takes the upper median: with four values it picks the third smallest.
    double median = finite[finite.length / 2];
    double threshold = 1.5 * median;
    // A zero median, for example from duplicate points, would make the threshold 0, so the default
    // falls back to 1.
    return threshold > 0 ? threshold : 1d;
  }

  /** Flat cluster extraction with a fixed reachability threshold; noise is labelled -1. */
  static int[] extractLabels(int[] order, double[] reachability, double[] coreDistances, double threshold) {
    int n = order.length;
    int[] labels = new int[n];
    Arrays.fill(labels, -1);
    int currentCluster = -1;
    boolean continuing = false;
    for (int position = 0; position < n; position++) {
      int point = order[position];
      // A reachability above the threshold ends the previous cluster. The point opens a new
      // cluster only if its own core distance is within the threshold. Otherwise it is noise, and
      // the points after it stay noise until the next opener.
      if (reachability[point] == Double.POSITIVE_INFINITY || reachability[point] > threshold) {
        if (coreDistances[point] != Double.POSITIVE_INFINITY && coreDistances[point] <= threshold) {
          currentCluster++;
          continuing = true;
          labels[point] = currentCluster;
        } else {
          continuing = false;
        }
      } else if (continuing) {
        labels[point] = currentCluster;
      }
    }
    return labels;
  }
}
