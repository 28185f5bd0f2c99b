/*
 * Builds a report from the results held in the shared analysis session and exports it as PDF,
 * HTML, a Word-compatible HTML file, or plain text. The buildReport method reads the session and
 * produces an ordered list of ReportLine values, with one section for each selected checkbox. The
 * toHtml, toPlainText and writePdf methods then each render that same list in their own format.
 * Each export handler first checks that there is data, builds the report and any text on the FX
 * thread, and asks for a target file. It then passes the write to runExportTask, which disables
 * the export buttons until the background write succeeds or fails. On each entry to the step,
 * updateCheckboxes disables run sections that cannot apply and keeps the user's earlier tick in
 * the checkbox's user data so it can be restored later.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.assistant.AccuracyLabels;
import de.daltatec.chemlab.assistant.CheckResult;
import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.assistant.Recommendation;
import de.daltatec.chemlab.assistant.TrafficLight;
import de.daltatec.chemlab.classify.ClassifierRun;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.DatasetFingerprint;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.PlsFitResult;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.export.PdfReport;
import de.daltatec.chemlab.regress.RegressionRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import app.pca.AnalysisSession;
import app.pca.ClassWeights;
import app.pca.CrossValidation;
import app.pca.DemoDialog;
import app.pca.EvalOptions;
import app.pca.MetricsResult;
import app.pca.ScoredValues;
import app.pca.SplitConfig;
import app.pca.WizardStepBase;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Finishing step — assembles a report from the data, PCA and model results, markers and recorded runs
 * held in the shared {@link AnalysisSession}, and exports it to PDF, HTML, or Word-compatible formats.
 */
public class ReportStep extends WizardStepBase {

	/**
	 * Each checkbox switches one report section on or off in buildReport. The isChecked method
	 * treats an unbound (null) box as unchecked, so its section is left out.
	 */
	@FXML private CheckBox cbData;
	@FXML private CheckBox cbPre;
	@FXML private CheckBox cbPca;
	@FXML private CheckBox cbModel;
	@FXML private CheckBox cbEval;
	@FXML private CheckBox cbMarkers;
	@FXML private CheckBox cbInterpret;
	@FXML private CheckBox cbRec;
	@FXML private CheckBox cbExplore;
	/**
	 * These two boxes can also be disabled and unticked by updateCheckboxes. While disabled, their
	 * earlier selection is kept in their user data.
	 */
	@FXML private CheckBox cbClassify;
	@FXML private CheckBox cbRegress;
	/**
	 * The three export buttons are disabled together while an export runs and enabled again when
	 * it ends.
	 */
	@FXML private Button pdfBtn;
	@FXML private Button wordBtn;
	@FXML private Button htmlBtn;
	/**
	 * The status label may be null, so setStatus and onEntered both check it before use.
	 */
	@FXML private Label statusLabel;

	public ReportStep(AnalysisSession context) {
		super(context, "report", "Create Report", "Generate and export your analysis report");
		// Calls setComplete(true) at construction, and nothing in this class changes that value
		// later.
		setComplete(true);
	}

	@Override
	protected Node createView() {
		return loadFxml("/fxml/report-step.fxml");
	}

	@FXML
	private void initialize() {
		// Runs after FXML injection, so the checkbox states and the status text are set on first
		// load as well as on every later entry.
		onEntered();
	}

	@Override
	public void onEntered() {
		// The checkboxes are adjusted before the status-label check, so sections are still updated
		// when no label is bound.
		updateCheckboxes();
		if (statusLabel == null) return;
		// A null summary means no fit result exists. The text is only a tip, because
		// hasExportableData still allows export when a dataset alone is present.
		if (context.getSummary() == null) {
			setStatus("Tip: train and evaluate a model for a complete report — you can still export the data summary now.",
					"text-muted");
		} else {
			setStatus("Select the sections to include, then choose an export format.", "text-muted");
		}
	}

	/** Disables a run section when the other analysis type is active and that section has no runs. */
	private void updateCheckboxes() {
		// For example, in REGRESSION mode with no classifier runs, cbClassify is disabled and
		// unticked. Once a classifier run exists or the type changes, the box is enabled again
		// with its old tick restored. Any other analysis type leaves both boxes enabled.
		AnalysisType type = context.getAnalysisType();
		setSectionDisabled(cbClassify,
				type == AnalysisType.REGRESSION && context.getClassifier().runs().isEmpty());
		setSectionDisabled(cbRegress,
				type == AnalysisType.CLASSIFICATION && context.getRegressor().runs().isEmpty());
	}

