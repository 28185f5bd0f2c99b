/*
 * Profiles the session's base dataset, turns the result into a quality report and renders it on
 * the wizard step. The report appears as metric cards, a table, a collapsible explanation panel,
 * an overall verdict banner and a list of findings. initialize rearranges the FXML layout and
 * loads the report. onEntered loads it again, and loadReport profiles the dataset again only when
 * the stored calibration does not fit the current dataset and analysis type. renderReport rebuilds
 * every container from qualityReport. Hover texts and explanations come from MetricGlossary and
 * ThresholdGuide, looked up through toMetricKey from each check's title.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.assistant.CheckResult;
import de.daltatec.chemlab.assistant.QualityFinding;
import de.daltatec.chemlab.assistant.MetricGlossary;
import de.daltatec.chemlab.assistant.QualityReport;
import de.daltatec.chemlab.assistant.ReportBuilder;
import de.daltatec.chemlab.assistant.ThresholdGuide;
import de.daltatec.chemlab.assistant.TrafficLight;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ValidationResult;
import de.daltatec.chemlab.engine.DatasetProfiler;
import de.daltatec.chemlab.ui.layout.ColumnsPane;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import app.pca.AnalysisSession;
import app.pca.MetricCard;
import app.pca.TrafficLightChips;
import app.pca.WizardStepBase;

/**
 * Quality Step - Data quality assessment.
 * 
 * Features:
 * - Stat cards for key metrics
 * - Detailed quality report table
 * - Warnings and notes panel
 */
public class QualityStep extends WizardStepBase {

    /**
     * The FXML fields stay null until the view is loaded. renderReport checks statCards for this,
     * so it can be called earlier without failing.
     */
    @FXML
    private FlowPane statCards;
    @FXML
    private VBox reportBox;
    @FXML
    private VBox verdictBox;
    @FXML
    private HBox qualityRow;
    @FXML
    private VBox qualityColumn;
    @FXML
    private VBox reportCard;

    /**
     * A null report means there is no base dataset, and renderReport then shows the empty-state
     * hint instead of any results.
     */
    private QualityReport qualityReport;
    /** Base dataset the report was built for, so an unchanged dataset is not profiled again. */
    private Dataset loadedDataset;

    public QualityStep(AnalysisSession session) {
        super(session, "quality", "Check Data Quality", 
              "Assess the quality and structure of your data");
        // The step counts as complete as soon as a base dataset exists
        bindComplete(session.baseDatasetProperty().isNotNull());
    }
    
    @Override
    protected Node createView() {
        return loadFxml("/fxml/quality-step.fxml");
    }

    @FXML
    private void initialize() {
        // The fixed HBox row is swapped in place for a ColumnsPane that holds the same two cards.
        // The pattern variable is bound only when the row's parent is a VBox, so any other layout
        // keeps the row as it is.
        if (qualityRow != null && qualityRow.getParent() instanceof VBox parentBox) {
            int idx = parentBox.getChildren().indexOf(qualityRow);
            // Clearing the row first detaches both cards from it before they are handed to the new
            // ColumnsPane.
            qualityRow.getChildren().clear();
            parentBox.getChildren().set(idx,
                    new ColumnsPane(440, 16, new double[]{4, 6}, qualityColumn, reportCard));
        }

        // Loading here fills the view the first time it is built. onEntered repeats this on each
        // visit so that a changed dataset is picked up.
        loadReport();
    }

    @Override
    public void onEntered() {
        // Report follows the base dataset
        loadReport();
    }

    private void loadReport() {
        Dataset data = context.getBaseDataset();
        if (data != null) {
            // Reuse the stored calibration when it matches the dataset at
            // hand; re-profile only after a change of base dataset or
            // analysis type.
            ValidationResult cal = context.getCalibration();
            // The stored calibration is reused only if one exists, it was made for the current
            // analysis type, and the dataset is the same object as last time. For example,
            // switching the analysis type with the same dataset triggers a new profile, and the
            // new result replaces the stored one in the context.
            if (cal == null
                    || cal.analysisType != context.getAnalysisType()
                    || data != loadedDataset) {
                cal = DatasetProfiler.profile(data, context.getAnalysisType());
                context.setCalibration(cal);
            }
            // This is updated even when the calibration was reused, so the next visit compares
            // against the dataset the report was actually built for.
            loadedDataset = data;
            qualityReport = ReportBuilder.buildReport(cal);
        } else {
            loadedDataset = null;
            qualityReport = null;
        }
        // Rendering also runs when there is no dataset, so any report left over from an earlier
        // dataset is cleared and replaced by the hint.
        renderReport();
    }

