/*
 * Drives the explore step through its UI on the FX thread and checks the session's runs, the
 * charts, a saved runs file and the JSON line sent on the output channel. Buttons are found by id
 * and fired inside onFx calls, and the test then polls the explorer's run count from the test
 * thread, because runs end only after the fire returns. The static block loads JsonReport while a
 * routing stream is System.out, so the second test can swap JsonReport's out field for a capture.
 * dropLicence clears the stored licence after each test, so the Standard licence stored by the
 * first test reaches no other test.
 */
package de.daltatec.chemlab.ui.steps;

import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.explore.MethodRegistry;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.explore.ExploreFactory;
import de.daltatec.chemlab.vocal.JsonReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.geometry.Bounds;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.pca.AnalysisSession;
import app.pca.Edition;
import app.pca.License;
import app.pca.LicenseManager;

class ExploreStepTest {

    static {
        // JsonReport keeps the System.out it finds when first loaded. Loaded here behind a stream
        // that writes to whatever System.out is at the time, so captures in any later test work.
        PrintStream original = System.out;
        // A one-slot array lets the anonymous stream below refer to itself, which a local variable
        // cannot do in its own initializer.
        PrintStream[] routing = new PrintStream[1];
        routing[0] = new PrintStream(new OutputStream() {
            // While this stream is itself System.out, writing to System.out would loop back into
            // it, so bytes go to the original stream; once a test installs another System.out,
            // bytes follow that one.
            @Override
            public void write(int b) {
                (System.out == routing[0] ? original : System.out).write(b);
            }

            // The bulk write makes the same choice, so array writes are passed on whole rather
            // than one byte at a time.
            @Override
            public void write(byte[] bytes, int offset, int length) {
                (System.out == routing[0] ? original : System.out).write(bytes, offset, length);
            }

            @Override
            public void flush() {
                (System.out == routing[0] ? original : System.out).flush();
            }
        }, true, StandardCharsets.UTF_8);
        // The routing stream is System.out only around the class load below.
        System.setOut(routing[0]);
        try {
            // Passing true forces JsonReport's static initialization now, while the routing stream
            // is System.out, so the stream JsonReport keeps is the routing one.
            Class.forName(JsonReport.class.getName(), true, ExploreStepTest.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // A static initializer cannot throw a checked exception, so the lookup failure is
            // wrapped.
            throw new IllegalStateException(e);
        } finally {
            // The original stream is put back for the rest of the run; JsonReport still holds the
            // routing stream, which now forwards to it.
            System.setOut(original);
        }
    }

    @TempDir
    Path dir;

    /**
     * Returned by both overridden file dialogs; it stays null until the test sets it just before
     * save and load.
     */
    private File answer;

    @BeforeAll
    static void startToolkit() {
        FxSteps.startToolkit();
    }

    /**
     * store(null) removes the licence, so a test that runs later falls back to the Basic edition,
     * as aPresetKeepsItsMethodsInOrderAndTheLicenceFilter expects.
     */
    @AfterEach
    void dropLicence() {
        LicenseManager.store((License) null);
    }

    @Test
    void pcaAndKMeansRunAndTheirRunsFileReplaysIntoTheSameRuns() throws Exception {
        // Clustering belongs to the Standard edition: the test stands after the licence gate with
        // a Standard licence in place, as an imported one would be.
        LicenseManager.store(new License("Test lab", Edition.STANDARD, Set.of(), null, null));
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(SampleData.createSampleDataset());
        // Overriding the two dialog hooks keeps any native file chooser from opening; both hand
        // back the answer field.
        ExploreStep step = new ExploreStep(session) {
            @Override
            File showOpenDialog(FileChooser chooser) {
                return answer;
            }

            @Override
            File showSaveDialog(FileChooser chooser) {
                return answer;
            }
        };
        // The step counts as complete once a base dataset is set, before any run.
        assertTrue(step.isComplete());
        Stage stage = FxSteps.show(step);
        Node view = step.getView();

        // PCA is opened by default.
        onFx(() -> {
            ((Button) FxSteps.byId(view, "explore-run")).fire();
            return null;
        });
        // Polled every 50 ms on the FX thread for up to 60 seconds; the test fails if the run
        // never arrives.
        FxSteps.waitFor("the PCA run", 60, () -> session.getExplorer().runs().size() == 1);
        onFx(() -> {
            assertEquals("pca", session.getExplorer().runs().get(0).getMethodId());
            // A successful run enables the Results and Interpret tabs.
            TabPane tabs = outerTabs(view);
            assertFalse(FxSteps.tab(tabs, "Results").isDisabled());
            assertFalse(FxSteps.tab(tabs, "Interpret").isDisabled());
            // The 1D loadings plot names each feature on hover over its symbol.
            ComboBox<?> axisMode = (ComboBox<?>) FxSteps.all(view).stream()
                    .filter(n -> n instanceof ComboBox<?> c && c.getItems().contains("Numeric (parse names)"))
                    .findFirst().orElseThrow();
            // Three levels up from the axis-mode box is the loadings panel; the lookups below
            // search only that panel, so they pick its controls and not those of another plot.
            Parent loadings = axisMode.getParent().getParent().getParent();
            @SuppressWarnings("unchecked")
            ComboBox<String> dimension = (ComboBox<String>) FxSteps.all(loadings).stream()
                    .filter(n -> n instanceof ComboBox<?> c && c.getItems().contains("1D"))
                    .findFirst().orElseThrow();
            // Setting the value runs its listeners at once on this FX thread, so the line chart
            // below already exists.
            dimension.setValue("1D");
            LineChart<?, ?> chart = (LineChart<?, ?>) FxSteps.all(loadings).stream()
                    .filter(n -> n instanceof LineChart).findFirst().orElseThrow();
            Node symbol = chart.getData().get(0).getData().get(0).getNode();
            // Tooltip.install stores the tooltip under this key in the node's properties, so its
            // presence shows that the first point's symbol got a tooltip.
            assertTrue(symbol.getProperties().get("javafx.scene.control.Tooltip") instanceof Tooltip);
            // In 2D with feature labels, each marker still sits on its point.
            dimension.setValue("2D");
            FxSteps.all(loadings).stream().filter(n -> n instanceof CheckBox c && "Feature labels".equals(c.getText()))
                    .map(n -> (CheckBox) n).findFirst().orElseThrow().setSelected(true);
            ScatterChart<?, ?> scatter = (ScatterChart<?, ?>) FxSteps.all(loadings).stream()
                    .filter(n -> n instanceof ScatterChart).findFirst().orElseThrow();
            // CSS, a fixed 600×400 size and a layout pass give the axes their ranges and the
            // markers their positions without waiting for a pulse.
            scatter.applyCss();
            scatter.resize(600, 400);
            scatter.layout();
            XYChart.Data<?, ?> first = scatter.getData().get(0).getData().get(0);
            // With feature labels on, a point's node is a parent and its first child is taken as
            // the marker.
            Node marker = ((Parent) first.getNode()).getChildrenUnmodifiable().get(0);
            Bounds box = marker.localToScene(marker.getBoundsInLocal());
            NumberAxis xAxis = (NumberAxis) scatter.getXAxis();
            // The axis maps the point's x value to a pixel, which is converted to scene
            // coordinates; the marker's centre must lie within one pixel of it.
            double pointX = xAxis.localToScene(xAxis.getDisplayPosition(((Number) first.getXValue()).doubleValue()), 0).getX();
            assertEquals(pointX, box.getCenterX(), 1.0);
            // The biplot's Top N field, emptied and left, keeps its number.
            @SuppressWarnings("unchecked")
            ComboBox<String> vectors = (ComboBox<String>) FxSteps.all(view).stream()
                    .filter(n -> n instanceof ComboBox<?> c && c.getItems().contains("Top N\u2026"))
                    .findFirst().orElseThrow();
            // Choosing Top N shows the spinner, which is then found by its tooltip text.
            vectors.setValue("Top N\u2026");
            Spinner<?> topN = (Spinner<?>) FxSteps.all(view).stream()
                    .filter(n -> n instanceof Spinner<?> sp && sp.getTooltip() != null
                            && sp.getTooltip().getText().contains("top loading vectors"))
                    .findFirst().orElseThrow();
            // An empty editor text is committed, and the spinner is expected to keep the value 15
            // rather than fail or clear it.
            topN.getEditor().setText("");
            topN.commitValue();
            assertEquals(15, topN.getValue());
            Node card = view.lookupAll(".method-card").stream()
                    .filter(c -> FxSteps.hasText(c, "K-Means")).findFirst().orElseThrow();
            // The card's click handler is called with a null event, so the handler must not read
            // its event; the run button then starts K-Means.
            card.getOnMouseClicked().handle(null);
            ((Button) FxSteps.byId(view, "explore-run")).fire();
            return null;
        });
        FxSteps.waitFor("the k-means run", 60, () -> session.getExplorer().runs().size() == 2);

        // The answer is set before the save fires, so the overridden save dialog returns this
        // path.
        Path runs = dir.resolve("exploration.runs.json");
        answer = runs.toFile();
        onFx(() -> {
            ((Button) FxSteps.byId(view, "explore-save-runs")).fire();
            return null;
        });
        // The file is read as soon as the fire returns, so the save has to finish inside the
        // button's handler.
        String saved = Files.readString(runs);
        assertTrue(saved.contains("pca") && saved.contains("kmeans"), saved);

        // Loading reads the same answer file; its two runs are replayed after the existing two,
        // giving four.
        onFx(() -> {
            ((Button) FxSteps.byId(view, "explore-load-runs")).fire();
            return null;
        });
        FxSteps.waitFor("the replayed runs", 120, () -> session.getExplorer().runs().size() == 4);
        List<RunRecord> all = session.getExplorer().runs();
        // Replay i+2 must repeat run i in method id and parameters, in the saved order.
        for (int i = 0; i < 2; i++) {
            assertEquals(all.get(i).getMethodId(), all.get(i + 2).getMethodId());
            assertEquals(all.get(i).getParams(), all.get(i + 2).getParams());
        }
        // This class closes its stage itself, since it has no AfterEach that calls
        // FxSteps.closeStages.
        onFx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void statisticsRunsTheUnivariateTestsAndSendsTheSignificantVariablesAsOneJsonLine()
            throws Exception {
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(SampleData.createSampleDataset());
        // The statistics preset leaves PCA out, so the run button starts the univariate method.
        ExploreStep step = ExploreStep.forStatistics(session, false);
        assertEquals("statistics", step.getId());
        Stage stage = FxSteps.show(step);
        Node view = step.getView();
        onFx(() -> {
            assertTrue(FxSteps.hasText(view, "Statistics"), "the header names the preset");
            assertTrue(view.lookupAll(".method-card").stream().noneMatch(c -> FxSteps.hasText(c, "PCA")));
            ((Button) FxSteps.byId(view, "explore-run")).fire();
            return null;
        });
        FxSteps.waitFor("the univariate run", 60, () -> session.getExplorer().runs().size() == 1);
        assertEquals("univariate", session.getExplorer().runs().get(0).getMethodId());
        // The send button exists only once the results are built, so it is polled for as well.
        FxSteps.waitFor("the send button", 30, () -> FxSteps.byId(view, "univariate-to-vocal") != null);

        // The output channel is JsonReport's stream; it is swapped for a capture while sending.
        Field out = JsonReport.class.getDeclaredField("out");
        out.setAccessible(true);
        // The current channel is kept so the finally block can put it back even if the send fails.
        Object channel = out.get(null);
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        out.set(null, new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            onFx(() -> {
                ((Button) FxSteps.byId(view, "univariate-to-vocal")).fire();
                return null;
            });
        } finally {
            out.set(null, channel);
        }
        // Splitting on \R accepts any line break, and a trailing break adds no empty element:
        // "{…}\n" yields one line.
        String[] lines = captured.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals(1, lines.length, "exactly one line on the output channel");
        String json = lines[0];
        assertTrue(json.startsWith("{\"module\":\"ezIMS_PLSDA\""), json);
        assertTrue(json.contains("\"event\":\"selected_variables\""), json);
        // The diagnostic channels of the sample set (0–11, 40–42) differ between the classes.
        assertTrue(json.contains(SampleData.createSampleDataset().getFeatureNames()[0]), json);
        onFx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void aPresetKeepsItsMethodsInOrderAndTheLicenceFilter() {
        MethodRegistry all = ExploreFactory.create(new AnalysisSession());
        // The preset keeps the listed order and drops "nope", which names no method in the
        // catalog.
        MethodRegistry preset = ExploreStep.restrictCatalog(all, List.of("volcano", "kmeans", "nope", "univariate"));
        assertEquals(List.of("volcano", "kmeans", "univariate"),
                preset.all().stream().map(m -> m.getId()).toList());
        // Without a licence the Basic edition applies: k-means stays listed but locked.
        assertTrue(preset.matches(preset.byId("volcano")));
        // matches applies the licence filter; with no licence stored, k-means stays in the list
        // but does not match.
        assertFalse(preset.matches(preset.byId("kmeans")));
    }

    /**
     * The outer tab pane is the one that holds a tab whose title contains "Method", which sets it
     * apart from any inner tab panes.
     */
    private static TabPane outerTabs(Node view) {
        return (TabPane) FxSteps.all(view).stream()
                .filter(n -> n instanceof TabPane t && t.getTabs().stream().anyMatch(x -> x.getText().contains("Method")))
                .findFirst().orElseThrow();
    }
}
