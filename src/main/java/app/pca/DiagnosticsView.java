/*
 * Builds a JavaFX panel of PCA outlier diagnostics for a shared PcaModel: a control row, a style
 * pane, a plot area that switches among four views, and a table of flagged samples. Confidence and
 * component changes go through updateResult, which reruns PlsDiagnostics.diagnose, caches the
 * DiagnosticsResult, rebuilds the table and then calls updateDisplay. View, contribution-type,
 * selection and style changes call only updateDisplay, which redraws from that cached result.
 * Model data changes first clamp the component spinner to the model's component count, and picking
 * a table row pushes that sample into the model's selection. Export writes the table's already
 * formatted rows to CSV.
 */
package app.pca;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.PlsDiagnostics;
import de.daltatec.chemlab.export.Table;
import de.daltatec.chemlab.export.TableExporter;
import de.daltatec.chemlab.ui.plot.FigureExport;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.ScatterPlotFactory;
import de.daltatec.chemlab.ui.plot.StyleControls;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;

/**
 * Outlier diagnostics: the Hotelling's T² plot, the Q-residual plot, the
 * combined T² vs Q plot and per-sample variable contributions, together with
 * a table of all flagged samples. Dashed lines mark the critical limits.
 */
public final class DiagnosticsView {

    /**
     * Shared model that supplies the dataset, the PCA result, the sample selection and the plot
     * style; the constructor registers listeners on it.
     */
    private final PcaModel model;
    private final VBox root = new VBox(12);
    /**
     * Holds exactly one child at a time (a plot, a chart or a placeholder label), replaced
     * wholesale by updateResult and updateDisplay.
     */
    private final VBox plotBox = new VBox();
    private final TableView<OutlierRow> outlierTable = new TableView<>();

    private ComboBox<String> viewCombo;
    private ComboBox<String> confidenceCombo;
    private ComboBox<String> contributionCombo;
    private Spinner<Integer> componentsSpinner;
    private Button exportButton;

    /**
     * Pane currently shown for the T², Q or combined view; it stays null while the contribution
     * chart or a placeholder is shown.
     */
    private PlotPane plot;
    /**
     * Cached diagnostics for the current confidence and component count; null while the model has
     * no PCA result, which makes updateDisplay draw nothing.
     */
    private PlsDiagnostics.DiagnosticsResult result;

    /**
     * buildLayout must run before the listeners are added, because it creates the spinner that
     * clampComponents reads and already computes the first result through clampComponents.
     */
    public DiagnosticsView(PcaModel model) {
        this.model = model;
        buildLayout();
        model.addDataListener(this::clampComponents);
        model.addSelectionListener(this::updateDisplay);
        model.getStyle().addListener(this::updateDisplay);
    }

    public Node getNode() {
        return root;
    }

    private void buildLayout() {
        viewCombo = new ComboBox<>();
        viewCombo.getItems().setAll("Hotelling's T²", "Q residuals",
                "Combined (T² vs Q)", "Contributions");
        viewCombo.setValue("Combined (T² vs Q)");
        viewCombo.valueProperty().addListener((obs, a, b) -> updateDisplay());

        confidenceCombo = new ComboBox<>();
        confidenceCombo.getItems().setAll("90%", "95%", "99%");
        confidenceCombo.setValue("95%");
        // Confidence decides the critical limits and the outlier flags, so a change recomputes the
        // diagnostics rather than only redrawing.
        confidenceCombo.valueProperty().addListener((obs, a, b) -> updateResult());

        contributionCombo = new ComboBox<>();
        contributionCombo.getItems().setAll("T² contribution", "Q contribution");
        contributionCombo.setValue("Q contribution");
        contributionCombo.valueProperty().addListener((obs, a, b) -> updateDisplay());

        // Range is 1 up to the model's component count, floored at 1 so that a model with zero
        // components still gives the valid range 1..1; the spinner starts at the maximum.
        componentsSpinner = new Spinner<>(1, Math.max(1, model.getComponentCount()),
                Math.max(1, model.getComponentCount()));
        componentsSpinner.setPrefWidth(90);
        componentsSpinner.valueProperty().addListener((obs, a, b) -> updateResult());

        exportButton = new Button("Export outliers…");
        exportButton.getStyleClass().add("btn-ghost");
        exportButton.setOnAction(e -> exportOutliers());

        HBox controls = new HBox(14,
                labeledField("View", viewCombo),
                labeledField("Confidence", confidenceCombo),
                labeledField("Components", componentsSpinner),
                labeledField("Contribution", contributionCombo),
                exportButton);
        controls.setPadding(new Insets(2));

        VBox.setVgrow(plotBox, Priority.ALWAYS);
        plotBox.setMinHeight(360);

        buildTable();
        Label tableLabel = new Label("Detected outliers");
        tableLabel.getStyleClass().add("card-title");
        VBox tableCard = new VBox(8, tableLabel, outlierTable);
        tableCard.getStyleClass().add("card");

        root.getChildren().addAll(controls,
                StyleControls.buildStylePane(model.getStyle(), false, "diagnostics"),
                plotBox, tableCard);
        // Also runs updateResult, so the panel opens with either a plot or the "Compute PCA"
        // placeholder.
        clampComponents();
    }

