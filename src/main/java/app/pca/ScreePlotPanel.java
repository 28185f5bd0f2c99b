/*
 * Builds a tab with display options, the shared style pane, a chart area and a table of
 * per-component variance, all fed by the model's fitted result. Every option change, model data
 * change or style change ends in refreshPlot, which rebuilds the whole chart from
 * model.getEffectiveResult(), swaps it into chartContainer and refills the table. When there is no
 * result it shows a placeholder and empties the table instead. The component spinner's bounds are
 * kept in step with the result's component count both on model updates and on each redraw.
 */
package app.pca;

import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.engine.KneeFinder;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.StyleControls;

import java.util.Arrays;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A scree plot (plus cumulative variance) from the fitted PCA, with the shared
 * {@link StyleControls} pane, and a table of eigenvalues, explained variance and
 * cumulative variance.
 */
public final class ScreePlotPanel {

    private final PcaModel model;
    private final VBox root = new VBox(12);
    /**
     * Holds exactly one child at a time, either the placeholder label or the freshly built chart
     * box, replaced wholesale on every refresh.
     */
    private final VBox chartContainer = new VBox();
    private final TableView<ComponentRow> metricsTable = new TableView<>();

    /**
     * Created in buildUi rather than at declaration; onModelUpdated and refreshPlot dereference
     * it, so it must exist before any listener can fire.
     */
    private Spinner<Integer> componentSpinner;
    private CheckBox cumulativeCheck;
    private CheckBox percentLinesCheck;
    private CheckBox elbowCheck;

    public ScreePlotPanel(PcaModel model) {
        this.model = model;
        // buildUi runs before the listeners are registered, so the controls it creates are in
        // place when the first model or style notification arrives.
        buildUi();
        model.addDataListener(this::onModelUpdated);
        model.getStyle().addListener(this::refreshPlot);
    }

    private void onModelUpdated() {
        // On a new result the spinner is reset to show all components, e.g. a fit with 6
        // components sets max 6 and value 6. Spinner(int,int,int) builds an
        // IntegerSpinnerValueFactory, so the pattern match holds for the spinner made in buildUi.
        if (model.hasResult() && componentSpinner.getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory factory) {
            int components = model.getComponentCount();
            factory.setMax(components);
            factory.setValue(components);
        }
        // Setting the spinner value only triggers its listener when the value actually changes, so
        // this explicit refresh guarantees a redraw even when the count is unchanged.
        refreshPlot();
    }

    public Node getNode() {
        return root;
    }

    private void buildUi() {
        // Spinner needs max at least the minimum of 1, so before any result (0 components) the
        // range is 1..1 and gets widened once data arrives.
        int can = Math.max(1, model.getComponentCount());
        componentSpinner = new Spinner<>(1, can, can);
        componentSpinner.setPrefWidth(90);
        componentSpinner.valueProperty().addListener((obs, previous, current) -> refreshPlot());

        cumulativeCheck = new CheckBox("Cumulative curve");
        cumulativeCheck.setSelected(true);
        cumulativeCheck.selectedProperty().addListener((obs, previous, current) -> refreshPlot());

        percentLinesCheck = new CheckBox("90/95/99% lines");
        percentLinesCheck.setSelected(true);
        percentLinesCheck.selectedProperty().addListener((obs, previous, current) -> refreshPlot());

        elbowCheck = new CheckBox("Mark elbow");
        elbowCheck.setSelected(true);
        elbowCheck.selectedProperty().addListener((obs, previous, current) -> refreshPlot());

        HBox options = new HBox(16, labeledField("Components shown", componentSpinner), cumulativeCheck, percentLinesCheck,
                elbowCheck);
        options.setPadding(new Insets(2));

        VBox.setVgrow(chartContainer, Priority.ALWAYS);
        chartContainer.setMinHeight(360);

        configureTable();
        Label metricsTitle = new Label("Explained Variance");
        metricsTitle.getStyleClass().add("card-title");
        VBox metricsBox = new VBox(8, metricsTitle, metricsTable);
        metricsBox.getStyleClass().add("card");

        // The "scree" key passed to the style pane is the same key refreshPlot uses for the title
        // and axis label lookups, so edits made here apply to this chart.
        root.getChildren().addAll(options, StyleControls.buildStylePane(model.getStyle(), false, "scree"), chartContainer, metricsBox);

        // Initial draw; without a result this just shows the placeholder.
        refreshPlot();
    }

    private void configureTable() {
        TableColumn<ComponentRow, String> pcColumn = new TableColumn<>("Component");
        // PropertyValueFactory resolves getPc, getEigenvalue, getExplained and getCumulative by
        // name, so these strings must match ComponentRow's getters.
        pcColumn.setCellValueFactory(new PropertyValueFactory<>("pc"));

        TableColumn<ComponentRow, String> eigenColumn = new TableColumn<>("Eigenvalue");
        eigenColumn.setCellValueFactory(new PropertyValueFactory<>("eigenvalue"));

        TableColumn<ComponentRow, String> explainedColumn = new TableColumn<>("Explained %");
        explainedColumn.setCellValueFactory(new PropertyValueFactory<>("explained"));

        TableColumn<ComponentRow, String> cumulativeColumn = new TableColumn<>("Cumulative %");
        cumulativeColumn.setCellValueFactory(new PropertyValueFactory<>("cumulative"));

        metricsTable.getColumns().setAll(pcColumn, eigenColumn, explainedColumn, cumulativeColumn);
        metricsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        metricsTable.getStyleClass().add("metrics-table");
        metricsTable.setPrefHeight(220);
    }

