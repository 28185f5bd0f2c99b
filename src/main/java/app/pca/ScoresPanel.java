/*
 * Draws PCA sample scores from a shared PcaModel as a 1D strip, a 2D scatter or a 3D scatter, with
 * axis pickers, style controls and optional per-class confidence ellipses. Data changes in the
 * model go to refreshAxes, which repopulates the component pickers from the current component
 * count and then redraws. Style changes and every control change go straight to refreshScores.
 * Each redraw resets the previous PlotPane and reads the model's effective result at the rows in
 * getSampleIndices. Only those rows are plotted, and tooltips map each plotted point back to its
 * original row.
 */
package app.pca;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.ui.plot.ClassStyleEditor;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyle;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.Scatter3D;
import de.daltatec.chemlab.ui.plot.ScatterPlotFactory;
import de.daltatec.chemlab.ui.plot.StyleControls;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/** PCA scores plot: 1D/2D/3D scatter of the samples in PC space, with optional
 *  per-class confidence ellipses and per-sample descriptions. */
public final class ScoresPanel {
    private final PcaModel model;
    private final VBox root = new VBox(12);

    /**
     * Only this holder's children are replaced on each redraw; the controls above it are built
     * once.
     */
    private final VBox scoresHolder = new VBox();

    private ComboBox<String> plotType;
    private ComboBox<Integer> xPc;
    private ComboBox<Integer> yPc;
    private ComboBox<Integer> zPc;
    private CheckBox ellipseToggle;
    private ComboBox<String> confidenceLevel;

    /** PlotPane for cleanup tracking across redraws. */
    private PlotPane currentPlot;

    /**
     * Refreshed at the start of every redraw so class styling tracks the current dataset.
     */
    private ClassStyleEditor classStyleEditor;

    public ScoresPanel(PcaModel model) {
        this.model = model;
        buildControls();
        // Listeners are registered after buildControls, because both callbacks read the combo
        // boxes it creates.
        model.addDataListener(this::refreshAxes);
        model.getStyle().addListener(this::refreshScores);
    }

    public Node getNode() { return root; }

    private void buildControls() {
        plotType = new ComboBox<>();
        plotType.getItems().setAll("1D", "2D", "3D");
        plotType.setValue("2D");
        // Switching plot type first updates which pickers are enabled, then redraws with the new
        // type.
        plotType.valueProperty().addListener((o, oldV, newV) -> {
            updateEnablement();
            refreshScores();
        });

        xPc = newPcComboBox();
        yPc = newPcComboBox();
        zPc = newPcComboBox();
        // Rebuilding an axis list empties its value first; that transient null is no axis to draw.
        xPc.valueProperty().addListener((o, a, b) -> { if (b != null) refreshScores(); });
        yPc.valueProperty().addListener((o, a, b) -> { if (b != null) refreshScores(); });
        zPc.valueProperty().addListener((o, a, b) -> { if (b != null) refreshScores(); });

        ellipseToggle = new CheckBox("Confidence ellipses");
        // Toggling ellipses also enables or disables the level picker before redrawing.
        ellipseToggle.selectedProperty().addListener((o, a, b) -> {
            updateEnablement();
            refreshScores();
        });

        confidenceLevel = new ComboBox<>();
        confidenceLevel.getItems().setAll("90%", "95%", "99%");
        confidenceLevel.setValue("95%");
        confidenceLevel.valueProperty().addListener((o, a, b) -> refreshScores());

        HBox controls = new HBox(14,
            labelled("Plot", plotType),
            labelled("X: PC", xPc),
            labelled("Y: PC", yPc),
            labelled("Z: PC", zPc),
            ellipseToggle,
            labelled("Level", confidenceLevel));
        controls.setPadding(new Insets(2));

        // The holder takes all spare vertical space in the root.
        VBox.setVgrow(scoresHolder, Priority.ALWAYS);
        // Minimum height for the plot area.
        scoresHolder.setMinHeight(420);

        // The editor must exist before refreshAxes runs below, because refreshScores calls
        // classStyleEditor.refresh() first.
        classStyleEditor = new ClassStyleEditor(model);
        root.getChildren().addAll(controls,
            StyleControls.buildStylePane(model.getStyle(), true, "scores"),
            classStyleEditor.getNode(),
            scoresHolder);
        // The initial refresh fills the axis pickers and draws either the placeholder or the
        // current result.
        refreshAxes();
    }

