package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.classify.predict.UnknownSamples;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnProfiler;
import de.daltatec.chemlab.data.ColumnRole;
import de.daltatec.chemlab.data.ColumnRoleAssigner;
import de.daltatec.chemlab.data.ColumnType;
import de.daltatec.chemlab.data.DataTable;
import de.daltatec.chemlab.data.DatasetBuilder;
import de.daltatec.chemlab.data.Finding2;
import de.daltatec.chemlab.data.ImportOptions;
import de.daltatec.chemlab.ui.layout.ColumnsPane;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import app.pca.AnalysisSession;
import app.pca.ColumnConfigPane;
import app.pca.ColumnPreview;
import app.pca.DataFileLoader;
import app.pca.DataPreviewPane;
import app.pca.DataSummaryPane;
import app.pca.TrafficLightChips;
import app.pca.WizardStepBase;

/**
 * Import Step - load a table of samples × features and turn it into the session's dataset.
 *
 * <p>Features:
 * <ul>
 *   <li>Open a CSV, TXT or XLSX file; columns are profiled and given roles automatically</li>
 *   <li>Column table (name, type, role, encoding, order) with a per-column preview</li>
 *   <li>Data preview with in-place fixes of sample names/classes and sample removal</li>
 *   <li>Data summary, analysis type, missing values and the unknown class</li>
 * </ul>
 *
 * <p>The VOCal form ({@link #create}) has no file chooser and no column table: VOCal has already
 * fixed the layout (name, areas, class), so it shows the module's table for checking, removing
 * samples and choosing the unknown class.
 */
public class ImportStep extends WizardStepBase {

    /** Placeholder in the unknown-class choice for "every sample is used for training". */
    private static final String NO_UNKNOWN = "(none)";

    @FXML
    private StackPane content;
    @FXML
    private Label titleLabel;
    @FXML
    private Label subtitleLabel;

    /** True for the VOCal form, which shows the module's data instead of opening a file. */
    private final boolean moduleForm;
    private final ImportOptions options = new ImportOptions();

    /** The table being configured; null until a file is loaded. */
    DataTable table;
    /** The target column of the last build, so the analysis type is detected only for a new one. */
    private ColumnInfo detectedTarget;
    /** Label of the class whose samples are kept apart for prediction; null for none. */
    private String unknownLabel;
    /** Set while the step fills its own combo boxes, so that is not taken as a user choice. */
    private boolean updating;

    // ---- Parts ----
    final ColumnConfigPane columnPane = new ColumnConfigPane();
    final ColumnPreview columnPreview = new ColumnPreview();
    final DataPreviewPane dataPreview = new DataPreviewPane();
    final DataSummaryPane summaryPane = new DataSummaryPane();

    // ---- Controls ----
    private Label sourceLabel;
    private VBox findingsBox;
    final Label statusLabel = new Label();
    ComboBox<AnalysisType> analysisChoice;
    ComboBox<ImportOptions.MissingStrategy> missingChoice;
    ComboBox<String> unknownChoice;

    public ImportStep(AnalysisSession session) {
        this(session, false);
    }

    private ImportStep(AnalysisSession session, boolean moduleForm) {
        super(session, "import", "Import Data", moduleForm
                ? "Check the feature table passed by VOCal"
                : "Load a table of samples × features");
        this.moduleForm = moduleForm;
        // The module keeps its values as VOCal integrated them; gaps are for Preprocess to fill.
        if (moduleForm) {
            options.missingStrategy = ImportOptions.MissingStrategy.KEEP_NAN;
        }
        // Every later step needs the dataset built here.
        bindComplete(session.baseDatasetProperty().isNotNull());
    }

    /**
     * The VOCal form: shows and confirms the data the module has already put into the session,
     * with no file chooser.
     */
    public static ImportStep create(AnalysisSession session) {
        return new ImportStep(session, true);
    }

    @Override
    protected Node createView() {
        return loadFxml("/fxml/import-step.fxml");
    }

    @FXML
    private void initialize() {
        if (titleLabel != null) titleLabel.setText(getTitle());
        if (subtitleLabel != null) subtitleLabel.setText(getDescription());

        columnPane.setChangeListener(this::tableChanged);
        columnPane.setOrderProvider(this::distinctValues);
        columnPane.selectedColumnProperty().addListener((o, a, col) -> {
            if (table != null) columnPreview.showColumn(table, col);
            summaryPane.showColumnStats(col);
        });

        dataPreview.setEditable(true);
        dataPreview.setMultiSelect(true);
        // An edited sample name or class changes the counts the summary and the dataset rest on.
        dataPreview.setChangeHandler(() -> {
            reprofile();
            tableChanged();
        });
        dataPreview.setSelectionHandler(this::removeSamples);
        // Column statistics follow the column table, which the module form does not have.
        summaryPane.setStatsVisible(!moduleForm);

        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("pca-tabs");
        Tab columnsTab = new Tab("Columns", buildColumnsSection());
        Tab dataTab = new Tab("Data", dataPreview);
        Tab summaryTab = new Tab("Summary", summaryPane);
        // The VOCal layout is fixed, so the module form has no column table.
        if (!moduleForm) tabs.getTabs().add(columnsTab);
        tabs.getTabs().addAll(dataTab, summaryTab);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        VBox top = new VBox(16, new ColumnsPane(440, 16, new double[]{5, 5},
                buildSourceCard(), buildSettingsCard()), tabs);
        if (content != null) content.getChildren().setAll(top);

        if (moduleForm) showModuleData();
    }

