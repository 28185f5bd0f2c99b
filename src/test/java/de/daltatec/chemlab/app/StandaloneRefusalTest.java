/*
 * Runs each start class in a child JVM, because both end their process, and checks how they
 * refuse: the standalone launcher shows one dialog, exits with status 0 and returns from launch;
 * the Swing host prints the licence message and exits with status 1. run gathers the child's
 * merged output, and StandaloneProbe wraps the launcher to record and confirm the dialog.
 */
package de.daltatec.chemlab.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.pca.WizardShell;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * This build is licensed for VOCal only, so the standalone and the Swing-hosted starts refuse. Both
 * end their process, so each runs in a process of its own.
 */
class StandaloneRefusalTest {

    @Test
    void standaloneShowsTheVocalOnlyMessageAndEnds() throws Exception {
        // Status 0 and the checked lines come from the probe; the output serves as the failure
        // message.
        Result result = run(StandaloneProbe.class.getName());
        assertEquals(0, result.status(), result.output());
        assertTrue(result.output().contains("header: Start it from VOCal"), result.output());
        assertTrue(result.output().contains("The ezIMS PLS-DA module runs only as a VOCal module"), result.output());
        assertTrue(result.output().contains("windows shown: 1"), "no wizard window after the message: "
                + result.output());
        assertTrue(result.output().contains("launch returned"), result.output());
    }

    @Test
    void swingHostPrintsTheMessageAndExitsWithStatusOne() throws Exception {
        Result result = run(SwingHostApp.class.getName());
        assertEquals(1, result.status());
        assertEquals(WizardShell.licenceMessage(), result.output().strip());
    }

    private record Result(int status, String output) {}

    private static Result run(String mainClass) throws Exception {
        // The child uses this JVM's java binary and class path, software rendering, a splash
        // property set to false, and preferences under the temporary directory.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Dprism.order=sw",
                "-Dezims.splash=false", "-Djava.util.prefs.userRoot=" + System.getProperty("java.io.tmpdir"),
                mainClass));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), mainClass + " did not end");
        // Standard error was merged into this stream, so it holds both.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // JavaFX on the class path warns about its configuration; that line is not the program's.
        output = output.lines().filter(line -> !line.contains("Unsupported JavaFX configuration"))
                .reduce("", (a, b) -> a + b + "\n");
        // exitValue is read only after waitFor returned true, once the process has ended.
        return new Result(process.exitValue(), output);
    }

    /** Starts the standalone program as its users do, reads the message it shows and presses OK. */
    static final class StandaloneProbe {

        private StandaloneProbe() {
        }

        /**
         * Launcher.main runs on this thread, so a separate daemon thread posts a check to the FX
         * thread every 100 ms; as a daemon it never keeps the JVM alive.
         */
        public static void main(String[] args) {
            List<String> seen = new ArrayList<>();
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        Thread.sleep(100);
                        try {
                            Platform.runLater(() -> pressOk(seen));
                        } catch (IllegalStateException notYetStarted) {
                            // the toolkit is not up yet, or has already ended
                        }
                    }
                } catch (InterruptedException ended) {
                    Thread.currentThread().interrupt();
                }
            });
            reader.setDaemon(true);
            reader.start();
            Launcher.main(args);
            // seen counts every window showing at a poll, dialog or not, so 1 means no window
            // followed the dialog.
            System.out.println("windows shown: " + seen.size());
            System.out.println("launch returned");
        }

        /**
         * Runs on the FX thread; windows are keyed by their string form, so each is counted and
         * answered once.
         */
        private static void pressOk(List<String> seen) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !seen.contains(String.valueOf(window))) {
                    seen.add(String.valueOf(window));
                    // Only dialog panes are printed and confirmed with OK; other windows are
                    // merely counted.
                    if (window.getScene().getRoot() instanceof DialogPane pane) {
                        System.out.println("header: " + pane.getHeaderText());
                        System.out.println("message: " + pane.getContentText());
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    }
                }
            }
        }
    }
}
