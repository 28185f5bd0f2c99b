/*
 * Builds the DBSCAN analysis and its three-section result view. The parameter factory suggests eps
 * from the dataset's k-distance curve, and the runner clusters with eps and minPts. It then
 * computes a silhouette over the non-noise samples and a k-distance curve with k = minPts − 1, and
 * packs everything into a DbscanResult. Findings read that result to report missing clusters,
 * noise share and separation quality. The panel holds the last RunRecord and a PCA projection
 * cached per dataset; it rebuilds the cluster scatter, the k-distance chart and the noise table on
 * every render or style change.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.engine.Distances;
import de.daltatec.chemlab.engine.DbscanClusterer;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotStyle;
import de.daltatec.chemlab.ui.plot.PlotStyler;

import app.pca.ClusterLabels;
import app.pca.ScoredValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * DBSCAN as an Explore module: density-based clustering with automatic cluster count and explicit
 * noise labelling, shown three ways —
 * <ul>
 * <li><b>Clusters</b> — scatter of the projected samples coloured by cluster (noise in gray).</li>
 * <li><b>k-distance</b> — the sorted k-distance curve for eps estimation (the parameter field defaults
 * to its suggested value; refine it at this panel's elbow).</li>
 * <li><b>Details</b> — cluster/noise summary and the noise samples' membership table.</li>
 * </ul>
 * Distances are Euclidean, so features should be scaled (Preprocess pipeline) before tuning eps.
 */
public final class DbscanView {

	/**
	 * Default look for the "Noise" series; it is only applied when no style under that name exists
	 * yet.
	 */
	private static final Color NOISE_COLOR = Color.web("#9CA3AF");

	public static AnalysisMethod buildAnalysis() {
		return AnalysisMethod.builder("dbscan", "DBSCAN", AnalysisCategory.CLUSTERING)
				.setSummary("Density-based clustering: groups points that are packed closely together "
						+ "(at least minPts points within radius eps) and labels sparse points as noise. "
						+ "Finds arbitrarily shaped clusters without fixing their number in advance.")
				.setDetails("When clusters may be non-spherical or unknown in number, or when you want "
						+ "outliers separated out as noise rather than forced into a cluster.")
				.setHint("Runs on the data as received from Preprocess. Distances are Euclidean, so scale "
						+ "features beforehand if they differ widely in range. eps is scale-dependent — re-check it "
						+ "after changing the preprocessing.")
				.setTags(new String[] { "Ester, Kriegel, Sander & Xu, A density-based algorithm for discovering clusters, KDD 1996" })
				.setParameters(dataset -> {
					double min = 1e-6;
					double max = 1e9;
					// A null dataset falls back to 1.0; otherwise the estimate is rounded to three
					// significant figures before clamping.
					double suggested = dataset == null ? 1.0
							: roundToSignificant(DbscanClusterer.estimateEpsilon(dataset.getValues(), 4));
					// Keeps the default inside the field's [1e-6, 1e9] range; the step is a tenth
					// of that default, so it scales with the data.
					double clamped = Math.min(max, Math.max(min, suggested));
					return List.of(
							ParamSpec.doubleParam("eps", "Neighbourhood radius (eps)",
									"Maximum distance for two points to count as neighbours. The default was "
											+ "auto-suggested from this dataset's k-distance curve; refine it "
											+ "at the elbow of the k-distance tab.",
									clamped, min, max, clamped / 10),
							ParamSpec.intParam("minPts", "Min points (minPts)",
									"Minimum neighbours (including the point itself) within eps for a point to "
											+ "be a cluster core. Higher values need denser clusters.",
									4, 2, 50, 1));
				})
				.setEstimator((d, p) -> 8L * d.sampleCount() * d.featureCount() + 64L * d.sampleCount())
				.setRunner((d, p, ctx) -> {
					// Reading through Number accepts the value whether the parameter arrives boxed
					// as Integer or Double.
					double eps = ((Number) p.get("eps")).doubleValue();
					int minPts = (Integer) p.get("minPts");
					double[][] x = d.getValues();
					DbscanClusterer.ClusterResult cr = DbscanClusterer.cluster(x, eps, minPts);
					double sil = silhouetteExcludingNoise(x, cr);
					// k is minPts − 1 with a floor of 1, so minPts 4 gives k = 3 and minPts 2
					// gives k = 1; the chart title states the same relation.
					double[] kd = DbscanClusterer.kDistances(x, Math.max(1, minPts - 1));
					return List.of(new DbscanResult(cr.labels(), cr.corePoints(), cr.clusterCount(), cr.noiseCount(),
							sil, kd, eps));
				})
				.setView(DbscanPanel::new)
				.setFindings(DbscanView::findings)
				.build();
	}

