/*
 * Drives ClassifyStep end to end on the sample dataset, with three samples relabelled "Unknown"
 * and split off by the session. TestStep answers every file dialog with the file the test stores
 * in next. Each test shows the step in a stage, selects PLS-DA, and trains on the FX thread. It
 * then polls until the session's run model has a selected run, and reads results from scene
 * lookups by id or style class. Together the tests cover the confusion table, the assistant cards,
 * prediction of the unknowns, model and run files, exports, tuning, the complexity scan, the
 * permutation test and the check for too few known classes. Stages are closed after each test.
 */
package de.daltatec.chemlab.ui.steps;

import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierRun;
import de.daltatec.chemlab.classify.predict.PredictionResult;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ResultRecord;
import de.daltatec.chemlab.engine.PairwiseDa;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.pca.AnalysisSession;

/** The Classify step on the sample dataset, built on a session behind the licence gate. */
class ClassifyStepTest {

    /** Samples relabelled "Unknown": one of each class of the sample dataset. */
    private static final List<String> UNKNOWN = List.of("S1", "S25", "S49");

    /**
     * JUnit creates a fresh temporary directory per test for the model, run and export files.
     */
    @TempDir
    Path dir;

    /**
     * The toolkit is started once for the class, before any test calls onFx.
     */
    @BeforeAll
    static void startToolkit() {
        FxSteps.startToolkit();
    }

    /** The step with its file dialogs replaced by a file the test names. */
    static final class TestStep extends ClassifyStep {
        /**
         * The file every dialog of this step returns; it stays null until a test sets it.
         */
        File next;

        TestStep(AnalysisSession session) {
            super(session);
        }

        @Override
        File chooseFile(String title, boolean save, String initialName, FileChooser.ExtensionFilter... filters) {
            return next;
        }
    }

    /** A VOCal-style session: the unknown samples split off, the known ones as base dataset. */
    static AnalysisSession sampleSession() {
        Dataset data = SampleData.createSampleDataset();
        // The labels are cloned so the relabelling edits a separate array rather than the one the
        // dataset returned.
        String[] labels = data.getLabels().clone();
        String[] names = data.getSampleNames();
        for (int i = 0; i < names.length; i++) {
            if (UNKNOWN.contains(names[i])) labels[i] = "Unknown";
        }
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(new Dataset(data.getValues(), data.getFeatureNames(), names, labels));
        // Running the analysis with "Unknown" splits off the relabelled samples, leaving 69 known
        // samples in three classes.
        session.runAnalysis("Unknown");
        return session;
    }

    static Scene show(ClassifyStep step) throws Exception {
        // The step's view is built on the FX thread and shown in a StackPane inside a new stage.
        return FxSteps.show(new javafx.scene.layout.StackPane(onFx(step::getView)));
    }

    @AfterEach
    void closeStages() throws Exception {
        FxSteps.closeStages();
    }

    private static Classifier method(ClassifyStep step, String id) {
        // Throws when the step does not offer the id, for example when an allow list hides it.
        return step.offeredMethods().stream().filter(c -> c.getId().equals(id)).findFirst().orElseThrow();
    }

    private static ClassifierRun train(TestStep step, AnalysisSession session) throws Exception {
        return train(step, session, () -> { });
    }

    /** Picks PLS-DA, lets {@code configure} set the tabs up (on the FX thread) and trains. */
    private static ClassifierRun train(TestStep step, AnalysisSession session, Runnable configure) throws Exception {
        // Selecting, configuring and starting happen in one FX call. Training then continues in
        // the background, so the wait below polls for its result.
        onFx(() -> {
            step.selectMethod(method(step, "plsda"));
            configure.run();
            step.startTraining();
            return null;
        });
        // The status text in the wait message shows where training stopped if the wait runs out.
        FxSteps.waitFor("the trained run: " + step.statusText(), 120,
                () -> session.getRunModel().getSelectedRun() != null);
        return onFx(() -> session.getRunModel().getSelectedRun());
    }

