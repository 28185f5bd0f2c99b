/*
 * Turns a hierarchical-clustering merge table into child and height arrays and lays the leaves out
 * in tree order, with each internal node midway between its children. A redraw closure then maps
 * those positions and heights to pixels on a canvas, drawing the branches, an optional dashed cut
 * line, rotated leaf labels for small trees and the height scale. The canvas width follows its
 * container and triggers a redraw. An export bar is placed above it and builds the merge table on
 * demand.
 */
package de.daltatec.chemlab.ui.plot;

import java.util.Arrays;
import java.util.Locale;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Draws a dendrogram on a {@link Canvas}.
 *
 * <p>The tree is given as a merge table: leaf indices are {@code 0..n-1} and
 * merge {@code i} produces internal node {@code n + i}. This class walks that
 * binary tree and draws it.</p>
 */
public final class DendrogramView {

    private DendrogramView() {
    }

    /**
     * @param merges    merge table: {@code merges[i] = {leftChild,
     *                  rightChild}} produces internal node {@code n + i} at
     *                  height {@code distances[i]}.
     * @param distances merge heights, one per merge.
     * @param labels    leaf labels, length n (used for rotated x-axis labels
     *                  when n <= 40).
     * @param cutHeight optional horizontal cut-line height (<= 0 or not below
     *                  the largest merge distance means no cut line).
     */
    public static VBox createView(final int[][] merges,
                                   final double[] distances,
                                   final String[] labels,
                                   final double cutHeight,
                                   final PlotStyle ps) {
        // The number of leaves comes from the labels, so merges and distances must hold at least n
        // - 1 entries.
        int n = labels.length;
        // Build a flat children table: node index -> (leftChild, rightChild).
        // Leaf indices 0..n-1, internal nodes n..2n-2.
        int[] leftChild = new int[2 * n - 1];
        // For n = 4 there are 7 nodes: leaves 0 to 3 and internal nodes 4 to 6, with the root at
        // 6.
        int[] rightChild = new int[2 * n - 1];
        // -1 marks a node without children, which is true of every leaf.
        Arrays.fill(leftChild, -1);
        Arrays.fill(rightChild, -1);
        double[] height = new double[2 * n - 1];
        for (int i = 0; i < n - 1; i++) {
            int node = n + i;
            leftChild[node] = merges[i][0];
            rightChild[node] = merges[i][1];
            height[node] = distances[i];
        }
        // With a single leaf there are no merges, so the leaf itself is the root; otherwise the
        // root is the last merge's node.
        int root = n == 1 ? 0 : 2 * n - 2;

        // Leaf x-positions via an in-order traversal of the binary tree;
        // internal nodes sit midway between their children.
        double[] xPos = new double[2 * n - 1];
        // A one-element array serves as a counter shared across the recursion, giving leaves the
        // ordinals 0 to n - 1 in visiting order.
        int[] cursor = new int[]{0};
        layoutNode(root, leftChild, rightChild, xPos, cursor, n);

        // The last merge height is the top of the scale, so heights are expected not to decrease
        // along the table.
        double maxDist = n > 1 ? distances[n - 2] : 1.0;
        // A zero or negative top is replaced by 1 so the division in yFor stays finite.
        if (maxDist <= 0) {
            maxDist = 1.0;
        }

        Canvas canvas = new Canvas(640, 420);
        javafx.scene.paint.Color axisColor = ps.getTextColor();
        final double finalMaxDist = maxDist;
        Runnable redraw = () -> {
            double w = canvas.getWidth();
            double h = canvas.getHeight();
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.setFill(ps.getBackgroundColor());
            gc.fillRect(0, 0, w, h);
            gc.setStroke(axisColor);
            gc.setLineWidth(1.2);

            double leftPad = 44;
            double bottomPad = n <= 40 ? 70 : 24;
            double topPad = 16;
            // For example, with a width of 640 the plot is 584 wide; with n = 5, leaf ordinal 2
            // maps to x = 44 + 0.5 * 584 = 336.
            double plotW = w - leftPad - 12;
            double plotH = h - topPad - bottomPad;

            // x position per leaf, spread evenly across the canvas width.
            java.util.function.DoubleUnaryOperator xFor = leaf -> leftPad
                    + (n > 1 ? (leaf / (double) (n - 1)) : 0.5) * plotW;
            // Height 0 maps to the plot's bottom and the top height to topPad. With a height of
            // 440 and at most 40 leaves, the plot is 354 high, so half the top height lands at y =
            // 16 + 177 = 193.
            java.util.function.DoubleUnaryOperator yFor = dist -> topPad + (1.0 - dist / finalMaxDist) * plotH;

            drawBranches(gc, root, leftChild, rightChild, xPos, height, xFor, yFor, n);

            // A cut line is drawn only when it lies strictly between 0 and the top of the scale.
            if (cutHeight > 0 && cutHeight < finalMaxDist) {
                gc.setStroke(javafx.scene.paint.Color.web("#DC2626"));
                gc.setLineDashes(6, 4);
                double cy = yFor.applyAsDouble(cutHeight);
                gc.strokeLine(leftPad, cy, leftPad + plotW, cy);
                // Dashes are cleared so that later strokes are solid.
                gc.setLineDashes(null);
                gc.setStroke(axisColor);
            }

            if (n <= 40) {
                gc.setFill(axisColor);
                gc.setFont(javafx.scene.text.Font.font(10));
                // Each label is translated to its leaf's x just below the plot and rotated 45
                // degrees; the inner save and restore undo that per leaf.
                gc.save();
                for (int leaf = 0; leaf < n; leaf++) {
                    double x = xFor.applyAsDouble(xPos[leaf]);
                    gc.save();
                    gc.translate(x, topPad + plotH + 4);
                    gc.rotate(45);
                    gc.fillText(truncateLabel(labels[leaf]), 0, 0);
                    gc.restore();
                }
                gc.restore();
            }
            gc.setFill(axisColor);
            gc.setFont(javafx.scene.text.Font.font(10));
            gc.fillText(String.format(Locale.US, "%.2f", finalMaxDist), 4, topPad + 8);
            gc.fillText("0", 4, topPad + plotH);
        };

        VBox chartHost = new VBox(canvas);
        chartHost.setFillWidth(true);
        // The table supplier runs only when the export bar asks for data.
        VBox root2 = new VBox(6, FigureExport.createExportBar(chartHost, "Dendrogram",
                () -> toTable(merges, distances, labels)), chartHost);
        root2.setFillWidth(true);
        VBox.setVgrow(chartHost, Priority.ALWAYS);
        // Only width changes trigger a redraw; the height is fixed at 440, which overrides the 420
        // used at construction.
        canvas.widthProperty().bind(root2.widthProperty());
        canvas.setHeight(440);
        canvas.widthProperty().addListener((o, ov, nv) -> redraw.run());
        VBox.setVgrow(canvas, Priority.ALWAYS);
        redraw.run();
        return root2;
    }

