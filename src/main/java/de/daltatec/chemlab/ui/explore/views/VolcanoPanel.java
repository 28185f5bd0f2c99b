/*
 * Builds a JavaFX volcano-plot panel that compares two class groups of the model's dataset, draws
 * each feature as a clickable point, shows the clicked feature's distribution across every class,
 * and writes the flagged features to CSV. Dataset changes run refreshGroups, which fills the two
 * group combos; combo changes run recomputeResult, which stores a fresh VolcanoAnalysis result and
 * then calls drawVolcano. Threshold, FDR, label and style changes only call drawVolcano again, so
 * they reuse the stored result instead of re-running the analysis. Clicking a point records its
 * feature index and rebuilds the distribution plot. Export reads the significance flags that the
 * last drawVolcano call set on the stored result.
 */
package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.export.Table;
import de.daltatec.chemlab.export.TableExporter;
import de.daltatec.chemlab.engine.VolcanoAnalysis;
import de.daltatec.chemlab.ui.plot.ColorPalettes;
import de.daltatec.chemlab.ui.plot.DistributionPlot;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyle;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.StyleControls;

import java.io.File;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;

import app.pca.DemoDialog;

/**
 * Exploratory analysis panel: interactive <em>volcano plot</em>.
 *
 * <p>Lets the user pick two class groups, select significance and effect-size
 * thresholds (and choose raw-p vs FDR-adjusted testing), plots {@code −log10(p)}
 * against the fold change, colouring variables by significance. The panel can
 * optionally also host the style form, shows the distribution of a clicked
 * feature, and exports the significant variables to CSV.
 */
public final class VolcanoPanel {

    private final PlotModel plotModel;
    private final VBox root = new VBox(12);
    private final VBox plotContainer = new VBox();
    /** Only exists when the style form is shown. */
    private final PlotInspectorPane inspector;

    private ComboBox<String> groupACombo;
    private ComboBox<String> groupBCombo;
    private Spinner<Double> thresholdSpinner;   // p (or q) cutoff, default 0.05
    private Spinner<Double> foldChangeSpinner;  // |logFC| cutoff
    private CheckBox fdrCheck;
    private CheckBox labelSignificantCheck;
    private Button exportButton;
    private ComboBox<String> plotTypeCombo;
    private CheckBox showPointsCheck;
    private CheckBox showMeanCheck;

    /** Container for the clicked-feature distribution plot. */
    private final VBox distributionBox = new VBox(8);

    /** Index of the feature whose distribution is shown, or -1. */
    private int selectedFeature = -1;

    /**
     * Analysis for the current group pair. It is null when there are fewer than two classes, when
     * a group is unset or both groups are equal, or when analyze threw; drawVolcano and export
     * stop early in that case.
     */
    private VolcanoAnalysis.VolcanoResult result;

    /**
     * The inspector is created before buildControls because the layout branches on whether it
     * exists. The listeners are registered last, after buildControls has already filled the groups
     * once.
     */
    public VolcanoPanel(PlotModel plotModel, boolean showStyleForm) {
        this.plotModel = plotModel;
        this.inspector = showStyleForm
                ? PlotInspectorPane.forInspector(plotModel, "volcano", null,
                        StyleControls.defaultSections(false), null).limitHeight()
                : null;
        buildControls();
        plotModel.addDataListener(this::refreshGroups);
        plotModel.getStyle().addListener(this::drawVolcano);
    }

    /* ---- UI ---------------------------------------------------------------- */

    public Node getNode() {
        return root;
    }

