/*
 * Tests the Preprocess step on the FX thread, starting from a session that holds the sample
 * dataset as a classification problem, and checks what it leaves in the session. One test builds
 * and applies a three-method pipeline, runs Explore's PCA on the result, then undoes, redoes and
 * re-imports. A second saves a pipeline with a parameter to JSON and loads it back, including a
 * file that names an unknown method. A third compares the full form with the form from
 * create(session, false), which offers no signal-domain method.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.DatasetFingerprint;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.preprocessing.MethodSpec;
import de.daltatec.chemlab.preprocessing.PipelineStep;
import de.daltatec.chemlab.preprocessing.PreprocessingCatalog;
import de.daltatec.chemlab.preprocessing.PreprocessingPipeline;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Labeled;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.pca.AnalysisSession;

import static de.daltatec.chemlab.ui.steps.FxSteps.fx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Preprocess step on the sample dataset, built directly on a session behind the licence gate. */
class PreprocessStepTest {

    /**
     * JUnit gives each test a fresh directory, which holds the pipeline JSON files written here.
     */
    @TempDir
    Path dir;

    /**
     * The FX toolkit must be running before any step is built or shown, and it can only be started
     * once per class.
     */
    @BeforeAll
    static void startFx() {
        FxSteps.startToolkit();
    }

    /**
     * Closes every stage opened by FxSteps.show, so windows from one test do not stay open into
     * the next.
     */
    @AfterEach
    void closeStages() throws Exception {
        FxSteps.closeStages();
    }

    /**
     * orElseThrow fails the test at once when an id is not in the catalog; the later assertSame
     * compares against this same lookup.
     */
    private static MethodSpec method(String id) {
        return PreprocessingCatalog.findById(id).orElseThrow();
    }

    /**
     * Every test starts from this state: sample data as the base dataset and the type set to
     * classification.
     */
    private static AnalysisSession sampleSession() {
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(SampleData.createSampleDataset());
        session.setAnalysisType(AnalysisType.CLASSIFICATION);
        return session;
    }

    /**
     * True builds the full form with the public constructor; false builds the form from
     * create(session, false). The step is built on the FX thread through onFx and then shown on a
     * stage.
     */
    private PreprocessStep shownStep(AnalysisSession session, boolean rawSpectra) throws Exception {
        PreprocessStep step = FxSteps.onFx(() -> rawSpectra
                ? new PreprocessStep(session) : PreprocessStep.create(session, false));
        FxSteps.show(step);
        return step;
    }

    @Test
    void appliesATwoMethodPipelineThatExploreRunsOnAndUndoesIt() throws Exception {
        AnalysisSession session = sampleSession();
        Dataset base = session.getBaseDataset();
        PreprocessStep step = shownStep(session, true);

        // The three additions and the apply run as one task on the FX thread.
        fx(() -> {
            step.addMethod(method("log"));
            step.addMethod(method("pqn"));
            step.addMethod(method("pareto"));
            step.apply();
        });

        // The active dataset is log then PQN, fitted on the imported data.
        Dataset expected = new PreprocessingPipeline(
                new PipelineStep(method("log")).buildTransformer(),
                new PipelineStep(method("pqn")).buildTransformer()).fitApply(base);
        // The expected result is built from log and PQN only, because the third method, Pareto,
        // does not change the active dataset. Rows are compared one at a time with a tolerance of
        // 1e-12.
        Dataset active = session.getActiveDataset();
        for (int i = 0; i < base.sampleCount(); i++) {
            assertArrayEquals(expected.getValues()[i], active.getValues()[i], 1e-12);
        }
        // Explore's PCA runs on it.
        ExploreStep explore = FxSteps.onFx(() -> new ExploreStep(session));
        FxSteps.show(explore);
        fx(() -> ((Button) FxSteps.byId(explore.getView(), "explore-run")).fire());
        // The PCA started by the button finishes later, so the test polls, with a limit of 60,
        // until exactly one run is recorded.
        FxSteps.waitFor("the PCA run", 60, () -> session.getExplorer().runs().size() == 1);
        // The run's fingerprint must match the preprocessed data and must differ from the imported
        // data.
        assertEquals(DatasetFingerprint.fingerprint(active),
                session.getExplorer().runs().get(0).getDatasetFingerprint());
        assertNotEquals(DatasetFingerprint.fingerprint(base),
                session.getExplorer().runs().get(0).getDatasetFingerprint());
        // The session holds the two applied transformers, and the dataset label joins the method
        // names with " -> ".
        assertEquals(2, session.getTransformers().size());
        assertTrue(session.getDatasetLabel().contains(" -> "), session.getDatasetLabel());
        // Pareto is left to the models, which scale per fold.
        assertEquals(Scaling.PARETO, session.getSettings().getScaling());

        // Undo takes back the last addition; applying again leaves only the log transform.
        fx(() -> {
            // The step list goes from log, pqn, pareto to log, pqn and then to log. Applying again
            // drops Pareto, so scaling returns to NONE.
            step.undo();
            step.undo();
            step.apply();
        });
        assertEquals(List.of("log"), step.steps.stream().map(s -> s.getMethod().getName()).toList());
        assertEquals(1, session.getTransformers().size());
        assertEquals(Scaling.NONE, session.getSettings().getScaling());
        // The log method is log10(x + 1), so a raw value of 9 becomes 1.0.
        assertEquals(Math.log10(base.getValues()[0][0] + 1.0),
                session.getActiveDataset().getValues()[0][0], 1e-12);

        // Redo restores only the most recent undo, pqn, so the list holds two steps again. Because
        // apply is not called, the applied pipeline stays log alone.
        fx(step::redo);
        assertEquals(2, step.steps.size());

        // A new import is processed by the applied pipeline again.
        Dataset smaller = base.subsetRows(new int[]{0, 1, 2, 30, 31, 60});
        // Setting a new base reprocesses it by itself. Index 3 of the subset is original row 30,
        // and it is checked against the plain log value, which confirms that the redo above was
        // not applied.
        fx(() -> session.setBaseDataset(smaller));
        assertEquals(6, session.getActiveDataset().sampleCount());
        assertEquals(Math.log10(smaller.getValues()[3][0] + 1.0),
                session.getActiveDataset().getValues()[3][0], 1e-12);
    }

