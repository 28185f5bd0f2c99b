/*
 * Builds the correlation analysis and its result view: the registered runner keeps the
 * highest-variance columns up to a cap, computes a Pearson or Spearman matrix over them and wraps
 * it with column names and a title in a CorrelationResult. The same result feeds three consumers:
 * the multicollinearity finding, the heatmap panel with its ranked pair table, and the score map.
 * Each of them walks only the upper triangle (j > i), so each feature pair is counted once and the
 * diagonal is skipped. The panel keeps the last RunRecord and redraws from it both on render and
 * whenever the plot style changes.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.engine.CorrelationMath;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.plot.HeatmapView;
import de.daltatec.chemlab.ui.plot.PlotModel;

import results.MatrixResult;
import app.pca.ScoredValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Correlation Analysis: the p×p Pearson or Spearman matrix rendered as a heatmap, plus a table of the
 * most correlated feature pairs. Exploratory — keeps focus on the top-variance features (capped) so the
 * heatmap stays legible on high-dimensional data.
 */
public final class CorrelationView {

	public static AnalysisMethod buildAnalysis() {
		return AnalysisMethod.builder("correlation", "Correlation Analysis", AnalysisCategory.DATA_DIAGNOSTICS)
				.setSummary("Feature-by-feature Pearson or Spearman correlation, shown as a heatmap and a ranked "
						+ "table of the most correlated pairs.")
				.setDetails("Spotting redundant variables and multicollinearity before modelling.")
				.setHint("Analyses the highest-variance features up to the chosen cap.")
				.setParameters(dataset -> {
					int p = dataset == null ? 100 : dataset.featureCount();
					// Upper bound of the feature-cap field is the feature count clamped to [5,
					// 200]; for example 500 features give 200, and a null dataset is treated as
					// 100 features, giving 100 with a default of 40.
					int max = Math.max(5, Math.min(p, 200));
					return List.of(
							ParamSpec.enumParam("kind", "Coefficient", "Pearson (linear) or Spearman (rank/monotonic).",
									"PEARSON", List.of("PEARSON", "SPEARMAN")),
							ParamSpec.intParam("maxFeatures", "Max features",
									"Analyse this many highest-variance features (keeps the heatmap legible).",
									Math.min(40, p), 5, max, 5));
				})
				.setEstimator((d, p) -> {
					// Cost grows with the k×k matrix of doubles at 8 bytes each; for example a cap
					// of 40 on a 500-feature dataset gives 8·40·40 = 12800.
					long k = Math.min(d.featureCount(), (Integer) p.get("maxFeatures"));
					return 8L * k * k;
				})
				.setRunner((d, p, ctx) -> {
					// Enum.valueOf throws IllegalArgumentException if the stored string is not
					// exactly "PEARSON" or "SPEARMAN".
					CorrelationMath.Kind kind = CorrelationMath.Kind.valueOf((String) p.get("kind"));
					int cap = (Integer) p.get("maxFeatures");
					// The indices come back in ascending order, so the submatrix columns and the
					// names built below keep the dataset's column order rather than variance
					// order.
					int[] keep = topVarianceIndices(d.getValues(), cap);
					double[][] sub = selectColumns(d.getValues(), keep);
					String[] names = new String[keep.length];
					for (int i = 0; i < keep.length; i++)
						names[i] = d.getFeatureNames()[keep[i]];
					double[][] r = CorrelationMath.correlationMatrix(sub, kind);
					// This title labels both the heatmap and the value column of the pair table.
					String title = kind == CorrelationMath.Kind.PEARSON ? "Pearson r" : "Spearman \u03c1";
					return List.of(new CorrelationResult(r, names, title));
				})
				.setView(HeatmapPanel::new)
				.setFindings(CorrelationView::findings)
				.build();
	}

