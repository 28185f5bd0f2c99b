/*
 * Builds the Gaussian-mixture clustering method for the explore framework: a parameter set sized
 * to the dataset, a runner that projects the data onto mean-centred PCA scores, fits a mixture
 * there and sweeps k to record BIC and AIC, plus findings and a three-tab view. The runner packs
 * everything into one GmmResult, and both buildFindings and GmmPanel read only that record back
 * from the RunRecord. GmmPanel redraws all tabs from the stored context whenever render is called
 * or either plot style changes. The ellipse helper turns each component's leading 2×2 covariance
 * into points on the PC1/PC2 plane.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.engine.ComputationCancelledException;
import de.daltatec.chemlab.engine.GmmEngine;
import de.daltatec.chemlab.engine.PcaEngine;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.ColorPalettes;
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

import app.pca.ClusterLabels;
import app.pca.ScoredValues;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;

/**
 * Gaussian mixture model clustering: soft clustering with probabilistic
 * assignments, model selection via BIC, and confidence-ellipse overlays.
 *
 * <p>The mixture is fitted on a mean-centred PCA subspace of the dataset — the
 * standard concession to few-samples-by-many-features data, where a
 * feature-space covariance matrix would be singular. The view offers the
 * posterior assignments, per-sample uncertainty, and an overlay of 95%
 * confidence ellipses on the PC1/PC2 plane.
 */
public final class GaussianMixtureAnalysis {

  /** The run's stored result — flat, named-array, implementing the app model. */
  public record GmmResult(int[] labels, int k, double[][] means, double[][][] covariances,
      double[] weights, double[][] responsibilities, double logLikelihood, double bic, double aic,
      boolean converged, double[][] scores, String[] scoreLabels, int[] ks, double[] bics,
      double[] aics)
      implements ScoredValues, ClusterLabels {

    @Override
    public int[] getLabels() {
      return labels;
    }

    @Override
    public int getClusterCount() {
      return k;
    }

    /**
     * Worked example: responsibilities rows [0.9, 0.1] and [0.5, 0.5] give (0.9 + 0.5) / 2 = 0.7;
     * dividing by at least 1 keeps an empty responsibilities array at 0.0 rather than NaN.
     */
    @Override
    public Map<String, Double> getScores() {
      // Mean of each sample's maximum posterior membership — a confidence summary.
      double meanMax = 0.0;
      for (double[] row : responsibilities) {
        double max = 0.0;
        for (double p : row) {
          max = Math.max(max, p);
        }
        meanMax += max;
      }
      meanMax /= Math.max(1, responsibilities.length);
      Map<String, Double> out = new LinkedHashMap<>();
      out.put("Components", (double) k);
      out.put("Log-likelihood", logLikelihood);
      out.put("BIC", bic);
      out.put("Mean max-membership", meanMax);
      return out;
    }

    public double[][] getMeans() {
      return means;
    }

    public double[][][] getCovariances() {
      return covariances;
    }

    public boolean isConverged() {
      return converged;
    }

    /**
     * Rows are indexed by original dataset sample position and columns are PCA dimensions,
     * matching scoreLabels one to one; the view looks rows up through the plot model's sample
     * indices.
     */
    public double[][] getPcaScores() {
      return scores;
    }

    public String[] getScoreLabels() {
      return scoreLabels;
    }

    public int[] getKs() {
      return ks;
    }

    public double[] getBics() {
      return bics;
    }

    public double[] getAics() {
      return aics;
    }
  }

