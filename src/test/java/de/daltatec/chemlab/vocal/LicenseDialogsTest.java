/*
 * Drives the licence dialogs on the JavaFX thread. The activation dialog is opened from a queued
 * task, found by polling the windows, filled in and answered, while a future records what its show
 * call returns. The licence check runs directly on the FX thread and must leave no window showing.
 */
package de.daltatec.chemlab.vocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;

import app.pca.OnlineActivation;
import app.pca.UserFolderIsolated;
import de.daltatec.chemlab.ui.steps.FxSteps;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseDialogsTest extends UserFolderIsolated {

    @BeforeAll
    static void start() {
        FxSteps.startToolkit();
    }

    @Test
    void activationDialogShowsTheRefusalAndStaysOpen() throws Exception {
        CompletableFuture<Optional<OnlineActivation.Result>> outcome = new CompletableFuture<>();
        // show returns only when the dialog closes, so it runs as a queued FX task and its result
        // completes the future.
        Platform.runLater(() -> outcome.complete(ActivationDialog.show(null, "")));
        DialogPane pane = showingDialogPane();

        // The first text field gets the e-mail and the second the key, in lookupAll order; the
        // warning label is fetched in the same FX task.
        Label problem = onFx(() -> {
            ((TextField) pane.lookupAll(".text-field").toArray()[0]).setText("lab@example.com");
            ((TextField) pane.lookupAll(".text-field").toArray()[1]).setText("KEY-1234");
            buttonOf(pane, ButtonBar.ButtonData.OK_DONE).fire();
            return (Label) pane.lookup(".warning");
        });
        String shown = "";
        // The label is read every 100 ms, at most 100 times, until it holds text; if it never
        // does, the startsWith check fails on the empty string.
        for (int attempt = 0; attempt < 100 && shown.isEmpty(); attempt++) {
            Thread.sleep(100);
            shown = onFx(problem::getText);
        }
        assertTrue(shown.startsWith("License key not recognised: The license key is unknown."), shown);
        assertFalse(outcome.isDone(), "the dialog stays open for another try");

        onFx(() -> {
            buttonOf(pane, ButtonBar.ButtonData.CANCEL_CLOSE).fire();
            return null;
        });
        // Cancel closes the dialog, so show yields an empty Optional, which completes the future.
        assertEquals(Optional.empty(), outcome.get(10, TimeUnit.SECONDS));
    }

    @Test
    void licenceCheckRunsBehindTheProgressWindowAndReturnsItsResult() throws Exception {
        OnlineActivation.Result result = onFx(() -> LicenseCheckDialog.runLicenseCheck(OnlineActivation::validate));
        assertEquals(OnlineActivation.Status.NOT_ACTIVATED, result.getStatus());
        // With the check returned, no window is showing, so the progress window was closed.
        assertTrue(onFx(() -> Window.getWindows().stream().noneMatch(Window::isShowing)));
    }

    private static Button buttonOf(DialogPane pane, ButtonBar.ButtonData data) {
        for (ButtonType type : pane.getButtonTypes()) {
            if (type.getButtonData() == data) {
                return (Button) pane.lookupButton(type);
            }
        }
        throw new AssertionError("no " + data + " button");
    }

    /** The dialog pane of the window that shows one, once it shows. */
    static DialogPane showingDialogPane() throws Exception {
        // Returns the first showing window whose scene root is a DialogPane, trying every 100 ms
        // up to 100 times; sleeping off the FX thread lets the dialog open meanwhile.
        for (int attempt = 0; attempt < 100; attempt++) {
            DialogPane pane = onFx(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window.getScene() != null
                            && window.getScene().getRoot() instanceof DialogPane dialogPane) {
                        return dialogPane;
                    }
                }
                return null;
            });
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the dialog did not show");
    }
}