    private void buildControls() {
        groupACombo = new ComboBox<>();
        groupBCombo = new ComboBox<>();
        groupACombo.valueProperty().addListener((obs, a, b) -> recomputeResult());
        groupBCombo.valueProperty().addListener((obs, a, b) -> recomputeResult());

        // Cutoff range is 0.0001 to 1.0, default 0.05, step 0.01; the nonzero minimum keeps -log10
        // of the cutoff finite.
        thresholdSpinner = new Spinner<>(new SpinnerValueFactory.DoubleSpinnerValueFactory(
                0.0001, 1.0, 0.05, 0.01));
        thresholdSpinner.setEditable(true);
        thresholdSpinner.setPrefWidth(110);
        thresholdSpinner.valueProperty().addListener((o, a, b) -> drawVolcano());

        // Fold-change cutoff runs from 0 to 8 with step 0.25; drawVolcano draws it at both plus
        // and minus the value.
        foldChangeSpinner = new Spinner<>(new SpinnerValueFactory.DoubleSpinnerValueFactory(
                0.0, 8.0, 1.0, 0.25));
        foldChangeSpinner.setEditable(true);
        foldChangeSpinner.setPrefWidth(110);
        foldChangeSpinner.valueProperty().addListener((o, a, b) -> drawVolcano());

        fdrCheck = new CheckBox("Use FDR (BH) q-values");
        fdrCheck.setSelected(true);
        fdrCheck.selectedProperty().addListener((o, a, b) -> drawVolcano());

        labelSignificantCheck = new CheckBox("Label significant");
        labelSignificantCheck.selectedProperty().addListener((o, a, b) -> drawVolcano());

        exportButton = new Button("Export significant…");
        exportButton.getStyleClass().add("btn-ghost");
        exportButton.setOnAction(e -> exportSignificant());
        // When isDemo() is true the button starts disabled, and exportSignificant also checks
        // showDemoNotice() before doing anything.
        if (DemoDialog.isDemo()) {
            exportButton.setDisable(true);
        }

        HBox row1 = new HBox(12,
                labeledField("Group A", groupACombo),
                labeledField("Group B", groupBCombo),
                labeledField("p / q ≤", thresholdSpinner),
                labeledField("|log2 FC| ≥", foldChangeSpinner),
                fdrCheck,
                labelSignificantCheck,
                exportButton);
        row1.setPadding(new Insets(2));

        // --- second row: distribution plot of a clicked feature -------------
        plotTypeCombo = new ComboBox<>();
        plotTypeCombo.getItems().setAll("Violin", "Box", "Box + Violin", "Histogram", "Density");
        plotTypeCombo.setValue("Violin");
        plotTypeCombo.setTooltip(new Tooltip(
                "How to display the clicked feature's distribution across classes"));
        plotTypeCombo.valueProperty().addListener((o, a, b) -> updateDistribution());

        showPointsCheck = new CheckBox("Show points");
        showPointsCheck.setSelected(true);
        showPointsCheck.selectedProperty().addListener((o, a, b) -> updateDistribution());

        showMeanCheck = new CheckBox("Show mean");
        showMeanCheck.selectedProperty().addListener((o, a, b) -> updateDistribution());

        Label hint = new Label("Left-click a point in the volcano plot to inspect that feature →");
        hint.getStyleClass().add("field-label");
        HBox row2 = new HBox(12, hint,
                labeledField("Plot type", plotTypeCombo),
                showPointsCheck,
                showMeanCheck);
        row2.setPadding(new Insets(2));
        row2.setAlignment(Pos.CENTER_LEFT);

        distributionBox.getChildren().setAll(
                mutedLabel("Left-click a feature (point) in the volcano plot to see its distribution across classes."));
        distributionBox.setMinHeight(60);

        VBox.setVgrow(plotContainer, Priority.ALWAYS);
        plotContainer.setMinHeight(440);
        // Without an inspector, a standalone style pane goes between the controls and the plot.
        // With an inspector, the plot container is handed to it and the inspector node takes the
        // plot's place in the layout.
        if (inspector == null) {
            root.getChildren().addAll(
                    row1,
                    StyleControls.buildStylePane(plotModel.getStyle(), false, "volcano"),
                    plotContainer,
                    row2,
                    distributionBox);
        } else {
            inspector.setPlots(plotContainer);
            root.getChildren().addAll(row1, inspector.getNode(), row2, distributionBox);
        }
        // Fills the combos once during construction; later dataset changes reach refreshGroups
        // through the data listener.
        refreshGroups();
    }