	/**
	 * Report wording of the data summary: a continuous target describes its value range, never a class
	 * count.
	 */
	private String describeDataset(Dataset dataset) {
		// For a regression target, labels are parsed as numbers. Labels that cannot be parsed, are
		// null or are not finite are skipped without a message. For example, labels "1.5", "2",
		// "2.0" and "x" give the set {1.5, 2.0}, two distinct values and a range of 1.5 to 2.
		if (context.getAnalysisType() == AnalysisType.REGRESSION) {
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			int distinct = 0;
			if (dataset.getLabels() != null) {
				java.util.Set<Double> values = new java.util.HashSet<>();
				for (String label : dataset.getLabels()) {
					try {
						double value = Double.parseDouble(label.trim());
						if (Double.isFinite(value)) {
							values.add(value);
							min = Math.min(min, value);
							max = Math.max(max, value);
						}
					} catch (RuntimeException ignored) {
					}
				}
				// Distinct values are counted as doubles, so "2" and "2.0" count once.
				distinct = values.size();
			}
			// The range uses %.4g in US locale, so 0.5 prints as "0.5000". When no label parses,
			// the text says so and does not show infinite bounds.
			return distinct == 0 ? "Target: continuous (no numeric target values)"
					: String.format(java.util.Locale.US, "Target: continuous (%d distinct values, range %.4g – %.4g)",
					distinct, min, max);
		}
		// At most 20 class names are listed. With 25 distinct labels, the first 20 are shown,
		// followed by ", …".
		List<String> distinct = dataset.distinctLabels();
		int shown = Math.min(20, distinct.size());
		String listed = String.join(", ", distinct.subList(0, shown)) + (distinct.size() > shown ? ", …" : "");
		return "Classes: " + dataset.classCount() + " (" + listed + ")";
	}

	private void setSectionDisabled(CheckBox cb, boolean disable) {
		// A null checkbox is ignored, because the FXML may not bind it.
		if (cb == null) return;
		if (disable) {
			// This guard keeps a second disable call from overwriting the saved user choice with
			// the forced false.
			if (!cb.isDisabled()) {
				cb.setUserData(cb.isSelected()); // remember the original choice
				cb.setSelected(false);
				cb.setDisable(true);
			}
		} else if (cb.isDisabled()) {
			cb.setDisable(false);
			// Only a stored Boolean is restored, and it is cleared afterwards so a later enable
			// without a prior disable does not apply it again.
			if (cb.getUserData() instanceof Boolean previous) {
				cb.setSelected(previous);
				cb.setUserData(null);
			}
		}
	}

	@FXML
	private void exportPdf() {
		// Exports only when a dataset or a fit exists. The report is built before the dialog
		// opens, so the background writer gets a fixed list and never reads UI state.
		if (!hasExportableData()) return;
		List<ReportLine> report = buildReport();
		File file = chooseSaveFile("Export PDF Report", "chemometrics-report.pdf",
				new FileChooser.ExtensionFilter("PDF document", "*.pdf"));
		// Null means the dialog was cancelled or the demo notice was shown; in both cases nothing
		// is written.
		if (file == null) return;
		runExportTask(file, () -> writePdf(file, report), "Saved PDF report to ");
	}

	@FXML
	private void exportHtml() {
		if (!hasExportableData()) return;
		List<ReportLine> report = buildReport();
		File file = chooseSaveFile("Export HTML Report", "chemometrics-report.html",
				new FileChooser.ExtensionFilter("HTML document", "*.html"));
		if (file == null) return;
		String html = toHtml(report); // build on the FX thread, write in the background
		// Only the already-built string is written in the background, as UTF-8, matching the
		// charset declared in the HTML head.
		runExportTask(file, () -> Files.writeString(file.toPath(), html, StandardCharsets.UTF_8),
				"Saved HTML report to ");
	}

	@FXML
	private void exportWord() {
		if (!hasExportableData()) return;
		List<ReportLine> report = buildReport();
		File file = chooseSaveFile("Export Word Report", "chemometrics-report.doc",
				new FileChooser.ExtensionFilter("Word-compatible (HTML)", "*.doc"),
				new FileChooser.ExtensionFilter("Plain text", "*.txt"));
		if (file == null) return;
		// The format follows the chosen file name and not the selected filter. Any name that does
		// not end in ".txt" gets the HTML rendering.
		boolean plainText = file.getName().toLowerCase().endsWith(".txt");
		String content = plainText ? toPlainText(report) : toHtml(report);
		String message = plainText ? "Saved plain-text report to " : "Saved Word-compatible report (HTML in a .doc) to ";
		runExportTask(file, () -> Files.writeString(file.toPath(), content, StandardCharsets.UTF_8), message);
	}

