package de.daltatec.chemlab.vocal;

import de.daltatec.chemlab.app.ThemeManager;

import app.pca.OnlineActivation;

import java.util.Optional;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Asks for the e-mail address and licence key of a purchase and activates this computer online.
 * A refusal is shown in the dialog, which stays open for another try.
 */
public final class ActivationDialog {

    private ActivationDialog() {}

    /**
     * Shows the dialog.
     *
     * @param message a preceding problem to show above the fields (may be empty)
     * @return the successful activation, or empty when the user cancelled
     */
    public static Optional<OnlineActivation.Result> show(Window owner, String message) {
        Dialog<OnlineActivation.Result> dialog = new Dialog<>();
        dialog.setTitle("ezIMS PLS-DA \u2014 Activate license");
        dialog.setHeaderText("Activate with the license key from your purchase e-mail");
        if (owner != null) {
            dialog.initOwner(owner);
        }
        ButtonType activate = new ButtonType("Activate", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(activate, ButtonType.CANCEL);

        TextField email = new TextField();
        email.setPromptText("name@example.com");
        TextField key = new TextField();
        key.setPromptText("License key");
        GridPane fields = new GridPane();
        fields.setHgap(10);
        fields.setVgap(8);
        fields.addRow(0, new Label("E-mail address:"), email);
        fields.addRow(1, new Label("License key:"), key);

        Label problem = new Label(message == null ? "" : message);
        problem.setWrapText(true);
        problem.getStyleClass().add("warning");
        problem.setMinHeight(Region.USE_PREF_SIZE);
        ProgressIndicator busy = new ProgressIndicator();
        busy.setPrefSize(24, 24);
        busy.setVisible(false);
        VBox content = new VBox(12, problem, fields, busy);
        content.setPadding(new Insets(10, 0, 0, 0));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(540);
        ThemeManager.applyThemeTo(dialog.getDialogPane());

        Node activateButton = dialog.getDialogPane().lookupButton(activate);
        activateButton.disableProperty().bind(email.textProperty().isEmpty().or(key.textProperty().isEmpty()));
        // The activation talks to the server, so it runs off the FX thread and the dialog stays
        // open until it answers: closed with the result on success, showing the refusal otherwise.
        activateButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            String mail = email.getText();
            String licenseKey = key.getText();
            Task<OnlineActivation.Result> task = new Task<>() {
                @Override
                protected OnlineActivation.Result call() {
                    return OnlineActivation.activate(mail, licenseKey);
                }
            };
            content.setDisable(true);
            busy.setVisible(true);
            task.setOnSucceeded(done -> {
                content.setDisable(false);
                busy.setVisible(false);
                OnlineActivation.Result result = task.getValue();
                if (result.isOk()) {
                    dialog.setResult(result);
                    dialog.close();
                } else {
                    problem.setText(OnlineActivation.describeStatus(result.getStatus()) + ": "
                            + OnlineActivation.messageFor(result, true, "support@vendor.example"));
                    // The window grows with the message instead of cutting it off.
                    dialog.getDialogPane().getScene().getWindow().sizeToScene();
                }
            });
            Thread worker = new Thread(task, "license-activation");
            worker.setDaemon(true);
            worker.start();
        });
        dialog.setResultConverter(button -> null);
        return dialog.showAndWait();
    }
}
