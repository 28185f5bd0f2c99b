/*
 * Registers hierarchical clustering as an analysis method and shows its result. The runner
 * clusters the dataset's value matrix and cuts the tree into k groups. It scores the tree with
 * cophenetic correlation and the cut with mean silhouette, then packs everything into an
 * HcaResult; the findings function turns those two scores into graded notes. The view reads that
 * result back from the run record. It redraws a dendrogram, a cluster scatter over a
 * three-component PCA of the input, and a pairwise distance heatmap, all sharing one plot model
 * whose style changes trigger a redraw.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.Distances;
import de.daltatec.chemlab.engine.HierarchicalEngine;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.DendrogramView;
import de.daltatec.chemlab.ui.plot.HeatmapView;
import de.daltatec.chemlab.ui.plot.PlotModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import results.ClusteredResult;
import results.ResultData;
import app.pca.ScoredValues;

public final class HcaAnalysis {
    public static AnalysisMethod buildDefinition() {
        AnalysisMethod def = AnalysisMethod.builder("hca", "Hierarchical Clustering", AnalysisCategory.CLUSTERING)
                .setSummary("Builds a tree of nested clusters by repeatedly merging the two closest clusters (Euclidean distance, Lance-Williams linkage), then cuts it into k groups.")
                .setDetails("When you want to see cluster structure at every scale as a dendrogram, without committing to a fixed number of clusters up front.")
                .setHint("O(n\u00b2) memory \u2014 best for up to a few thousand samples.")
                .setTags("M\u00fcllner, Modern hierarchical, agglomerative clustering algorithms, 2011")
                .setParameters(dataset -> {
                    // The upper bound for k is one less than the sample count, floored at 2, and
                    // 100 samples are assumed when there is no dataset. For example, 5 samples
                    // give a range of 2..4 with default 3, while 2 samples give 2..2 with default
                    // 2.
                    int sampleCount = Math.max(2, (dataset != null ? dataset.sampleCount() : 100) - 1);
                    return List.of(
                            ParamSpec.enumParam("linkage", "Linkage", "How the distance between two clusters is defined.", "WARD", List.of("WARD", "COMPLETE", "AVERAGE", "SINGLE")),
                            ParamSpec.intParam("k", "Clusters to cut (k)", "Number of flat clusters to extract from the tree.", Math.min(3, sampleCount), 2, sampleCount, 1)
                    );
                })
                .setEstimator((dataset, params) -> {
                    long n = dataset.sampleCount();
                    // The estimate grows with the square of twice the sample count: 1000 samples
                    // give 8 × 2000 × 2000 = 32,000,000.
                    return 8L * (2 * n) * (2 * n);
                })
                .setRunner((dataset, params, onProgress) -> {
                    // The linkage string is mapped by name, so the choices listed in the enum
                    // parameter must match the engine's constant names exactly.
                    HierarchicalEngine.Linkage linkage = HierarchicalEngine.Linkage.valueOf((String) params.get("linkage"));
                    int k = (int) params.get("k");
                    double[][] X = dataset.getValues();
                    // Each later step reads this same dendrogram: the flat assignments come from
                    // cutting it, and the cophenetic score compares it against X.
                    HierarchicalEngine.Dendrogram dendrogram = HierarchicalEngine.cluster(X, linkage);
                    int[] assignments = HierarchicalEngine.cutTree(dendrogram, k);
                    double cophenetic = HierarchicalEngine.copheneticCorrelation(X, dendrogram);
                    // Silhouette is computed per sample against the cut assignments and then
                    // averaged, so it judges the chosen k rather than the whole tree.
                    double[] silhouette = Distances.silhouetteValues(X, assignments, k);
                    double meanSil = Distances.mean(silhouette);
                    double cutHeight = cutHeight(dendrogram, k);
                    // Sample names travel inside the result, and the view labels the dendrogram
                    // leaves from them rather than from the dataset.
                    return List.of(new HcaResult(assignments, k, dendrogram.merges(), dendrogram.heights(), dataset.getSampleNames(), cophenetic, meanSil, cutHeight));
                })
                .setView(HcaView::new)
                .setFindings(HcaAnalysis::findings)
                .build();
        return def;
    }

    /**
     * Dendrogram height at which the tree cuts into {@code k} clusters: the midpoint between the last merge
     * the flat clusters survive and the first merge that removes them ({@code k=2} → the root merge). {@code -1}
     * when {@code k} is out of range.
     */
    private static double cutHeight(HierarchicalEngine.Dendrogram dendrogram, int k) {
        int n = dendrogram.heights().length;
        // With heights {0.5, 1.0, 2.0, 4.0} (n = 4), k = 2 averages heights[2] and heights[3] to
        // 3.0, and k = 4 averages heights[0] and heights[1] to 0.75. k = 5 falls outside the range
        // and yields -1.
        if (k <= 1 || k > n) return -1;
        return (dendrogram.heights()[n - k] + dendrogram.heights()[n - k + 1]) / 2.0;
    }

    private static List<Finding> findings(RunRecord run) {
        HcaResult result = run.resultOf(HcaResult.class);
        // A run without an HcaResult produces no findings rather than an error.
        if (result == null) return List.of();
        List<Finding> out = new ArrayList<>();
        // Cophenetic correlation: how faithfully the tree preserves the original distance matrix.
        Finding.Level cophLevel = result.copheneticCorrelation >= 0.75 ? Finding.Level.INFO
                : result.copheneticCorrelation >= 0.5 ? Finding.Level.WARNING : Finding.Level.CRITICAL;
        // The same 0.75 and 0.5 thresholds pick both the level and the wording, so 0.60 gives
        // WARNING with "moderately" and 0.40 gives CRITICAL with "poorly". Keep the two chains in
        // step when changing them.
        out.add(new Finding(cophLevel, "Tree faithfulness", String.format(
                "Cophenetic correlation is %.2f \u2014 the dendrogram preserves the original pairwise distances %s.",
                result.copheneticCorrelation,
                result.copheneticCorrelation >= 0.75 ? "well" : result.copheneticCorrelation >= 0.5 ? "moderately" : "poorly")));
        // Mean silhouette has only two levels: 0.25 or above is INFO, and anything lower,
        // including negative values, is WARNING.
        out.add(new Finding(result.meanSilhouette >= 0.25 ? Finding.Level.INFO : Finding.Level.WARNING, "Cut quality",
                String.format("Cutting into %d clusters gives a mean silhouette of %.2f.", result.clusterCount(), result.meanSilhouette)));
        return out;
    }

    /**
     * Result shared by the runner, the findings and the view; clusterCount is the k that was cut,
     * and labels hold the sample names in row order.
     */
    public record HcaResult(int[] assignments, int clusterCount, int[][] merges, double[] heights, String[] labels,
                            double copheneticCorrelation, double meanSilhouette, double cutHeight)
            implements ResultData, ScoredValues, ClusteredResult {
        @Override public Map<String, Double> getScores() {
            // LinkedHashMap keeps the scores in insertion order: cluster count, cophenetic r, then
            // mean silhouette.
            Map<String, Double> s = new LinkedHashMap<>();
            s.put("Clusters", (double) clusterCount);
            s.put("Cophenetic r", copheneticCorrelation);
            s.put("Mean silhouette", meanSilhouette);
            return s;
        }
        public int[][] getMerges() { return merges; }
        public double[] getHeights() { return heights; }
        public String[] getLabels() { return labels; }
        public double getCutHeight() { return cutHeight; }
    }

    /**
     * context is the last rendered run, while pcaOfInput and pairwiseDistance are caches tied to
     * the dataset currently held by the plot model.
     */
    private static final class HcaView implements ResultView {
        private final PlotModel plot = new PlotModel();
        private final PlotInspectorPane dendrogramPanel = new PlotInspectorPane(plot, null, null);
        /**
         * Only the clusters panel gets a label supplier, and it lists the cluster names of the
         * current run.
         */
        private final PlotInspectorPane clustersPanel = new PlotInspectorPane(plot, "hca", this::clusterLabels);
        private final PlotInspectorPane distancePanel = new PlotInspectorPane(plot, null, null);
        private RunRecord context;
        private PcaScores.PcaResult pcaOfInput;
        private double[][] pairwiseDistance;

        HcaView() {
            // Any style change redraws every panel; refresh returns early if this fires before the
            // first render.
            plot.getStyle().addListener(this::refresh);
        }

        @Override
        public List<Section> sections() {
            return List.of(
                    new Section("Dendrogram", dendrogramPanel.getNode()),
                    new Section("Clusters", clustersPanel.getNode()),
                    new Section("Distance matrix", distancePanel.getNode()));
        }

        @Override
        public void render(RunRecord run) {
            this.context = run;
            refresh();
        }

        private List<String> clusterLabels() {
            HcaResult result = context == null ? null : context.resultOf(HcaResult.class);
            if (result == null) {
                return List.of();
            }
            // LinkedHashSet drops repeated names but keeps the order in which clusters first
            // appear across samples; for example, assignments {2, 0, 2, 1} list the names for 2, 0
            // and 1.
            LinkedHashSet<String> labels = new LinkedHashSet<>();
            for (int cluster : result.assignments()) {
                labels.add(result.labelName(cluster));
            }
            return List.copyOf(labels);
        }

        private void refresh() {
            HcaResult result = context == null ? null : context.resultOf(HcaResult.class);
            Dataset dataset = context == null ? null : context.getDataset();
            if (result == null || dataset == null) {
                return;
            }
            // Dataset identity, not equality, decides reuse. A different dataset object clears
            // both caches so the PCA and distances are recomputed below, while style-only
            // refreshes reuse them.
            if (plot.getDataset() != dataset) {
                plot.setDataset(dataset);
                pcaOfInput = null;
                pairwiseDistance = null;
            }
            if (pcaOfInput == null) {
                // Three PCA components of the input supply the coordinates on which the cluster
                // names are shown.
                pcaOfInput = PcaScores.computePca(dataset, 3);
            }
            if (pairwiseDistance == null) {
                pairwiseDistance = pairwiseDistances(dataset);
            }
            // The dendrogram is rebuilt on every refresh so that it uses the current style, and
            // the cut height is passed as computed, including -1 when k was out of range.
            javafx.scene.Node dendrogramNode = DendrogramView.createView(
                    result.getMerges(), result.getHeights(), result.getLabels(), result.getCutHeight(), plot.getStyle());
            dendrogramPanel.setPlots(dendrogramNode);
            // One cluster name per sample in row order, paired index by index with the PCA score
            // rows.
            String[] clusterNames = new String[result.assignments().length];
            for (int i = 0; i < clusterNames.length; i++) {
                clusterNames[i] = result.labelName(result.assignments()[i]);
            }
            FeaturePlots.addFeaturePlots(clustersPanel, plot, "hca", pcaOfInput.scores(), pcaOfInput.labels(),
                    clusterNames, "HCA clusters (cut at k=" + result.clusterCount() + ")", false);
            // Sample names label both axes of the square distance matrix.
            distancePanel.setPlots(HeatmapView.createHeatmap(pairwiseDistance, dataset.getSampleNames(),
                    dataset.getSampleNames(), false, "Euclidean distance", plot.getStyle()));
        }

        /**
         * Fills a symmetric n × n matrix, computing each pair once: n = 4 takes 6 distance calls,
         * and the diagonal keeps Java's default of 0.
         */
        private static double[][] pairwiseDistances(Dataset dataset) {
            double[][] X = dataset.getValues();
            int n = X.length;
            double[][] d = new double[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double distance = Distances.euclideanDistance(X[i], X[j]);
                    d[i][j] = distance;
                    d[j][i] = distance;
                }
            }
            return d;
        }
    }

}