	/** Writes the prepared export off the FX thread, reporting success or failure in the status label. */
	private void runExportTask(File file, ExportAction action, String successMessage) {
		// The status text and the disabled buttons are set before the worker starts, so a second
		// click cannot start a parallel export.
		setStatus("Exporting " + file.getName() + " …", "text-muted");
		setExportButtonsDisabled(true);
		Task<Void> task = new Task<>() {
			@Override
			protected Void call() throws Exception {
				action.run();
				return null;
			}

			@Override
			protected void succeeded() {
				setStatus(successMessage + file.getAbsolutePath(), "tl-good");
				setExportButtonsDisabled(false);
			}

			@Override
			protected void failed() {
				setStatus("Export failed: " + errorMessage(getException()), "tl-critical");
				setExportButtonsDisabled(false);
			}
		};
		Thread worker = new Thread(task, "report-export");
		// A daemon thread does not keep the JVM running if the application closes while an export
		// is still in progress.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Feature indices ordered by VIP, highest first. When a variable selection ran
	 * ({@code keptFeatures} set) only the kept variables are ranked; otherwise all variables are.
	 */
	static Integer[] rankIndicesByVip(PlsFitResult fit) {
		// Indices are boxed so they can be sorted with a comparator over VIP values. For example,
		// vip {0.5, 2.0, 1.2} with no kept features gives [1, 2, 0], and kept {0, 2} gives [2, 0].
		// Object sorting is stable, so equal VIP values keep their input order. Kept indices must
		// be valid positions in vip.
		double[] vip = fit.vip;
		Integer[] order = fit.keptFeatures != null
				? java.util.Arrays.stream(fit.keptFeatures).boxed().toArray(Integer[]::new)
				: java.util.stream.IntStream.range(0, vip.length).boxed().toArray(Integer[]::new);
		java.util.Arrays.sort(order, (a, b) -> Double.compare(vip[b], vip[a]));
		return order;
	}

	private List<ReportLine> buildReport() {
		// The session is read once at the top. The title and the generation date always come
		// first, and the other sections follow in a fixed order. Each selected section adds a
		// heading and then either its content or a placeholder sentence.
		List<ReportLine> lines = new ArrayList<>();
		Dataset dataset = context.getBaseDataset();
		ModelOptions settings = context.getSettings();
		var evaluation = context.getEvaluation();
		PlsFitResult summary = context.getSummary();
		ModelReport assistant = context.getAssistantState();
		// When no settings exist, a generic method label is used in the title and in the
		// interpretation.
		String modelLabel = settings != null ? settings.getModelType().label() : "PLS-DA / OPLS-DA";

		lines.add(titleLine("GC-IMS Chemometric Report — " + modelLabel + " Analysis"));
		// LocalDate.now() uses the system default time zone and prints in ISO form,
		// year-month-day.
		lines.add(bodyLine("Generated: " + java.time.LocalDate.now()));

		if (isChecked(cbData)) {
			lines.add(headingLine("Data Summary"));
			if (dataset != null) {
				lines.add(bodyLine("Samples: " + dataset.sampleCount()));
				lines.add(bodyLine("Features: " + dataset.featureCount()));
				lines.add(bodyLine(describeDataset(dataset)));
			} else {
				lines.add(bodyLine("No dataset has been imported."));
			}
		}

		if (isChecked(cbPre)) {
			lines.add(headingLine("Preprocessing"));
			String prepared = context.getDatasetLabel();
			lines.add(bodyLine(prepared != null && !prepared.isBlank() ? prepared : "None"));
		}

		if (isChecked(cbPca)) {
			lines.add(headingLine("PCA Results"));
			// Explained ratios are fractions, so 0.4523 prints as "45.2%". If the cumulative array
			// is missing or shorter than the explained array, that cell shows "—".
			if (evaluation != null && evaluation.explainedRatio != null && evaluation.explainedRatio.length > 0) {
				double[] pcVariance = evaluation.explainedRatio;
				double[] cumulative = evaluation.cumulativeRatio;
				lines.add(tableHeadLine("Component", "Explained", "Cumulative"));
				for (int i = 0; i < pcVariance.length; i++) {
					String cum = (cumulative != null && i < cumulative.length) ? formatPercent(cumulative[i]) : "—";
					lines.add(tableRowLine(null, "PC" + (i + 1), formatPercent(pcVariance[i]), cum));
				}
			} else {
				lines.add(bodyLine("PCA was not run for this analysis."));
			}
		}

		// The recorded-run sections sit between the PCA results and the modeling details.
		if (isChecked(cbExplore)) addExploratorySection(lines);
		if (isChecked(cbClassify)) addClassificationSection(lines);
		if (isChecked(cbRegress)) addRegressionSection(lines);

		if (isChecked(cbModel)) {
			lines.add(headingLine("Modeling Details"));
			if (settings != null) {
				lines.add(bodyLine("Method: " + settings.getModelType().label()));
				lines.add(bodyLine("Predictive components: " + settings.getComponents()));
				lines.add(bodyLine("Orthogonal components: " + settings.getOrthogonalComponents()));
				// A positive tolerance means VIP selection was configured. The kept-variable count
				// is added only when the fit recorded keptFeatures.
				if (settings.getVipThreshold() > 0) {
					// This reads the same summary as the local variable above. For example, 12
					// kept of 200 VIP entries adds " — 12 of 200 variables kept…". If vip is null,
					// the kept count is used as the total.
					PlsFitResult fitState = context.getSummary();
					String selection = (fitState != null && fitState.keptFeatures != null)
							? " — " + fitState.keptFeatures.length + " of "
							+ (fitState.vip != null ? fitState.vip.length : fitState.keptFeatures.length)
							+ " variables kept, selected inside each cross-validation fold (nested)" : "";
					lines.add(bodyLine(String.format(java.util.Locale.US,
							"VIP selection threshold: %.1f%s", settings.getVipThreshold(), selection)));
				}
				lines.add(bodyLine("Scaling: " + settings.getScaling().label()));
				// The test fraction is stored as a fraction, so 0.25 prints as "Test-set ratio:
				// 25%".
				lines.add(bodyLine(String.format(java.util.Locale.US, "Test-set ratio: %.0f%%", settings.getTestFraction() * 100)));
				lines.add(bodyLine("Cross-validation folds: " + settings.getCvFolds()));
				lines.add(bodyLine("Permutation test: " + (settings.isValidate() ? "enabled" : "disabled")));
				lines.add(bodyLine("Random seed: " + settings.getRandomSeed()));
			} else {
				lines.add(bodyLine("Model parameters are not available."));
			}
		}

		if (isChecked(cbEval)) {
			lines.add(headingLine("Model Evaluation"));
			if (assistant != null) {
				if (assistant.headline != null && !assistant.headline.isBlank()) {
					lines.add(bodyLine(assistant.headline));
				}
				lines.add(bodyLine("Quality index: " + assistant.score + "/100  (grade "
						+ (assistant.grade != null ? assistant.grade : "—") + ", " + assistant.overallLight.label() + ")"));
				if (assistant.summary != null && !assistant.summary.isBlank()) {
					lines.add(bodyLine(assistant.summary));
				}
				if (assistant.metrics != null && !assistant.metrics.isEmpty()) {
					lines.add(tableHeadLine("Metric", "Value", "Status", "Interpretation"));
					for (CheckResult check : assistant.metrics) {
						// A check without a light is shown as GREEN, both in its status label and
						// in its HTML colour.
						TrafficLight light = check.light() != null ? check.light() : TrafficLight.GREEN;
						lines.add(tableRowLine(light, check.title(), check.value(), light.label(), check.message()));
					}
					// The note is added only if some row is an in-sample accuracy. Its wording
					// names the holdout scope when an "Accuracy (test set)" row exists, and the
					// default scope otherwise.
					if (assistant.metrics.stream().anyMatch(c -> AccuracyLabels.isInSampleAccuracy(c.title()))) {
						String phase = assistant.metrics.stream()
								.anyMatch(c -> "Accuracy (test set)".equals(c.title()))
								? AccuracyLabels.validationScope("holdout")
								: AccuracyLabels.validationScope(null);
						lines.add(bodyLine("Accuracy (in-sample) is the final model re-predicting its own training samples "
								+ "(optimistic); the " + phase + " accuracy is each sample predicted by a model that did "
								+ "not see it. Quote the " + phase + " one."));
					}
				}
			} else if (summary != null) {
				// Without an assistant report, the raw fit figures are printed instead, with
				// accuracy scaled to a percentage.
				lines.add(bodyLine(String.format(java.util.Locale.US,
						"Accuracy (in-sample): %.1f%%    R²Y: %.3f    Q²: %.3f",
						summary.accuracy * 100, summary.r2Y, summary.q2)));
				lines.add(bodyLine("A detailed quality assessment is not available."));
			} else {
				lines.add(bodyLine("No model has been trained and evaluated yet."));
			}
		}

		if (isChecked(cbMarkers)) {
			lines.add(headingLine("Markers (VIP, all classes)"));
			if (summary != null && summary.vip != null && summary.vip.length > 0) {
				double[] vip = summary.vip;
				String[] names = dataset != null ? dataset.getFeatureNames() : null;
				// The kept-variable line appears only when variable selection recorded
				// keptFeatures. Ranking then covers just those indices.
				if (summary.keptFeatures != null) {
					lines.add(bodyLine(summary.keptFeatures.length + " of " + vip.length + " variables kept by VIP > "
							+ ClassifyStep.formatNumber(summary.vipThreshold)
							+ ", selected inside each cross-validation fold (nested)."));
				}
				Integer[] ranked = rankIndicesByVip(summary);
				// At most 10 rows are shown, and fewer when fewer variables are ranked; for
				// example, 6 kept variables give a "Top 6" table.
				int shown = Math.min(10, ranked.length);
				lines.add(bodyLine("Top " + shown + " variables by VIP — importance for the whole model, pooled over all classes "
						+ "(not class-specific; VIP > 1 = above average):"));
				lines.add(tableHeadLine("Rank", "Feature", "VIP"));
				for (int i = 0; i < shown; i++) {
					int idx = ranked[i];
					// Ranks are 1-based. Feature names fall back through featureLabel when names
					// are missing or too short.
					lines.add(tableRowLine(null, String.valueOf(i + 1), featureLabel(names, idx),
							String.format(java.util.Locale.US, "%.3f", vip[idx])));
				}
			} else {
				lines.add(bodyLine("No markers are available — train a model to compute VIP scores."));
			}
		}

		if (isChecked(cbInterpret)) {
			lines.add(headingLine("Interpretation"));
			// Both the assistant report and the fit are needed, because the sentences mix the
			// light and score with accuracy and Q².
			if (assistant != null && summary != null) {
				lines.add(bulletLine(String.format(java.util.Locale.US,
						"%s shows %s class separation (accuracy %.1f%%, Q² = %.3f).",
						modelLabel, describeLight(assistant.overallLight), summary.accuracy * 100, summary.q2)));
				lines.add(bulletLine(String.format(java.util.Locale.US,
						"Validation quality index %d/100 (grade %s, %s).",
						assistant.score, assistant.grade != null ? assistant.grade : "—", assistant.overallLight.label())));
				if (assistant.summary != null && !assistant.summary.isBlank()) {
					lines.add(bulletLine(assistant.summary));
				}
			} else {
				lines.add(bodyLine("Train and evaluate a model to generate an interpretation."));
			}
		}

		if (isChecked(cbRec)) {
			lines.add(headingLine("Recommendations"));
			List<Recommendation> recs = assistant != null ? assistant.recommendations : null;
			if (recs != null && !recs.isEmpty()) {
				// Recommendations are printed in ascending priority, so lower numbers come first.
				// Equal priorities keep their list order, because sorting an ordered stream is
				// stable. The session's list itself is not reordered.
				recs.stream()
						.sorted(Comparator.comparingInt(Recommendation::priority))
						.forEach(r -> lines.add(bulletLine(r.text())));
			} else {
				lines.add(bodyLine("No specific recommendations are available."));
			}
		}
		return lines;
	}

	private String toHtml(List<ReportLine> lines) {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"UTF-8\"/>\n");
		html.append("<title>GC-IMS Chemometric Report</title>\n<style>\n");
		html.append("body{font-family:'Segoe UI',Roboto,Arial,sans-serif;color:#0F172A;background:#F8FAFC;margin:0;padding:32px;}");
		html.append(".sheet{max-width:820px;margin:0 auto;background:#fff;border:1px solid #E2E8F0;border-radius:12px;padding:32px 40px;}");
		html.append("h1{color:#2563EB;font-size:24px;margin:0 0 4px;}");
		html.append("h2{color:#2563EB;font-size:16px;margin:22px 0 8px;border-bottom:1px solid #E2E8F0;padding-bottom:4px;}");
		html.append("p{font-size:13px;line-height:1.5;margin:4px 0;}");
		html.append("ul{margin:6px 0;padding-left:20px;}li{font-size:13px;line-height:1.5;margin:2px 0;}");
		html.append("table{border-collapse:collapse;width:100%;margin:8px 0;font-size:12.5px;}");
		html.append("th{background:#F8FAFC;text-align:left;padding:6px 10px;border:1px solid #E2E8F0;font-weight:600;}");
		html.append("td{padding:6px 10px;border:1px solid #E2E8F0;}");
		html.append(".muted{color:#64748B;font-size:12px;}");
		html.append("\n</style>\n</head>\n<body>\n<div class=\"sheet\">\n");
		// The HTML is built in a single pass with two open-block flags. Any non-bullet line closes
		// an open list, and any non-table line closes an open table, so nesting stays valid.
		boolean listOpen = false;
		boolean tableOpen = false;
		for (ReportLine line : lines) {
			if (line.kind() != Kind.BULLET && listOpen) {
				html.append("</ul>\n");
				listOpen = false;
			}
			if (line.kind() != Kind.TABLE_ROW && line.kind() != Kind.TABLE_HEAD && tableOpen) {
				html.append("</tbody></table>\n");
				tableOpen = false;
			}
			switch (line.kind()) {
				case TITLE -> html.append("<h1>").append(escapeHtml(line.text())).append("</h1>\n");
				case H1 -> html.append("<h2>").append(escapeHtml(line.text())).append("</h2>\n");
				case BODY -> html.append("<p>").append(escapeHtml(line.text())).append("</p>\n");
				case BULLET -> {
					if (!listOpen) {
						html.append("<ul>\n");
						listOpen = true;
					}
					html.append("<li>").append(escapeHtml(line.text())).append("</li>\n");
				}
				case TABLE_HEAD -> {
					// A new header closes the previous table, so two tables in a row stay
					// separate.
					if (tableOpen) html.append("</tbody></table>\n");
					html.append("<table><thead><tr>");
					for (String cell : line.cells()) {
						html.append("<th>").append(escapeHtml(cell)).append("</th>");
					}
					html.append("</tr></thead><tbody>\n");
					tableOpen = true;
				}
				case TABLE_ROW -> {
					// A row with no header before it opens a table without a header section.
					if (!tableOpen) {
						html.append("<table><tbody>\n");
						tableOpen = true;
					}
					html.append("<tr>");
					String[] cells = line.cells();
					for (int i = 0; i < cells.length; i++) {
						// Only the third cell (index 2) is coloured, which is the Status column of
						// the evaluation table. Rows with a null light, such as the PCA and marker
						// rows, stay unstyled.
						String style = (line.light() != null && i == 2)
								? " style=\"color:" + line.light().hex() + ";font-weight:600;\""
								: "";
						html.append("<td").append(style).append(">").append(escapeHtml(cells[i])).append("</td>");
					}
					html.append("</tr>\n");
				}
			}
		}
		// Blocks still open after the last line are closed here, so the document ends with
		// balanced tags.
		if (listOpen) html.append("</ul>\n");
		if (tableOpen) html.append("</tbody></table>\n");
		html.append("<p class=\"muted\">Generated by Chemometrics Lab.</p>\n");
		html.append("</div>\n</body>\n</html>\n");
		return html.toString();
	}

