/*
 * Adds a Help-menu entry that gives back this computer's online licence seat after a confirmation.
 * offerRelease adds the entry only when OnlineActivation reports both a licence and a local
 * licence. The entry's action runs confirmAndRelease, which asks first, calls
 * OnlineActivation.release, shows the outcome in a second alert and closes the stage only on
 * success.
 */
package de.daltatec.chemlab.vocal;

import app.pca.OnlineActivation;
import app.pca.WizardShell;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

/**
 * Offers to release this computer's seat of an online-activated licence, so the key can be
 * activated on another computer. Only an online activation has a seat to release.
 */
public final class ReleaseMenu {

    private ReleaseMenu() {}

    /** Adds "Release license on this computer…" to the shell's Help menu when it applies. */
    public static void offerRelease(WizardShell shell, Stage stage) {
        // Both checks must pass, or no entry is added and there is nothing to release from the
        // menu.
        if (!OnlineActivation.isLicensed() || !OnlineActivation.hasLocalLicense()) {
            return;
        }
        MenuItem release = new MenuItem("Release license on this computer\u2026");
        release.setOnAction(e -> confirmAndRelease(stage));
        shell.addHelpItem(release);
    }

    private static void confirmAndRelease(Stage stage) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "The license seat of this computer is given back, so the key can be activated on "
                        + "another computer. The module then closes and needs a new activation here.",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("ezIMS PLS-DA \u2014 Release license");
        confirm.setHeaderText("Release the license on this computer?");
        confirm.initOwner(stage);
        // Closing the alert without a button gives no result, which counts as Cancel, so only an
        // explicit OK goes on.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        OnlineActivation.Result result = OnlineActivation.release();
        Alert done = result.isOk()
                ? new Alert(Alert.AlertType.INFORMATION, "The license was released. The module closes now.",
                        ButtonType.OK)
                : new Alert(Alert.AlertType.ERROR, OnlineActivation.messageFor(result, false,
                        "support@vendor.example"), ButtonType.OK);
        done.setTitle("ezIMS PLS-DA \u2014 Release license");
        // On failure the header names the status and the body carries the text from messageFor.
        done.setHeaderText(result.isOk() ? "License released"
                : OnlineActivation.describeStatus(result.getStatus()));
        done.initOwner(stage);
        done.showAndWait();
        // The stage closes only after the outcome alert is dismissed and only when the release
        // succeeded; a failure leaves the module open.
        if (result.isOk()) {
            stage.close();
        }
    }
}