    private void buildTable() {
        TableColumn<OutlierRow, String> sample = new TableColumn<>("Sample");
        sample.setCellValueFactory(new PropertyValueFactory<>("sample"));
        TableColumn<OutlierRow, String> cls = new TableColumn<>("Class");
        cls.setCellValueFactory(new PropertyValueFactory<>("cls"));
        TableColumn<OutlierRow, String> t2 = new TableColumn<>("Hotelling T²");
        t2.setCellValueFactory(new PropertyValueFactory<>("t2"));
        TableColumn<OutlierRow, String> q = new TableColumn<>("Q residual");
        q.setCellValueFactory(new PropertyValueFactory<>("q"));
        TableColumn<OutlierRow, String> flag = new TableColumn<>("Flag");
        flag.setCellValueFactory(new PropertyValueFactory<>("flag"));

        outlierTable.getColumns().setAll(sample, cls, t2, q, flag);
        outlierTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        outlierTable.getStyleClass().add("metrics-table");
        outlierTable.setPrefHeight(200);
        // The new item is null when the table is cleared or deselected; only a real row forwards
        // its dataset row index to the model.
        outlierTable.getSelectionModel().selectedItemProperty().addListener((obs, a, b) -> {
            if (b != null) {
                model.select(b.index, false);
            }
        });
    }

    /**
     * Keeps the spinner within the model's current component count: with the spinner at 5 and a
     * model now holding 3 components, the maximum and the value both become 3; with 0 components
     * both become 1. It then recomputes in every case, so data changes always refresh the
     * diagnostics.
     */
    private void clampComponents() {
        if (componentsSpinner.getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory factory) {
            factory.setMax(Math.max(1, model.getComponentCount()));
            if (componentsSpinner.getValue() > model.getComponentCount()) {
                factory.setValue(Math.max(1, model.getComponentCount()));
            }
        }
        updateResult();
    }

    private void updateResult() {
        // Without a PCA result the cached result, table and plot area are all cleared, so no stale
        // diagnostics stay on screen.
        if (!model.hasResult()) {
            result = null;
            plotBox.getChildren().setAll(mutedLabel("Compute PCA to see diagnostics."));
            outlierTable.getItems().clear();
            return;
        }
        // Diagnostics use the model's effective result with the raw dataset values, the spinner's
        // component count and the chosen confidence as a fraction, for example 0.95.
        result = PlsDiagnostics.diagnose(model.getEffectiveResult(), model.getDataset().getValues(),
                componentsSpinner.getValue(), confidenceLevel());
        rebuildOutlierTable();
        updateDisplay();
    }

    private void updateDisplay() {
        // Calls reset on the previous pane and drops it before any new view is built, even when no
        // result is available.
        if (plot != null) {
            plot.reset();
            plot = null;
        }
        if (result == null) {
            return;
        }
        Node node;
        switch (viewCombo.getValue()) {
            case "Hotelling's T²" -> node = createLimitPlot(result.t2, result.t2Limit, "Hotelling's T²");
            case "Q residuals" -> node = createLimitPlot(result.spe, result.speLimit, "Q residual (SPE)");
            case "Contributions" -> node = createContributionChart();
            // Any value other than the three named views, including "Combined (T² vs Q)", falls
            // through to the combined plot.
            default -> node = createCombinedPlot();
        }
        VBox.setVgrow(node, Priority.ALWAYS);
        plotBox.getChildren().setAll(node);
    }