    private ComboBox<Integer> newPcComboBox() {
        ComboBox<Integer> combo = new ComboBox<>();
        combo.setPrefWidth(80);
        return combo;
    }

    private void refreshAxes() {
        int max = model.getComponentCount();
        setupAxis(xPc, max, 1);
        setupAxis(yPc, max, 2);
        setupAxis(zPc, max, 3);
        updateEnablement();
        refreshScores();
    }

    private void setupAxis(ComboBox<Integer> combo, int max, int preferred) {
        combo.getItems().clear();
        for (int i = 1; i <= max; i++) combo.getItems().add(i);
        // The preferred PC is capped at the component count, so with two components the Z picker
        // shows PC2. Math.max(1, max) keeps the value at 1 or more.
        combo.setValue(Math.min(preferred, Math.max(1, max)));
    }

    private void updateEnablement() {
        String type = plotType.getValue();
        // 1D uses only X and only 3D uses Z. The level picker is active only in 2D with ellipses
        // switched on.
        yPc.setDisable("1D".equals(type));
        zPc.setDisable(!"3D".equals(type));
        boolean allow2D = "2D".equals(type);
        // Ellipses are a 2D-only diagnostic
        ellipseToggle.setDisable(!allow2D);
        confidenceLevel.setDisable(!allow2D || !ellipseToggle.isSelected());
    }

    private void refreshScores() {
        classStyleEditor.refresh();
        // The previous pane is reset, and the field is cleared, so a redraw that builds no
        // PlotPane leaves nothing stale to reset next time.
        if (currentPlot != null) {
            currentPlot.reset();
            currentPlot = null;
        }

        // Without a result the holder shows a hint and no plot is built.
        if (!model.hasResult()) {
            scoresHolder.getChildren().setAll(
                mutedLabel("Compute PCA to see the scores plot."));
            return;
        }

        VBox content = new VBox(8);
        VBox.setVgrow(content, Priority.ALWAYS);

        // When the model reports subsampling, a notice about the shown subset is placed above the
        // plot.
        if (model.isSubsampled()) {
            content.getChildren().add(subsampleNotice());
        }

        Node plotNode;
        // Any value other than "1D" or "3D", including "2D", builds the 2D scatter.
        switch (plotType.getValue()) {
            case "1D" -> plotNode = make1DPlot();
            case "3D" -> plotNode = make3DPlot();
            default -> plotNode = make2DPlot();
        }
        VBox.setVgrow(plotNode, Priority.ALWAYS);
        content.getChildren().add(plotNode);

        scoresHolder.getChildren().setAll(content);
    }

    private Node make2DPlot() {
        // Pickers hold 1-based PC numbers while score columns are 0-based, so PC2 reads column 1.
        int xIndex = xPc.getValue() - 1;
        int yIndex = yPc.getValue() - 1;
        // Chart row i is original sample originalIndices[i]. The tooltip lambda uses this mapping,
        // so descriptions name the real row.
        int[] originalIndices = model.getSampleIndices();

        ScatterPlotFactory.PlotData plotData =
            buildPlotData(originalIndices, xIndex, yIndex);

        PlotStyle s = model.getStyle();
        PlotPane pane = ScatterPlotFactory.createScatterChart(
            model,
            PlotStyler.getTitleOr(s, "scores", "PCA Scores"),
            PlotStyler.getXLabelOr(s, "scores", axisLabel("PC", xIndex)),
            PlotStyler.getYLabelOr(s, "scores", axisLabel("PC", yIndex)),
            plotData,
            row -> describeSample(originalIndices[row], xIndex, yIndex));
        currentPlot = pane;
        VBox.setVgrow(pane.getNode(), Priority.ALWAYS);

        // Ellipses need the toggle on, class labels present and at most 24 classes.
        if (ellipseToggle.isSelected() && hasLabels() &&
                model.getDataset().classCount() <= 24) {
            drawEllipses(pane, xIndex, yIndex);
        }

        return pane.getNode();
    }

