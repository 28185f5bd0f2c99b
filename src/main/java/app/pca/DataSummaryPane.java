/*
 * Renders two independent blocks into fixed VBoxes: showOverview fills the overview from a
 * DataTable, and showColumnStats fills the statistics from one ColumnInfo. Each call clears its
 * box and rebuilds it, so old content never accumulates, and a null argument resets the box to its
 * placeholder note. Almost everything is read from each column's precomputed ColumnStats; only the
 * target histogram re-reads raw cell values through numericValues. The visibility setters collapse
 * a block without touching its content.
 */
package app.pca;

import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnRole;
import de.daltatec.chemlab.data.ColumnStats;
import de.daltatec.chemlab.data.ColumnType;
import de.daltatec.chemlab.data.DataTable;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Quick-glance data summary: an overview block (table overview, class or target
 * distribution) and a per-column statistics block for whichever column the user
 * selects in the preview table.
 *
 * <p>All human-readable summary rendering lives here, decoupled from the tabular
 * preview ({@link DataPreviewPane}).
 */
public final class DataSummaryPane extends VBox {

    /**
     * Uses grouping with up to four decimals and US symbols: 1234.56789 formats as "1,234.5679"
     * and 3.0 as "3". Shared by every formatDouble call.
     */
    private static final DecimalFormat numberFormat =
        new DecimalFormat("#,##0.####", new DecimalFormatSymbols(Locale.US));
    /** Descending order by count, for ranking category/duplicate lists. */
    private static final Comparator<Map.Entry<String, Integer>> byCountDesc =
        Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue).reversed();

    private final Label titleLabel = new Label("Data Summary");
    /**
     * The boxes are kept and refilled in place, so the visibility set by the setters below
     * survives later updates.
     */
    private final VBox overviewBox = new VBox(12);
    private final VBox statsBox = new VBox(6);

    public DataSummaryPane() {
        getStyleClass().add("card");
        setSpacing(14);
        titleLabel.getStyleClass().add("card-title");
        getChildren().addAll(titleLabel, overviewBox, statsBox);
        // Placeholder notes stay until the first showOverview or showColumnStats call.
        addNote(overviewBox, "No data loaded.");
        addNote(statsBox, "Select a column to see its statistics.");
    }

    /**
     * Show or hide the table-overview block. Hidden blocks are collapsed fully
     * (no gap) rather than left blank. Defaults to visible.
     */
    public void setOverviewVisible(boolean visible) {
        overviewBox.setVisible(visible);
        // Managed follows visible, so a hidden block takes no layout space and the spacing around
        // it collapses.
        overviewBox.setManaged(visible);
    }

    /**
     * Show or hide the selected-column statistics block (same collapse rules as
     * {@link #setOverviewVisible}). Defaults to visible.
     */
    public void setStatsVisible(boolean visible) {
        statsBox.setVisible(visible);
        statsBox.setManaged(visible);
    }

    /** Override the heading (defaults to "Data Summary"). */
    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Render the overview with compact metric cards: table size, column types,
     * selected feature count, missing count — and the target distribution (regression
     * histogram or class counts) when the data carries a dependent variable.
     */
    public void showOverview(DataTable data) {
        overviewBox.getChildren().clear();
        if (data == null || data.columnCount() == 0) {
            addNote(overviewBox, "No data loaded.");
            return;
        }

        int numeric = 0;
        int categorical = 0;
        int text = 0;
        int missing = 0;
        // A column whose type is none of the three, including null, counts toward no type card, so
        // the type cards need not add up to the column total.
        for (ColumnInfo column : data.getColumns()) {
            ColumnType type = column.type;
            if (type == ColumnType.NUMERIC) {
                numeric++;
            } else if (type == ColumnType.CATEGORICAL) {
                categorical++;
            } else if (type == ColumnType.TEXT) {
                text++;
            }
            // Missing cells are summed per column, so a row with two empty cells adds 2 to "Total
            // missing".
            missing += column.stats.missingCount;
        }

        FlowPane metrics = new FlowPane(12, 12);
        metrics.getChildren().addAll(
            metricCard("Rows / samples", Integer.toString(data.rowCount())),
            metricCard("Columns", Integer.toString(data.columnCount())),
            metricCard("Numeric", Integer.toString(numeric)),
            metricCard("Categorical", Integer.toString(categorical)),
            metricCard("Text", Integer.toString(text)),
            metricCard("Selected features", Integer.toString(data.featureCount())),
            metricCard("Total missing", Integer.toString(missing)));
        overviewBox.getChildren().add(metrics);

        ColumnInfo target = data.targetColumn();
        if (target != null) {
            // A numeric target detected as regression gets a histogram;
            // anything else is summarized as a class distribution.
            String[] targetValues = new String[data.rowCount()];
            // The target's raw cell strings are collected in row order for AnalysisType.detect.
            for (int r = 0; r < targetValues.length; r++) {
                targetValues[r] = data.cellAt(r, target.index);
            }
            // Both conditions must hold for the histogram. A target that the stats do not mark
            // numeric, or that detect does not classify as regression, gets the class bar list.
            boolean regression = target.stats.numeric
                && AnalysisType.detect(targetValues) == AnalysisType.REGRESSION;
            overviewBox.getChildren().add(regression
                ? targetDistribution(data, target)
                : classDistribution(target));
        }
    }

    /**
     * Render the statistics for a single column: numeric summary (count, mean,
     * median, std, min, max) or a categorical top-values breakdown, plus a
     * specialized note when every value is unique or the column is a non-unique
     * sample-name column.
     */
    public void showColumnStats(ColumnInfo column) {
        statsBox.getChildren().clear();
        if (column == null) {
            addNote(statsBox, "Select a column to see its statistics.");
            return;
        }

        HBox head = new HBox(8);
        head.setAlignment(Pos.CENTER_LEFT);
        // An unlabelled column shows "(unnamed)" rather than an empty heading.
        Label name = new Label(column.label == null ? "(unnamed)" : column.label);
        name.getStyleClass().add("card-title");
        head.getChildren().add(name);
        if (column.type != null) {
            head.getChildren().add(Badges.createBadge(column.type.label(),
                Badges.badgeClass(column.type)));
        }
        statsBox.getChildren().add(head);

        ColumnStats stats = column.stats;
        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(4);

        int row = 0;
        // Only NUMERIC columns get these rows; categorical, text and untyped columns all take the
        // count/unique branch.
        if (column.type == ColumnType.NUMERIC) {
            grid.addRow(row++, mutedLabel("Count"), valueLabel(Integer.toString(stats.nonMissingCount)));
            grid.addRow(row++, mutedLabel("Missing"), valueLabel(Integer.toString(stats.missingCount)));
            // formatDouble prints NaN as an em-dash and infinities as symbols, so undefined
            // statistics still render.
            grid.addRow(row++, mutedLabel("Mean"), valueLabel(formatDouble(stats.mean)));
            grid.addRow(row++, mutedLabel("Median"), valueLabel(formatDouble(stats.median)));
            grid.addRow(row++, mutedLabel("Std"), valueLabel(formatDouble(stats.stdDev)));
            grid.addRow(row++, mutedLabel("Min"), valueLabel(formatDouble(stats.min)));
            grid.addRow(row++, mutedLabel("Max"), valueLabel(formatDouble(stats.max)));
            statsBox.getChildren().add(grid);
        } else {
            grid.addRow(row++, mutedLabel("Count"), valueLabel(Integer.toString(stats.nonMissingCount)));
            grid.addRow(row++, mutedLabel("Missing"), valueLabel(Integer.toString(stats.missingCount)));
            grid.addRow(row++, mutedLabel("Unique"), valueLabel(Integer.toString(stats.distinctCount)));
            statsBox.getChildren().add(grid);

            Map<String, Integer> counts = stats.categoryCounts();
            // Example: 5 non-missing values with 5 distinct is all-unique, while 5 with 4 distinct
            // is not. A column with no non-missing values never counts as unique.
            boolean allUnique = stats.nonMissingCount > 0
                && stats.distinctCount == stats.nonMissingCount;
            // Checked before the sample-ID case, so a fully unique sample-ID column gets the
            // unique note rather than a duplicate list.
            if (allUnique) {
                statsBox.getChildren().add(uniqueNote(column));
            } else if (column.role == ColumnRole.SAMPLE_ID && stats.nonMissingCount > 0) {
                statsBox.getChildren().add(duplicateNote(stats, counts));
            } else if (!counts.isEmpty()) {
                // Top values by frequency, capped at 8; the heading states the
                // truncation ("Top 8 of N").
                boolean truncated = counts.size() > 8;
                Label top = new Label(truncated
                    ? "Top 8 of " + counts.size() + " values" : "Top values");
                top.getStyleClass().add("text-muted");
                statsBox.getChildren().add(top);
                GridPane listing = new GridPane();
                listing.setHgap(18);
                listing.setVgap(4);
                int r = 0;
                for (Map.Entry<String, Integer> entry : counts.entrySet().stream()
                        .sorted(byCountDesc).limit(8).toList()) {
                    listing.addRow(r++, mutedLabel(entry.getKey()),
                        valueLabel(Integer.toString(entry.getValue())));
                }
                statsBox.getChildren().add(listing);
            }
        }
    }

    /**
     * Note for a column whose every non-missing value is distinct, in place of a
     * value listing. The wording adapts to the role — "sample names" for a
     * sample-ID column, "values" otherwise.
     */
    private static Label uniqueNote(ColumnInfo column) {
        // The note quotes nonMissingCount, which equals the distinct count whenever this note is
        // chosen.
        String noun = column.role == ColumnRole.SAMPLE_ID ? "sample names" : "values";
        Label label = new Label("All " + column.stats.nonMissingCount
            + " values are unique — no duplicate " + noun);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        return label;
    }

    /**
     * Note for a non-unique sample-ID column: a repeated name makes the row ↔
     * label mapping ambiguous, so list the duplicates up front (most repeated
     * first, capped at 8).
     */
    private static Label duplicateNote(ColumnStats stats, Map<String, Integer> counts) {
        // Only names seen more than once are kept, most frequent first. For example, counts A:3,
        // B:1, C:2 produce "2 names appear more than once: A (×3), C (×2)".
        List<Map.Entry<String, Integer>> dupes = counts.entrySet().stream()
            .filter(e -> e.getValue() > 1)
            .sorted(byCountDesc)
            .toList();
        StringBuilder text = new StringBuilder();
        // This branch runs when the counts map shows no repeats even though the column is not
        // all-unique; it then reports the distinct and non-missing counts instead of names.
        if (dupes.isEmpty()) {
            text.append("Only ").append(stats.distinctCount).append(" of ")
                .append(stats.nonMissingCount).append(" sample names are unique");
        } else {
            text.append(dupes.size())
                .append(dupes.size() == 1 ? " name appears" : " names appear")
                .append(" more than once: ");
            // At most eight names are written, and a trailing ellipsis shows that more duplicates
            // exist.
            int shown = Math.min(8, dupes.size());
            for (int i = 0; i < shown; i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(dupes.get(i).getKey())
                    .append(" (×").append(dupes.get(i).getValue()).append(')');
            }
            if (dupes.size() > shown) {
                text.append(", …");
            }
        }
        Label label = new Label(text.toString());
        // Styled as a caution, unlike the muted notes used elsewhere in the pane.
        label.getStyleClass().add("tl-caution");
        label.setWrapText(true);
        return label;
    }

    /** Class-count distribution with bars scaled to the largest class. */
    private Node classDistribution(ColumnInfo target) {
        VBox box = new VBox(6);
        Map<String, Integer> counts = target.stats.categoryCounts();
        Label heading = new Label("Class distribution — "
            + counts.size() + (counts.size() == 1 ? " class" : " classes"));
        heading.getStyleClass().add("card-title");
        box.getChildren().add(heading);
        if (counts.isEmpty()) {
            addNote(box, "No class labels available.");
            return box;
        }
        // Bars are scaled to the largest class rather than the row total, so the most frequent
        // class always gets the full bar length.
        int max = 0;
        for (int count : counts.values()) {
            max = Math.max(max, count);
        }
        // Classes appear in the map's iteration order, not sorted by count.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            box.getChildren().add(ratioBar(entry.getKey(), entry.getValue(), max));
        }
        return box;
    }

    /** Numeric-target distribution: a histogram plus min/median/max. */
    private Node targetDistribution(DataTable data, ColumnInfo target) {
        VBox box = new VBox(6);
        Label heading = new Label("Target distribution — " + target.label);
        heading.getStyleClass().add("card-title");
        box.getChildren().add(heading);

        // The values are parsed from the raw cells because the histogram needs every individual
        // value; the stats only supply min, median and max for the caption.
        double[] values = numericValues(data, target);
        // Checked before calling histogram, which reads values[0] and so needs at least one value.
        if (values.length == 0) {
            addNote(box, "No numeric target values available.");
            return box;
        }
        ColumnStats stats = target.stats;
        Label summary = new Label("min " + formatDouble(stats.min)
            + " · median " + formatDouble(stats.median)
            + " · max " + formatDouble(stats.max));
        summary.getStyleClass().add("text-muted");
        box.getChildren().addAll(summary, histogram(values));
        return box;
    }

    /**
     * Equal-width histogram (up to 10 bins) of the values in a small non-animated
     * {@link BarChart} — adjacent bars (zero bar gap) for a continuous look; for
     * a constant target a single bar is drawn.
     */
    private static Node histogram(double[] values) {
        // Min and max come from the parsed values rather than ColumnStats, so the bin edges match
        // exactly the values being counted.
        double min = values[0];
        double max = values[0];
        for (double v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        PlotStyler.applyLocaleTickFormatter(yAxis);
        yAxis.setLabel("Count");
        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        chart.setPrefHeight(180);
        chart.setMinHeight(150);
        chart.setCategoryGap(1);
        chart.setBarGap(0);
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        // A constant column would give a zero bin width and break the division below. It is drawn
        // instead as one bar, labelled with that value and holding the full count.
        if (min == max) {
            series.getData().add(new XYChart.Data<>(formatNumber(min), values.length));
        } else {
            // The bin count is the number of values capped at 10, so three values give three bins.
            int bins = Math.max(1, Math.min(10, values.length));
            double width = (max - min) / bins;
            int[] counts = new int[bins];
            for (double v : values) {
                // Example: min 0, max 10 and 50 values give 10 bins of width 1. The value 10
                // computes bin 10 and is clamped into the last bin, and the lower clamp keeps the
                // index from going below 0.
                int bin = (int) ((v - min) / width);
                counts[Math.max(0, Math.min(bins - 1, bin))]++;
            }
            for (int i = 0; i < bins; i++) {
                double lo = min + i * width;
                // The last upper edge uses max itself rather than lo + width, so rounding in the
                // width arithmetic cannot leave the final label short of the real maximum.
                double hi = (i == bins - 1) ? max : lo + width;
                series.getData().add(new XYChart.Data<>(formatNumber(lo) + "–" + formatNumber(hi),
                    counts[i]));
            }
            // Labels are rotated because range labels such as "0–1" or "2.50–3.75" are wider than
            // single values.
            xAxis.setTickLabelRotation(-45);
        }
        chart.getData().add(series);
        return chart;
    }

    /** Parses the non-missing values of a column to doubles (skipping non-numbers/missing). */
    private static double[] numericValues(DataTable data, ColumnInfo target) {
        // Missing entries and values that fail to parse are both skipped, so the result can be
        // shorter than the row count; copyOf trims it to the parsed count.
        String[] raw = data.columnValues(target.index);
        double[] buffer = new double[raw.length];
        int count = 0;
        for (String value : raw) {
            if (DataTable.isMissing(value)) {
                continue;
            }
            try {
                buffer[count] = Double.parseDouble(value.trim());
                count++;
            } catch (NumberFormatException ignored) {
                // Non-numeric entry in a mixed column — excluded from the histogram.
            }
        }
        return Arrays.copyOf(buffer, count);
    }

    /** Compact axis-label formatting for a bin edge (integers stay integral, no "5.0"). */
    private static String formatNumber(double value) {
        // Whole numbers below 1e15 in magnitude print without decimals, so 5.0 becomes "5"; other
        // values use two decimals with a dot, so 2.5 becomes "2.50". The bound keeps the long cast
        // exact.
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /** A compact metric card for a caption and its value. */
    private static Node metricCard(String caption, String value) {
        return new MetricCard(caption, value, null);
    }

    /** A labelled proportional bar — the bar's pixel width tracks count/total. */
    private static Node ratioBar(String label, int count, int total) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        Label name = new Label(label == null ? "—" : label);
        name.getStyleClass().add("metric-label");
        name.setPrefWidth(90);
        // A fixed 90 px name column that does not shrink, so the bars in different rows start at
        // the same position.
        name.setMinWidth(Region.USE_PREF_SIZE);

        // fraction is the count over the given total, which classDistribution passes as the
        // largest class count; a non-positive total yields 0.
        double fraction = total <= 0 ? 0 : (double) count / total;
        Region bar = new Region();
        bar.setStyle("-fx-background-color: #4F46E5; -fx-background-radius: 4;");
        bar.setMinHeight(14);
        bar.setPrefHeight(14);
        bar.setMinWidth(0);
        // A 4 px base keeps tiny counts visible, plus up to 160 px: a count of 5 against 10 gives
        // 84 px, and the largest class gets 164 px. Pref and max are both set so the HBox cannot
        // stretch the bar.
        bar.setPrefWidth(4 + fraction * 160);
        bar.setMaxWidth(4 + fraction * 160);

        Label number = new Label(Integer.toString(count));
        number.getStyleClass().add("metric-label");
        // The pref-size minimum keeps the count label from being cut off when the row is narrow.
        number.setMinWidth(Region.USE_PREF_SIZE);

        row.getChildren().addAll(name, bar, number);
        return row;
    }

    private static Label mutedLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        return label;
    }

    private static Label valueLabel(String text) {
        Label label = new Label(text);
        return label;
    }

    private static void addNote(VBox box, String text) {
        Label note = new Label(text);
        note.getStyleClass().add("text-muted");
        box.getChildren().add(note);
    }

    private static String formatDouble(double value) {
        // NaN is shown as an em-dash and infinities as ∞ or -∞ in place of the formatter's own
        // output for these values.
        if (Double.isNaN(value)) {
            return "—";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "∞" : "-∞";
        }
        return numberFormat.format(value);
    }
}
