/*
 * Builds a JavaFX card where the user ticks which PCA outputs to write, picks a format and presses
 * Export. onExport checks the model state, builds tables from the model's current result and
 * dataset, and then picks one of three writers by the format string. The first writes a folder
 * with one file per table (CSV, TSV, plain text). The second writes one file holding every table
 * (Excel, JSON). The third writes one binary file of named matrices (NumPy, MATLAB); it reads the
 * check boxes again rather than using the tables. Each writer returns a ReportBuilder, or null
 * when its chooser is cancelled, and the written paths, notes or error text end up in the
 * read-only report area.
 */
package app.pca;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.engine.PlsDiagnostics;
import de.daltatec.chemlab.export.ReportBuilder;
import de.daltatec.chemlab.export.Table;
import de.daltatec.chemlab.export.TableExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Export of the PCA results: selectable tables (scores, loadings, eigenvalues/explained
 * variance, outliers, selected samples) written as CSV, TSV, plain text, Excel (.xlsx), JSON,
 * NumPy (.npz) or MATLAB (.mat). HDF5 is not supported.
 */
public final class ExportPane {

    /**
     * Read at export time for the result, the dataset and the sample selection; the pane keeps no
     * copy of them.
     */
    private final PcaModel model;
    /**
     * Also used by ownerWindow to find the window that owns the file and folder choosers.
     */
    private final VBox root = new VBox(14);

    /**
     * These check boxes are read by both buildTables and exportMatrices at the moment of export,
     * so the output always follows their current state.
     */
    private CheckBox scoresBox;
    private CheckBox loadingsBox;
    private CheckBox eigenvaluesBox;
    private CheckBox outliersBox;
    private CheckBox selectedBox;
    /**
     * Its item strings are matched exactly by the switch in onExport; renaming an item without
     * changing the matching case label sends that format to the default branch.
     */
    private ComboBox<String> formatBox;
    private TextArea reportArea;

    public ExportPane(PcaModel model) {
        this.model = model;
        buildUi();
    }

    public Node getNode() {
        return root;
    }

    private void buildUi() {
        scoresBox = new CheckBox("Scores");
        scoresBox.setSelected(true);
        loadingsBox = new CheckBox("Loadings");
        loadingsBox.setSelected(true);
        eigenvaluesBox = new CheckBox("Eigenvalues & explained variance");
        eigenvaluesBox.setSelected(true);
        // Outliers and selected samples start unticked, while scores, loadings and eigenvalues
        // start ticked.
        outliersBox = new CheckBox("Outlier list (95%)");
        selectedBox = new CheckBox("Selected samples");

        FlowPane what = new FlowPane(20, 8, scoresBox, loadingsBox, eigenvaluesBox,
                outliersBox, selectedBox);

        formatBox = new ComboBox<>();
        formatBox.getItems().setAll("CSV", "TSV", "Plain text", "Excel (.xlsx)", "JSON",
                "NumPy (.npz)", "MATLAB (.mat)", "HDF5 (unsupported)");
        // CSV is preselected, so getValue is non-null when onExport first runs.
        formatBox.setValue("CSV");

        Button exportButton = new Button("Export…");
        exportButton.getStyleClass().add("btn-primary");
        exportButton.setOnAction(e -> onExport());

        HBox formatRow = new HBox(14, labeledField("Format", formatBox),
                wrapBottomLeft(exportButton));
        formatRow.setPadding(new Insets(2));

        Label heading = new Label("Export PCA Results");
        heading.getStyleClass().add("card-title");
        Label subtitle = new Label("Select the outputs and a format. Figures are exported "
                + "separately with the Save button on each plot (PNG / JPEG / TIFF / BMP / PDF "
                + "at a chosen DPI).");
        subtitle.getStyleClass().add("card-subtitle");
        subtitle.setWrapText(true);
        VBox card = new VBox(12, heading, subtitle, what, formatRow);
        card.getStyleClass().add("card");

        reportArea = new TextArea();
        reportArea.setEditable(false);
        reportArea.setPrefRowCount(8);
        reportArea.setWrapText(true);
        reportArea.setPromptText("A summary of what was written appears here, including any "
                + "Excel splitting or format notes.");
        Label reportTitle = new Label("Export report");
        reportTitle.getStyleClass().add("card-title");
        VBox reportCard = new VBox(8, reportTitle, reportArea);
        reportCard.getStyleClass().add("card");

        root.getChildren().addAll(card, reportCard);
    }

