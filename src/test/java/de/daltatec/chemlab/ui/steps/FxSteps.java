package de.daltatec.chemlab.ui.steps;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import app.pca.WizardStep;

/**
 * Starts the JavaFX toolkit once, runs code on its thread and shows steps in a stage; the UI tests of
 * the other packages start the toolkit and run on its thread through it too.
 */
public final class FxSteps {

    /** The stages {@link #show} opened and {@link #closeStages} has not closed yet. */
    private static final List<Stage> STAGES = new ArrayList<>();

    private FxSteps() {
    }

    public static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test
        }
        Platform.setImplicitExit(false);
    }

    /** Runs {@code work} on the FX thread and returns its result. */
    public static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Runs {@code work} on the FX thread and waits for it. */
    static void fx(Runnable work) throws Exception {
        onFx(() -> {
            work.run();
            return null;
        });
    }

    /**
     * Builds the step's view and shows it in a stage, as the wizard shell does, and lays it out so
     * its tables and panes have cells.
     */
    static Stage show(WizardStep step) throws Exception {
        return onFx(() -> {
            ScrollPane scroll = new ScrollPane(step.getView());
            scroll.setFitToWidth(true);
            Stage stage = new Stage();
            stage.setScene(new Scene(scroll, 1200, 800));
            stage.show();
            STAGES.add(stage);
            step.onEntered();
            scroll.applyCss();
            scroll.layout();
            return stage;
        });
    }

    /** Shows {@code view} in a stage of its own and returns its scene. */
    static Scene show(Parent view) throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            Scene scene = new Scene(view, 1200, 900);
            stage.setScene(scene);
            stage.show();
            STAGES.add(stage);
            return scene;
        });
    }

    /** Closes the stages {@link #show} opened, so that no window outlives its test. */
    static void closeStages() throws Exception {
        fx(() -> {
            STAGES.forEach(Stage::close);
            STAGES.clear();
        });
    }

    /** Waits (off the FX thread) until {@code condition}, read on the FX thread, holds. */
    public static void waitFor(String what, long seconds, BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            if (onFx(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Every node under {@code root}, tab contents included, in depth-first order. */
    static List<Node> all(Node root) {
        List<Node> nodes = new ArrayList<>();
        collect(root, nodes);
        return nodes;
    }

    private static void collect(Node node, List<Node> nodes) {
        // A skinned tab or scroll pane also holds its content among its children: keep each once.
        if (node == null || nodes.contains(node)) {
            return;
        }
        nodes.add(node);
        if (node instanceof TabPane tabs) {
            for (Tab tab : tabs.getTabs()) {
                collect(tab.getContent(), nodes);
            }
        }
        if (node instanceof ScrollPane scroll) {
            collect(scroll.getContent(), nodes);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collect(child, nodes);
            }
        }
    }

    /** The node under {@code root} with id {@code id}, tab and scroll contents included; or null. */
    static Node byId(Node root, String id) {
        for (Node node : all(root)) {
            if (id.equals(node.getId())) {
                return node;
            }
        }
        return null;
    }

    /** The first button under {@code root} whose text starts with {@code text}. */
    static Button button(Node root, String text) {
        for (Node node : all(root)) {
            if (node instanceof Button b && b.getText() != null && b.getText().startsWith(text)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Whether some label or button under {@code root} has text containing {@code text}. */
    static boolean hasText(Node root, String text) {
        for (Node node : all(root)) {
            if (node instanceof Labeled l && l.getText() != null && l.getText().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The tab of {@code tabs} whose title contains {@code title}. */
    static Tab tab(TabPane tabs, String title) {
        for (Tab t : tabs.getTabs()) {
            if (t.getText().contains(title)) {
                return t;
            }
        }
        throw new AssertionError("no tab " + title);
    }
}
