/*
 * Renders a numeric matrix as a grid of colored cells on a Canvas, with a hover readout, a color
 * legend and an export bar stacked into one VBox. createHeatmap fixes the color scale once from
 * the finite values: symmetric around zero when diverging, otherwise from minimum to maximum. A
 * redraw closure repaints the canvas whenever its width or height changes. The mouse handler
 * recomputes the label width and cell sizes with the same formulas as redraw to map the pointer to
 * a cell, so the two must change together. Data export builds its table from the raw matrix, not
 * from the drawing.
 */
package de.daltatec.chemlab.ui.plot;

import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import de.daltatec.chemlab.export.Table;

/** Heatmap view for matrix data (e.g. correlation matrices). */
public final class HeatmapView {

    /**
     * @param data matrix as {@code data[row][col]}
     * @param rowLabels labels for rows
     * @param colLabels labels for columns
     * @param diverging use a diverging map centered on zero (for correlations)
     * @param title colorbar title
     */
    public static VBox createHeatmap(double[][] data, String[] rowLabels, String[] colLabels,
                                     boolean diverging, String title, PlotStyle style) {
        final int nRows = data.length;
        // The column count comes from row 0 and is used for every row.
        final int nCols = nRows == 0 ? 0 : data[0].length;
        double max;
        double min;
        if (diverging) {
            // The scale runs from -maxAbs to +maxAbs so zero lands at t = 0.5, which is white. For
            // example, values in [-0.3, 0.8] give a scale of [-0.8, 0.8].
            max = maxAbs(data);
            min = -max;
        } else {
            max = maxValue(data);
            min = minValue(data);
        }
        // The lambdas below need an effectively final copy, because min is assigned in two
        // branches.
        final double min0 = min;
        // If all finite values are equal, for example all 2.0, the range falls back to 1.0. In the
        // sequential map every cell then gets t = 0 (white) instead of dividing by zero.
        final double range = (max - min) > 0 ? (max - min) : 1.0;

        Canvas canvas = new Canvas(560, 560);
        Label hover = new Label("Hover a cell to read its value.");
        hover.getStyleClass().add("text-muted");
        final Color textColor = style.getTextColor();

        Runnable redraw = () -> {
            double w = canvas.getWidth();
            double h = canvas.getHeight();
            GraphicsContext g = canvas.getGraphicsContext2D();
            g.setFill(style.getBackgroundColor());
            g.fillRect(0, 0, w, h);
            if (nRows == 0 || nCols == 0) {
                return;
            }
            // The label column gets about 7 px per character of the longest row label, and at most
            // 120 px. A 10-character label gives 70 px.
            double labelW = Math.min(120, Math.max(0, maxLabelLength(rowLabels) * 7.0));
            if (nRows > 40) {
                labelW = 0;             // too many rows: omit row labels
            }
            // The mouse handler repeats this formula, so any change here must be mirrored there.
            double cellW = (w - labelW) / nCols;
            // the label width is also kept free along the bottom
            double cellH = (h - labelW) / nRows;
            for (int i = 0; i < nRows; i++) {
                for (int j = 0; j < nCols; j++) {
                    g.setFill(valueToColor(data[i][j], min0, range, diverging));
                    // Sizes are rounded up so neighbouring cells at fractional positions overlap
                    // instead of leaving hairline gaps.
                    g.fillRect(labelW + j * cellW, i * cellH, Math.ceil(cellW), Math.ceil(cellH));
                }
            }
            if (labelW > 0) {
                g.setFill(textColor);
                // The font is at most 11 px and shrinks to 80% of the cell height for dense
                // matrices. The text baseline sits at 70% of each row.
                g.setFont(Font.font(Math.min(11, cellH * 0.8)));
                for (int i = 0; i < nRows; i++) {
                    g.fillText(truncateLabel(rowLabels[i]), 2, i * cellH + cellH * 0.7);
                }
            }
        };

        canvas.setOnMouseMoved(e -> {
            if (nRows == 0 || nCols == 0) {
                return;
            }
            double w = canvas.getWidth();
            double h = canvas.getHeight();
            // This must match redraw's label width exactly, or the hovered cell would not be the
            // one drawn under the pointer.
            double labelWv = nRows > 40 ? 0 : Math.min(120, Math.max(0, maxLabelLength(rowLabels) * 7.0));
            double cellW = (w - labelWv) / nCols;
            double cellH = (h - labelWv) / nRows;
            // floor keeps positions left of the grid, in the label column, negative so the bounds
            // check rejects them. Outside the grid, the last readout stays.
            int col = (int) Math.floor((e.getX() - labelWv) / cellW);
            int row = (int) (e.getY() / cellH);
            if (row >= 0 && row < nRows && col >= 0 && col < nCols) {
                hover.setText(String.format(Locale.US, "%s × %s : %s = %.3f",
                        rowLabels[row], colLabels[col], title, data[row][col]));
            }
        });

        Region legend = createColorLegend(title, min0, max, diverging, style);
        VBox plotBox = new VBox(4, canvas, legend);
        Node exportBar = FigureExport.createExportBar(plotBox,
                title == null ? "Heatmap" : title,
                () -> buildDataTable(data, rowLabels, colLabels, title));

        VBox root = new VBox(8, exportBar, plotBox, hover);
        root.setFillWidth(true);
        plotBox.setFillWidth(true);

        // Redraw when the available space changes.
        canvas.widthProperty().bind(root.widthProperty().subtract(8));
        // The width is bound to the root width minus 8. Each width or height change repaints the
        // whole canvas.
        canvas.widthProperty().addListener((obs, o, n) -> redraw.run());
        canvas.heightProperty().addListener((obs, o, n) -> redraw.run());
        // Initial height grows with the row count, between 240 and 560.
        canvas.setHeight(Math.min(560, Math.max(240, nRows * 14)));
        VBox.setVgrow(canvas, Priority.ALWAYS);
        redraw.run();

        return root;
    }