    @Test
    void trainsPlsDaShowsResultsPredictsUnknownsAndRoundTripsTheModel() throws Exception {
        AnalysisSession session = sampleSession();
        TestStep step = new TestStep(session);
        Scene scene = show(step);
        ClassifierRun run = train(step, session);

        // Cross-validated on the 69 known samples; the three classes separate well.
        TableView<?> confusion = onFx(() -> (TableView<?>) scene.lookup("#classify-confusion"));
        assertNotNull(confusion);
        int total = 0;
        int diagonal = 0;
        for (int r = 0; r < 3; r++) {
            String[] row = (String[]) confusion.getItems().get(r);
            for (int c = 0; c < 3; c++) {
                total += Integer.parseInt(row[c + 1]);
                if (r == c) diagonal += Integer.parseInt(row[c + 1]);
            }
        }
        // Every known sample is predicted once in cross-validation, so the three-by-three counts
        // add up to 69.
        assertEquals(69, total);
        // At least 62 of the 69 samples must land on the diagonal.
        assertTrue(diagonal >= 62, "correct: " + diagonal);
        assertEquals("stratkfold", run.getValidation().getStrategy());
        assertNotNull(session.getSummary(), "the PLS fit reaches the Report step");

        // The gauge, the "(the gauge)" card and the Report read the one PLS report of this run.
        assertEquals(session.getAssistantState(), run.getAdvisor());
        String gauge = onFx(() -> ((Label) scene.lookup(".gauge-score")).getText());
        // The last cell of every row of every table on the page is gathered, which is where the
        // assistant cards hold their text.
        List<String> cards = onFx(() -> scene.getRoot().lookupAll(".table-view").stream()
                .flatMap(t -> ((TableView<?>) t).getItems().stream())
                .map(row -> ((String[]) row)[((String[]) row).length - 1]).toList());
        String card = cards.stream().filter(text -> text.contains("For this model: score = ")).findFirst().orElseThrow();
        // The card must quote the same score the gauge label shows, out of 100.
        assertTrue(card.contains("score = " + gauge + "/100"), gauge + " vs " + card);
        // The Q² card quotes the run's own fold count, not its class count.
        String folds = "Internal stratified " + run.getValidation().getFolds() + "-fold";
        assertTrue(cards.stream().anyMatch(text -> text.contains(folds)), folds);

        onFx(() -> {
            ((TabPane) scene.lookup(".pca-tabs")).getSelectionModel().select(4);
            return null;
        });
        assertNotNull(onFx(() -> scene.lookup("#classify-vip")), "VIP chart");

        // The three unknowns are one sample of each class.
        PredictionResult first = onFx(() -> {
            // Prediction on the split-off samples runs on the FX thread, and its result is read
            // back in the same call.
            step.predict(step.unknownSamples(), "unknown samples");
            return step.lastPredictions();
        });
        // The predicted labels come back in the order of UNKNOWN, one class each.
        assertEquals(List.of("Class 1", "Class 2", "Class 3"),
                first.predictions().stream().map(ResultRecord::label).collect(Collectors.toList()));
        assertEquals(UNKNOWN, first.predictions().stream().map(ResultRecord::sampleName).collect(Collectors.toList()));
        assertNotNull(onFx(() -> scene.lookup("#classify-predictions")));

        // The file is set before saving, so saveModel writes it and loadModel reads the same file
        // back.
        step.next = dir.resolve("plsda.model").toFile();
        PredictionResult reloaded = onFx(() -> {
            step.saveModel(run);
            step.loadModel();
            step.predict(step.unknownSamples(), "unknown samples");
            return step.lastPredictions();
        });
        assertTrue(Files.size(step.next.toPath()) > 0);
        // The reloaded model must repeat each label and class probability of the first prediction.
        for (int i = 0; i < UNKNOWN.size(); i++) {
            assertEquals(first.predictions().get(i).label(), reloaded.predictions().get(i).label());
            assertArrayEquals(first.predictions().get(i).probabilities(), reloaded.predictions().get(i).probabilities(), 1e-12);
        }
    }

    @Test
    void vocalAllowListOffersOnlyPlsDaAndOplsDa() throws Exception {
        AnalysisSession vocal = sampleSession();
        // The allow list limits the method cards to the two ids given.
        vocal.setAllowedLabels(Set.of("plsda", "oplsda"));
        Scene scene = show(new ClassifyStep(vocal));
        Set<String> cards = onFx(() -> scene.getRoot().lookupAll(".method-card").stream()
                .map(Node::getId).collect(Collectors.toSet()));
        assertEquals(Set.of("classify-card-plsda", "classify-card-oplsda"), cards);

        // A session with no allow list must offer more cards than the two allowed above.
        Scene open = show(new ClassifyStep(sampleSession()));
        assertTrue(onFx(() -> open.getRoot().lookupAll(".method-card").size()) > 2);
    }