	private static List<Finding> findings(RunRecord run) {
		CorrelationResult cr = run.resultOf(CorrelationResult.class);
		if (cr == null)
			return List.of();
		int strong = 0;
		// Starts at 0, so with fewer than two features no pair is seen and the message reports a
		// max of 0.00.
		double maxR = 0;
		double[][] m = cr.matrix();
		for (int i = 0; i < m.length; i++)
			for (int j = i + 1; j < m.length; j++) {
				double v = Math.abs(m[i][j]);
				maxR = Math.max(maxR, v);
				if (v >= 0.95)
					strong++;
			}
		List<Finding> out = new ArrayList<>();
		// Any single pair at or above 0.95 raises the level to WARNING; otherwise an INFO message
		// still reports the largest |r| found.
		out.add(new Finding(strong > 0 ? Finding.Level.WARNING : Finding.Level.INFO, "Multicollinearity",
				strong > 0
						? String.format(
								"%d feature pair%s exceed |r| = 0.95 (max %.2f). Consider variance filtering or a "
										+ "projection method before modelling.",
								strong, strong == 1 ? "" : "s", maxR)
						: String.format("No feature pair exceeds |r| = 0.95 (max %.2f); redundancy is low.", maxR)));
		return out;
	}

	/** Columns with the highest variance, in ascending column order. */
	static int[] topVarianceIndices(double[][] x, int cap) {
		// An empty matrix gives p = 0, so an empty index array is returned.
		int n = x.length, p = n == 0 ? 0 : x[0].length;
		double[] var = new double[p];
		for (int j = 0; j < p; j++) {
			double mean = 0;
			for (double[] row : x)
				mean += row[j];
			mean /= Math.max(1, n);
			double s = 0;
			for (double[] row : x)
				s += (row[j] - mean) * (row[j] - mean);
			// Stores the sum of squared deviations without dividing by n; every column shares the
			// same n, so the ranking matches true variance.
			var[j] = s;
		}
		Integer[] order = new Integer[p];
		for (int j = 0; j < p; j++)
			order[j] = j;
		// Ranks columns by descending variance; the object sort is stable, so tied columns keep
		// lower indices first. Example: variances [2, 9, 5, 1] with cap 2 give order [1, 2, 0, 3]
		// and keep [1, 2].
		Arrays.sort(order, (a, b) -> Double.compare(var[b], var[a]));
		// A cap above the column count keeps every column.
		int keepN = Math.min(cap, p);
		int[] keep = new int[keepN];
		for (int i = 0; i < keepN; i++)
			keep[i] = order[i];
		Arrays.sort(keep);
		return keep;
	}

	private static double[][] selectColumns(double[][] x, int[] cols) {
		double[][] out = new double[x.length][cols.length];
		for (int i = 0; i < x.length; i++)
			for (int j = 0; j < cols.length; j++)
				out[i][j] = x[i][cols[j]];
		return out;
	}

	private static VBox createPanel() {
		VBox panel = new VBox();
		panel.setFillWidth(true);
		VBox.setVgrow(panel, Priority.ALWAYS);
		return panel;
	}

	/**
	 * Heatmap panel: the p×p matrix plus a table of the feature pairs ranked by |correlation|.
	 */
	private static final class HeatmapPanel implements ResultView {
		/**
		 * One PlotModel carries the dataset and the style that the heatmap is drawn with.
		 */
		private final PlotModel plot = new PlotModel();
		private final PlotInspectorPane heatmapChart = new PlotInspectorPane(plot, null, null);
		private final VBox box = createPanel();
		private RunRecord context;

		HeatmapPanel() {
			// Any style edit redraws from the stored run, so colours and labels update without
			// rerunning the analysis.
			plot.getStyle().addListener(this::refresh);
		}

		@Override
		public List<Section> sections() {
			return List.of(new Section("Heatmap", heatmapChart.getNode()), new Section("Top pairs", box));
		}

		@Override
		public void render(RunRecord run) {
			this.context = run;
			refresh();
		}

