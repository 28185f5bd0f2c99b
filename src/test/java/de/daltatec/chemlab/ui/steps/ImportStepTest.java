/*
 * Writes the sample dataset to temporary CSV and XLSX files, loads them through the step's
 * loadFile on the FX thread and checks the datasets the session then holds. Role changes are made
 * through the role combo boxes of the column table, which roleBox finds again after each change
 * because the table redraws its cells. Failures must leave a message in the status label and keep
 * any data already loaded. The module form starts from a session that already holds a working
 * dataset with unknown samples. The tests read the step's status label, column pane, table,
 * unknown choice and data preview directly, and close their stages after each test.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnRole;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.pca.AnalysisSession;

import static de.daltatec.chemlab.ui.steps.FxSteps.fx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Import step on the sample dataset, built directly on a session behind the licence gate. */
class ImportStepTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        FxSteps.startToolkit();
    }

    /**
     * Closes every stage FxSteps.show opened during the test, so windows do not pile up across
     * tests.
     */
    @AfterEach
    void closeStages() throws Exception {
        FxSteps.closeStages();
    }

    /** The sample dataset as rows: a name column, the 50 channels and the class. */
    private static List<String[]> sampleRows() {
        Dataset data = SampleData.createSampleDataset();
        List<String[]> rows = new ArrayList<>();
        // Two columns more than the features, one for the name and one for the class; with 50
        // features a row holds 52 cells.
        String[] header = new String[data.featureCount() + 2];
        header[0] = "Sample";
        System.arraycopy(data.getFeatureNames(), 0, header, 1, data.featureCount());
        header[header.length - 1] = "Class";
        rows.add(header);
        for (int i = 0; i < data.sampleCount(); i++) {
            String[] row = new String[header.length];
            row[0] = data.getSampleNames()[i];
            for (int j = 0; j < data.featureCount(); j++) {
                // Double.toString gives a text that parses back to the same double, so the CSV
                // test can compare row 5 exactly.
                row[j + 1] = Double.toString(data.getValues()[i][j]);
            }
            row[row.length - 1] = data.getLabels()[i];
            rows.add(row);
        }
        return rows;
    }

    /** The sample table as a spreadsheet exports it: every cell quoted, behind a byte order mark. */
    private Path writeCsv() throws IOException {
        // The byte order mark comes before the first header cell; the later check that "Sample"
        // gets the SAMPLE_ID role needs the importer to strip it.
        StringBuilder text = new StringBuilder("\uFEFF");
        for (String[] row : sampleRows()) {
            for (int c = 0; c < row.length; c++) {
                if (c > 0) text.append(',');
                // Every cell is quoted, numbers included, so the importer has to unquote values
                // before it parses them.
                text.append('"').append(row[c]).append('"');
            }
            text.append('\n');
        }
        return Files.writeString(dir.resolve("sample.csv"), text);
    }

    private Path writeXlsx() throws IOException {
        Path file = dir.resolve("sample.xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            Workbook workbook = new Workbook(out, "test", "1.0");
            Worksheet sheet = workbook.newWorksheet("Data");
            List<String[]> rows = sampleRows();
            for (int r = 0; r < rows.size(); r++) {
                String[] row = rows.get(r);
                for (int c = 0; c < row.length; c++) {
                    // Only data rows between the name and class columns hold numbers; with 52
                    // columns, c runs over 1 to 50, while the header row, names and labels stay
                    // text.
                    boolean number = r > 0 && c > 0 && c < row.length - 1;
                    if (number) {
                        sheet.value(r, c, Double.parseDouble(row[c]));
                    } else {
                        sheet.value(r, c, row[c]);
                    }
                }
            }
            // finish writes the end of the workbook and must come before the stream is closed.
            workbook.finish();
        }
        return file;
    }

    private ImportStep shownStep(AnalysisSession session, boolean module) throws Exception {
        // The step is built on the FX thread because it creates controls; module picks
        // ImportStep.create, which the vocal test uses to show the session's data.
        ImportStep step = FxSteps.onFx(() -> module ? ImportStep.create(session) : new ImportStep(session));
        FxSteps.show(step);
        return step;
    }

    @Test
    void loadsCsvAndXlsxIntoTheSameDataset() throws Exception {
        AnalysisSession session = new AnalysisSession();
        ImportStep step = shownStep(session, false);
        Path csv = writeCsv();
        Path xlsx = writeXlsx();

        Dataset fromCsv = FxSteps.onFx(() -> {
            step.loadFile(csv.toFile());
            return session.getBaseDataset();
        });
        // If nothing was loaded, the status text becomes the failure message.
        assertNotNull(fromCsv, step.statusLabel.getText());
        Dataset sample = SampleData.createSampleDataset();
        assertEquals(72, fromCsv.sampleCount());
        assertEquals(50, fromCsv.featureCount());
        assertEquals(List.of("Class 1", "Class 2", "Class 3"), fromCsv.distinctLabels());
        assertArrayEquals(sample.getSampleNames(), fromCsv.getSampleNames());
        assertArrayEquals(sample.getValues()[5], fromCsv.getValues()[5]);
        // Class labels in the last column make the session a classification.
        assertEquals(AnalysisType.CLASSIFICATION, session.getAnalysisType());
        assertTrue(step.isComplete());
        assertEquals(ColumnRole.SAMPLE_ID, roleBox(step, "Sample").getValue());

        Dataset fromXlsx = FxSteps.onFx(() -> {
            step.loadFile(xlsx.toFile());
            return session.getBaseDataset();
        });
        // An identity check: the second load must set a new base dataset, not keep the first.
        assertTrue(fromXlsx != fromCsv, "the XLSX file replaces the CSV data");
        assertArrayEquals(fromCsv.getFeatureNames(), fromXlsx.getFeatureNames());
        assertArrayEquals(fromCsv.getLabels(), fromXlsx.getLabels());
        for (int i = 0; i < fromCsv.sampleCount(); i++) {
            // The XLSX cells hold numbers written from the same parsed doubles, so values agree
            // within 1e-12.
            assertArrayEquals(fromCsv.getValues()[i], fromXlsx.getValues()[i], 1e-12);
        }
    }

    @Test
    void aRoleChosenInTheColumnTableRebuildsTheDatasetTheNextStepsSee() throws Exception {
        AnalysisSession session = new AnalysisSession();
        ImportStep step = shownStep(session, false);
        Path csv = writeCsv();
        fx(() -> step.loadFile(csv.toFile()));
        String channel = SampleData.createSampleDataset().getFeatureNames()[0];

        ComboBox<ColumnRole> roleBox = roleBox(step, channel);
        assertEquals(ColumnRole.FEATURE, roleBox.getValue());
        // Excluding one of the 50 channels leaves 49 features in the active dataset.
        fx(() -> roleBox.setValue(ColumnRole.EXCLUDED));
        Dataset active = session.getActiveDataset();
        assertEquals(49, active.featureCount());
        assertFalse(Arrays.asList(active.getFeatureNames()).contains(channel));

        // A continuous target takes the place of the class column, which turns into a one-hot
        // encoded feature, and the analysis becomes a regression.
        ComboBox<ColumnRole> excludedBox = roleBox(step, channel);
        fx(() -> excludedBox.setValue(ColumnRole.TARGET));
        active = session.getActiveDataset();
        assertEquals(AnalysisType.REGRESSION, session.getAnalysisType());
        // The 49 remaining channels plus one one-hot column for each of the three classes give 52
        // features.
        assertEquals(49 + 3, active.featureCount());
        assertTrue(Arrays.asList(active.getFeatureNames()).contains("Class=Class 2"));
        assertEquals(72, active.getLabels().length);
        // The target column's values become the labels as text, so the first label parses back to
        // the first sample's value of that channel.
        assertEquals(Double.parseDouble(active.getLabels()[0]),
                SampleData.createSampleDataset().getValues()[0][0], 1e-12);
    }

    /** The role box in the column table's row of the named column. */
    @SuppressWarnings("unchecked")
    private static ComboBox<ColumnRole> roleBox(ImportStep step, String column) throws Exception {
        // The table redraws its cells after a role change, so each lookup lays it out afresh.
        fx(() -> {
            // CSS and layout make the table build cells for its current rows; only rows it has
            // laid out have role boxes.
            step.columnPane.applyCss();
            step.columnPane.layout();
        });
        return FxSteps.onFx(() -> {
            for (Node n : step.columnPane.lookupAll(".combo-box")) {
                // A box counts as a role box when it offers TARGET, sits directly in a table cell
                // and that cell's row holds the ColumnInfo with the given label.
                if (n instanceof ComboBox<?> box && box.getItems().contains(ColumnRole.TARGET)
                        && box.getParent() instanceof TableCell<?, ?> cell
                        && cell.getTableRow() != null
                        && cell.getTableRow().getItem() instanceof ColumnInfo info
                        && column.equals(info.label)) {
                    return (ComboBox<ColumnRole>) box;
                }
            }
            // Thrown on the FX thread, the error fails the onFx call and so the test.
            throw new AssertionError("no role box for " + column);
        });
    }

    @Test
    void reportsAnEmptyOrMalformedFileAndKeepsTheData() throws Exception {
        AnalysisSession session = new AnalysisSession();
        ImportStep step = shownStep(session, false);
        // An empty file, a header without rows and a text file with a workbook extension each hit
        // a different failure path.
        Path empty = Files.writeString(dir.resolve("empty.csv"), "");
        Path headerOnly = Files.writeString(dir.resolve("header.csv"), "Sample,a,b,Class\n");
        Path broken = Files.writeString(dir.resolve("broken.xlsx"), "not a workbook");

        String status = FxSteps.onFx(() -> {
            step.loadFile(empty.toFile());
            return step.statusLabel.getText();
        });
        assertTrue(status.contains("empty.csv"), status);
        // The failed first load leaves no base dataset, so the step stays incomplete.
        assertNull(session.getBaseDataset());
        assertFalse(step.isComplete());

        status = FxSteps.onFx(() -> {
            step.loadFile(headerOnly.toFile());
            return step.statusLabel.getText();
        });
        assertTrue(status.contains("holds no data rows"), status);

        Path csv = writeCsv();
        Dataset loaded = FxSteps.onFx(() -> {
            step.loadFile(csv.toFile());
            // Both loads run in one FX call; the broken workbook must leave the CSV data as the
            // base dataset.
            step.loadFile(broken.toFile());
            return session.getBaseDataset();
        });
        assertTrue(step.statusLabel.getText().startsWith("Could not read broken.xlsx"),
                step.statusLabel.getText());
        assertNotNull(loaded, "a file that cannot be read leaves the loaded data in place");
        assertEquals(72, loaded.sampleCount());
    }

    @Test
    void vocalFormShowsTheModuleDataAndRemovesSamples() throws Exception {
        Dataset sample = SampleData.createSampleDataset();
        // The labels are cloned so the sample dataset's own array stays unchanged; the last two
        // samples become "Unknown".
        String[] labels = sample.getLabels().clone();
        labels[70] = "Unknown";
        labels[71] = "Unknown";
        AnalysisSession session = new AnalysisSession();
        session.setWorkingDataset(new Dataset(sample.getValues(), sample.getFeatureNames(),
                sample.getSampleNames(), labels));
        // With "Unknown" passed here, the test later expects 70 known base samples and 2 unknown
        // ones.
        session.runAnalysis("Unknown");
        session.setAnalysisType(AnalysisType.CLASSIFICATION);

        ImportStep step = shownStep(session, true);
        fx(() -> {
            Node view = step.getView();
            // The module's data is shown, not a file chooser.
            assertTrue(view.lookupAll(".button").stream()
                    .noneMatch(b -> b instanceof Button btn && btn.getText().startsWith("Open")));
            // The table shows all 72 samples, unknown ones included, while the base dataset holds
            // 70.
            assertEquals(72, step.table.rowCount());
            assertEquals("Unknown", step.unknownChoice.getValue());
            assertTrue(view.lookupAll(".label").stream().anyMatch(l -> l instanceof Labeled lb
                    && lb.getText() != null && lb.getText().startsWith("72 samples × 50")));
        });
        assertEquals(70, session.getBaseDataset().sampleCount());

        // Removing the first sample in the preview rebuilds the known samples without it.
        fx(() -> step.dataPreview.notifySelection(new int[]{0}));
        Dataset base = session.getBaseDataset();
        assertEquals(69, base.sampleCount());
        assertEquals("S2", base.getSampleNames()[0]);
        assertEquals(2, session.getUnknownDataset().sampleCount());
        assertTrue(step.statusLabel.getText().contains("2 unknown sample(s)"),
                step.statusLabel.getText());
    }
}