    @Test
    void savesAndLoadsAPipelineWithItsParameters() throws Exception {
        AnalysisSession session = sampleSession();
        PreprocessStep step = shownStep(session, true);
        Path file = dir.resolve("pipeline.json");

        // The fraction parameter is set on halfmin before the save, so the round trip must carry
        // it through the file.
        fx(() -> {
            step.addMethod(method("halfmin"));
            step.addMethod(method("savgol"));
            step.steps.get(0).setParameter("fraction", 0.25);
            step.savePipeline(file.toFile());
            step.steps.clear();
            step.loadPipeline(file.toFile());
        });
        assertEquals(List.of("halfmin", "savgol"),
                step.steps.stream().map(s -> s.getMethod().getName()).toList());
        // getParameter returns an Object, and casting to Number accepts whichever numeric type the
        // JSON reader produced.
        assertEquals(0.25, ((Number) step.steps.get(0).getParameter("fraction")).doubleValue());

        // The file is edited on disk so that it names an unknown id. The load keeps savgol, skips
        // the unknown entry and names it in the status label.
        String missing = Files.readString(file).replace("\"halfmin\"", "\"no_such_method\"");
        Files.writeString(file, missing);
        fx(() -> step.loadPipeline(file.toFile()));
        assertEquals(List.of("savgol"), step.steps.stream().map(s -> s.getMethod().getName()).toList());
        assertTrue(step.statusLabel.getText().contains("no_such_method"), step.statusLabel.getText());
    }

    @Test
    void vocalFormOffersNoSpectralMethod() throws Exception {
        AnalysisSession session = sampleSession();
        // Both forms are built on the same session, so the only difference between them is how
        // each step was constructed.
        PreprocessStep full = shownStep(session, true);
        PreprocessStep vocal = shownStep(session, false);

        // The full form offers every catalog method. The other form offers at least one method,
        // and none of them is in a signal-domain category.
        assertEquals(PreprocessingCatalog.getAllMethods().size(), full.offeredMethods.size());
        assertFalse(vocal.offeredMethods.isEmpty());
        assertTrue(vocal.offeredMethods.stream().noneMatch(m -> m.getCategory().signalDomain()));
        // Collects the text of every labelled node styled ".label", so the check covers what the
        // user actually sees and not only the list held in the step.
        List<String> shown = FxSteps.onFx(() -> vocal.getView().lookupAll(".label").stream()
                .filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText()).toList());
        assertTrue(shown.contains(method("pqn").getLabel()));
        assertFalse(shown.contains(method("savgol").getLabel()));
        assertFalse(shown.contains(method("snv").getLabel()));

        // The suggested pipeline holds no spectral method either, and a saved file cannot
        // bring one in.
        Path file = dir.resolve("spectral.json");
        // The full form saves snv and pqn. When the restricted form loads that file, it drops snv
        // and keeps pqn.
        fx(() -> {
            vocal.suggest();
            assertTrue(vocal.steps.stream().noneMatch(s -> s.getMethod().getCategory().signalDomain()));
            assertSame(method("pareto"), vocal.steps.get(vocal.steps.size() - 1).getMethod());
            full.addMethod(method("snv"));
            full.addMethod(method("pqn"));
            full.savePipeline(file.toFile());
            vocal.loadPipeline(file.toFile());
        });
        assertEquals(List.of("pqn"), vocal.steps.stream().map(s -> s.getMethod().getName()).toList());
    }
}
