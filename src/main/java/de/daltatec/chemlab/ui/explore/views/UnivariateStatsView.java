/*
 * Defines the univariate statistics analysis: a descriptor whose runner calls HypothesisTests for
 * per-variable omnibus tests and for pairwise class tests, plus a result panel that shows both.
 * The run's family, alpha and fdr params are read through isParametric, isFdrOn and alphaOf
 * wherever a significance flag is computed, so the findings, tables, exports, detail card and
 * clipboard send use the same rule. The panel's render must run first: it stores the RunRecord in
 * analysis, which every builder and button handler reads, and it groups the pairwise results per
 * variable for the detail card. The static table builders serve both the panel's save buttons and
 * the export helpers.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.ComputationCancelledException;
import de.daltatec.chemlab.engine.HypothesisTests;
import de.daltatec.chemlab.engine.HypothesisTests.FeatureStats;
import de.daltatec.chemlab.engine.HypothesisTests.FeatureTestResult;
import de.daltatec.chemlab.engine.HypothesisTests.PairwiseStats;
import de.daltatec.chemlab.engine.HypothesisTests.PairwiseTestResult;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.AnalysisOutput;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.export.Table;
import de.daltatec.chemlab.export.TableExporter;
import de.daltatec.chemlab.ui.plot.DistributionPlot;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.StyleControls;
import de.daltatec.chemlab.vocal.JsonReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import app.pca.DemoDialog;

/**
 * The <em>univariate statistics</em> analysis: a hypothesis test per variable
 * for a difference between the classes.
 *
 * <p>
 * The analysis computes two test families side by side. With two classes the
 * families are <em>Welch's t-test</em> and the
 * <em>Mann&ndash;Whitney U test</em>; with three or more classes they are
 * <em>one-way ANOVA</em> and <em>Kruskal&ndash;Wallis</em>. Every row of the
 * result table carries a p-value and a Benjamini&ndash;Hochberg q-value for
 * both families, and the parameter <em>family</em> chooses which family's
 * significance decides the "Significant" flag and the default sort order.
 * </p>
 *
 * <p>
 * With three or more classes the <em>Pairwise comparisons</em> tab of the
 * result shows a Welch t-test and a Mann&ndash;Whitney U test for every pair of
 * classes and every variable, each again with its p and q. With two classes
 * the tab only notes that the Statistics table is already the pairwise test.
 * </p>
 */
public final class UnivariateStatsView {

	/** Result of the per-variable omnibus tests. */
	public record UnivariateResult(FeatureTestResult result) implements AnalysisOutput {
	}

	/** Result of the pairwise tests. */
	public record PairwiseResult(PairwiseTestResult pairs) implements AnalysisOutput {
	}

	/**
	 * A variable row of the results table: the per-variable statistics together
	 * with the significance flag for the selected test family and alpha, so the
	 * table's "Show only significant" filter is a predicate on a plain boolean.
	 */
	public static final class VariableRow {
		/**
		 * The omnibus statistics of one variable; every cell factory of the Statistics table reads
		 * its means, effect, statistics and p- and q-values from here.
		 */
		private final FeatureStats result;
		/**
		 * Fixed when the row is built from the run's family, fdr and alpha, so new settings only
		 * show after the rows are rebuilt, which buildStatsTableView does on each render.
		 */
		private final boolean significant;

		/**
		 * Package-private: rows are built only by the panel, one per variable of the omnibus
		 * result.
		 */
		VariableRow(FeatureStats result, boolean significant) {
			this.result = result;
			this.significant = significant;
		}

		public FeatureStats result() {
			return result;
		}

		public boolean significant() {
			return significant;
		}
	}

	/**
	 * A pairwise row of the results table: a variable &times; class pair
	 * comparison with the significance flag of the selected test family, and
	 * the precomputed text columns so the table can show, filter and sort
	 * plain strings.
	 */
	public static final class PairRow {
		private final PairwiseStats pair;
		/**
		 * The "B vs A" label produced by pairLabel, stored so sorting and display work on a plain
		 * string.
		 */
		private final String comparison;
		/**
		 * The class name with the higher mean, or a dash when neither mean is higher, produced by
		 * higherInLabel.
		 */
		private final String higherIn;
		private final boolean significant;

		/**
		 * Both text fields and the flag are computed once when the pairwise table is built, not
		 * per cell.
		 */
		PairRow(PairwiseStats pair, String comparison, String higherIn, boolean significant) {
			this.pair = pair;
			this.comparison = comparison;
			this.higherIn = higherIn;
			this.significant = significant;
		}

		public PairwiseStats pair() {
			return pair;
		}

		public String comparison() {
			return comparison;
		}

		public String higherIn() {
			return higherIn;
		}

		public boolean significant() {
			return significant;
		}
	}

	/** Builds the {@link AnalysisMethod} descriptor with its guide content. */
	public static AnalysisMethod analysisDefinition() {
		// The parameter function ignores its table argument and always returns the same four
		// parameters: data source, family, alpha and fdr. The family default and the rank-based
		// label must match the string tested in isParametric, otherwise every run would count as
		// parametric.
		return AnalysisMethod.builder("univariate", "Univariate Statistics", AnalysisCategory.DATA_DIAGNOSTICS)
				.setSummary("A hypothesis test per variable for a difference between the classes: "
						+ "Welch's t-test and the Mann\u2013Whitney U test for two classes, one-way ANOVA and "
						+ "Kruskal\u2013Wallis for more, each with Benjamini\u2013Hochberg q-values. With three "
						+ "or more classes, post-hoc pairwise tests show which pairs of classes differ.")
				.setDetails("Ranking variables by how strongly they differ between the groups before or "
						+ "beside a multivariate model; the q-value column keeps the number of false "
						+ "discoveries among many variables under control. With three or more classes, the "
						+ "Pairwise comparisons tab tells which classes a variable separates.")
				.setHint("Needs class labels with at least two classes of two or more samples. Column "
						+ "centring and scaling leave every test unchanged; row normalisation, log or power "
						+ "transforms and smoothing do not \u2014 choose which values to test.")
				.setTags("Welch, Biometrika 1947", "Mann & Whitney, Ann. Math. Stat. 1947",
						"Kruskal & Wallis, JASA 1952", "Benjamini & Hochberg, J. R. Stat. Soc. B 1995")
				.setParameters(table -> List.of(AnalysisMethod.dataSourceParameter(),
						ParamSpec.enumParam("family", "Significance from",
								"Which test family decides the 'Significant' flag and the default sort, in the "
										+ "Statistics and in the Pairwise comparisons table. Both families are "
										+ "always computed and shown side by side.",
								"Parametric (t-test / ANOVA)",
								List.of("Parametric (t-test / ANOVA)", "Rank-based (Mann\u2013Whitney / Kruskal\u2013Wallis)")),
						ParamSpec.doubleParam("alpha", "Significance level \u03b1",
								"A variable (or a pair of classes) is flagged when its q-value (or p-value) is "
										+ "at or below \u03b1.",
								0.05, 0.001, 0.2, 0.005),
						ParamSpec.booleanParam("fdr", "Use FDR q-values",
								"Flag by the Benjamini\u2013Hochberg q-value rather than the raw p-value, so the "
										+ "expected share of false discoveries among the flagged variables is \u03b1. "
										+ "The pairwise q-values correct over all variable \u00d7 pair tests.",
								true)))
				.setNote(UnivariateStatsView::describeClasses)
				.setEstimator((ds, p) -> {
					// Example: 10 variables and k = 4 classes give 10 × 6 pairs = 60 tests, times
					// 300 gives 18000. The long cast before multiplying keeps large variable
					// counts from overflowing int.
					int k = ds.classCount();
					// Only the pairwise battery (three or more classes) counts toward the estimate.
					return (k >= 3 ? (long) ds.featureCount() * k * (k - 1) / 2L : 0L) * 300L;
				})
				.setRunner((ds, p, progress) -> {
					// Omnibus tests run first. The cancellation check sits between them and the
					// pairwise battery, so a cancel takes effect before the costlier part starts.
					progress.onMessage("Testing " + ds.featureCount() + " variables\u2026");
					FeatureTestResult omnibus = HypothesisTests.compareClasses(ds);
					int k = omnibus.classes().size();
					if (k >= 3) {
						// Only checked when pairwise work follows; pairwiseTests itself receives
						// progress::isCancelled to poll during its own loop.
						if (progress.isCancelled()) {
							throw new ComputationCancelledException();
						}
						// k(k − 1)/2 is the number of unordered class pairs, e.g. 4 classes give 6
						// pairs.
						progress.onMessage(String.format(Locale.US, "Pairwise comparisons: %d variables \u00d7 %d pairs\u2026",
								ds.featureCount(), k * (k - 1) / 2));
					}
					// pairwiseTests is called whatever the class count is; the findings, tables
					// and panel treat an empty pair list as no pairwise result. The omnibus result
					// is listed first and both are later looked up by type through resultOf.
					return List.of(new UnivariateResult(omnibus),
							new PairwiseResult(HypothesisTests.pairwiseTests(ds, progress::isCancelled)));
				})
				.setView(() -> new UnivariatePanel(false))
				.setFindings(UnivariateStatsView::buildFindings)
				.build();
	}