    /** Called when a point in the volcano plot is clicked — updates the distribution below. */
    private void selectFeature(int featureIndex) {
        this.selectedFeature = featureIndex;
        updateDistribution();
    }

    /** Renders a distribution plot for the currently selected feature across all classes. */
    private void updateDistribution() {
        // With no feature clicked yet, the placeholder label set in buildControls stays in place.
        if (selectedFeature < 0) return;
        de.daltatec.chemlab.core.Dataset ds = plotModel.getDataset();
        // A stored index that is out of range for the current dataset, for example after loading a
        // smaller one, leaves the previous display unchanged.
        if (ds == null || selectedFeature >= ds.featureCount()) return;
        if (ds.getLabels() == null || ds.classCount() < 1) {
            distributionBox.getChildren().setAll(
                    mutedLabel("No class labels are available — a grouped distribution plot cannot be generated."));
            return;
        }
        String featureName = ds.getFeatureNames()[selectedFeature];
        double[][] values = ds.getValues();
        String[] labels = ds.getLabels();

        // Build class -> values map
        java.util.LinkedHashMap<String, java.util.List<Double>> buckets = new java.util.LinkedHashMap<>();
        // Buckets are keyed by distinctLabels in that order, so groups appear in class order. A
        // sample whose label has no bucket gets a null list and is skipped.
        for (String cls : ds.distinctLabels()) buckets.put(cls, new java.util.ArrayList<>());
        for (int s = 0; s < values.length; s++) {
            var list = buckets.get(labels[s]);
            if (list != null) list.add(values[s][selectedFeature]);
        }
        // Each bucket is unboxed into a primitive array for the plot call, keeping the insertion
        // order of the LinkedHashMap.
        java.util.LinkedHashMap<String, double[]> groups = new java.util.LinkedHashMap<>();
        for (var e : buckets.entrySet()) {
            double[] arr = new double[e.getValue().size()];
            for (int i = 0; i < arr.length; i++) arr[i] = e.getValue().get(i);
            groups.put(e.getKey(), arr);
        }

        // Any combo value not listed here, including "Violin", falls back to a violin plot.
        DistributionPlot.Type type = switch (plotTypeCombo.getValue()) {
            case "Box" -> DistributionPlot.Type.BOX;
            case "Box + Violin" -> DistributionPlot.Type.BOX_VIOLIN;
            case "Histogram" -> DistributionPlot.Type.HISTOGRAM;
            case "Density" -> DistributionPlot.Type.DENSITY;
            default -> DistributionPlot.Type.VIOLIN;
        };
        // The whole class list is passed along with the grouped values, and the new card replaces
        // whatever the distribution box showed before.
        Node card = DistributionPlot.createPlotCard(featureName, groups, type,
                plotModel.getStyle(), showPointsCheck.isSelected(), showMeanCheck.isSelected(),
                plotModel.getDataset().distinctLabels());
        distributionBox.getChildren().setAll(card);
    }

    /** Populates the group combos from the dataset's classes. */
    private void refreshGroups() {
        Dataset ds = plotModel.getDataset();
        // Fewer than two classes makes a comparison impossible, so both combos are emptied and the
        // result is cleared, which makes later redraws and exports stop early.
        if (ds == null || ds.getLabels() == null || ds.classCount() < 2) {
            groupACombo.getItems().clear();
            groupBCombo.getItems().clear();
            setPlot(mutedLabel("The volcano plot needs at least two classes. "
                    + "Import labelled data to use it."));
            result = null;
            return;
        }
        java.util.List<String> classes = ds.distinctLabels();
        groupACombo.getItems().setAll(classes);
        groupBCombo.getItems().setAll(classes);
        // The first two classes become the default pair, for example A = classes[0] and B =
        // classes[1].
        groupACombo.setValue(classes.get(0));
        groupBCombo.setValue(classes.get(1));
        // Setting the combo values already fires recomputeResult through their listeners, but only
        // if a value actually changed; this explicit call covers the case where both values stayed
        // the same.
        recomputeResult();
    }