    /** Draws per-class confidence ellipses in the chart overlay. */
    private void drawEllipses(PlotPane pane, int xIndex, int yIndex) {
        Dataset dataset = model.getDataset();
        Projector result = model.getEffectiveResult();
        double confidence = confidenceFraction();
        java.util.List<String> labels = dataset.distinctLabels();

        // The task clears the overlay and rebuilds it on every pane redraw, because ellipse pixels
        // come from dataToLocal and depend on the current axes. Dataset, result, labels and
        // confidence are captured when the plot is built; a level change triggers refreshScores,
        // which builds a new pane.
        pane.addRedrawTask(() -> {
            pane.getOverlay().getChildren().clear();
            // A pane that is not ready is left with an empty overlay.
            if (!pane.isPlotReady()) return;
            for (int c = 0; c < labels.size(); c++) {
                String label = labels.get(c);
                java.util.List<double[]> pts = new java.util.ArrayList<>();
                String[] all = dataset.getLabels();
                // This loops over every row of result.scores, not only sampleIndices. An ellipse
                // therefore uses all rows with this label, including those hidden by subsampling.
                for (int i = 0; i < result.scores.length; i++) {
                    if (all != null && label.equals(all[i])) {
                        pts.add(new double[]{
                            result.scores[i][xIndex], result.scores[i][yIndex]});
                    }
                }
                // Each class needs at least three points before fitting. A fit returning null
                // skips only that class.
                if (pts.size() < 3) continue;
                de.daltatec.chemlab.engine.Ellipse.Parameters ellipse =
                    de.daltatec.chemlab.engine.Ellipse.fitEllipse(
                        pts.toArray(new double[0][]), confidence);
                if (ellipse == null) continue;
                // The ellipse is sampled at 72 points, then each point is converted to overlay
                // pixel coordinates.
                double[][] ring = de.daltatec.chemlab.engine.Ellipse.toPoints(ellipse, 72);
                javafx.scene.shape.Polyline poly = new javafx.scene.shape.Polyline();
                for (double[] p : ring) {
                    Point2D pix = pane.dataToLocal(p[0], p[1]);
                    poly.getPoints().addAll(pix.getX(), pix.getY());
                }
                // Colour follows the class's position in distinctLabels, with a 1.6 px outline
                // over a fill at 6% opacity.
                Color colour = de.daltatec.chemlab.ui.plot.ColorPalettes.colorAt(c);
                poly.setStroke(colour);
                poly.setStrokeWidth(1.6);
                poly.setFill(colour.deriveColor(0, 1, 1, 0.06));
                pane.getOverlay().getChildren().add(poly);
            }
        });
    }

    private Node make1DPlot() {
        Projector result = model.getEffectiveResult();
        int xIndex = xPc.getValue() - 1;
        int[] originalIndices = model.getSampleIndices();

        ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();
        data.xValues = new double[originalIndices.length];
        data.yValues = new double[originalIndices.length];
        data.rowIds = originalIndices.clone();
        data.groups = hasLabels() ? new String[originalIndices.length] : null;

        for (int i = 0; i < originalIndices.length; i++) {
            // The horizontal axis is plot order, from 1 to the number of plotted rows, not the
            // original row number. The vertical axis holds the chosen PC's score.
            data.xValues[i] = i + 1;
            data.yValues[i] = result.scores[originalIndices[i]][xIndex];
            if (data.groups != null) {
                data.groups[i] = model.getDataset().getLabels()[originalIndices[i]];
            }
        }

        PlotStyle s = model.getStyle();
        // Passing xIndex as both indices makes describeSample print a single PC line.
        PlotPane pane = ScatterPlotFactory.createScatterChart(
            model,
            PlotStyler.getTitleOr(s, "scores", "PCA Scores (1D)"),
            PlotStyler.getXLabelOr(s, "scores", "Sample order"),
            PlotStyler.getYLabelOr(s, "scores", axisLabel("PC", xIndex)),
            data,
            row -> describeSample(originalIndices[row], xIndex, xIndex));
        currentPlot = pane;
        VBox.setVgrow(pane.getNode(), Priority.ALWAYS);

        return pane.getNode();
    }

    private Node make3DPlot() {
        Projector result = model.getEffectiveResult();
        int xIndex = xPc.getValue() - 1;
        int yIndex = yPc.getValue() - 1;
        int zIndex = zPc.getValue() - 1;
        int[] originalIndices = model.getSampleIndices();

        double[] xs = new double[originalIndices.length];
        double[] ys = new double[originalIndices.length];
        double[] zs = new double[originalIndices.length];
        // Coordinate and label arrays are parallel, indexed like originalIndices.
        String[] labels = hasLabels() ? new String[originalIndices.length] : null;

        for (int i = 0; i < originalIndices.length; i++) {
            xs[i] = result.scores[originalIndices[i]][xIndex];
            ys[i] = result.scores[originalIndices[i]][yIndex];
            zs[i] = result.scores[originalIndices[i]][zIndex];
            if (labels != null) {
                labels[i] = model.getDataset().getLabels()[originalIndices[i]];
            }
        }

        PlotStyle s = model.getStyle();
        // Scatter3D gets a copy of the row ids and no title. It returns a plain Node rather than a
        // PlotPane, so currentPlot is not set here.
        Node plot = Scatter3D.build(model, xs, ys, zs, originalIndices.clone(), labels,
            PlotStyler.getXLabelOr(s, "scores", axisLabel("PC", xIndex)),
            PlotStyler.getYLabelOr(s, "scores", axisLabel("PC", yIndex)),
            PlotStyler.getZLabelOr(s, "scores", axisLabel("PC", zIndex)));
        VBox.setVgrow(plot, Priority.ALWAYS);
        return plot;
    }