    /**
     * The guards run in order: demo notice, then a missing result, then HDF5, then an empty
     * selection. Only after all of them does a chooser dialog open.
     */
    private void onExport() {
        // When showDemoNotice returns true, nothing is written and the report area is left
        // unchanged.
        if (DemoDialog.showDemoNotice()) {
            return;
        }
        // hasResult needs a result with loadings and at least one component, so buildTables can
        // rely on componentCount() being at least 1.
        if (!model.hasResult()) {
            reportArea.setText("Compute PCA first — there are no results to export yet.");
            return;
        }
        String format = formatBox.getValue();
        // HDF5 is matched by prefix, so the combo item "HDF5 (unsupported)" lands here.
        if (format.startsWith("HDF5")) {
            reportArea.setText("HDF5 export is not supported (no pure-Java HDF5 writer is bundled)."
                    + " Use NumPy .npz or MATLAB .mat for a binary array format that scientific tools read.");
            return;
        }

        // Tables are built for every format, including NumPy and MATLAB, where they only serve as
        // the "anything ticked" check. For example, ticking only Outliers passes this check, and
        // exportMatrices then falls back to writing scores.
        List<Table> tables = buildTables();
        if (tables.isEmpty()) {
            reportArea.setText("Nothing selected to export.");
            return;
        }

        try {
            ReportBuilder report = switch (format) {
                case "CSV" -> exportToFolder(tables, ".csv");
                case "TSV" -> exportToFolder(tables, ".tsv");
                case "Plain text" -> exportToFolder(tables, ".txt");
                case "Excel (.xlsx)" -> exportToFile(tables, "*.xlsx", "pca_results.xlsx");
                case "JSON" -> exportToFile(tables, "*.json", "pca_results.json");
                case "NumPy (.npz)" -> exportMatrices("*.npz", "pca_results.npz", false);
                case "MATLAB (.mat)" -> exportMatrices("*.mat", "pca_results.mat", true);
                // Any format string without a case yields null and ends the export quietly, the
                // same way a cancelled chooser does.
                default -> null;
            };
            if (report == null) {
                return; // cancelled
            }
            StringBuilder text = new StringBuilder("Export complete.\n\n");
            // Each written file is listed by absolute path, in the order the writer recorded it.
            for (File file : report.files) {
                text.append("• ").append(file.getAbsolutePath()).append('\n');
            }
            // Writer notes, such as Excel splitting, are appended only when there are any.
            if (!report.lines.isEmpty()) {
                text.append('\n').append(report.toText());
            }
            reportArea.setText(text.toString());
        } catch (Exception ex) {
            reportArea.setText("Export failed: " + ex.getMessage());
        }
    }

    /**
     * Writes one file per table into the chosen folder and merges the per-file reports into one. A
     * cancelled folder dialog returns null before any file is created.
     */
    private ReportBuilder exportToFolder(List<Table> tables, String extension) throws Exception {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose a folder for the exported files");
        File directory = chooser.showDialog(ownerWindow());
        if (directory == null) {
            return null;
        }
        ReportBuilder combined = new ReportBuilder();
        for (Table table : tables) {
            // File names come from the table titles, for example "Explained Variance" becomes
            // "Explained_Variance.csv".
            File file = new File(directory, sanitizeFileName(table.title) + extension);
            ReportBuilder part = switch (extension) {
                case ".csv" -> TableExporter.writeCsv(file, table);
                case ".tsv" -> TableExporter.writeCsv(file, table, '\t');
                // Any extension other than .csv or .tsv (here only .txt) is written as fixed-width
                // text.
                default -> TableExporter.writeFixedWidth(file, table);
            };
            // Files and notes from every table are collected so that onExport can list them
            // together.
            combined.files.addAll(part.files);
            combined.lines.addAll(part.lines);
        }
        return combined;
    }