	/** Renders the report as clean tab/newline separated plain text. */
	private String toPlainText(List<ReportLine> lines) {
		StringBuilder text = new StringBuilder();
		// Title and heading underlines match the text length, with at least three characters.
		// Table cells are joined by tabs, one row per line.
		for (ReportLine line : lines) {
			switch (line.kind()) {
				case TITLE -> {
					text.append(line.text()).append('\n');
					text.append("=".repeat(Math.max(3, line.text().length()))).append('\n');
				}
				case H1 -> {
					// A blank line before each section heading separates it from the section
					// before.
					text.append('\n').append(line.text()).append('\n');
					text.append("-".repeat(Math.max(3, line.text().length()))).append('\n');
				}
				case BODY -> text.append(line.text()).append('\n');
				case BULLET -> text.append("  - ").append(line.text()).append('\n');
				case TABLE_HEAD, TABLE_ROW -> text.append(String.join("\t", line.cells())).append('\n');
			}
		}
		return text.toString();
	}

	private void writePdf(File file, List<ReportLine> lines) throws Exception {
		// Try-with-resources closes the PdfReport even if adding a line or saving throws. The save
		// happens inside the block, before the close.
		try (PdfReport out = new PdfReport(PDRectangle.A4, 48, 54, 54)) {
		for (ReportLine line : lines) {
			switch (line.kind()) {
				case TITLE -> out.addText(line.text(), PdfReport.boldFont, 18, 2, 8);
				case H1 -> out.addText(line.text(), PdfReport.boldFont, 13, 12, 4);
				case BODY -> out.addText(line.text(), PdfReport.regularFont, 10.5f, 0, 2);
				case BULLET -> out.addText("•  " + line.text(), PdfReport.regularFont, 10.5f, 0, 2);
				// The PDF has no real table layout. Header and row cells are joined into one text
				// line with spaced bars, and the header is set in bold.
				case TABLE_HEAD -> out.addText(String.join("    |    ", line.cells()), PdfReport.boldFont, 10.5f, 6, 2);
				case TABLE_ROW -> out.addText(String.join("    |    ", line.cells()), PdfReport.regularFont, 10.5f, 0, 2);
			}
		}
			out.save(file);
		}
	}

