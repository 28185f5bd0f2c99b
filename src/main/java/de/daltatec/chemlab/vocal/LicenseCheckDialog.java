package de.daltatec.chemlab.vocal;

import de.daltatec.chemlab.app.AppIcons;
import de.daltatec.chemlab.app.ThemeManager;

import app.pca.OnlineActivation;

import java.util.function.Supplier;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A small modal progress window while the licence is checked online; the check runs off the
 * FX thread so the window stays responsive.
 */
public final class LicenseCheckDialog {

    private LicenseCheckDialog() {}

    /** Runs the check behind a progress window and returns its result. */
    public static OnlineActivation.Result runLicenseCheck(Supplier<OnlineActivation.Result> check) {
        Task<OnlineActivation.Result> task = new Task<>() {
            @Override
            protected OnlineActivation.Result call() {
                return check.get();
            }
        };
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(32, 32);
        HBox content = new HBox(14, spinner, new Label("Checking your license with the license server\u2026"));
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(20));
        ThemeManager.applyThemeTo(content);

        Stage window = new Stage(StageStyle.UTILITY);
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("ezIMS PLS-DA \u2014 License check");
        window.setScene(new Scene(content));
        AppIcons.loadIcons(window);
        // The window closes only with the check: the start waits for its result.
        window.setOnCloseRequest(e -> e.consume());
        task.setOnSucceeded(e -> window.close());
        task.setOnFailed(e -> window.close());

        Thread worker = new Thread(task, "license-check");
        worker.setDaemon(true);
        worker.start();
        window.showAndWait();
        if (task.getState() == javafx.concurrent.Worker.State.SUCCEEDED) {
            return task.getValue();
        }
        Throwable failure = task.getException();
        return new OnlineActivation.Result(OnlineActivation.Status.FAILED,
                failure == null || failure.getMessage() == null ? "The license check did not finish."
                        : failure.getMessage(), null);
    }
}