  public static AnalysisMethod buildDefinition() {
    return AnalysisMethod.builder("gmm", "Gaussian Mixture", AnalysisCategory.CLUSTERING)
        .setSummary("Soft (probabilistic) clustering: models the samples as a mixture of k "
            + "Gaussian components fitted by expectation-maximisation, giving each sample a "
            + "membership probability per cluster instead of a hard label.")
        .setDetails("When clusters may overlap or differ in shape/size and you want membership "
            + "probabilities and a principled choice of k (BIC).")
        .setHint("Fits in a PCA-reduced space (few samples × many features would make a "
            + "feature-space covariance singular); ellipses are drawn in the PC1/PC2 plane.")
        .setTags(new String[] {
            "Dempster, Laird & Rubin, Maximum likelihood from incomplete data via the EM algorithm, JRSS B 39 (1977)"})
        .setParameters(dataset -> {
          // Without a dataset the ranges are sized for 100 samples. With 10 samples kMax is 9 and
          // pcaMax is 9, so the defaults are k = 3 and pcaDims = 3; the Math.max(2, …) guards keep
          // each range valid even for one or two samples.
          int samples = dataset == null ? 100 : dataset.sampleCount();
          int kMax = Math.max(2, samples - 1);
          int pcaMax = Math.max(2, Math.min(10, samples - 1));
          return List.of(
              ParamSpec.intParam("k", "Number of components (k)",
                  "How many Gaussian components to fit.", Math.min(3, kMax), 2, kMax, 1),
              ParamSpec.enumParam("covariance", "Covariance",
                  "FULL allows tilted ellipsoids; DIAGONAL restricts to axis-aligned.", "FULL",
                  List.of("FULL", "DIAGONAL")),
              ParamSpec.intParam("pcaDims", "PCA dimensions",
                  "The mixture is fitted on this many mean-centred PCA score dimensions.",
                  Math.min(3, pcaMax), 2, pcaMax, 1),
              ParamSpec.intParam("nInit", "Restarts",
                  "Independent EM restarts; the highest-likelihood fit is kept.", 5, 1, 20, 1),
              ParamSpec.intParam("maxIter", "Max iterations",
                  "Maximum EM iterations per restart.", 200, 50, 1000, 50),
              ParamSpec.intParam("seed", "Random seed", "Fixed for reproducible fits.", 42, 0,
                  1_000_000, 1));
        })
        .setEstimator((d, p) -> 8L * (long) d.sampleCount() * d.featureCount() * 2L)
        .setRunner((d, p, m) -> {
          int k = (Integer) p.get("k");
          GmmEngine.CovarianceType covType =
              GmmEngine.CovarianceType.valueOf((String) p.get("covariance"));
          int pcaDims = (Integer) p.get("pcaDims");
          int nInit = (Integer) p.get("nInit");
          int maxIter = (Integer) p.get("maxIter");
          // The seed arrives as an Integer parameter and is widened for the engine.
          long seed = ((Integer) p.get("seed")).longValue();

          // Reduce to a mean-centred PCA subspace.
          Projector pca = PcaEngine.fitPca(d, Scaling.MEAN_CENTER, pcaDims);
          double[][] scores = pca.scores;
          // Sized from the components the projector actually returned, not from pcaDims, so the
          // axis labels always match the score columns.
          int dims = pca.componentCount();
          String[] labels = new String[dims];
          for (int j = 0; j < dims; j++) {
            // Locale.US keeps a dot as the decimal separator, e.g. "PC1 (42.3%)" for an explained
            // ratio of 0.423.
            labels[j] = String.format(Locale.US, "PC%d (%.1f%%)", j + 1,
                pca.explainedRatio[j] * 100);
          }

          // Tolerance 1e-5 is the EM convergence threshold passed to the engine; the same value is
          // used for the sweep below so the criteria are comparable.
          GmmEngine.GmmResult best =
              GmmEngine.fit(scores, k, covType, nInit, maxIter, 1e-5, seed);

          // BIC/AIC curve over k for model selection.
          int kMax = Math.min(8, Math.max(2, d.sampleCount() - 2));
          int[] ks = new int[kMax];
          double[] bics = new double[kMax];
          double[] aics = new double[kMax];
          // Cancellation stops the sweep early and the run ends as cancelled, so no half-filled
          // curve is shown.
          for (int kk = 1; kk <= kMax && !m.isCancelled(); kk++) {
            // The user's own fit is reused only when kk equals k; other k values are refitted with
            // at most two restarts to bound the sweep's cost, and if k exceeds kMax the chosen fit
            // does not appear on the curve at all.
            GmmEngine.GmmResult b = kk == k ? best
                : GmmEngine.fit(scores, kk, covType, Math.min(nInit, 2), maxIter, 1e-5, seed);
            // Slot i holds k = i + 1, so ks reads 1, 2, …, kMax.
            ks[kk - 1] = kk;
            bics[kk - 1] = b.bic();
            aics[kk - 1] = b.aic();
          }
          // Checked after the loop because the loop condition alone only stops the sweep; throwing
          // here turns that early stop into a cancelled run.
          if (m.isCancelled()) {
            throw new ComputationCancelledException();
          }

          return List.of(new GmmResult(best.labels(), k, best.means(), best.covariances(),
              best.weights(), best.responsibilities(), best.logLikelihood(), best.bic(),
              best.aic(), best.converged(), scores, labels, ks, bics, aics));
        })
        .setView(GmmPanel::new)
        .setFindings(GaussianMixtureAnalysis::buildFindings)
        .build();
  }

