/*
 * Drives the agreement dialog on the JavaFX thread while the test thread waits on
 * CompletableFutures. It checks that acceptance needs the tick box, is stored with the version and
 * a SHA-256 of the text shown, and is not asked for again. A system property set before Eula loads
 * sends acceptances to an in-memory store. A second test needs no window: it checks how a changed
 * version is detected and which choice a decline button maps to.
 */
package de.daltatec.chemlab.legal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgreementDialogTest {

    static {
        // Eula picks its store when first loaded: keep acceptances in memory, off the user's preferences.
        System.setProperty("chemlab.legal.ephemeral", "true");
    }

    @BeforeAll
    static void startToolkit() {
        // Platform.startup may run only once per JVM. A second call throws IllegalStateException,
        // which here just means the toolkit is already running.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test
        }
        // Without this, closing the last dialog would shut the toolkit down, and later runLater
        // calls in the same JVM would never run.
        Platform.setImplicitExit(false);
    }

    @Test
    void acceptanceIsRecordedWithTheTextShownAndNotAskedAgain() throws Exception {
        // The in-memory store starts empty, so acceptance is needed only if nothing else in this
        // JVM has accepted first.
        assertTrue(Eula.needsAcceptance());
        CompletableFuture<Boolean> outcome = new CompletableFuture<>();
        // confirmAgreement returns only once the dialog is answered. Its result therefore comes
        // back through a future while the test thread looks for the showing pane.
        Platform.runLater(() -> outcome.complete(AgreementDialog.confirmAgreement()));

        DialogPane pane = showingDialogPane();
        CompletableFuture<boolean[]> states = new CompletableFuture<>();
        // Every node lookup and click happens on the FX thread. The disabled state is read before
        // and after ticking the box, and both values are sent back before fire closes the dialog.
        Platform.runLater(() -> {
            Button accept = null;
            // The accept button is the one whose ButtonType carries OK_DONE data; lookupButton
            // maps that type to its node.
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                    accept = (Button) pane.lookupButton(type);
                }
            }
            boolean before = accept.isDisabled();
            ((CheckBox) pane.lookup(".check-box")).setSelected(true);
            boolean after = accept.isDisabled();
            states.complete(new boolean[]{before, after});
            accept.fire();
        });
        // The timeouts stop a stuck FX thread from hanging the test forever.
        boolean[] disabled = states.get(10, TimeUnit.SECONDS);
        assertTrue(disabled[0], "Accept is off until the box is ticked");
        assertFalse(disabled[1], "Accept is on once the box is ticked and the text is there");
        assertTrue(outcome.get(10, TimeUnit.SECONDS));

        Eula.Acceptance accepted = Eula.currentAcceptance();
        assertEquals(Eula.VERSION, accepted.version());
        // The hash is recomputed from the text in the language stored with the acceptance. This
        // ties the acceptance to the exact text that was shown.
        assertEquals(LegalTexts.sha256Hex(LegalTexts.eulaText(accepted.language())), accepted.sha256());
        assertFalse(Eula.needsAcceptance());
        CompletableFuture<Boolean> again = new CompletableFuture<>();
        // With an acceptance stored, confirmAgreement returns true with no dialog to answer;
        // nothing here clicks a button.
        Platform.runLater(() -> again.complete(AgreementDialog.confirmAgreement()));
        assertTrue(again.get(10, TimeUnit.SECONDS), "the same version is not asked again");
    }

    @Test
    void aNewVersionIsAskedAgainAndOffersTheOldOne() {
        String next = "0.9.2-2027-02-01";
        assertTrue(Eula.isVersionChanged(Eula.VERSION, next));
        // versionIfCurrent hands back the accepted version, but gives null for a draft.
        // declineChoiceOf then maps the same OK button to CONTINUE when a version is offered and
        // to CLOSE when it is null.
        assertEquals(Eula.VERSION, Eula.versionIfCurrent(Eula.VERSION, next));
        assertNull(Eula.versionIfCurrent("0.9.2-draft", next), "a draft is not offered to go on with");
        assertEquals(AgreementDialog.DeclineChoice.CONTINUE,
                AgreementDialog.declineChoiceOf(new ButtonType("go on", ButtonBar.ButtonData.OK_DONE), Eula.VERSION));
        assertEquals(AgreementDialog.DeclineChoice.CLOSE,
                AgreementDialog.declineChoiceOf(new ButtonType("close", ButtonBar.ButtonData.OK_DONE), null));
    }

    /** Waits for the agreement dialog to show and returns its pane. */
    private static DialogPane showingDialogPane() throws Exception {
        // Polls up to 100 times with 100 ms pauses, about ten seconds in all. The window list is
        // read on the FX thread each time.
        for (int attempt = 0; attempt < 100; attempt++) {
            CompletableFuture<DialogPane> found = new CompletableFuture<>();
            Platform.runLater(() -> {
                DialogPane pane = null;
                // If several dialogs are showing, the last one in the window list is returned.
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window.getScene() != null
                            && window.getScene().getRoot() instanceof DialogPane dialogPane) {
                        pane = dialogPane;
                    }
                }
                found.complete(pane);
            });
            DialogPane pane = found.get(10, TimeUnit.SECONDS);
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the agreement dialog did not show");
    }
}
