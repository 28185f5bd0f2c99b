/*
 * Scores every sample with one of three detectors, chosen by the method parameter. It stores the
 * scores in an OutlierResult together with a fixed threshold, a display label and the method name.
 * LOF and robust z-scores use fixed thresholds of 1.5 and 3.5. The PCA detector turns T² and Q
 * into ratios of their limits, so its threshold is 1.0. The findings, the score chart, the PCA
 * outlier map and the flagged table all take the flagged set from the result's getAboveThreshold.
 * OutlierView keeps the current RunRecord and rebuilds all three sections on each render and on
 * each style change.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.engine.OutlierScoring;
import de.daltatec.chemlab.engine.PcaEngine;
import de.daltatec.chemlab.engine.PlsDiagnostics;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.ResultView.Section;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyle;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.ScatterPlotFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import app.pca.ValueThreshold;
import app.pca.ScoredValues;

/**
 * Outlier detection. Three detectors, all driven by a single per-sample
 * <em>score with a threshold</em> so the UI (plot + flagged table) is detector agnostic:
 *
 * <ul>
 *   <li><b>PCA T² / Q</b> (default) — scores are normalised so 1.0 is the
 *       chosen confidence limit; above 1.0 means extreme <em>within</em> the
 *       model (T²) or described poorly <em>by</em> it (Q).</li>
 *   <li><b>Local Outlier Factor</b> — density based: a sample whose
 *       neighbourhood is much sparser than its neighbours' scores above
 *       1.5.</li>
 *   <li><b>Robust per-feature z-scores</b> — the largest |modified z|
 *       over all variables; flags samples with any single wildly deviant
 *       measurement.</li>
 * </ul>
 */
public final class OutlierAnalysis {

    /**
     * Colour shared by the Flagged series style and the dashed threshold line.
     */
    private static final Color alertColor = Color.web("#DC2626");

