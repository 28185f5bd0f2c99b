/*
 * Runs OPTICS density clustering on the dataset's raw values. It packages the visit order,
 * per-sample reachability, flat labels from the extraction cut, the noise count and a noise-free
 * mean silhouette into one OpticsResult. createAnalysis wires the parameters, a cost estimate, the
 * runner, the findings builder and the view factory into an AnalysisMethod. The findings read only
 * that stored result. OpticsView keeps the current RunRecord and rebuilds both of its sections on
 * each render and on each plot-style change. Its cluster scatter uses a three-component PCA
 * projection that is cached per dataset, and noise samples get a style of their own.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.DensityClustering;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.ResultView.Section;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotStyle;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import app.pca.ScoredValues;
import app.pca.ClusterLabels;

/**
 * OPTICS density ordering: points are ordered by density reachability so that
 * clusters of differing density appear as valleys in the reachability plot,
 * without the single global eps that DBSCAN needs.
 *
 * <p>The analysis presents the reachability plot together with the flat
 * extraction cut (equivalent to DBSCAN at that eps), the resulting flat
 * clustering in a projection of the samples, and a silhouette summary.</p>
 */
public final class OpticsAnalysis {

    /**
     * Colour of the "Noise" series style; it is applied only when no style of that name exists
     * yet.
     */
    private static final Color noiseColor = Color.web("#9CA3AF");

    public static AnalysisMethod createAnalysis() {
        // The estimator grows with the square of the sample count, in line with the all-pairs
        // distance work: 1,000 samples give 16 × 1,000 × 1,000 = 16,000,000.
        return AnalysisMethod.builder("optics", "OPTICS", AnalysisCategory.CLUSTERING)
                .setSummary("Orders the samples by density reachability so clusters of ANY density "
                        + "show up as valleys in one reachability plot — a density-based view that "
                        + "does not need a single global eps like DBSCAN.")
                .setDetails("When clusters differ in density (a single DBSCAN eps cannot fit all) "
                        + "or you want to inspect density structure before committing to a "
                        + "clustering.")
                .setHint("O(n²) distances; flat clusters come from a DBSCAN-equivalent cut of the "
                        + "reachability plot.")
                .setTags("Ankerst, Breunig, Kriegel & Sander, OPTICS, SIGMOD 1999")
                .setParameters(dataset -> List.of(
                        ParamSpec.intParam("minPts", "Min points",
                                "Core-point threshold (neighbourhood counts include the point itself).",
                                4, 2, 50, 1),
                        ParamSpec.doubleParam("maxEps", "Max eps",
                                "Neighbourhood radius cap; 0 = unbounded (recommended).",
                                0.0, 0.0, 1e9, 0.5),
                        ParamSpec.doubleParam("cutEps", "Extraction cut",
                                "Reachability level for the flat clustering; 0 = automatic "
                                + "(1.5 × median reachability).",
                                0.0, 0.0, 1e9, 0.1)))
                .setEstimator((dataset, params) -> 16L * dataset.sampleCount() * dataset.sampleCount())
                .setRunner((dataset, params, monitor) -> {
                    // minPts is cast straight to int, so its value must arrive boxed as an
                    // Integer; the two doubles go through Number, so any numeric box is accepted.
                    int minPts = (int) params.get("minPts");
                    double maxEps = ((Number) params.get("maxEps")).doubleValue();
                    double cutEps = ((Number) params.get("cutEps")).doubleValue();

                    // The clustering returns the labels, visit order, reachability and a
                    // threshold. That returned threshold, not the cutEps argument, is what the
                    // result stores and what every finding and chart title shows.
                    DensityClustering.DensityClusterResult clustering = DensityClustering.clusterOptics(
                            dataset.getValues(), minPts, maxEps, cutEps);
                    // The silhouette uses the same raw values the clustering saw; silhouetteScore
                    // drops the noise points itself.
                    double silhouette = silhouetteScore(
                            dataset.getValues(), clustering.getLabels(), clustering.getClusterCount());
                    // Any negative label counts as noise; e.g. labels {0, -1, 1, -1} give a noise
                    // count of 2.
                    int noiseCount = 0;
                    for (int label : clustering.getLabels()) {
                        if (label < 0) {
                            noiseCount++;
                        }
                    }
                    // The run yields a single result object, and buildFindings and the view both
                    // fetch it from the RunRecord by its type.
                    return List.of(new OpticsResult(
                            clustering.getLabels(), clustering.getClusterCount(),
                            clustering.order(), clustering.reachability(),
                            clustering.getThreshold(), noiseCount, silhouette));
                })
                .setView(OpticsView::new)
                .setFindings(OpticsAnalysis::buildFindings)
                .build();
    }