    /** Per-sample plot of one statistic with a dashed critical-limit line. */
    private Node createLimitPlot(double[] values, double limit, String title) {
        int[] samples = model.getSampleIndices();
        ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();
        data.xValues = new double[samples.length];
        data.yValues = new double[samples.length];
        // The pane gets its own copy of the sample indices, so it does not share the model's
        // array.
        data.rowIds = samples.clone();
        data.groups = new String[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // X is the 1-based sample number, so dataset row 0 is plotted at x = 1.
            data.xValues[i] = samples[i] + 1;
            data.yValues[i] = values[samples[i]];
            // The group here depends only on this one statistic; a value exactly equal to the
            // limit counts as within limit.
            data.groups[i] = values[samples[i]] > limit ? "Outlier" : "Within limit";
        }

        PlotPane pane = ScatterPlotFactory.createScatterChart(model,
                PlotStyler.getTitleOr(model.getStyle(), "diagnostics", title),
                PlotStyler.getXLabelOr(model.getStyle(), "diagnostics", "Sample"),
                PlotStyler.getYLabelOr(model.getStyle(), "diagnostics", title),
                data, i -> describeSample(samples[i], values[samples[i]], title));
        plot = pane;
        // Each redraw clears the overlay first so that limit lines never pile up, and it draws
        // nothing until the pane reports that its data-to-pixel mapping is ready.
        pane.addRedrawTask(() -> {
            pane.getOverlay().getChildren().clear();
            if (!pane.isPlotReady()) {
                return;
            }
            Point2D left = pane.dataToLocal(0, limit);
            // The line runs from x = 0 to one past the point count, spanning all 1-based sample
            // positions with a margin on each side.
            Point2D right = pane.dataToLocal(model.getPointCount() + 1, limit);
            Line line = new Line(left.getX(), left.getY(), right.getX(), right.getY());
            line.setStroke(Color.web("#DC2626"));
            line.setStrokeWidth(1.4);
            line.getStrokeDashArray().addAll(8.0, 6.0);
            pane.getOverlay().getChildren().add(line);
        });
        VBox.setVgrow(pane.getNode(), Priority.ALWAYS);
        return withCaption(pane.getNode(), title + " limit = " + formatValue(limit));
    }

    /** Combined outlier plot: T² against Q with both critical limits. */
    private Node createCombinedPlot() {
        int[] samples = model.getSampleIndices();
        ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();
        data.xValues = new double[samples.length];
        data.yValues = new double[samples.length];
        data.rowIds = samples.clone();
        data.groups = new String[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Result arrays are indexed by dataset row, not by plot position, so every lookup goes
            // through s.
            int s = samples[i];
            data.xValues[i] = result.t2[s];
            data.yValues[i] = result.spe[s];
            // Unlike the single-statistic plots, the colouring follows result.outliers as computed
            // by the diagnostics.
            data.groups[i] = result.outliers[s] ? "Outlier" : "Within limits";
        }

        PlotPane pane = ScatterPlotFactory.createScatterChart(model,
                PlotStyler.getTitleOr(model.getStyle(), "diagnostics", "Outlier plot (T² vs Q)"),
                PlotStyler.getXLabelOr(model.getStyle(), "diagnostics", "Hotelling's T²"),
                PlotStyler.getYLabelOr(model.getStyle(), "diagnostics", "Q residual (SPE)"),
                data, i -> describeSample(samples[i], result.t2[samples[i]], "T²")
                        + String.format(Locale.US, "\nQ = %.3f", result.spe[samples[i]]));
        plot = pane;
        pane.addRedrawTask(() -> {
            pane.getOverlay().getChildren().clear();
            if (!pane.isPlotReady()) {
                return;
            }
            // dashed T2 and Q limit lines
            Point2D t2Top = pane.dataToLocal(result.t2Limit, paddedMax(result.spe, result.speLimit));
            Point2D t2Bottom = pane.dataToLocal(result.t2Limit, 0);
            Line vertical = new Line(t2Top.getX(), t2Top.getY(), t2Bottom.getX(), t2Bottom.getY());
            styleLimitLine(vertical);
            Point2D qLeft = pane.dataToLocal(0, result.speLimit);
            // The horizontal Q line reaches slightly past both the largest T² value and the T²
            // limit.
            Point2D qRight = pane.dataToLocal(paddedMax(result.t2, result.t2Limit), result.speLimit);
            Line horizontal = new Line(qLeft.getX(), qLeft.getY(), qRight.getX(), qRight.getY());
            styleLimitLine(horizontal);
            pane.getOverlay().getChildren().addAll(vertical, horizontal);
        });
        VBox.setVgrow(pane.getNode(), Priority.ALWAYS);
        return withCaption(pane.getNode(),
                String.format(Locale.US, "T² limit = %s · Q limit = %s (%.0f%%). "
                                + "Points beyond either limit are flagged as outliers.",
                        formatValue(result.t2Limit), formatValue(result.speLimit),
                        confidenceLevel() * 100));
    }

