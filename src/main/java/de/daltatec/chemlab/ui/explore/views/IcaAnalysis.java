/*
 * Registers FastICA as a dimensionality-reduction method and displays its output. The runner reads
 * the component count, contrast, iteration cap, tolerance and seed from the parameters and hands
 * the dataset's values to the engine. It keeps the sources, mixing matrix, per-component kurtosis
 * and convergence state in an IcaResult. The findings function always explains component order and
 * sign, warns on non-convergence and names the most non-Gaussian component. The view draws a
 * scatter of the sources, a line chart of each mixing column and a bar chart of absolute kurtosis,
 * redrawing all three when the run or the shared plot style changes.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.engine.IcaEngine;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.FigureExport;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import app.pca.ExploreExtensionD;
import results.Decomposed;
import app.pca.ScoredValues;

public final class IcaAnalysis {
    public static AnalysisMethod buildDefinition() {
        AnalysisMethod def = AnalysisMethod.builder("ica", "ICA", AnalysisCategory.DIMENSIONALITY_REDUCTION)
                .setSummary("Independent Component Analysis (FastICA): unmixes the data into statistically independent, maximally non-Gaussian source components and their mixing profiles.")
                .setDetails("When the measured variables are additive mixtures of independent underlying sources \u2014 e.g. overlapping spectral contributions or instrument artefacts \u2014 and PCA's variance-ordered components blur them.")
                .setHint("Runs on the data as received from Preprocess (mean-centring is applied internally). Needs clearly non-Gaussian sources; the recovered components are unordered and sign-indeterminate.")
                .setTags("Hyv\u00e4rinen & Oja, Independent Component Analysis: Algorithms and Applications, Neural Networks 13(4-5), 2000")
                .setParameters(dataset -> {
                    // The component cap is min(samples − 1, features), floored at 1, and 100 is
                    // assumed for either count when there is no dataset. For example, 10 samples
                    // and 4 features allow up to 4 components with default 3, while a single
                    // sample gives min(0, p), which is lifted to 1.
                    int maxComp = Math.max(1, Math.min((dataset != null ? dataset.sampleCount() : 100) - 1,
                            dataset != null ? dataset.featureCount() : 100));
                    return List.of(
                            ParamSpec.intParam("components", "Number of components",
                                    "How many independent components to extract. Capped at min(samples\u22121, features); the engine further limits it to the data's rank.",
                                    Math.min(3, maxComp), 1, maxComp, 1),
                            ParamSpec.enumParam("contrast", "Contrast function",
                                    "Nonlinearity measuring non-Gaussianity: LOGCOSH is the robust default, EXP suits highly super-Gaussian sources, CUBE is kurtosis-based and fastest.",
                                    "LOGCOSH", List.of("LOGCOSH", "EXP", "CUBE")),
                            ParamSpec.intParam("maxIter", "Max iterations", "Cap on FastICA fixed-point iterations.", 200, 50, 1000, 50),
                            ParamSpec.doubleParam("tolerance", "Tolerance",
                                    "Convergence tolerance on the per-component direction change.", 1.0e-4, 1.0e-6, 1.0e-2, 1.0e-4),
                            ParamSpec.intParam("seed", "Random seed",
                                    "Fixed seed for the random initial unmixing matrix, for reproducible components.", 42, 0, 1_000_000, 1)
                    );
                })
                .setEstimator((dataset, params) -> {
                    long n = dataset.sampleCount();
                    long p = dataset.featureCount();
                    // k is the largest possible component count, used as the size of the
                    // component-related terms.
                    long k = Math.min(n, p);
                    // The sum of sample×feature, sample×component and feature×component terms is
                    // multiplied by 8. For 100 samples and 50 features, k = 50 and the result is 8
                    // × (10,000 + 10,000 + 2,500) = 180,000.
                    return 8L * (n * p * 2 + n * k * 2 + p * k);
                })
                .setRunner((dataset, params, onProgress) -> {
                    int components = (int) params.get("components");
                    // The contrast string is mapped by name, so the listed options have to match
                    // the engine's constant names.
                    IcaEngine.Contrast contrast = IcaEngine.Contrast.valueOf((String) params.get("contrast"));
                    int maxIter = (int) params.get("maxIter");
                    // Reading through Number accepts the tolerance whatever boxed numeric type the
                    // parameter holds.
                    double tolerance = ((Number) params.get("tolerance")).doubleValue();
                    // The seed arrives boxed as an Integer and is widened to the long the engine
                    // takes.
                    long seed = ((Integer) params.get("seed")).longValue();
                    IcaEngine.IcaResult ica = IcaEngine.fastIca(dataset.getValues(), components, contrast, maxIter, tolerance, seed);
                    // Only the engine's outputs are stored; the view fetches the dataset
                    // separately from the run record.
                    return List.of(new IcaResult(ica.sources(), ica.mixing(), ica.kurtosisValues(), ica.converged(), ica.iterations()));
                })
                .setView(IcaView::new)
                .setFindings(IcaAnalysis::findings)
                .build();
        return def;
    }

    private static List<Finding> findings(RunRecord run) {
        IcaResult result = run.resultOf(IcaResult.class);
        if (result == null) return List.of();
        List<Finding> out = new ArrayList<>();
        // This note is added on every run, ahead of any convergence warning.
        out.add(new Finding(Finding.Level.INFO, "Component order and sign",
                "Independent components are unordered and sign-indeterminate: the IC numbering and the sign of each source/mixing pair are arbitrary and may change with the seed."));
        // The warning appears only when the engine reports it stopped short, and it quotes the
        // iteration count actually reached.
        if (!result.isConverged()) {
            out.add(new Finding(Finding.Level.WARNING, "Did not converge",
                    String.format("FastICA stopped after %d iterations without reaching the tolerance \u2014 increase iterations or change the contrast function.", result.getIterations())));
        }
        // Most non-Gaussian component (largest |excess kurtosis|) — usually the most interpretable source.
        int top = 0;
        // The strict comparison keeps the earliest index on ties, and the sign of kurtosis is
        // ignored. For example, kurtosis {1.2, -3.4, 0.5} selects index 1, reported as IC2 with
        // 3.40.
        for (int i = 1; i < result.getKurtosis().length; i++) {
            if (Math.abs(result.getKurtosis()[i]) > Math.abs(result.getKurtosis()[top])) top = i;
        }
        out.add(new Finding(Finding.Level.INFO, "Most non-Gaussian component", String.format(
                "IC%d has the highest |excess kurtosis| (%.2f) \u2014 the most non-Gaussian, and typically the most interpretable, source.",
                top + 1, Math.abs(result.getKurtosis()[top]))));
        return out;
    }

    /**
     * sources has one row per sample and one column per component. mixing has one row per feature
     * and one column per component, matching how componentCount and the mixing chart index them.
     */
    public record IcaResult(double[][] sources, double[][] mixing, double[] kurtosis, boolean converged, int iterations)
            implements ExploreExtensionD, Decomposed, ScoredValues {
        /**
         * Reads the column count of the first source row; an empty sources array gives 0.
         */
        public int componentCount() { return sources.length == 0 ? 0 : sources[0].length; }
        /**
         * Labels are one-based: index 0 becomes IC1.
         */
        public String componentLabel(int i) { return String.format("IC%d", i + 1); }
        @Override public Map<String, Double> getScores() {
            Map<String, Double> s = new LinkedHashMap<>();
            s.put("Components", (double) componentCount());
            double maxKurt = 0;
            // Starting from 0 means an empty kurtosis array reports 0, and only magnitudes count:
            // {-2.5, 1.0} reports 2.5.
            for (double k : kurtosis) maxKurt = Math.max(maxKurt, Math.abs(k));
            s.put("Max |kurtosis|", maxKurt);
            // The score map holds doubles, so convergence is encoded as 1.0 or 0.0.
            s.put("Converged", converged ? 1.0 : 0.0);
            return s;
        }
        public double[][] getSources() { return sources; }
        public double[][] getMixing() { return mixing; }
        public double[] getKurtosis() { return kurtosis; }
        public boolean isConverged() { return converged; }
        public int getIterations() { return iterations; }
    }

    private static final class IcaView implements ResultView {
        private final PlotModel plot = new PlotModel();
        /**
         * The source scatter offers the dataset's distinct sample labels, or an empty list before
         * a dataset is set.
         */
        private final PlotInspectorPane sourcesPanel = new PlotInspectorPane(plot, "ica",
                () -> plot.getDataset() != null ? plot.getDataset().distinctLabels() : List.of());
        private final PlotInspectorPane mixingPanel = new PlotInspectorPane(plot, "ica-mixing", null);
        private final PlotInspectorPane kurtosisPanel = new PlotInspectorPane(plot, "ica-kurtosis", null);
        private RunRecord context;

        IcaView() {
            // Style edits redraw all panels; refresh does nothing until render has supplied a run.
            plot.getStyle().addListener(this::refresh);
        }

        @Override
        public List<Section> sections() {
            return List.of(
                    new Section("Sources", sourcesPanel.getNode()),
                    new Section("Mixing (loadings)", mixingPanel.getNode()),
                    new Section("Non-Gaussianity", kurtosisPanel.getNode()));
        }

        @Override
        public void render(RunRecord run) {
            this.context = run;
            refresh();
        }

        private void refresh() {
            IcaResult result = context == null ? null : context.resultOf(IcaResult.class);
            Dataset dataset = context == null ? null : context.getDataset();
            if (result == null || dataset == null) return;
            // The identity check avoids resetting the plot model when only the style changed.
            if (plot.getDataset() != dataset) plot.setDataset(dataset);
            int comps = result.componentCount();
            double[][] sources = result.getSources();
            // At least two names are allocated because the scatter needs an x and a y axis.
            String[] names = new String[Math.max(2, comps)];
            for (int i = 0; i < comps; i++) names[i] = result.componentLabel(i);
            if (comps < 2) {
                // Pad to two axes with an empty second component when only one component was extracted.
                names[1] = "";
                // A new two-column copy holds the single source in column 0 and zeros in column 1,
                // leaving the result's own array unchanged.
                double[][] expanded = new double[sources.length][2];
                for (int r = 0; r < sources.length; r++) expanded[r][0] = sources[r][0];
                sources = expanded;
            }
            // Points are grouped by the dataset's own sample labels, not by anything derived from
            // ICA.
            FeaturePlots.addFeaturePlots(sourcesPanel, plot, "ica", sources, names, dataset.getLabels(), "ICA sources", false);
            mixingPanel.setPlots(mixingChart(result));
            kurtosisPanel.setPlots(kurtosisChart(result));
        }

        /**
         * Builds one line series per component across features, so each curve is one column of the
         * mixing matrix. The axis labels and title are looked up under the key ica-mixing, with
         * the given default text.
         */
        private Node mixingChart(IcaResult result) {
            NumberAxis xAxis = new NumberAxis();
            NumberAxis yAxis = new NumberAxis();
            xAxis.setLabel(PlotStyler.getXLabelOr(plot.getStyle(), "ica-mixing", "Feature index"));
            yAxis.setLabel(PlotStyler.getYLabelOr(plot.getStyle(), "ica-mixing", "Mixing weight"));
            LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
            chart.setTitle(PlotStyler.getTitleOr(plot.getStyle(), "ica-mixing", "Mixing matrix \u2014 signature of each IC"));
            chart.setAnimated(false);
            // Symbols are off, so each series is drawn as a plain line however many features there
            // are.
            chart.setCreateSymbols(false);
            double[][] mixing = result.getMixing();
            for (int c = 0; c < result.componentCount(); c++) {
                XYChart.Series<Number, Number> series = new XYChart.Series<>();
                series.setName("IC" + (c + 1));
                for (int f = 0; f < mixing.length; f++) {
                    // mixing[f][c] reads feature row f of component column c, and x is one-based,
                    // so feature 0 of IC1 is plotted at x = 1.
                    series.getData().add(new XYChart.Data<>(f + 1, mixing[f][c]));
                }
                chart.getData().add(series);
            }
            PlotStyler.applyStyle(chart, plot.getStyle());
            Label explain = new Label("Each curve is one column of the mixing matrix: how strongly that independent source contributes to every original feature.");
            explain.getStyleClass().add("text-muted");
            explain.setWrapText(true);
            // The export bar, chart and explanation stack with a spacing of 8. The export table is
            // built from the chart's data only when the supplier is called.
            VBox wrapper = new VBox(8, FigureExport.createExportBar(chart, chart.getTitle(),
                    () -> FigureExport.toDataTable(chart)), chart, explain);
            // The chart takes any extra vertical space and is kept at a minimum height of 360.
            VBox.setVgrow(chart, javafx.scene.layout.Priority.ALWAYS);
            chart.setMinHeight(360);
            return wrapper;
        }

        /**
         * Draws one bar per component using absolute kurtosis, so strongly negative and strongly
         * positive values rank alike. Labels and title use the key ica-kurtosis.
         */
        private Node kurtosisChart(IcaResult result) {
            CategoryAxis xAxis = new CategoryAxis();
            NumberAxis yAxis = new NumberAxis();
            xAxis.setLabel(PlotStyler.getXLabelOr(plot.getStyle(), "ica-kurtosis", "Component"));
            yAxis.setLabel(PlotStyler.getYLabelOr(plot.getStyle(), "ica-kurtosis", "|Excess kurtosis|"));
            BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
            chart.setTitle(PlotStyler.getTitleOr(plot.getStyle(), "ica-kurtosis", "Non-Gaussianity per component"));
            // The chart holds a single series, so a legend would add nothing.
            chart.setLegendVisible(false);
            chart.setAnimated(false);
            XYChart.Series<String, Number> series = new XYChart.Series<>();
            double[] kurt = result.getKurtosis();
            for (int i = 0; i < kurt.length; i++) {
                series.getData().add(new XYChart.Data<>("IC" + (i + 1), Math.abs(kurt[i])));
            }
            chart.getData().add(series);
            PlotStyler.applyStyle(chart, plot.getStyle());
            Label explain = new Label("Higher bars are further from Gaussian \u2014 the structure ICA extracts. A component near zero is Gaussian-like noise.");
            explain.getStyleClass().add("text-muted");
            explain.setWrapText(true);
            VBox wrapper = new VBox(8, FigureExport.createExportBar(chart, chart.getTitle(),
                    () -> FigureExport.toDataTable(chart)), chart, explain);
            VBox.setVgrow(chart, javafx.scene.layout.Priority.ALWAYS);
            chart.setMinHeight(360);
            return wrapper;
        }
    }

}