    private void refreshPlot() {
        if (!model.hasResult()) {
            chartContainer.getChildren().setAll(mutedLabel("Compute PCA to see the scree plot."));
            metricsTable.getItems().clear();
            return;
        }
        Projector projector = model.getEffectiveResult();
        int componentCount = projector.componentCount();
        // The spinner value can exceed the current result's count (e.g. spinner at 5, effective
        // result with 3 components), so only 3 points would be plotted.
        int components = Math.min(componentSpinner.getValue(), componentCount);
        if (componentSpinner.getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory factory) {
            factory.setMax(componentCount);
        }

        // Integer component positions 1..components sit half a unit inside the axis ends; for 4
        // components the axis runs 0.5 to 4.5 with ticks every 1.
        NumberAxis xAxis = new NumberAxis(0.5, components + 0.5, 1.0);
        // Fixed 0–100 scale because every series is a ratio multiplied by 100.
        NumberAxis yAxis = new NumberAxis(0, 100, 10);
        xAxis.setLabel(PlotStyler.getXLabelOr(model.getStyle(), "scree", "Principal component"));
        yAxis.setLabel(PlotStyler.getYLabelOr(model.getStyle(), "scree", "Variance (%)"));

        LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
        chart.setTitle(PlotStyler.getTitleOr(model.getStyle(), "scree", "Scree Plot"));
        chart.setAnimated(false);
        chart.setCreateSymbols(true);

        XYChart.Series<Number, Number> individual = new XYChart.Series<>();
        individual.setName("Explained variance (%)");
        for (int i = 0; i < components; i++) {
            // Component i is drawn at x = i + 1, with explainedRatio scaled by 100.
            individual.getData().add(new XYChart.Data<>(i + 1, projector.explainedRatio[i] * 100.0));
        }
        chart.getData().add(individual);

        if (cumulativeCheck.isSelected()) {
            XYChart.Series<Number, Number> cumulative = new XYChart.Series<>();
            cumulative.setName("Cumulative (%)");
            for (int i = 0; i < components; i++) {
                cumulative.getData().add(new XYChart.Data<>(i + 1, projector.cumulativeRatio[i] * 100.0));
            }
            chart.getData().add(cumulative);
        }

        // Each threshold is drawn as its own two-point series spanning the full x range, so it
        // also appears in the legend.
        if (percentLinesCheck.isSelected()) {
            addThresholdLine(chart, components, 90);
            addThresholdLine(chart, components, 95);
            addThresholdLine(chart, components, 99);
        }

        PlotStyler.applyStyle(chart, model.getStyle());
        PlotPane plotPane = new PlotPane(chart);
        VBox chartBox = new VBox(plotPane.getNode());
        VBox.setVgrow(plotPane.getNode(), Priority.ALWAYS);

        if (elbowCheck.isSelected()) {
            // Only the first components ratios go to the knee search, so the elbow is found within
            // the visible range. The result is shown as a 1-based PC number and indexes
            // cumulativeRatio at knee - 1, capped by componentCount; a knee of 3 reads "PC3" with
            // cumulativeRatio[2].
            int knee = KneeFinder.findKnee(Arrays.copyOf(projector.explainedRatio, components));
            Label hint = new Label("Suggested elbow at PC" + knee + " ("
                    + String.format("%.1f%%", projector.cumulativeRatio[Math.min(knee, componentCount) - 1] * 100)
                    + " cumulative). Components beyond the elbow add comparatively little variance.");
            hint.getStyleClass().add("text-muted");
            hint.setWrapText(true);
            chartBox.getChildren().add(hint);
        }

        chartContainer.getChildren().setAll(chartBox);
        // The table always lists every component of the result, not just the ones the spinner
        // shows on the chart.
        fillTable(projector, componentCount);
    }

    private void addThresholdLine(LineChart<Number, Number> chart, int components, double percent) {
        XYChart.Series<Number, Number> line = new XYChart.Series<>();
        // The percent is a double, so 90 produces the name "90.0% threshold".
        line.setName(percent + "% threshold");
        line.getData().add(new XYChart.Data<>(0.5, percent));
        line.getData().add(new XYChart.Data<>(components + 0.5, percent));
        chart.getData().add(line);
    }

    /**
     * Rebuilds the rows from scratch: eigenvalues to four decimals, ratios as percentages to two,
     * so an explainedRatio of 0.4567 shows as "45.67".
     */
    private void fillTable(Projector projector, int componentCount) {
        metricsTable.getItems().clear();
        for (int row = 0; row < componentCount; row++) {
            metricsTable.getItems().add(new ComponentRow(
                    "PC" + (row + 1),
                    String.format("%.4f", projector.eigenvalues[row]),
                    String.format("%.2f", projector.explainedRatio[row] * 100),
                    String.format("%.2f", projector.cumulativeRatio[row] * 100)));
        }
    }

    private VBox labeledField(String text, Node control) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        return new VBox(2, label, control);
    }

    private Label mutedLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        return label;
    }

    /** One row of the metrics table. */
    public static final class ComponentRow {
        /**
         * Values are stored already formatted as strings, so the table displays them without
         * further conversion.
         */
        private final String pc;
        private final String eigenvalue;
        private final String explained;
        private final String cumulative;

        public ComponentRow(String pc, String eigenvalue, String explained, String cumulative) {
            this.pc = pc;
            this.eigenvalue = eigenvalue;
            this.explained = explained;
            this.cumulative = cumulative;
        }
        public String getPc() { return pc; }
        public String getEigenvalue() { return eigenvalue; }
        public String getExplained() { return explained; }
        public String getCumulative() { return cumulative; }
    }
}
