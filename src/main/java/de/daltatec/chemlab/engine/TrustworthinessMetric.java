/*
 * Scores how well a low-dimensional embedding keeps local neighborhoods: neighbors in the
 * embedding that were far in the original space add a rank penalty, and the normalised sum is
 * subtracted from 1. High-space ranks are computed once for all pairs, then each point's k nearest
 * embedding neighbors are checked against them, so memory grows with n squared.
 */
package de.daltatec.chemlab.engine;

import java.util.Arrays;

/** Trustworthiness einer Einbettung über eine Rangstrafe. */
public final class TrustworthinessMetric {
    public static double trustworthiness(double[][] high, double[][] low, int k) {
        int n = high.length;
        // Fewer than four points give 1.0, a perfect score.
        if (n < 4) {
            return 1.0;
        }
        // k is limited to (n − 2) / 2 so the normalising term stays positive; n = 10 and k = 5
        // give 4.
        int neighbors = Math.max(1, Math.min(k, (n - 2) / 2));
        int[][] highRanks = new int[n][n];
        for (int i = 0; i < n; i++) {
            Integer[] order = sortedNeighbors(high, i);
            for (int rank = 0; rank < order.length; rank++) {
                highRanks[i][order[rank]] = rank + 1;
            }
        }
        double penalty = 0.0;
        for (int i = 0; i < n; i++) {
            Integer[] lowOrder = sortedNeighbors(low, i);
            for (int rank = 0; rank < neighbors; rank++) {
                int neighbor = lowOrder[rank];
                int highRank = highRanks[i][neighbor];
                if (highRank > neighbors) {
                    // A neighbor ranked 7th in the original space with k = 4 adds 3.
                    penalty += highRank - neighbors;
                }
            }
        }
        return 1.0 - (2.0 / (n * neighbors * (2.0 * n - 3.0 * neighbors - 1.0))) * penalty;
    }

    /**
     * Returns the other indices ordered by squared distance, which keeps the same order as true
     * distance; the object sort is stable, so ties stay in index order.
     */
    private static Integer[] sortedNeighbors(double[][] data, int index) {
        int n = data.length;
        Integer[] order = new Integer[n - 1];
        double[] distances = new double[n];
        int position = 0;
        for (int i = 0; i < n; i++) {
            distances[i] = Distances.squaredDistance(data[index], data[i]);
            if (i != index) {
                order[position++] = i;
            }
        }
        Arrays.sort(order, (a, b) -> Double.compare(distances[a], distances[b]));
        return order;
    }
}
