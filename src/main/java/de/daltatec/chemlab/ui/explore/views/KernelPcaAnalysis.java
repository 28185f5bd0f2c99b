/*
 * Defines the kernel PCA analysis: parameters scaled to the sample count, a size estimate that
 * grows with the square of the sample count, a runner, findings and a result view. The runner
 * calls KernelPcaEngine and records the gamma that was actually used and whether it was automatic.
 * Its single KernelPcaResult is read back through RunRecord.resultOf by both buildFindings and
 * KernelPcaView. The view keeps the latest record and rebuilds its 2-D score, 3-D score and scree
 * charts on every render and every change to the shared plot style. A score plot is replaced by a
 * caption when too few components were kept.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.KernelPcaEngine;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import app.pca.ExploreExtensionD;
import app.pca.ScoredValues;

/**
 * Kernel PCA: projects the samples onto principal components of an implicit kernel feature space,
 * revealing nonlinear structure that ordinary (linear) PCA misses.
 */
public final class KernelPcaAnalysis {

    /** Builds the Kernel PCA analysis definition. */
    public static AnalysisMethod define() {
        return AnalysisMethod.builder("kpca", "Kernel PCA", AnalysisCategory.DIMENSIONALITY_REDUCTION)
                .setSummary("Projects the samples onto the principal components of an implicit "
                        + "high-dimensional feature space defined by a kernel function, revealing "
                        + "nonlinear structure (e.g. concentric or curved groups) that linear PCA misses.")
                .setDetails("When linear PCA scores show no structure but you suspect nonlinear "
                        + "relationships — ring-like, curved or locally clustered sample arrangements.")
                .setHint("Runs on the data as received from Preprocess. The RBF kernel is "
                        + "distance-based, so scale features beforehand if they differ widely in range.")
                .setTags(new String[]{"Schölkopf, Smola & Müller, Nonlinear component analysis as a kernel eigenvalue problem, Neural Computation 10 (1998)"})
                .setParameters(dataset -> {
                    // With no dataset, 100 samples are assumed. The default is 3 components,
                    // lowered to n - 1 but never below 1, so 2 samples give 1. The upper limit is
                    // max(2, n - 1), so the range is at least 1..2.
                    int n = dataset == null ? 100 : dataset.sampleCount();
                    int defaultComponents = Math.max(1, Math.min(3, n - 1));
                    return List.of(
                            ParamSpec.intParam("components", "Components",
                                    "Number of kernel principal components to keep (capped at the positive kernel eigenvalues found).",
                                    defaultComponents, 1, Math.max(2, n - 1), 1),
                            ParamSpec.enumParam("kernel", "Kernel",
                                    "Similarity function defining the implicit feature space.",
                                    "RBF", List.of("RBF", "POLYNOMIAL", "LINEAR")),
                            ParamSpec.doubleParam("gamma", "Gamma",
                                    "Scale of the RBF/polynomial kernel; 0 = automatic (1/m, m = number of features).",
                                    0.0, 0.0, 1000.0, 0.01),
                            ParamSpec.intParam("degree", "Degree",
                                    "Polynomial degree (POLYNOMIAL kernel only).",
                                    3, 2, 6, 1),
                            ParamSpec.doubleParam("coef0", "Coef0",
                                    "Constant offset of the polynomial kernel (POLYNOMIAL only).",
                                    1.0, 0.0, 100.0, 0.5)
                    );
                })
                .setEstimator((dataset, p) -> {
                    // The estimate is 8 bytes times n² times 3. For example, 1000 samples give
                    // 24,000,000.
                    long n = dataset.sampleCount();
                    return 8L * n * n * 3;
                })
                .setRunner((dataset, p, progress) -> {
                    int k = (Integer) p.get("components");
                    String kernel = (String) p.get("kernel");
                    // gamma and coef0 are read through Number, so any boxed numeric type is
                    // accepted. The integer parameters are cast to Integer.
                    double gamma = ((Number) p.get("gamma")).doubleValue();
                    int degree = (Integer) p.get("degree");
                    double coef0 = ((Number) p.get("coef0")).doubleValue();

                    // The chosen string must exactly match a Kernel constant name. Enum valueOf
                    // throws IllegalArgumentException for any other string.
                    KernelPcaEngine.Kernel kernelEnum = KernelPcaEngine.Kernel.valueOf(kernel);
                    KernelPcaEngine.KernelPcaResult kr =
                            KernelPcaEngine.kernelPca(dataset.getValues(), k, kernelEnum,
                                    gamma, degree, coef0);

                    // A gamma of 0 or below marks automatic mode. The value from kernelScale is
                    // stored so the result and findings show the gamma actually used, not the 0
                    // that was entered.
                    boolean autoGamma = gamma <= 0;
                    double usedGamma = KernelPcaEngine.kernelScale(gamma, dataset.featureCount());
                    // The engine's projections become the record's scores, and its explained
                    // ratios become explainedShare.
                    return List.of(new KernelPcaResult(kr.projections(), kr.eigenvalues(),
                            kr.explainedRatio(), kernel, usedGamma, autoGamma));
                })
                .setView(KernelPcaView::new)
                .setFindings(KernelPcaAnalysis::buildFindings)
                .build();
    }

