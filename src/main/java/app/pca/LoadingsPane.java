/*
 * Draws the PCA loadings, meaning one point per row of result.weights, as a 1D line chart, a 2D
 * scatter or a 3D scatter, over PCs chosen in three combo boxes. A data change in the model
 * triggers refresh, which refills each PC box with 1 to componentCount, updates which controls are
 * enabled and redraws. A style change only redraws. Every redraw builds a new chart from the
 * current model and control values and replaces the single child of plotHolder. The chart builders
 * read the PC boxes without null checks and depend on redraw's hasResult guard together with
 * refresh having filled the boxes.
 */
package app.pca;

import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyle;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.Scatter3D;
import de.daltatec.chemlab.ui.plot.ScatterPlotFactory;
import de.daltatec.chemlab.ui.plot.StyleControls;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Shape;

/**
 * Loadings plot with free selection of the plot dimensionality (1D/2D/3D) and PC combination.
 */
public final class LoadingsPane {

    private final PcaModel model;
    private final VBox root = new VBox(12);
    /**
     * Holds exactly one child at a time, either a chart or a hint label; setAll replaces it on
     * every redraw.
     */
    private final VBox plotHolder = new VBox();

    private ComboBox<String> dimensionBox;
    private ComboBox<Integer> xPcBox;
    private ComboBox<Integer> yPcBox;
    private ComboBox<Integer> zPcBox;
    private ComboBox<String> axisModeBox;
    private CheckBox showLabelsBox;

    public LoadingsPane(PcaModel model) {
        this.model = model;
        buildUi();
        // Data changes can alter the number of components, so they need a full refresh; style
        // changes only need the chart rebuilt.
        model.addDataListener(this::refresh);
        model.getStyle().addListener(this::redraw);
    }

    public Node getNode() {
        return root;
    }

    private void buildUi() {
        dimensionBox = new ComboBox<>();
        dimensionBox.getItems().setAll("1D", "2D", "3D");
        dimensionBox.setValue("2D");
        // Switching dimension first changes which boxes are enabled and then rebuilds, since each
        // mode reads a different set of PC boxes.
        dimensionBox.valueProperty().addListener((obs, ov, nv) -> {
            updateEnabledState();
            redraw();
        });

        xPcBox = createPcBox();
        yPcBox = createPcBox();
        zPcBox = createPcBox();
        // populatePcBox sets values, which can fire these listeners, so a single refresh may
        // redraw several times before its own final redraw. Clearing the items empties the value
        // first; that transient null is no axis to draw.
        xPcBox.valueProperty().addListener((obs, ov, nv) -> { if (nv != null) redraw(); });
        yPcBox.valueProperty().addListener((obs, ov, nv) -> { if (nv != null) redraw(); });
        zPcBox.valueProperty().addListener((obs, ov, nv) -> { if (nv != null) redraw(); });

        axisModeBox = new ComboBox<>();
        axisModeBox.getItems().setAll("Variable index", "Feature name", "Numeric (parse names)");
        axisModeBox.setValue("Variable index");
        // Changes redraw even in modes where the value is unused, for example the axis mode while
        // a 2D plot is shown.
        axisModeBox.valueProperty().addListener((obs, ov, nv) -> redraw());

        showLabelsBox = new CheckBox("Feature labels");
        showLabelsBox.selectedProperty().addListener((obs, ov, nv) -> redraw());

        HBox controls = new HBox(14,
                labeledField("Plot", dimensionBox),
                labeledField("X: PC", xPcBox),
                labeledField("Y: PC", yPcBox),
                labeledField("Z: PC", zPcBox),
                labeledField("1D x-axis", axisModeBox),
                showLabelsBox);
        controls.setPadding(new Insets(2));

        VBox.setVgrow(plotHolder, Priority.ALWAYS);
        // The minimum height keeps the chart visible when the style pane above takes up space.
        plotHolder.setMinHeight(420);

        root.getChildren().addAll(controls,
                StyleControls.buildStylePane(model.getStyle(), false, "loadings"), plotHolder);
        // Running refresh here fills the PC boxes and shows either a chart or the hint before the
        // pane is first displayed.
        refresh();
    }

    private ComboBox<Integer> createPcBox() {
        ComboBox<Integer> box = new ComboBox<>();
        box.setPrefWidth(80);
        return box;
    }

    private void refresh() {
        // With no result this is 0, the boxes end up empty and redraw shows the hint.
        int limit = model.getComponentCount();
        populatePcBox(xPcBox, limit, 1);
        populatePcBox(yPcBox, limit, 2);
        populatePcBox(zPcBox, limit, 3);
        updateEnabledState();
        redraw();
    }

    private void populatePcBox(ComboBox<Integer> box, int limit, int defaultPc) {
        box.getItems().clear();
        for (int pc = 1; pc <= limit; pc++) {
            box.getItems().add(pc);
        }
        // Defaults are clamped to the available PCs. With limit 2 the boxes get x=1, y=2 and z=2;
        // with limit 0 the value is 1, which redraw never reads because hasResult is false.
        box.setValue(Math.min(defaultPc, Math.max(1, limit)));
    }

