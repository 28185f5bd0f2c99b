/*
 * Registers spectral clustering as an Explore analysis method and renders its results. The
 * descriptor sizes its parameters by sample count, estimates cost from n², and runs SpectralEngine
 * plus a mean silhouette, returning one SpectralResult. Findings and SpectralView both read that
 * record back from the RunRecord. The view feeds four inspector panes that share one PlotModel, so
 * any style change redraws them all, and it caches PCA scores until the dataset changes.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.Distances;
import de.daltatec.chemlab.engine.SpectralEngine;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.HeatmapView;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import app.pca.ClusterLabels;
import app.pca.ScoredValues;

/**
 * The spectral-clustering method for the Explore workspace: clusters samples using
 * the eigenvectors of an affinity-graph Laplacian (Ng–Jordan–Weiss),
 * separating non-convex groups (e.g. rings) that k-means cannot. O(n³), so intended
 * for small datasets; the eigengap heuristic suggests a cluster count.
 */
public final class SpectralClusteringView {

    public static AnalysisMethod spectralDescriptor() {
        return AnalysisMethod.builder("spectral", "Spectral Clustering", AnalysisCategory.CLUSTERING)
                .setSummary("Clusters the samples with the eigenvectors of a similarity-graph "
                        + "Laplacian (Ng-Jordan-Weiss), separating groups by connectivity rather than "
                        + "compactness — finds rings and curved clusters that k-means cannot.")
                .setDetails("When clusters are non-convex or defined by connectivity; check the eigengap "
                        + "tab for the supported number of clusters.")
                .setHint("O(n³) eigendecomposition of an n×n Laplacian — fine for small n.")
                .setTags("Ng, Jordan & Weiss, On spectral clustering, NIPS 2002")
                .setParameters(ds -> {
                    // Upper bound for k and for the neighbour count: sample count minus one, never
                    // below 2, assuming 100 samples when no dataset is given. For example, 5
                    // samples give 4, 2 samples give 2 and no dataset gives 99. The defaults are
                    // clamped to it, so with 3 samples k defaults to 2 and neighbours to 2.
                    int maxClusters = Math.max(2, (ds == null ? 100 : ds.sampleCount()) - 1);
                    return List.of(
                            ParamSpec.intParam("k", "Number of clusters (k)",
                                    "How many clusters to extract.",
                                    Math.min(3, maxClusters), 2, maxClusters, 1),
                            ParamSpec.enumParam("affinity", "Affinity",
                                    "RBF similarity, or an unweighted symmetrised kNN graph (better for rings/manifolds).",
                                    "RBF", List.of("RBF", "KNN")),
                            ParamSpec.doubleParam("gamma", "Gamma (RBF)",
                                    "RBF width; 0 = automatic median-distance heuristic.", 0.0, 0, 1000, 0.01),
                            ParamSpec.intParam("neighbors", "Neighbours (kNN affinity)",
                                    "Graph degree when Affinity = KNN.",
                                    Math.min(10, maxClusters), 2, maxClusters, 1),
                            ParamSpec.intParam("seed", "Random seed",
                                    "Seeds the k-means step on the spectral embedding.", 42, 0, 1_000_000, 1));
                })
                .setEstimator((ds, p) -> {
                    // Cost grows with the n×n matrices, 32 per cell; n is a long so n*n cannot
                    // overflow int, e.g. 500 samples give 8,000,000.
                    long n = ds.sampleCount();
                    return 32L * n * n;
                })
                .setRunner((ds, p, monitor) -> {
                    // k, neighbours and seed arrive as Integer, while gamma is read through Number
                    // so any boxed numeric works. valueOf needs the exact strings "RBF" or "KNN"
                    // and throws IllegalArgumentException for anything else.
                    int k = (Integer) p.get("k");
                    SpectralEngine.Affinity affinity = SpectralEngine.Affinity.valueOf((String) p.get("affinity"));
                    double gamma = ((Number) p.get("gamma")).doubleValue();
                    int neighbors = (Integer) p.get("neighbors");
                    long seed = ((Integer) p.get("seed")).longValue();
                    SpectralEngine.SpectralResult clustering = SpectralEngine.spectralEmbed(ds.getValues(), k, affinity,
                            gamma, neighbors, seed);
                    // Silhouette is measured on the raw feature values, not on the spectral
                    // embedding, using the returned labels and the requested k.
                    double silhouette = Distances.mean(
                            Distances.silhouetteValues(ds.getValues(), clustering.labels(), k));
                    // Argument order matters: the record's clusterCount is the requested k, while
                    // its eigengapK slot receives the engine's clusterCount().
                    return List.of(new SpectralResult(clustering.labels(), k, clustering.embedding(),
                            clustering.eigenvalues(), clustering.clusterCount(), clustering.affinity(), silhouette));
                })
                .setView(SpectralView::new)
                .setFindings(SpectralClusteringView::findings)
                .build();
    }

