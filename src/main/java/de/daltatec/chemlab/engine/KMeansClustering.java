/*
 * Partitions rows into k groups by Lloyd iteration. clusterKMeans clamps k to the row count,
 * derives one Random per restart from the seed, and keeps the lowest-inertia result of runKMeans.
 * Each run seeds centroids with initCentroids, then alternates assignment through nearestCentroid
 * with mean updates, reseeding empty clusters through farthestPoint. A run stops once the relative
 * inertia drop is within tolerance or after maxIterations passes. runKMeans reads data[0], so at
 * least one row is required.
 */
package de.daltatec.chemlab.engine;

import java.util.Random;

/**
 * k-means with k-means++ seeding. Multiple restarts keep the best
 * (lowest-inertia) run; deterministic via the seed.
 */
public final class KMeansClustering {
  public record KMeansResult(int[] labels, double[][] centroids, double inertia, int iterations) {}

  public static KMeansResult clusterKMeans(
      double[][] data, int k, int restarts, int maxIterations, double tolerance, long seed) {
    // k is clamped to the range 1 to rows: k = 10 with 4 rows uses 4 centroids, and k = 0 uses 1.
    int actualK = Math.max(1, Math.min(k, data.length));
    java.util.Random outer = new java.util.Random(seed);
    KMeansResult best = null;
    // A restarts value below 1 still gives one run. The strict < keeps the earliest run on ties.
    for (int run = 0; run < Math.max(1, restarts); run++) {
      KMeansResult result =
          runKMeans(data, actualK, maxIterations, tolerance, new java.util.Random(outer.nextLong()));
      if (best == null || result.inertia() < best.inertia()) {
        best = result;
      }
    }
    return best;
  }

  private static KMeansResult runKMeans(
      double[][] data, int k, int maxIterations, double tolerance, java.util.Random random) {
    int points = data.length;
    int dims = data[0].length;
    double[][] centroids = initCentroids(data, k, random);
    int[] labels = new int[points];
    double previousInertia = Double.POSITIVE_INFINITY;
    int iteration = 0;
    // With maxIterations 0 no pass runs: every label stays 0, the centroids are the k-means++
    // seeds, and the reported iteration count is 0.
    for (; iteration < maxIterations; iteration++) {
      for (int i = 0; i < points; i++) {
        labels[i] = nearestCentroid(data[i], centroids);
      }
      double[][] sums = new double[k][dims];
      int[] counts = new int[k];
      for (int i = 0; i < points; i++) {
        int label = labels[i];
        counts[label]++;
        for (int d = 0; d < dims; d++) {
          sums[label][d] += data[i][d];
        }
      }
      for (int c = 0; c < k; c++) {
        if (counts[c] == 0) {
          // Reseed an empty cluster at the point farthest from its nearest centroid.
          int far = farthestPoint(data, centroids);
          // The reseeded centroid now sits on that point at distance zero, so a later empty
          // cluster in the same pass picks a different point.
          System.arraycopy(data[far], 0, centroids[c], 0, dims);
        } else {
          for (int d = 0; d < dims; d++) {
            centroids[c][d] = sums[c][d] / counts[c];
          }
        }
      }
      double inertia = Distances.inertia(data, labels, centroids);
      // The run stops when the drop is at most tolerance times max(1, previous). With tolerance
      // 1e-4 and previous 500, a drop of 0.05 or less ends the run. The first pass has nothing to
      // compare against and never stops here.
      if (previousInertia != Double.POSITIVE_INFINITY
          && previousInertia - inertia <= tolerance * Math.max(1d, previousInertia)) {
        previousInertia = inertia;
        break;
      }
      previousInertia = inertia;
    }
    // A converged run breaks during pass iteration + 1; an exhausted one ran maxIterations passes.
    return new KMeansResult(labels, centroids, Distances.inertia(data, labels, centroids),
        Math.min(iteration + 1, maxIterations));
  }

  /** k-means++ seeding: spread initial centroids by D² probability. */
  private static double[][] initCentroids(double[][] data, int k, java.util.Random random) {
    int points = data.length;
    int dims = data[0].length;
    double[][] centroids = new double[k][dims];
    // The first centroid is a uniformly drawn row. Rows are copied so that moving a centroid never
    // changes data.
    System.arraycopy(data[random.nextInt(points)], 0, centroids[0], 0, dims);
    double[] minDist = new double[points];
    for (int c = 1; c < k; c++) {
      double sum = 0d;
      for (int i = 0; i < points; i++) {
        double best = Double.POSITIVE_INFINITY;
        for (int j = 0; j < c; j++) {
          best = Math.min(best, Distances.squaredDistance(data[i], centroids[j]));
        }
        minDist[i] = best;
        sum += best;
      }
      // Picks the first row whose running sum reaches a uniform draw over the total. Each row is
      // therefore chosen with probability proportional to its squared distance to the nearest
      // existing centroid. If every distance is 0, the target is 0 and row 0 is chosen; chosen
      // starts at the last row as a rounding guard.
      double target = random.nextDouble() * sum;
      double cumulative = 0d;
      int chosen = points - 1;
      for (int i = 0; i < points; i++) {
        cumulative += minDist[i];
        if (cumulative >= target) {
          chosen = i;
          break;
        }
      }
      System.arraycopy(data[chosen], 0, centroids[c], 0, dims);
    }
    return centroids;
  }

  private static int nearestCentroid(double[] point, double[][] centroids) {
    int best = 0;
    double bestDist = Double.POSITIVE_INFINITY;
    for (int c = 0; c < centroids.length; c++) {
      double d = Distances.squaredDistance(point, centroids[c]);
      // The strict < gives ties to the lower centroid index.
      if (d < bestDist) {
        bestDist = d;
        best = c;
      }
    }
    return best;
  }

  private static int farthestPoint(double[][] data, double[][] centroids) {
    int far = 0;
    double farDist = -1d;
    for (int i = 0; i < data.length; i++) {
      double d = Distances.squaredDistance(data[i], centroids[nearestCentroid(data[i], centroids)]);
      if (d > farDist) {
        farDist = d;
        far = i;
      }
    }
    return far;
  }
}