    /** The merge table as an exportable data {@link de.daltatec.chemlab.export.Table}. */
    static de.daltatec.chemlab.export.Table toTable(final int[][] merges, final double[] distances,
                                                 final String[] labels) {
        // Adds one row per merge with a 1-based step; a merge without a matching distance gets
        // NaN.
        int n = labels.length;
        de.daltatec.chemlab.export.Table t = new de.daltatec.chemlab.export.Table("Dendrogram merges",
                new String[]{"Step", "Left", "Right", "Height"});
        for (int i = 0; i < merges.length; i++) {
            t.addRow(i + 1, nodeLabel(merges[i][0], n, labels), nodeLabel(merges[i][1], n, labels),
                    i < distances.length ? distances[i] : Double.NaN);
        }
        return t;
    }

    /**
     * Internal node n + i is named "cluster i + 1", which matches the Step column of the merge
     * that created it. A leaf with a null label is named by its index.
     */
    private static String nodeLabel(final int node, final int n, final String[] labels) {
        return node < n ? (node >= 0 && labels[node] != null ? labels[node] : "leaf " + node)
                : "cluster " + (node - n + 1);
    }

    /**
     * Post-order walk: each leaf takes the next ordinal. For n = 3 and merges {2,0},{3,1}, leaves
     * 2, 0 and 1 get 0, 1 and 2, node 3 sits at 0.5 and root 4 at 1.25.
     */
    private static void layoutNode(final int node, final int[] leftChild, final int[] rightChild,
                                     final double[] xPos, final int[] cursor, final int n) {
        if (node < n) {
            xPos[node] = cursor[0]++;
        } else {
            layoutNode(leftChild[node], leftChild, rightChild, xPos, cursor, n);
            layoutNode(rightChild[node], leftChild, rightChild, xPos, cursor, n);
            xPos[node] = (xPos[leftChild[node]] + xPos[rightChild[node]]) / 2.0;
        }
    }

    /**
     * Each internal node draws a vertical line from each child's height up to its own height,
     * leaves counting as height 0, then a crossbar joining the two, before recursing into both
     * children.
     */
    private static void drawBranches(final GraphicsContext gc,
                                       final int node,
                                       final int[] leftChild,
                                       final int[] rightChild,
                                       final double[] xPos,
                                       final double[] height,
                                       final java.util.function.DoubleUnaryOperator xFor,
                                       final java.util.function.DoubleUnaryOperator yFor,
                                       final int n) {
        if (node < n) {
            return;
        }
        int left = leftChild[node];
        int right = rightChild[node];
        double y = yFor.applyAsDouble(height[node]);
        double x1 = xFor.applyAsDouble(xPos[left]);
        double x2 = xFor.applyAsDouble(xPos[right]);
        double childY1 = yFor.applyAsDouble(left < n ? 0.0 : height[left]);
        double childY2 = yFor.applyAsDouble(right < n ? 0.0 : height[right]);
        gc.strokeLine(x1, childY1, x1, y);
        gc.strokeLine(x2, childY2, x2, y);
        gc.strokeLine(x1, y, x2, y);
        drawBranches(gc, left, leftChild, rightChild, xPos, height, xFor, yFor, n);
        drawBranches(gc, right, leftChild, rightChild, xPos, height, xFor, yFor, n);
    }

    private static String truncateLabel(final String label) {
        if (label == null) {
            return "";
        }
        // Labels longer than 14 characters become their first 13 characters plus an ellipsis, so a
        // label never exceeds 14 characters.
        return label.length() > 14 ? label.substring(0, 13) + "\u2026" : label;
    }
}
