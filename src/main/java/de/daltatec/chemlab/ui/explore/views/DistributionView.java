/*
 * Defines the feature-distribution analysis and the view that shows its result. buildDefinition
 * wires together the parameters, a runner, a findings hook and the Controller view. The runner
 * stores the top-variance column indices (from CorrelationView.topVarianceIndices) and the moments
 * of every column in one FeatureSelection. findSkewness and the Controller both read that
 * FeatureSelection back from the RunRecord. The Controller caches the RunRecord given to render
 * and rebuilds the overview grid, the detail selector and the statistics table on each refresh,
 * including refreshes triggered by plot style changes.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.AnalysisOutput;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.DistributionPlot;
import de.daltatec.chemlab.ui.plot.PlotModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Feature distribution analysis: per-feature distribution plots, descriptive
 * statistics and a skewness finding.
 */
public final class DistributionView {

    // ---- contract -----------------------------------------------------

    public static AnalysisMethod buildDefinition() {
        return AnalysisMethod.builder("distributions", "Feature Distributions",
                        AnalysisCategory.DATA_DIAGNOSTICS)
                .setSummary("Distribution of each feature — violin, box, histogram or density "
                        + "— optionally split by class, with descriptive statistics.")
                .setDetails("Checking spread, skew and outliers per variable, and whether a "
                        + "transform (log, power) is advisable before modelling.")
                .setParameters(d -> {
                    // Without a dataset, f falls back to 100, so the grid parameter gets default 6
                    // and maximum 24. With 4 features, both the default and the maximum become 4.
                    int f = d == null ? 100 : d.featureCount();
                    return List.of(
                            ParamSpec.enumParam("type", "Plot type",
                                    "How each feature's distribution is drawn.",
                                    "VIOLIN", List.of("VIOLIN", "BOX", "BOX_VIOLIN",
                                            "HISTOGRAM", "DENSITY")),
                            ParamSpec.booleanParam("byClass", "Split by class",
                                    "Overlay one distribution per class (when labels exist).",
                                    true),
                            ParamSpec.intParam("gridFeatures", "Features in grid",
                                    "How many highest-variance features to show in the "
                                            + "overview grid.", Math.min(6, f), 1,
                                    Math.min(24, f), 1),
                            ParamSpec.booleanParam("showPoints", "Show points",
                                    "Overlay individual sample points on violin/box plots.",
                                    true));
                })
                .setRunner((d, params, ctx) -> {
                    // Only the grid uses the top-variance subset; the moments cover every column,
                    // so the findings and the statistics table report on all features.
                    int gridFeatures = (int) params.get("gridFeatures");
                    int[] top = CorrelationView.topVarianceIndices(d.getValues(), gridFeatures);
                    double[][] stats = computeMoments(d.getValues());
                    return List.of(new FeatureSelection(top, stats));
                })
                .setView(Controller::new)
                .setFindings(DistributionView::findSkewness)
                .build();
    }

    // ---- output -------------------------------------------------------

    /** Features shown in the overview grid (top variance) + per-feature stats. */
    public record FeatureSelection(int[] indices, double[][] stats) implements AnalysisOutput {
        // stats[i] = {mean, sd, skewness, excessKurtosis}
    }

    /**
     * Returns nothing when the run holds no FeatureSelection, otherwise exactly one finding. The
     * test is strict, so a skewness of exactly 1.0 does not count. For example, skews {1.5, -2.0,
     * 0.3} give a count of 2 and a WARNING reading "2 features are strongly skewed"; a count of 0
     * gives an INFO.
     */
    private static List<Finding> findSkewness(RunRecord run) {
        var sel = run.resultOf(FeatureSelection.class);
        if (sel == null) {
            return List.of();
        }
        int skewed = 0;
        for (var s : sel.stats()) {
            if (Math.abs(s[2]) > 1.0) {
                skewed++;
            }
        }
        List<Finding> findings = new ArrayList<>();
        findings.add(new Finding(skewed > 0 ? Finding.Level.WARNING : Finding.Level.INFO,
                "Skewness",
                skewed > 0
                        ? String.format("%d feature%s are strongly skewed (|skewness| > 1). "
                        + "A log or power transform in Preprocess may help.", skewed,
                        skewed == 1 ? "" : "s")
                        : "No feature is strongly skewed; distributions are reasonably "
                        + "symmetric."));
        return findings;
    }

