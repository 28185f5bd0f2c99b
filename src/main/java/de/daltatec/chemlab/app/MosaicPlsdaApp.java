package de.daltatec.chemlab.app;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import app.pca.DemoFlag;
import app.pca.WizardShell;
import app.pca.AnalysisSession;
import de.daltatec.chemlab.engine.DatasetProfiler;

public final class MosaicPlsdaApp extends Application {

    /**
     * The theme is applied first so the licence alert below already uses the bundled fonts and
     * stylesheet.
     */
    @Override
    public void start(Stage stage) {
        // Fonts and the user-agent stylesheet of the current theme.
        ThemeManager.applyCurrentTheme();

        // The shell may not run here: show an info message, then exit.
        if (WizardShell.isDemo()) {
            // Selects between two wordings of the same message; either way the application exits
            // after the dialog.
            boolean demo = DemoFlag.isDemo();
            String msg = (demo
                    ? "This is the evaluation (demo) build of the ezIMS PLS-DA module.\n\n"
                      + "It runs only as a VOCal module, started from VOCal's Modules menu, "
                      + "with the demo licence issued for this computer."
                    : "The ezIMS PLS-DA module runs only as a VOCal module, started from "
                      + "VOCal's Modules menu, with its licence.")
                    + "\n\nContact: support@vendor.example";
            Alert info = new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK);
            info.setHeaderText(demo ? "Not available in the demo version" : "Start it from VOCal");
            info.setTitle(demo ? "ezIMS PLS-DA — Demo" : "ezIMS PLS-DA");
            info.getDialogPane().setMinWidth(560);
            info.showAndWait();
            // Return immediately so no window is built after exit is requested.
            Platform.exit();
            return;
        }

        // With the splash enabled, the window is built through the splash screen.
        if (SplashScreen.isSplashEnabled()) {
            // The splash screen calls buildWindow itself when it is done.
            SplashScreen.show(() -> buildWindow(stage));
        } else {
            buildWindow(stage);
        }
    }

    /** Builds the wizard shell into the primary stage and shows it. */
    private void buildWindow(Stage stage) {
        // The base dataset must be set before it is profiled into the calibration.
        AnalysisSession session = new AnalysisSession();
        // Starts with the synthetic sample dataset.
        session.setBaseDataset(SampleData.createSampleDataset());
        session.setCalibration(DatasetProfiler.profile(session.getBaseDataset()));
        WizardShell shell = new WizardShell(session);
        Scene scene = new Scene(shell.getRoot());

        stage.setTitle("ezIMS PLS-DA — Chemometrics Wizard");
        AppIcons.loadIcons(stage);
        stage.setScene(scene);

        // Geometry is restored before show() so the first frame already has the restored size and
        // position.
        WindowPlacement.restoreWindow(stage);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