	/** Mean silhouette over the clustered (non-noise) samples; {@code NaN} with fewer than 2 clusters. */
	private static double silhouetteExcludingNoise(double[][] x, DbscanClusterer.ClusterResult cr) {
		// Count of clustered samples; the silhouette needs at least two of them and at least two
		// clusters.
		int n = x.length - cr.noiseCount();
		if (cr.clusterCount() < 2 || n < 2)
			return Double.NaN;
		double[][] xs = new double[n][];
		int[] labels = new int[n];
		// Maps cluster ids to dense ids in first-seen order, indexed by the original id, so labels
		// are taken to lie in [0, clusterCount). Example: labels [1, -1, 0, 1] give idMap[1] = 0
		// and idMap[0] = 1, so the compacted labels become [0, 1, 0].
		int[] idMap = new int[cr.clusterCount()];
		Arrays.fill(idMap, -1);
		int next = 0;
		int row = 0;
		for (int i = 0; i < x.length; i++) {
			int l = cr.labels()[i];
			if (l < 0)
				continue;
			if (idMap[l] < 0)
				idMap[l] = next++;
			// Rows are referenced, not copied, since the silhouette only reads them.
			xs[row] = x[i];
			labels[row] = idMap[l];
			row++;
		}
		return Distances.mean(Distances.silhouetteValues(xs, labels, next));
	}

	private static List<Finding> findings(RunRecord run) {
		DbscanResult r = run.resultOf(DbscanResult.class);
		if (r == null)
			return List.of();
		List<Finding> out = new ArrayList<>();
		int n = r.labels().length;
		// Guards the empty dataset so the fraction is 0 rather than NaN.
		double noiseFrac = n == 0 ? 0 : (double) r.noiseCount() / n;
		if (r.getClusterCount() == 0)
			out.add(new Finding(Finding.Level.WARNING, "No clusters found",
					"No core points at the current settings — increase eps or decrease minPts."));
		// Above 30% noise a warning replaces the plain noise note; this can appear together with
		// the no-clusters warning.
		if (noiseFrac > 0.3)
			out.add(new Finding(Finding.Level.WARNING, "High noise fraction",
					String.format("%.0f%% of samples (%d of %d) were labelled noise — eps is likely too small; "
							+ "check the k-distance elbow.", noiseFrac * 100, r.noiseCount(), n)));
		else if (r.noiseCount() > 0)
			out.add(new Finding(Finding.Level.INFO, "Noise points", String.format(
					"%d of %d samples (%.0f%%) did not join any cluster and were labelled noise.", r.noiseCount(), n,
					noiseFrac * 100)));
		if (r.getClusterCount() >= 2 && !Double.isNaN(r.silhouette())) {
			double s = r.silhouette();
			// Bands: 0.5 or more is strong, 0.25 up to 0.5 is moderate, below that weak; for
			// example 0.30 reads "moderate".
			String quality = s >= 0.5 ? "strong" : s >= 0.25 ? "moderate" : "weak";
			out.add(new Finding(Finding.Level.INFO, "Cluster separation", String.format(
					"Mean silhouette (noise excluded) is %.2f — %s separation across %d clusters.", s, quality,
					r.getClusterCount())));
		}
		return out;
	}

	/** Rounds to three significant figures. */
	private static double roundToSignificant(double v) {
		// Zero and non-finite values pass through unchanged, since log10 of them would give
		// -Infinity or NaN.
		if (v == 0 || !Double.isFinite(v))
			return v;
		// Scale places the third significant digit at the units position. Example: 0.012345 has
		// floor(log10) = -2, so the scale is 1e-4, 123.45 rounds to 123, and the result is 0.0123.
		double scale = Math.pow(10, Math.floor(Math.log10(Math.abs(v))) - 2);
		return Math.round(v / scale) * scale;
	}

	private static VBox createPanel() {
		VBox panel = new VBox();
		panel.setFillWidth(true);
		VBox.setVgrow(panel, Priority.ALWAYS);
		return panel;
	}

