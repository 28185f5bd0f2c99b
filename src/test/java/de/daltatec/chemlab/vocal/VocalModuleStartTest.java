/*
 * Runs the VOCal PLS-DA module end to end on a sample table, then checks the licence gate with no
 * licence installed. The first test loads the sample through AnalysisPipeline and builds a
 * WizardShell from that session. It steps through four wizard steps by pressing Next, selects and
 * trains the PLS-DA card, and reads the run back from the session's run model. The second test
 * calls checkFullLicense from a queued FX task, finds the dialog it raises through
 * LicenseDialogsTest.showingDialogPane, checks its buttons and fields, and closes it.
 */
package de.daltatec.chemlab.vocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;
import static de.daltatec.chemlab.ui.steps.FxSteps.waitFor;
import static de.daltatec.chemlab.vocal.LicenseDialogsTest.showingDialogPane;

import app.pca.AnalysisSession;
import app.pca.LicenseManager;
import app.pca.MachineIdentity;
import app.pca.OnlineActivation;
import app.pca.UserFolderIsolated;
import app.pca.WizardShell;
import app.pca.WizardStep;

import de.daltatec.chemlab.app.BuildStamp;
import de.daltatec.chemlab.classify.ClassifierRun;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.ui.steps.FxSteps;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The VOCal module's start behind the licence gate, and the gate itself with no licence. */
class VocalModuleStartTest extends UserFolderIsolated {

    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private static final Path SAMPLE = Path.of("stubs", "vocal", "sample.dat");

    @BeforeAll
    static void start() {
        FxSteps.startToolkit();
    }

    @Test
    void sampleOpensInTheWizardAndPlsdaTrainsInClassify() throws Exception {
        AnalysisPipeline.ClassifyResult result = AnalysisPipeline.runClassification(SAMPLE);
        AnalysisSession session = result.session();
        // M031 has no class and is only reported, while M032 and M033 go to the unknown dataset.
        // That leaves 30 labelled samples in three classes.
        assertEquals(List.of("M031"), result.warnings(), "the measurement without a class is reported");
        Dataset base = session.getBaseDataset();
        assertEquals(30, base.sampleCount(), "known samples only");
        assertEquals(List.of("Fresh", "Spoiled", "Stored"), base.distinctLabels().stream().sorted().toList());
        assertEquals(List.of("M032", "M033"), Arrays.asList(session.getUnknownDataset().getSampleNames()));
        assertEquals(AnalysisType.CLASSIFICATION, session.getAnalysisType());

        // The shell and its stage are built on the FX thread, and the stage is returned so the
        // finally block can close it.
        Stage stage = onFx(() -> {
            WizardShell shell = new WizardShell(AnalysisPipeline.buildSteps(session), "ezIMS PLS-DA",
                    "PLS-DA and OPLS-DA classification for VOCal", session);
            Stage shown = new Stage();
            shown.setScene(new Scene(shell.getRoot(), 1280, 860));
            shown.show();
            return shown;
        });
        try {
            Label title = onFx(() -> (Label) stage.getScene().lookup("#shell-step-title"));
            Button next = onFx(() -> (Button) stage.getScene().lookup("#shell-next"));
            assertEquals("Import Data", onFx(title::getText));
            List<String> visited = new java.util.ArrayList<>();
            // Each round waits, with a limit of 30 passed to waitFor, until Next is enabled, then
            // presses it and records the new step title; four rounds lead from Import Data to
            // Classify.
            for (int step = 0; step < 4; step++) {
                waitFor("Next enabled on " + onFx(title::getText), 30, () -> !next.isDisabled());
                onFx(() -> {
                    next.fire();
                    return null;
                });
                visited.add(onFx(title::getText));
            }
            assertEquals(List.of("Check Data Quality", "Preprocess", "Statistics", "Classify"), visited);

            // Pick PLS-DA on its card, then train it with the step's defaults.
            waitFor("the PLS-DA card", 30, () -> stage.getScene().lookup("#classify-card-plsda") != null);
            onFx(() -> {
                Node card = stage.getScene().lookup("#classify-card-plsda");
                // The card is reached as a Node, not a Button, so a MouseEvent is fired at it. It
                // is one primary-button click, marked as synthesized, with no modifier keys and no
                // pick result; the train button is then pressed in the same FX task.
                Event.fireEvent(card, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
                        1, false, false, false, false, true, false, false, true, false, false, null));
                ((Button) stage.getScene().lookup("#classify-train")).fire();
                return null;
            });
            // The run model is polled until it holds a run, with a limit of 120 given to waitFor;
            // the first run is then read on the FX thread.
            waitFor("a trained PLS-DA run", 120, () -> !session.getRunModel().getRuns().isEmpty());
            ClassifierRun run = onFx(() -> session.getRunModel().getRuns().get(0));
            assertEquals("plsda", run.getClassifierId());
            assertEquals(30, run.getDataset().sampleCount(), "trained on the known samples only");
            assertTrue(onFx(() -> ((Label) stage.getScene().lookup("#classify-status")).getText())
                    .endsWith("trained and evaluated."));
        } finally {
            onFx(() -> {
                stage.close();
                return null;
            });
        }
    }

    @Test
    void withoutLicenceTheGateStopsAtTheLicenceDialog() throws Exception {
        String machineId = MachineIdentity.id();
        // The gate only shows its dialog when no valid licence is found for this module, release
        // date and machine, so that is asserted first.
        assertNotEquals(LicenseManager.State.OK,
                LicenseManager.check(AnalysisPipeline.MODULE_TAG, BuildStamp.RELEASE_DATE, machineId).state());

        VocalPlsdaApp app = new VocalPlsdaApp();
        CompletableFuture<Boolean> passed = new CompletableFuture<>();
        // checkFullLicense returns only after the dialog closes, so it runs in a queued FX task
        // with a null owner, and its boolean completes the future.
        Platform.runLater(() -> passed.complete(app.checkFullLicense(null)));
        DialogPane pane = showingDialogPane();

        assertEquals("License required", onFx(pane::getHeaderText));
        List<String> buttons = onFx(() -> pane.getButtonTypes().stream().map(ButtonType::getText).toList());
        // The key activation button is expected only when OnlineActivation.isLicensed() is true,
        // so the expected button list follows that value.
        List<String> expected = OnlineActivation.isLicensed()
                ? List.of("Activate with license key\u2026", "Import license\u2026", "Close")
                : List.of("Import license\u2026", "Close");
        assertEquals(expected, buttons);
        List<String> fields = onFx(() -> pane.getContent().lookupAll(".text-field").stream()
                .map(field -> ((TextField) field).getText()).toList());
        // The content holds exactly one text field, and it shows the machine ID returned by
        // MachineIdentity.id().
        assertEquals(List.of(machineId), fields, "the Installation ID to send for a licence");

        onFx(() -> {
            ((Button) pane.lookupButton(ButtonType.CLOSE)).fire();
            return null;
        });
        assertFalse(passed.get(10, TimeUnit.SECONDS), "closing the dialog ends the module");
        assertEquals(null, LicenseManager.installed());
    }
}
