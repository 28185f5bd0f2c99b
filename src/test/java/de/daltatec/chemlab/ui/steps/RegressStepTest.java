/*
 * Walks the Regress step through its whole flow on a dataset whose labels are numeric targets. It
 * picks PLS regression and trains with the default k-fold validation, then computes a learning
 * curve. It predicts unknowns from a tab-separated file, exports the metrics as CSV and everything
 * as Excel, and saves and reloads the runs. File dialogs are overridden to return the answer
 * field, so the test sets answer before each button that asks for a file. Work started by a button
 * finishes later, so waitFor polls the session's runs or the view.
 */
package de.daltatec.chemlab.ui.steps;

import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.RegressionRun;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.PredictionRow;
import app.pca.AnalysisSession;
import app.pca.Gauge;
import app.pca.MetricCard;
import app.pca.StaleRunBanner;

class RegressStepTest {

    /**
     * Receives the unknown-sample file, the CSV and Excel exports and the saved runs file.
     */
    @TempDir
    Path dir;

    /** The file the next file dialog answers with. */
    private File answer;

    @BeforeAll
    static void startToolkit() {
        FxSteps.startToolkit();
    }

    @Test
    void plsrTrainsPredictsExportsAndReloadsItsRuns() throws Exception {
        AnalysisSession session = new AnalysisSession();
        Dataset data = regressionSet();
        session.setBaseDataset(data);
        session.setAnalysisType(AnalysisType.REGRESSION);
        // The anonymous subclass replaces both dialog hooks, so no native file chooser opens and
        // each call returns whatever answer holds at that moment.
        RegressStep step = new RegressStep(session) {
            @Override
            File showOpenDialog(FileChooser chooser) {
                return answer;
            }

            @Override
            File showSaveDialog(FileChooser chooser) {
                return answer;
            }
        };
        // The step is applicable only because the session's type was set to REGRESSION above.
        assertTrue(step.isApplicable());
        Stage stage = FxSteps.show(step);
        Node view = step.getView();
        // Picks the TabPane that has a tab whose title contains "Train", which tells the workflow
        // tabs apart from the detail tabs found later.
        TabPane tabs = onFx(() -> (TabPane) FxSteps.all(view).stream()
                .filter(n -> n instanceof TabPane t && t.getTabs().stream().anyMatch(x -> x.getText().contains("Train")))
                .findFirst().orElseThrow());

        // ① pick PLS regression; ③ keeps the default k-fold cross-validation; ④ train.
        onFx(() -> {
            // The card is found by style class and text, and its click handler is called directly
            // with a null event instead of simulating a mouse click.
            Node card = view.lookupAll(".method-card").stream()
                    .filter(c -> FxSteps.hasText(c, "PLS Regression")).findFirst().orElseThrow();
            card.getOnMouseClicked().handle(null);
            FxSteps.tab(tabs, "Validate").getTabPane().getSelectionModel().select(FxSteps.tab(tabs, "Validate"));
            FxSteps.button(view, "▶ Train & Evaluate").fire();
            return null;
        });
        // Training runs off the button, so the test polls, with a limit of 60, until one run
        // exists.
        FxSteps.waitFor("the trained run", 60, () -> session.getRegressor().runs().size() == 1);
        RegressionRun run = session.getRegressor().runs().get(0);
        assertEquals("plsr", run.getRegressorId());
        // No strategy was chosen, so "kfold" confirms that the default validation was used.
        assertEquals("kfold", run.getValidation().strategyId());

        // The dashboard: gauge, metric cards and the learning curve computed on demand.
        onFx(() -> {
            assertEquals(1, FxSteps.all(view).stream().filter(n -> n instanceof Gauge).count());
            List<String> cards = FxSteps.all(view).stream().filter(n -> n instanceof MetricCard)
                    .map(c -> ((Label) c.lookup(".metric-label")).getText()).collect(Collectors.toList());
            assertTrue(cards.stream().anyMatch(t -> t.contains("R")), "metric cards " + cards);
            // The details pane is the TabPane that has a tab titled exactly "Learning curve". The
            // curve is computed only when its button is pressed.
            TabPane details = (TabPane) FxSteps.all(view).stream()
                    .filter(n -> n instanceof TabPane t && t.getTabs().stream().anyMatch(x -> x.getText().equals("Learning curve")))
                    .findFirst().orElseThrow();
            details.getSelectionModel().select(FxSteps.tab(details, "Learning curve"));
            FxSteps.button(view, "Compute learning curve").fire();
            return null;
        });
        // Waits for a chart titled "Learning curve" with two series, the second of which has
        // points.
        FxSteps.waitFor("the learning curve", 60, () -> FxSteps.all(view).stream()
                .anyMatch(n -> n instanceof LineChart<?, ?> c && "Learning curve".equals(c.getTitle())
                        && c.getData().size() == 2 && !c.getData().get(1).getData().isEmpty()));

        // ⑥ predict unknown samples from a CSV: predictions with a 95 % interval around them.
        Path unknown = dir.resolve("unknown.csv");
        // The file holds the first five training samples without their target, so each prediction
        // can be compared to a known value.
        Files.writeString(unknown, unknownCsv(data, 5));
        answer = unknown.toFile();
        onFx(() -> {
            tabs.getSelectionModel().select(FxSteps.tab(tabs, "Predict"));
            FxSteps.button(view, "Load unknown CSV").fire();
            return null;
        });
        // Finds the table whose first item is a PredictionRow and copies its items into a new list
        // on the FX thread before the assertions read them.
        List<PredictionRow> rows = onFx(() -> new ArrayList<>(FxSteps.all(view).stream()
                .filter(n -> n instanceof TableView<?>).map(n -> (TableView<?>) n)
                .filter(t -> !t.getItems().isEmpty() && t.getItems().get(0) instanceof PredictionRow)
                .findFirst().orElseThrow().getItems().stream().map(r -> (PredictionRow) r).toList()));
        assertEquals(5, rows.size());
        double[] target = targets(data);
        for (int i = 0; i < rows.size(); i++) {
            PredictionRow row = rows.get(i);
            assertEquals("U" + (i + 1), row.sampleName());
            assertTrue(row.lower() < row.predicted() && row.predicted() < row.upper(), "interval " + row);
            // The allowed error is a quarter of the interval width plus 1.0. For example, an
            // interval from 3.0 to 5.0 allows an error of 1.5.
            assertEquals(target[i], row.predicted(), 0.25 * (row.upper() - row.lower()) + 1.0,
                    "a training sample is predicted near its value");
        }

        // ⑦ export the metrics as CSV and everything as Excel.
        Path csv = dir.resolve("metrics.csv");
        Path xlsx = dir.resolve("all.xlsx");
        // answer is set just before each button fires, so the CSV export and the Excel export each
        // get their own file.
        onFx(() -> {
            tabs.getSelectionModel().select(FxSteps.tab(tabs, "Export"));
            answer = csv.toFile();
            FxSteps.button(view, "Export metrics (CSV)").fire();
            answer = xlsx.toFile();
            FxSteps.button(view, "Export all (Excel)").fire();
            return null;
        });
        String metrics = Files.readString(csv);
        assertTrue(metrics.contains("RMSE") && metrics.contains("Metric"), metrics);
        try (InputStream in = Files.newInputStream(xlsx); ReadableWorkbook book = new ReadableWorkbook(in)) {
            List<String> sheets = book.getSheets().map(Sheet::getName).toList();
            assertEquals(List.of("Metrics", "PredictedObserved", "Coefficients"), sheets);
            // Sheet index 1 is PredictedObserved, and it must hold one row per sample plus one
            // more.
            assertEquals(data.sampleCount() + 1, book.getSheet(1).orElseThrow().read().size());
        }

        // Save the runs and load them back: the recipe is trained again into a second, equal run.
        Path runs = dir.resolve("model.regruns.json");
        // The same path serves the save and the following load.
        answer = runs.toFile();
        onFx(() -> {
            FxSteps.button(view, "Save runs").fire();
            FxSteps.button(view, "Load runs").fire();
            return null;
        });
        assertTrue(Files.readString(runs).contains("plsr"));
        // Loading trains the saved recipe again in the background, which adds a second run instead
        // of replacing the first.
        FxSteps.waitFor("the reloaded run", 60, () -> session.getRegressor().runs().size() == 2);
        RegressionRun reloaded = session.getRegressor().runs().get(1);
        assertEquals(run.getRegressorId(), reloaded.getRegressorId());
        assertEquals(run.getParams(), reloaded.getParams());
        assertEquals(run.getValidation(), reloaded.getValidation());
        // A non-null extra is what lets the reloaded run predict again.
        assertNotNull(reloaded.getExtra(), "a reloaded run can predict again");

        // A new dataset makes the selected run stale: the banner above the tabs says so.
        onFx(() -> {
            // The banner is hidden while the selected run matches the data. Setting a new base
            // dataset in the same FX task makes it visible right away.
            StaleRunBanner banner = (StaleRunBanner) FxSteps.all(view).stream()
                    .filter(n -> n instanceof StaleRunBanner).findFirst().orElseThrow();
            assertFalse(banner.isVisible());
            session.setBaseDataset(regressionSet());
            assertTrue(banner.isVisible());
            stage.close();
            return null;
        });
    }

