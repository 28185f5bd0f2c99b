/*
 * Groups points by density with DBSCAN under Euclidean distance, and provides a sorted k-distance
 * curve and an epsilon estimate from it. Labels use -2 for unvisited, -1 for noise and 0 upward
 * for clusters in discovery order, so cluster ids depend on point order but the result is the same
 * on every run. A point is core when at least minPts points, itself included, lie within eps.
 */
package de.daltatec.chemlab.engine;

import java.util.ArrayDeque;
import java.util.Arrays;

/** Deterministische Euklid-DBSCAN-Implementierung. */
public final class DbscanClusterer {
    /**
     * labels holds one cluster id or -1 per point; clusterCount equals the number of ids handed
     * out.
     */
    public record ClusterResult(int[] labels, boolean[] corePoints, int clusterCount, int noiseCount) {
    }

    public static ClusterResult cluster(double[][] points, double eps, int minPts) {
        if (eps <= 0) {
            throw new IllegalArgumentException("eps must be positive, was " + eps);
        }
        if (minPts < 1) {
            throw new IllegalArgumentException("minPts must be at least 1, was " + minPts);
        }
        int n = points.length;
        int[] labels = new int[n];
        Arrays.fill(labels, -2);
        boolean[] core = new boolean[n];
        int id = 0;
        for (int point = 0; point < n; point++) {
            if (labels[point] != -2) {
                continue;
            }
            // The neighbor list contains the point itself at distance 0, so minPts of 1 makes
            // every point core.
            int[] seeds = neighbors(points, point, eps);
            if (seeds.length < minPts) {
                labels[point] = -1;
                continue;
            }
            core[point] = true;
            labels[point] = id;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int seed : seeds) {
                queue.add(seed);
            }
            while (!queue.isEmpty()) {
                int current = queue.poll();
                // A point first marked noise but reachable from a core point becomes a border
                // point of this cluster and is not expanded, since it already failed the core
                // test.
                if (labels[current] == -1) {
                    labels[current] = id;
                }
                if (labels[current] != -2) {
                    continue;
                }
                labels[current] = id;
                int[] next = neighbors(points, current, eps);
                // Only core points extend the cluster; non-core points are labelled but their
                // neighbors are not queued.
                if (next.length >= minPts) {
                    core[current] = true;
                    for (int neighbor : next) {
                        if (labels[neighbor] == -2 || labels[neighbor] == -1) {
                            queue.add(neighbor);
                        }
                    }
                }
            }
            id++;
        }
        int noise = 0;
        for (int label : labels) {
            if (label == -1) {
                noise++;
            }
        }
        return new ClusterResult(labels, core, id, noise);
    }

    /**
     * For each point, the distance to its k-th nearest other point, with k clamped to 1 through n
     * minus 1, and the result sorted ascending; fewer than two points give zeros.
     */
    public static double[] kDistances(double[][] points, int k) {
        int n = points.length;
        double[] distances = new double[n];
        if (n < 2) {
            return distances;
        }
        // With n = 5 and k = 10 the index becomes 4, the farthest other point.
        int neighborIndex = Math.max(1, Math.min(k, n - 1));
        double[] candidate = new double[n - 1];
        for (int i = 0; i < n; i++) {
            int position = 0;
            for (int j = 0; j < n; j++) {
                if (j != i) {
                    candidate[position++] = Distances.euclideanDistance(points[i], points[j]);
                }
            }
            Arrays.sort(candidate);
            distances[i] = candidate[neighborIndex - 1];
        }
        Arrays.sort(distances);
        return distances;
    }

    /**
     * Samples up to 200 points evenly by index, so runtime stays bounded for large inputs, and
     * takes the 90th-percentile k-distance; 200 samples pick sorted entry round(0.9 × 199) = 179.
     */
    public static double estimateEpsilon(double[][] points, int minPts) {
        int n = points.length;
        if (n < 2) {
            return 1.0;
        }
        int sampleSize = Math.min(200, n);
        double[][] sample = new double[sampleSize][];
        double step = n / (double) sampleSize;
        for (int i = 0; i < sampleSize; i++) {
            sample[i] = points[Math.min(n - 1, (int) Math.floor(i * step))];
        }
        // minPts minus one other points, since the neighbor count in cluster includes the point
        // itself.
        double[] curve = kDistances(sample, Math.max(1, minPts - 1));
        int position = (int) Math.round(0.90 * (curve.length - 1));
        double value = curve[position];
        // A zero distance, as with many identical points, falls back to 1.0 so eps stays positive
        // for cluster.
        return value > 0 ? value : 1.0;
    }

    private static int[] neighbors(double[][] points, int point, double eps) {
        int[] buffer = new int[points.length];
        int count = 0;
        for (int i = 0; i < points.length; i++) {
            if (Distances.euclideanDistance(points[point], points[i]) <= eps) {
                buffer[count++] = i;
            }
        }
        return Arrays.copyOf(buffer, count);
    }
}
