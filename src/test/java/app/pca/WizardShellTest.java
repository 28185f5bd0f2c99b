/*
 * Checks that WizardShell's Next and Back buttons walk the seven default steps, skipping the one
 * that does not fit the session's analysis type, and that the default constructor is refused by
 * the licence gate. All UI work runs on the JavaFX thread through onFx, while the test thread
 * waits for each result and asserts on it.
 */
package app.pca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.ui.steps.ClassifyStep;
import de.daltatec.chemlab.ui.steps.ExploreStep;
import de.daltatec.chemlab.ui.steps.ImportStep;
import de.daltatec.chemlab.ui.steps.PreprocessStep;
import de.daltatec.chemlab.ui.steps.QualityStep;
import de.daltatec.chemlab.ui.steps.RegressStep;
import de.daltatec.chemlab.ui.steps.ReportStep;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The wizard shell over the seven default steps, built behind the licence gate. */
class WizardShellTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test class started it.
        }
        // Otherwise closing the last stage would end the toolkit and later tests could run no UI
        // code.
        Platform.setImplicitExit(false);
    }

    /**
     * Blocks up to 60 seconds; an exception on the FX thread returns here wrapped in an
     * ExecutionException, so failures inside UI code fail the test.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** The title the shell's header shows for a step: its view's own title, else its name. */
    private static String titleOf(WizardStep step) {
        // Expected titles come from the steps themselves, so no title text is hard-coded.
        Parent view = (Parent) step.getView();
        return view.lookup(".step-title") instanceof Label label ? label.getText() : step.getTitle();
    }

    @Test
    void nextAndBackMoveThroughAllSevenSteps() throws Exception {
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(SampleData.createSampleDataset());
        // Steps and shell create controls, so they are built on the FX thread.
        List<WizardStep> steps = onFx(() -> List.of(new ImportStep(session), new QualityStep(session),
                new PreprocessStep(session), new ExploreStep(session), new ClassifyStep(session),
                new RegressStep(session), new ReportStep(session)));
        Stage stage = onFx(() -> {
            WizardShell shell = new WizardShell(steps, "Chemometrics Lab", "GC-IMS Wizard", session);
            Stage s = new Stage();
            s.setScene(new Scene(shell.getRoot(), 1400, 900));
            s.show();
            return s;
        });
        Scene scene = stage.getScene();
        // Called only inside onFx, so the label is always read on the FX thread.
        Callable<String> header = () -> ((Label) scene.lookup("#shell-step-title")).getText();
        Button next = onFx(() -> (Button) scene.lookup("#shell-next"));
        Button back = onFx(() -> (Button) scene.lookup("#shell-back"));
        List<String> expected = onFx(() -> steps.stream().map(WizardShellTest::titleOf).toList());
        try {
            // A classification dataset: Next skips Regress and ends on Report.
            List<String> forward = new ArrayList<>(List.of(onFx(header)));
            // Headers after five presses from Import: Quality, Preprocess, Explore, Classify,
            // Report; index 5 never appears.
            for (int i = 0; i < 5; i++) {
                forward.add(onFx(() -> {
                    next.fire();
                    return header.call();
                }));
            }
            assertEquals(List.of(expected.get(0), expected.get(1), expected.get(2), expected.get(3),
                    expected.get(4), expected.get(6)), forward);

            // As a regression analysis, Back from Report reaches Regress and then skips Classify.
            onFx(() -> {
                // Switching the type after the forward walk shows the skip rule is applied on each
                // press, not fixed when the shell was built.
                session.setAnalysisType(AnalysisType.REGRESSION);
                return null;
            });
            List<String> backward = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                backward.add(onFx(() -> {
                    back.fire();
                    return header.call();
                }));
            }
            // Regress, Explore, Preprocess, Quality, Import: Classify at index 4 is passed over.
            assertEquals(List.of(expected.get(5), expected.get(3), expected.get(2), expected.get(1),
                    expected.get(0)), backward);
        } finally {
            // Closed even when an assertion fails, so no window is left for later tests.
            onFx(() -> {
                stage.close();
                return null;
            });
        }
    }

    @Test
    void theDefaultStepsStayBehindTheLicenceGate() {
        // The one-argument constructor builds the default steps and throws here, with exactly the
        // text licenceMessage returns.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> new WizardShell(new AnalysisSession()));
        assertEquals(WizardShell.licenceMessage(), refused.getMessage());
    }
}