    /** Bar chart of the strongest variable contributions to T² or Q of the first selected sample. */
    private Node createContributionChart() {
        // Only the first element of the copied selection is charted, so with several selected
        // samples the chosen one depends on the iteration order of the model's collection.
        List<Integer> selection = new ArrayList<>(model.getSelected());
        if (selection.isEmpty()) {
            return mutedLabel("Select a sample (on any plot or in the outlier table) "
                    + "to see its variable contributions.");
        }
        int sample = selection.get(0);
        boolean t2 = "T² contribution".equals(contributionCombo.getValue());
        double[] contributions = t2
                ? PlsDiagnostics.t2Contributions(model.getEffectiveResult(), model.getDataset().getValues(),
                        sample, componentsSpinner.getValue())
                : PlsDiagnostics.speContributions(model.getEffectiveResult(), model.getDataset().getValues(),
                        sample, componentsSpinner.getValue());
        String[] names = model.getDataset().getFeatureNames();

        // show the 20 strongest contributions
        Integer[] order = new Integer[contributions.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Double.compare(Math.abs(contributions[b]), Math.abs(contributions[a])));
        // At most 20 bars are drawn; datasets with fewer variables show all of them.
        int shown = Math.min(20, order.length);

        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel("Variable");
        yAxis.setLabel(t2 ? "T² contribution" : "Q contribution (signed)");
        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setTitle("Contributions — " + model.getDataset().getSampleNames()[sample]);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        for (int i = 0; i < shown; i++) {
            int feature = order[i];
            series.getData().add(new XYChart.Data<>(names[feature], contributions[feature]));
        }
        chart.getData().add(series);
        PlotStyler.applyStyle(chart, model.getStyle());

        // The export bar sits above the chart and builds its data table from the chart's series
        // when asked.
        VBox box = new VBox(6, FigureExport.createExportBar(chart, chart.getTitle(),
                () -> FigureExport.toDataTable(chart)), chart);
        VBox.setVgrow(chart, Priority.ALWAYS);
        return box;
    }

    /**
     * Gives the combined plot's two limit lines the same colour, width and dash pattern as the
     * single-statistic limit line.
     */
    private void styleLimitLine(Line line) {
        line.setStroke(Color.web("#DC2626"));
        line.setStrokeWidth(1.4);
        line.getStrokeDashArray().addAll(8.0, 6.0);
    }

    /**
     * Starts from the limit so the result is never below it, then pads the largest value by 5%:
     * values up to 8 with a limit of 10 give 10.5.
     */
    private double paddedMax(double[] values, double limit) {
        double max = limit;
        for (double value : values) {
            max = Math.max(max, value);
        }
        return max * 1.05;
    }