    private void renderReport() {
        if (statCards == null) return;

        // All three containers are emptied first, because every call rebuilds them completely;
        // without this, visiting the step again would show duplicate cards and rows.
        statCards.getChildren().clear();
        reportBox.getChildren().clear();
        verdictBox.getChildren().clear();

        // Empty state: nothing has been imported yet
        if (qualityReport == null) {
            Label empty = new Label("Import a dataset on the previous step to assess its quality.");
            empty.getStyleClass().add("text-muted");
            empty.setWrapText(true);
            verdictBox.getChildren().add(empty);
            return;
        }

        // Stat cards
        for (CheckResult check : qualityReport.checks) {
            addStatCard(check.title());
        }

        // Build detailed table
        GridPane table = new GridPane();
        table.setHgap(24);
        table.setVgap(12);

        // Headers
        table.addRow(0,
            createHeaderLabel("Metric"),
            createHeaderLabel("Value"),
            createHeaderLabel("Status"),
            createHeaderLabel("Interpretation")
        );

        // Data rows
        int row = 1;
        // Row 0 holds the headers, so data rows start at 1 and follow the order of the checks.
        for (CheckResult check : qualityReport.checks) {
            Label valueLabel = new Label(check.value());
            Label statusLabel = TrafficLightChips.chip(check.light());
            // Value and status keep their full width; the interpretation column wraps instead.
            valueLabel.setMinWidth(Region.USE_PREF_SIZE);
            statusLabel.setMinWidth(Region.USE_PREF_SIZE);
            Label interpretLabel = new Label(check.message());
            interpretLabel.getStyleClass().add("text-muted");
            interpretLabel.setWrapText(true);

            // Metric names with an explanation carry an ⓘ icon that shows it on hover
            table.addRow(row++,
                buildMetricLabel(check.title()), valueLabel, statusLabel, interpretLabel);
        }

        reportBox.getChildren().add(table);

        // Interpretation pane: what each metric signals (expandable panel)
        reportBox.getChildren().add(buildInterpretationPane());

        // Summary
        VBox summaryBox = new VBox(6);
        // Only an overall GREEN gets the "good" banner; every other light falls back to the
        // neutral info style.
        summaryBox.getStyleClass().add(qualityReport.overallLight == TrafficLight.GREEN ? 
            "banner-good" : "banner-info");
        
        HBox summaryHeader = new HBox(8);
        summaryHeader.setAlignment(Pos.CENTER_LEFT);
        
        Label icon = new Label(TrafficLightChips.symbol(qualityReport.overallLight));
        icon.getStyleClass().add(TrafficLightChips.dotStyleClass(qualityReport.overallLight));
        icon.setMinWidth(Region.USE_PREF_SIZE);

        Label summaryLabel = new Label(qualityReport.summary);
        summaryLabel.setWrapText(true);
        HBox.setHgrow(summaryLabel, Priority.ALWAYS);
        summaryHeader.getChildren().addAll(icon, summaryLabel);
        
        summaryBox.getChildren().add(summaryHeader);
        verdictBox.getChildren().add(summaryBox);

        // Warnings and notes
        for (QualityFinding finding : qualityReport.notes) {
            verdictBox.getChildren().add(buildWarningItem(finding));
        }
    }

    /**
     * Does nothing when no check has this title, so a title without a match produces no card and
     * no error.
     */
    private void addStatCard(String title) {
        CheckResult check = findMetric(title);
        if (check != null) {
            MetricCard card = new MetricCard(
                check.title(),
                check.value(),
                check.light(),
                check.message()
            );
            // Same hover text as the metric's row in the report table
            String text = getTooltipText(check.title());
            // A tooltip is only installed when the glossary has a description for the metric,
            // because getTooltipText returns an empty string otherwise.
            if (!text.isEmpty()) Tooltip.install(card, createTooltip(text));
            statCards.getChildren().add(card);
        }
    }

    /** Metric name cell with an info badge; hovering it explains the metric. */
    private Node buildMetricLabel(String title) {
        Label nameLabel = new Label(title);
        nameLabel.setMinWidth(Region.USE_PREF_SIZE);
        String tooltipText = getTooltipText(title);
        // Metrics without a description get a plain label and no ⓘ badge, so the badge always
        // means that hover help exists.
        if (tooltipText.isEmpty()) return nameLabel;

        Label badge = new Label("\u24D8");
        badge.getStyleClass().add("text-muted");
        HBox cell = new HBox(5, nameLabel, badge);
        cell.setAlignment(Pos.CENTER_LEFT);
        // The tooltip is installed on the whole cell, so it appears whether the pointer is over
        // the name or over the badge.
        Tooltip.install(cell, createTooltip(tooltipText));
        return cell;
    }