    @Test
    void pairwiseSPlotFitsPlsDaAsOplsWithComponentsMinusOneOrthogonal() throws Exception {
        AnalysisSession session = sampleSession();
        TestStep step = new TestStep(session);
        Scene scene = show(step);
        ClassifierRun run = train(step, session);
        onFx(() -> {
            ((TabPane) scene.lookup(".pca-tabs")).getSelectionModel().select(4);
            ((Button) scene.lookup("#classify-fit-pair")).fire();
            return null;
        });
        Label status = onFx(() -> (Label) scene.lookup("#classify-pair-status"));
        // The wait ends on either a stored pairwise fit or a status message starting "The
        // two-class"; the next line fails the test on the message.
        FxSteps.waitFor("the pairwise fit", 120,
                () -> !step.pairwiseFits.isEmpty() || status.getText().startsWith("The two-class"));
        assertFalse(onFx(status::getText).startsWith("The two-class"), onFx(status::getText));
        PairwiseDa.PairResult pair = onFx(() -> step.pairwiseFits.values().iterator().next());
        // The run's PLS-DA components become one predictive plus the rest orthogonal.
        assertEquals(((Number) run.getParams().get("components")).intValue() - 1, pair.orthogonalComponents());
        assertEquals("Class 1", pair.classA());
        // The importance vector has one entry per feature of the training dataset.
        assertEquals(run.getDataset().getFeatureNames().length, pair.importance().length);
    }

    @Test
    void markedExternalSamplesStayOutOfTrainingAndArePredictedOnce() throws Exception {
        AnalysisSession session = sampleSession();
        TestStep step = new TestStep(session);
        Scene scene = show(step);
        ClassifierRun run = train(step, session, () -> {
            // S2 and S30 are marked before the external check box and its "Marked samples" mode
            // are set, all before training starts.
            step.pickedSamples.addAll(List.of("S2", "S30"));
            ((javafx.scene.control.CheckBox) scene.lookup("#classify-external")).setSelected(true);
            ((javafx.scene.control.ComboBox<String>) scene.lookup("#classify-external-mode")).setValue("Marked samples");
        });
        // The two marked samples leave the 69 known samples, so the run trains on 67.
        assertEquals(67, run.getDataset().sampleCount());
        assertTrue(List.of(run.getDataset().getSampleNames()).stream().noneMatch(n -> n.equals("S2") || n.equals("S30")));
        app.pca.EvaluationReport external = run.getResult().findResult(app.pca.EvaluationReport.class);
        // The external evaluation report lists exactly the two marked samples, in marking order.
        assertEquals(List.of("S2", "S30"), external.sampleNames());
    }

    @Test
    void savesTheRunsAndReplaysThemFromTheFile() throws Exception {
        AnalysisSession session = sampleSession();
        TestStep step = new TestStep(session);
        Scene scene = show(step);
        ClassifierRun run = train(step, session);
        step.next = dir.resolve("classification.runs").toFile();
        // Save, clear and load run in one FX call; clearing the run model first means any selected
        // run found afterwards must come from the file.
        onFx(() -> {
            ((Button) scene.lookup("#classify-save-runs")).fire();
            session.getRunModel().clear();
            ((Button) scene.lookup("#classify-load-runs")).fire();
            return null;
        });
        // Replaying the file trains again in the background, so the test waits as it does for a
        // first training.
        FxSteps.waitFor("the replayed run: " + step.statusText(), 120,
                () -> session.getRunModel().getSelectedRun() != null);
        ClassifierRun replayed = onFx(() -> session.getRunModel().getSelectedRun());
        // The replayed run must keep the classifier, parameters and fold count and reach the same
        // accuracy.
        assertEquals(run.getClassifierId(), replayed.getClassifierId());
        assertEquals(run.getParams(), replayed.getParams());
        assertEquals(run.getValidation().getFolds(), replayed.getValidation().getFolds());
        assertEquals(run.getResult().getAccuracy(), replayed.getResult().getAccuracy(), 1e-12);
    }

    @Test
    void exportsTheMetricsAsCsvAndAllTablesAsAWorkbook() throws Exception {
        AnalysisSession session = sampleSession();
        TestStep step = new TestStep(session);
        Scene scene = show(step);
        train(step, session);
        onFx(() -> {
            ((TabPane) scene.lookup(".pca-tabs")).getSelectionModel().select(6);
            // next is reassigned before each button fires, so each export writes to the path set
            // just before it.
            step.next = dir.resolve("metrics.csv").toFile();
            ((Button) scene.lookup("#classify-export-csv")).fire();
            step.next = dir.resolve("all.xlsx").toFile();
            ((Button) scene.lookup("#classify-export-excel")).fire();
            return null;
        });
        String csv = Files.readString(dir.resolve("metrics.csv"));
        assertTrue(csv.contains("Balanced Accuracy"), csv);
        byte[] xlsx = Files.readAllBytes(dir.resolve("all.xlsx"));
        // An .xlsx workbook is a ZIP archive, so its first two bytes are 'P' and 'K'.
        assertEquals('P', xlsx[0]);
        assertEquals('K', xlsx[1]);
    }