    /**
     * The estimator scales with the sample count times the larger of samples and features: 200
     * samples by 50 features give 8 × 200 × 200 = 320,000.
     */
    public static AnalysisMethod createAnalysis() {
        return AnalysisMethod.builder("outliers", "Outlier Detection", AnalysisCategory.OUTLIER_DETECTION)
                .setSummary("Flags unusual samples: PCA T²/Q (extreme within the model or "
                        + "poorly described by it), Local Outlier Factor (locally sparse "
                        + "neighbourhood), or robust per-feature z-scores (any single wildly "
                        + "deviant measurement).")
                .setDetails("Screening for measurement errors, mislabelled samples or genuinely "
                        + "atypical chemistry before modelling; inspect flagged samples rather "
                        + "than deleting them blindly.")
                .setTags("Breunig et al., LOF, SIGMOD 2000; Iglewicz & Hoaglin, "
                        + "How to detect and handle outliers, 1993")
                .setParameters(dataset -> {
                    // Without a dataset, a placeholder count of 100 sizes the limits. With n = 1
                    // both maxima clamp to 1, so components and lofK are fixed at 1. With n = 10
                    // the components default to 3 and lofK to 5, each with a maximum of 9.
                    int n = dataset == null ? 100 : dataset.sampleCount();
                    int maxComp = Math.max(1, n - 1);
                    return List.of(
                            ParamSpec.enumParam("method", "Detector",
                                    "PCA_T2_Q needs a PCA model; LOF and ROBUST_Z are model-free.",
                                    "PCA_T2_Q", List.of("PCA_T2_Q", "LOF", "ROBUST_Z")),
                            ParamSpec.enumParam("confidence", "Confidence (T²/Q)",
                                    "Control-limit confidence for the PCA detector.",
                                    "95%", List.of("95%", "99%")),
                            ParamSpec.intParam("components", "Components (T²/Q)",
                                    "PCA components behind the T²/Q limits.",
                                    Math.min(3, maxComp), 1, maxComp, 1),
                            ParamSpec.intParam("lofK", "Neighbours (LOF)",
                                    "Neighbourhood size of the LOF detector.",
                                    Math.min(5, Math.max(1, n - 1)), 1, Math.max(1, n - 1), 1));
                })
                .setEstimator((dataset, params) -> 8L * dataset.sampleCount()
                        * Math.max(dataset.sampleCount(), dataset.featureCount()))
                .setRunner((dataset, params, monitor) -> {
                    String method = (String) params.get("method");
                    // Only the exact string "99%" selects 0.99; any other value falls back to
                    // 0.95.
                    double alpha = "99%".equals(params.get("confidence")) ? 0.99 : 0.95;
                    int requestedComponents = (int) params.get("components");
                    int lofK = (int) params.get("lofK");

                    double[] scores;
                    double threshold;
                    String scoreName;
                    // LOF and ROBUST_Z are matched explicitly; any other method string, PCA_T2_Q
                    // included, takes the PCA branch. Each branch assigns all three locals before
                    // they are used below.
                    switch (method) {
                        case "LOF" -> {
                            scores = OutlierScoring.localOutlierFactor(dataset.getValues(), lofK);
                            threshold = 1.5;
                            scoreName = "LOF";
                        }
                        case "ROBUST_Z" -> {
                            scores = OutlierScoring.robustZScores(dataset.getValues());
                            threshold = 3.5;
                            scoreName = "max |modified z|";
                        }
                        default -> {
                            // PCA T2/Q, scores normalised to the limit so 1.0 is the threshold.
                            int numComponents = Math.min(requestedComponents,
                                    PcaEngine.estimateComponents(dataset, Scaling.MEAN_CENTER));
                            PlsDiagnostics.DiagnosticsResult diagnostics = PlsDiagnostics.diagnose(
                                    PcaEngine.fitPca(dataset, Scaling.MEAN_CENTER, numComponents),
                                    dataset.getValues(), numComponents, alpha);
                            scores = new double[dataset.sampleCount()];
                            for (int i = 0; i < scores.length; i++) {
                                // Each statistic is divided by its limit; a non-positive limit
                                // makes that ratio 0 instead of a division by zero.
                                double t2Ratio = diagnostics.t2Limit > 0 ? diagnostics.t2[i] / diagnostics.t2Limit : 0.0;
                                double speRatio = diagnostics.speLimit > 0 ? diagnostics.spe[i] / diagnostics.speLimit : 0.0;
                                // The larger ratio becomes the score: a T² of 6 against a limit of
                                // 4 gives 1.5 and a Q of 2 against 4 gives 0.5, so the score is
                                // 1.5, above the threshold of 1.0.
                                scores[i] = Math.max(t2Ratio, speRatio);
                            }
                            threshold = 1.0;
                            // Locale.US keeps the label's formatting independent of the system
                            // locale; e.g. alpha 0.95 gives "at 95%".
                            scoreName = String.format(Locale.US, "max(T²/limit, Q/limit) at %.0f%%", alpha * 100);
                        }
                    }
                    return List.of(new OutlierResult(scores, threshold, scoreName, method));
                })
                .setView(OutlierView::new)
                .setFindings(OutlierAnalysis::buildFindings)
                .build();
    }