    @Test
    void aCategoricalTargetTakesTheStepOutOfTheFlow() {
        AnalysisSession session = new AnalysisSession();
        session.setBaseDataset(SampleData.createSampleDataset());
        RegressStep step = new RegressStep(session);
        assertFalse(step.isApplicable());
        assertTrue(step.getHint().contains("Classify"));
        session.setAnalysisType(AnalysisType.REGRESSION);
        assertTrue(step.isApplicable());
    }

    /** The sample set's values with a numeric target that depends linearly on five channels. */
    static Dataset regressionSet() {
        Dataset sample = SampleData.createSampleDataset();
        double[][] x = sample.getValues();
        String[] labels = new String[x.length];
        java.util.Random noise = new java.util.Random(3);
        for (int i = 0; i < x.length; i++) {
            double y = 2 * x[i][0] + x[i][1] - 1.5 * x[i][4] + 0.5 * x[i][8] + x[i][40] + 0.1 * noise.nextGaussian();
            labels[i] = String.format(Locale.ROOT, "%.4f", y);
        }
        return new Dataset(x, sample.getFeatureNames(), sample.getSampleNames(), labels);
    }

    /**
     * Parses the numeric labels that regressionSet wrote back into target values, in sample order.
     */
    private static double[] targets(Dataset data) {
        double[] y = new double[data.sampleCount()];
        for (int i = 0; i < y.length; i++) {
            y[i] = Double.parseDouble(data.getLabels()[i]);
        }
        return y;
    }

    /** The first {@code n} samples as a tab-separated file of unknowns, without the target. */
    private static String unknownCsv(Dataset data, int n) {
        StringBuilder text = new StringBuilder("Sample");
        for (String name : data.getFeatureNames()) {
            text.append('\t').append(name);
        }
        text.append('\n');
        for (int i = 0; i < n; i++) {
            text.append("U").append(i + 1);
            for (double v : data.getValues()[i]) {
                text.append('\t').append(String.format(Locale.ROOT, "%.6f", v));
            }
            text.append('\n');
        }
        return text.toString();
    }
}