	/** A result panel whose plot offers the customisation controls. */
	public static ResultView createPanel() {
		// The same panel as the descriptor's view, but with customizable set, so the distribution
		// plot gets the style controls.
		return new UnivariatePanel(true);
	}

	/** Capability sentence for the dataset's class structure. */
	static String describeClasses(Dataset ds) {
		// Without a dataset there is nothing to describe, so the note is empty.
		if (ds == null) {
			return "";
		}
		int k = ds.classCount();
		if (k < 2) {
			return String.format(Locale.US, "Needs at least two classes; this table has %d.", k);
		}
		if (k == 2) {
			return "2 classes: Welch t-test and Mann\u2013Whitney U per variable.";
		}
		// Example: 5 classes and 100 variables give 10 pairs and 1000 variable × pair tests in the
		// Benjamini–Hochberg correction.
		int pairs = k * (k - 1) / 2;
		return String.format(Locale.US,
				"%d classes: one-way ANOVA and Kruskal\u2013Wallis per variable, then post-hoc "
						+ "Welch t-tests and Mann\u2013Whitney U tests for each of the %d pairs of classes "
						+ "(Benjamini\u2013Hochberg over all %d variable \u00d7 pair tests).",
				k, pairs, pairs * ds.featureCount());
	}

	private static boolean isParametric(RunRecord r) {
		// Any family value other than this exact rank-based label, including a missing one, counts
		// as parametric, which matches the parameter's default.
		return !"Rank-based (Mann\u2013Whitney / Kruskal\u2013Wallis)"
				.equals(r.getParams().get("family"));
	}

	private static boolean isFdrOn(RunRecord r) {
		// Only an explicit Boolean.FALSE turns FDR off; a missing or non-Boolean value keeps it
		// on, matching the parameter's default of true.
		return !Boolean.FALSE.equals(r.getParams().get("fdr"));
	}

	private static double alphaOf(RunRecord r) {
		// Falls back to 0.05, the parameter's default, when alpha is absent or not a Number.
		return r.getParams().get("alpha") instanceof Number n ? n.doubleValue() : 0.05;
	}

	/** Which values the tests ran on, for captions and export. */
	static String valuesDescription(RunRecord r) {
		// Reads from the run's params whether the tests used the imported or the preprocessed
		// values; the text appears in captions, findings, export titles and the clipboard
		// description.
		return "Values tested: " + (AnalysisMethod.usesImported(r.getParams())
				? "as imported" : "as preprocessed");
	}

	/** The pair label "B vs A" of two class indices, for captions and tables. */
	static String pairLabel(List<String> cls, PairwiseStats p) {
		// Class B comes first, matching the B minus A sign convention that the pairwise tab's
		// orientation label explains.
		return cls.get(p.groupB()) + " vs " + cls.get(p.groupA());
	}

	/** Which class of a pair has the higher mean in a variable. */
	static String higherInLabel(List<String> cls, PairwiseStats p) {
		// When the means are equal, or when either is NaN so both comparisons are false, the
		// method falls through to the dash.
		if (p.meanB() > p.meanA()) {
			return cls.get(p.groupB());
		}
		if (p.meanA() > p.meanB()) {
			return cls.get(p.groupA());
		}
		return "—";
	}

	/** The name of a pairwise test family. */
	private static String testName(boolean parametric) {
		return parametric ? "Welch t-test" : "Mann–Whitney U";
	}

	/**
	 * Interpretation notes for the pairwise comparisons: which omnibus test
	 * each pairwise family follows, that the q-values correct over all tests of
	 * a family, how many Mann&ndash;Whitney p-values are exact, and whether the
	 * flag uses the raw p.
	 */
	static String pairwiseCaption(int pairs, int exact, boolean fdrOn) {
		String p;
		// Three wordings: every test exact, none exact, or a count such as "exact for 12 of 30
		// tests".
		if (exact == pairs) {
			p = "The Mann–Whitney p is exact for every test (no ties, at most 50 samples in a pair).";
		} else if (exact == 0) {
			p = "The Mann–Whitney p is approximate for every test (ties, or more than 50 samples in a pair).";
		} else {
			p = String.format(Locale.US,
					"The Mann–Whitney p is exact for %d of the %d tests (no ties, at most 50 samples "
							+ "in the pair), otherwise approximate.", exact, pairs);
		}
		// The first %d repeats pairs as the size of the correction; when fdrOn is false a final
		// sentence notes that the flag uses the raw p.
		return String.format(Locale.US,
				"Pairwise Welch t-tests follow the ANOVA (the ANOVA pools the class variances, Welch does "
						+ "not) and pairwise Mann–Whitney tests follow Kruskal–Wallis (each pair ranked on its "
						+ "own, not Dunn's test). q is Benjamini–Hochberg over all %d tests of a family, so it "
						+ "differs from R's per-variable adjustment and from the Volcano plot's per-pair q. %s%s",
				pairs, p, fdrOn ? "" : " FDR is off: the flag uses the raw p, without multiplicity control.");
	}

	// ---- Findings -------------------------------------------------------------------------

	private static List<Finding> buildFindings(RunRecord r) {
		// Without the omnibus result there are no findings at all, not even the pairwise one.
		UnivariateResult u = r.resultOf(UnivariateResult.class);
		if (u == null) {
			return List.of();
		}
		FeatureTestResult result = u.result();
		List<Finding> findings = new ArrayList<>();
		// With no variables the finding list stops here, which also keeps the later
		// features().get(0) from failing.
		if (result.features().isEmpty()) {
			findings.add(new Finding(Finding.Level.WARNING, "No variables to test",
					"The table has no variables, so there is nothing to compare between the classes."));
			return findings;
		}
		boolean parametric = isParametric(r);
		boolean fdr = isFdrOn(r);
		double alpha = alphaOf(r);
		String family = parametric ? result.testName() : result.nonParametricName();
		// Counts flags under the same family, fdr and alpha as the tables, so the title number
		// matches the Statistics summary.
		int sig = result.countSignificant(parametric, fdr, alpha);

		// Ranks a copy by the selected family's raw p, leaving the result's own list in its order;
		// the three strongest are then shown with q or p depending on fdr, e.g. "Var7 (q
		// 3.2e-05)".
		List<FeatureStats> ranked = new ArrayList<>(result.features());
		ranked.sort((a, b) -> Double.compare(parametric ? a.pValue() : a.uPValue(),
				parametric ? b.pValue() : b.uPValue()));
		StringBuilder examples = new StringBuilder();
		for (int i = 0;i < Math.min(3, ranked.size());i++) {
			FeatureStats f = ranked.get(i);
			if (i > 0) {
				examples.append(", ");
			}
			examples.append(f.name()).append(String.format(Locale.US, " (%s %s)",
					fdr ? "q" : "p", formatP(fdr
							? (parametric ? f.adjustedPValue() : f.adjustedUPValue())
							: (parametric ? f.pValue() : f.uPValue()))));
		}
		// The level drops to WARNING when no variable is flagged; the title reads like "3 of 20
		// variables differ between the classes".
		findings.add(new Finding(
				sig > 0 ? Finding.Level.INFO : Finding.Level.WARNING,
				String.format(Locale.US, "%d of %d variables differ between the classes", sig, result.features().size()),
				String.format(Locale.US, "%s, %s \u2264 %s. Strongest: %s. %s", family,
						fdr ? "q" : "p", formatThreshold(alpha), examples, valuesDescription(r) + ".")));

		PairwiseResult pw = r.resultOf(PairwiseResult.class);
		// Only added when the run has at least one pairwise comparison, i.e. three or more
		// classes.
		if (pw != null && !pw.pairs().pairs().isEmpty()) {
			findings.add(pairwiseFinding(pw.pairs(), result, parametric, fdr, alpha));
		}

		// Disagreement between the two test families — the classic hint that the
		// parametric assumptions (normality within groups) are doubtful.
		int agree = 0;
		// A variable agrees when both families give the same flag under the same fdr and alpha,
		// whether both flag it or neither does; any mismatch adds an INFO finding with the count.
		for (FeatureStats f : result.features()) {
			if (FeatureTestResult.isSignificant(f, true, fdr, alpha) == FeatureTestResult.isSignificant(f, false, fdr, alpha)) {
				agree++;
			}
		}
		int total = result.features().size();
		if (agree < total) {
			findings.add(new Finding(Finding.Level.INFO,
					"The two test families disagree on " + (total - agree) + " variable"
							+ (total - agree == 1 ? "" : "s"),
					"The parametric test assumes roughly normal values within each class; the rank-based "
							+ "test does not and is less sensitive to outliers. Variables flagged by only one "
							+ "family deserve a look at their distribution (Feature detail)."));
		}

		// The smallest class size is taken from the first variable's classSizes; the empty check
		// above guarantees that variable exists.
		int minGroup = Integer.MAX_VALUE;
		for (int c : result.features().get(0).classSizes()) {
			minGroup = Math.min(minGroup, c);
		}
		// Fewer than 5 samples in any class adds a screening warning, e.g. sizes 12, 4, 9 report
		// "only 4 samples".
		if (minGroup < 5) {
			findings.add(new Finding(Finding.Level.WARNING,
					"A class has only " + minGroup + " samples",
					"With so few samples the parametric test has little power and the rank-based test can "
							+ "only reach a handful of distinct p-values; treat the flags as screening."));
		}
		return findings;
	}