    /** Per-column mean, sd, skewness and excess kurtosis. */
    static double[][] computeMoments(double[][] values) {
        // Computes population moments, dividing by n rather than n-1, and takes the width of every
        // row from row 0. Empty input gives p = 0 and an empty result. For example, the column {1,
        // 2, 3} has mean 2, m2 = 2/3, m3 = 0 and m4 = 2/3, so skew is 0 and excess kurtosis is
        // (2/3)/(4/9) - 3 = -1.5.
        int n = values.length;
        int p = n == 0 ? 0 : values[0].length;
        double[][] out = new double[p][4];
        for (int j = 0; j < p; j++) {
            double mean = 0;
            for (double[] row : values) {
                mean += row[j];
            }
            mean /= Math.max(1, n);
            double m2 = 0;
            double m3 = 0;
            double m4 = 0;
            for (double[] row : values) {
                double d = row[j] - mean;
                double sq = d * d;
                m2 += sq;
                m3 += sq * d;
                m4 += sq * sq;
            }
            m2 /= Math.max(1, n);
            m3 /= Math.max(1, n);
            m4 /= Math.max(1, n);
            double sd = Math.sqrt(m2);
            // A constant column has sd 0; skewness and kurtosis are then reported as 0 instead of
            // dividing by zero.
            double skew = sd > 0 ? m3 / (sd * sd * sd) : 0;
            double kurt = m2 > 0 ? m4 / (m2 * m2) - 3.0 : 0;
            out[j] = new double[]{mean, sd, skew, kurt};
        }
        return out;
    }

    // ---- view ---------------------------------------------------------