    private void updateEnabledState() {
        String mode = dimensionBox.getValue();
        // 1D reads only the X box and 3D is the only mode that reads Z. The axis mode matters only
        // in 1D, and labels only in 2D.
        yPcBox.setDisable("1D".equals(mode));
        zPcBox.setDisable(!"3D".equals(mode));
        axisModeBox.setDisable(!"1D".equals(mode));
        showLabelsBox.setDisable(!"2D".equals(mode));
    }

    private void redraw() {
        // Without this guard the builders would read result arrays and combo values while no
        // components exist.
        if (!model.hasResult()) {
            plotHolder.getChildren().setAll(hintLabel("Compute PCA to see the loadings plot."));
            return;
        }
        Node plot = switch (dimensionBox.getValue()) {
            case "1D" -> build1DChart();
            case "3D" -> build3DChart();
            // Any mode other than 1D or 3D, including a null value, falls back to the 2D scatter.
            default -> build2DChart();
        };
        VBox.setVgrow(plot, Priority.ALWAYS);
        plotHolder.getChildren().setAll(plot);
    }

    private Node build1DChart() {
        Projector result = model.getEffectiveResult();
        // The boxes hold 1-based PC numbers, while the weight columns are 0-based.
        int pc = xPcBox.getValue() - 1;
        String[] names = model.getDataset().getFeatureNames();
        boolean numericX = "Numeric (parse names)".equals(axisModeBox.getValue());
        boolean nameMode = "Feature name".equals(axisModeBox.getValue());

        PlotStyle style = model.getStyle();
        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        String xLabel = numericX ? "Feature value"
                : (nameMode ? "Variable index (hover for feature name)" : "Variable");
        // The "loadings" key selects this plot's entries in the shared style, and the computed
        // text is passed as the fallback label.
        xAxis.setLabel(PlotStyler.getXLabelOr(style, "loadings", xLabel));
        yAxis.setLabel(PlotStyler.getYLabelOr(style, "loadings",
                axisTitle("Loading on PC", pc)));
        // Without this, parsed feature values such as 1750 to 4000 would be squeezed against a
        // forced zero.
        xAxis.setForceZeroInRange(false);

        LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
        chart.setTitle(PlotStyler.getTitleOr(style, "loadings", "Loadings (1D)"));
        chart.setAnimated(false);
        // Point symbols are drawn only up to 60 features; above that only the line is drawn, which
        // also means no nodes get tooltips.
        chart.setCreateSymbols(names.length <= 60);
        chart.setLegendVisible(false);

        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        for (int feature = 0; feature < result.weights.length; feature++) {
            // In both index and name mode, x is the 1-based feature position; name mode differs
            // only in its axis label, with names shown in tooltips.
            double x = numericX ? parseFeatureValue(names[feature], feature) : (feature + 1);
            XYChart.Data<Number, Number> point =
                    new XYChart.Data<>(x, result.weights[feature][pc]);
            series.getData().add(point);
        }
        // Tooltips are attached when the chart sets each point's node, so the listeners go on
        // before the series joins the chart and gets its symbols.
        addTooltips(series, names, result, pc);
        chart.getData().add(series);
        // Styling is applied after the series is added, so it reaches the nodes the chart has just
        // created.
        PlotStyler.applyStyle(chart, model.getStyle());

        PlotPane plot = new PlotPane(chart);
        VBox.setVgrow(plot.getNode(), Priority.ALWAYS);
        return plot.getNode();
    }