    /**
     * Paints 240 one-pixel columns. Dividing by 239 makes the last column hit max exactly. The end
     * labels show min and max to two decimals.
     */
    private static Region createColorLegend(String title, double min, double max, boolean diverging, PlotStyle style) {
        Canvas bar = new Canvas(240, 16);
        GraphicsContext g = bar.getGraphicsContext2D();
        for (int x = 0; x < 240; x++) {
            double v = min + (max - min) * (x / 239.0);
            g.setFill(valueToColor(v, min, (max - min) > 0 ? (max - min) : 1.0, diverging));
            g.fillRect(x, 0, 1, 16);
        }
        Label minLabel = new Label(String.format(Locale.US, "%.2f", min));
        Label maxLabel = new Label(String.format(Locale.US, "%.2f  %s", max, title));
        minLabel.getStyleClass().add("text-muted");
        maxLabel.getStyleClass().add("text-muted");
        HBox box = new HBox(8, minLabel, bar, maxLabel);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private static Color valueToColor(double v, double min, double range, boolean diverging) {
        // t is clamped to [0, 1], so values outside the scale get the end colors.
        double t = Math.max(0, Math.min(1, (v - min) / range));
        if (diverging) {
            if (t < 0.5) {
                // blue → white
                double f = t / 0.5;
                // Diverging example: t = 0.25 gives f = 0.5, the light blue (0.5, 0.5, 1). t =
                // 0.75 gives (1, 0.5, 0.5), a light red.
                return Color.color(f, f, 1.0);
            }
            // white → red
            double f = (t - 0.5) / 0.5;
            return Color.color(1.0, 1.0 - f, 1.0 - f);
        }
        // sequential: white → red
        return Color.color(1.0, 1.0 - t, 1.0 - t);
    }

    /** Build the displayed matrix as a {@link Table} for CSV/Excel export. */
    static Table buildDataTable(double[][] data, String[] rowLabels, String[] colLabels, String title) {
        // The first header cell holds the title, or "" if it is null. Missing or null column and
        // row labels fall back to "C1", "C2"… and "R1", "R2"…, counted from 1.
        int nCols = data.length == 0 ? 0 : data[0].length;
        String[] headers = new String[nCols + 1];
        headers[0] = title == null ? "" : title;
        for (int j = 0; j < nCols; j++) {
            headers[j + 1] = (colLabels != null && j < colLabels.length && colLabels[j] != null)
                    ? colLabels[j] : "C" + (j + 1);
        }
        Table t = new Table("Heatmap", headers);
        for (int i = 0; i < data.length; i++) {
            Object[] row = new Object[nCols + 1];
            row[0] = (rowLabels != null && i < rowLabels.length && rowLabels[i] != null)
                    ? rowLabels[i] : "R" + (i + 1);
            for (int j = 0; j < nCols; j++) {
                row[j + 1] = data[i][j];
            }
            t.addRow(row);
        }
        return t;
    }

    private static double maxAbs(double[][] data) {
        double m = 0;
        for (double[] row : data) {
            for (double v : row) {
                if (Double.isFinite(v)) {
                    m = Math.max(m, Math.abs(v));
                }
            }
        }
        // With no nonzero finite value, the diverging scale falls back to [-1, 1].
        return m == 0 ? 1.0 : m;
    }

    private static double maxValue(double[][] data) {
        double m = Double.NEGATIVE_INFINITY;
        for (double[] row : data) {
            for (double v : row) {
                if (Double.isFinite(v)) {
                    m = Math.max(m, v);
                }
            }
        }
        // With no finite value, max falls back to 1.0 and minValue to 0.0, giving a [0, 1] scale.
        return m == Double.NEGATIVE_INFINITY ? 1.0 : m;
    }

    private static double minValue(double[][] data) {
        double m = Double.POSITIVE_INFINITY;
        for (double[] row : data) {
            for (double v : row) {
                if (Double.isFinite(v)) {
                    m = Math.min(m, v);
                }
            }
        }
        return m == Double.POSITIVE_INFINITY ? 0.0 : m;
    }

    private static int maxLabelLength(String[] labels) {
        int m = 0;
        for (String s : labels) {
            if (s != null) {
                // Lengths are capped at 16, the longest text truncateLabel can return.
                m = Math.max(m, Math.min(16, s.length()));
            }
        }
        return m;
    }

    private static String truncateLabel(String s) {
        if (s == null) {
            return "";
        }
        // Labels over 16 characters become the first 15 plus an ellipsis, 16 characters in all.
        return s.length() > 16 ? s.substring(0, 15) + "…" : s;
    }
}