	// ──────────────────────────── validation & helpers ───────────────────────────────

	private boolean hasExportableData() {
		// Export is refused only when neither a dataset nor a fit exists. One of the two is enough
		// for at least a partial report.
		if (context.getBaseDataset() == null && context.getSummary() == null) {
			setStatus("Nothing to export yet — import data and train a model first.", "tl-critical");
			return false;
		}
		return true;
	}

	// Package-private so that a test can hand in the target file instead of the dialog.
	File chooseSaveFile(String title, String initialName, FileChooser.ExtensionFilter... filters) {
		// When the demo notice is shown, null is returned, just as for a cancelled dialog, so
		// callers write nothing.
		if (DemoDialog.showDemoNotice()) return null;
		FileChooser fc = new FileChooser();
		fc.setTitle(title);
		fc.setInitialFileName(initialName);
		fc.getExtensionFilters().addAll(filters);
		// The dialog is owned by the status label's window when that label is in a scene;
		// otherwise it opens without an owner.
		Window owner = statusLabel != null && statusLabel.getScene() != null ? statusLabel.getScene().getWindow() : null;
		return fc.showSaveDialog(owner);
	}

	private void setStatus(String text, String styleClass) {
		if (statusLabel == null) return;
		statusLabel.setText(text);
		// All four known status classes are removed first, so at most one stays afterwards, and
		// none when styleClass is null.
		statusLabel.getStyleClass().removeAll("tl-good", "tl-caution", "tl-critical", "text-muted");
		if (styleClass != null) statusLabel.getStyleClass().add(styleClass);
	}

