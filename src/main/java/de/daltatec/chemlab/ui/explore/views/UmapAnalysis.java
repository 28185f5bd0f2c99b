/*
 * Registers UMAP in the same shape as t-SNE: a parameter factory, an n² memory estimator, a
 * runner, findings and a single-section view. The runner calls the Umap engine through
 * TsneAnalysis.engineMonitor. It then scores the embedding with the same trustworthiness
 * neighbourhood rule and stores it with the neighbour count and minimum distance in a UmapResult.
 * Findings and UmapView both read that UmapResult from a RunRecord. The view redraws on style
 * changes once a run has been rendered.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.TrustworthinessMetric;
import de.daltatec.chemlab.engine.Umap;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.AnalysisOutput;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ProgressListener;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.PlotModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Label;

import app.pca.ExploreExtensionC;
import app.pca.ScoredValues;

/**
 * The UMAP analysis method definition.
 */
public final class UmapAnalysis {

  /**
   * Builds the method definition.
   *
   * @return the definition
   */
  public static AnalysisMethod definition() {
    return AnalysisMethod.builder("umap", "UMAP", AnalysisCategory
            .DIMENSIONALITY_REDUCTION)
        .setSummary("Uniform Manifold Approximation and Projection: builds a "
            + "fuzzy nearest-neighbour graph of the samples and optimises a "
            + "low-dimensional layout that preserves its topology — like "
            + "t-SNE but better at retaining some global structure, and "
            + "faster.")
        .setDetails("Visualising cluster structure with a balance of local "
            + "and global geometry; n_neighbors small = fine local detail, "
            + "large = broader global shape.")
        .setHint("Compact exact-kNN implementation for small datasets. As "
            + "with t-SNE, between-cluster distances should be read with "
            + "caution.")
        .setTags(new String[] {"McInnes, Healy & Melville, UMAP: Uniform "
            + "Manifold Approximation and Projection, arXiv:1802.03426 (2018)"})
        .setParameters(UmapAnalysis::parameters)
        .setEstimator((dataset, params) -> {
          long n = dataset.sampleCount();
          // The estimate grows as 2·8·n², half the t-SNE figure, so 1,000 samples give 16,000,000.
          return 2L * 8L * n * n;
        })
        .setRunner(UmapAnalysis::run)
        .setView(UmapView::new)
        .setFindings(UmapAnalysis::findings)
        .build();
  }

  private static List<ParamSpec> parameters(Dataset dataset) {
    // With no dataset, the limits are sized for 100 samples.
    int n = dataset == null ? 100 : dataset.sampleCount();
    // Caps the neighbour count at n − 1 but never below 2. For example, n = 100 gives 99 with a
    // default of 15, n = 10 gives 9 with a default of 9, and n = 1 still gives 2.
    int maxNeighbors = Math.max(2, n - 1);
    return List.of(
        ParamSpec.intParam("nNeighbors", "Neighbours (n_neighbors)",
            "Neighbourhood size: small values preserve fine local structure, "
                + "large values emphasise the global shape.",
            Math.min(15, maxNeighbors), 2, maxNeighbors, 1),
        ParamSpec.doubleParam("minDist", "Min distance",
            "How tightly points may pack in the embedding (smaller = denser "
                + "clumps).", 0.1, 0.01, 0.99, 0.05),
        ParamSpec.intParam("outDims", "Output dimensions",
            "2 for a flat map, 3 for a rotatable cloud.", 2, 2, 3, 1),
        ParamSpec.intParam("epochs", "Epochs",
            "Stochastic optimisation epochs.", 200, 50, 1000, 50),
        ParamSpec.intParam("seed", "Random seed",
            "Drives negative sampling; fixed for reproducibility.", 42, 0,
            1_000_000, 1));
  }

  private static List<AnalysisOutput> run(Dataset dataset, Map<String, Object> params,
      ProgressListener listener) {
    // These direct casts require Integer values in the map. Only minDist goes through Number.
    int nNeighbors = (int) params.get("nNeighbors");
    double minDist = ((Number) params.get("minDist")).doubleValue();
    int outDims = (int) params.get("outDims");
    int epochs = (int) params.get("epochs");
    long seed = ((Integer) params.get("seed")).longValue();

    // The same adapter as t-SNE forwards engine progress messages and cancellation checks to the
    // listener.
    Umap.UmapResult result = Umap.run(dataset.getValues(), outDims,
        nNeighbors, minDist, epochs, seed, TsneAnalysis.engineMonitor(listener));
    // The same clamped neighbourhood size as t-SNE is used, so both methods' trustworthiness
    // scores are measured alike. For example, n = 100 gives 10.
    int k = Math.min(10, Math.max(1, (dataset.sampleCount() - 2) / 2));
    double trust = TrustworthinessMetric.trustworthiness(dataset.getValues(),
        result.embedding(), k);
    // The run yields a single output, and the findings and the view both look it up by type.
    return List.of(new UmapResult(result.embedding(), trust, nNeighbors,
        minDist));
  }