    /**
     * Walks every dataset row in the result, not only the model's sample indices, and lists just
     * the rows that result.outliers flags.
     */
    private void rebuildOutlierTable() {
        outlierTable.getItems().clear();
        if (result == null) {
            return;
        }
        Dataset dataset = model.getDataset();
        for (int i = 0; i < result.t2.length; i++) {
            if (!result.outliers[i]) {
                continue;
            }
            // Rows fall back to a dash when the dataset has no class labels.
            String cls = dataset.getLabels() != null ? dataset.getLabels()[i] : "—";
            // Builds "T²", "Q" or "T²+Q" from strict comparisons against each limit; a flagged row
            // that exceeds neither limit gets an empty flag.
            String flag = (result.t2[i] > result.t2Limit ? "T²" : "")
                    + (result.spe[i] > result.speLimit ? (result.t2[i] > result.t2Limit ? "+Q" : "Q") : "");
            outlierTable.getItems().add(new OutlierRow(i, dataset.getSampleNames()[i], cls,
                    formatValue(result.t2[i]), formatValue(result.spe[i]), flag));
        }
        if (outlierTable.getItems().isEmpty()) {
            // no flags at this confidence level — keep the table empty
        }
    }

    /**
     * Returns silently when DemoDialog.isDemo() reports true. Otherwise it needs a result and at
     * least one table row, asks for a CSV target, and writes the rows' 3-decimal strings as
     * displayed; any exception during writing is reported in an alert instead of being rethrown.
     */
    private void exportOutliers() {
        if (DemoDialog.isDemo()) {
            return;
        }
        if (result == null || outlierTable.getItems().isEmpty()) {
            showMessage("No outliers to export at the current confidence level.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export outlier list");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        chooser.setInitialFileName("pca_outliers.csv");
        // The dialog is owned by the panel's window only when the panel is attached to a scene;
        // otherwise it opens without an owner.
        File file = chooser.showSaveDialog(root.getScene() == null ? null : root.getScene().getWindow());
        if (file == null) {
            return;
        }
        Table table = new Table("Outliers", new String[]{"Sample", "Class", "HotellingT2", "Qresidual", "Flag"});
        for (OutlierRow row : outlierTable.getItems()) {
            table.addRow(row.sample, row.cls, row.t2, row.q, row.flag);
        }
        try {
            TableExporter.writeCsv(file, table);
            showMessage("Exported " + outlierTable.getItems().size() + " outliers to " + file.getName());
        } catch (Exception ex) {
            showMessage("Export failed: " + ex.getMessage());
        }
    }

    /**
     * Builds the tooltip text, numbering samples from 1 (row 0 appears as "Sample 1"), adding a
     * class line only when labels exist, and printing the value to 3 decimals.
     */
    private String describeSample(int sample, double value, String metric) {
        Dataset dataset = model.getDataset();
        return "Sample " + (sample + 1)
                + "\nID: " + dataset.getSampleNames()[sample]
                + (dataset.getLabels() != null ? "\nClass: " + dataset.getLabels()[sample] : "")
                + String.format(Locale.US, "\n%s = %.3f", metric, value);
    }

    private Node withCaption(Node node, String caption) {
        Label label = new Label(caption);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        VBox box = new VBox(6, node, label);
        VBox.setVgrow(node, Priority.ALWAYS);
        return box;
    }

    /**
     * Maps the combo text to a fraction; any unrecognised value falls back to 0.95.
     */
    private double confidenceLevel() {
        return switch (confidenceCombo.getValue()) {
            case "90%" -> 0.90;
            case "99%" -> 0.99;
            default -> 0.95;
        };
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the default locale is, so table
     * cells and CSV output stay consistent.
     */
    private String formatValue(double value) {
        return String.format(Locale.US, "%.3f", value);
    }

    private VBox labeledField(String caption, Node field) {
        Label label = new Label(caption);
        label.getStyleClass().add("field-label");
        return new VBox(2, label, field);
    }

    private Label mutedLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        return label;
    }

    /**
     * showAndWait blocks until the user closes the alert.
     */
    private void showMessage(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /** Row of the outlier table; public properties for {@link PropertyValueFactory}. */
    public static final class OutlierRow {
        final int index;
        private final String sample;
        private final String cls;
        private final String t2;
        private final String q;
        private final String flag;

        public OutlierRow(int index, String sample, String cls, String t2, String q, String flag) {
            this.index = index;
            this.sample = sample;
            this.cls = cls;
            this.t2 = t2;
            this.q = q;
            this.flag = flag;
        }

        public String getSample() {
            return sample;
        }

        public String getCls() {
            return cls;
        }

        public String getT2() {
            return t2;
        }

        public String getQ() {
            return q;
        }

        public String getFlag() {
            return flag;
        }
    }
}