    // -------------------------------------------------------------------------
    // Findings
    // -------------------------------------------------------------------------

    private static List<Finding> buildFindings(RunRecord run) {
        KernelPcaResult r = run.resultOf(KernelPcaResult.class);
        if (r == null) return List.of();
        List<Finding> out = new ArrayList<>();
        double[] e = r.getExplainedShare();
        // Adds the first two shares, counting the second as 0 when only one component exists. For
        // example, [0.42, 0.18, ...] reports 60.0%.
        double shareTwo = e[0] + (e.length > 1 ? e[1] : 0);
        out.add(new Finding(Finding.Level.INFO, "Variance captured",
                String.format("The first two kernel components capture %.1f%% of the kernel-space variance.",
                        shareTwo * 100.0)));
        // The automatic-gamma warning appears only for the RBF kernel. A polynomial run with
        // automatic gamma produces no warning.
        if ("RBF".equals(r.getKernel()) && r.isAutoGamma()) {
            out.add(new Finding(Finding.Level.WARNING, "Automatic gamma",
                    String.format("Gamma defaulted to 1/m = %.4g. Try a gamma scan — kernel PCA results are sensitive to gamma.",
                            r.getGamma())));
        }
        // This note is added on every run, whatever kernel or gamma was used.
        out.add(new Finding(Finding.Level.INFO, "No loadings",
                "Kernel components live in an implicit feature space: there are no loadings or pre-images, "
                        + "so interpret sample groupings in score space only."));
        return out;
    }

    /**
     * Builds the muted, wrapping label used both for chart hints and for placeholders that stand
     * in for plots that can't be drawn.
     */
    private static Label caption(String s) {
        Label l = new Label(s);
        l.getStyleClass().add("text-muted");
        l.setWrapText(true);
        return l;
    }

    // -------------------------------------------------------------------------
    // Result record
    // -------------------------------------------------------------------------

    public record KernelPcaResult(double[][] scores,
                                  double[] eigenvalues,
                                  double[] explainedShare,
                                  String kernel,
                                  double gamma,
                                  boolean autoGamma) implements ExploreExtensionD, ScoredValues {

        /**
         * The component count is taken from the length of the share array. It decides the axis
         * labels, which score plots appear and how many scree points are drawn.
         */
        public int getComponentCount() { return explainedShare.length; }

        /**
         * dim is zero-based. For example, dim 0 with a share of 0.423 is labelled "KPC1 (42.3%)".
         */
        public String componentLabel(int dim) {
            return String.format("KPC%d (%.1f%%)", dim + 1, explainedShare[dim] * 100.0);
        }

        @Override
        public Map<String, Double> getScores() {
            // The share is computed the same way as in buildFindings, so the scores table and the
            // finding report the same percentage.
            double shareTwo = explainedShare[0] + (explainedShare.length > 1 ? explainedShare[1] : 0);
            Map<String, Double> m = new LinkedHashMap<>();
            m.put("Components", (double) getComponentCount());
            m.put("Share of KPC1+2 (%)", shareTwo * 100.0);
            m.put("Gamma", gamma);
            return m;
        }

        /** Explained variance ratio per kernel component. */
        public double[] getExplainedShare() { return explainedShare; }
        /** Kernel name (RBF, POLYNOMIAL, LINEAR). */
        public String getKernel() { return kernel; }
        /** The gamma parameter actually used. */
        public double getGamma() { return gamma; }
        /** Whether gamma was chosen automatically. */
        public boolean isAutoGamma() { return autoGamma; }
    }

    // -------------------------------------------------------------------------
    // View
    // -------------------------------------------------------------------------

    private static final class KernelPcaView implements ResultView {