	private void setExportButtonsDisabled(boolean disabled) {
		if (pdfBtn != null) pdfBtn.setDisable(disabled);
		if (wordBtn != null) wordBtn.setDisable(disabled);
		if (htmlBtn != null) htmlBtn.setDisable(disabled);
	}

	private void addExploratorySection(List<ReportLine> lines) {
		lines.add(headingLine("Exploratory Analyses"));
		// Each exploratory run gives one body line with its method, start time to the second,
		// parameters and stale marker. Its scores and note follow as bullets.
		List<RunRecord> runs = context.getExplorer().runs();
		if (runs.isEmpty()) {
			lines.add(bodyLine("No exploratory analyses were run."));
			return;
		}
		for (RunRecord run : runs) {
			StringBuilder params = new StringBuilder();
			// Parameters are joined as "key = value, key = value" in the map's iteration order.
			run.getParams().forEach((key, value) -> {
				if (params.length() > 0) params.append(", ");
				params.append(key).append(" = ").append(value);
			});
			lines.add(bodyLine(run.getMethodName() + " (" + run.getStarted().truncatedTo(ChronoUnit.SECONDS) + ")"
					+ (params.length() > 0 ? " — " + params : "") + staleNote(run.getDatasetFingerprint())));
			ScoredValues stats = run.resultOf(ScoredValues.class);
			if (stats != null && !stats.getScores().isEmpty()) {
				StringBuilder values = new StringBuilder();
				// For example, 3.0 prints as "3" and 2.5 as "2.500". NaN fails the equality test
				// and goes through the format. Infinite values are excluded so they are not cast
				// to a long.
				stats.getScores().forEach((key, value) -> {
					if (values.length() > 0) values.append("  ·  ");
					// whole numbers are printed without decimals
					values.append(key).append(": ")
							.append(value.doubleValue() == Math.rint(value.doubleValue())
									&& !Double.isInfinite(value.doubleValue())
									? Long.toString((long) value.doubleValue())
									: String.format(Locale.US, "%.3f", value));
				});
				lines.add(bulletLine(values.toString()));
			}
			if (!run.getNote().isBlank()) {
				lines.add(bulletLine("Note: " + run.getNote()));
			}
		}
	}

