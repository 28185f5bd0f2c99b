/*
 * Runs the wizard inside a Swing frame instead of a JavaFX stage, unless the demo check stops it
 * first. The frame is built on the Swing event thread, and the scene is then built and set into
 * the panel on the JavaFX thread.
 */
package de.daltatec.chemlab.app;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import app.pca.WizardShell;
import app.pca.AnalysisSession;
import de.daltatec.chemlab.engine.DatasetProfiler;

/**
 * Hosts the wizard shell inside a Swing frame through a {@link JFXPanel}.
 */
public final class SwingHostApp {

    private SwingHostApp() {}

    public static void main(String[] args) {
        // The shell may not run here: print the message and exit.
        if (WizardShell.isDemo()) {
            System.err.println(WizardShell.licenceMessage());
            System.exit(1);
            return;
        }
        // Without this, the JavaFX runtime would shut down once no JavaFX window is showing, and
        // here the scene lives only inside a Swing panel.
        Platform.setImplicitExit(false);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Chemometrics Lab — embedded (Swing host)");
            // Constructing the JFXPanel starts the JavaFX runtime, which the Platform.runLater
            // below depends on.
            JFXPanel jfxPanel = new JFXPanel();
            frame.add(jfxPanel);
            frame.setSize(1320, 840);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLocationRelativeTo(null);

            Platform.runLater(() -> {
                ThemeManager.applyCurrentTheme();
                AnalysisSession session = new AnalysisSession();
                session.setBaseDataset(SampleData.createSampleDataset());
                // The base dataset must already be set, because the calibration is profiled from
                // it.
                session.setCalibration(DatasetProfiler.profile(session.getBaseDataset()));
                WizardShell shell = new WizardShell(session);
                Scene scene = new Scene(shell.getRoot(), 1320, 840);
                jfxPanel.setScene(scene);
            });

            frame.setVisible(true);
        });
    }
}