        /**
         * All three panes share this model. Its style listener redraws every chart, and its
         * dataset supplies the group names.
         */
        private final PlotModel plotContext = new PlotModel();
        /**
         * The group names come from the current dataset's distinct labels, or an empty list before
         * any dataset is set.
         */
        private final PlotInspectorPane scoresChart =
                new PlotInspectorPane(plotContext, "kpca",
                        () -> plotContext.getDataset() != null ? plotContext.getDataset().distinctLabels() : List.of());
        private final PlotInspectorPane scores3dChart =
                new PlotInspectorPane(plotContext, "kpca-3d",
                        () -> plotContext.getDataset() != null ? plotContext.getDataset().distinctLabels() : List.of());
        private final PlotInspectorPane screeChart =
                new PlotInspectorPane(plotContext, "kpca-scree", null);

        /**
         * The most recent record. It is null until render is called, and refresh does nothing
         * while it is null.
         */
        private RunRecord context;

        KernelPcaView() {
            plotContext.getStyle().addListener(this::refresh);
        }

        @Override
        public List<Section> sections() {
            return List.of(
                    new Section("Scores", scoresChart.getNode()),
                    new Section("Scores 3D", scores3dChart.getNode()),
                    new Section("Eigenvalues", screeChart.getNode()));
        }

        @Override
        public void render(RunRecord record) {
            this.context = record;
            refresh();
        }

        /**
         * Rebuilds every section from the current record. It returns early unless both a kernel
         * PCA result and a dataset are present.
         */
        private void refresh() {
            KernelPcaResult r = context == null ? null : context.resultOf(KernelPcaResult.class);
            Dataset data = context == null ? null : context.getDataset();
            if (r == null || data == null) return;

            // The new dataset is only set on the model when a different object arrives, so
            // style-only refreshes keep the existing one.
            if (plotContext.getDataset() != data) plotContext.setDataset(data);

            int kr = r.getComponentCount();
            String[] comps = new String[kr];
            for (int i = 0; i < kr; i++) comps[i] = r.componentLabel(i);

            // The dataset's own sample labels, not cluster assignments, are used to colour the
            // kernel score plots.
            String[] labels = data.getLabels();
            // A 2-D plot needs at least two components, and a 3-D plot needs three. Otherwise the
            // pane shows an explanatory caption instead.
            if (kr >= 2) {
                FeaturePlots.addFeaturePlots(scoresChart, plotContext, "kpca",
                        r.scores(), comps, labels, "Kernel PCA scores", false);
            } else {
                scoresChart.setPlots(caption("Only one kernel component was retained — no 2-D score plot."));
            }
            if (kr >= 3) {
                FeaturePlots.addFeaturePlots(scores3dChart, plotContext, "kpca-3d",
                        r.scores(), comps, labels, "Kernel PCA scores", true);
            } else {
                scores3dChart.setPlots(caption("Fit at least 3 components for a 3-D score plot."));
            }
            screeChart.setPlots(buildScreePlot(r));
        }

        private Node buildScreePlot(KernelPcaResult r) {
            // The axis is padded by one on each side, so the points at 1..count don't sit on the
            // edges. For example, 3 components give an axis of 0..4.
            NumberAxis xAxis = new NumberAxis(0, r.getComponentCount() + 1, 1);
            NumberAxis yAxis = new NumberAxis();
            xAxis.setLabel(PlotStyler.getXLabelOr(plotContext.getStyle(), "kpca-scree", "Component"));
            yAxis.setLabel(PlotStyler.getYLabelOr(plotContext.getStyle(), "kpca-scree", "Explained share (%)"));
            LineChart<Number, Number> screeChart = new LineChart<>(xAxis, yAxis);
            screeChart.setTitle(PlotStyler.getTitleOr(plotContext.getStyle(), "kpca-scree", "Kernel PCA scree"));
            // The legend is hidden because the chart has only one unnamed series.
            screeChart.setAnimated(false); screeChart.setCreateSymbols(true); screeChart.setLegendVisible(false);
            XYChart.Series<Number, Number> scSeries = new XYChart.Series<>();
            for (int i = 0; i < r.getComponentCount(); i++)
                scSeries.getData().add(new XYChart.Data<>(i + 1, r.getExplainedShare()[i] * 100.0));
            screeChart.getData().add(scSeries);
            PlotStyler.applyStyle(screeChart, plotContext.getStyle());

            Label hint = caption("Eigenvalues of the centred kernel matrix as a share of the total positive spectrum.");
            VBox box = new VBox(8, screeChart, hint);
            VBox.setVgrow(screeChart, Priority.ALWAYS);
            screeChart.setMinHeight(360);
            return box;
        }
    }
}