	private void addClassificationSection(List<ReportLine> lines) {
		lines.add(headingLine("Classification Runs"));
		List<ClassifierRun> runs = context.getClassifier().runs();
		if (runs.isEmpty()) {
			lines.add(bodyLine("No classification models were trained."));
			return;
		}
		for (ClassifierRun run : runs) {
			// Classification runs show the start time only when it is set; otherwise the run's
			// name line carries no time.
			String when = run.getStartDateTime() != null ? " (" + run.getStartDateTime().truncatedTo(ChronoUnit.SECONDS) + ")" : "";
			lines.add(bodyLine(run.getClassifierName() + when + staleNote(run.getDatasetKey())));
			StringBuilder params = new StringBuilder();
			run.getParams().forEach((key, value) -> {
				if (params.length() > 0) params.append(", ");
				params.append(key).append(" = ").append(value);
			});
			lines.add(bulletLine("Parameters: " + (params.length() > 0 ? params : "defaults")));
			SplitConfig validation = run.getValidation();
			if (validation != null) {
				// The full validation description needs the run's own dataset. Without it, only
				// the strategy and fold count are shown.
				lines.add(bulletLine("Validation: " + (run.getDataset() != null
						? ClassifyStep.describeValidation(validation, run.getDataset())
						: validation.getStrategy() + ", " + validation.getFolds() + " folds")));
			}
			// Each class-weight entry is printed with three decimals. Its label is qualified by
			// the validation strategy, which is null when there is no split config.
			ClassWeights scores = run.getResult() != null ? run.getResult().findResult(ClassWeights.class) : null;
			if (scores != null && !scores.weights().isEmpty()) {
				StringBuilder values = new StringBuilder();
				String scheme = validation != null ? validation.getStrategy() : null;
				scores.weights().forEach((key, value) -> {
					if (values.length() > 0) values.append("  ·  ");
					values.append(AccuracyLabels.qualifyAccuracyLabel(key, scheme)).append(": ")
							.append(String.format(Locale.US, "%.3f", value));
				});
				lines.add(bulletLine(values.toString()));
			}
			if (run.getAdvisor() != null) {
				lines.add(bulletLine("Quality: grade " + (run.getAdvisor().grade == null ? "—" : run.getAdvisor().grade)
						+ ", index " + run.getAdvisor().score + "/100"));
			}
			if (!run.getNote().isBlank()) {
				lines.add(bulletLine("Note: " + run.getNote()));
			}
			// The tuning line reports the best score and the number of trials, with three decimals
			// on the score.
			if (run.getTuner() != null) {
				lines.add(bulletLine(String.format(Locale.US, "Tuning: best score %.3f over %d trial(s)",
						run.getTuner().bestScore(), run.getTuner().trials().size())));
			}
		}
	}