    // ---------------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------------

    private Node buildSourceCard() {
        Label title = new Label(moduleForm ? "Data from VOCal" : "Data file");
        title.getStyleClass().add("card-title");
        sourceLabel = new Label(moduleForm ? "No data passed by VOCal." : "No file loaded.");
        sourceLabel.getStyleClass().add("text-muted");
        sourceLabel.setWrapText(true);
        findingsBox = new VBox(6);

        VBox card = new VBox(10, title);
        if (!moduleForm) {
            Button open = new Button("Open data file…");
            open.getStyleClass().add("btn-primary");
            open.setOnAction(e -> chooseFile());
            HBox row = new HBox(12, open, sourceLabel);
            row.setAlignment(Pos.CENTER_LEFT);
            card.getChildren().add(row);
        } else {
            card.getChildren().add(sourceLabel);
        }
        card.getChildren().add(findingsBox);
        card.getStyleClass().add("card");
        return card;
    }

    private Node buildSettingsCard() {
        Label title = new Label("Dataset");
        title.getStyleClass().add("card-title");

        analysisChoice = new ComboBox<>(FXCollections.observableArrayList(AnalysisType.values()));
        analysisChoice.setButtonCell(labelCell(AnalysisType::label));
        analysisChoice.setCellFactory(l -> labelCell(AnalysisType::label));
        analysisChoice.setValue(context.getAnalysisType());
        analysisChoice.setOnAction(e -> {
            if (!updating && analysisChoice.getValue() != null) {
                context.setAnalysisType(analysisChoice.getValue());
            }
        });
        context.analysisTypeProperty().addListener((o, a, b) -> analysisChoice.setValue(b));

        missingChoice = new ComboBox<>(
                FXCollections.observableArrayList(ImportOptions.MissingStrategy.values()));
        missingChoice.setButtonCell(labelCell(ImportOptions.MissingStrategy::label));
        missingChoice.setCellFactory(l -> labelCell(ImportOptions.MissingStrategy::label));
        missingChoice.setValue(options.missingStrategy);
        missingChoice.setOnAction(e -> {
            if (missingChoice.getValue() == null) return;
            options.missingStrategy = missingChoice.getValue();
            buildDataset();
        });

        unknownChoice = new ComboBox<>();
        unknownChoice.setOnAction(e -> {
            if (updating || unknownChoice.getValue() == null) return;
            unknownLabel = NO_UNKNOWN.equals(unknownChoice.getValue()) ? null : unknownChoice.getValue();
            buildDataset();
        });

        FlowPane settings = new FlowPane(16, 10);
        // The VOCal module only classifies, so it offers no choice of analysis type.
        if (!moduleForm) settings.getChildren().add(labelled("Analysis type", analysisChoice));
        settings.getChildren().addAll(
                labelled("Missing values", missingChoice),
                labelled("Unknown class (predict only)", unknownChoice));

        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().add("text-muted");
        VBox card = new VBox(10, title, settings, statusLabel);
        card.getStyleClass().add("card");
        return card;
    }

    private Node buildColumnsSection() {
        TextField filter = new TextField();
        filter.setPromptText("Filter columns…");
        filter.textProperty().addListener((o, a, text) -> {
            String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
            columnPane.setColumnFilter(q.isEmpty() ? null
                    : c -> c.label != null && c.label.toLowerCase(Locale.ROOT).contains(q));
        });
        VBox left = new VBox(8, filter, columnPane);
        VBox.setVgrow(columnPane, Priority.ALWAYS);
        return new ColumnsPane(440, 16, new double[]{6, 4}, left, columnPreview);
    }

    private static VBox labelled(String caption, Node control) {
        Label label = new Label(caption);
        label.getStyleClass().add("metric-label");
        return new VBox(4, label, control);
    }

