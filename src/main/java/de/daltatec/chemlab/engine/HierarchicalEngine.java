package de.daltatec.chemlab.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Agglomerative hierarchical clustering: builds a dendrogram from point coordinates via the
 * Euclidean distance matrix, cuts it into a fixed number of clusters, and evaluates the cophenetic
 * correlation (how faithfully the dendrogram preserves pairwise distances).
 */
public final class HierarchicalEngine {

  public enum Linkage {
    SINGLE,
    COMPLETE,
    AVERAGE,
    WARD
  }

  /**
   * A dendrogram: {@code merges} lists the two child-cluster ids per step (leaves are 0..n-1, the
   * cluster created in step {@code i} gets id {@code n + i}); {@code heights} the merge distances.
   */
  public record Dendrogram(int[][] merges, double[] heights, int leafCount) {}

  /** Builds the dendrogram of {@code points} (rows = points, columns = dimensions). */
  public static Dendrogram cluster(double[][] points, Linkage linkage) {
    // Needs at least one point: n = 0 makes the 2n-1 sized arrays negative.
    int n = points.length;
    // Pairwise Euclidean distance matrix.
    double[][] pdist = new double[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        double d = Distances.euclideanDistance(points[i], points[j]);
        pdist[i][j] = d;
        pdist[j][i] = d;
      }
    }
    // Ward works on squared distances; report square roots as merge heights.
    boolean ward = linkage == Linkage.WARD;
    if (ward) {
      for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) {
          pdist[i][j] = pdist[i][j] * pdist[i][j];
        }
      }
    }
    List<Integer> active = new ArrayList<>();
    int[] clusterId = new int[2 * n - 1];
    int[] size = new int[2 * n - 1];
    // Rows 0..n-1 are leaves and n..2n-2 merged clusters. A row is filled when its cluster is
    // created.
    double[][] dist = new double[2 * n - 1][2 * n - 1];
    for (int i = 0; i < n; i++) {
      active.add(i);
      clusterId[i] = i;
      size[i] = 1;
    }
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        dist[i][j] = pdist[i][j];
      }
    }
    int[][] merges = new int[n - 1][2];
    double[] heights = new double[n - 1];
    int nextId = n;
    for (int step = 0; step < n - 1; step++) {
      // Find the closest active pair.
      double best = Double.POSITIVE_INFINITY;
      int bi = 0;
      int bj = 1;
      for (int a = 0; a < active.size(); a++) {
        for (int b = a + 1; b < active.size(); b++) {
          int ca = active.get(a);
          int cb = active.get(b);
          // Strict < keeps the first pair found when distances tie.
          if (dist[ca][cb] < best) {
            best = dist[ca][cb];
            bi = a;
            bj = b;
          }
        }
      }
      int ca = active.get(bi);
      int cb = active.get(bj);
      merges[step][0] = ca;
      merges[step][1] = cb;
      // Ward stored squared distances. The max guards a slightly negative rounding result before
      // the root.
      heights[step] = ward ? Math.sqrt(Math.max(0, best)) : best;
      int merged = nextId++;
      size[merged] = size[ca] + size[cb];
      // Lance-Williams update of distances to the new cluster.
      for (int k : active) {
        if (k == ca || k == cb) {
          continue;
        }
        double dAK = dist[ca][k];
        double dBK = dist[cb][k];
        double updated =
            switch (linkage) {
              case SINGLE -> Math.min(dAK, dBK);
              case COMPLETE -> Math.max(dAK, dBK);
              case AVERAGE ->
                  (size[ca] * dAK + size[cb] * dBK) / (size[ca] + size[cb]);
              case WARD -> {
                int sa = size[ca];
                int sb = size[cb];
                int sk = size[k];
                // Lance-Williams on squared distances. With sizes 1,1,1, dAK = dBK = 4 and best =
                // 2, this gives (2*4 + 2*4 - 2)/3 = 14/3.
                yield ((sa + sk) * dAK + (sb + sk) * dBK - sk * best) / (sa + sb + sk);
              }
            };
        dist[merged][k] = updated;
        dist[k][merged] = updated;
      }
      // Index removal, bj first: bj > bi, so removing bi first would shift bj one place.
      active.remove(bj);
      active.remove(bi);
      active.add(merged);
    }
    return new Dendrogram(merges, heights, n);
  }

  /** Cuts the dendrogram into {@code clusterCount} clusters; returns per-point labels 0..k-1. */
  public static int[] cutTree(Dendrogram dendrogram, int clusterCount) {
    int n = dendrogram.leafCount();
    clusterCount = Math.max(1, Math.min(clusterCount, n));
    int[] parent = new int[2 * n - 1];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    // Replays the first n-k merges. With n=5 and k=2, three merges leave two roots.
    int toMerge = n - clusterCount;
    int nextId = n;
    for (int s = 0; s < toMerge; s++) {
      int c1 = find(parent, dendrogram.merges()[s][0]);
      int c2 = find(parent, dendrogram.merges()[s][1]);
      // Both roots point at the new id n+s, the same numbering the dendrogram uses.
      parent[c1] = nextId;
      parent[c2] = nextId;
      nextId++;
    }
    int[] labels = new int[n];
    Map<Integer, Integer> roots = new LinkedHashMap<>();
    for (int i = 0; i < n; i++) {
      int root = find(parent, i);
      // Labels follow first appearance in point order, so point 0 always gets label 0.
      labels[i] = roots.computeIfAbsent(root, r -> roots.size());
    }
    return labels;
  }

  /**
   * Cophenetic correlation: Pearson correlation between the original pairwise distances and the
   * dendrogram's cophenetic distances (the merge height at which two points first join). Close to 1
   * means the dendrogram is a faithful summary.
   */
  public static double copheneticCorrelation(double[][] points, Dendrogram dendrogram) {
    int n = points.length;
    double[][] cophenetic = new double[n][n];
    // Cluster id -> the set of leaf points it contains.
    List<List<Integer>> contents = new ArrayList<>();
    for (int i = 0; i < 2 * n - 1; i++) {
      contents.add(new ArrayList<>());
    }
    for (int i = 0; i < n; i++) {
      contents.get(i).add(i);
    }
    int nextId = n;
    for (int s = 0; s < n - 1; s++) {
      List<Integer> ca = contents.get(dendrogram.merges()[s][0]);
      List<Integer> cb = contents.get(dendrogram.merges()[s][1]);
      double h = dendrogram.heights()[s];
      for (int x : ca) {
        for (int y : cb) {
          // Points in different children first join at this merge, so h is their cophenetic
          // distance.
          cophenetic[x][y] = h;
          cophenetic[y][x] = h;
        }
      }
      List<Integer> merged = contents.get(nextId);
      merged.addAll(ca);
      merged.addAll(cb);
      nextId++;
    }
    List<Double> original = new ArrayList<>();
    List<Double> copheneticFlat = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        original.add(Distances.euclideanDistance(points[i], points[j]));
        copheneticFlat.add(cophenetic[i][j]);
      }
    }
    // Uses the upper triangle only, so each pair counts once.
    return correlation(original, copheneticFlat);
  }

  private static int find(int[] parent, int x) {
    while (parent[x] != x) {
      // Path halving shortens chains for later finds.
      parent[x] = parent[parent[x]];
      x = parent[x];
    }
    return x;
  }

  private static double correlation(List<Double> a, List<Double> b) {
    int n = a.size();
    // Fewer than two points leave the lists empty. Empty lists and zero variance both yield 0.
    if (n == 0) {
      return 0;
    }
    double meanA = 0;
    double meanB = 0;
    for (int i = 0; i < n; i++) {
      meanA += a.get(i);
      meanB += b.get(i);
    }
    meanA /= n;
    meanB /= n;
    double num = 0;
    double varA = 0;
    double varB = 0;
    for (int i = 0; i < n; i++) {
      double da = a.get(i) - meanA;
      double db = b.get(i) - meanB;
      num += da * db;
      varA += da * da;
      varB += db * db;
    }
    double den = Math.sqrt(varA * varB);
    return den > 0 ? num / den : 0;
  }
}