    @Test
    void gridTuningTrainsTheBestTrialsParameters() throws Exception {
        AnalysisSession session = sampleSession();
        TestStep step = new TestStep(session);
        Scene scene = show(step);
        ClassifierRun run = train(step, session,
                () -> ((javafx.scene.control.ComboBox<String>) scene.lookup("#classify-tuning")).setValue("Grid Search"));
        assertTrue(run.getTuner().trials().size() > 1);
        assertEquals(run.getTuner().params().get("components"), run.getParams().get("components"));
        // Higher trial scores are better, so the best score is the maximum over all trials.
        double best = run.getTuner().trials().stream().mapToDouble(t -> t.score()).max().orElseThrow();
        assertEquals(best, run.getTuner().bestScore(), 1e-12);
        // The search trace table shows one row per trial.
        assertEquals(run.getTuner().trials().size(),
                onFx(() -> ((TableView<?>) scene.lookup("#classify-search-trace")).getItems().size()));
    }

    @Test
    void complexityScanHandsItsChoiceToTheParameters() throws Exception {
        AnalysisSession session = sampleSession();
        TestStep step = new TestStep(session);
        Scene scene = show(step);
        onFx(() -> {
            step.selectMethod(method(step, "plsda"));
            // A Cancel pressed during an earlier training does not stop the scan.
            FxSteps.button(scene.getRoot(), "Cancel").fire();
            ((Button) scene.lookup("#classify-scan")).fire();
            return null;
        });
        // The scan is done once its "use optimum" button exists in the scene.
        FxSteps.waitFor("the scan", 120, () -> scene.lookup("#classify-use-optimum") != null);
        String chosen = onFx(() -> {
            Button use = (Button) scene.lookup("#classify-use-optimum");
            use.fire();
            step.startTraining();
            // The button text ends with "= " and the chosen count, and the regex keeps only what
            // follows the last "= ".
            return use.getText().replaceAll(".*= ", "");
        });
        FxSteps.waitFor("the trained run: " + step.statusText(), 120,
                () -> session.getRunModel().getSelectedRun() != null);
        assertEquals(chosen, String.valueOf(onFx(() -> session.getRunModel().getSelectedRun()).getParams()
                .get("components")));
    }

    @Test
    void permutationTestFeedsItsPValueToTheModelReport() throws Exception {
        AnalysisSession session = sampleSession();
        TestStep step = new TestStep(session);
        Scene scene = show(step);
        // PLS-DA's only on/off parameter is the permutation test.
        train(step, session, () -> scene.getRoot().lookupAll(".check-box").stream()
                .filter(n -> !"classify-external".equals(n.getId()))
                .forEach(n -> ((javafx.scene.control.CheckBox) n).setSelected(true)));
        // The classes separate, so no permutation reaches the observed Q²: p = 1 / (200 + 1).
        assertEquals(1.0 / 201, session.getSummary().permutationP, 1e-12);
        // The p-value must also reach the assistant's metric cards under the title "Perm.
        // p-value".
        assertTrue(session.getAssistantState().metrics.stream().anyMatch(c -> c.title().equals("Perm. p-value")));
    }

    @Test
    void refusesToTrainWithFewerThanTwoKnownClasses() throws Exception {
        Dataset data = SampleData.createSampleDataset();
        String[] labels = data.getLabels().clone();
        for (int i = 0; i < labels.length; i++) {
            // Only "Class 1" stays known, so training has a single class to learn from.
            if (!labels[i].equals("Class 1")) labels[i] = "Unknown";
        }
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(new Dataset(data.getValues(), data.getFeatureNames(), data.getSampleNames(), labels));
        TestStep step = new TestStep(session);
        show(step);
        String status = onFx(() -> {
            step.selectMethod(method(step, "plsda"));
            step.startTraining();
            return step.statusText();
        });
        assertTrue(status.startsWith("At least two classes"), status);
        // The refused training must leave the run model without any run.
        assertTrue(session.getRunModel().getRuns().isEmpty());
    }
}
