/*
 * Registers t-SNE as an Explore dimensionality-reduction method by passing a parameter factory, a
 * memory estimator, a runner, a presenter and a findings builder to an AnalysisMethod builder. The
 * runner reads typed values from the parameter map and hands the dataset matrix to the Tsne engine
 * together with a progress adapter. It then scores the embedding for trustworthiness and packs
 * everything into a TsneResult. The findings builder and TsneView both read that TsneResult back
 * from a RunRecord. The view shares one PlotModel between an embedding pane and a KL-trace pane,
 * and redraws both on style changes once a run has been rendered.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.engine.TrustworthinessMetric;
import de.daltatec.chemlab.engine.Tsne;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.AnalysisOutput;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ProgressListener;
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

import app.pca.ExploreExtensionC;
import app.pca.ScoredValues;

/**
 * The t-SNE analysis method definition.
 */
public final class TsneAnalysis {

  /**
   * Builds the method definition.
   *
   * @return the definition
   */
  public static AnalysisMethod definition() {
    return AnalysisMethod.builder("tsne", "t-SNE",
            AnalysisCategory.DIMENSIONALITY_REDUCTION)
        .setSummary("Nonlinear embedding that preserves local neighbourhoods: "
            + "nearby samples in feature space stay nearby in the map, making "
            + "cluster structure visually obvious. Optimised by gradient "
            + "descent on the KL divergence.")
        .setDetails("Visualising local grouping structure that PCA smears out. "
            + "Interpret only which points sit together — not distances "
            + "between groups or group sizes.")
        .setHint("Exact O(n²) implementation — intended for up to a few "
            + "thousand samples. Results depend on perplexity; try a few values.")
        .setTags(new String[] {"van der Maaten & Hinton, Visualizing data "
            + "using t-SNE, JMLR 9 (2008)"})
        .setParameters(TsneAnalysis::parameters)
        .setEstimator((dataset, params) -> {
          long n = dataset.sampleCount();
          // The estimate grows with the square of the sample count as 4·8·n², so 1,000 samples
          // give 32,000,000.
          return 4L * 8L * n * n;
        })
        .setRunner(TsneAnalysis::run)
        .setView(TsneView::new)
        .setFindings(TsneAnalysis::findings)
        .build();
  }

  private static List<ParamSpec> parameters(Dataset dataset) {
    // With no dataset, the limits are sized for 100 samples.
    int n = dataset == null ? 100 : dataset.sampleCount();
    // Keeps the perplexity ceiling at least 1. For example, n = 100 gives 33.0 and a default of
    // 30, n = 31 gives 10 and a default of 10, and n = 2 gives 0.33, which is raised to 1.
    double maxPerplexity = Math.max(1, (n - 1) / 3.0);
    return List.of(
        ParamSpec.intParam("outDims", "Output dimensions",
            "2 for a flat map, 3 for a rotatable cloud.", 2, 2, 3, 1),
        ParamSpec.doubleParam("perplexity", "Perplexity",
            "Effective number of neighbours each point considers. Capped "
                + "at (n−1)/3 so the bandwidth search is well-posed.",
            Math.min(30, maxPerplexity), 1, maxPerplexity, 1),
        ParamSpec.intParam("iterations", "Iterations",
            "Gradient-descent iterations (the first 250 use early "
                + "exaggeration).", 500, 250, 2000, 250),
        ParamSpec.doubleParam("learningRate", "Learning rate",
            "Step size; 0 = automatic (max(50, n/12)).", 0, 0, 1000, 10),
        ParamSpec.enumParam("init", "Initialisation",
            "PCA is deterministic and usually better; RANDOM explores "
                + "alternatives.", "PCA", List.of("PCA", "RANDOM")),
        ParamSpec.intParam("seed", "Random seed",
            "Used by RANDOM initialisation; fixed for reproducibility.", 42,
            0, 1_000_000, 1));
  }

