/*
 * Defines the k-means clustering analysis: parameter ranges scaled to the sample count, a size
 * estimate, a runner, findings and a result view. The runner clusters once with the chosen k, then
 * reclusters for every k from 2 up to at most 10 to build inertia and mean-silhouette curves. It
 * packs everything into one KMeansResult, which buildFindings and KMeansView each read back from a
 * RunRecord through resultOf. The view keeps the latest record and redraws all four charts on
 * every render and every change to the shared plot style. It caches a 3-component PCA projection
 * per dataset for the cluster scatter.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.ComputationCancelledException;
import de.daltatec.chemlab.engine.Distances;
import de.daltatec.chemlab.engine.KMeansClustering;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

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
 * k-means clustering: partitions the samples into {@code k} compact groups and provides
 * inertia and silhouette curves to help choose {@code k}.
 */
public final class KMeansAnalysis {

    /** Builds the k-means analysis definition. */
    public static AnalysisMethod define() {
        return AnalysisMethod.builder("kmeans", "K-Means", AnalysisCategory.CLUSTERING)
                .setSummary("Partitions the samples into k compact clusters by minimising "
                        + "within-cluster variance (Lloyd's algorithm with k-means++ seeding).")
                .setDetails("When you expect a known, roughly spherical number of groups and want "
                        + "hard cluster assignments and centroids.")
                .setHint("Runs on the data as received from Preprocess. Scale features beforehand "
                        + "if they differ widely in range.")
                .setTags(new String[]{"Arthur & Vassilvitskii, k-means++, SODA 2007"})
                .setParameters(dataset -> {
                    // The upper bound for k is one less than the sample count, but never below 2,
                    // and 100 samples are assumed when no dataset is given. For example, 4 samples
                    // give kMax 3, and 2 samples give max(2, 1) = 2, so the range 2..kMax never
                    // becomes empty. The default k of 3 is lowered to kMax when kMax is smaller.
                    int kMax = Math.max(2, (dataset == null ? 100 : dataset.sampleCount()) - 1);
                    return List.of(
                            ParamSpec.intParam("k", "Number of clusters (k)",
                                    "How many clusters to form.", Math.min(3, kMax), 2, kMax, 1),
                            ParamSpec.intParam("nInit", "Restarts",
                                    "Independent k-means++ restarts; the lowest-inertia result is kept.",
                                    10, 1, 50, 1),
                            ParamSpec.intParam("maxIter", "Max iterations",
                                    "Maximum Lloyd iterations per restart.", 300, 10, 1000, 10),
                            ParamSpec.intParam("seed", "Random seed",
                                    "Fixed for reproducible clusters.", 42, 0, 1_000_000, 1));
                })
                .setEstimator((dataset, p) -> 8L * dataset.sampleCount() * dataset.featureCount() * 2)
                .setRunner((dataset, p, progress) -> {
                    // Values arrive boxed, so these casts depend on the intParam specs above. The
                    // seed is widened to long for the engine call.
                    int k = (Integer) p.get("k");
                    int nInit = (Integer) p.get("nInit");
                    int maxIter = (Integer) p.get("maxIter");
                    long seed = ((Integer) p.get("seed")).longValue();

                    double[][] x = dataset.getValues();
                    // This is the clustering the user asked for, run with a convergence tolerance
                    // of 0.0001. Its labels, centroids and inertia become the main result.
                    KMeansClustering.KMeansResult km =
                            KMeansClustering.clusterKMeans(x, k, nInit, maxIter, 0.0001, seed);

                    // The per-sample silhouettes for the chosen k feed the silhouette chart. Their
                    // mean drives the separation finding and the scores map.
                    double[] sil = Distances.silhouetteValues(x, km.labels(), k);
                    double meanSil = Distances.mean(sil);

                    // --- Curves for choosing k (k = 2 .. kMax) ------------------------
                    int kMax = Math.min(10, Math.max(2, dataset.sampleCount() - 1));
                    // Slot kk - 2 holds the value for k = kk, so k = 2 lands at index 0. With kMax
                    // = 10 there are 9 slots.
                    double[] inertias = new double[kMax - 1];
                    double[] sils = new double[kMax - 1];
                    // Cancelling stops the sweep early and the run ends as cancelled, so no
                    // half-filled curve is shown.
                    for (int kk = 2; kk <= kMax && !progress.isCancelled(); kk++) {
                        // Each sweep step uses at most 5 restarts, with the same seed and
                        // tolerance as the main run. Because of this, the curve value at the
                        // chosen k can differ from the main result's inertia when nInit is above
                        // 5.
                        KMeansClustering.KMeansResult r =
                                KMeansClustering.clusterKMeans(x, kk, Math.min(nInit, 5), maxIter,
                                        0.0001, seed);
                        inertias[kk - 2] = r.inertia();
                        sils[kk - 2] = Distances.mean(Distances.silhouetteValues(x, r.labels(), kk));
                    }
                    // The loop condition only stops the sweep early. This check turns a cancel
                    // into an exception, so a result with zeroed curve slots is never returned.
                    if (progress.isCancelled()) {
                        throw new ComputationCancelledException();
                    }

                    // The runner returns a single result. Both the findings and the view look it
                    // up by type, so they depend on this record being in the list.
                    return List.of(new KMeansResult(km.labels(), k, km.centroids(), km.inertia(),
                            sil, meanSil, kMax, inertias, sils));
                })
                .setView(KMeansView::new)
                .setFindings(KMeansAnalysis::buildFindings)
                .build();
    }