		private void refresh() {
			CorrelationResult cr = context == null ? null : context.resultOf(CorrelationResult.class);
			Dataset ds = context == null ? null : context.getDataset();
			// Before the first render, or when the run lacks a correlation result or dataset,
			// nothing is drawn and the previous content stays.
			if (cr == null || ds == null)
				return;
			if (plot.getDataset() != ds)
				plot.setDataset(ds);
			heatmapChart.setPlots(new Node[] { HeatmapView.createHeatmap(cr.matrix(), cr.labels(), cr.labels(), true,
					cr.title(), plot.getStyle()) });
			// setAll replaces the previous table rather than appending a second one.
			box.getChildren().setAll(buildPairTable(cr));
		}

		private Node buildPairTable(CorrelationResult cr) {
			List<CorrelationPair> pairs = new ArrayList<>();
			double[][] m = cr.matrix();
			for (int i = 0; i < m.length; i++)
				for (int j = i + 1; j < m.length; j++)
					pairs.add(new CorrelationPair(cr.labels()[i], cr.labels()[j], m[i][j]));
			// Sorts by absolute value, so strong negative correlations rank alongside positive
			// ones. With 40 features there are 40·39/2 = 780 pairs, cut to the first 300 below.
			pairs.sort((a, b) -> Double.compare(Math.abs(b.r), Math.abs(a.r)));
			if (pairs.size() > 300)
				pairs = pairs.subList(0, 300);

			TableView<CorrelationPair> table = new TableView<>();
			TableColumn<CorrelationPair, String> fa = new TableColumn<>("Feature A");
			fa.setCellValueFactory(new PropertyValueFactory<>("featureA"));
			TableColumn<CorrelationPair, String> fb = new TableColumn<>("Feature B");
			fb.setCellValueFactory(new PropertyValueFactory<>("featureB"));
			TableColumn<CorrelationPair, String> r = new TableColumn<>(cr.title());
			// PropertyValueFactory finds getR by reflection; it returns formatted text, which is
			// why this column is typed String.
			r.setCellValueFactory(new PropertyValueFactory<>("r"));
			table.getColumns().add(fa);
			table.getColumns().add(fb);
			table.getColumns().add(r);
			table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			table.getStyleClass().add("metrics-table");
			table.getItems().setAll(pairs);
			table.setMinHeight(420);

			Label hint = new Label("Feature pairs ranked by |correlation| (top 300 shown).");
			hint.getStyleClass().add("text-muted");
			VBox wrap = new VBox(8, hint, table);
			VBox.setVgrow(table, Priority.ALWAYS);
			return wrap;
		}
	}

	/**
	 * One correlated feature pair, exposed to {@link TableView} via property getters.
	 */
	public static final class CorrelationPair {
		/**
		 * Fields are read through the public getters, which PropertyValueFactory requires along
		 * with a public class.
		 */
		private final String featureA;
		private final String featureB;
		private final double r;

		public CorrelationPair(String featureA, String featureB, double r) {
			this.featureA = featureA;
			this.featureB = featureB;
			this.r = r;
		}

		public String getFeatureA() {
			return featureA;
		}

		public String getFeatureB() {
			return featureB;
		}

		public String getR() {
			// Three decimals for display; for example 0.98765 shows as "0.988".
			return String.format("%.3f", r);
		}
	}

	/**
	 * Correlation matrix result: the symmetric p×p coefficient matrix, its row/column labels, and a
	 * display title (Pearson or Spearman).
	 */
	public record CorrelationResult(double[][] matrix, String[] labels, String title)
			implements MatrixResult, ScoredValues {

		@Override
		public Map<String, Double> getScores() {
			double maxR = 0;
			int strong = 0;
			for (int i = 0; i < matrix.length; i++)
				for (int j = i + 1; j < matrix.length; j++) {
					double v = Math.abs(matrix[i][j]);
					maxR = Math.max(maxR, v);
					if (v >= 0.95)
						strong++;
				}
			// LinkedHashMap keeps the insertion order, so the scores list in the order put here;
			// the 0.95 threshold matches the one used by the findings.
			Map<String, Double> out = new LinkedHashMap<>();
			out.put("Features", (double) matrix.length);
			out.put("Max |r|", maxR);
			out.put("Pairs |r|\u22650.95", (double) strong);
			return out;
		}
	}
}