    /** Recomputes the analysis whenever the compared groups change. */
    private void recomputeResult() {
        Dataset ds = plotModel.getDataset();
        // A missing dataset, an unset combo or the same class in both combos all clear the result
        // and show the hint instead of a plot.
        if (ds == null || groupACombo.getValue() == null || groupBCombo.getValue() == null
                || groupACombo.getValue().equals(groupBCombo.getValue())) {
            result = null;
            setPlot(mutedLabel("Choose two distinct groups to compare."));
            return;
        }
        try {
            result = VolcanoAnalysis.analyze(ds, groupACombo.getValue(), groupBCombo.getValue());
        } catch (IllegalArgumentException ex) {
            result = null;
            setPlot(mutedLabel(ex.getMessage()));
            return;
        }
        drawVolcano();
    }

    /* ---- rendering --------------------------------------------------------- */

    private void drawVolcano() {
        // Every redraw path goes through this method, so a null result makes threshold or style
        // changes do nothing until a valid pair is chosen.
        if (result == null) return;
        double pCutoff = thresholdSpinner.getValue();
        double fcCutoff = foldChangeSpinner.getValue();
        boolean useFdr = fdrCheck.isSelected();
        // Significance flags are set on the stored result here with the current cutoffs, before
        // the loop reads fs.significant; export relies on these same flags.
        VolcanoAnalysis.markSignificant(result, pCutoff, fcCutoff, useFdr);
        PlotStyle style = plotModel.getStyle();

        // If the analysis note mentions "difference", the x axis is labelled as a mean difference
        // instead of a log2 fold change; a style-defined label still takes precedence.
        String fcLabel = result.note != null && result.note.contains("difference")
                ? "Mean difference (B − A)" : "log2 fold change (B / A)";
        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel(PlotStyler.getXLabelOr(style, "volcano", fcLabel));
        yAxis.setLabel(PlotStyler.getYLabelOr(style, "volcano", "−log10 p"));
        xAxis.setForceZeroInRange(false);

        ScatterChart<Number, Number> chart = new ScatterChart<>(xAxis, yAxis);
        chart.setTitle(PlotStyler.getTitleOr(style, "volcano",
                "Volcano — " + result.groupB + " vs " + result.groupA));
        chart.setAnimated(false);
        chart.setLegendVisible(false);

        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        int significant = 0;
        for (VolcanoAnalysis.FeatureStats fs : result.features) {
            XYChart.Data<Number, Number> pt =
                    new XYChart.Data<>(fs.foldChange, fs.negLog10P);
            // Radius is the style size divided by 2.5, but at least 2.5 pixels: size 10 gives 4,
            // while size 5 or smaller gives 2.5.
            Circle dot = new Circle(Math.max(2.5, plotModel.getStyle().getSize() / 2.5));
            // Significant points with a fold change of 0 or more get the up colour, negative ones
            // get the down colour, and the rest get the grey "not significant" colour. All of them
            // use the style opacity as their alpha.
            Color base = fs.significant
                    ? (fs.foldChange >= 0 ? Color.web("#DC2626") : Color.web("#2563EB"))
                    : Color.web("#94A3B8");
            dot.setFill(base.deriveColor(0, 1, 1, plotModel.getStyle().getOpacity()));
            // Locale.US makes the tooltip numbers use a decimal point whatever the default locale
            // is; %.3g prints, for example, 0.0001234 as 1.23e-04.
            Tooltip.install(dot, new Tooltip(fs.name + String.format(Locale.US,
                    "\nlog2 FC = %.3f\np = %.3g\nq = %.3g", fs.foldChange, fs.pValue, fs.qValue)
                    + "\n(click to inspect this feature's distribution)"));
            // The click handler keeps the feature's own index from the analysis, not its position
            // in the series, so selectFeature can look up the dataset column.
            final int featureIdx = fs.index;
            dot.setCursor(javafx.scene.Cursor.HAND);
            dot.setOnMouseClicked(e -> selectFeature(featureIdx));
            // With labelling on, the dot and its name form one Group used as the point's node,
            // with the label shifted 6 pixels right of the dot.
            if (labelSignificantCheck.isSelected() && fs.significant) {
                Label lbl = new Label(fs.name);
                lbl.setStyle("-fx-font-size: 9px;");
                lbl.setTranslateX(6);
                pt.setNode(new javafx.scene.Group(dot, lbl));
            } else {
                pt.setNode(dot);
            }
            series.getData().add(pt);
            if (fs.significant) significant++;
        }
        chart.getData().add(series);
        PlotStyler.applyStyle(chart, plotModel.getStyle());

        PlotPane pane = new PlotPane(chart);

        // The legend is built only when the style asks for it and is placed on the side the style
        // names.
        if (plotModel.getStyle().isShowLegend()) {
            pane.setSideNode(buildLegend(), plotModel.getStyle().getLegendSide());
        }

        final int significantCount = significant;
        // Guide lines are overlay shapes in pixel coordinates, so they are cleared and recomputed
        // from axis bounds on every redraw. Nothing is drawn until the pane reports that the plot
        // is ready.
        Runnable drawGuideLines = () -> {
            pane.getOverlay().getChildren().clear();
            if (!pane.isPlotReady()) return;
            double yMax = yAxis.getUpperBound();
            // Vertical fold-change cut-offs (|FC|)
            drawThresholdLine(pane, fcCutoff, yAxis);
            drawThresholdLine(pane, -fcCutoff, yAxis);
            // Horizontal p guideline
            double yP = -Math.log10(Math.max(pCutoff, 1e-300));
            Point2D a = pane.dataToLocal(xAxis.getLowerBound(), yP);
            Point2D b = pane.dataToLocal(xAxis.getUpperBound(), yP);
            Line hline = new Line(a.getX(), a.getY(), b.getX(), b.getY());
            styleLine(hline);
            pane.getOverlay().getChildren().add(hline);
        };
        // The pane's redraw task and both axis scale listeners run the same lambda, so the lines
        // follow layout changes and rescaling.
        pane.addRedrawTask(drawGuideLines);
        xAxis.scaleProperty().addListener((o, a, b) -> drawGuideLines.run());
        yAxis.scaleProperty().addListener((o, a, b) -> drawGuideLines.run());

        VBox.setVgrow(pane.getNode(), Priority.ALWAYS);
        // Summary reports the number of flagged features, the total count, whether q or p was
        // tested, and the two cutoffs, followed by any analysis note.
        Label summary = new Label(String.format(
                "%d of %d variables significant at %s ≤ %.3g and |log2 FC| ≥ %.2f.%s",
                significantCount, result.features.size(),
                useFdr ? "q" : "p", pCutoff, fcCutoff,
                result.note != null ? "  " + result.note : ""));
        summary.getStyleClass().add("text-muted");
        summary.setWrapText(true);

        VBox content = new VBox(6, pane.getNode(), summary);
        VBox.setVgrow(pane.getNode(), Priority.ALWAYS);
        setPlot(content);
    }