    /**
     * Expandable "what do these checks mean?" panel: explanation and
     * good/warning bands for every check.
     */
    private Node buildInterpretationPane() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(10, 12, 12, 12));

        // Checks without a description are skipped. If none of the checks has one, the panel is
        // still added, just empty.
        for (CheckResult check : qualityReport.checks) {
            String description = getMetricDescription(check.title());
            if (description.isEmpty()) continue;

            Label name = new Label(check.title());
            name.setStyle("-fx-font-weight: bold;");
            Label explanation = new Label(description);
            explanation.getStyleClass().add("text-muted");
            explanation.setWrapText(true);

            VBox block = new VBox(2, name, explanation);
            String bands = getMetricBands(check.title());
            if (!bands.isEmpty()) {
                Label bandLine = new Label("Bands \u2014 " + bands);
                bandLine.getStyleClass().add("metric-label");
                bandLine.setWrapText(true);
                block.getChildren().add(bandLine);
            }
            content.getChildren().add(block);
        }

        TitledPane pane = new TitledPane("What do these checks mean?", content);
        // The panel starts collapsed so that the table and the verdict stay in view.
        pane.setExpanded(false);
        pane.getStyleClass().add("style-pane");
        return pane;
    }

    /** Maps a check title to its {@link MetricGlossary} key. */
    private static String toMetricKey(String title) {
        // The titles have to match the CheckResult titles exactly, including case. Any other title
        // maps to null, and that null is passed on to the glossary and threshold lookups. Callers
        // call isEmpty() on what those lookups return, so they rely on getting a non-null string
        // back.
        return switch (title) {
            case "Samples" -> "samples";
            case "Features" -> "features";
            case "Missing Values" -> "missing-values";
            case "Duplicates" -> "duplicates";
            case "Constant Variables" -> "constant-variables";
            case "Outliers (Robust)" -> "outliers-robust";
            case "Class Balance" -> "class-balance";
            case "Target Distribution" -> "target-distribution";
            default -> null;
        };
    }

    private static String getMetricDescription(String title) {
        return MetricGlossary.describeMetric(toMetricKey(title));
    }

    private static String getMetricBands(String title) {
        return ThresholdGuide.describeThreshold(toMetricKey(title));
    }

    /** Full hover text: explanation plus the good/warning bands. */
    private static String getTooltipText(String title) {
        String description = getMetricDescription(title);
        if (description.isEmpty()) return "";
        String bands = getMetricBands(title);
        return bands.isEmpty() ? description : description + "\n\nBands \u2014 " + bands;
    }

    private static Tooltip createTooltip(String text) {
        Tooltip tooltip = new Tooltip(text);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(380);
        // The 200 ms delay and 60 s duration replace the JavaFX defaults of about one second and
        // five seconds, so the long explanations appear quickly and stay up long enough to be
        // read.
        tooltip.setShowDelay(Duration.millis(200));
        tooltip.setShowDuration(Duration.seconds(60));
        return tooltip;
    }

    /**
     * A linear scan that returns the first check whose title equals the given one. It returns null
     * when no report is loaded or no title matches.
     */
    private CheckResult findMetric(String title) {
        if (qualityReport == null) return null;
        for (CheckResult check : qualityReport.checks) {
            if (check.title().equals(title)) {
                return check;
            }
        }
        return null;
    }

    private Node buildWarningItem(QualityFinding finding) {
        Label bullet = new Label(TrafficLightChips.symbol(finding.light()));
        bullet.getStyleClass().add(TrafficLightChips.dotStyleClass(finding.light()));
        bullet.setMinWidth(Region.USE_PREF_SIZE);

        Label title = new Label(finding.title());
        title.setStyle("-fx-font-weight: bold;");

        Label message = new Label(finding.message());
        message.getStyleClass().add("text-muted");
        message.setWrapText(true);

        VBox content = new VBox(2, title, message);
        // Letting the text column grow makes the message take the rest of the width and wrap,
        // while the bullet keeps its own size.
        HBox.setHgrow(content, Priority.ALWAYS);

        HBox item = new HBox(10, bullet, content);
        item.getStyleClass().add("warning-item");
        item.setAlignment(Pos.TOP_LEFT);
        return item;
    }

    private Label createHeaderLabel(String text) {
        Label label = new Label(text);
        // Headers keep their full width and never shrink to an ellipsis when the table gets
        // narrow.
        label.setMinWidth(Region.USE_PREF_SIZE);
        label.getStyleClass().add("metric-label");
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }
}