    /**
     * Writes all tables into one file. The writer is chosen by whether the filter pattern contains
     * "xlsx"; every other pattern is written as JSON.
     */
    private ReportBuilder exportToFile(List<Table> tables, String extension, String defaultName)
            throws Exception {
        File file = chooseSaveFile(extension, defaultName);
        if (file == null) {
            return null;
        }
        return extension.contains("xlsx") ? TableExporter.writeExcel(file, tables)
                : TableExporter.writeJson(file, tables);
    }

    /**
     * Builds named matrices directly from the projector arrays, not from the tables, so scores and
     * loadings go in as stored rather than cut to componentCount() columns. The LinkedHashMap
     * keeps the insertion order for the written variables.
     */
    private ReportBuilder exportMatrices(String extension, String defaultName, boolean mat)
            throws Exception {
        File file = chooseSaveFile(extension, defaultName);
        if (file == null) {
            return null;
        }
        Projector projector = model.getEffectiveResult();
        LinkedHashMap<String, double[][]> variables = new LinkedHashMap<>();
        if (scoresBox.isSelected()) {
            variables.put("scores", projector.scores);
        }
        if (loadingsBox.isSelected()) {
            variables.put("loadings", projector.weights);
        }
        if (eigenvaluesBox.isSelected()) {
            // Each per-component vector is wrapped as a single-row matrix; with 3 components,
            // eigenvalues becomes a 1×3 array.
            variables.put("eigenvalues", new double[][] { projector.eigenvalues });
            variables.put("explained_variance", new double[][] { projector.explainedRatio });
            variables.put("cumulative_variance", new double[][] { projector.cumulativeRatio });
        }
        // A ticked "Selected samples" box with an empty selection adds nothing here, just as it
        // adds no table.
        if (selectedBox.isSelected() && !model.getSelected().isEmpty()) {
            variables.put("selected_scores", selectedScores());
        }
        // Reached when only Outliers and/or an empty selection were ticked, since outliers have no
        // matrix form here; scores are then written so the file is not empty.
        if (variables.isEmpty()) {
            variables.put("scores", projector.scores);
        }
        // The mat flag alone picks the writer; the extension string plays no part in this choice.
        return mat ? TableExporter.writeMat(file, variables)
                : TableExporter.writeNpz(file, variables);
    }