	/**
	 * DBSCAN result: cluster assignments (negative = noise), which samples are core points, counts, the
	 * optional silhouette (noise excluded), and the k-distance curve used for eps estimation.
	 */
	public record DbscanResult(int[] labels, boolean[] core, int clusters, int noise, double silhouette,
			double[] kDistances, double eps) implements ScoredValues, ClusterLabels {

		/**
		 * Number of core points.
		 *
		 * @return core-point count
		 */
		public int corePointCount() {
			// Counts true entries in the core flags.
			int c = 0;
			for (boolean b : core)
				if (b)
					c++;
			return c;
		}

		@Override
		public Map<String, Double> getScores() {
			Map<String, Double> out = new LinkedHashMap<>();
			out.put("Clusters", (double) clusters);
			// Percentage of samples labelled noise, for example 12 of 80 gives 15.0; an empty
			// result reports 0.
			out.put("Noise %", labels.length == 0 ? 0.0 : 100.0 * noise / labels.length);
			out.put("Core points", (double) corePointCount());
			// A NaN silhouette (fewer than two clusters) is left out of the map instead of shown.
			if (!Double.isNaN(silhouette))
				out.put("Silhouette excl. noise", silhouette);
			return out;
		}

		@Override
		public int getClusterCount() {
			return clusters;
		}

		@Override
		public int[] getLabels() {
			return labels;
		}

		/**
		 * Number of samples labelled noise.
		 *
		 * @return the noise count
		 */
		public int noiseCount() {
			return noise;
		}

		/**
		 * Mean silhouette computed on the clustered (non-noise) samples; {@code NaN} when fewer than 2
		 * clusters were found.
		 *
		 * @return the silhouette coefficient
		 */
		public double silhouette() {
			return silhouette;
		}

		/**
		 * k-distances for the elbow curve.
		 *
		 * @return the k-distances
		 */
		public double[] kDistances() {
			return kDistances;
		}

		/**
		 * The neighbourhood radius used for this run.
		 *
		 * @return eps
		 */
		public double eps() {
			return eps;
		}
	}

	/**
	 * DBSCAN panel: the cluster scatter plus a k-distance elbow tab and a details table of the noise
	 * samples.
	 */
	private static final class DbscanPanel implements ResultView {
		/**
		 * Both charts share this model, so one style edit affects the cluster scatter and the
		 * k-distance chart alike.
		 */
		private final PlotModel plot = new PlotModel();
		/**
		 * The cluster chart receives clusterLabels as a supplier, so it can ask for the current
		 * label names at any time after a render.
		 */
		private final PlotInspectorPane clusterChart = new PlotInspectorPane(plot, "dbscan", this::clusterLabels);
		private final PlotInspectorPane kDistChart = new PlotInspectorPane(plot, "dbscan-kdist", null);
		private final VBox detailsBox = createPanel();
		private RunRecord context;
		/**
		 * Cached projection, reset whenever the dataset changes so the PCA is computed once per
		 * dataset rather than on every style-triggered refresh.
		 */
		private PcaScores.PcaResult projection;

		DbscanPanel() {
			// Style changes trigger a full refresh from the stored run.
			plot.getStyle().addListener(this::refresh);
		}

		@Override
		public List<Section> sections() {
			return List.of(new Section("Clusters", clusterChart.getNode()),
					new Section("k-distance", kDistChart.getNode()), new Section("Details", detailsBox));
		}

		@Override
		public void render(RunRecord run) {
			this.context = run;
			refresh();
		}

		private List<String> clusterLabels() {
			DbscanResult res = context == null ? null : context.resultOf(DbscanResult.class);
			if (res == null)
				return List.of();
			// LinkedHashSet removes duplicates while keeping first-occurrence order over the
			// samples.
			LinkedHashSet<String> names = new LinkedHashSet<>();
			for (int l : res.labels())
				names.add(res.labelName(l));
			return List.copyOf(names);
		}

		private void refresh() {
			DbscanResult res = context == null ? null : context.resultOf(DbscanResult.class);
			Dataset ds = context == null ? null : context.getDataset();
			if (res == null || ds == null)
				return;
			// Identity comparison: a different Dataset object, even with equal contents, resets
			// the cached projection.
			if (plot.getDataset() != ds) {
				plot.setDataset(ds);
				projection = null;
			}
			if (projection == null)
				projection = PcaScores.computePca(ds, 3);
			// Presets the noise style only when it is absent, so later user edits to that style
			// survive refreshes.
			if (plot.getStyle().findStyle("Noise") == null) {
				PlotStyle.SeriesStyle st = plot.getStyle().getOrCreateStyle("Noise", NOISE_COLOR);
				st.fillColor = NOISE_COLOR;
				st.shape = PlotStyle.MarkerShape.CROSS;
				st.opacity = 0.6;
			}
			// One display name per sample, aligned with the projection's rows.
			String[] classes = new String[res.labels().length];
			for (int i = 0; i < classes.length; i++)
				classes[i] = res.labelName(res.labels()[i]);
			FeaturePlots.addFeaturePlots(clusterChart, plot, "dbscan", projection.scores(), projection.labels(),
					classes, "DBSCAN clusters", false);

			kDistChart.setPlots(new Node[] { kDistanceChart(res) });
			detailsBox.getChildren().setAll(detailsPane(res, ds));
		}