    /** Shows the plot or a message, keeping the style inspector mounted. */
    private void setPlot(Node content) {
        plotContainer.getChildren().setAll(content);
        if (inspector != null) {
            inspector.setPlots(plotContainer);
        }
    }

    private Node buildLegend() {
        // A left or right legend stacks items vertically; a top or bottom legend lays them out in
        // a row.
        boolean vertical = plotModel.getStyle().getLegendSide() == Side.LEFT
                || plotModel.getStyle().getLegendSide() == Side.RIGHT;
        Pane legend = vertical ? new VBox(6) : new HBox(14);
        legend.setStyle("-fx-padding: 6 10 6 10;");
        legend.getChildren().addAll(
                createLegendItem("Up in " + result.groupB, Color.web("#DC2626")),
                createLegendItem("Down in " + result.groupB, Color.web("#2563EB")),
                createLegendItem("Not significant", Color.web("#94A3B8")));
        return legend;
    }

    private Node createLegendItem(String name, Color color) {
        // Legend symbols use a 5-pixel minimum radius, larger than the 2.5-pixel minimum for plot
        // points, so they stay readable at small style sizes.
        Circle symbol = new Circle(Math.max(5, plotModel.getStyle().getSize() / 2.5));
        symbol.setFill(color.deriveColor(0, 1, 1, plotModel.getStyle().getOpacity()));
        Label text = new Label(name);
        text.setStyle("-fx-font-size: " + plotModel.getStyle().getLegendFontSize() + "px; "
                + "-fx-text-fill: " + ColorPalettes.toHexString(
                plotModel.getStyle().getTextColor()) + ";");
        HBox item = new HBox(6, symbol, text);
        item.setAlignment(Pos.CENTER_LEFT);
        return item;
    }

