/*
 * Builds a session holding one PLS-DA classification run, with the model trained on the full
 * sample set and results from stratified 5-fold cross-validation. The Report step is shown and
 * exported as HTML, Word, plain text and PDF, and each file is checked for which sections appear.
 * Exports go through TestStep, whose save hook returns a file the test names, and the status label
 * shows when each export ends. A second test checks that a regression session with no classifier
 * runs disables the classification section and leaves it out.
 */
package de.daltatec.chemlab.ui.steps;

import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.ClassifierRun;
import de.daltatec.chemlab.classify.eval.ClassificationEvaluator;
import de.daltatec.chemlab.classify.methods.PlsDaMethods;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.pca.AnalysisSession;
import app.pca.SplitConfig;

/** The Report step writes the chosen sections as PDF, HTML and Word files. */
class ReportStepTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        FxSteps.startToolkit();
    }

    @AfterEach
    void closeStages() throws Exception {
        FxSteps.closeStages();
    }

    /** The step with its save dialog replaced by a file the test names. */
    static final class TestStep extends ReportStep {
        /**
         * export sets this before each button press, and the next save writes to it.
         */
        File next;

        TestStep(AnalysisSession session) {
            super(session);
        }

        @Override
        File chooseSaveFile(String title, String initialName, FileChooser.ExtensionFilter... filters) {
            return next;
        }
    }

    /**
     * Trains PLS-DA with two components on the whole sample set and stores it with its
     * cross-validation result, so the report has a classification run to describe.
     */
    private static AnalysisSession sessionWithRun() throws Exception {
        Dataset data = SampleData.createSampleDataset();
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(data);
        Classifier plsda = PlsDaMethods.plsDa();
        Map<String, Object> params = Map.of("components", 2);
        SplitConfig split = new SplitConfig("stratkfold", 5, 0.2, true, 1, 1, 42L);
        ClassifierModel model = plsda.getTrainer().train(data, params, CancellableProgress.NONE);
        session.getClassifier().add(new ClassifierRun("plsda", "PLS-DA", params, split, data, model,
                ClassificationEvaluator.crossValidate(plsda, params, data, split, model), LocalTime.now(),
                Duration.ofSeconds(1)));
        return session;
    }

    /**
     * Fires the button with the given id and waits, with a limit of 120, until the status label
     * starts with "Saved" or "Export failed". It then asserts "Saved", so a failure shows the
     * status text as the message. It returns the file's text, or null for a PDF, which is binary.
     */
    private String export(TestStep step, Scene scene, String button, String fileName) throws Exception {
        step.next = dir.resolve(fileName).toFile();
        onFx(() -> {
            ((Button) scene.lookup(button)).fire();
            return null;
        });
        Label status = onFx(() -> (Label) scene.lookup("#statusLabel"));
        FxSteps.waitFor("the export of " + fileName, 120,
                () -> status.getText().startsWith("Saved") || status.getText().startsWith("Export failed"));
        assertTrue(onFx(status::getText).startsWith("Saved"), onFx(status::getText));
        return fileName.endsWith(".pdf") ? null : Files.readString(step.next.toPath());
    }

    @Test
    void writesPdfHtmlAndWordWithTheChosenSections() throws Exception {
        TestStep step = new TestStep(sessionWithRun());
        // The step's view is wrapped in a StackPane to be shown, so its controls can be looked up
        // by id from the scene.
        Scene scene = FxSteps.show(new javafx.scene.layout.StackPane(onFx(step::getView)));
        onFx(() -> {
            // onEntered runs before the PCA and recommendations boxes are cleared, so the test
            // works on the step's entered state.
            step.onEntered();
            ((CheckBox) scene.lookup("#cbPca")).setSelected(false);
            ((CheckBox) scene.lookup("#cbRec")).setSelected(false);
            return null;
        });

        String html = export(step, scene, "#htmlBtn", "report.html");
        assertTrue(html.contains("<h2>Data Summary</h2>"));
        // The sample set has 72 samples, and the data summary reports that count.
        assertTrue(html.contains("Samples: 72"));
        assertTrue(html.contains("<h2>Classification Runs</h2>"));
        assertTrue(html.contains("Stratified 5-fold cross-validation"), "validation line");
        assertTrue(html.contains("Accuracy (cross-validated): "), "cross-validated accuracy");
        assertFalse(html.contains("PCA Results"));
        assertFalse(html.contains("Recommendations"));

        String word = export(step, scene, "#wordBtn", "report.doc");
        assertTrue(word.contains("<h2>Classification Runs</h2>"));
        // The Word button with a .txt name writes plain text: headings are underlined with dashes
        // and there is no markup.
        String text = export(step, scene, "#wordBtn", "report.txt");
        assertTrue(text.contains("Data Summary\n------------"));
        assertFalse(text.contains("<"));

        export(step, scene, "#pdfBtn", "report.pdf");
        // PDFBox extracts the text so the PDF can be checked for the same included and excluded
        // sections.
        try (PDDocument pdf = Loader.loadPDF(dir.resolve("report.pdf").toFile())) {
            String pdfText = new PDFTextStripper().getText(pdf);
            assertTrue(pdfText.contains("Data Summary"));
            assertTrue(pdfText.contains("Classification Runs"));
            assertFalse(pdfText.contains("PCA Results"));
        }
    }

    @Test
    void regressionSessionWithoutClassifierRunsLeavesTheClassificationSectionOut() throws Exception {
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(SampleData.createSampleDataset());
        session.setAnalysisType(de.daltatec.chemlab.core.AnalysisType.REGRESSION);
        TestStep step = new TestStep(session);
        Scene scene = FxSteps.show(new javafx.scene.layout.StackPane(onFx(step::getView)));
        onFx(() -> {
            step.onEntered();
            return null;
        });
        // The classification checkbox is disabled when the session holds no classifier runs, so
        // the export leaves that section out.
        assertTrue(onFx(() -> scene.lookup("#cbClassify").isDisabled()));
        String html = export(step, scene, "#htmlBtn", "regression.html");
        assertFalse(html.contains("Classification Runs"));
        assertTrue(html.contains("Target: continuous"));
    }
}