	/** The findings entry about the pairwise battery. */
	private static Finding pairwiseFinding(PairwiseTestResult pairs, FeatureTestResult result,
			boolean parametric, boolean fdr, double alpha) {
		// Combines per-pair counts with the omnibus flags into one finding: which class pairs
		// differ most, which never differ and how the omnibus and pairwise verdicts overlap.
		List<String> cls = pairs.classes();
		int k = cls.size();
		int variables = result.features().size();
		// The number of variable × pair tests, which is also the size of the Benjamini–Hochberg
		// correction stated in the text.
		int total = pairs.pairs().size();

		// How many variables differ per pair of classes, and which variables
		// differ in at least one pair.
		int[][] perPair = new int[k][k];
		boolean[] variableHit = new boolean[variables];
		int sig = 0;
		for (PairwiseStats p : pairs.pairs()) {
			if (PairwiseTestResult.isSignificant(p, parametric, fdr, alpha)) {
				sig++;
				// Counts are stored under [groupA][groupB] and read back by the a < b loop below.
				perPair[p.groupA()][p.groupB()]++;
				// The bounds check keeps an out-of-range variable index from throwing; such a
				// comparison still counts in sig.
				if (p.index() >= 0 && p.index() < variables) {
					variableHit[p.index()] = true;
				}
			}
		}
		// differentInAny counts variables flagged in at least one pair, overallOnly those flagged
		// by the omnibus test but in no pair, and pairOnly those flagged in a pair but not by the
		// omnibus test.
		int differentInAny = 0;
		int overallOnly = 0;
		int pairOnly = 0;
		for (FeatureStats f : result.features()) {
			boolean overall = FeatureTestResult.isSignificant(f, parametric, fdr, alpha);
			boolean any = f.index() >= 0 && f.index() < variables && variableHit[f.index()];
			differentInAny += any ? 1 : 0;
			overallOnly += overall && !any ? 1 : 0;
			pairOnly += any && !overall ? 1 : 0;
		}

		String tests = parametric ? "Welch t-tests" : "Mann–Whitney U tests";
		// With fdr the correction text names the total number of tests, e.g. " (Benjamini–Hochberg
		// over all 300 variable × pair tests)".
		String correction = fdr
				? String.format(Locale.US, " (Benjamini–Hochberg over all %d variable × pair tests)", total)
				: " (raw p, no multiplicity control)";
		String summary = String.format(Locale.US, "Pairwise %s, %s ≤ %s%s.", tests, fdr ? "q" : "p",
				formatThreshold(alpha), correction);
		// Empty when every omnibus-significant variable also differs in some pair; otherwise
		// singular or plural, e.g. "1 variable differs" or "2 variables differ".
		String note = overallOnly == 0 ? ""
				: String.format(Locale.US,
				" %d variable%s differ%s overall but in no single pair — borderline; check the "
						+ "box plot in Feature detail.", overallOnly, overallOnly == 1 ? "" : "s",
				overallOnly == 1 ? "s" : "");

		// No significant comparison turns the finding into a WARNING with only the summary and the
		// borderline note.
		if (sig == 0) {
			return new Finding(Finding.Level.WARNING,
					"No pair of classes differs in any variable",
					summary + note);
		}
		// Pairs of classes that differ in some variable (with their count), and
		// the pairs that never differ.
		List<int[]> differingPairs = new ArrayList<>();
		List<String> missing = new ArrayList<>();
		for (int a = 0;a < k;a++) {
			for (int b = a + 1;b < k;b++) {
				if (perPair[a][b] > 0) {
					differingPairs.add(new int[]{a, b, perPair[a][b]});
				} else {
					missing.add(cls.get(b) + " vs " + cls.get(a));
				}
			}
		}
		// Descending by the stored count in element 2, so the pair with the most differing
		// variables comes first.
		differingPairs.sort((x, y) -> Integer.compare(y[2], x[2]));
		StringBuilder message = new StringBuilder(summary).append(" Most differences: ");
		// Only the first entry carries the unit, e.g. "C vs A (7 variables), C vs B (3), B vs A
		// (1)".
		for (int i = 0;i < Math.min(3, differingPairs.size());i++) {
			int[] p = differingPairs.get(i);
			message.append(i > 0 ? ", " : "").append(cls.get(p[1])).append(" vs ").append(cls.get(p[0]))
					.append(" (").append(p[2]).append(i == 0 ? (p[2] == 1 ? " variable" : " variables") : "")
					.append(')');
		}
		// With 5 differing pairs the three shown are followed by "; 2 more pairs differ."; with 3
		// or fewer just a period.
		message.append(differingPairs.size() > 3
				? String.format(Locale.US, "; %d more pairs differ.", differingPairs.size() - 3) : ".");
		// Lists up to three pairs in which no variable is flagged, then a count of the rest.
		if (!missing.isEmpty()) {
			message.append(" No variable differs for ")
					.append(String.join(", ", missing.subList(0, Math.min(3, missing.size()))))
					.append(missing.size() > 3
							? String.format(Locale.US, " and %d more pairs.", missing.size() - 3) : ".");
		}
		message.append(String.format(Locale.US, " %d of %d variables differ in at least one pair.",
				differentInAny, variables)).append(note);
		if (pairOnly > 0) {
			message.append(String.format(Locale.US, " %d differ%s in a pair but not overall.",
					pairOnly, pairOnly == 1 ? "s" : ""));
		}
		message.append(" See the Pairwise comparisons tab.");
		return new Finding(Finding.Level.INFO,
				String.format(Locale.US, "%d of %d pairwise comparisons differ", sig, total),
				message.toString());
	}

	/** p-value for display: scientific below 1e-4, else four decimals. */
	static String formatP(double p) {
		// NaN shows as a dash rather than "NaN".
		if (Double.isNaN(p)) {
			return "—";
		}
		// Examples: 0.00005 becomes "5.0e-05" and 0.0123 becomes "0.0123"; the 1e-4 boundary
		// itself uses four decimals, "0.0001".
		return p < 1e-4 ? String.format(Locale.US, "%.1e", p) : String.format(Locale.US, "%.4f", p);
	}

	/** Threshold with three decimals at most and trailing zeros removed. */
	private static String formatThreshold(double alpha) {
		// Examples: 0.05 formats to "0.050" and trims to "0.05", 0.1 trims to "0.1", 0.005 stays
		// "0.005", and 1.0 trims through "1." to "1".
		String s = String.format(Locale.US, "%.3f", alpha);
		return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
	}

