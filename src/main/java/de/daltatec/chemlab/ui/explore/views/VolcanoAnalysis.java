package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.PlotModel;

import java.util.List;

import javafx.scene.Node;

/**
 * The volcano-plot Explore method: per-feature differential analysis
 * between two classes.
 */
public final class VolcanoAnalysis {

  /**
   * Builds the method definition.
   *
   * @return the definition
   */
  public static AnalysisMethod definition() {
    // There is no parameter, estimator or findings callback. All computation happens in the panel.
    return AnalysisMethod.builder("volcano", "Volcano Plot",
            AnalysisCategory.DATA_DIAGNOSTICS)
        .setSummary("Per-feature differential analysis between two classes: "
            + "log2 fold-change against statistical significance (Welch "
            + "t-test with Benjamini-Hochberg FDR).")
        .setDetails("Finding which variables differ most between two groups; "
            + "click a point to see that feature's distribution across the "
            + "classes.")
        .setHint("Needs class labels with at least two classes.")
        .setTags(new String[] {"Benjamini & Hochberg, J. R. Stat. Soc. B, 1995"})
        // Produces no results; the view works on the dataset it is bound to.
        .setRunner((dataset, params, listener) -> List.of())
        .setView(() -> new VolcanoView(false))
        .build();
  }

  /**
   * Creates the presenter backing the interactive volcano panel.
   *
   * @return the presenter
   */
  public static ResultView createPresenter() {
    // Passes true, unlike the method definition, which builds its view with false.
    return new VolcanoView(true);
  }

  private static final class VolcanoView implements ResultView {

    /**
     * Built once in the constructor. sections() always returns this same immutable list.
     */
    private final List<Section> panels;
    private final PlotModel plot = new PlotModel();

    VolcanoView(boolean dataQualityContext) {
      VolcanoPanel panel = new VolcanoPanel(plot, dataQualityContext);
      panels = List.of(new Section("Volcano", panel.getNode()));
    }

    @Override
    public List<Section> sections() {
      return panels;
    }

    @Override
    public void render(RunRecord run) {
      // The panel shares this plot model, so setting its dataset is the whole binding.
      plot.setDataset(run.getDataset());
    }

    @Override
    public Node buildNode() {
      return null;
    }
  }
}