    /** Mean silhouette over non-noise points. */
    private static double silhouetteScore(double[][] values, int[] labels, int clusterCount) {
        // With zero or one cluster no silhouette is defined, so 0.0 is returned; buildFindings
        // reports the silhouette only at two or more clusters anyway.
        if (clusterCount < 2) {
            return 0.0;
        }
        // Subset to non-noise points.
        java.util.List<Integer> kept = new java.util.ArrayList<>();
        // kept holds the original indices of the non-noise samples in ascending order, so subset
        // and subLabels stay row-aligned.
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] >= 0) {
                kept.add(i);
            }
        }
        double[][] subset = new double[kept.size()][];
        int[] subLabels = new int[kept.size()];
        for (int i = 0; i < kept.size(); i++) {
            // Each row is referenced, not copied, so the subset shares its arrays with the dataset
            // values.
            subset[i] = values[kept.get(i)];
            subLabels[i] = labels[kept.get(i)];
        }
        // The per-point silhouettes of the kept points are averaged into one number.
        return de.daltatec.chemlab.engine.Distances.mean(
                de.daltatec.chemlab.engine.Distances.silhouetteValues(subset, subLabels, clusterCount));
    }

    /**
     * Builds one headline finding chosen by cluster count and noise share, then a fixed guide to
     * reading the plot, then a silhouette finding when there are two or more clusters.
     */
    private static List<Finding> buildFindings(RunRecord record) {
        OpticsResult result = record.resultOf(OpticsResult.class);
        if (result == null) {
            return List.of();
        }
        List<Finding> findings = new ArrayList<>();
        // Share of all samples that are labelled noise; an empty label array gives 0 instead of a
        // division by zero.
        double noiseShare = result.getLabels().length == 0 ? 0.0
                : (double) result.getNoiseCount() / result.getLabels().length;
        // The branches are exclusive and checked in order, so "no clusters" wins over "high
        // noise". With 40 samples and 12 noise points the share is exactly 0.3, which is not above
        // 0.3, so the plain extraction summary is shown.
        if (result.getClusterCount() == 0) {
            findings.add(new Finding(Finding.Level.CRITICAL, "No clusters extracted",
                    "No point is core at the extraction cut — raise the cut (or Min points down)."));
        } else if (noiseShare > 0.3) {
            findings.add(new Finding(Finding.Level.WARNING, "High noise fraction",
                    String.format("%.0f%% of samples are noise at the current cut (%.3g). "
                                    + "Raise the Extraction cut towards the top of the valleys in the reachability plot.",
                            noiseShare * 100.0, result.getCutLevel())));
        } else {
            findings.add(new Finding(Finding.Level.INFO, "Extraction",
                    String.format("%d cluster%s and %d noise point%s at cut %.3g.",
                            result.getClusterCount(), result.getClusterCount() == 1 ? "" : "s",
                            result.getNoiseCount(), result.getNoiseCount() == 1 ? "" : "s",
                            result.getCutLevel())));
        }
        findings.add(new Finding(Finding.Level.INFO, "Reading the reachability plot",
                "Each valley is a cluster; the deeper the valley, the denser the cluster. "
                        + "Cutting at a given height reproduces DBSCAN with that eps."));
        if (result.getClusterCount() >= 2) {
            // A mean silhouette of 0.25 or more is INFO; anything lower, e.g. 0.18, becomes a
            // WARNING.
            findings.add(new Finding(result.getSilhouette() >= 0.25 ? Finding.Level.INFO : Finding.Level.WARNING,
                    "Cluster separation",
                    String.format("Mean silhouette (noise excluded) is %.2f.",
                            result.getSilhouette())));
        }
        return findings;
    }

    // ── Result ────────────────────────────────────────────────────────────

    /** @param order the OPTICS visit order over sample indices */
    public record OpticsResult(int[] clusterLabels, int clusterCount, int[] order,
                               double[] reachability, double cutLevel, int noiseCount,
                               double silhouette) implements ScoredValues, ClusterLabels {

        /**
         * Summary metrics in fixed insertion order: cluster count, noise as a percentage of all
         * samples, and the cut used. E.g. 5 noise points among 50 samples give 10.0.
         */
        @Override
        public Map<String, Double> getScores() {
            Map<String, Double> scores = new LinkedHashMap<>();
            scores.put("Clusters", (double) clusterCount);
            scores.put("Noise %", clusterLabels.length == 0 ? 0.0
                    : 100.0 * noiseCount / clusterLabels.length);
            scores.put("Cut used", cutLevel);
            return scores;
        }

        @Override
        public int[] getLabels() {
            return clusterLabels;
        }

        @Override
        public int getClusterCount() {
            return clusterCount;
        }

        public int[] getOrder() {
            return order;
        }

        /**
         * Indexed by sample index, not by visit position; the chart reads it as
         * reachability[order[i]].
         */
        public double[] getReachability() {
            return reachability;
        }

        public double getCutLevel() {
            return cutLevel;
        }

        public int getNoiseCount() {
            return noiseCount;
        }

        public double getSilhouette() {
            return silhouette;
        }
    }

    // ── View ──────────────────────────────────────────────────────────────

    private static final class OpticsView implements ResultView {

        /**
         * One PlotModel and its style are shared by both panes, so a style edit made in either
         * pane refreshes both sections through the listener registered in the constructor.
         */
        private final PlotModel plot = new PlotModel();
        private final PlotInspectorPane reachabilityView = new PlotInspectorPane(plot, "optics-reachability", null);
        private final PlotInspectorPane clustersView = new PlotInspectorPane(plot, "optics", this::clusterNames);
        /**
         * Last rendered run; it is null until render is first called, and until then refresh does
         * nothing and clusterNames returns an empty list.
         */
        private RunRecord context;
        /**
         * Three-component PCA scores for the cluster scatter, cached until the dataset instance
         * changes.
         */
        private PcaScores.PcaResult projection;

        OpticsView() {
            // Every style change rebuilds the charts from the current context.
            plot.getStyle().addListener(this::refresh);
        }

        @Override
        public List<Section> sections() {
            return List.of(
                    new Section("Reachability", reachabilityView.getNode()),
                    new Section("Clusters", clustersView.getNode()));
        }

        @Override
        public void render(RunRecord record) {
            this.context = record;
            refresh();
        }

        private List<String> clusterNames() {
            // Gives the distinct display names of the labels in order of first appearance; e.g.
            // labels {1, -1, 0, 1} give three names, with label 1's name first.
            OpticsResult result = context == null ? null : context.resultOf(OpticsResult.class);
            if (result == null) {
                return List.of();
            }
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (int label : result.getLabels()) {
                names.add(result.labelName(label));
            }
            return List.copyOf(names);
        }

        private void refresh() {
            OpticsResult result = context == null ? null : context.resultOf(OpticsResult.class);
            Dataset dataset = context == null ? null : context.getDataset();
            if (result == null || dataset == null) {
                return;
            }
            // This is an identity comparison: a different Dataset object, even one with equal
            // contents, resets the cached projection.
            if (plot.getDataset() != dataset) {
                plot.setDataset(dataset);
                projection = null;
            }
            if (projection == null) {
                projection = PcaScores.computePca(dataset, 3);
            }
            // The Noise style is seeded only when it is absent, so later user edits to its colour,
            // marker or opacity survive each refresh.
            if (plot.getStyle().findStyle("Noise") == null) {
                PlotStyle.SeriesStyle noise = plot.getStyle().getOrCreateStyle("Noise", noiseColor);
                noise.shape = PlotStyle.MarkerShape.CROSS;
                noise.opacity = 0.6;
            }

            reachabilityView.setPlots(buildReachabilityChart(dataset, result));

            // assigned runs parallel to the samples and becomes the grouping of the projection
            // scatter; samples with the same label share a group.
            String[] assigned = new String[result.getLabels().length];
            for (int i = 0; i < assigned.length; i++) {
                assigned[i] = result.labelName(result.getLabels()[i]);
            }
            FeaturePlots.addFeaturePlots(clustersView, plot, "optics",
                    projection.scores(), projection.labels(), assigned,
                    "OPTICS clusters (cut "
                            + String.format(Locale.US, "%.3g", result.getCutLevel()) + ")", false);
        }

        private Node buildReachabilityChart(Dataset dataset, OpticsResult result) {
            int n = result.getOrder().length;
            // max tracks the largest finite reachability and starts at 0, so all-infinite values
            // leave it at 0.
            double max = 0.0;
            for (double r : result.getReachability()) {
                if (r != Double.POSITIVE_INFINITY) {
                    max = Math.max(max, r);
                }
            }
            // Infinite reachability is drawn just above the tallest finite bar: a maximum of 2.0
            // places it at 2.3, and if no finite value is above 0 it sits at 1.0.
            double infinityPlace = max > 0 ? max * 1.15 : 1.0;

            // The axis spans 0 to n + 1 so the first and last points, at 1 and n, are not on the
            // edge. The tick step is a tenth of n but at least 1, e.g. 25 samples give a step of 2
            // and 7 samples a step of 1.
            NumberAxis xAxis = new NumberAxis(0, n + 1, Math.max(1, n / 10));
            NumberAxis yAxis = new NumberAxis();
            xAxis.setLabel(PlotStyler.getXLabelOr(plot.getStyle(), "optics-reachability", "Sample (visit order)"));
            yAxis.setLabel(PlotStyler.getYLabelOr(plot.getStyle(), "optics-reachability", "Reachability distance"));

            AreaChart<Number, Number> chart = new AreaChart<>(xAxis, yAxis);
            chart.setTitle(PlotStyler.getTitleOr(plot.getStyle(), "optics-reachability", "Reachability plot — valleys are clusters"));
            chart.setAnimated(false);
            // Symbols are off so the area reads as one profile; animation is off so a chart
            // rebuilt on refresh appears at once.
            chart.setCreateSymbols(false);

            XYChart.Series<Number, Number> reach = new XYChart.Series<>();
            reach.setName("Reachability");
            for (int i = 0; i < n; i++) {
                // Position i + 1 on the x axis shows the reachability of the i-th visited sample.
                double value = result.getReachability()[result.getOrder()[i]];
                if (value == Double.POSITIVE_INFINITY) {
                    value = infinityPlace;
                }
                reach.getData().add(new XYChart.Data<>(i + 1, value));
            }
            XYChart.Series<Number, Number> cut = new XYChart.Series<>();
            cut.setName("Extraction cut");
            // Two points at the ends of the axis draw the cut as a horizontal line across the
            // whole plot.
            cut.getData().add(new XYChart.Data<>(0, result.getCutLevel()));
            cut.getData().add(new XYChart.Data<>(n + 1, result.getCutLevel()));

            chart.getData().add(reach);
            chart.getData().add(cut);
            PlotStyler.applyStyle(chart, plot.getStyle());

            Label hint = new Label(
                    "Bars at the ceiling are the start of a new density-connected region "
                            + "(undefined reachability). Hover the Clusters tab for sample identities.");
            hint.getStyleClass().add("text-muted");
            hint.setWrapText(true);
            VBox wrap = new VBox(8, chart, hint);
            VBox.setVgrow(chart, Priority.ALWAYS);
            chart.setMinHeight(380);
            return wrap;
        }
    }
}