  /**
   * Produces up to three findings from the stored result: the BIC-preferred k, how many samples
   * are ambiguous, and a convergence warning; it returns an empty list when the run holds no
   * GmmResult.
   */
  private static List<Finding> buildFindings(RunRecord run) {
    GmmResult r = run.resultOf(GmmResult.class);
    if (r == null) {
      return List.of();
    }
    List<Finding> out = new ArrayList<>();

    // Best k by BIC.
    int bestK = r.getKs()[0];
    double bestBic = Double.POSITIVE_INFINITY;
    for (int i = 0; i < r.getKs().length; i++) {
      if (r.getBics()[i] < bestBic) {
        bestBic = r.getBics()[i];
        bestK = r.getKs()[i];
      }
    }
    // The level is INFO when the BIC minimum agrees with the chosen k and WARNING otherwise, so a
    // mismatch is flagged rather than merely stated.
    out.add(new Finding(bestK == r.k() ? Finding.Level.INFO : Finding.Level.WARNING,
        "Suggested k (BIC)",
        String.format("BIC is lowest at k=%d%s.", bestK,
            bestK == r.k() ? ", which matches your choice" : " — consider trying that value")));

    // Ambiguity: samples whose best membership is low.
    int ambiguous = 0;
    for (double[] row : r.responsibilities()) {
      double max = 0.0;
      for (double p : row) {
        max = Math.max(max, p);
      }
      // A sample counts as ambiguous when no component claims it with at least 0.6 probability;
      // e.g. memberships [0.55, 0.45] count, [0.6, 0.4] do not.
      if (max < 0.6) {
        ambiguous++;
      }
    }
    out.add(new Finding(ambiguous > 0 ? Finding.Level.WARNING : Finding.Level.INFO,
        "Assignment confidence",
        ambiguous > 0
            ? String.format("%d sample%s are ambiguous (max membership < 0.6) — see the "
                + "Uncertainty tab.", ambiguous, ambiguous == 1 ? "" : "s")
            : "Every sample is assigned to its component with at least 60% probability."));

    if (!r.isConverged()) {
      out.add(new Finding(Finding.Level.WARNING, "Convergence",
          "EM stopped at the iteration cap — increase Max iterations or Restarts."));
    }
    return out;
  }

  // --- view ----------------------------------------------------------------

  private static final class GmmPanel implements ResultView {
    /**
     * The uncertainty plot has its own model so its continuous colouring does not change the
     * cluster plot's group colouring.
     */
    private final PlotModel clusterModel = new PlotModel();
    private final PlotModel uncertaintyModel = new PlotModel();
    private final PlotInspectorPane clusterPanel =
        new PlotInspectorPane(clusterModel, "gmm", this::distinctLabels);
    private final PlotInspectorPane uncertaintyPanel =
        new PlotInspectorPane(uncertaintyModel, "gmm-uncertainty", null);
    /**
     * The Choose-k tab shares clusterModel, so its titles, labels and style come from the cluster
     * plot's style under the "gmm-choosek" key.
     */
    private final PlotInspectorPane bicPanel =
        new PlotInspectorPane(clusterModel, "gmm-choosek", null);
    private RunRecord context;

    GmmPanel() {
      uncertaintyModel.getStyle().setColorMode(PlotStyle.ColorMode.BY_CONTINUOUS);
      // Any style edit on either model rebuilds all three tabs through refresh, which reads the
      // latest stored context.
      clusterModel.getStyle().addListener(this::refresh);
      uncertaintyModel.getStyle().addListener(this::refresh);
    }