    private static <T> ListCell<T> labelCell(java.util.function.Function<T, String> text) {
        return new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : text.apply(item));
            }
        };
    }

    // ---------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------

    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open data file");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Data files (*.csv, *.txt, *.xlsx)",
                        "*.csv", "*.txt", "*.xlsx"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File file = chooser.showOpenDialog(
                content != null && content.getScene() != null ? content.getScene().getWindow() : null);
        if (file != null) loadFile(file);
    }

    /**
     * Reads the file, profiles its columns, assigns their roles and builds the dataset. A file
     * that cannot be read or holds no data leaves the current data in place and says why.
     */
    void loadFile(File file) {
        DataTable loaded;
        try {
            loaded = DataFileLoader.load(file);
        } catch (RuntimeException e) {
            // Unreadable text, a broken workbook or an unsupported extension all end here.
            showError("Could not read " + file.getName() + ": " + messageOf(e));
            return;
        }
        if (loaded.columnCount() == 0 || loaded.rowCount() == 0) {
            showError(file.getName() + " holds no data rows — a header row and at least one "
                    + "sample row are needed.");
            return;
        }
        ColumnProfiler.profile(loaded);
        List<Finding2> findings = ColumnRoleAssigner.assignRoles(loaded);
        sourceLabel.setText(file.getName() + " — " + loaded.rowCount() + " rows × "
                + loaded.columnCount() + " columns");
        showTable(loaded, findings);
    }

    /**
     * The VOCal form: turns the module's data (every sample, the unknown ones included) back into
     * a table (name, areas, class) so the same panes show it and the same builder rebuilds it
     * after changes.
     */
    private void showModuleData() {
        Dataset data = context.getWorkingDataset() != null
                ? context.getWorkingDataset() : context.getBaseDataset();
        if (data == null) return;

        int n = data.sampleCount();
        int m = data.featureCount();
        List<String> header = new ArrayList<>(m + 2);
        header.add("Sample");
        header.addAll(List.of(data.getFeatureNames()));
        header.add("Class");
        String[][] cells = new String[n][m + 2];
        double[][] values = data.getValues();
        for (int i = 0; i < n; i++) {
            cells[i][0] = data.getSampleNames()[i];
            // Double.toString round-trips exactly, and NaN reads back as a missing cell.
            for (int j = 0; j < m; j++) cells[i][j + 1] = Double.toString(values[i][j]);
            cells[i][m + 1] = data.getLabels() != null ? data.getLabels()[i] : null;
        }
        DataTable moduleTable = new DataTable(cells, header);
        moduleTable.name = "VOCal";
        ColumnProfiler.profile(moduleTable);
        // The layout is fixed, so the roles are set rather than guessed from names and values.
        List<ColumnInfo> columns = moduleTable.getColumns();
        for (ColumnInfo c : columns) {
            c.role = ColumnRole.FEATURE;
            c.type = ColumnType.NUMERIC;
        }
        columns.get(0).role = ColumnRole.SAMPLE_ID;
        columns.get(0).type = ColumnType.TEXT;
        columns.get(m + 1).role = ColumnRole.TARGET;
        columns.get(m + 1).type = ColumnType.CATEGORICAL;

        unknownLabel = UnknownSamples.findUnknownLabel(data);
        detectedTarget = columns.get(m + 1);
        sourceLabel.setText(n + " samples × " + m + " evaluation areas");
        // The session already holds this data, so nothing is rebuilt until the user changes it.
        showTable(moduleTable, ColumnRoleAssigner.buildSummary(moduleTable));
        refreshUnknownChoice(data);
        showBuilt(data);
    }

    private void showTable(DataTable loaded, List<Finding2> findings) {
        this.table = loaded;
        columnPane.setDataset(loaded);
        dataPreview.setData(loaded);
        summaryPane.showOverview(loaded);
        summaryPane.showColumnStats(null);
        columnPreview.showColumn(loaded, null);
        showFindings(findings);
        if (!moduleForm) {
            detectedTarget = null;
            buildDataset();
        }
    }

    // ---------------------------------------------------------------------
    // Changes
    // ---------------------------------------------------------------------

    /** Called after any change to the table: names, types, roles, encodings, order, cells. */
    private void tableChanged() {
        if (table == null) return;
        // A renamed column needs new preview headers; roles and counts feed the summary.
        dataPreview.setData(table);
        summaryPane.showOverview(table);
        summaryPane.showColumnStats(columnPane.selectedColumnProperty().get());
        showFindings(ColumnRoleAssigner.buildSummary(table));
        buildDataset();
    }

    /** Removes samples chosen in the preview (the table refuses to remove every sample). */
    private void removeSamples(int[] rows) {
        if (table == null) return;
        int removed = table.removeRows(rows);
        if (removed == 0) {
            showError("At least one sample must remain.");
            return;
        }
        reprofile();
        tableChanged();
    }

    /**
     * Profiles the columns again after their cells changed. Profiling resets each type to the one
     * the values suggest, so the types chosen in the column table are put back.
     */
    private void reprofile() {
        Map<ColumnInfo, ColumnType> chosen = new HashMap<>();
        for (ColumnInfo c : table.getColumns()) chosen.put(c, c.type);
        ColumnProfiler.profile(table);
        for (ColumnInfo c : table.getColumns()) c.type = chosen.get(c);
    }

    /** The column's distinct values in order of appearance, for the ordinal-order dialog. */
    private List<String> distinctValues(ColumnInfo column) {
        Set<String> values = new LinkedHashSet<>();
        if (table != null) {
            for (String v : table.columnValues(column.index)) {
                if (!DataTable.isMissing(v)) values.add(v);
            }
        }
        return new ArrayList<>(values);
    }

    // ---------------------------------------------------------------------
    // Building the dataset
    // ---------------------------------------------------------------------

    /**
     * Builds the dataset from the table and hands it to the session: all samples as the working
     * dataset, the known ones (without the unknown class) as the base dataset the next steps use.
     */
    void buildDataset() {
        if (table == null) return;
        Dataset built;
        try {
            built = DatasetBuilder.build(table, options);
        } catch (IllegalStateException e) {
            // No features, too many levels to encode, or no row left: the next steps get no data.
            context.setWorkingDataset(null);
            context.setSelectedDataset(null);
            context.setBaseDataset(null);
            showError(e.getMessage());
            return;
        }
        context.setWorkingDataset(built);
        ColumnInfo target = table.targetColumn();
        // A new target decides the unknown class and the analysis type; the user's choices stand
        // until then.
        if (target != detectedTarget) {
            detectedTarget = target;
            unknownLabel = UnknownSamples.findUnknownLabel(built);
            context.setAnalysisType(AnalysisType.detect(
                    UnknownSamples.split(built, unknownLabel).known()));
        }
        refreshUnknownChoice(built);
        context.runAnalysis(unknownLabel);
        showBuilt(built);
    }

    /** Offers the dataset's classes as the unknown class; keeps the choice while it exists. */
    private void refreshUnknownChoice(Dataset data) {
        List<String> classes = data.getLabels() != null ? data.distinctLabels() : List.of();
        if (unknownLabel != null && !classes.contains(unknownLabel)) {
            unknownLabel = null;
        }
        List<String> items = new ArrayList<>();
        items.add(NO_UNKNOWN);
        // A regression target has no classes to set aside, only the reserved spellings.
        if (context.getAnalysisType() != AnalysisType.REGRESSION) {
            items.addAll(classes);
        } else if (unknownLabel != null) {
            items.add(unknownLabel);
        }
        updating = true;
        unknownChoice.setItems(FXCollections.observableArrayList(items));
        unknownChoice.setValue(unknownLabel != null ? unknownLabel : NO_UNKNOWN);
        updating = false;
    }

    private void showBuilt(Dataset all) {
        Dataset base = context.getBaseDataset();
        if (base == null) {
            showError("Every sample belongs to the unknown class — no samples are left to train on.");
            return;
        }
        int unknown = all.sampleCount() - base.sampleCount();
        StringBuilder text = new StringBuilder("Dataset ready: " + base.sampleCount()
                + " samples × " + base.featureCount() + " features");
        if (base.getLabels() != null && context.getAnalysisType() == AnalysisType.CLASSIFICATION) {
            text.append(", ").append(base.classCount()).append(" classes");
        }
        if (unknown > 0) {
            text.append(" · ").append(unknown).append(" unknown sample(s) kept for prediction");
        }
        statusLabel.getStyleClass().removeAll("tl-critical");
        statusLabel.setText(text.toString());
    }

    private void showError(String message) {
        if (!statusLabel.getStyleClass().contains("tl-critical")) {
            statusLabel.getStyleClass().add("tl-critical");
        }
        statusLabel.setText(message);
    }

    private void showFindings(List<Finding2> findings) {
        findingsBox.getChildren().clear();
        for (Finding2 f : findings) {
            Label dot = new Label(TrafficLightChips.symbol(f.level()));
            dot.getStyleClass().add(TrafficLightChips.dotStyleClass(f.level()));
            dot.setMinWidth(Region.USE_PREF_SIZE);
            Label text = new Label(f.message());
            text.setWrapText(true);
            HBox row = new HBox(8, dot, text);
            row.setAlignment(Pos.TOP_LEFT);
            row.setPadding(new Insets(0, 0, 0, 2));
            findingsBox.getChildren().add(row);
        }
    }

    private static String messageOf(Throwable e) {
        // Wrapped I/O errors carry the useful text in their cause.
        Throwable t = e;
        while (t.getCause() != null && (t.getMessage() == null || t instanceof java.io.UncheckedIOException)) {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }
}