		private Node kDistanceChart(DbscanResult res) {
			NumberAxis x = new NumberAxis();
			NumberAxis y = new NumberAxis();
			PlotStyle st = plot.getStyle();
			x.setLabel(PlotStyler.getXLabelOr(st, "dbscan-kdist", "Point rank (sorted by k-distance)"));
			y.setLabel(PlotStyler.getYLabelOr(st, "dbscan-kdist", "Distance to k-th nearest neighbour"));
			LineChart<Number, Number> chart = new LineChart<>(x, y);
			chart.setTitle(PlotStyler.getTitleOr(st, "dbscan-kdist", "k-distance curve (k = minPts \u2212 1)"));
			chart.setAnimated(false);
			chart.setCreateSymbols(false);

			double[] kd = res.kDistances();
			XYChart.Series<Number, Number> curve = new XYChart.Series<>();
			curve.setName("k-distance");
			// Ranks start at 1 so the x axis reads as a point count.
			for (int i = 0; i < kd.length; i++)
				curve.getData().add(new XYChart.Data<>(i + 1, kd[i]));
			XYChart.Series<Number, Number> eps = new XYChart.Series<>();
			eps.setName("eps");
			eps.getData().add(new XYChart.Data<>(1, res.eps()));
			// Horizontal eps line across the curve's full width; with an empty curve it still
			// spans x = 1 to 1.
			eps.getData().add(new XYChart.Data<>(Math.max(1, kd.length), res.eps()));
			chart.getData().add(curve);
			chart.getData().add(eps);
			// Applies the shared style after both series are added, so it reaches the eps line as
			// well.
			PlotStyler.applyStyle(chart, plot.getStyle());

			Label hint = new Label("Pick eps at the elbow/knee of this curve: points left of the elbow lie in "
					+ "dense regions, the steep rise marks sparse points that become noise.");
			hint.getStyleClass().add("text-muted");
			hint.setWrapText(true);
			VBox wrap = new VBox(8, chart, hint);
			VBox.setVgrow(chart, Priority.ALWAYS);
			chart.setMinHeight(360);
			return wrap;
		}

		private Node detailsPane(DbscanResult res, Dataset ds) {
			int n = res.labels().length;
			int core = res.corePointCount();
			// Clustered samples that are not core are counted as border. Example: 100 samples, 60
			// core and 10 noise give 30 border.
			int border = n - core - res.noiseCount();
			Label summary1 = new Label("Clusters: " + res.getClusterCount());
			Label summary2 = new Label("Core points: " + core);
			Label summary3 = new Label("Border points: " + border);
			Label summary4 = new Label("Noise points: " + res.noiseCount() + " of " + n);

			// Rows are sample indices, and the cell factories look up names and classes by index
			// in the dataset.
			TableView<Integer> noiseTable = new TableView<>();
			noiseTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			noiseTable.setPlaceholder(new Label("No noise points — every sample joined a cluster."));
			TableColumn<Integer, String> colName = new TableColumn<>("Sample");
			colName.setCellValueFactory(c -> new ReadOnlyStringWrapper(
					ds.getSampleNames()[c.getValue()]));
			TableColumn<Integer, String> colClass = new TableColumn<>("Class");
			colClass.setCellValueFactory(c -> new ReadOnlyStringWrapper(
					ds.getLabels() == null ? "\u2014" : ds.getLabels()[c.getValue()]));
			noiseTable.getColumns().add(colName);
			noiseTable.getColumns().add(colClass);
			for (int i = 0; i < n; i++)
				if (res.labels()[i] < 0)
					noiseTable.getItems().add(i);

			Label listTitle = new Label("Noise samples (excluded from every cluster)");
			VBox wrap = new VBox(8, summary1, summary2, summary3, summary4, listTitle, noiseTable);
			VBox.setVgrow(noiseTable, Priority.ALWAYS);
			return wrap;
		}
	}
}