    private static VBox createStatsBox() {
        // Vertical grow lets the statistics table stretch to the height of its section.
        VBox box = new VBox();
        box.setFillWidth(true);
        VBox.setVgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Both inspector panes share one PlotModel, and therefore one style and one dataset. ctx holds
     * the last rendered run, and selectedFeature keeps the detail choice across refreshes.
     */
    private static final class Controller implements ResultView {
        private final PlotModel plotModel = new PlotModel();
        private final PlotInspectorPane overviewPane = new PlotInspectorPane(plotModel, null, null);
        private final PlotInspectorPane detailPane = new PlotInspectorPane(plotModel, null, null);
        private final VBox statsBox = createStatsBox();
        private RunRecord ctx;
        private String selectedFeature;

        Controller() {
            // re-render from cached context on style change; no recompute
            plotModel.getStyle().addListener(this::refresh);
        }

        @Override
        public List<Section> sections() {
            return List.of(
                    new Section("Overview", overviewPane.getNode()),
                    new Section("Feature detail", detailPane.getNode()),
                    new Section("Statistics", statsBox));
        }

        @Override
        public void render(RunRecord context) {
            // Only the context is replaced; no analysis is rerun, just redrawn.
            ctx = context;
            refresh();
        }

        /**
         * Rebuilds the contents of all three sections from scratch on every call.
         */
        private void refresh() {
            // The style listener can fire before render, when ctx is still null, so refresh must
            // tolerate having no context.
            var sel = ctx == null ? null : ctx.resultOf(FeatureSelection.class);
            var ds = ctx == null ? null : ctx.getDataset();
            if (sel == null || ds == null) {
                return;
            }
            // new dataset → previously selected feature may not exist
            if (plotModel.getDataset() != ds) {
                // The check compares identity, so any different Dataset instance resets the detail
                // selection, even one with equal content.
                plotModel.setDataset(ds);
                selectedFeature = null;
            }
            // The stored type string must exactly match a DistributionPlot.Type constant name,
            // otherwise valueOf throws IllegalArgumentException.
            var plotType = DistributionPlot.Type.valueOf(
                    (String) ctx.getParams().getOrDefault("type", "VIOLIN"));
            // A missing key counts as true, but a stored value that is not Boolean.TRUE counts as
            // false.
            boolean byClass = Boolean.TRUE.equals(ctx.getParams().getOrDefault("byClass", Boolean.TRUE));
            boolean showPoints = Boolean.TRUE.equals(ctx.getParams().getOrDefault("showPoints", Boolean.TRUE));

            // Overview: every selected feature as a small multiple
            var flow = new FlowPane(14, 14);
            flow.setPadding(new Insets(4));
            // Each grid index gets its own card at a preferred width of 360 and a minimum height
            // of 280. Class labels are passed only when the dataset has labels.
            for (int idx : sel.indices()) {
                var series = buildSeries(ds, idx, byClass);
                var card = DistributionPlot.createPlotCard(ds.getFeatureNames()[idx],
                        series, plotType, plotModel.getStyle(), showPoints, true,
                        ds.getLabels() != null ? ds.distinctLabels() : null);
                var wrap = new VBox(card);
                wrap.setPrefWidth(360);
                wrap.setMinHeight(280);
                flow.getChildren().add(wrap);
            }
            overviewPane.setPlots(flow);

            // Detail: single feature selector
            var featureCombo = new ComboBox<String>();
            featureCombo.getItems().addAll(ds.getFeatureNames());
            var detailCard = new VBox();
            VBox.setVgrow(detailCard, Priority.ALWAYS);
            // The combo items are added in feature-name order, so an item's position is its column
            // index. If two features share a name, indexOf resolves to the first of them.
            featureCombo.valueProperty().addListener((obs, old, val) -> {
                if (val == null) {
                    return;
                }
                selectedFeature = val;
                int idx = featureCombo.getItems().indexOf(val);
                var series = buildSeries(ds, idx, byClass);
                detailCard.getChildren().setAll(DistributionPlot.createPlotCard(val,
                        series, plotType, plotModel.getStyle(), showPoints, true,
                        ds.getLabels() != null ? ds.distinctLabels() : null));
            });
            // The listener is attached before this selection on purpose: selecting a value on the
            // fresh combo fires it and draws the initial detail card. Without a remembered
            // feature, the first grid feature is chosen, or column 0 when the grid is empty.
            if (selectedFeature != null && featureCombo.getItems().contains(selectedFeature)) {
                featureCombo.getSelectionModel().select(selectedFeature);
            } else {
                featureCombo.getSelectionModel().select(sel.indices().length > 0 ? sel.indices()[0] : 0);
            }
            var featureLabel = new Label("Feature:");
            featureLabel.getStyleClass().add("field-label");
            var selectorRow = new HBox(8, featureLabel, featureCombo);
            detailPane.setPlots(new VBox(8, selectorRow, detailCard));

            // Stats table
            statsBox.getChildren().setAll(createStatsTable(ds, sel));
        }

        /**
         * With grouping, samples fall into one series per label, in order of first appearance, and
         * the label arrays must line up with the value rows. Otherwise there is a single "All
         * samples" series holding the whole column.
         */
        private LinkedHashMap<String, double[]> buildSeries(Dataset ds, int featureIdx, boolean byClass) {
            var series = new LinkedHashMap<String, double[]>();
            var values = ds.getValues();
            var labels = ds.getLabels();
            if (byClass && labels != null && ds.classCount() >= 1) {
                var byGroup = new LinkedHashMap<String, List<Double>>();
                for (int i = 0; i < values.length; i++) {
                    byGroup.computeIfAbsent(labels[i], k -> new ArrayList<>()).add(values[i][featureIdx]);
                }
                byGroup.forEach((k, v) -> series.put(k, v.stream().mapToDouble(Double::doubleValue).toArray()));
            } else {
                double[] all = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    all[i] = values[i][featureIdx];
                }
                series.put("All samples", all);
            }
            return series;
        }

        /**
         * Builds one row per entry in stats, naming it by the same position in the feature names.
         * Each property string must match a SummaryRow getter (for example "skew" maps to
         * getSkew). The constrained resize policy splits the table width among the columns.
         */
        private Node createStatsTable(Dataset ds, FeatureSelection sel) {
            TableView<SummaryRow> table = new TableView<>();
            addColumn(table, "Feature", "feature");
            addColumn(table, "Mean", "mean");
            addColumn(table, "SD", "sd");
            addColumn(table, "Skewness", "skew");
            addColumn(table, "Excess kurtosis", "kurtosis");
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            table.getStyleClass().add("metrics-table");
            List<SummaryRow> rows = new ArrayList<>();
            for (int i = 0; i < sel.stats().length; i++) {
                double[] s = sel.stats()[i];
                rows.add(new SummaryRow(ds.getFeatureNames()[i], s[0], s[1], s[2], s[3]));
            }
            table.getItems().setAll(rows);
            table.setMinHeight(440);
            return table;
        }

        private void addColumn(TableView<SummaryRow> table, String name, String property) {
            // The columns are String-typed because the SummaryRow getters return preformatted
            // text.
            TableColumn<SummaryRow, String> col = new TableColumn<>(name);
            col.setCellValueFactory(new PropertyValueFactory<>(property));
            table.getColumns().add(col);
        }
    }

    /**
     * An immutable table row whose numbers are exposed only as formatted strings in the default
     * locale. Mean and SD use three significant digits, so 1234.5 becomes "1.23e+03" and 0.5
     * becomes "0.500". Skewness and kurtosis use two decimals.
     */
    public static final class SummaryRow {
        private final String feature;
        private final double mean;
        private final double sd;
        private final double skew;
        private final double kurtosis;

        public SummaryRow(String feature, double mean, double sd, double skew, double kurtosis) {
            this.feature = feature;
            this.mean = mean;
            this.sd = sd;
            this.skew = skew;
            this.kurtosis = kurtosis;
        }

        public String getFeature() {
            return feature;
        }

        public String getMean() {
            return String.format("%.3g", mean);
        }

        public String getSd() {
            return String.format("%.3g", sd);
        }

        public String getSkew() {
            return String.format("%.2f", skew);
        }

        public String getKurtosis() {
            return String.format("%.2f", kurtosis);
        }
    }
}
