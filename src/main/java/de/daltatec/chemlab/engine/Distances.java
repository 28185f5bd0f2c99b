/*
 * Distance helpers for clustering results: squared and plain Euclidean distance, within-cluster
 * inertia, per-point silhouette values and a plain mean. Labels below zero mark unassigned points,
 * which inertia and silhouette skip or score as zero. Arrays are compared element by element up to
 * the first argument's length.
 */
package de.daltatec.chemlab.engine;

/** Distanz- und Trägheitswerte. */
public final class Distances {
    public static double squaredDistance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            double delta = a[i] - b[i];
            sum += delta * delta;
        }
        return sum;
    }

    public static double euclideanDistance(double[] a, double[] b) {
        return Math.sqrt(squaredDistance(a, b));
    }

    /**
     * Sums squared distances from each labelled point to its own centroid, so centroids must be
     * indexed by cluster label.
     */
    public static double inertia(double[][] data, int[] labels, double[][] centroids) {
        double sum = 0;
        for (int i = 0; i < data.length; i++) {
            if (labels[i] >= 0) {
                sum += squaredDistance(data[i], centroids[labels[i]]);
            }
        }
        return sum;
    }

    /**
     * Labels must lie in 0 to clusterCount minus 1; with fewer than two clusters every value is 0.
     */
    public static double[] silhouetteValues(double[][] data, int[] labels, int clusterCount) {
        int n = data.length;
        double[] values = new double[n];
        if (clusterCount < 2) {
            return values;
        }
        int[] sizes = new int[clusterCount];
        for (int label : labels) {
            if (label >= 0) {
                sizes[label]++;
            }
        }
        for (int i = 0; i < n; i++) {
            int own = labels[i];
            // Noise points and members of single-point clusters score 0, since no within-cluster
            // distance exists for them.
            if (own < 0 || sizes[own] <= 1) {
                values[i] = 0;
                continue;
            }
            // One pass sums distances to every cluster, then dividing by size gives mean
            // distances; the own cluster divides by size minus one because the point itself is
            // excluded.
            double[] clusterDistances = new double[clusterCount];
            for (int j = 0; j < n; j++) {
                if (j != i && labels[j] >= 0) {
                    clusterDistances[labels[j]] += euclideanDistance(data[i], data[j]);
                }
            }
            double intra = clusterDistances[own] / (sizes[own] - 1);
            double nearestOther = Double.POSITIVE_INFINITY;
            for (int c = 0; c < clusterCount; c++) {
                if (c != own && sizes[c] > 0) {
                    nearestOther = Math.min(nearestOther, clusterDistances[c] / sizes[c]);
                }
            }
            double denominator = Math.max(intra, nearestOther);
            // Silhouette (b − a) / max(a, b): a = 1 and b = 3 give 2/3, and values near 1 mean the
            // point sits well inside its cluster.
            values[i] = denominator > 0 ? (nearestOther - intra) / denominator : 0;
        }
        return values;
    }

    /**
     * Returns 0 for an empty array.
     */
    public static double mean(double[] values) {
        if (values.length == 0) {
            return 0;
        }
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }
}