    /**
     * Supplies the cluster plot with each cluster name once, in order of first appearance among
     * the samples, using the result from the current context.
     */
    private List<String> distinctLabels() {
      GmmResult r = context == null ? null : context.resultOf(GmmResult.class);
      if (r == null) {
        return List.of();
      }
      LinkedHashSet<String> set = new LinkedHashSet<>();
      for (int l : r.labels()) {
        set.add(r.labelName(l));
      }
      return List.copyOf(set);
    }

    @Override
    public List<Section> sections() {
      return List.of(
          new Section("Clusters", clusterPanel.getNode()),
          new Section("Uncertainty", uncertaintyPanel.getNode()),
          new Section("Choose k", bicPanel.getNode()));
    }

    @Override
    public void render(RunRecord context) {
      // The context is stored first because refresh and the style listeners take the result and
      // dataset from this field.
      this.context = context;
      refresh();
    }

    /**
     * Does nothing until both a result and a dataset are available, so style changes before the
     * first render are ignored.
     */
    private void refresh() {
      GmmResult r = context == null ? null : context.resultOf(GmmResult.class);
      Dataset ds = context == null ? null : context.getDataset();
      if (r == null || ds == null) {
        return;
      }
      // Compared by identity, so the same dataset is not handed to the model again on every
      // style-triggered refresh.
      if (clusterModel.getDataset() != ds) {
        clusterModel.setDataset(ds);
      }
      if (uncertaintyModel.getDataset() != ds) {
        uncertaintyModel.setDataset(ds);
      }

      clusterPanel.setPlots(clusterPanel.registerPlot(buildClusterPlot(ds, r)));
      uncertaintyPanel.setPlots(buildUncertaintyPanel(ds, r));
      bicPanel.setPlots(buildChooseKPanel(r));
    }

    /** Cluster assignments with 95% confidence-ellipse overlays. */
    private PlotPane buildClusterPlot(Dataset d, GmmResult r) {
      // Only the samples the model currently shows are plotted, in its order; scores and labels
      // are looked up by those original row numbers.
      int[] rows = clusterModel.getSampleIndices();
      ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();
      data.xValues = new double[rows.length];
      data.yValues = new double[rows.length];
      data.rowIds = rows.clone();
      data.groups = new String[rows.length];
      for (int i = 0; i < rows.length; i++) {
        data.xValues[i] = r.getPcaScores()[rows[i]][0];
        // With a single score column every point sits on y = 0.
        data.yValues[i] = r.getPcaScores()[rows[i]].length > 1 ? r.getPcaScores()[rows[i]][1] : 0.0;
        data.groups[i] = r.labelName(r.labels()[rows[i]]);
      }
      PlotStyle st = clusterModel.getStyle();
      PlotPane pane = ScatterPlotFactory.createScatterChart(clusterModel,
          PlotStyler.getTitleOr(st, "gmm", "Gaussian mixture (95% ellipses)"),
          PlotStyler.getXLabelOr(st, "gmm", r.getScoreLabels()[0]),
          PlotStyler.getYLabelOr(st, "gmm", r.getScoreLabels().length > 1 ? r.getScoreLabels()[1] : "PC2"), data,
          i -> d.getSampleNames()[rows[i]] + "\n" + data.groups[i]
              + String.format(Locale.US, "%nmax p = %.2f", maxMembership(r, rows[i])));

      // 95% confidence ellipses per component, drawn in data coordinates
      // through dataToLocal so they track the actual plot area.
      pane.addRedrawTask(() -> {
        // Clearing first keeps ellipses from piling up across repeated redraws; nothing is drawn
        // until the pane reports its plot is ready, since the data-to-pixel mapping is needed for
        // each point.
        pane.getOverlay().getChildren().clear();
        if (!pane.isPlotReady()) {
          return;
        }
        // Component index comp also picks the palette colour, so ellipse colours follow palette
        // order by component number.
        for (int comp = 0; comp < r.k(); comp++) {
          // 72 segments yield 73 points whose first and last coincide, closing the outline;
          // components with fewer than two dimensions are skipped.
          double[][] ellipse = confidenceEllipse(r.getMeans()[comp], r.getCovariances()[comp], 72);
          if (ellipse == null) {
            continue;
          }
          Polyline line = new Polyline();
          for (double[] pt : ellipse) {
            Point2D px = pane.dataToLocal(pt[0], pt[1]);
            line.getPoints().addAll(px.getX(), px.getY());
          }
          Color col = ColorPalettes.colorAt(comp);
          line.setStroke(col);
          line.setStrokeWidth(1.6);
          // Same hue as the outline at 6% opacity, so overlapping ellipses and the points beneath
          // stay visible.
          line.setFill(col.deriveColor(0, 1, 1, 0.06));
          pane.getOverlay().getChildren().add(line);
        }
      });
      return pane;
    }