    private void addTooltips(XYChart.Series<Number, Number> series, String[] names,
                             Projector result, int pc) {
        // The listener is keyed by each point's index, so the tooltip shows the name and weight of
        // that same feature whenever the chart sets or replaces the point's node.
        for (int feature = 0; feature < series.getData().size(); feature++) {
            final int idx = feature;
            series.getData().get(idx).nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) {
                    Tooltip.install(newNode, new Tooltip(names[idx]
                            + String.format(Locale.US, "\nLoading PC%d = %.4f",
                            pc + 1, result.weights[idx][pc])));
                }
            });
        }
    }

    private Node build2DChart() {
        Projector result = model.getEffectiveResult();
        int pcX = xPcBox.getValue() - 1;
        int pcY = yPcBox.getValue() - 1;
        String[] names = model.getDataset().getFeatureNames();

        PlotStyle style = model.getStyle();
        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel(PlotStyler.getXLabelOr(style, "loadings",
                axisTitle("PC", pcX) + " loading"));
        yAxis.setLabel(PlotStyler.getYLabelOr(style, "loadings",
                axisTitle("PC", pcY) + " loading"));
        xAxis.setForceZeroInRange(false);
        yAxis.setForceZeroInRange(false);

        ScatterChart<Number, Number> chart = new ScatterChart<>(xAxis, yAxis);
        chart.setTitle(PlotStyler.getTitleOr(style, "loadings", "Loadings (2D)"));
        chart.setAnimated(false);
        chart.setLegendVisible(false);

        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        for (int feature = 0; feature < result.weights.length; feature++) {
            XYChart.Data<Number, Number> point = new XYChart.Data<>(
                    result.weights[feature][pcX], result.weights[feature][pcY]);
            // Each point gets its own marker built from the style, so shape, size and colours here
            // come straight from PlotStyle rather than from chart CSS.
            Shape marker = ScatterPlotFactory.createMarkerShape(style.getShape(), style.getSize());
            // The hue, saturation and brightness are kept, and only the alpha is scaled by the
            // style's opacity.
            marker.setFill(style.getFillColor().deriveColor(0, 1, 1, style.getOpacity()));
            marker.setStroke(style.getStrokeColor());
            marker.setStrokeWidth(style.getStrokeWidth());
            Tooltip.install(marker, new Tooltip(names[feature]
                    + String.format(Locale.US, "\nPC%d = %.4f\nPC%d = %.4f",
                    pcX + 1, result.weights[feature][pcX],
                    pcY + 1, result.weights[feature][pcY])));
            // Text labels are added only when ticked and for at most 200 features; larger sets get
            // markers alone.
            if (showLabelsBox.isSelected() && result.weights.length <= 200) {
                Label label = new Label(names[feature]);
                label.setStyle("-fx-font-size: 9px;");
                // Shifting by the marker size places the text beside the marker instead of over
                // it.
                label.setTranslateX(style.getSize());
                point.setNode(ScatterPlotFactory.markerWithLabel(marker, label));
            } else {
                point.setNode(marker);
            }
            series.getData().add(point);
        }
        chart.getData().add(series);
        PlotStyler.applyStyle(chart, model.getStyle());

        PlotPane plot = new PlotPane(chart);
        VBox.setVgrow(plot.getNode(), Priority.ALWAYS);
        return plot.getNode();
    }

    private Node build3DChart() {
        Projector result = model.getEffectiveResult();
        int pcX = xPcBox.getValue() - 1;
        int pcY = yPcBox.getValue() - 1;
        int pcZ = zPcBox.getValue() - 1;
        String[] names = model.getDataset().getFeatureNames();
        // Arrays are sized by the number of weight rows, so the index passed to the tooltip
        // function addresses names, x, y and z alike.
        int count = result.weights.length;

        double[] x = new double[count];
        double[] y = new double[count];
        double[] z = new double[count];
        for (int feature = 0; feature < count; feature++) {
            x[feature] = result.weights[feature][pcX];
            y[feature] = result.weights[feature][pcY];
            z[feature] = result.weights[feature][pcZ];
        }

        PlotStyle style = model.getStyle();
        // The tooltip function is called with a feature index and shows three decimals, where the
        // 2D tooltips show four.
        Node plot = Scatter3D.build(model, x, y, z, null, null,
                PlotStyler.getXLabelOr(style, "loadings", axisTitle("PC", pcX)),
                PlotStyler.getYLabelOr(style, "loadings", axisTitle("PC", pcY)),
                PlotStyler.getZLabelOr(style, "loadings", axisTitle("PC", pcZ)),
                index -> names[index] + String.format(Locale.US,
                        "\nPC%d=%.3f PC%d=%.3f PC%d=%.3f",
                        pcX + 1, x[index], pcY + 1, y[index], pcZ + 1, z[index]),
                false);
        VBox.setVgrow(plot, Priority.ALWAYS);
        return plot;
    }

    /** Extracts the first numeric value from a feature name (e.g. "wavenumber_1750" -> 1750). */
    private double parseFeatureValue(String name, int fallbackIndex) {
        if (name == null) {
            return fallbackIndex + 1;
        }
        // Takes the first run that looks like a signed decimal, so a hyphen before the digits
        // counts as a minus sign: "band-12.5" gives -12.5. Names without digits fall back to the
        // 1-based index, so feature 3 named "abs" plots at 4.
        Matcher matcher = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+").matcher(name);
        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group());
            } catch (NumberFormatException ignored) {
                // fall through to index-based value
            }
        }
        return fallbackIndex + 1;
    }

    private String axisTitle(String prefix, int pc) {
        Projector result = model.getEffectiveResult();
        // With explainedRatio 0.4231 for the first PC, this gives "PC1 (42.3%)"; callers add their
        // own prefix or suffix.
        double percent = result.explainedRatio[pc] * 100.0;
        return String.format(Locale.US, "%s%d (%.1f%%)", prefix, pc + 1, percent);
    }

    private VBox labeledField(String label, Node field) {
        Label caption = new Label(label);
        caption.getStyleClass().add("field-label");
        // This uses a 2-pixel gap between caption and field, tighter than the export pane's
        // version of the same helper.
        return new VBox(2, caption, field);
    }

    private Label hintLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        return label;
    }
}