  private static List<Finding> findings(RunRecord run) {
    UmapResult result = run.resultOf(UmapResult.class);
    if (result == null) {
      // A run without a UmapResult yields no findings. Otherwise exactly two are returned.
      return List.of();
    }
    List<Finding> findings = new ArrayList<>();
    // The thresholds match t-SNE: 0.9 or more gives INFO, 0.8 up to below 0.9 gives WARNING, and
    // anything lower gives CRITICAL.
    Finding.Level level = result.trustworthiness() >= 0.9 ? Finding.Level.INFO
        : result.trustworthiness() >= 0.8 ? Finding.Level.WARNING
        : Finding.Level.CRITICAL;
    findings.add(new Finding(level, "Trustworthiness", String.format(
        "Trustworthiness is %.2f.", result.trustworthiness())));
    findings.add(new Finding(Finding.Level.INFO, "Local vs global", String.format(
        "n_neighbors = %d: %s. Increase it to emphasise global shape, "
            + "decrease for finer local detail.", result.neighbourCount(),
        result.neighbourCount() <= 10 ? "the map favours fine local structure"
            : "the map balances local and global structure")));
    return findings;
  }

  /** The immutable UMAP result. */
  public record UmapResult(double[][] coordinates, double trustworthiness,
      int neighbourCount, double minDist) implements ExploreExtensionC,
      ScoredValues {

    public int dimensions() {
      // The column count is read from the first row. An empty embedding reports 0 dimensions.
      return coordinates.length == 0 ? 0 : coordinates[0].length;
    }

    public String label(int componentIndex) {
      // Labels are one-based, so index 1 becomes "UMAP 2".
      return "UMAP " + (componentIndex + 1);
    }

    @Override
    public Map<String, Double> getScores() {
      // The LinkedHashMap keeps the scores in insertion order for display.
      Map<String, Double> scores = new LinkedHashMap<>();
      scores.put("Trustworthiness", trustworthiness);
      // The neighbour count is widened to double to fit the map's value type.
      scores.put("n_neighbors", (double) neighbourCount);
      scores.put("min_dist", minDist);
      return scores;
    }
  }

  /**
   * Shows only the embedding pane, because this result carries no optimisation trace.
   */
  private static final class UmapView implements ResultView {

    private final PlotModel plot = new PlotModel();
    private final PlotInspectorPane embeddingView;
    /**
     * Holds the last rendered run and stays null until render is called.
     */
    private RunRecord context;

    UmapView() {
      // The class-label supplier returns an empty list until a dataset has been assigned to the
      // model.
      embeddingView = new PlotInspectorPane(plot, "umap",
          () -> plot.getDataset() == null ? List.of()
              : plot.getDataset().distinctLabels());
      // A style change reruns refresh. Before render, context is null and refresh returns at once.
      plot.getStyle().addListener(this::refresh);
    }

    @Override
    public List<Section> sections() {
      return List.of(new Section("Embedding", embeddingView.getNode()));
    }

    @Override
    public void render(RunRecord run) {
      this.context = run;
      refresh();
    }

    private void refresh() {
      UmapResult result = context == null ? null
          : context.resultOf(UmapResult.class);
      Dataset dataset = context == null ? null : context.getDataset();
      if (result == null || dataset == null) {
        return;
      }
      // The comparison is by reference, so a refresh of the same run does not reassign the
      // dataset.
      if (plot.getDataset() != dataset) {
        plot.setDataset(dataset);
      }
      String[] labels = new String[result.dimensions()];
      for (int i = 0; i < result.dimensions(); i++) {
        labels[i] = result.label(i);
      }
      // The 3-D flag is set only when the embedding has three or more columns.
      FeaturePlots.addFeaturePlots(embeddingView, plot, "umap",
          result.coordinates(), labels, dataset.getLabels(),
          "UMAP embedding", result.dimensions() >= 3);
      // The note is created and added on each refresh that gets past the early return, after the
      // feature plots have been built.
      Label note = new Label("Colours are the dataset's class labels. "
          + "Neighbouring points are genuinely similar; distances between "
          + "separated groups are only approximate.");
      note.getStyleClass().add("text-muted");
      note.setWrapText(true);
      embeddingView.addNode(note);
    }
  }
}