    /**
     * Maps the x threshold at the y axis's upper and lower bounds into overlay pixels, giving a
     * line over the full plot height. A fold-change cutoff of 0 makes both calls draw at x = 0.
     */
    private void drawThresholdLine(PlotPane pane, double threshold, NumberAxis yAxis) {
        double yTop = yAxis.getUpperBound();
        Point2D top = pane.dataToLocal(threshold, yTop);
        // Bottom of the y axis: use the axis lower bound.
        Point2D bottom = pane.dataToLocal(threshold, yAxis.getLowerBound());
        Line line = new Line(top.getX(), top.getY(), bottom.getX(), bottom.getY());
        styleLine(line);
        pane.getOverlay().getChildren().add(line);
    }

    private void styleLine(Line line) {
        // Vertical and horizontal guides share this grey dashed stroke: 6-pixel dashes with
        // 5-pixel gaps.
        line.setStroke(Color.web("#64748B"));
        line.setStrokeWidth(1.1);
        line.getStrokeDashArray().addAll(6.0, 5.0);
    }

    /* ---- export ------------------------------------------------------------ */

    private void exportSignificant() {
        // A true return from the demo notice ends the export before any dialog opens.
        if (DemoDialog.showDemoNotice()) return;
        if (result == null) {
            showInfo("Nothing to export.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export significant variables");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        chooser.setInitialFileName("volcano_significant.csv");
        // Before the panel is attached to a scene there is no window, so the save dialog is shown
        // without an owner.
        var owner = root.getScene() == null ? null : root.getScene().getWindow();
        File file = chooser.showSaveDialog(owner);
        if (file == null) return;

        // Only features flagged by the most recent drawVolcano call are written, one row each,
        // with both means alongside the statistics.
        Table table = new Table("Significant",
                new String[]{"Feature", "log2FoldChange", "pValue", "qValue", "MeanA", "MeanB"});
        int n = 0;
        for (VolcanoAnalysis.FeatureStats fs : result.features) {
            if (fs.significant) {
                table.addRow(fs.name, fs.foldChange, fs.pValue, fs.qValue, fs.meanA, fs.meanB);
                n++;
            }
        }
        // Any exception from writing is caught and reported in the info dialog, so a failed export
        // does not propagate to the button handler.
        try {
            TableExporter.writeCsv(file, table);
            showInfo("Exported " + n + " significant variables to " + file.getName());
        } catch (Exception ex) {
            showInfo("Export failed: " + ex.getMessage());
        }
    }

    /* ---- small helpers ----------------------------------------------------- */

    private VBox labeledField(String label, Node field) {
        Label head = new Label(label);
        head.getStyleClass().add("field-label");
        return new VBox(2, head, field);
    }

    private Label mutedLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        return label;
    }

    private void showInfo(String msg) {
        // The dialog has no header and showAndWait blocks until it is closed, so each message must
        // be dismissed before the user continues.
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.setHeaderText(null);
        a.setContentText(msg);
        a.showAndWait();
    }
}