	private void addRegressionSection(List<ReportLine> lines) {
		lines.add(headingLine("Regression Runs"));
		List<RegressionRun> runs = context.getRegressor().runs();
		if (runs.isEmpty()) {
			lines.add(bodyLine("No regression models were trained."));
			return;
		}
		for (RegressionRun run : runs) {
			// Regression runs follow the same layout as classification runs, but they use
			// EvalOptions, MetricsResult and the "R² index" wording.
			String when = run.getStarted() != null ? " (" + run.getStarted().truncatedTo(ChronoUnit.SECONDS) + ")" : "";
			lines.add(bodyLine(run.getRegressorName() + when + staleNote(run.getDatasetKey())));
			StringBuilder params = new StringBuilder();
			run.getParams().forEach((key, value) -> {
				if (params.length() > 0) params.append(", ");
				params.append(key).append(" = ").append(value);
			});
			lines.add(bulletLine("Parameters: " + (params.length() > 0 ? params : "defaults")));
			EvalOptions validation = run.getValidation();
			if (validation != null) {
				lines.add(bulletLine("Validation: " + (run.getDataset() != null
						? CrossValidation.describe(validation, run.getDataset())
						: validation.strategyId() + ", " + validation.folds() + " folds")));
			}
			// Metrics are printed with three decimals in the map's iteration order, with no label
			// qualification.
			MetricsResult scores = run.getResult() != null ? run.getResult().findResult(MetricsResult.class) : null;
			if (scores != null && !scores.values().isEmpty()) {
				StringBuilder values = new StringBuilder();
				scores.values().forEach((key, value) -> {
					if (values.length() > 0) values.append("  ·  ");
					values.append(key).append(": ").append(String.format(Locale.US, "%.3f", value));
				});
				lines.add(bulletLine(values.toString()));
			}
			if (run.getAssistant() != null) {
				lines.add(bulletLine("Quality: grade " + (run.getAssistant().grade == null ? "—" : run.getAssistant().grade)
						+ ", R² index " + run.getAssistant().score + "/100"));
			}
			if (!run.getNote().isBlank()) {
				lines.add(bulletLine("Note: " + run.getNote()));
			}
			if (run.getTuning() != null) {
				lines.add(bulletLine(String.format(Locale.US, "Tuning: best score %.3f over %d trial(s)",
						run.getTuning().bestScore(), run.getTuning().trials().size())));
			}
		}
	}

	/** Marks a run whose data fingerprint no longer matches the current data. */
	private String staleNote(String fingerprint) {
		// The returned text is appended straight after a run's name line and is empty when the
		// stored fingerprint still matches the current data.
		return DatasetFingerprint.isStale(fingerprint, context.getDataFingerprint())
				? "  [computed before the data changed — not current]" : "";
	}

	private boolean isChecked(CheckBox cb) {
		return cb != null && cb.isSelected();
	}

	private String featureLabel(String[] names, int index) {
		// For example, with five names and index 7, this returns "Feature 8"; labels are 1-based.
		return names != null && index < names.length ? names[index] : "Feature " + (index + 1);
	}

	private String describeLight(TrafficLight light) {
		// This is called only with the assistant's overall light and maps each of the three
		// constants to an adjective used in the interpretation sentence.
		return switch (light) {
			case GREEN -> "good";
			case YELLOW -> "moderate";
			case RED -> "limited";
		};
	}

	private static String formatPercent(double fraction) {
		// Takes a fraction and prints a percentage with one decimal, so 0.1234 becomes "12.3%".
		return String.format(Locale.US, "%.1f%%", fraction * 100.0);
	}

	private static String errorMessage(Throwable error) {
		// When the exception has no message, its simple class name is shown, so the status line
		// never ends empty.
		if (error == null) return "unknown error";
		return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
	}

	private static String escapeHtml(String text) {
		if (text == null) return "";
		// The ampersand is replaced first, so the entities made by the later replacements are not
		// escaped twice. A null text becomes an empty string.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static ReportLine titleLine(String text) {
		// Text lines carry no cells, table lines carry no text, and only table rows may carry a
		// light.
		return new ReportLine(Kind.TITLE, text, null, null);
	}

	private static ReportLine headingLine(String text) {
		return new ReportLine(Kind.H1, text, null, null);
	}

	private static ReportLine bodyLine(String text) {
		return new ReportLine(Kind.BODY, text, null, null);
	}

	private static ReportLine bulletLine(String text) {
		return new ReportLine(Kind.BULLET, text, null, null);
	}

	private static ReportLine tableHeadLine(String... cells) {
		return new ReportLine(Kind.TABLE_HEAD, null, cells, null);
	}

	private static ReportLine tableRowLine(TrafficLight light, String... cells) {
		return new ReportLine(Kind.TABLE_ROW, null, cells, light);
	}

	/** Kind of a line in the finishing report. */
	private enum Kind { TITLE, H1, BODY, BULLET, TABLE_HEAD, TABLE_ROW }

	/**
	 * Kind selects which of the other fields each renderer reads. The cells array is stored as
	 * passed in, including varargs arrays.
	 */
	private record ReportLine(Kind kind, String text, String[] cells, TrafficLight light) {}

	@FunctionalInterface
	private interface ExportAction {
		/**
		 * Unlike Runnable, this may throw checked exceptions, which Task.call passes on so the
		 * task ends in failed().
		 */
		void run() throws Exception;
	}
}