    /**
     * Returns no findings when the run holds no KMeansResult. Otherwise it returns exactly two:
     * one on separation quality and one suggesting a k.
     */
    private static List<Finding> buildFindings(RunRecord run) {
        KMeansResult r = run.resultOf(KMeansResult.class);
        if (r == null) return List.of();
        List<Finding> out = new ArrayList<>();

        // The same thresholds pick both the level and the wording. A mean of 0.5 or above gives
        // INFO/"strong", 0.25 up to 0.5 gives WARNING/"moderate", and anything lower gives
        // CRITICAL/"weak". For example, 0.31 gives WARNING and "moderate".
        Finding.Level lvl = r.meanSilhouette >= 0.5 ? Finding.Level.INFO
                : r.meanSilhouette >= 0.25 ? Finding.Level.WARNING : Finding.Level.CRITICAL;
        String quality = r.meanSilhouette >= 0.5 ? "strong" : r.meanSilhouette >= 0.25 ? "moderate" : "weak";
        out.add(new Finding(lvl, "Cluster separation",
                String.format("Mean silhouette is %.2f — %s separation for k=%d.",
                        r.meanSilhouette, quality, r.clusterCount())));

        // Finds the k whose mean silhouette is highest, where index i stands for k = i + 2. The
        // strict > keeps the smaller k on a tie. For example, the curve [0.41, 0.58, 0.49] gives
        // bestK 3 and bestSil 0.58.
        int bestK = 2; double bestSil = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < r.silhouetteCurve.length; i++)
            if (r.silhouetteCurve[i] > bestSil) { bestSil = r.silhouetteCurve[i]; bestK = i + 2; }
        // The suggestion is only INFO when it matches the k the user ran. Otherwise it is raised
        // to WARNING, and the message invites trying the suggested value.
        Finding.Level kLvl = bestK == r.clusterCount() ? Finding.Level.INFO : Finding.Level.WARNING;
        out.add(new Finding(kLvl, "Suggested k",
                String.format("Silhouette is highest at k=%d (%.2f)%s.", bestK, bestSil,
                        bestK == r.clusterCount() ? ", which matches your choice" : " — consider trying that value")));
        return out;
    }

    // -------------------------------------------------------------------------
    // Result record
    // -------------------------------------------------------------------------

    public record KMeansResult(int[] labels,
                               int clusterCount,
                               double[][] centroids,
                               double inertia,
                               double[] silhouettes,
                               double meanSilhouette,
                               int maxK,
                               double[] inertiaCurve,
                               double[] silhouetteCurve) implements ScoredValues, ClusterLabels {
        /**
         * These accessors hand out the record's own label array, so callers share it with the
         * result.
         */
        @Override public int[] getLabels() { return labels; }
        @Override public int getClusterCount() { return clusterCount; }

        /**
         * The LinkedHashMap keeps the display order Clusters, Inertia, Mean silhouette. The
         * cluster count is stored as a double to fit the map's value type.
         */
        @Override public Map<String, Double> getScores() {
            Map<String, Double> m = new LinkedHashMap<>();
            m.put("Clusters", (double) clusterCount);
            m.put("Inertia", inertia);
            m.put("Mean silhouette", meanSilhouette);
            return m;
        }

        /** Per-sample silhouette values. */
        public double[] getSilhouettes() { return silhouettes; }
        /** Largest k scanned in the choose-k sweep. */
        public int getMaxK() { return maxK; }
        /** Inertia for each k from 2..maxK. */
        public double[] getInertiaCurve() { return inertiaCurve; }
        /** Mean silhouette for each k from 2..maxK. */
        public double[] getSilhouetteCurve() { return silhouetteCurve; }
    }

    // -------------------------------------------------------------------------
    // View
    // -------------------------------------------------------------------------

    private static final class KMeansView implements ResultView {

        /**
         * All four panes share this one model, so a style change fires the single listener
         * registered in the constructor, and that redraws every chart.
         */
        private final PlotModel plotContext = new PlotModel();
        /**
         * The scatter pane is keyed "kmeans" and draws its group names from collectClusterLabels,
         * so they match the per-sample names built in refresh.
         */
        private final PlotInspectorPane clustersChart =
                new PlotInspectorPane(plotContext, "kmeans", this::collectClusterLabels);
        /**
         * The sizes and silhouette panes get neither a style key nor a label supplier.
         */
        private final PlotInspectorPane sizesChart =
                new PlotInspectorPane(plotContext, null, null);
        private final PlotInspectorPane silhouetteChart =
                new PlotInspectorPane(plotContext, null, null);
        /**
         * This key must match the one buildChooseKChart uses for its title and axis-label lookups.
         */
        private final PlotInspectorPane chooseKChart =
                new PlotInspectorPane(plotContext, "kmeans-choosek", null);

        /**
         * The most recent record, which stays null until render is called. Every redraw reads the
         * result and dataset from it.
         */
        private RunRecord context;
        /**
         * The PCA projection is cached so that style-only refreshes skip recomputing it. It is
         * cleared whenever a different dataset object arrives.
         */
        private PcaScores.PcaResult projection;

        /**
         * A style event before the first render is harmless, because refresh returns early while
         * context is null.
         */
        KMeansView() {
            plotContext.getStyle().addListener(this::refresh);
        }

        @Override
        public List<Section> sections() {
            return List.of(
                    new Section("Clusters", clustersChart.getNode()),
                    new Section("Cluster sizes", sizesChart.getNode()),
                    new Section("Silhouette", silhouetteChart.getNode()),
                    new Section("Choose k", chooseKChart.getNode()));
        }

        @Override
        public void render(RunRecord record) {
            context = record;
            refresh();
        }

        /**
         * Collects the distinct cluster names in order of first appearance, using a LinkedHashSet.
         * It returns an empty list when no k-means result is available.
         */
        private List<String> collectClusterLabels() {
            KMeansResult r = context == null ? null : context.resultOf(KMeansResult.class);
            if (r == null) return List.of();
            LinkedHashSet<String> out = new LinkedHashSet<>();
            for (int l : r.labels()) out.add(r.labelName(l));
            return List.copyOf(out);
        }

        /**
         * Rebuilds all four sections from the current record. It does nothing unless both a
         * k-means result and a dataset are present.
         */
        private void refresh() {
            KMeansResult r = context == null ? null : context.resultOf(KMeansResult.class);
            Dataset data = context == null ? null : context.getDataset();
            if (r == null || data == null) return;

            // The datasets are compared by identity, so any new dataset object resets the cached
            // projection and forces a fresh PCA.
            if (plotContext.getDataset() != data) {
                plotContext.setDataset(data);
                projection = null;
            }
            // The cluster scatter is drawn in the first 3 principal-component scores, not in the
            // raw features.
            if (projection == null) projection = PcaScores.computePca(data, 3);

            // Each sample's cluster id is turned into its display name. These names are the
            // grouping used to colour the scatter points.
            String[] clusters = new String[r.labels().length];
            for (int i = 0; i < clusters.length; i++) clusters[i] = r.labelName(r.labels()[i]);
            FeaturePlots.addFeaturePlots(clustersChart, plotContext, "kmeans",
                    projection.scores(), projection.labels(), clusters, "K-Means clusters", false);
            sizesChart.setPlots(ClusterCharts.clusterSizes(plotContext, r));
            silhouetteChart.setPlots(ClusterCharts.silhouettes(plotContext,
                    r.getSilhouettes(), r.labels(), r.clusterCount()));
            chooseKChart.setPlots(buildChooseKChart(r));
        }

        private Node buildChooseKChart(KMeansResult r) {
            // The x axis runs over exactly the swept range, 2..maxK, with a tick for each k.
            NumberAxis xAxis = new NumberAxis(2, r.getMaxK(), 1);
            NumberAxis yAxis = new NumberAxis();
            xAxis.setLabel(PlotStyler.getXLabelOr(plotContext.getStyle(), "kmeans-choosek", "Number of clusters (k)"));
            yAxis.setLabel(PlotStyler.getYLabelOr(plotContext.getStyle(), "kmeans-choosek", "Value"));

            LineChart<Number, Number> lc = new LineChart<>(xAxis, yAxis);
            lc.setTitle(PlotStyler.getTitleOr(plotContext.getStyle(), "kmeans-choosek", "Choosing k — inertia (normalised) and silhouette"));
            lc.setAnimated(false); lc.setCreateSymbols(true);

            // Inertia is divided by its largest value so that it shares one y axis with the
            // silhouette. Falling back to 1 avoids dividing by zero when every inertia is 0. For
            // example, [120, 60, 45] is plotted as [1.0, 0.5, 0.375].
            double maxInertia = 0;
            for (double v : r.getInertiaCurve()) maxInertia = Math.max(maxInertia, v);
            if (maxInertia <= 0) maxInertia = 1;

            XYChart.Series<Number, Number> inSeries = new XYChart.Series<>();
            inSeries.setName("Inertia (normalised)");
            XYChart.Series<Number, Number> silSeries = new XYChart.Series<>();
            silSeries.setName("Mean silhouette");
            // Both curves are walked together over the inertia array's length, and position i is
            // plotted at k = i + 2.
            for (int i = 0; i < r.getInertiaCurve().length; i++) {
                int kk = i + 2;
                inSeries.getData().add(new XYChart.Data<>(kk, r.getInertiaCurve()[i] / maxInertia));
                silSeries.getData().add(new XYChart.Data<>(kk, r.getSilhouetteCurve()[i]));
            }
            lc.getData().addAll(inSeries, silSeries);
            PlotStyler.applyStyle(lc, plotContext.getStyle());

            Label hint = new Label("Look for the 'elbow' where inertia stops dropping steeply, and the k with the highest silhouette.");
            hint.getStyleClass().add("text-muted"); hint.setWrapText(true);

            // The chart takes all spare vertical space above the hint, with a minimum height of
            // 360.
            VBox box = new VBox(8, lc, hint);
            VBox.setVgrow(lc, Priority.ALWAYS);
            lc.setMinHeight(360);
            return box;
        }
    }
}