	/** The per-variable statistics as a table for export, most significant first. */
	static Table buildStatsTable(RunRecord r) {
		FeatureTestResult result = r.resultOf(UnivariateResult.class).result();
		boolean parametric = isParametric(r);
		boolean fdr = isFdrOn(r);
		double alpha = alphaOf(r);
		// Header order: Feature, one n, mean and median block per class, the effect, seven test
		// columns, then the flag. The row loop below must add values in exactly this order.
		List<String> headers = new ArrayList<>(List.of("Feature"));
		for (String c : result.classes()) {
			headers.add("n (" + c + ")");
		}
		for (String c : result.classes()) {
			headers.add("Mean (" + c + ")");
		}
		for (String c : result.classes()) {
			headers.add("Median (" + c + ")");
		}
		headers.add(result.effectLabel());
		// With two classes the statistics are named t and U, with three or more F and H, matching
		// the omnibus tests.
		String tName = result.classes().size() == 2 ? "t" : "F";
		String uName = result.classes().size() == 2 ? "U" : "H";
		headers.addAll(List.of(tName + " (" + result.testName() + ")", "df", "p (" + result.testName() + ")",
				"q (" + result.testName() + ")", uName + " (" + result.nonParametricName() + ")",
				"p (" + result.nonParametricName() + ")", "q (" + result.nonParametricName() + ")",
				"Significant (" + (parametric ? result.testName() : result.nonParametricName())
						+ ", " + (fdr ? "q" : "p") + " \u2264 " + formatThreshold(alpha) + ")"));

		Table table = new Table("Univariate statistics \u2014 " + valuesDescription(r),
				headers.toArray(new String[0]));
		List<FeatureStats> ranked = new ArrayList<>(result.features());
		// Ordered by the selected family's raw p, so the export matches the default sort of the
		// on-screen table.
		ranked.sort((a, b) -> Double.compare(parametric ? a.pValue() : a.uPValue(),
				parametric ? b.pValue() : b.uPValue()));
		// classSizes, means and medians each contribute one value per class, so their lengths must
		// equal the class count to keep the columns under their headers.
		for (FeatureStats f : ranked) {
			List<Object> row = new ArrayList<>();
			row.add(f.name());
			for (int n : f.classSizes()) {
				row.add(n);
			}
			for (double m : f.means()) {
				row.add(m);
			}
			for (double m : f.medians()) {
				row.add(m);
			}
			row.add(f.effect());
			row.add(f.tStatistic());
			row.add(f.degreesOfFreedom());
			row.add(f.pValue());
			row.add(f.adjustedPValue());
			row.add(f.uStatistic());
			row.add(f.uPValue());
			row.add(f.adjustedUPValue());
			// The flag uses the same family, fdr and alpha as the header text built above.
			row.add(FeatureTestResult.isSignificant(f, parametric, fdr, alpha) ? "yes" : "no");
			table.addRow(row.toArray());
		}
		return table;
	}

	/**
	 * The pairwise comparisons as a table, or {@code null} when the run has no
	 * pairwise comparisons. Each row holds a variable &times; pair with the
	 * class means, the effect, the Welch block, the Mann&ndash;Whitney block
	 * and the verdict, most significant first.
	 */
	static Table buildPairwiseTable(RunRecord r) {
		PairwiseResult pw = r.resultOf(PairwiseResult.class);
		// Null, rather than an empty table, signals callers that no pairwise table exists;
		// exportTables and exportPairwise test for it.
		if (pw == null || pw.pairs().pairs().isEmpty()) {
			return null;
		}
		PairwiseTestResult pairs = pw.pairs();
		boolean parametric = isParametric(r);
		boolean fdr = isFdrOn(r);
		double alpha = alphaOf(r);
		List<String> cls = pairs.classes();
		Table table = new Table("Pairwise comparisons \u2014 " + valuesDescription(r),
				new String[]{"Feature", "Comparison (B vs A)", "Class A", "Class B",
						"Mean A", "Mean B", pairs.effectLabel(), "Higher in",
						"t (Welch, B \u2212 A)", "df (Welch)", "p (Welch)",
						"q (Welch, BH over all variable \u00d7 pair tests)",
						"U (Mann\u2013Whitney, of A)", "p (Mann\u2013Whitney)", "Mann\u2013Whitney p method",
						"q (Mann\u2013Whitney, BH over all variable \u00d7 pair tests)",
						"Significant (" + testName(parametric) + ", " + (fdr ? "q" : "p")
								+ " \u2264 " + formatThreshold(alpha) + ")"});
		List<PairwiseStats> ranked = new ArrayList<>(pairs.pairs());
		// Ordered by the selected family's raw p, as in the omnibus export.
		ranked.sort((a, b) -> Double.compare(parametric ? a.pValue() : a.uPValue(),
				parametric ? b.pValue() : b.uPValue()));
		for (PairwiseStats p : ranked) {
			// The 17 values follow the 17 headers in order; note that the Mann–Whitney method
			// column comes before its q-value in both.
			table.addRow(p.name(), pairLabel(cls, p), cls.get(p.groupA()), cls.get(p.groupB()),
					p.meanA(), p.meanB(), p.meanDifference(), higherInLabel(cls, p),
					p.tStatistic(), p.degreesOfFreedom(), p.pValue(), p.adjustedPValue(),
					p.uStatistic(), p.uPValue(), p.exact() ? "exact" : "normal approximation",
					p.adjustedUPValue(), PairwiseTestResult.isSignificant(p, parametric, fdr, alpha)
							? "yes" : "no");
		}
		return table;
	}

	/**
	 * The tables a save writes: the omnibus statistics first, the pairwise
	 * table (when present) second. Excel workbooks and JSON files carry both;
	 * CSV and TSV hold one table only and keep the statistics.
	 */
	static List<Table> exportTables(RunRecord r, File target) {
		// Both tables are built, but the pairwise one is written only when the target can hold
		// more than one table.
		Table stats = buildStatsTable(r);
		Table pairwise = buildPairwiseTable(r);
		return pairwise != null && isSpreadsheetFile(target) ? List.of(stats, pairwise) : List.of(stats);
	}

	/** True when the target file can carry more than one table. */
	static boolean isSpreadsheetFile(File target) {
		String name = target.getName().toLowerCase(Locale.ROOT);
		// Only .xlsx and .json count; the extension check ignores case.
		return name.endsWith(".xlsx") || name.endsWith(".json");
	}

	/** Writes the tables by the file's extension (.tsv, .xlsx, .json, else CSV). */
	static void writeExport(File target, List<Table> tables) throws IOException {
		// Extensions are compared in lower case; CSV and TSV write only the first table, and any
		// unknown extension falls back to comma-separated CSV.
		String name = target.getName().toLowerCase(Locale.ROOT);
		if (name.endsWith(".tsv")) {
			TableExporter.writeCsv(target, tables.get(0), '\t');
		} else if (name.endsWith(".xlsx")) {
			TableExporter.writeExcel(target, tables);
		} else if (name.endsWith(".json")) {
			TableExporter.writeJson(target, tables);
		} else {
			TableExporter.writeCsv(target, tables.get(0));
		}
	}

	// ---- Panel ----------------------------------------------------------------------------

	private static final class UnivariatePanel implements ResultView {

		/**
		 * Holds the dataset and plot style for the distribution plot; the style listener in the
		 * constructor repaints the detail when the style changes.
		 */
		private final PlotModel plotModel = new PlotModel();
		private final VBox statsBox = createSectionBox();
		/**
		 * When set, the detail head row hosts the style controls and the plot pane is
		 * height-limited.
		 */
		private final boolean customizable;
		private final PlotInspectorPane distributionView;
		private final VBox pairwiseBox = createSectionBox();
		/**
		 * The export card plus any status messages appended by the save and send handlers; render
		 * replaces it through buildExportPanel.
		 */
		private final VBox footerBox = new VBox(10);
		private final List<Section> tabs;

		/**
		 * Set by render and read by every builder and handler; refreshDetail and the button
		 * handlers check for null before the first render.
		 */
		private RunRecord analysis;
		/**
		 * Variable index shown in Feature detail; −1 makes the next refreshDetail pick the
		 * variable with the smallest p of the selected family.
		 */
		private int selectedIndex = -1;
		/** Pairwise results indexed by variable, for the detail card. */
		private List<List<PairwiseStats>> pairLists = List.of();

		UnivariatePanel(boolean customizable) {
			this.customizable = customizable;
			// A customizable panel gets an inspector pane with the default style sections and
			// limited height; otherwise a plain pane around the same plot model.
			this.distributionView = customizable
					? PlotInspectorPane.forInspector(plotModel, null, null,
					StyleControls.defaultSections(false), null).limitHeight()
					: new PlotInspectorPane(plotModel, null, null);
			// Tab order: Statistics, Feature detail, Pairwise comparisons; the boxes are filled
			// later by render.
			this.tabs = List.of(
					new Section("Statistics", statsBox),
					new Section("Feature detail", distributionView.getNode()),
					new Section("Pairwise comparisons", pairwiseBox));
			footerBox.setPadding(new Insets(4));
			// Style changes repaint the shown distribution plot.
			plotModel.getStyle().addListener(this::refreshDetail);
		}

		@Override
		public List<Section> sections() {
			return tabs;
		}