    /** Per-sample assignment uncertainty (1 − max membership) by position. */
    private Node buildUncertaintyPanel(Dataset d, GmmResult r) {
      int[] rows = uncertaintyModel.getSampleIndices();
      ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();
      data.xValues = new double[rows.length];
      data.yValues = new double[rows.length];
      data.rowIds = rows.clone();
      data.colorValues = new double[rows.length];
      data.valueLabel = "1 − max membership";
      for (int i = 0; i < rows.length; i++) {
        data.xValues[i] = r.getPcaScores()[rows[i]][0];
        data.yValues[i] = r.getPcaScores()[rows[i]].length > 1 ? r.getPcaScores()[rows[i]][1] : 0.0;
        // A sample held 0.55 by its best component gets colour value 0.45; a fully certain sample
        // gets 0.
        data.colorValues[i] = 1.0 - maxMembership(r, rows[i]);
      }
      PlotStyle st = uncertaintyModel.getStyle();
      PlotPane pane = ScatterPlotFactory.createScatterChart(uncertaintyModel,
          PlotStyler.getTitleOr(st, "gmm-uncertainty", "Assignment uncertainty"),
          PlotStyler.getXLabelOr(st, "gmm-uncertainty", r.getScoreLabels()[0]),
          PlotStyler.getYLabelOr(st, "gmm-uncertainty", r.getScoreLabels().length > 1 ? r.getScoreLabels()[1] : "PC2"), data,
          i -> d.getSampleNames()[rows[i]]
              + String.format(Locale.US, "%n1 − max p = %.2f", data.colorValues[i]));
      Label note = new Label("Colour encodes 1 − max membership probability: bright points sit "
          + "between components.");
      note.getStyleClass().add("text-muted");
      note.setWrapText(true);
      // The registered plot and its note are stacked, and only the plot node grows to fill extra
      // height.
      VBox wrapper = new VBox(8, uncertaintyPanel.registerPlot(pane), note);
      VBox.setVgrow(pane.getNode(), Priority.ALWAYS);
      return wrapper;
    }

    /** BIC and AIC over k, with the BIC-preferred k named below the chart. */
    private Node buildChooseKPanel(GmmResult r) {
      // Half a unit of padding on each side keeps the first and last points off the axis edges; ks
      // 1..8 give a range of 0.5 to 8.5 with ticks at each integer.
      NumberAxis xAxis = new NumberAxis(r.getKs()[0] - 0.5, r.getKs()[r.getKs().length - 1] + 0.5, 1);
      NumberAxis yAxis = new NumberAxis();
      PlotStyle st = clusterModel.getStyle();
      xAxis.setLabel(PlotStyler.getXLabelOr(st, "gmm-choosek", "Number of components (k)"));
      yAxis.setLabel(PlotStyler.getYLabelOr(st, "gmm-choosek", "Information criterion"));
      // Information criteria are often far from zero, and forcing zero into range would flatten
      // both curves.
      yAxis.setForceZeroInRange(false);
      LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
      chart.setTitle(PlotStyler.getTitleOr(st, "gmm-choosek",
          "Choosing k — BIC and AIC (lower is better)"));
      chart.setAnimated(false);
      chart.setCreateSymbols(true);

      XYChart.Series<Number, Number> bicSeries = new XYChart.Series<>();
      bicSeries.setName("BIC");
      XYChart.Series<Number, Number> aicSeries = new XYChart.Series<>();
      aicSeries.setName("AIC");
      // Same strict-minimum rule as buildFindings, so the note and the "Suggested k" finding name
      // the same k.
      int best = r.getKs()[0];
      double bestBic = Double.POSITIVE_INFINITY;
      for (int i = 0; i < r.getKs().length; i++) {
        bicSeries.getData().add(new XYChart.Data<>(r.getKs()[i], r.getBics()[i]));
        aicSeries.getData().add(new XYChart.Data<>(r.getKs()[i], r.getAics()[i]));
        if (r.getBics()[i] < bestBic) {
          bestBic = r.getBics()[i];
          best = r.getKs()[i];
        }
      }
      chart.getData().add(bicSeries);
      chart.getData().add(aicSeries);
      PlotStyler.applyStyle(chart, clusterModel.getStyle());

      Label note =
          new Label("The minimum of the BIC curve (k=" + best
              + ") is the statistically preferred number of components.");
      note.getStyleClass().add("text-muted");
      note.setWrapText(true);
      VBox box = new VBox(8, chart, note);
      VBox.setVgrow(chart, Priority.ALWAYS);
      chart.setMinHeight(360);
      return box;
    }