    /**
     * Fills parallel arrays for the 2D scatter. groups stays null when there are no labels.
     */
    private ScatterPlotFactory.PlotData buildPlotData(int[] originalIndices, int xIndex, int yIndex) {
        Projector result = model.getEffectiveResult();
        ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();

        data.xValues = new double[originalIndices.length];
        data.yValues = new double[originalIndices.length];
        data.rowIds = originalIndices.clone();
        data.groups = hasLabels() ? new String[originalIndices.length] : null;

        for (int i = 0; i < originalIndices.length; i++) {
            data.xValues[i] = result.scores[originalIndices[i]][xIndex];
            data.yValues[i] = result.scores[originalIndices[i]][yIndex];
            if (data.groups != null) {
                data.groups[i] = model.getDataset().getLabels()[originalIndices[i]];
            }
        }

        return data;
    }

    /**
     * sampleIndex is an original dataset row, and the ID and class lines appear only when the
     * dataset has them. With sampleIndex 4 and a PC1 score of 1.23456, the text starts "Sample #5"
     * and contains "PC1 = 1.235". Locale.US keeps the decimal point.
     */
    private String describeSample(int sampleIndex, int xIndex, int yIndex) {
        Dataset dataset = model.getDataset();
        Projector result = model.getEffectiveResult();
        StringBuilder description = new StringBuilder();
        description.append("Sample #").append(sampleIndex + 1);
        if (dataset != null && dataset.getSampleNames() != null) {
            description.append("\nID: ").append(dataset.getSampleNames()[sampleIndex]);
        }
        if (dataset != null && dataset.getLabels() != null) {
            description.append("\nClass: ").append(dataset.getLabels()[sampleIndex]);
        }
        description.append(String.format(Locale.US, "\nPC%d = %.3f",
            xIndex + 1, result.scores[sampleIndex][xIndex]));
        if (yIndex != xIndex) {
            description.append(String.format(Locale.US, "\nPC%d = %.3f",
                yIndex + 1, result.scores[sampleIndex][yIndex]));
        }
        description.append("\nOriginal row: ").append(sampleIndex + 1);
        return description.toString();
    }

    /**
     * Labels count only when the dataset exists, its label array exists and at least one class is
     * defined.
     */
    private boolean hasLabels() {
        return model.getDataset() != null
            && model.getDataset().getLabels() != null
            && model.getDataset().classCount() > 0;
    }

    private double confidenceFraction() {
        // The default arm covers "95%" and any other value.
        return switch (confidenceLevel.getValue()) {
            case "90%" -> 0.90;
            case "99%" -> 0.99;
            default -> 0.95;
        };
    }

    /**
     * For component 0 with explainedRatio[0] = 0.423 this gives "PC1 (42.3%)".
     */
    private String axisLabel(String prefix, int component) {
        Projector result = model.getEffectiveResult();
        double percent = 100.0 * result.explainedRatio[component];
        // Locale.US fixes the decimal point regardless of the system locale.
        return String.format(Locale.US, "%s%d (%.1f%%)", prefix, component + 1, percent);
    }

    private Node subsampleNotice() {
        // Both counts come from the model: points plotted versus total samples.
        Label notice = new Label(String.format(
            "Showing a representative subset: %d of %d samples (evenly-spaced stride). "
            + "All PCA calculations use the full dataset.",
            model.getPointCount(), model.getSampleCount()));
        notice.getStyleClass().add("subsample-notice");
        notice.setWrapText(true);
        return notice;
    }

    /**
     * Stacks a field-label caption 2 px above the control.
     */
    private VBox labelled(String labelText, Node control) {
        Label label = new Label(labelText);
        label.getStyleClass().add("field-label");
        return new VBox(2, label, control);
    }

    private Label mutedLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        return label;
    }
}