    /**
     * Returns an empty list when the run holds no SpectralResult. Otherwise it always gives
     * exactly two findings: the eigengap check and the separation check.
     */
    private static List<Finding> findings(RunRecord run) {
        SpectralResult result = run.resultOf(SpectralResult.class);
        if (result == null) {
            return List.of();
        }
        List<Finding> findings = new ArrayList<>();
        int eigengapK = result.getEigengapK();
        findings.add(new Finding(
                eigengapK == result.getClusterCount() ? Finding.Level.INFO : Finding.Level.WARNING,
                "Eigengap check",
                String.format("The largest Laplacian eigengap supports k=%d%s.", eigengapK,
                        eigengapK == result.getClusterCount() ? ", matching your choice" : " — consider trying that value")));
        // The 0.25 threshold is inclusive, so a silhouette of exactly 0.25 is INFO and 0.24 is
        // WARNING.
        findings.add(new Finding(result.getSilhouette() >= 0.25 ? Finding.Level.INFO : Finding.Level.WARNING,
                "Cluster separation",
                String.format("Mean silhouette in the original feature space is %.2f. Note that spectral "
                        + "clusters are connectivity-based, so a low silhouette can still be a correct "
                        + "non-convex clustering.", result.getSilhouette())));
        return findings;
    }

    /** Cluster assignments plus the spectral embedding, eigenvalues and affinity matrix. */
    public record SpectralResult(int[] assignments, int clusterCount,
                                 double[][] embedding,
                                 double[] eigenvalues, int eigengapK,
                                 double[][] affinity, double silhouette)
            implements ScoredValues, ClusterLabels {

        @Override public int[] getLabels() { return assignments; }

        @Override public int getClusterCount() { return clusterCount; }

        /**
         * A LinkedHashMap keeps the display order Clusters, Eigengap k, Silhouette; the integer
         * counts are widened to double.
         */
        @Override
        public Map<String, Double> getScores() {
            Map<String, Double> scores = new LinkedHashMap<>();
            scores.put("Clusters", (double) clusterCount);
            scores.put("Eigengap k", (double) eigengapK);
            scores.put("Silhouette", silhouette);
            return scores;
        }

        public double[][] getEmbedding() { return embedding; }

        public double[] getEigenvalues() { return eigenvalues; }

        public int getEigengapK() { return eigengapK; }

        public double[][] getAffinity() { return affinity; }

        public double getSilhouette() { return silhouette; }
    }

    /**
     * Owns one PlotModel shared by all four panes, so every pane reads the same style and dataset.
     */
    private static final class SpectralView implements ResultView {

        private final PlotModel plotContext = new PlotModel();

        /**
         * Only the clusters and embedding panes get a class supplier and therefore a class style
         * editor. The eigengap and affinity panes pass null and have none.
         */
        private final PlotInspectorPane clustersPane =
                new PlotInspectorPane(plotContext, "spectral", this::clusterLabels);

        private final PlotInspectorPane eigengapPane = new PlotInspectorPane(plotContext, "spectral-eigengap", null);
        private final PlotInspectorPane embeddingPane =
                new PlotInspectorPane(plotContext, "spectral-embedding", this::clusterLabels);
        private final PlotInspectorPane affinityPane = new PlotInspectorPane(plotContext, null, null);
        private RunRecord context;
        private PcaScores.PcaResult pcaResult;

        /**
         * Style edits call refresh, which does nothing until render has supplied a run.
         */
        SpectralView() {
            plotContext.getStyle().addListener(this::refresh);
        }

        @Override
        public List<Section> sections() {
            return List.of(
                    new Section("Clusters", clustersPane.getNode()),
                    new Section("Eigengap", eigengapPane.getNode()),
                    new Section("Spectral embedding", embeddingPane.getNode()),
                    new Section("Affinity matrix", affinityPane.getNode()));
        }

        @Override
        public void render(RunRecord run) {
            this.context = run;
            refresh();
        }

        /**
         * Distinct cluster names in first-appearance order. The LinkedHashSet drops repeats, so
         * labels [1,0,1] give two names. Before any run it returns an empty list.
         */
        private List<String> clusterLabels() {
            SpectralResult result = context == null ? null : context.resultOf(SpectralResult.class);
            if (result == null) {
                return List.of();
            }
            Set<String> labels = new LinkedHashSet<>();
            for (int cluster : result.getLabels()) {
                labels.add(result.labelName(cluster));
            }
            return List.copyOf(labels);
        }