		@Override
		public Node buildNode() {
			// The export footer is returned as the panel's own node, apart from the tabbed
			// sections.
			return footerBox;
		}

		@Override
		public void render(RunRecord r) {
			// Storing the record first lets the builders below read its params through analysis.
			this.analysis = r;
			UnivariateResult u = r.resultOf(UnivariateResult.class);
			Dataset data = r.getDataset();
			// A run without the omnibus result or dataset leaves whatever the panel showed before.
			if (u == null || data == null) {
				return;
			}
			// A new dataset resets the selection so the detail shows the most significant
			// variable; re-rendering the same dataset keeps the user's choice.
			if (plotModel.getDataset() != data) {
				plotModel.setDataset(data);
				selectedIndex = -1;
			}
			PairwiseResult pw = r.resultOf(PairwiseResult.class);
			// Must be filled before refreshDetail, whose pair detail card reads pairLists by the
			// selected index.
			this.pairLists = pairLists(pw, u.result().features().size());
			buildStatsTableView(u.result());
			buildPairwiseView(u.result(), pw);
			refreshDetail();
			buildExportPanel();
		}

		/** The pairwise results grouped by variable index, for the per-row lookups. */
		private static List<List<PairwiseStats>> pairLists(PairwiseResult pw, int nFeatures) {
			// Example: 3 classes give 3 comparisons per variable, so each inner list ends up with
			// 3 entries. A null result or out-of-range index leaves lists empty, so lookups by any
			// valid variable index never fail.
			List<List<PairwiseStats>> all = new ArrayList<>(nFeatures);
			for (int i = 0; i < nFeatures; i++) {
				all.add(new ArrayList<>());
			}
			if (pw != null) {
				for (PairwiseStats p : pw.pairs().pairs()) {
					if (p.index() >= 0 && p.index() < nFeatures) {
						all.get(p.index()).add(p);
					}
				}
			}
			return all;
		}

		// ---- Results table ----

		/** The window owning a node, or {@code null} when it is not shown. */
		private static Window windowOf(Node n) {
			// The window is resolved when a dialog opens, since the boxes may not be in a scene
			// when the buttons are built.
			return n.getScene() == null ? null : n.getScene().getWindow();
		}

		private static Region spacer() {
			// Grows horizontally inside an HBox, pushing later children such as the help button to
			// the right edge.
			Region region = new Region();
			HBox.setHgrow(region, Priority.ALWAYS);
			return region;
		}

		private static Label mutedLabel(String text) {
			Label label = new Label(text);
			label.getStyleClass().add("text-muted");
			label.setWrapText(true);
			return label;
		}

		/**
		 * Rebuilds the whole Statistics tab on each render: rows holds every variable with its
		 * flag, shown holds what the checkbox lets through, and a SortedList over shown keeps the
		 * header sort while its contents are swapped.
		 */
		private void buildStatsTableView(FeatureTestResult result) {
			boolean parametric = isParametric(analysis);
			boolean fdr = isFdrOn(analysis);
			double alpha = alphaOf(analysis);
			int k = result.classes().size();

			ObservableList<VariableRow> rows = FXCollections.observableArrayList();
			ObservableList<VariableRow> shown = FXCollections.observableArrayList();
			for (FeatureStats f : result.features()) {
				rows.add(new VariableRow(f, FeatureTestResult.isSignificant(f, parametric, fdr, alpha)));
			}
			// Unfiltered at first, matching the checkbox's unchecked state.
			shown.setAll(rows);

			TableView<VariableRow> table = new TableView<>();
			table.setId("univariate-table");
			table.getStyleClass().add("results-table");
			table.setPlaceholder(new Label("No variables to show."));
			table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
			VBox.setVgrow(table, Priority.ALWAYS);

			TableColumn<VariableRow, String> name = new TableColumn<>("Feature");
			name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().result().name()));
			name.setPrefWidth(200);
			table.getColumns().add(name);