  private static List<AnalysisOutput> run(Dataset dataset, Map<String, Object> params,
      ProgressListener listener) {
    // The integer parameters are unboxed by direct casts, so the map must hold Integer objects for
    // these keys. Doubles go through Number and accept any numeric box.
    int outDims = (int) params.get("outDims");
    double perplexity = ((Number) params.get("perplexity")).doubleValue();
    int iterations = (int) params.get("iterations");
    double learningRate = ((Number) params.get("learningRate")).doubleValue();
    // Any value other than exactly "PCA", including null, selects random initialisation.
    boolean pcaInit = "PCA".equals(params.get("init"));
    long seed = ((Integer) params.get("seed")).longValue();

    Tsne.TsneResult result = Tsne.run(dataset.getValues(), outDims,
        perplexity, iterations, learningRate, pcaInit, seed,
        engineMonitor(listener));
    // The neighbourhood size for trustworthiness uses integer division and is clamped to 1..10.
    // For example, n = 100 gives 49, capped to 10; n = 7 gives 2; n = 3 gives 0, raised to 1.
    int k = Math.min(10, Math.max(1, (dataset.sampleCount() - 2) / 2));
    double trust = TrustworthinessMetric.trustworthiness(dataset.getValues(),
        result.embedding(), k);
    // The run yields a single output, and the findings and the view both look it up by type.
    return List.of(new TsneResult(result.embedding(), result.klHistory(),
        result.finalKl(), trust, perplexity));
  }

  /**
   * Adapts the Explore listener to the engine's progress interface, and UmapAnalysis reuses it.
   * Each progress call forwards the message first and then the numeric progress. Each cancellation
   * check is delegated to the listener at the moment it is queried.
   */
  static CancellableProgress engineMonitor(ProgressListener listener) {
    return new CancellableProgress() {
      @Override
      public void onProgress(int iteration, int total, String message) {
        listener.onMessage(message);
        listener.onProgress(iteration, total);
      }

      @Override
      public boolean isCancelled() {
        return listener.isCancelled();
      }
    };
  }

  private static List<Finding> findings(RunRecord run) {
    TsneResult result = run.resultOf(TsneResult.class);
    if (result == null) {
      // A run without a TsneResult yields no findings at all. Otherwise exactly three are
      // returned.
      return List.of();
    }
    List<Finding> findings = new ArrayList<>();
    // A score of 0.9 or more gives INFO, 0.8 up to below 0.9 gives WARNING, and anything lower
    // gives CRITICAL. The text thresholds below match these, so 0.85 gives a WARNING that says
    // "most".
    Finding.Level level = result.trustworthiness() >= 0.9 ? Finding.Level.INFO
        : result.trustworthiness() >= 0.8 ? Finding.Level.WARNING
        : Finding.Level.CRITICAL;
    findings.add(new Finding(level, "Trustworthiness", String.format(
        "Trustworthiness is %.2f — %s of the embedded neighbourhoods are "
            + "genuine neighbours in the original space.",
        result.trustworthiness(),
        result.trustworthiness() >= 0.9 ? "nearly all"
            : result.trustworthiness() >= 0.8 ? "most" : "too few")));
    findings.add(new Finding(Finding.Level.INFO, "How to read a t-SNE map",
        "Only local structure is meaningful: which samples group together. "
            + "Distances between clusters and apparent cluster sizes are "
            + "artefacts of the method."));
    // %.0f rounds the perplexity to a whole number, so 29.6 is shown as 30.
    findings.add(new Finding(Finding.Level.INFO, "Stability check", String.format(
        "Re-run with RANDOM initialisation or another perplexity "
            + "(currently %.0f) to verify the groups are stable.",
        result.perplexity())));
    return findings;
  }

  /** The immutable t-SNE result payload. */
  public record TsneResult(double[][] coordinates, double[] klTrace,
      double finalKl, double trustworthiness, double perplexity)
      implements ExploreExtensionC, ScoredValues {

    public int dimensions() {
      // The column count is taken from the first row, so every row is expected to have the same
      // length. An empty embedding reports 0.
      return coordinates.length == 0 ? 0 : coordinates[0].length;
    }

    public String label(int componentIndex) {
      // Component labels are one-based, so index 0 becomes "t-SNE 1".
      return "t-SNE " + (componentIndex + 1);
    }

    @Override
    public Map<String, Double> getScores() {
      // The LinkedHashMap keeps the scores in insertion order: KL, then trustworthiness, then
      // perplexity.
      Map<String, Double> scores = new LinkedHashMap<>();
      scores.put("Final KL", finalKl);
      scores.put("Trustworthiness", trustworthiness);
      scores.put("Perplexity", perplexity);
      return scores;
    }
  }