    /**
     * Produces either a single INFO that nothing is flagged, or a WARNING that names up to three
     * of the highest-scoring flagged samples, followed by a reminder to inspect them before
     * removing anything.
     */
    private static List<Finding> buildFindings(RunRecord record) {
        OutlierResult result = record.resultOf(OutlierResult.class);
        if (result == null) {
            return List.of();
        }
        boolean[] flagged = result.getAboveThreshold();
        List<Integer> flaggedIndices = new ArrayList<>();
        for (int i = 0; i < flagged.length; i++) {
            if (flagged[i]) {
                flaggedIndices.add(i);
            }
        }
        List<Finding> findings = new ArrayList<>();
        if (flaggedIndices.isEmpty()) {
            findings.add(new Finding(Finding.Level.INFO, "No outliers flagged",
                    String.format("No sample exceeds the %s threshold of %.2f.",
                            result.getScoreLabel(), result.getThreshold())));
        } else {
            // Sorted by descending score, so the first three entries are the most extreme.
            flaggedIndices.sort((a, b) -> Double.compare(result.getValues()[b], result.getValues()[a]));
            StringBuilder worst = new StringBuilder();
            // Without a dataset, samples are named by their 1-based position, e.g. index 4 becomes
            // "#5".
            String[] names = record.getDataset() != null ? record.getDataset().getSampleNames() : null;
            for (int k = 0; k < Math.min(3, flaggedIndices.size()); k++) {
                if (k > 0) {
                    worst.append(", ");
                }
                int index = flaggedIndices.get(k);
                // Each entry reads as a name followed by its score to two decimals, and entries
                // are joined by commas.
                worst.append(names != null ? names[index] : "#" + (index + 1))
                        .append(String.format(" (%.2f)", result.getValues()[index]));
            }
            // Verb agreement follows the count: 1 gives "1 sample exceeds", 2 gives "2 samples
            // exceed".
            findings.add(new Finding(Finding.Level.WARNING, "Flagged samples",
                    String.format("%d sample%s exceed%s the %s threshold of %.2f. Highest: %s.",
                            flaggedIndices.size(), flaggedIndices.size() == 1 ? "" : "s",
                            flaggedIndices.size() == 1 ? "s" : "",
                            result.getScoreLabel(), result.getThreshold(), worst)));
            findings.add(new Finding(Finding.Level.INFO, "Before removing anything",
                    "Check the flagged samples' distributions in the Data Explorer and their class labels "
                            + "— an 'outlier' is often a mislabel or a genuinely interesting sample."));
        }
        return findings;
    }

    // ── Result ────────────────────────────────────────────────────────────

    /**
     * @param scores    per-sample outlier score
     * @param threshold threshold that {@link #getAboveThreshold()} cuts at
     * @param scoreName display label of the score
     */
    public record OutlierResult(double[] scores, double threshold, String scoreName,
                                String methodName) implements ValueThreshold, ScoredValues {

        /**
         * Counts the flagged samples and finds the largest score in one pass. maximum starts at 0,
         * so all-negative scores report a maximum of 0. The loop runs over the flagged array and
         * reads scores at the same index, so the two arrays must be the same length.
         */
        @Override
        public Map<String, Double> getScores() {
            boolean[] flagged = getAboveThreshold();
            int count = 0;
            double maximum = 0;
            for (int i = 0; i < flagged.length; i++) {
                if (flagged[i]) {
                    count++;
                }
                maximum = Math.max(maximum, scores[i]);
            }
            Map<String, Double> result = new LinkedHashMap<>();
            result.put("Flagged", (double) count);
            result.put("Threshold", threshold);
            result.put("Max score", maximum);
            return result;
        }

        @Override
        public double[] getValues() {
            return scores;
        }

        @Override
        public double getThreshold() {
            return threshold;
        }

        public String getScoreLabel() {
            return scoreName;
        }
    }

    // ── View ──────────────────────────────────────────────────────────────

    private static final class OutlierView implements ResultView {

        /**
         * A single PlotModel is shared by both plot panes; its style listener refreshes all three
         * sections.
         */
        private final PlotModel plot = new PlotModel();
        /**
         * Both panes take their group names from statusNames, so the groups are "Flagged" and
         * "Within limits".
         */
        private final PlotInspectorPane scoresView = new PlotInspectorPane(plot, "outliers-scores", this::statusNames);
        private final PlotInspectorPane mapView = new PlotInspectorPane(plot, "outliers", this::statusNames);
        private final VBox flaggedPanel = createFlaggedBox();
        private RunRecord context;
        private PcaScores.PcaResult projection;

