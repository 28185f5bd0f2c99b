package de.daltatec.chemlab.ui.steps;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.stage.Stage;

/** Starts the JavaFX toolkit once and runs test code on its thread. */
final class FxSupport {

    private FxSupport() {
    }

    static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test class started the toolkit.
        }
        Platform.setImplicitExit(false);
    }

    /** Runs the call on the FX thread and waits for its result (or rethrows its failure). */
    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        }
    }

    static void runFx(Runnable run) throws Exception {
        onFx(() -> {
            run.run();
            return null;
        });
    }

    /** Stages shown by the running test; closed afterwards so they stop rendering. */
    private static final List<Stage> shown = new ArrayList<>();

    /** Shows the view in a stage and lays it out, so table cells exist. */
    static Stage show(Node view) throws Exception {
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new ScrollPane(view), 1200, 800));
            s.show();
            shown.add(s);
            return s;
        });
        // A second pass lets the tables create their cells.
        runFx(() -> {
            Parent root = stage.getScene().getRoot();
            root.applyCss();
            root.layout();
        });
        return stage;
    }

    static void closeAll() throws Exception {
        runFx(() -> {
            shown.forEach(Stage::close);
            shown.clear();
        });
    }
}