  /** The t-SNE presenter: embedding map plus the optimisation trace. */
  private static final class TsneView implements ResultView {

    /**
     * One model backs both panes, so a single style change affects both charts.
     */
    private final PlotModel plot = new PlotModel();
    private final PlotInspectorPane embeddingView;
    private final PlotInspectorPane traceView;
    /**
     * Holds the last rendered run and stays null until render is called.
     */
    private RunRecord context;

    TsneView() {
      // The class-label supplier returns an empty list until a dataset has been assigned to the
      // model.
      embeddingView = new PlotInspectorPane(plot, "tsne",
          () -> plot.getDataset() == null ? List.of()
              : plot.getDataset().distinctLabels());
      traceView = new PlotInspectorPane(plot, "tsne-trace", null);
      // A style change redraws both plots. Before render, refresh finds no context and does nothing.
      plot.getStyle().addListener(this::refresh);
    }

    @Override
    public List<Section> sections() {
      return List.of(new Section("Embedding", embeddingView.getNode()),
          new Section("Optimization", traceView.getNode()));
    }

    @Override
    public void render(RunRecord run) {
      this.context = run;
      refresh();
    }

    private void refresh() {
      TsneResult result = context == null ? null
          : context.resultOf(TsneResult.class);
      Dataset dataset = context == null ? null : context.getDataset();
      if (result == null || dataset == null) {
        return;
      }
      // The comparison is by reference, so a style-driven refresh of the same run does not
      // reassign the dataset.
      if (plot.getDataset() != dataset) {
        plot.setDataset(dataset);
      }
      String[] labels = new String[result.dimensions()];
      for (int i = 0; i < result.dimensions(); i++) {
        labels[i] = result.label(i);
      }
      // The 3-D flag is set only when the embedding has three or more columns.
      FeaturePlots.addFeaturePlots(embeddingView, plot, "tsne",
          result.coordinates(), labels, dataset.getLabels(),
          "t-SNE embedding", result.dimensions() >= 3);

      // The trace chart is rebuilt on every refresh so that it picks up the current style's title
      // and axis overrides.
      traceView.setPlots(buildTraceChart(result));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Node buildTraceChart(TsneResult result) {
      NumberAxis x = new NumberAxis();
      NumberAxis y = new NumberAxis();
      // Label and title overrides are looked up under the "tsne-trace" key, with the given text as
      // the fallback.
      x.setLabel(PlotStyler.getXLabelOr(plot.getStyle(), "tsne-trace",
          "Iteration"));
      y.setLabel(PlotStyler.getYLabelOr(plot.getStyle(), "tsne-trace",
          "KL divergence"));
      // Zero is not forced onto the y axis, so small late changes in KL stay visible instead of
      // flattening against zero.
      y.setForceZeroInRange(false);
      LineChart<Number, Number> chart =
          new LineChart<>(x, y);
      chart.setTitle(PlotStyler.getTitleOr(plot.getStyle(), "tsne-trace",
          "Optimisation trace"));
      chart.setAnimated(false);
      chart.setLegendVisible(false);

      // A raw series and raw data points are used, which is why the unchecked and rawtypes
      // warnings are suppressed.
      XYChart.Series series = new XYChart.Series();
      double[] trace = result.klTrace();
      for (int i = 0; i < trace.length; i++) {
        // Trace entries are plotted 25 iterations apart, so entry 10 appears at iteration 250.
        series.getData().add(new XYChart.Data(i * 25, trace[i]));
      }
      chart.getData().add(series);
      PlotStyler.applyStyle(chart, plot.getStyle());

      Label note = new Label("The spike around iteration 250 is the end of "
          + "the early-exaggeration phase — normal. A flat tail means the "
          + "layout has converged.");
      note.getStyleClass().add("text-muted");
      note.setWrapText(true);
      VBox container = new VBox(8, chart, note);
      // The chart takes the spare vertical space in the box and never shrinks below 360 pixels.
      VBox.setVgrow(chart, Priority.ALWAYS);
      chart.setMinHeight(360);
      return container;
    }
  }
}