    /**
     * Tables follow the check-box order. Column count comes from componentCount(); score rows
     * follow the length of result.scores and loading rows the length of result.weights. The name
     * arrays must be at least that long.
     */
    private List<Table> buildTables() {
        List<Table> tables = new ArrayList<>();
        Projector result = model.getEffectiveResult();
        Dataset dataset = model.getDataset();
        // Every table uses this component count for its PC columns. With 3 components, the scores
        // header is Sample, Class, PC1, PC2, PC3.
        int limit = result.componentCount();

        if (scoresBox.isSelected()) {
            String[] header = new String[2 + limit];
            header[0] = "Sample";
            header[1] = "Class";
            for (int c = 0; c < limit; c++) {
                header[2 + c] = "PC" + (c + 1);
            }
            Table table = new Table("Scores", header);
            for (int sample = 0; sample < result.scores.length; sample++) {
                Object[] row = new Object[2 + limit];
                row[0] = dataset.getSampleNames()[sample];
                // Without labels the Class column holds empty strings, so every row keeps the same
                // width.
                row[1] = dataset.getLabels() != null ? dataset.getLabels()[sample] : "";
                for (int c = 0; c < limit; c++) {
                    row[2 + c] = result.scores[sample][c];
                }
                table.addRow(row);
            }
            tables.add(table);
        }

        if (loadingsBox.isSelected()) {
            String[] header = new String[1 + limit];
            header[0] = "Feature";
            for (int c = 0; c < limit; c++) {
                header[1 + c] = "PC" + (c + 1);
            }
            Table table = new Table("Loadings", header);
            for (int feature = 0; feature < result.weights.length; feature++) {
                Object[] row = new Object[1 + limit];
                row[0] = dataset.getFeatureNames()[feature];
                for (int c = 0; c < limit; c++) {
                    row[1 + c] = result.weights[feature][c];
                }
                table.addRow(row);
            }
            tables.add(table);
        }

        if (eigenvaluesBox.isSelected()) {
            Table table = new Table("Explained Variance",
                    "Component", "Eigenvalue", "ExplainedPct", "CumulativePct");
            for (int c = 0; c < limit; c++) {
                // The ratios are stored as fractions and shown as percentages, so 0.425 is written
                // as 42.5.
                table.addRow("PC" + (c + 1), result.eigenvalues[c],
                        result.explainedRatio[c] * 100.0, result.cumulativeRatio[c] * 100.0);
            }
            tables.add(table);
        }

        if (outliersBox.isSelected()) {
            // Diagnostics are computed only when this table is ticked, using the same component
            // count and a 0.95 level. The row count follows diag.t2, not the scores.
            PlsDiagnostics.DiagnosticsResult diag =
                    PlsDiagnostics.diagnose(result, dataset.getValues(), limit, 0.95);
            Table table = new Table("Outliers",
                    "Sample", "Class", "HotellingT2", "Qresidual", "Outlier");
            for (int sample = 0; sample < diag.t2.length; sample++) {
                table.addRow(dataset.getSampleNames()[sample],
                        dataset.getLabels() != null ? dataset.getLabels()[sample] : "",
                        diag.t2[sample], diag.spe[sample],
                        diag.outliers[sample] ? "yes" : "no");
            }
            tables.add(table);
        }

        // Skipped both when the box is unticked and when nothing is selected, so a ticked box
        // alone does not guarantee a table.
        if (selectedBox.isSelected() && !model.getSelected().isEmpty()) {
            String[] header = new String[2 + limit];
            header[0] = "Sample";
            header[1] = "Class";
            for (int c = 0; c < limit; c++) {
                header[2 + c] = "PC" + (c + 1);
            }
            Table table = new Table("Selected Samples", header);
            // Rows follow the iteration order of the selection. Each index addresses both the
            // sample names and result.scores.
            for (int sample : model.getSelected()) {
                Object[] row = new Object[2 + limit];
                row[0] = dataset.getSampleNames()[sample];
                row[1] = dataset.getLabels() != null ? dataset.getLabels()[sample] : "";
                for (int c = 0; c < limit; c++) {
                    row[2 + c] = result.scores[sample][c];
                }
                table.addRow(row);
            }
            tables.add(table);
        }
        return tables;
    }

    /**
     * Each row is cloned, so the matrix shares no arrays with the result. Rows keep every column
     * of result.scores, while the table version keeps only componentCount() columns.
     */
    private double[][] selectedScores() {
        // Copied into a list for indexed access. The order matches the iteration used for the
        // selected-samples table, so the rows line up with that table.
        java.util.List<Integer> selection = new java.util.ArrayList<>(model.getSelected());
        Projector result = model.getEffectiveResult();
        double[][] scores = new double[selection.size()][];
        for (int i = 0; i < selection.size(); i++) {
            scores[i] = result.scores[selection.get(i)].clone();
        }
        return scores;
    }

    /**
     * Returns null when showDemoNotice returns true or the dialog is cancelled, and callers treat
     * both as a cancelled export. The extension pattern, such as "*.xlsx", serves as both the
     * filter description and its glob.
     */
    private File chooseSaveFile(String extension, String defaultName) {
        if (DemoDialog.showDemoNotice()) {
            return null;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export PCA results");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(extension, extension));
        chooser.setInitialFileName(defaultName);
        return chooser.showSaveDialog(ownerWindow());
    }

    private Window ownerWindow() {
        // Before the pane is attached to a scene there is no window, and the choosers open without
        // an owner.
        return root.getScene() == null ? null : root.getScene().getWindow();
    }

    private String sanitizeFileName(String base) {
        // Each run of characters other than letters, digits, underscore or hyphen becomes a single
        // underscore, so "Selected  Samples!" becomes "Selected_Samples_".
        return base.replaceAll("[^A-Za-z0-9_-]+", "_");
    }

    private VBox labeledField(String caption, Node field) {
        Label label = new Label(caption);
        label.getStyleClass().add("field-label");
        return new VBox(4, label, field);
    }

    private VBox wrapBottomLeft(Node node) {
        VBox wrapper = new VBox(node);
        wrapper.setAlignment(Pos.BOTTOM_LEFT);
        return wrapper;
    }

}