        /**
         * Rebuilds every pane from the current run. It stops early unless both a SpectralResult
         * and a dataset exist.
         */
        private void refresh() {
            SpectralResult result = context == null ? null : context.resultOf(SpectralResult.class);
            Dataset dataset = context == null ? null : context.getDataset();
            if (result == null || dataset == null) {
                return;
            }
            // Compares by identity: a different Dataset object resets the model's dataset and
            // drops the cached PCA, so PCA is recomputed only for new data, not on style changes.
            if (plotContext.getDataset() != dataset) {
                plotContext.setDataset(dataset);
                pcaResult = null;
            }
            if (pcaResult == null) {
                // At most three components are fitted for the clusters scatter.
                pcaResult = PcaScores.computePca(dataset, 3);
            }

            // One name per sample, index-aligned with the dataset rows and thus with the PCA score
            // rows.
            String[] clusterNames = new String[result.getLabels().length];
            for (int i = 0; i < clusterNames.length; i++) {
                clusterNames[i] = result.labelName(result.getLabels()[i]);
            }

            FeaturePlots.addFeaturePlots(clustersPane, plotContext, "spectral",
                    pcaResult.scores(), pcaResult.labels(), clusterNames,
                    "Spectral clusters", false);

            // setPlots releases whatever the pane showed before, so each refresh replaces rather
            // than stacks content.
            eigengapPane.setPlots(buildEigengapChart(result));

            // The width of the embedding's first row decides whether a scatter is possible; fewer
            // than two coordinates gets a muted notice instead.
            if (result.getEmbedding()[0].length >= 2) {
                FeaturePlots.addFeaturePlots(embeddingPane, plotContext, "spectral-embedding",
                        result.getEmbedding(), spectralLabels(result.getEmbedding()[0].length),
                        clusterNames, "Samples in spectral coordinates", false);
            } else {
                Label oneDim = new Label("The spectral embedding has a single coordinate — no scatter.");
                oneDim.getStyleClass().add("text-muted");
                embeddingPane.setPlots(oneDim);
            }

            // The affinity matrix is n×n over samples, so the sample names label both axes.
            affinityPane.setPlots(HeatmapView.createHeatmap(result.getAffinity(),
                    dataset.getSampleNames(), dataset.getSampleNames(),
                    false, "affinity", plotContext.getStyle()));
        }

        /**
         * One-based axis names, e.g. k=3 gives "Spectral 1", "Spectral 2", "Spectral 3".
         */
        private String[] spectralLabels(int k) {
            String[] labels = new String[k];
            for (int i = 0; i < k; i++) {
                labels[i] = "Spectral " + (i + 1);
            }
            return labels;
        }

        /**
         * Plots at most the first ten eigenvalues, at one-based x positions. The x range spans 0.5
         * to show+0.5 with unit ticks so each point sits centred on an integer, e.g. 4 eigenvalues
         * use 0.5–4.5.
         */
        private Node buildEigengapChart(SpectralResult result) {
            int show = Math.min(10, result.getEigenvalues().length);
            NumberAxis xAxis = new NumberAxis(0.5, show + 0.5, 1);
            NumberAxis yAxis = new NumberAxis();
            // Axis labels and title fall back to the given defaults unless the style under the
            // "spectral-eigengap" key overrides them.
            xAxis.setLabel(PlotStyler.getXLabelOr(plotContext.getStyle(), "spectral-eigengap", "Eigenvalue index (ascending)"));
            yAxis.setLabel(PlotStyler.getYLabelOr(plotContext.getStyle(), "spectral-eigengap", "Laplacian eigenvalue"));
            LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
            chart.setTitle(PlotStyler.getTitleOr(plotContext.getStyle(), "spectral-eigengap", "Smallest Laplacian eigenvalues"));
            chart.setAnimated(false);
            chart.setLegendVisible(false);

            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            for (int i = 0; i < show; i++) {
                series.getData().add(new XYChart.Data<>(i + 1, result.getEigenvalues()[i]));
            }
            chart.getData().add(series);
            PlotStyler.applyStyle(chart, plotContext.getStyle());

            Label hint = new Label(String.format(
                    "A large jump after the k-th eigenvalue supports k clusters; here the largest gap "
                            + "follows k=%d.", result.getEigengapK()));
            hint.getStyleClass().add("text-muted");
            hint.setWrapText(true);
            VBox box = new VBox(8, chart, hint);
            VBox.setVgrow(chart, Priority.ALWAYS);
            // Vgrow lets the chart take spare height, and the 360 px minimum keeps it readable
            // when the pane is short.
            chart.setMinHeight(360);
            return box;
        }
    }
}