    /**
     * Starts at 0.0, so a sample with an empty responsibility row reports 0 and thus the maximum
     * uncertainty of 1.
     */
    private static double maxMembership(GmmResult r, int row) {
      double max = 0.0;
      for (double p : r.responsibilities()[row]) {
        max = Math.max(max, p);
      }
      return max;
    }
  }

  /**
   * Points tracing a 95% confidence ellipse of a bivariate Gaussian, derived
   * in closed form from the 2-D covariance (χ²₂ critical value 5.991). Returns
   * null when the mean or covariance has fewer than two dimensions.
   */
  private static double[][] confidenceEllipse(double[] mean, double[][] cov, int segments) {
    // Only the leading 2×2 block of the covariance is read, which is the component's marginal on
    // PC1/PC2 whatever the fitted dimension.
    if (mean.length < 2 || cov.length < 2) {
      return null;
    }
    double a = cov[0][0];
    double b = cov[0][1];
    double c = cov[1][1];
    // Eigenvalues of the symmetric matrix [[a, b], [b, c]] are mid ± rad; clamping them to 1e-12
    // keeps the square roots below real and the ellipse non-degenerate. For a = 2, b = 1, c = 2:
    // mid = 2, rad = 1, giving lam1 = 3 and lam2 = 1.
    double mid = (a + c) / 2.0;
    double rad = Math.sqrt(Math.max(0.0, ((a - c) / 2.0) * ((a - c) / 2.0) + b * b));
    double lam1 = Math.max(1e-12, mid + rad); // major axis
    double lam2 = Math.max(1e-12, mid - rad); // minor axis
    double angle;
    if (Math.abs(b) < 1e-15) {
      // Uncorrelated but possibly very unequal variances — the closed-form
      // eigenvectors are arbitrary here, so pick the axis-aligned vector for
      // the larger variance explicitly.
      angle = a >= c ? 0.0 : Math.PI / 2.0;
    } else {
      // (b, lam1 − a) is an eigenvector for lam1, so this is the major axis's angle; for a = 2, b
      // = 1, c = 2 it is atan2(1, 1) = 45°.
      angle = Math.atan2(lam1 - a, b);
    }
    double k95 = 5.991; // chi-square(2) 95% critical value
    // Semi-axes scale with the square root of each eigenvalue; for a = 4, b = 0, c = 1 they are
    // √(5.991·4) ≈ 4.90 and √5.991 ≈ 2.45, axis-aligned since angle is 0.
    double rx = Math.sqrt(k95 * lam1);
    double ry = Math.sqrt(k95 * lam2);
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    double[][] pts = new double[segments + 1][2];
    // Each point on the axis-aligned ellipse is rotated by angle and shifted to the mean; i runs
    // to segments inclusive so t reaches 2π and the outline closes.
    for (int i = 0; i <= segments; i++) {
      double t = 2.0 * Math.PI * i / segments;
      double ex = rx * Math.cos(t);
      double ey = ry * Math.sin(t);
      pts[i][0] = mean[0] + ex * cos - ey * sin;
      pts[i][1] = mean[1] + ex * sin + ey * cos;
    }
    return pts;
  }
}