			for (int g = 0; g < k; g++) {
				final int group = g;
				TableColumn<VariableRow, Number> mean =
						new TableColumn<>("Mean " + result.classes().get(g));
				// Column g reads the g-th entry of means(), which follows the order of
				// result.classes().
				mean.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().result().means()[group]));
				mean.setCellFactory(column -> formatCell("%.4g"));
				mean.setPrefWidth(110);
				table.getColumns().add(mean);
			}

			TableColumn<VariableRow, Number> effect = new TableColumn<>(
					k == 2 ? result.effectLabel().replaceAll(" \\(.*", "") : "η²");
			effect.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().result().effect()));
			effect.setCellFactory(column -> formatCell("%.3f"));
			effect.setPrefWidth(90);
			table.getColumns().add(effect);

			String statName = k == 2 ? "t" : "F";
			TableColumn<VariableRow, Number> stat = new TableColumn<>(statName);
			stat.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().result().tStatistic()));
			stat.setCellFactory(column -> formatCell("%.3f"));
			stat.setPrefWidth(70);
			TableColumn<VariableRow, Number> p = new TableColumn<>("p (" + result.testName() + ")");
			p.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().result().pValue()));
			p.setCellFactory(column -> pValueCell());
			p.setPrefWidth(120);
			TableColumn<VariableRow, Number> pq = new TableColumn<>("q (BH)");
			pq.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().result().adjustedPValue()));
			pq.setCellFactory(column -> pValueCell());
			pq.setPrefWidth(90);

			String uName = k == 2 ? "U" : "H";
			TableColumn<VariableRow, Number> uStat = new TableColumn<>(uName);
			uStat.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().result().uStatistic()));
			uStat.setCellFactory(column -> formatCell("%.2f"));
			uStat.setPrefWidth(70);
			TableColumn<VariableRow, Number> up = new TableColumn<>("p (" + result.nonParametricName() + ")");
			up.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().result().uPValue()));
			up.setCellFactory(column -> pValueCell());
			up.setPrefWidth(140);
			TableColumn<VariableRow, Number> upq = new TableColumn<>("q (BH)");
			upq.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().result().adjustedUPValue()));
			upq.setCellFactory(column -> pValueCell());
			upq.setPrefWidth(90);

			TableColumn<VariableRow, String> flag = new TableColumn<>("Significant");
			flag.setCellValueFactory(c -> new SimpleStringProperty(
					c.getValue().significant() ? "yes" : "no"));
			flag.setPrefWidth(90);
			table.getColumns().addAll(List.of(stat, p, pq, uStat, up, upq, flag));

			SortedList<VariableRow> sorted = new SortedList<>(shown);
			// Binding the SortedList's comparator to the table's is what lets header clicks
			// reorder rows when the items are a SortedList.
			sorted.comparatorProperty().bind(table.comparatorProperty());
			table.setItems(sorted);
			// Default order is ascending raw p of the selected family, so the most significant
			// variables come first.
			TableColumn<VariableRow, ?> defaultSort = parametric ? p : up;
			defaultSort.setSortType(TableColumn.SortType.ASCENDING);
			table.getSortOrder().add(defaultSort);

			table.getSelectionModel().selectedItemProperty().addListener((o, old, vr) -> {
				if (vr != null) {
					// Uses the variable's own index rather than the row position, since sorting
					// and filtering move rows.
					selectedIndex = vr.result().index();
					refreshDetail();
				}
			});

			// The summary ends with an exact-p note for two classes, if the result reports exact
			// Mann–Whitney p-values, or a pointer to the Pairwise tab for three or more.
			int nSig = result.countSignificant(parametric, fdr, alpha);
			Label summary = new Label(String.format(Locale.US,
					"%d of %d variables significant — %s, %s ≤ %s. %s. Classes: %s (n = %s).%s",
					nSig, result.features().size(),
					parametric ? result.testName() : result.nonParametricName(),
					fdr ? "q" : "p", formatThreshold(alpha),
					valuesDescription(analysis),
					String.join(", ", result.classes()), formatCounts(result.features()),
					k == 2 && result.exactMannWhitney()
							? " Mann–Whitney p-values are exact."
							: (k >= 3 ? " Which classes differ: see the Pairwise comparisons tab." : "")));
			summary.getStyleClass().add("text-muted");
			summary.setWrapText(true);

			CheckBox onlySig = new CheckBox("Show only significant");
			onlySig.setId("univariate-only-significant");
			onlySig.selectedProperty().addListener((o, old, on) -> {
				if (on) {
					// rows.filtered returns a filtered view and setAll copies its current items
					// into shown; the flags are fixed, so the copy stays accurate until the next
					// render.
					shown.setAll(rows.filtered(VariableRow::significant));
				} else {
					shown.setAll(rows);
				}
			});
			Label hint = new Label("Click a column header to sort; select a row to see "
					+ "that variable's distribution.");
			hint.getStyleClass().add("text-muted");
			Button help = UnivariateHelp.helpButton(() -> windowOf(statsBox), UnivariateHelp.Section.OVERVIEW);
			help.setId("univariate-help");
			HBox controls = new HBox(14, onlySig, hint, spacer(), help);
			controls.setAlignment(Pos.CENTER_LEFT);

			// setAll replaces the previous render's content instead of appending to it.
			statsBox.getChildren().setAll(summary, controls, table);
		}

		private static String formatCounts(List<FeatureStats> features) {
			if (features.isEmpty()) {
				return "";
			}
			// Sizes come from the first variable, e.g. "12, 15, 9" for three classes.
			int[] sizes = features.get(0).classSizes();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sizes.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(sizes[i]);
			}
			return sb.toString();
		}

		// ---- Pairwise comparisons table ----

		private void buildPairwiseView(FeatureTestResult result, PairwiseResult pw) {
			// The help button is built first because every branch below shows it.
			Button help = UnivariateHelp.helpButton(() -> windowOf(pairwiseBox), UnivariateHelp.Section.POSTHOC);
			help.setId("univariate-pairwise-help");

			// With fewer than three classes the tab shows only an explanation and no table.
			if (result.classes().size() < 3) {
				Label none = new Label("With two classes the Statistics table is already "
						+ "the pairwise test.");
				none.setId("univariate-pairwise-none");
				none.setWrapText(true);
				HBox header = new HBox(12, none, spacer(), help);
				header.setAlignment(Pos.CENTER_LEFT);
				pairwiseBox.getChildren().setAll(header, mutedLabel(
						"Pairwise comparisons appear here when the table has three or more classes: "
								+ "every pair of classes is then tested in every variable, after the "
								+ "ANOVA and Kruskal–Wallis."));
				return;
			}
			// Three or more classes but no stored comparisons, so the tab asks for a fresh run.
			if (pw == null || pw.pairs().pairs().isEmpty()) {
				Label none = mutedLabel(
						"No pairwise comparisons were computed for this run — run the analysis again.");
				none.setId("univariate-pairwise-none");
				HBox header = new HBox(12, none, spacer(), help);
				header.setAlignment(Pos.CENTER_LEFT);
				pairwiseBox.getChildren().setAll(header);
				return;
			}
			PairwiseTestResult pairs = pw.pairs();
			boolean parametric = isParametric(analysis);
			boolean fdr = isFdrOn(analysis);
			double alpha = alphaOf(analysis);
			List<String> cls = pairs.classes();

			ObservableList<PairRow> rows = FXCollections.observableArrayList();
			int mwExact = 0;
			// Builds each row with its display strings and flag, counting exact Mann–Whitney
			// p-values for the caption.
			for (PairwiseStats p : pairs.pairs()) {
				rows.add(new PairRow(p, pairLabel(cls, p), higherInLabel(cls, p),
						PairwiseTestResult.isSignificant(p, parametric, fdr, alpha)));
				mwExact += p.exact() ? 1 : 0;
			}
			int total = rows.size();
			// Starts with an always-true predicate; applyFilter replaces it whenever the combo box
			// or checkbox changes.
			FilteredList<PairRow> shown = new FilteredList<>(rows, row -> true);

			TableView<PairRow> table = new TableView<>();
			table.setId("univariate-pairwise-table");
			table.getStyleClass().add("results-table");
			table.setPlaceholder(new Label("No comparison matches the filter."));
			table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
			VBox.setVgrow(table, Priority.ALWAYS);

			TableColumn<PairRow, String> name = textColumn("Feature", row -> row.pair().name(), 180);
			TableColumn<PairRow, String> comparison = textColumn("Comparison", PairRow::comparison, 120);
			TableColumn<PairRow, Number> meanA = formattedColumn("Mean A", row -> row.pair().meanA(), "%.4g", 90);
			TableColumn<PairRow, Number> meanB = formattedColumn("Mean B", row -> row.pair().meanB(), "%.4g", 90);
			TableColumn<PairRow, Number> effect = formattedColumn(pairs.effectLabel(),
					row -> row.pair().meanDifference(), "%.3f", 140);
			TableColumn<PairRow, String> higher = textColumn("Higher in", PairRow::higherIn, 100);
			TableColumn<PairRow, Number> t = formattedColumn("t", row -> row.pair().tStatistic(), "%.3f", 70);
			TableColumn<PairRow, Number> df = formattedColumn("df", row -> row.pair().degreesOfFreedom(), "%.1f", 60);
			TableColumn<PairRow, Number> p = pValueColumn("p (Welch)", row -> row.pair().pValue(), 90);
			TableColumn<PairRow, Number> q = pValueColumn("q (BH)", row -> row.pair().adjustedPValue(), 80);
			TableColumn<PairRow, Number> u = formattedColumn("U", row -> row.pair().uStatistic(), "%.1f", 60);
			TableColumn<PairRow, Number> up = pValueColumn("p (Mann–Whitney)", row -> row.pair().uPValue(), 140);
			// The exact/approx. marker is read from PairwiseStats.exact(). The row's own
			// flag for the selected family comes from PairwiseTestResult.isSignificant, computed
			// when the PairRow is built.
			TableColumn<PairRow, String> method = textColumn("exact/approx.",
					row -> row.pair().exact() ? "exact" : "approx.", 110);
			TableColumn<PairRow, Number> upq = pValueColumn("q (BH)", row -> row.pair().adjustedUPValue(), 80);
			TableColumn<PairRow, String> flag = textColumn("Significant",
					row -> row.significant() ? "yes" : "no", 90);
			table.getColumns().addAll(List.of(name, comparison, meanA, meanB, effect, higher,
					t, df, p, q, u, up, method, upq, flag));

			// Same sorting mechanism as the Statistics table, now over the filtered list.
			SortedList<PairRow> sorted = new SortedList<>(shown);
			sorted.comparatorProperty().bind(table.comparatorProperty());
			table.setItems(sorted);
			// Default order is ascending raw p of the selected family.
			TableColumn<PairRow, ?> defaultSort = parametric ? p : up;
			defaultSort.setSortType(TableColumn.SortType.ASCENDING);
			table.getSortOrder().add(defaultSort);

			table.getSelectionModel().selectedItemProperty().addListener((o, old, row) -> {
				if (row != null) {
					selectedIndex = row.pair().index();
					refreshDetail();
				}
			});

			// Filter by class pair.
			List<int[]> pairIndices = new ArrayList<>();
			// Item i + 1 of the combo box matches pairIndices entry i, since item 0 is "All
			// pairs"; both are filled in the same a < b order, e.g. classes A, B, C give "B vs A",
			// "C vs A", "C vs B".
			ComboBox<String> pairFilter = new ComboBox<>();
			pairFilter.setId("univariate-pairwise-pair");
			pairFilter.getItems().add("All pairs");
			for (int a = 0; a < cls.size(); a++) {
				for (int b = a + 1; b < cls.size(); b++) {
					pairIndices.add(new int[]{a, b});
					pairFilter.getItems().add(cls.get(b) + " vs " + cls.get(a));
				}
			}
			pairFilter.getSelectionModel().selectFirst();
			CheckBox onlySig = new CheckBox("Show only significant");
			onlySig.setId("univariate-pairwise-only-significant");
			Label countLabel = new Label();
			countLabel.setId("univariate-pairwise-count");
			countLabel.getStyleClass().add("text-muted");
			Runnable applyFilter = () -> {
				// idx ≤ 0 covers both "All pairs" and no selection (−1), which show every pair.
				int idx = pairFilter.getSelectionModel().getSelectedIndex();
				int[] pair = idx <= 0 ? null : pairIndices.get(idx - 1);
				boolean sigOnly = onlySig.isSelected();
				// A row passes when it belongs to the chosen pair, matched by groupA and groupB,
				// and, with the checkbox on, is flagged.
				shown.setPredicate(row ->
						(pair == null || (row.pair().groupA() == pair[0] && row.pair().groupB() == pair[1]))
								&& (!sigOnly || row.significant()));
				// Reads shown.size() after the new predicate, e.g. "Showing 45 of 300
				// comparisons".
				countLabel.setText(String.format(Locale.US, "Showing %d of %d comparisons",
						shown.size(), total));
			};
			pairFilter.valueProperty().addListener((o, a, b) -> applyFilter.run());
			onlySig.selectedProperty().addListener((o, a, b) -> applyFilter.run());
			// Runs once at build time so the count label is filled before any interaction.
			applyFilter.run();
			Label pairLabel = new Label("Comparison");
			pairLabel.getStyleClass().add("field-label");
			HBox controls = new HBox(12, pairLabel, pairFilter, onlySig, countLabel,
					spacer(), help);
			controls.setAlignment(Pos.CENTER_LEFT);

			Label summary = mutedLabel(String.format(Locale.US,
					"%d of %d comparisons significant (%d variables × %d pairs) — pairwise %s, %s ≤ %s. %s.",
					pairs.countSignificant(parametric, fdr, alpha), total,
					result.features().size(), pairs.pairCount(),
					testName(parametric), fdr ? "q" : "p", formatThreshold(alpha),
					valuesDescription(analysis)));
			Label caption = mutedLabel(pairwiseCaption(total, mwExact, fdr));
			caption.setId("univariate-pairwise-caption");
			// The first two classes serve as the worked example in the orientation note; the
			// three-class check above guarantees both exist.
			String firstClass = cls.get(0);
			String secondClass = cls.get(1);
			Label orientation = mutedLabel(String.format(
					"\"%s vs %s\" reads B vs A: signed values are %s minus %s, so a positive t or "
							+ "effect means higher in %s. Select a row to see that variable in Feature detail.",
					secondClass, firstClass, secondClass, firstClass, secondClass));
			pairwiseBox.getChildren().setAll(summary, caption, controls, orientation, table);
		}

		/** A text column for the pairwise table. */
		private static TableColumn<PairRow, String> textColumn(String title,
				Function<PairRow, String> getter, double width) {
			TableColumn<PairRow, String> c = new TableColumn<>(title);
			// The getter runs each time the cell value is requested, so the column shows whatever
			// the row holds.
			c.setCellValueFactory(cd -> new SimpleStringProperty(getter.apply(cd.getValue())));
			c.setPrefWidth(width);
			return c;
		}

		/** A formatted numeric column for the pairwise table. */
		private static TableColumn<PairRow, Number> formattedColumn(String title,
				ToDoubleFunction<PairRow> getter, String format, double width) {
			TableColumn<PairRow, Number> c = new TableColumn<>(title);
			// Wraps the double in an object property so the Number cell factories receive it; NaN
			// passes through and is blanked by formatCell.
			c.setCellValueFactory(cd -> new SimpleObjectProperty<>(getter.applyAsDouble(cd.getValue())));
			c.setCellFactory(column -> formatCell(format));
			c.setPrefWidth(width);
			return c;
		}

		/** A p- or q-value column for the pairwise table. */
		private static TableColumn<PairRow, Number> pValueColumn(String title,
				ToDoubleFunction<PairRow> getter, double width) {
			TableColumn<PairRow, Number> c = new TableColumn<>(title);
			c.setCellValueFactory(cd -> new SimpleObjectProperty<>(getter.applyAsDouble(cd.getValue())));
			// p- and q-values go through formatP, so very small values appear in scientific
			// notation.
			c.setCellFactory(column -> pValueCell());
			c.setPrefWidth(width);
			return c;
		}

		// ---- Feature detail ----

		private void refreshDetail() {
			// Called from render, from row selection in either table and from style changes;
			// returns quietly before the first render or when there are no variables.
			Dataset data = analysis == null ? null : analysis.getDataset();
			UnivariateResult u = analysis == null ? null : analysis.resultOf(UnivariateResult.class);
			if (data == null || u == null || u.result().features().isEmpty()) {
				return;
			}
			// Picks the variable with the smallest raw p of the selected family; ties keep the
			// earlier variable.
			if (selectedIndex < 0) {
				FeatureStats best = null;
				boolean parametric = isParametric(analysis);
				for (FeatureStats f : u.result().features()) {
					double p = parametric ? f.pValue() : f.uPValue();
					if (best == null || p < (parametric ? best.pValue() : best.uPValue())) {
						best = f;
					}
				}
				selectedIndex = best != null ? best.index() : 0;
			}
			// selectedIndex is used both as the variable's position in features() and as its
			// column in the dataset's value matrix.
			FeatureStats f = u.result().features().get(selectedIndex);
			// The samples grouped by class, in class order, for the box plot.
			LinkedHashMap<String, double[]> groups = new LinkedHashMap<>();
			// Samples are grouped by exact label match per class; the LinkedHashMap keeps class
			// order so the boxes appear in the same order as the table columns.
			for (String cls : u.result().classes()) {
				List<Double> values = new ArrayList<>();
				for (int i = 0; i < data.sampleCount(); i++) {
					if (cls.equals(data.getLabels()[i])) {
						values.add(data.getValues()[i][selectedIndex]);
					}
				}
				groups.put(cls, values.stream().mapToDouble(Double::doubleValue).toArray());
			}
			// The card title names the variable with both families' p- and q-values, e.g. "Var7 —
			// … p = 3.2e-05 (q = 0.0011), … p = 0.0004 (q = 0.0120)".
			Node plot = DistributionPlot.createPlotCard(String.format(Locale.US,
							"%s — %s p = %s (q = %s), %s p = %s (q = %s)", f.name(),
							u.result().testName(), formatP(f.pValue()), formatP(f.adjustedPValue()),
							u.result().nonParametricName(), formatP(f.uPValue()), formatP(f.adjustedUPValue())),
					groups, DistributionPlot.Type.BOX, plotModel.getStyle(), true, true,
					data.distinctLabels());
			// Long titles wrap instead of being cut off.
			if (plot.lookup(".card-title") instanceof Label title) {
				title.setWrapText(true);
			}
			Label source = new Label(valuesDescription(analysis));
			source.getStyleClass().add("text-muted");
			Node head = source;
			if (customizable) {
				// The head row hosts the customisation controls.
				source.setMinWidth(Region.USE_PREF_SIZE);
				HBox box = new HBox(8, source, spacer());
				box.setAlignment(Pos.CENTER_LEFT);
				box.getStyleClass().add("customize-host");
				box.setId("univariate-detail-head");
				head = box;
			}
			VBox detail = new VBox(6, head, plot);
			VBox.setVgrow(plot, Priority.ALWAYS);
			// The pair card is appended under the plot only when the variable has pairwise
			// comparisons.
			Node pairDetail = buildPairDetail(f);
			if (pairDetail != null) {
				detail.getChildren().add(pairDetail);
			}
			// Replaces whatever the detail pane showed before with the new head, plot and pair
			// card.
			distributionView.setPlots(new Node[]{detail});
		}

		/**
		 * The per-class-pair detail card for the selected variable: every pair
		 * with both tests, their q-values and the flag — or {@code null} when
		 * there are no pairwise comparisons for the variable.
		 */
		private Node buildPairDetail(FeatureStats f) {
			PairwiseResult pw = analysis.resultOf(PairwiseResult.class);
			// Null when there is no pairwise result or the selected variable has no comparisons,
			// as with two classes.
			if (pw == null || selectedIndex >= pairLists.size() || pairLists.get(selectedIndex).isEmpty()) {
				return null;
			}
			List<String> cls = pw.pairs().classes();
			boolean parametric = isParametric(analysis);
			boolean fdr = isFdrOn(analysis);
			double alpha = alphaOf(analysis);
			GridPane grid = new GridPane();
			grid.setHgap(18);
			grid.setVgap(4);
			String[] header = {"Comparison", "Higher in", "p (Welch)", "q (BH)",
					"p (Mann–Whitney)", "q (BH)", "Significant"};
			// Header labels occupy grid row 0; each comparison then takes one row from 1 on, with
			// cells in header order.
			for (int c = 0; c < header.length; c++) {
				Label label = new Label(header[c]);
				label.getStyleClass().add("field-label");
				grid.add(label, c, 0);
			}
			int row = 1;
			for (PairwiseStats p : pairLists.get(selectedIndex)) {
				// The Mann–Whitney p gets an "(exact)" suffix when the exact method was used.
				String[] cells = {pairLabel(cls, p), higherInLabel(cls, p),
						formatP(p.pValue()), formatP(p.adjustedPValue()),
						formatP(p.uPValue()) + (p.exact() ? " (exact)" : ""),
						formatP(p.adjustedUPValue()),
						PairwiseTestResult.isSignificant(p, parametric, fdr, alpha) ? "yes" : "no"};
				for (int c = 0; c < cells.length; c++) {
					grid.add(new Label(cells[c]), c, row);
				}
				row++;
			}
			Label title = new Label("Pairwise comparisons of " + f.name());
			title.getStyleClass().add("card-title");
			Label hint = mutedLabel(String.format(Locale.US,
					"Significant: pairwise %s, %s ≤ %s. q: Benjamini–Hochberg over all %d variable × pair tests of each family.",
					testName(parametric), fdr ? "q" : "p", formatThreshold(alpha), pw.pairs().pairs().size()));
			VBox card = new VBox(8, title, grid, hint);
			card.getStyleClass().add("card");
			card.setId("univariate-detail-pairs");
			return card;
		}

		// ---- Export / send ----

		private void buildExportPanel() {
			// Rebuilt on every render, which also clears any earlier status messages from the
			// footer.
			PairwiseResult pw = analysis.resultOf(PairwiseResult.class);
			boolean hasPairwise = pw != null && !pw.pairs().pairs().isEmpty();

			Label title = new Label("Univariate statistics table");
			title.getStyleClass().add("card-title");
			Label note = new Label("Every variable with class means and medians, the effect size, "
					+ "both test statistics with their p- and q-values, and the significance flag — "
					+ "in the table's default order (most significant first). "
					+ (hasPairwise
							? "Excel and JSON files also carry the pairwise comparisons as a second "
									+ "sheet (key); CSV and TSV hold one table, so save the pairwise table "
									+ "on its own. "
							: "A pairwise table exists for three or more classes. ")
					+ valuesDescription(analysis) + ".");
			note.getStyleClass().add("text-muted");
			note.setWrapText(true);

			Button export = new Button("Save as…");
			export.setId("univariate-export");
			export.getStyleClass().add("btn-ghost");
			export.setOnAction(e -> exportUnivariate());

			Button exportPairs = new Button("Save pairwise table…");
			exportPairs.setId("univariate-pairwise-export");
			exportPairs.getStyleClass().add("btn-ghost");
			exportPairs.setTooltip(new Tooltip("Every variable × pair of classes with both tests, "
					+ "their p- and q-values and the flag, as CSV, TSV, Excel or JSON."));
			exportPairs.setOnAction(e -> exportPairwise());
			// The pairwise save button is disabled when the run has no comparisons.
			exportPairs.setDisable(!hasPairwise);

			Button send = new Button("Significant variables \u2192 VOCal");
			send.setId("univariate-to-vocal");
			send.getStyleClass().add("btn-ghost");
			send.setOnAction(e -> sendToVocal());

			// When DemoDialog.isDemo() is true all three buttons are disabled; the handlers also
			// check DemoDialog.showDemoNotice().
			if (DemoDialog.isDemo()) {
				export.setDisable(true);
				exportPairs.setDisable(true);
				send.setDisable(true);
			}
			VBox box = new VBox(8, title, note, new HBox(10, export, exportPairs, send));
			box.getStyleClass().add("card");
			footerBox.getChildren().setAll(box);
		}

		private void sendToVocal() {
			// Returns when DemoDialog.showDemoNotice() reports true or before any render has
			// stored a run.
			if (DemoDialog.showDemoNotice() || analysis == null) {
				return;
			}
			UnivariateResult u = analysis.resultOf(UnivariateResult.class);
			boolean parametric = isParametric(analysis);
			boolean fdr = isFdrOn(analysis);
			double alpha = alphaOf(analysis);
			List<String> names = new ArrayList<>();
			// Names are collected in ascending raw p of the selected family, keeping only flagged
			// variables, so the list matches the table's default order.
			List<FeatureStats> ranked = new ArrayList<>(u.result().features());
			ranked.sort((a, b) -> Double.compare(parametric ? a.pValue() : a.uPValue(),
					parametric ? b.pValue() : b.uPValue()));
			for (FeatureStats f : ranked) {
				if (FeatureTestResult.isSignificant(f, parametric, fdr, alpha)) {
					names.add(f.name());
				}
			}
			// Describes the selection rule, e.g. "…, q ≤ 0.05, Values tested: as preprocessed",
			// for both the printed report and the message.
			String test = (parametric ? u.result().testName() : u.result().nonParametricName())
					+ ", " + (fdr ? "q" : "p") + " ≤ " + formatThreshold(alpha)
					+ ", " + valuesDescription(analysis);
			Label result = new Label();
			result.getStyleClass().add("text-muted");
			// Nothing is printed or copied when no variable is flagged; only a message is
			// appended.
			if (names.isEmpty()) {
				result.setText("No variable is significant at the current setting — nothing to send.");
				footerBox.getChildren().add(result);
				return;
			}
			// The names go out twice: printed with the test description through JsonReport, and
			// joined by JsonReport.joinLines onto the system clipboard.
			JsonReport.printJson(test, names);
			ClipboardContent clip = new ClipboardContent();
			clip.putString(JsonReport.joinLines(names));
			Clipboard.getSystemClipboard().setContent(clip);
			result.setText(names.size() + " significant variable name"
					+ (names.size() == 1 ? "" : "s")
					+ " sent to VOCal on the module's output channel and copied to the clipboard ("
					+ test + ").");
			footerBox.getChildren().add(result);
		}

		private void exportUnivariate() {
			if (DemoDialog.showDemoNotice() || analysis == null) {
				return;
			}
			// The suggested name is a CSV file, but the extension the user chooses decides both
			// the format and whether the pairwise table is included.
			File target = chooseFile("Export univariate statistics", "univariate_statistics.csv");
			if (target == null) {
				return;
			}
			List<Table> tables = UnivariateStatsView.exportTables(analysis, target);
			try {
				UnivariateStatsView.writeExport(target, tables);
				// Reports both row counts when a second table was written, e.g. "Saved 20
				// variables and 60 pairwise comparisons to stats.xlsx".
				showMessage("Saved " + tables.get(0).rowCount() + " variables"
						+ (tables.size() > 1
								? " and " + tables.get(1).rowCount() + " pairwise comparisons" : "")
						+ " to " + target.getName());
			} catch (Exception ex) {
				showMessage("Export failed: " + ex.getMessage());
			}
		}

		/** The pairwise table as its own file, in any of the four formats. */
		private void exportPairwise() {
			if (DemoDialog.showDemoNotice() || analysis == null) {
				return;
			}
			// Checked before the file dialog so the user is not asked for a file that would stay
			// empty.
			Table t = UnivariateStatsView.buildPairwiseTable(analysis);
			if (t == null) {
				showMessage("There is no pairwise table — it needs three or more classes.");
				return;
			}
			File target = chooseFile("Export pairwise comparisons", "univariate_pairwise.csv");
			if (target == null) {
				return;
			}
			try {
				// A single-table list, so CSV and TSV hold the pairwise table in full.
				UnivariateStatsView.writeExport(target, List.of(t));
				showMessage("Saved " + t.rowCount() + " pairwise comparisons to " + target.getName());
			} catch (Exception ex) {
				showMessage("Export failed: " + ex.getMessage());
			}
		}

		private File chooseFile(String dialogTitle, String suggested) {
			// The extension filters only guide the dialog; writeExport decides the format from the
			// chosen file name. A cancelled dialog returns null, which both callers check.
			FileChooser chooser = new FileChooser();
			chooser.setTitle(dialogTitle);
			chooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("CSV (*.csv)", "*.csv"),
					new FileChooser.ExtensionFilter("Tab-separated (*.tsv)", "*.tsv"),
					new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"),
					new FileChooser.ExtensionFilter("JSON (*.json)", "*.json"));
			chooser.setInitialFileName(suggested);
			return chooser.showSaveDialog(windowOf(footerBox));
		}

		private void showMessage(String text) {
			// Messages pile up in the footer until the next render rebuilds it.
			Label message = new Label(text);
			message.getStyleClass().add("text-muted");
			message.setWrapText(true);
			footerBox.getChildren().add(message);
		}

		// ---- Cells ----

		private static <S> TableCell<S, Number> formatCell(String format) {
			return new TableCell<>() {
				@Override
				protected void updateItem(Number value, boolean empty) {
					super.updateItem(value, empty);
					// Empty cells, nulls and NaN values all show as blank text.
					setText(empty || value == null || Double.isNaN(value.doubleValue())
							? "" : String.format(Locale.US, format, value.doubleValue()));
				}
			};
		}

		private static <S> TableCell<S, Number> pValueCell() {
			return new TableCell<>() {
				@Override
				protected void updateItem(Number value, boolean empty) {
					super.updateItem(value, empty);
					// NaN is passed on to formatP, which shows a dash rather than a blank.
					setText(empty || value == null ? "" : formatP(value.doubleValue()));
				}
			};
		}

		private static VBox createSectionBox() {
			// Section boxes grow vertically so the tables inside them can use the full height of
			// their tab.
			VBox box = new VBox(8);
			box.setPadding(new Insets(4));
			VBox.setVgrow(box, Priority.ALWAYS);
			return box;
		}
	}
}
