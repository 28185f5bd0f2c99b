/*
 * Finds the knee of a curve by scaling index and value to the unit square, drawing a line from the
 * first to the last point and taking the point farthest from it. The result is 1-based, for
 * example a cluster or component count.
 */
package de.daltatec.chemlab.engine;

/** L-Knick-Bestimmung nach der Distanz zur Verbindungsgeraden. */
public final class KneeFinder {
    /**
     * Fewer than three values return 1. For [10, 4, 3, 2.5] the line runs from (0, 1) to (1, 0);
     * the second point at (1/3, 0.2) lies 0.33 away, the farthest, so 2 is returned.
     */
    public static int findKnee(double[] values) {
        int n = values.length;
        if (n < 3) {
            return 1;
        }
        double minX = 0;
        double maxX = n - 1.0;
        double minY = values[0];
        double maxY = values[0];
        for (double value : values) {
            minY = Math.min(minY, value);
            maxY = Math.max(maxY, value);
        }
        double spanX = maxX - minX == 0 ? 1 : maxX - minX;
        // A flat curve would divide by zero, so a zero span is replaced by 1.
        double spanY = maxY - minY == 0 ? 1 : maxY - minY;
        double startX = 0;
        double startY = (values[0] - minY) / spanY;
        double endX = (maxX - minX) / spanX;
        double endY = (values[n - 1] - minY) / spanY;
        double lineX = endX - startX;
        double lineY = endY - startY;
        double lineLength = Math.hypot(lineX, lineY);
        if (lineLength == 0) {
            return 1;
        }
        int bestIndex = 0;
        double bestDistance = -1;
        for (int i = 0; i < n; i++) {
            double pointX = (i - minX) / spanX;
            double pointY = (values[i] - minY) / spanY;
            double distance = Math.abs(lineY * pointX - lineX * pointY + endX * startY - endY * startX) / lineLength;
            // Strict comparison keeps the earliest index when distances tie.
            if (distance > bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex + 1;
    }
}