        OutlierView() {
            // The Flagged style is seeded on each new view with a red diamond of size 11; later
            // user edits to it reach refresh through the listener below.
            PlotStyle.SeriesStyle flaggedStyle = plot.getStyle().getOrCreateStyle("Flagged", alertColor);
            flaggedStyle.shape = PlotStyle.MarkerShape.DIAMOND;
            flaggedStyle.size = 11.0;
            plot.getStyle().addListener(this::refresh);
        }

        @Override
        public List<Section> sections() {
            return List.of(
                    new Section("Scores", scoresView.getNode()),
                    new Section("Outlier map", mapView.getNode()),
                    new Section("Flagged samples", flaggedPanel));
        }

        @Override
        public void render(RunRecord record) {
            this.context = record;
            refresh();
        }

        /**
         * Gives the distinct statuses in order of first appearance; e.g. if the first sample is
         * flagged, "Flagged" is listed first.
         */
        private List<String> statusNames() {
            OutlierResult result = context == null ? null : context.resultOf(OutlierResult.class);
            if (result == null) {
                return List.of();
            }
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (boolean flagged : result.getAboveThreshold()) {
                names.add(flagged ? "Flagged" : "Within limits");
            }
            return List.copyOf(names);
        }

        private void refresh() {
            OutlierResult result = context == null ? null : context.resultOf(OutlierResult.class);
            Dataset dataset = context == null ? null : context.getDataset();
            if (result == null || dataset == null) {
                return;
            }
            // This is an identity comparison, so only a different Dataset object resets the cached
            // projection.
            if (plot.getDataset() != dataset) {
                plot.setDataset(dataset);
                projection = null;
            }
            if (projection == null) {
                projection = PcaScores.computePca(dataset, 3);
            }

            boolean[] flagged = result.getAboveThreshold();
            // statuses runs parallel to the samples and groups both the score chart and the
            // outlier map.
            String[] statuses = new String[flagged.length];
            for (int i = 0; i < statuses.length; i++) {
                statuses[i] = flagged[i] ? "Flagged" : "Within limits";
            }

            scoresView.setPlots(scoresView.registerPlot(buildScoresChart(dataset, result, statuses)));
            FeaturePlots.addFeaturePlots(mapView, plot, "outliers", projection.scores(),
                    projection.labels(), statuses, "Samples with outliers flagged", false);
            // setAll replaces the previous table or message, so repeated refreshes never stack
            // panels.
            flaggedPanel.getChildren().setAll(buildFlaggedTable(dataset, result, flagged));
        }

        private PlotPane buildScoresChart(Dataset dataset, OutlierResult result, String[] statuses) {
            int n = result.getValues().length;
            ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();
            data.xValues = new double[n];
            data.yValues = new double[n];
            data.rowIds = new int[n];
            // clone gives the chart an array of its own, separate from statuses.
            data.groups = statuses.clone();
            for (int i = 0; i < n; i++) {
                // X is the 1-based sample position, while rowIds holds the 0-based sample index.
                data.xValues[i] = i + 1;
                data.yValues[i] = result.getValues()[i];
                data.rowIds[i] = i;
            }
            PlotStyle style = plot.getStyle();
            // The tooltip text is the sample name plus the score to three decimals, formatted with
            // Locale.US.
            PlotPane pane = ScatterPlotFactory.createScatterChart(plot,
                    PlotStyler.getTitleOr(style, "outliers-scores", result.getScoreLabel() + " per sample"),
                    PlotStyler.getXLabelOr(style, "outliers-scores", "Sample index"),
                    PlotStyler.getYLabelOr(style, "outliers-scores", result.getScoreLabel()),
                    data,
                    index -> dataset.getSampleNames()[index]
                            + String.format(Locale.US, "%n%s = %.3f", result.getScoreLabel(), result.getValues()[index]));

            // Dashed threshold line, redrawn together with the plot.
            pane.addRedrawTask(() -> {
                // The overlay is cleared first, so each redraw leaves exactly one threshold line.
                pane.getOverlay().getChildren().clear();
                // When the pane reports it is not ready, the overlay stays empty.
                if (!pane.isPlotReady()) {
                    return;
                }
                // The line runs at the threshold height from x = 0.5 to n + 0.5, half a step
                // beyond the first and last points at 1 and n.
                Point2D left = pane.dataToLocal(0.5, result.getThreshold());
                Point2D right = pane.dataToLocal(n + 0.5, result.getThreshold());
                Line line = new Line(
                        left.getX(), left.getY(), right.getX(), right.getY());
                line.setStroke(alertColor);
                line.setStrokeWidth(1.4);
                // Dashes of 6 pixels with gaps of 4.
                line.getStrokeDashArray().setAll(6.0, 4.0);
                pane.getOverlay().getChildren().add(line);
            });
            return pane;
        }

