/*
 * Builds a JavaFX card that previews one table column in three switchable views: a histogram or
 * value-frequency bar chart, a canvas violin plot with an inner box plot, and a bar chart of the
 * table's target-column class counts. showColumn rebuilds all three nodes into the views array,
 * and selectTab puts the node for the current index into previewPane and moves the "tab-active"
 * style class. Views are built up front, so switching tabs only swaps existing nodes. The builders
 * share the numeric-detection, parsing and counting helpers, which skip cells that
 * DataTable.isMissing reports.
 */
package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnStats;
import de.daltatec.chemlab.data.ColumnType;
import de.daltatec.chemlab.data.DataTable;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public final class ColumnPreview extends VBox {

    /**
     * Fill, outline and label colours used only by the violin drawing.
     */
    private static final Color fillLight   = Color.web("#C7D2FE");
    private static final Color accentColor = Color.web("#4F46E5");
    private static final Color mutedColor  = Color.web("#64748B");

    /**
     * Its length sizes tabLabels and views, and its order must match the indices showColumn fills:
     * 0 distribution, 1 violin, 2 class balance.
     */
    private static final String[] tabTitles = { "Histogram", "Violin", "Class balance" };

    private final Label[] tabLabels = new Label[tabTitles.length];
    private final StackPane previewPane = new StackPane();
    private final Node[] views = new Node[tabTitles.length];
    /**
     * Kept across showColumn calls so a new column opens on the tab the user last chose.
     */
    private int selectedTab = 0;

    public ColumnPreview() {
        getStyleClass().add("card");
        setSpacing(10);

        Label heading = new Label("Preview");
        heading.getStyleClass().add("card-title");

        HBox tabBar = new HBox();
        tabBar.getStyleClass().add("tab-bar");
        for (int i = 0; i < tabTitles.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            final int tab = i;
            Label lbl = new Label(tabTitles[i]);
            lbl.getStyleClass().add("tab");
            lbl.setOnMouseClicked(e -> selectTab(tab));
            tabLabels[i] = lbl;
            tabBar.getChildren().add(lbl);
        }

        previewPane.setAlignment(Pos.TOP_LEFT);
        previewPane.setMinHeight(280);
        VBox.setVgrow(previewPane, Priority.ALWAYS);

        getChildren().addAll(heading, tabBar, previewPane);

        // Start with a sensible placeholder on every tab; showColumn replaces them all.
        for (int i = 0; i < views.length; i++) {
            // Every slot gets a note so the first selectTab has a real node to show.
            views[i] = createNote("Select a column to preview its distribution.");
        }
        // Marks the first tab active and shows its placeholder.
        selectTab(0);
    }

    /** Build all three views for the given column and re-show the current tab. */
    public void showColumn(DataTable table, ColumnInfo col) {
        // A null table or column yields notes instead of charts; the class-balance view ignores
        // col and uses the table's target column.
        views[0] = buildDistribution(table, col);
        views[1] = buildViolinPreview(table, col);
        views[2] = buildClassBalance(table);
        // Re-selecting the current index is what replaces the old node in previewPane; without it
        // the previous column's view would stay visible.
        selectTab(selectedTab);
    }

    // -------------------------------------------------------------------------
    // Tab handling
    // -------------------------------------------------------------------------

    private void selectTab(int index) {
        // Clamps out-of-range indices, e.g. 5 becomes 2 and -1 becomes 0.
        selectedTab = Math.max(0, Math.min(views.length - 1, index));
        for (int i = 0; i < tabLabels.length; i++) {
            // Clearing every label first leaves the active class on exactly the selected one.
            tabLabels[i].getStyleClass().remove("tab-active");
        }
        tabLabels[selectedTab].getStyleClass().add("tab-active");
        Node view = views[selectedTab];
        // setAll replaces the pane's children; a null slot falls back to a "No data." note.
        previewPane.getChildren().setAll(view != null ? view : createNote("No data."));
    }

    // -------------------------------------------------------------------------
    // Tab 1 — Distribution (histogram for numeric, frequency chart for text)
    // -------------------------------------------------------------------------

    private Node buildDistribution(DataTable table, ColumnInfo col) {
        if (table == null || col == null) {
            return createNote("Select a column to preview its distribution.");
        }
        if (isNumericColumn(col)) {
            double[] nums = parseNumbers(table, col);
            if (nums.length == 0) return createNote("No numeric values to plot.");
            return buildHistogram(nums, col.name);
        }
        // Text / categorical column
        Map<String, Integer> counts = countValues(table, col);
        // When each category appears once (for example an ID column) every bar would have height
        // 1, so a note is shown; an empty map passes through to buildFrequencyChart, which returns
        // its own note.
        if (!counts.isEmpty() && counts.values().stream().allMatch(v -> v == 1)) {
            return createNote("Every value occurs exactly once — nothing to plot");
        }
        return buildFrequencyChart(counts, col.name, "Value");
    }

    /**
     * Expects a non-empty array, which buildDistribution guarantees before calling.
     */
    private static Node buildHistogram(double[] nums, String colName) {
        int n = nums.length;
        double min = nums[0], max = nums[0];
        for (double v : nums) { if (v < min) min = v; if (v > max) max = v; }

        // Equal min and max would make step zero, so a single bar carrying the full count is drawn
        // instead.
        if (min == max) {
            return buildSingleValueHistogram(n, formatNumber(min), colName);
        }

        // At most 12 bins and never more than there are values, e.g. 5 values give 5 bins and 100
        // values give 12.
        int bins = Math.max(1, Math.min(12, n));
        double step = (max - min) / bins;
        int[] counts = new int[bins];
        for (double v : nums) {
            // The maximum lands exactly at index bins, e.g. min 0, max 12, 12 bins, step 1: v = 12
            // gives b = 12, clamped into the last bin.
            int b = (int) ((v - min) / step);
            if (b < 0) b = 0;
            if (b >= bins) b = bins - 1;
            counts[b]++;
        }

        BarChart<String, Number> chart = createBarChart("Count");
        chart.setTitle("Histogram — " + colName);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        for (int b = 0; b < bins; b++) {
            double lo = min + b * step;
            // The last bin's upper edge uses max directly, so floating error in lo + step cannot
            // shift the final label.
            double hi = (b == bins - 1) ? max : lo + step;
            String label = formatNumber(lo) + "–" + formatNumber(hi);
            series.getData().add(new XYChart.Data<>(label, counts[b]));
        }
        chart.getData().add(series);
        chart.getXAxis().setTickLabelRotation(-45);
        return chart;
    }

    /**
     * One bar, labelled with the formatted constant value, whose height is the number of values.
     */
    private static Node buildSingleValueHistogram(int n, String value, String colName) {
        BarChart<String, Number> chart = createBarChart("Count");
        chart.setTitle("Histogram — " + colName);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.getData().add(new XYChart.Data<>(value, n));
        chart.getData().add(series);
        return chart;
    }

    // -------------------------------------------------------------------------
    // Tab 2 — Violin (numeric columns)
    // -------------------------------------------------------------------------

    private Node buildViolinPreview(DataTable table, ColumnInfo col) {
        if (table == null || col == null) {
            return createNote("Select a column to preview its distribution.");
        }
        if (!isNumericColumn(col)) {
            return createNote("Violin plot applies to numeric columns only.");
        }
        double[] values = parseNumbers(table, col);
        if (values.length == 0) {
            return createNote("No numeric values to plot.");
        }

        // quantile needs ascending order, and the sorted copy also provides min and max as its
        // ends.
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        double min = sorted[0];
        double max = sorted[sorted.length - 1];
        double q1 = quantile(sorted, 0.25);
        double median = quantile(sorted, 0.50);
        double q3 = quantile(sorted, 0.75);
        // Falls back to NaN when the column has no stats; drawViolin then derives the bandwidth
        // from the range.
        double sigma = col.stats != null ? col.stats.stdDev : Double.NaN;

        Canvas canvas = new Canvas(300, 240);
        drawViolin(canvas, sorted, min, q1, median, q3, max, sigma);

        // The placeholders receive strings that formatNumber has already rendered with US
        // formatting.
        Label stats = new Label(String.format(Locale.US, "min %s   Q1 %s   median %s   Q3 %s   max %s",
                formatNumber(min), formatNumber(q1), formatNumber(median), formatNumber(q3), formatNumber(max)));
        stats.getStyleClass().add("text-muted");

        Label title = new Label("Violin — " + col.name);
        title.getStyleClass().add("card-subtitle");

        VBox box = new VBox(8, title, canvas, stats);
        box.setAlignment(Pos.TOP_LEFT);
        return box;
    }

    /** Render a symmetric KDE “violin” with a boxplot in the middle (min at bottom, max at top). */
    private static void drawViolin(Canvas canvas, double[] sorted,
                                   double min, double q1, double median, double q3, double max,
                                   double sigma) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        gc.clearRect(0, 0, w, h);

        // 14 px margins top and bottom; maxHalf caps each half of the violin at 32% of the width,
        // 96 px on the 300 px canvas.
        double top = 14, bottom = h - 14;
        double plotH = bottom - top;
        double centerX = w / 2.0;
        double maxHalf = w * 0.32;

        double range = max - min;
        // With zero range, the y mapping below would divide by zero, so a short horizontal line
        // and a "constant =" label are drawn instead.
        if (range <= 0) {
            // Constant column — degenerate spike.
            gc.setStroke(accentColor);
            gc.setLineWidth(2);
            gc.strokeLine(centerX - 30, (top + bottom) / 2.0, centerX + 30, (top + bottom) / 2.0);
            gc.setFill(mutedColor);
            gc.setFont(Font.font("Inter", 10));
            gc.fillText("constant = " + formatNumber(min), centerX - 34, (top + bottom) / 2.0 - 6);
            return;
        }

        int n = sorted.length;
        // Uses the rule-of-thumb Gaussian bandwidth 1.06·σ·n^(-1/5), e.g. σ = 2, n = 32 gives
        // 1.06·2·0.5 = 1.06; without a usable σ it falls back to one eighth of the range.
        double bandwidth = (Double.isNaN(sigma) || sigma <= 0)
                ? range / 8.0
                : 1.06 * sigma * Math.pow(n, -0.2);
        // Keeps the kernel's divisor positive when the formula yields zero or less.
        if (bandwidth <= 0) bandwidth = range / 8.0;

        // 65 evaluation points spaced evenly from min to max inclusive; i = 32 is the midpoint.
        int steps = 64;
        double[] yVals = new double[steps + 1];
        double[] density = new double[steps + 1];
        double maxDensity = 0;
        // The Gaussian normaliser has no visible effect here, because each density is later
        // divided by maxDensity; only the relative shape matters.
        double norm = 1.0 / (n * bandwidth * Math.sqrt(2 * Math.PI));
        for (int i = 0; i <= steps; i++) {
            double y = min + (range * i / steps);
            double sum = 0;
            for (double v : sorted) {
                double u = (y - v) / bandwidth;
                sum += Math.exp(-0.5 * u * u);
            }
            density[i] = sum * norm;
            // Flip Y so larger values are drawn further up.
            yVals[i] = bottom - ((y - min) / range) * plotH;
            if (density[i] > maxDensity) maxDensity = density[i];
        }
        // Guards the division below if every kernel term underflows to zero.
        if (maxDensity <= 0) maxDensity = 1.0;

        // Left half then mirrored right half
        double[] xs = new double[(steps + 1) * 2];
        double[] ys = new double[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            double half = (density[i] / maxDensity) * maxHalf;
            xs[i] = centerX + half;
            ys[i] = yVals[i];
            xs[(steps + 1) * 2 - 1 - i] = centerX - half;
            ys[(steps + 1) * 2 - 1 - i] = yVals[i];
        }
        gc.setFill(fillLight);
        gc.fillPolygon(xs, ys, (steps + 1) * 2);
        gc.setStroke(accentColor);
        gc.setLineWidth(1.5);
        gc.strokePolygon(xs, ys, (steps + 1) * 2);

        // Inner boxplot: Q1–Q3 box with a white median tick.
        double yQ1 = bottom - ((q1 - min) / range) * plotH;
        double yQ3 = bottom - ((q3 - min) / range) * plotH;
        double yMed = bottom - ((median - min) / range) * plotH;
        gc.setFill(Color.web("#334155"));
        gc.fillRect(centerX - 5, yQ3, 10, Math.max(1.0, yQ1 - yQ3));
        gc.setStroke(Color.WHITE);
        gc.setLineWidth(2);
        gc.strokeLine(centerX - 5, yMed, centerX + 5, yMed);

        // Tick labels for min / median / max
        gc.setFill(mutedColor);
        gc.setFont(Font.font("Inter", 10));
        // Labels sit just past the widest possible extent of the violin so they never overlap the
        // shape.
        gc.fillText(formatNumber(max), centerX + maxHalf + 6, top + 8);
        gc.fillText(formatNumber(median), centerX + maxHalf + 6, yMed + 3);
        gc.fillText(formatNumber(min), centerX + maxHalf + 6, bottom);
    }

    // -------------------------------------------------------------------------
    // Tab 3 — Class balance
    // -------------------------------------------------------------------------

    private Node buildClassBalance(DataTable table) {
        // Depends only on the table's target column, not on the column passed to showColumn.
        if (table == null) return createNote("No data loaded.");
        ColumnInfo targetCol = table.targetColumn();
        if (targetCol == null) return createNote("No target / class column assigned.");
        return buildFrequencyChart(countValues(table, targetCol), targetCol.name, "Class");
    }

    private static Node buildFrequencyChart(Map<String, Integer> counts, String colName, String kind) {
        if (counts == null || counts.isEmpty()) {
            return createNote("No values to plot.");
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Descending by count; List.sort is stable, so ties keep the map's iteration order.
        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // Caps the chart at 15 bars and notes the cut in the title, e.g. "(top 15 of 40)".
        int max = Math.min(15, entries.size());

        String title = kind + " frequency — " + colName;
        if (max < entries.size()) {
            title += " (top " + max + " of " + entries.size() + ")";
        }

        BarChart<String, Number> chart = createBarChart("Count");
        chart.setTitle(title);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        for (int i = 0; i < max; i++) {
            Map.Entry<String, Integer> e = entries.get(i);
            series.getData().add(new XYChart.Data<>(e.getKey(), e.getValue()));
        }
        chart.getData().add(series);

        // Rotates the category labels once there are more than 6 bars.
        if (max > 6) {
            chart.getXAxis().setTickLabelRotation(-45);
        }
        return chart;
    }

    // -------------------------------------------------------------------------
    // Chart helpers
    // -------------------------------------------------------------------------

    private static BarChart<String, Number> createBarChart(String yLabel) {
        // Shared setup for every bar chart here: single unlabeled series, so no legend, animation
        // off, tight gaps, and the chart grows vertically inside a VBox.
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        PlotStyler.applyLocaleTickFormatter(yAxis);
        yAxis.setLabel(yLabel);
        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        chart.setPrefHeight(260);
        chart.setCategoryGap(2);
        chart.setBarGap(1);
        VBox.setVgrow(chart, Priority.ALWAYS);
        return chart;
    }

    // -------------------------------------------------------------------------
    // Numeric / counting utilities
    // -------------------------------------------------------------------------

    private static boolean isNumericColumn(ColumnInfo col) {
        // An explicit column type decides; stats.numeric is consulted only when the type is null.
        if (col.type != null) {
            return col.type == ColumnType.NUMERIC;
        }
        return col.stats != null && col.stats.numeric;
    }

    private static double[] parseNumbers(DataTable table, ColumnInfo col) {
        // Fills nums compactly and trims it with copyOf, dropping missing and unparseable cells,
        // e.g. ["1", " 2.5", "x"] gives [1.0, 2.5].
        String[] raw = table.columnValues(col.index);
        double[] nums = new double[raw.length];
        int count = 0;
        for (String s : raw) {
            if (DataTable.isMissing(s)) continue;
            try {
                nums[count] = Double.parseDouble(s.trim());
                count++;
            } catch (NumberFormatException ignored) {
            }
        }
        return Arrays.copyOf(nums, count);
    }

    /** Category counts, preferring the precomputed map from the column stats when available. */
    private static Map<String, Integer> countValues(DataTable table, ColumnInfo col) {
        ColumnStats stats = col.stats;
        Map<String, Integer> existing = stats == null ? null : stats.categoryCounts();
        // A non-empty precomputed map is returned as is; otherwise the column is counted here,
        // with values trimmed so " a" and "a" merge and first-seen order kept by LinkedHashMap.
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String raw : table.columnValues(col.index)) {
            if (DataTable.isMissing(raw)) continue;
            counts.merge(raw.trim(), 1, Integer::sum);
        }
        return counts;
    }

    /** Quantile by linear interpolation over an already sorted array. */
    private static double quantile(double[] sorted, double q) {
        // For [1, 2, 4, 8] and q = 0.25, pos = 0.75, lo = 0, hi = 1, giving 1 + 1·0.75 = 1.75; the
        // median gives pos 1.5 and 2 + 2·0.5 = 3.
        int n = sorted.length;
        if (n == 0) return Double.NaN;
        if (n == 1) return sorted[0];
        double pos = q * (n - 1);
        int lo = (int) Math.floor(pos);
        int hi = (int) Math.ceil(pos);
        return sorted[lo] + (sorted[hi] - sorted[lo]) * (pos - lo);
    }

    private static String formatNumber(double v) {
        // Whole numbers below 1e15 in magnitude print without decimals ("3"), within the range
        // where the long cast is exact; everything else, including NaN, uses two decimals, e.g.
        // 2.5 becomes "2.50".
        return v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15
                ? Long.toString((long) v)
                : String.format(Locale.US, "%.2f", v);
    }

    /**
     * Muted 13 pt label used for every placeholder and empty-data message.
     */
    private static Label createNote(String text) {
        Label note = new Label(text);
        note.getStyleClass().add("text-muted");
        note.setFont(Font.font("Inter", FontWeight.NORMAL, 13));
        return note;
    }
}
