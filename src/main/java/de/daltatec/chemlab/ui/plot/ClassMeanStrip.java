package de.daltatec.chemlab.ui.plot;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Strip of colored tiles shown to the right of a horizontal bar chart: one row per category,
 * one tile per group, colored by the z-score of the group's mean.
 *
 * <p>The rows are kept vertically aligned with the chart's {@link CategoryAxis} by requesting
 * a new layout whenever the axis height, the axis {@link CategoryAxis#layoutYProperty() layout Y}
 * or the chart's layout bounds change.</p>
 */
public final class ClassMeanStrip extends Region {

    /**
     * Wraps {@code chart} together with a mean-value strip on its right-hand side.
     *
     * @param chart      the bar chart to extend
     * @param groups     class/group names (determines the number of columns)
     * @param cats       category names (one per bar)
     * @param means      mapping from category to raw mean value per group
     * @param zScores    mapping from category to z-score per group
     * @param yLabel     optional text appended to the legend's reading hint
     * @param ps         plot style (used for text color and dark-mode detection)
     * @return a node containing {@code chart} with the strip to its right, followed by a legend
     */
    public static Node create(final BarChart<Number, String> chart,
                               final List<String> groups,
                               final List<String> cats,
                               final Map<String, double[]> means,
                               final Map<String, double[]> zScores,
                               final String yLabel,
                               final PlotStyle ps) {
        // The chart's y axis must be a CategoryAxis, because the strip casts it to one to line up
        // its rows.
        ClassMeanStrip strip = new ClassMeanStrip(chart, groups, cats, means, zScores, ps);
        // The chart takes all spare width, while the strip keeps the fixed width set in its
        // constructor.
        HBox.setHgrow(chart, Priority.ALWAYS);
        HBox row = new HBox(0, chart, strip);
        row.setAlignment(Pos.TOP_LEFT);
        VBox container = new VBox(4, row, buildLegend(groups, yLabel, ps));
        container.setFillWidth(true);
        return container;
    }

    /**
     * Builds the legend shown beneath the strip: a mapping of the numbered column headers
     * back to group names, plus a short reading hint with a small color gradient sample.
     */
    private static Node buildLegend(final List<String> groups, final String yLabel, final PlotStyle ps) {
        javafx.scene.paint.Color textColor = ps != null ? ps.getTextColor() : javafx.scene.paint.Color.web("#1F2937");
        boolean dark = ps != null && ps.isDark();

        Label mapLabel = new Label("Class means: " + buildMapping(groups));
        mapLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: " + toHex(textColor) + ";");
        mapLabel.setWrapText(true);

        // Small color gradient sample (blue to red, interpolated like the strip tiles).
        HBox gradient = new HBox(0);
        // The 2.0001 bound keeps the +2 end from dropping out through rounding; 0.5 steps give
        // nine swatches from -2 to +2.
        for (double z = -2.0; z <= 2.0001; z += 0.5) {
            Rectangle r = new Rectangle(10, 10, heatColor(z, dark));
            gradient.getChildren().add(r);
        }
        Label lowLabel = new Label("lower");
        lowLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: " + toHex(textColor) + ";");
        Label highLabel = new Label("higher than the variable's average"
                + (yLabel == null || yLabel.isBlank() ? "" : " (" + yLabel + ")"));
        highLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: " + toHex(textColor) + ";");
        highLabel.setWrapText(true);
        HBox gradientRow = new HBox(6, lowLabel, gradient, highLabel);
        gradientRow.setAlignment(Pos.CENTER_LEFT);

        VBox legend = new VBox(2, mapLabel, gradientRow);
        legend.setPadding(new Insets(0, 8, 0, 8));
        return legend;
    }

    /**
     * Numbering starts at 1 to match the column header labels. An empty list gives an empty
     * string.
     */
    private static String buildMapping(final List<String> groups) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) {
                sb.append("   ");
            }
            sb.append(i + 1).append(" = ").append(groups.get(i));
        }
        return sb.toString();
    }

    /**
     * Builds the per-category, per-group mean and z-score maps for the given numeric columns.
     *
     * @param ds       the dataset
     * @param groups   group names, in column order
     * @param cols     column indices of the numeric variables
     * @param catNames one category name per entry in {@code cols}
     * @return {@code [means, zScores]}, each mapping category name to one value per group
     */
    public static Map<String, double[]>[] computeStats(final Dataset ds,
                                                       final List<String> groups,
                                                       final int[] cols,
                                                       final String[] catNames) {
        // The overall mean and SD use every row, labelled or not. A group's z is (group mean -
        // overall mean) / SD. Example: values 1, 2, 3 give mean 2 and SD 1, so a group whose mean
        // is 3 gets z = +1.
        @SuppressWarnings("unchecked")
        Map<String, double[]>[] result = new Map[]{new LinkedHashMap<>(), new LinkedHashMap<>()};
        double[][] X = ds.getValues();
        String[] labels = ds.getLabels();
        int n = X.length;
        for (int c = 0; c < cols.length; c++) {
            int col = cols[c];
            double mu = 0;
            for (double[] row : X) mu += row[col];
            mu /= n;
            double var = 0;
            for (double[] row : X) var += (row[col] - mu) * (row[col] - mu);
            // Sample standard deviation (n - 1). A single row gives 0, which makes every z in the
            // column NaN.
            double sigma = n > 1 ? Math.sqrt(var / (n - 1)) : 0.0;

            double[] gMeans = new double[groups.size()];
            double[] gZ = new double[groups.size()];
            for (int gi = 0; gi < groups.size(); gi++) {
                double sum = 0;
                int cnt = 0;
                for (int i = 0; i < n; i++) {
                    if (labels != null && groups.get(gi).equals(labels[i])) {
                        sum += X[i][col];
                        cnt++;
                    }
                }
                gMeans[gi] = cnt > 0 ? sum / cnt : Double.NaN;
                // Near-constant columns and groups with no rows get NaN, which heatColor draws as
                // the neutral tone.
                gZ[gi] = (sigma > 1e-12 && cnt > 0) ? (gMeans[gi] - mu) / sigma : Double.NaN;
            }
            // catNames is matched to cols by index. A repeated name replaces the earlier entry but
            // keeps its first insertion position.
            result[0].put(catNames[c], gMeans);
            result[1].put(catNames[c], gZ);
        }
        return result;
    }

    /**
     * Maps a z-score to a color running from a neutral tone toward blue (below the mean)
     * or red (above the mean). Clamped at +/-2 standard deviations.
     */
    static Color heatColor(final double z, final boolean dark) {
        Color neutral = dark ? Color.web("#334155") : Color.web("#F1F5F9");
        // NaN and infinite z, such as missing groups or constant columns, stay neutral.
        if (!Double.isFinite(z)) {
            return neutral;
        }
        // t = z / 2 clamped to [-1, 1]. For example, z = 1 lands halfway to red and z = -3 is full
        // blue.
        double t = Math.max(-1.0, Math.min(1.0, z / 2.0));
        if (t >= 0) {
            return neutral.interpolate(Color.web("#DC2626"), t);
        }
        return neutral.interpolate(Color.web("#2563EB"), -t);
    }

    private static String toHex(final javafx.scene.paint.Color c) {
        // Channels run from 0 to 1 and are scaled to 0-255. Opacity is dropped. Locale.ROOT keeps
        // the hex digits ASCII.
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
    }

    private final CategoryAxis yAxis;
    private final List<String> cats;
    /** For each category row: one colored {@link Rectangle} per group column. */
    private final List<Rectangle[]> tiles = new ArrayList<>();
    private final List<Label> columnHeaders = new ArrayList<>();

    private ClassMeanStrip(final BarChart<Number, String> chart,
                           final List<String> groups,
                           final List<String> cats,
                           final Map<String, double[]> means,
                           final Map<String, double[]> zScores,
                           final PlotStyle ps) {
        this.yAxis = (CategoryAxis) chart.getYAxis();
        this.cats = cats;

        javafx.scene.paint.Color textColor = ps != null ? ps.getTextColor() : javafx.scene.paint.Color.web("#1F2937");
        boolean dark = ps != null && ps.isDark();

        // Compact numeric column headers, one per group. The matching class names are
        // explained in the legend beneath the plot and in each header's tooltip.
        for (int i = 0; i < groups.size(); i++) {
            Label num = new Label(String.valueOf(i + 1));
            num.setStyle("-fx-font-size: 10px; -fx-font-weight: bold; -fx-text-fill: " + toHex(textColor) + ";");
            num.setTooltip(new Tooltip(groups.get(i)));
            columnHeaders.add(num);
            getChildren().add(num);
        }

        int cellPx = 16; // fixed color-square edge length
        // Above 600 tiles no per-tile tooltip is installed; the tiles still show their colours.
        boolean tooltipsEnabled = cats.size() * groups.size() <= 600;
        for (String cat : cats) {
            double[] z = zScores.get(cat);
            double[] m = means.get(cat);
            Rectangle[] rowTiles = new Rectangle[groups.size()];
            for (int gi = 0; gi < groups.size(); gi++) {
                // A category missing from the map, or an array shorter than the group list, gives
                // NaN and so a neutral tile.
                double zv = (z != null && gi < z.length) ? z[gi] : Double.NaN;
                Rectangle rect = new Rectangle(cellPx, cellPx, heatColor(zv, dark));
                rect.setStroke(dark ? javafx.scene.paint.Color.web("#475569") : javafx.scene.paint.Color.web("#CBD5E1"));
                rect.setStrokeWidth(0.5);
                // Four significant digits with a '.' decimal point; the en dash marks a missing
                // mean.
                String meanText = (m != null && gi < m.length) ? String.format(Locale.US, "%.4g", m[gi]) : "\u2013";
                if (tooltipsEnabled) {
                    String tip = cat + " \u2014 " + groups.get(gi) + ": mean " + meanText
                            + (Double.isFinite(zv) ? String.format(Locale.US, " (%+.2f SD from the variable's average)", zv) : "");
                    Tooltip.install(rect, new Tooltip(tip));
                }
                rowTiles[gi] = rect;
                getChildren().add(rect);
            }
            tiles.add(rowTiles);
        }

        // The 3 px gap and 6 px side margins must match layoutChildren. For 3 groups: 12 + 3 * 19
        // - 3 = 66 px, which is the last tile's right edge (6 + 2 * 19 + 16) plus 6.
        double cellStep = cellPx + 3;
        double stripWidth = 12 + groups.size() * cellStep - 3;
        setMinWidth(stripWidth);
        setPrefWidth(stripWidth);
        setMaxWidth(stripWidth);

        // Any of these changes moves the category ticks, so the tiles have to be placed again.
        yAxis.heightProperty().addListener((obs, o, n) -> requestLayout());
        yAxis.layoutYProperty().addListener((obs, o, n) -> requestLayout());
        chart.layoutBoundsProperty().addListener((obs, o, n) -> requestLayout());
    }

    @Override
    protected void layoutChildren() {
        double catSpacing = Double.NaN;
        try {
            // If the axis throws, spacing stays NaN and the cell falls back to 16 px.
            catSpacing = yAxis.getCategorySpacing();
        } catch (RuntimeException ignored) {
        }
        // Cell height is 80% of the category spacing, capped at 16. For example, a spacing of 10
        // gives 8 px tiles.
        double cell = Double.isFinite(catSpacing) && catSpacing > 0 ? Math.min(16, catSpacing * 0.8) : 16;
        // Must equal cellPx + 3 from the constructor, or the columns overrun the fixed strip
        // width.
        double cellStep = 19;
        double columnHeaderY = Double.POSITIVE_INFINITY;

        for (int row = 0; row < cats.size(); row++) {
            // Axis coordinates are mapped through the scene into this region's coordinates. A
            // non-finite position hides the whole row.
            double localY = yAxis.getDisplayPosition(cats.get(row));
            Point2D s = Double.isFinite(localY) ? yAxis.localToScene(0, localY) : null;
            Point2D p = s != null ? sceneToLocal(s) : null;
            Rectangle[] rowTiles = tiles.get(row);
            for (int column = 0; column < rowTiles.length; column++) {
                Rectangle tile = rowTiles[column];
                if (p == null) {
                    tile.setVisible(false);
                } else {
                    tile.setVisible(true);
                    tile.setHeight(cell);
                    tile.setWidth(16);
                    // Centres the tile vertically on the category tick.
                    tile.relocate(6 + column * cellStep, p.getY() - cell / 2.0);
                }
            }
            // Tracks the top edge of the highest visible row so the headers can sit above it.
            if (p != null) columnHeaderY = Math.min(columnHeaderY, p.getY() - cell / 2.0);
        }

        // Headers go 16 px above the top row, clamped at 0. With no visible rows they sit at the
        // top.
        double headerY = Double.isFinite(columnHeaderY) ? Math.max(0, columnHeaderY - 16) : 0;
        for (int column = 0; column < columnHeaders.size(); column++) {
            Label numberLabel = columnHeaders.get(column);
            numberLabel.autosize();
            // Centres each number over its 16 px column.
            numberLabel.relocate(6 + column * cellStep + (16 - numberLabel.getWidth()) / 2.0,
                    headerY);
        }
    }
}