        /**
         * Lists the flagged samples with the highest score first, or returns a muted message when
         * no sample is flagged.
         */
        private Node buildFlaggedTable(Dataset dataset, OutlierResult result, boolean[] flagged) {
            List<FlaggedSample> rows = new ArrayList<>();
            for (int i = 0; i < flagged.length; i++) {
                if (flagged[i]) {
                    // A dataset without labels shows a dash in the Class column.
                    rows.add(new FlaggedSample(
                            dataset.getSampleNames()[i],
                            dataset.getLabels() != null ? dataset.getLabels()[i] : "—",
                            result.getValues()[i]));
                }
            }
            // Sorting uses the raw double before it is formatted, so 10.5 ranks above 9.8 even
            // though the text "9.800" would sort after "10.500".
            rows.sort((a, b) -> Double.compare(b.score, a.score));
            if (rows.isEmpty()) {
                Label none = new Label("No samples exceed the threshold.");
                none.getStyleClass().add("text-muted");
                return none;
            }
            TableView<FlaggedSample> table = new TableView<>();
            TableColumn<FlaggedSample, String> colSample = new TableColumn<>("Sample");
            // PropertyValueFactory finds values by reflection through getSample, getClazz and
            // getScore, so those getter names must match the property strings.
            colSample.setCellValueFactory(new PropertyValueFactory<>("sample"));
            TableColumn<FlaggedSample, String> colClass = new TableColumn<>("Class");
            colClass.setCellValueFactory(new PropertyValueFactory<>("clazz"));
            TableColumn<FlaggedSample, String> colScore = new TableColumn<>(result.getScoreLabel());
            // The score column shows getScore's formatted string, not the double.
            colScore.setCellValueFactory(new PropertyValueFactory<>("score"));
            table.getColumns().add(colSample);
            table.getColumns().add(colClass);
            table.getColumns().add(colScore);
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            table.getStyleClass().add("metrics-table");
            table.getItems().setAll(rows);
            table.setMinHeight(380);
            return table;
        }
    }

    /**
     * Row model for the flagged table; it is public and has get-prefixed accessors so
     * PropertyValueFactory can read it.
     */
    public static final class FlaggedSample {
        private final String sample;
        private final String clazz;
        private final double score;

        public FlaggedSample(String sample, String clazz, double score) {
            this.sample = sample;
            this.clazz = clazz;
            this.score = score;
        }

        public String getSample() {
            return sample;
        }

        public String getClazz() {
            return clazz;
        }

        /**
         * Formats with three decimals in the default locale, so the decimal separator follows the
         * system locale, unlike the Locale.US tooltip on the chart.
         */
        public String getScore() {
            return String.format("%.3f", score);
        }
    }

    /**
     * Fill width and vertical growth let the table or the message take up the section's space.
     */
    private static VBox createFlaggedBox() {
        VBox box = new VBox();
        box.setFillWidth(true);
        VBox.setVgrow(box, Priority.ALWAYS);
        return box;
    }
}
