/*
 * Builds and drives the regression step of the wizard: a tabbed JavaFX view where the user picks a
 * regressor, edits its parameters, optionally scans model complexity, chooses validation and
 * tuning, trains in the background, and then inspects, predicts with and exports a trained run.
 * Runs live in the session's regressor store, and its single selected-run property decides what
 * the dashboard and the lazily built Interpret, Predict and Export tabs show. Every chart listens
 * to one shared plot style and is torn down through one of three disposer lists, which must be run
 * before that section's content is replaced. Per-run caches for learning curves and loaded
 * predictions are keyed by run id and evicted when runs are deleted. All training goes through one
 * TaskRunner, so only one training can be active, and recipe replays chain through its completion
 * callback.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.assistant.CheckResult;
import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.assistant.TrafficLight;
import de.daltatec.chemlab.classify.predict.FeatureAligner;
import de.daltatec.chemlab.classify.tune.ParameterSampler;
import de.daltatec.chemlab.classify.tune.TuningResult;
import de.daltatec.chemlab.classify.tune.TuningService;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.explore.TaskRunner;
import de.daltatec.chemlab.export.Table;
import de.daltatec.chemlab.export.TableExporter;
import de.daltatec.chemlab.regress.RegressRecipes;
import de.daltatec.chemlab.regress.RegressionRun;
import de.daltatec.chemlab.regress.RegressorFamily;
import de.daltatec.chemlab.regress.RegressorModel;
import de.daltatec.chemlab.regress.RegressorRegistry;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.RegressionTargets;
import de.daltatec.chemlab.regress.eval.QualityAssessor;
import de.daltatec.chemlab.regress.eval.RegressionEvaluator;
import de.daltatec.chemlab.regress.eval.RegressionResult;
import de.daltatec.chemlab.regress.methods.MlpRegModel;
import de.daltatec.chemlab.regress.optimize.ComplexityCriterion;
import de.daltatec.chemlab.regress.optimize.ComplexityRecommendation;
import de.daltatec.chemlab.regress.optimize.ComplexityScan;
import de.daltatec.chemlab.regress.optimize.ComplexityScanSpec;
import de.daltatec.chemlab.regress.tune.RegressionLearningCurve;
import de.daltatec.chemlab.regress.tune.RegressionLearningCurve.LearningCurveResult;
import de.daltatec.chemlab.regress.tune.RegressionScorer;
import de.daltatec.chemlab.regress.tune.RegressionTuner;
import de.daltatec.chemlab.ui.explore.ParameterPanel;
import de.daltatec.chemlab.ui.explore.views.PlotInspectorPane;
import de.daltatec.chemlab.ui.plot.FigureExport;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.PlotStyler;
import de.daltatec.chemlab.ui.plot.ScatterPlotFactory;
import de.daltatec.chemlab.ui.plot.StyleControls;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import app.pca.AutoHeightTabPane;
import app.pca.AnalysisSession;
import app.pca.CrossValidation;
import app.pca.CsvLoader;
import app.pca.DemoDialog;
import app.pca.Edition;
import app.pca.EvalOptions;
import app.pca.Gauge;
import app.pca.License;
import app.pca.LicenseManager;
import app.pca.MetricCard;
import app.pca.MetricsResult;
import app.pca.PlsdaMatrix;
import app.pca.PlsdaParams;
import app.pca.PlsdaScores;
import app.pca.PlsdaWeights;
import app.PredictionPipeline;
import app.PredictionResult;
import app.PredictionRow;
import app.pca.RegressionStepFactory;
import app.pca.ResidualsResult;
import app.pca.StaleRunBanner;
import app.pca.StatDistributions;
import app.pca.TrafficLightChips;
import app.pca.VipScores;
import app.pca.WizardStepBase;

/**
 * Supervised regression step.
 *
 * <p>
 * Pick an algorithm, configure its parameters, validate, tune, train,
 * evaluate, interpret, predict and export — plus a complexity scan for
 * methods that offer one.
 */
public class RegressStep extends WizardStepBase {

    /**
     * Injected from the FXML view; initialize puts the runs bar, stale banner and tab pane into
     * it, and its scene's window is the owner of the leaderboard dialog and every file chooser.
     */
    @FXML
    private StackPane content;

    /**
     * The single background runner for training; trainModel and loadRuns both check isRunning, so
     * a second training request is turned away while one is still active.
     */
    private final TaskRunner taskRunner = new TaskRunner();
    /**
     * Shared plot model: its dataset is rebound to the shown run before charts are built, and
     * every chart listens to its style object, so one style change rebuilds every live chart in
     * the step.
     */
    private final PlotModel plotContext = new PlotModel();
    /** Disposers for the plots built in the Train-dashboard section. */
    private final java.util.List<Runnable> plotDisposers = new ArrayList<>();
    /** Disposers for the plots built in the Interpret section. */
    private final java.util.List<Runnable> interpretDisposers = new ArrayList<>();
    /** Disposers for the plots built in the Optimize section. */
    private final java.util.List<Runnable> optimizeDisposers = new ArrayList<>();

    /**
     * Regressors visible under the current license; rebuilt after a license import so that accepts
     * and findById reflect the newly unlocked edition.
     */
    private RegressorRegistry regressorCatalog;
    /**
     * The method committed on the Algorithm tab; null until a card is clicked, and the Configure,
     * Validate, Optimize and training paths each check it before doing any work.
     */
    private RegressorSpec selectedMethod;

    // ---- Config section controls ----
    private ParameterPanel parameterEditor;
    /**
     * The dataset the Configure panel was last built from; onEntered compares it by identity with
     * the session's active dataset to decide whether the dataset-derived panels must be rebuilt.
     */
    private Dataset lastDataset;

    // ---- Validation section ----
    private ComboBox<String> validationChoice;
    /**
     * Maps each strategy's display label to its id, in the order CrossValidation.strategies()
     * returned them, so the combo lists strategies in that order; labelForValidation walks it the
     * other way, from id back to label.
     */
    private final Map<String, String> validationKeys = new LinkedHashMap<>();
    /**
     * Id of the active validation strategy; "kfold" is also the fallback when a combo label has no
     * entry in validationKeys.
     */
    private String validationKey = "kfold";
    /**
     * Rebuilt whenever the strategy or dataset changes; its current values feed
     * CrossValidation.buildConfig for training, the complexity scan and the validation summary.
     */
    private ParameterPanel validationEditor;
    private VBox validationBox;
    private Label validationSummary;

    // ---- Tuning section ----
    private ComboBox<String> tuningChoice;
    /**
     * Maps each tuning combo label to a method id; a locked method's label carries a lock suffix,
     * so the label for one id differs between locked and unlocked states.
     */
    private final Map<String, String> tuningKeys = new LinkedHashMap<>();
    /**
     * Holds combo labels, not ids, of tuning methods the license does not enable; the cell factory
     * greys them out and the value listener reverts any selection of one.
     */
    final java.util.Set<String> lockedTunings = new java.util.HashSet<>();
    /**
     * Id of the active tuning method: "manual" means no search, "grid" and "tpe" select their own
     * summaries, and any other id is described as random search.
     */
    private String tuningMode = "manual";
    private ComboBox<RegressionScorer> scorerChoice;
    /**
     * Trial count for random and tpe search; read when training starts and when the summary is
     * rebuilt.
     */
    private Spinner<Integer> trialBudget;
    private Spinner<Integer> gridPoints;
    /**
     * Seed handed to the tuner through TuningSpec; it has no effect in manual mode because no
     * TuningSpec is built then.
     */
    private Spinner<Integer> randomSeed;
    private VBox tuningSettings;
    private VBox trialBox;
    private VBox gridBox;
    private Label tuningSummary;

    /** Learning curves per run; evicted when the run is deleted. */
    private final Map<String, LearningCurveResult> learningCurves = new LinkedHashMap<>();

    /**
     * Pairs the shown file name with its prediction result, so the Predict tab can redraw a run's
     * table after the tab has been rebuilt.
     */
    private record LoadedPredictions(String fileName, PredictionResult predictions) {}

    /** Loaded predictions per run. */
    private final Map<String, LoadedPredictions> loadedPredictions = new LinkedHashMap<>();

    // ---- Tab navigation (multi-tab layout) ----
    private TabPane tabs;
    private Tab algorithmTab;
    private Tab configureTab;
    /**
     * Not part of the initial tab list; refreshOptimize inserts it after Configure only when the
     * selected method offers a complexity scan, and removes it otherwise.
     */
    private Tab optimizeTab;
    private Tab validateTab;
    private Tab trainTab;
    private Tab interpretTab;
    private Tab predictTab;
    private Tab exportTab;

    // ---- Section content boxes inside tabs ----
    private VBox algorithmBox;
    private VBox configureBox;
    private VBox optimizeBox;
    private VBox validateBox;
    private VBox trainBox;
    private VBox interpretBox;
    private VBox predictBox;
    private VBox exportBox;

    // ---- Optimize section ----
    private ComboBox<ComplexityCriterion> criterionChoice;
    private VBox scanResultBox;
    /**
     * The most recent complexity scan; cleared when the method or dataset changes, and redisplayed
     * only when its parameter name matches the current scan spec.
     */
    private ComplexityScan.ScanResult lastScan;

    // ---- Train dashboard ----
    private VBox trainResultsBox;
    private Button trainButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private Label statusLabel;
    /**
     * Volatile because the Cancel button writes it on the FX thread while the training thread
     * reads it through CancellableProgress.isCancelled.
     */
    private volatile boolean cancelRequested;

    // ---- Predict section ----
    private VBox predictResultBox;

    /** The run each lazily-rendered tab currently reflects (null = not rendered). */
    private RegressionRun interpretedRun;
    /**
     * Compared by identity in refreshTabsForRun; selectRun and clearRunViews reset it to null so
     * the next visit to the tab rebuilds it.
     */
    private RegressionRun predictedRun;
    private RegressionRun exportedRun;

    /**
     * The step reports itself complete from the start, and its applicability is bound to the
     * session's analysis type being REGRESSION, with the given explanation passed along for the
     * non-regression case.
     */
    public RegressStep(AnalysisSession context) {
        super(context, "regress", "Regress", "Supervised regression");
        setComplete(true);
        bindApplicable(context.analysisTypeProperty().isEqualTo(AnalysisType.REGRESSION),
                "This dataset has a categorical target — use the Classify step instead, or "
                        + "change the analysis type in the Import step.");
    }

    /**
     * The view comes from the FXML resource; the content pane it injects stays empty until
     * initialize fills it.
     */
    @Override
    protected Node createView() {
        return loadFxml("/fxml/regress-step.fxml");
    }

    /**
     * The order here matters: every section box and tab must exist before the init methods run,
     * because initTrain and initPredict write into trainBox and predictBox and the enable helpers
     * touch the tab fields; the initial run is shown last, once all of them are in place.
     */
    @FXML
    private void initialize() {
        // The catalog depends on the session, so it is built per step instance and rebuilt when a
        // license is imported.
        regressorCatalog = RegressionStepFactory.createRegistry(context);

        // Tab navigation (multi-tab layout).
        tabs = new AutoHeightTabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("pca-tabs");
        // Minimum height keeps the tab area usable even when the active section holds little
        // content.
        tabs.setMinHeight(640);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        // Only the Algorithm section gets content now; the other boxes are filled when a method is
        // chosen, a run is selected or a tab is first shown.
        algorithmBox = newSection();
        algorithmBox.getChildren().add(buildAlgorithmCards());
        configureBox = newSection();
        optimizeBox = newSection();
        validateBox = newSection();
        trainBox = newSection();
        interpretBox = newSection();
        predictBox = newSection();
        exportBox = newSection();

        // The numbered titles mark the fixed workflow order; Optimize stays unnumbered because it
        // exists only for methods that offer a complexity scan.
        algorithmTab = newTab("① Algorithm", algorithmBox);
        configureTab = newTab("② Configure", configureBox);
        optimizeTab = newTab("Optimize", optimizeBox); // method-dependent
        validateTab = newTab("③ Validate & Tune", validateBox);
        trainTab = newTab("④ Train & Evaluate", trainBox);
        interpretTab = newTab("⑤ Interpret", interpretBox);
        predictTab = newTab("⑥ Predict", predictBox);
        exportTab = newTab("⑦ Export", exportBox);

        // The Optimize tab is left out on purpose; refreshOptimize inserts it right after
        // Configure when the chosen method supports a scan.
        tabs.getTabs().addAll(algorithmTab, configureTab, validateTab, trainTab, interpretTab, predictTab, exportTab);
        // Tab switches reset scrolling and render the newly shown run-dependent tab, since
        // refreshTabsForRun builds only the tab currently selected.
        tabs.getSelectionModel()
                .selectedItemProperty()
                .addListener((obs, ov, nv) -> {
                    // Every tab opens at the top instead of inheriting the
                    // previous tab's scroll position.
                    scrollToTop();
                    // Lazy-load the expensive run-dependent tabs (Interpret /
                    // Predict / Export) when the user first selects them — they
                    // render the active run's charts, which must not build
                    // eagerly for every run.
                    refreshTabsForRun();
                });

        // Optimize tab is inserted dynamically once a method with a
        // complexity path is selected.
        // Initialize sub-systems
        initTrain();
        // initValidation creates the validation and tuning controls that refreshValidation later
        // places, initCriterion creates the criterion combo and scanResultBox used by the Optimize
        // panel, and initPredict fills the Predict tab from the current selection.
        initValidation();
        initCriterion();
        initPredict();

        // Before any algorithm is committed, only the Algorithm tab is usable.
        setAnalysisTabsEnabled(false);
        // When the session already holds a selected run (for example on re-creating the view), the
        // run-dependent tabs start enabled.
        setRunTabsEnabled(context.getRegressor().selectedRun() != null);

        // Single shared selection drives which run's results are shown.
        context.getRegressor().selectedProperty().addListener((o, a, b) -> {
            // A non-null selection rebuilds the dashboard and the visible run tab; a cleared
            // selection disposes every run view and disables the run tabs.
            if (b != null) selectRun(b);
            else clearRunViews();
        });

        // Assemble content — the algorithm tabs sit directly below the runs bar.
        StaleRunBanner staleBanner = new StaleRunBanner();
        // The banner is given a function that maps the selected run to the dataset key it was
        // trained on.
        staleBanner.bind(context, context.getRegressor().selectedProperty(), RegressionRun::getDatasetKey);
        // The runs bar sits above the banner and the tab pane, so switching runs is possible from
        // every tab.
        VBox topBar = new VBox(10, buildRunsBar(), staleBanner, tabs);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        // Without an injected content pane the assembled layout is simply not attached.
        if (content != null) content.getChildren().setAll(topBar);

        // The selection listener only reacts to changes, so a run that was already selected before
        // this step was built has to be shown explicitly here.
        RegressionRun initial = context.getRegressor().selectedRun();
        if (initial != null) selectRun(initial);
    }

    /**
     * Package-private static factory for the uniform section layout: 14 px spacing and 6 px
     * padding.
     */
    static VBox newSection() {
        VBox box = new VBox(14);
        box.setPadding(new Insets(6));
        return box;
    }

    private Tab newTab(String title, VBox content) {
        return new Tab(title, content);
    }

    /** Jumps every enclosing scroll pane back to the top. */
    private void scrollToTop() {
        // Walks from the tab pane up through all its ancestors and resets every ScrollPane it
        // meets, since the tab pane may sit inside more than one scroll container.
        Node node = tabs;
        while (node != null) {
            if (node instanceof ScrollPane scrollPane) {
                scrollPane.setVvalue(0);
            }
            node = node.getParent();
        }
    }

    @Override
    public void onEntered() {
        // Rebuilds only when a method is chosen and the active dataset is a different object from
        // the one Configure was built with (or none was recorded); the parameter panel, validation
        // editor and Optimize panel are dataset-derived, and the old scan was computed on other
        // data, so it is dropped.
        if (selectedMethod != null && (lastDataset == null || context.getActiveDataset() != lastDataset)) {
            refreshConfigure();
            rebuildValidationEditor();
            lastScan = null;
            refreshOptimize();
        }
    }

    // ---------------------------------------------------------------------
    // Run browser
    // ---------------------------------------------------------------------

    private Node buildRunsBar() {
        Label title = new Label("Runs");
        title.getStyleClass().add("field-label");

        // The run buttons wrap onto new lines when many runs exist, keeping the bar's action
        // buttons visible.
        FlowPane runList = new FlowPane(8, 8);
        runList.setAlignment(Pos.CENTER_LEFT);
        // Both list changes and selection changes redraw the buttons, so the highlighted button
        // always follows the selected run.
        context.getRegressor().runs().addListener((javafx.collections.ListChangeListener<RegressionRun>) c -> refreshRunButtons(runList));
        context.getRegressor().selectedProperty().addListener((o, a, b) -> refreshRunButtons(runList));
        refreshRunButtons(runList);

        Button leaderboard = new Button("Leaderboard…");
        leaderboard.getStyleClass().add("btn-ghost");
        leaderboard.setOnAction(e -> showLeaderboard());

        Button saveRuns = new Button("Save runs…");
        saveRuns.getStyleClass().add("btn-ghost");
        saveRuns.setOnAction(e -> saveRuns());
        Button loadRuns = new Button("Load runs…");
        loadRuns.getStyleClass().add("btn-ghost");
        loadRuns.setOnAction(e -> loadRuns());

        // The run list takes all spare width, pushing the leaderboard, save and load buttons to
        // the right edge.
        HBox bar = new HBox(12, title, runList, leaderboard, saveRuns, loadRuns);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("card");
        bar.setPadding(new Insets(8, 12, 8, 12));
        HBox.setHgrow(runList, Priority.ALWAYS);
        return bar;
    }

    /**
     * Pop-out leaderboard — every trained run ranked by R², with the headline
     * metrics side by side. A double click selects a run and closes the dialog.
     */
    private void showLeaderboard() {
        // Modal dialog; showAndWait blocks until Close or a row double-click closes it.
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Run leaderboard");
        dialog.setHeaderText("All runs, ranked by R² — double-click a row to open it.");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(true);
        // The owner is set only when the step is attached to a scene, so the dialog still opens
        // when it is not.
        if (content != null && content.getScene() != null) {
            dialog.initOwner(content.getScene().getWindow());
        }

        TableView<RegressionRun> table = new TableView<>();
        table.getStyleClass().add("metrics-table");
        table.setPrefSize(900, 420);

        // The Run, Algorithm, Validation and Note columns read the run's fields directly; the
        // three metric columns come from metricColumn.
        TableColumn<RegressionRun, String> rCol = new TableColumn<>("Run");
        rCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getId()));
        rCol.setPrefWidth(100);
        TableColumn<RegressionRun, String> aCol = new TableColumn<>("Algorithm");
        aCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getRegressorName()));
        aCol.setPrefWidth(170);
        TableColumn<RegressionRun, String> vCol = new TableColumn<>("Validation");
        vCol.setCellValueFactory(c -> new SimpleStringProperty(validationLabelOf(c.getValue())));
        vCol.setPrefWidth(150);
        table.getColumns().add(rCol);
        table.getColumns().add(aCol);
        table.getColumns().add(vCol);
        table.getColumns().add(metricColumn("R²", "R²"));
        table.getColumns().add(metricColumn("RMSE", "RMSE"));
        table.getColumns().add(metricColumn("RPD", "RPD"));
        TableColumn<RegressionRun, String> nCol = new TableColumn<>("Note");
        nCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNote()));
        nCol.setPrefWidth(160);
        table.getColumns().add(nCol);

        // Sorts a copy, leaving the session's run order untouched; ordering is descending by R²,
        // and runs without an R² compare as negative infinity, so for R² values 0.91, missing and
        // 0.85 the table shows 0.91, 0.85, then the missing run.
        java.util.List<RegressionRun> sorted = new ArrayList<>(context.getRegressor().runs());
        sorted.sort((a, b) -> Double.compare(metricOrNegInf(b, "R²"), metricOrNegInf(a, "R²")));
        table.getItems().setAll(sorted);
        // Rows need a custom factory only to attach the double-click handler to each row.
        table.setRowFactory(tv -> {
            TableRow<RegressionRun> row = new TableRow<>();
            row.setOnMouseClicked(evt -> {
                // Empty filler rows have no item, so the guard stops a double-click below the last
                // run from clearing the selection.
                if (evt.getClickCount() == 2 && !row.isEmpty()) {
                    // Setting the shared selection property is enough: its listeners rebuild the
                    // dashboard and the run buttons.
                    context.getRegressor().selectedProperty().set(row.getItem());
                    dialog.close();
                }
            });
            return row;
        });

        dialog.getDialogPane().setContent(table);
        dialog.showAndWait();
    }

    /**
     * Values are stored as numbers so the column sorts numerically; the cell prints a missing
     * metric (NaN) as blank and others with four decimals in US locale, so 0.8734512 shows as
     * 0.8735 with a point separator.
     */
    private static TableColumn<RegressionRun, Number> metricColumn(String title, String key) {
        TableColumn<RegressionRun, Number> col = new TableColumn<>(title);
        col.setCellValueFactory(c -> new SimpleDoubleProperty(metricOf(c.getValue(), key)));
        col.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(Number v, boolean empty) {
                super.updateItem(v, empty);
                setText(empty || v == null || Double.isNaN(v.doubleValue())
                        ? ""
                        : String.format(java.util.Locale.US, "%.4f", v.doubleValue()));
            }
        });
        col.setPrefWidth(110);
        return col;
    }

    /**
     * NaN when the run has no result, the result carries no MetricsResult, or the metrics map has
     * no entry for the key.
     */
    private static double metricOf(RegressionRun run, String key) {
        MetricsResult metrics = run.getResult() != null ? run.getResult().findResult(MetricsResult.class) : null;
        Double value = metrics != null ? metrics.values().get(key) : null;
        return value == null ? Double.NaN : value;
    }

    /**
     * Maps a missing metric to negative infinity so the leaderboard comparator gets a total order
     * and missing runs sort last.
     */
    private static double metricOrNegInf(RegressionRun run, String key) {
        double v = metricOf(run, key);
        return Double.isNaN(v) ? Double.NEGATIVE_INFINITY : v;
    }

    /**
     * Blank when the run has no validation options; an unknown strategy id is shown as the raw id
     * rather than dropped.
     */
    private static String validationLabelOf(RegressionRun run) {
        EvalOptions opts = run.getValidation();
        if (opts == null) return "";
        CrossValidation.Strategy strategy = CrossValidation.findStrategy(opts.strategyId());
        return strategy != null ? strategy.label() : opts.strategyId();
    }

    /**
     * Rebuilds every button from scratch on each change; each button captures its own run, so
     * clicks and context menus always act on that run.
     */
    private void refreshRunButtons(FlowPane runList) {
        runList.getChildren().clear();
        java.util.List<RegressionRun> runs = context.getRegressor().runs();
        // With no runs, a hint replaces the buttons and the method returns before reading the
        // selection.
        if (runs.isEmpty()) {
            Label empty = new Label("No runs yet — pick an algorithm, configure it and click Train & Evaluate.");
            empty.getStyleClass().add("text-muted");
            empty.setWrapText(true);
            runList.getChildren().add(empty);
            return;
        }
        RegressionRun selected = context.getRegressor().selectedRun();
        for (RegressionRun run : runs) {
            Button button = new Button(run.displayLabel());
            // The selected run is matched by identity and drawn with the primary style, the rest
            // as ghost buttons.
            button.getStyleClass().add(run == selected ? "btn-primary" : "btn-ghost");
            button.setOnAction(e -> {
                context.getRegressor().selectedProperty().set(run);
                // Selecting a run from a tab before training moves straight
                // to Train & Evaluate.
                if (tabs != null && isEarlyTab(tabs.getSelectionModel().getSelectedItem())) {
                    tabs.getSelectionModel().select(trainTab);
                }
            });
            Tooltip tooltip = new Tooltip(run.displayLabel() + "\n\nClick to show this run — right-click to delete.");
            tooltip.setShowDelay(Duration.millis(250));
            button.setTooltip(tooltip);
            // Each button gets its own context menu bound to that run, so right-click deletion
            // targets exactly the clicked run.
            button.setContextMenu(runContextMenu(run));
            runList.getChildren().add(button);
        }
    }

    /**
     * Right-click menu on every run button: delete that run, or all of them.
     * Dependent per-run caches are evicted so nothing lingers for dead runs.
     */
    private ContextMenu runContextMenu(RegressionRun run) {
        MenuItem delete = new MenuItem("Delete run");
        delete.setOnAction(e -> {
            // Per-run caches are evicted using the run's id before the run itself is removed from
            // the session.
            forgetRun(run.getId());
            context.getRegressor().removeRun(run);
            setStatus("Deleted " + run.displayLabel() + ".");
        });
        MenuItem deleteAll = new MenuItem("Delete all runs…");
        deleteAll.setOnAction(e -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.CONFIRMATION);
            alert.setTitle("Delete all runs");
            // The count is read when the menu item fires, so it reflects the runs present at that
            // moment.
            alert.setHeaderText("Delete all " + context.getRegressor().runs().size() + " runs?");
            alert.showAndWait().ifPresent(answer -> {
                if (answer == ButtonType.OK) {
                    // Only an OK answer deletes; the caches are cleared first, then every run is
                    // removed from the session.
                    clearRunResults();
                    context.getRegressor().clearRuns();
                    setStatus("All runs deleted.");
                }
            });
        });
        return new ContextMenu(delete, deleteAll);
    }

    /** Evicts every per-run cache for one deleted run. */
    private void forgetRun(String runId) {
        // Both caches are keyed by run id; removing an absent key is harmless, so this can be
        // called for runs that never had cached data.
        learningCurves.remove(runId);
        loadedPredictions.remove(runId);
    }

    /** Drops all per-run caches (after deleting all runs). */
    private void clearRunResults() {
        // Called only when every run is deleted; clears both caches in one go.
        learningCurves.clear();
        loadedPredictions.clear();
    }

    // ---------------------------------------------------------------------
    // Algorithm
    // ---------------------------------------------------------------------

    private Node buildAlgorithmCards() {
        // Builds one block per RegressorFamily in enum order, skipping families with no methods in
        // the current catalog; the whole tree is rebuilt after a selection or license import to
        // refresh highlight and lock state.
        VBox root = new VBox(18);
        root.setPadding(new Insets(4));

        Label prompt = new Label("Choose a regression algorithm. Each one walks through the same "
                + "steps — configure it, validate it, train and evaluate it, then interpret, predict "
                + "and export.");
        prompt.getStyleClass().add("card-subtitle");
        prompt.setWrapText(true);
        root.getChildren().add(prompt);

        // Categories, each with its card row, stacked vertically.
        for (RegressorFamily family : RegressorFamily.values()) {
            // Families are taken from the catalog, so a family whose methods are all absent from
            // this catalog produces no heading.
            java.util.List<RegressorSpec> methods = regressorCatalog.byFamily(family);
            if (methods.isEmpty()) continue;
            VBox category = new VBox(8);
            Label familyLabel = new Label(family.displayName());
            familyLabel.getStyleClass().add("card-title");
            // Wrapping card row: methods flow left to right and fill the
            // available width; a new row starts when the window is too narrow.
            FlowPane cards = new FlowPane(12, 12);
            for (RegressorSpec method : methods) {
                cards.getChildren().add(methodCard(method));
            }
            category.getChildren().addAll(familyLabel, cards);
            root.getChildren().add(category);
        }
        return root;
    }

    /**
     * Builds a selectable card; locked methods stay visible but dimmed so users can see what
     * another edition offers.
     */
    private Node methodCard(RegressorSpec method) {
        Label name = new Label(method.getName());
        name.getStyleClass().add("card-title");
        Label summary = new Label(method.getSummary());
        summary.getStyleClass().add("card-subtitle");
        summary.setWrapText(true);
        summary.setMaxWidth(260);
        VBox card = new VBox(6, name, summary);
        card.getStyleClass().add("method-card");
        card.setPrefWidth(280);
        // The highlight compares ids rather than object identity, so it survives a catalog rebuild
        // that creates new spec objects.
        if (selectedMethod != null && selectedMethod.getId().equals(method.getId())) {
            card.getStyleClass().add("method-card-selected");
        }
        // The notes label appears only when the method has non-blank notes.
        if (!method.getNotes().isBlank()) {
            Label notes = new Label("When to use: " + method.getNotes());
            notes.getStyleClass().add("text-muted");
            notes.setWrapText(true);
            notes.setMaxWidth(260);
            card.getChildren().add(notes);
        }

        // Accepted methods commit the choice and jump to Configure; others are shown at reduced
        // opacity with a lock note naming the edition derived from the method's config key, and
        // clicking them opens the edition dialog instead.
        if (regressorCatalog.accepts(method)) {
            card.setOnMouseClicked(e -> {
                selectMethod(method);
                tabs.getSelectionModel().select(configureTab);
            });
        } else {
            card.setOpacity(0.55);
            Label lock = new Label("🔒 Requires the " + Edition.fromKey(method.getConfigKey())
                    .getDisplayName() + " edition");
            lock.getStyleClass().add("text-muted");
            lock.setWrapText(true);
            lock.setMaxWidth(260);
            card.getChildren().add(lock);
            card.setOnMouseClicked(e -> showEditionDialog(method));
        }
        return card;
    }

    /**
     * Explains which edition the method needs and which license is active, and offers an import
     * button; any other answer just closes the alert.
     */
    private void showEditionDialog(RegressorSpec method) {
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.INFORMATION);
        alert.setTitle("Feature not in this edition");
        alert.setHeaderText(method.getName() + " requires the "
                + Edition.fromKey(method.getConfigKey()).getDisplayName() + " edition.");
        alert.setContentText("Your current license: "
                + LicenseManager.current().licensee() + " ("
                + LicenseManager.current().edition().getDisplayName() + ").\n\n"
                + "Import a license file to unlock it, or place license.lic next to "
                + "the application (or in ~/.chemlab/) and restart.");
        ButtonType importBtn = new ButtonType("Import license…");
        alert.getButtonTypes().setAll(importBtn, ButtonType.CLOSE);
        alert.showAndWait().ifPresent(response -> {
            // Only the custom import button leads to the file chooser; Close or dismissing the
            // alert does nothing.
            if (response == importBtn) importLicense();
        });
    }

    /**
     * Loads the chosen license; any exception from LicenseManager.load is shown in an error alert,
     * while on success the catalog and algorithm cards are rebuilt so unlocked methods become
     * clickable.
     */
    private void importLicense() {
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Import license");
        chooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("License files (*.lic)", "*.lic"));
        File file = showOpenDialog(chooser);
        // A cancelled file chooser returns null and ends the import without a message.
        if (file == null) return;
        try {
            License imported = LicenseManager.load(file.toPath());
            // Rebuild the catalog so newly unlocked algorithms show up.
            regressorCatalog = RegressionStepFactory.createRegistry(context);
            algorithmBox.getChildren().setAll(buildAlgorithmCards());
            javafx.scene.control.Alert ok = new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.INFORMATION);
            ok.setTitle("License imported");
            ok.setHeaderText("Welcome, " + imported.licensee() + "!");
            ok.setContentText("The " + imported.edition().getDisplayName()
                    + " edition is now active.");
            ok.showAndWait();
        } catch (Exception ex) {
            javafx.scene.control.Alert err = new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.ERROR);
            err.setTitle("License not accepted");
            err.setHeaderText("The license file could not be used.");
            err.setContentText(ex.getMessage());
            err.showAndWait();
        }
    }

    /**
     * The order matters: tabs are unlocked, the cards redrawn for the new highlight, Configure
     * built before Validate (whose tuning summary reads the method), and lastScan cleared before
     * refreshOptimize so a scan from the previous method is never shown even if it used the same
     * parameter name.
     */
    private void selectMethod(RegressorSpec method) {
        this.selectedMethod = method;
        // Unlock the analysis tabs now that an algorithm is committed.
        setAnalysisTabsEnabled(true);
        algorithmBox.getChildren().setAll(buildAlgorithmCards());
        refreshConfigure();
        refreshValidation();
        // Reset the complexity scan so the Optimize tab builds fresh for this method.
        lastScan = null;
        refreshOptimize();
    }

    // ---------------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------------

    private void refreshConfigure() {
        // Records the dataset it built from, so onEntered can tell later whether the active
        // dataset has changed since.
        Dataset dataset = context.getActiveDataset();
        this.lastDataset = dataset;
        configureBox.getChildren().clear();

        // With no method, Configure shows only a hint; the caller normally prevents this, since
        // the tab stays disabled until a method is chosen.
        if (selectedMethod == null) {
            configureBox.getChildren().add(styledLabel("Select an algorithm first.", "text-muted"));
            return;
        }

        // The description card shows the method's summary and, when present, its notes, reference
        // and tags.
        VBox description = new VBox(6);
        description.getStyleClass().add("card");
        Label title = new Label(selectedMethod.getName());
        title.getStyleClass().add("card-title");
        description.getChildren().add(title);
        description.getChildren().add(styledLabel(selectedMethod.getSummary(), "card-subtitle"));
        if (!selectedMethod.getNotes().isBlank()) {
            description.getChildren().add(styledLabel("When to use: " + selectedMethod.getNotes(), "text-muted"));
        }
        if (!selectedMethod.getReference().isBlank()) {
            description.getChildren().add(styledLabel("Prerequisites: " + selectedMethod.getReference(), "text-muted"));
        }
        if (!selectedMethod.getTags().isEmpty()) {
            description.getChildren().add(
                    styledLabel("Reference: " + String.join("; ", selectedMethod.getTags()), "text-muted"));
        }

        // The readiness panel is dataset-derived — it is refreshed together
        // with the parameters on entry into the step (onEntered).
        VBox readiness = new VBox(6);
        readiness.getStyleClass().add("card");
        Label readinessTitle = new Label("Dataset");
        readinessTitle.getStyleClass().add("card-title");
        readiness.getChildren().add(readinessTitle);
        if (dataset == null) {
            readiness.getChildren().add(styledLabel("No dataset imported yet.", "text-muted"));
        } else {
            // validateTarget returns null when the target can be used for regression and a message
            // otherwise; the message becomes a warning line instead of the target statistics.
            String problem = RegressionTargets.validateTarget(dataset);
            readiness.getChildren().add(styledLabel(
                    String.format(Locale.US, "%d samples · %d features", dataset.sampleCount(), dataset.featureCount()),
                    "text-muted"));
            if (problem == null) {
                // Range and mean come from three separate passes over the numeric target values
                // and are printed with four significant digits, e.g. a target spanning 0.012 to
                // 48.6 shows as 0.01200 … 48.60.
                double[] target = RegressionTargets.targetValues(dataset);
                readiness.getChildren().add(styledLabel(
                        String.format(Locale.US, "Target range: %.4g … %.4g (mean %.4g)",
                                minOf(target), maxOf(target), meanOf(target)),
                        "text-muted"));
                Label ok = new Label("✓ Regression-ready — the target column is numeric.");
                ok.getStyleClass().add("text-muted");
                ok.setWrapText(true);
                readiness.getChildren().add(ok);
            } else {
                Label warning = new Label("⚠ " + problem);
                warning.getStyleClass().add("text-muted");
                warning.setWrapText(true);
                readiness.getChildren().add(warning);
            }
            // With no session settings the panel names unit-variance scaling; withScaling likewise
            // adds no scaling entry in that case.
            String scaling = context.getSettings() != null
                    ? context.getSettings().getScaling().label()
                    : "Unit variance (UV)";
            readiness.getChildren().add(styledLabel("Scaling (from Preprocess): " + scaling, "text-muted"));
            // Show whether preprocessing was applied to the data this page works with.
            String label = context.getDatasetLabel();
            // The preprocessing line appears only when the session has a non-blank dataset label.
            if (label != null && !label.isBlank()) {
                readiness.getChildren().add(styledLabel("Preprocessing: " + label, "text-muted"));
            }
        }

        VBox parameterCard = new VBox(10);
        parameterCard.getStyleClass().add("card");
        Label parameterTitle = new Label("Parameters");
        parameterTitle.getStyleClass().add("card-title");
        // Parameter definitions come from the method for this dataset; without a dataset the panel
        // is empty and training or scanning falls back to no parameters. The change callback is a
        // no-op because values are read on demand.
        java.util.List parameters =
                dataset != null ? selectedMethod.createRuns(dataset) : List.of();
        parameterEditor = new ParameterPanel(parameters, (k, v) -> {});
        parameterCard.getChildren().addAll(parameterTitle, parameterEditor.getNode());

        configureBox.getChildren().addAll(description, readiness, parameterCard);
    }

    // ---------------------------------------------------------------------
    // Optimize (complexity scan)
    // ---------------------------------------------------------------------

    private void initCriterion() {
        // PARSIMONY is the default criterion; the combo and scanResultBox are created once and
        // moved into each newly built Optimize panel.
        criterionChoice = new ComboBox<>(FXCollections.observableArrayList(ComplexityCriterion.values()));
        criterionChoice.setValue(ComplexityCriterion.PARSIMONY);
        scanResultBox = new VBox(12);
    }

    /**
     * Shows or hides the Optimize tab depending on whether the selected method
     * offers a complexity scan (a non-null {@code createOptimizer}).
     */
    private void refreshOptimize() {
        // Guards calls made before initialize has created the tab pane and the Optimize tab.
        if (optimizeTab == null || tabs == null) {
            return;
        }
        Dataset ds = context.getActiveDataset();
        // A scan spec exists only when a method and a dataset are both present and the method
        // returns a non-null optimizer for that dataset.
        ComplexityScanSpec spec = selectedMethod != null && ds != null ? selectedMethod.createOptimizer(ds) : null;
        boolean present = tabs.getTabs().contains(optimizeTab);
        if (spec != null) {
            if (!present) {
                // Inserted right after Configure, so the tab order reads Configure, Optimize,
                // Validate.
                int idx = tabs.getTabs().indexOf(configureTab);
                tabs.getTabs().add(idx + 1, optimizeTab);
            }
            buildOptimizePanel(spec);
        } else if (present) {
            // Scan charts are disposed before the tab is dropped so their style listeners stop
            // rebuilding hidden charts.
            runAll(optimizeDisposers);
            tabs.getTabs().remove(optimizeTab);
        }
    }

    private void buildOptimizePanel(ComplexityScanSpec spec) {
        // Old scan charts are disposed first because their listeners would otherwise keep
        // rebuilding after the panel is replaced.
        runAll(optimizeDisposers);
        optimizeBox.getChildren().clear();

        VBox description = new VBox(10);
        description.getStyleClass().add("card");
        Label title = new Label("Optimize complexity — " + spec.label());
        title.getStyleClass().add("card-title");
        description.getChildren().add(title);
        description
                .getChildren()
                .add(styledLabel(
                        spec.description() + ". The scan cross-validates the model at each value and plots "
                                + "RMSECV so you can pick the simplest model that predicts well.",
                        "card-subtitle"));
        Button scan = new Button("▶ Run scan");
        scan.getStyleClass().add("btn-primary");
        scan.setId("regress-scan");
        Label message = new Label();
        message.getStyleClass().add("text-muted");
        HBox controls = new HBox(
                12,
                new VBox(3, fieldLabel("Recommendation criterion"), criterionChoice),
                new VBox(3, fieldLabel(" "), scan));
        controls.setAlignment(Pos.BOTTOM_LEFT);
        description.getChildren().addAll(controls, message);

        // The scan button hands the spec together with the button and message label, so the task
        // can re-enable one and report into the other.
        scan.setOnAction(e -> runScan(spec, scan, message));

        optimizeBox.getChildren().addAll(description, scanResultBox);
        // A previous scan is shown again only if it scanned the same parameter; otherwise the
        // result area holds a prompt until the scan is run.
        if (lastScan != null && lastScan.parameterName().equals(spec.parameter())) {
            showScanResult(lastScan);
        } else {
            scanResultBox
                    .getChildren()
                    .setAll(styledLabel(
                            "Run the scan to see RMSECV vs " + spec.label() + ".",
                            "text-muted"));
        }
    }

    /**
     * Parameters (with scaling) and validation options are captured on the FX thread before the
     * task starts; the scan runs with CancellableProgress.NONE, so the UI offers no way to stop
     * it.
     */
    private void runScan(ComplexityScanSpec spec, Button scan, Label message) {
        Dataset dataset = context.getActiveDataset();
        if (selectedMethod == null || dataset == null) {
            return;
        }
        Map<String, Object> baseParams = withScaling(parameterEditor != null ? parameterEditor.getValues() : Map.of());
        EvalOptions options = CrossValidation.buildConfig(
                validationKey, validationEditor != null ? validationEditor.getValues() : Map.of());
        // The button stays disabled until the task succeeds or fails, which keeps a second scan
        // from starting while one runs.
        scan.setDisable(true);
        message.setText("Scanning…");
        Task<ComplexityScan.ScanResult> task = new Task<>() {
            @Override
            protected ComplexityScan.ScanResult call() {
                return ComplexityScan.scan(
                        selectedMethod, baseParams, dataset, options, spec, CancellableProgress.NONE);
            }
        };
        // Task success and failure handlers run on the FX thread, so the result can be stored and
        // drawn directly.
        task.setOnSucceeded(e -> {
            scan.setDisable(false);
            message.setText("Scan complete.");
            lastScan = task.getValue();
            showScanResult(lastScan);
        });
        task.setOnFailed(e -> {
            scan.setDisable(false);
            Throwable ex = task.getException();
            // A failure with no exception or message still reports a readable reason.
            message.setText("Scan failed: " + (ex != null ? ex.getMessage() : "unknown error"));
        });
        // Runs on a daemon thread outside the TaskRunner, so a scan does not block training and
        // training does not block a scan.
        startThread("regress-complexity-scan", task);
    }

    /**
     * Rebuilds both scan charts and the recommendation card from a stored result; it is also
     * called when the Optimize panel is rebuilt for the same parameter.
     */
    private void showScanResult(ComplexityScan.ScanResult scan) {
        runAll(optimizeDisposers);
        scanResultBox.getChildren().clear();

        java.util.List<ComplexityScan.ScanPoint> points = scan.points();

        Node rmseChart =
                plotChart(
                        "reg-scan-rmse",
                        "RMSECV vs " + scan.parameterLabel(),
                        scan.parameterLabel(),
                        "RMSECV",
                        chart -> {
                            chart.setCreateSymbols(false);
                            XYChart.Series<Number, Number> series = new XYChart.Series<>();
                            series.setName("RMSECV");
                            for (ComplexityScan.ScanPoint point : points) {
                                // Non-finite RMSECV values are skipped so a failed complexity
                                // level leaves a gap instead of breaking the axis range.
                                if (Double.isFinite(point.rmse()))
                                    series.getData()
                                            .add(new XYChart.Data<>(point.complexity(), point.rmse()));
                            }
                            chart.getData().add(series);
                        },
                        optimizeDisposers);

        Node r2Chart =
                plotChart(
                        "reg-scan-r2",
                        (scan.latent() ? "Q² (CV R²)" : "Cross-validated R²") + " vs " + scan.parameterLabel(),
                        scan.parameterLabel(),
                        scan.latent() ? "Q²" : "R²",
                        chart -> {
                            chart.setCreateSymbols(false);
                            XYChart.Series<Number, Number> series = new XYChart.Series<>();
                            series.setName(scan.latent() ? "Q²" : "R²");
                            for (ComplexityScan.ScanPoint point : points) {
                                if (Double.isFinite(point.r2()))
                                    series.getData()
                                            .add(new XYChart.Data<>(point.complexity(), point.r2()));
                            }
                            chart.getData().add(series);
                            // Latent scans also plot explained variance as a second series, added
                            // only when at least one value is finite.
                            if (scan.latent()) {
                                XYChart.Series<Number, Number> xr2 = new XYChart.Series<>();
                                xr2.setName("R²X (explained)");
                                for (ComplexityScan.ScanPoint point : points) {
                                    if (Double.isFinite(point.explainedVariance()))
                                        xr2.getData()
                                                .add(new XYChart.Data<>(point.complexity(), point.explainedVariance()));
                                }
                                if (!xr2.getData().isEmpty()) chart.getData().add(xr2);
                            }
                        },
                        optimizeDisposers);

        // Recommendation + apply button.
        VBox verdictCard = new VBox(8);
        verdictCard.getStyleClass().add("card");
        // Falls back to PARSIMONY if the combo has no value.
        ComplexityCriterion criterion =
                criterionChoice.getValue() != null ? criterionChoice.getValue() : ComplexityCriterion.PARSIMONY;
        // A null recommendation leaves the verdict card empty, with no title and no apply button.
        ComplexityRecommendation recommendation = criterion.recommend(scan);
        if (recommendation != null) {
            Label recTitle = new Label("Recommendation");
            recTitle.getStyleClass().add("card-title");
            verdictCard
                    .getChildren()
                    .addAll(
                            recTitle,
                            styledLabel(recommendation.description(), "text-muted"));
            Button apply = new Button("Use " + scan.parameterLabel() + " = " + recommendation.complexity());
            apply.getStyleClass().add("btn-primary");
            // Applying writes the recommended value into the Configure panel under the scan's
            // parameter name and switches to Configure; with no parameter editor nothing happens.
            apply.setOnAction(e -> {
                if (parameterEditor != null) {
                    parameterEditor.setValue(scan.parameterName(), recommendation.complexity());
                    setStatus("Set " + scan.parameterLabel() + " = " + recommendation.complexity()
                            + " in Configure.");
                    tabs.getSelectionModel().select(configureTab);
                }
            });
            verdictCard.getChildren().add(apply);
        }

        // Both charts are wrapped so each takes half of the row's width.
        HBox charts = new HBox(16, hgrowWrap(rmseChart), hgrowWrap(r2Chart));
        scanResultBox.getChildren().addAll(charts, verdictCard);
    }

    // ---------------------------------------------------------------------
    // Validation
    // ---------------------------------------------------------------------

    private void initValidation() {
        // Builds the validation widgets once; refreshValidation later places them in the Validate
        // tab for the chosen method.
        validationBox = new VBox(10);
        validationSummary = new Label();
        validationSummary.getStyleClass().add("text-muted");
        validationSummary.setWrapText(true);

        // Fills the label-to-id map before the combo is created, since the combo lists the map's
        // keys.
        for (CrossValidation.Strategy strategy : CrossValidation.strategies()) {
            validationKeys.put(strategy.label(), strategy.id());
        }
        validationChoice = new ComboBox<>(FXCollections.observableArrayList(validationKeys.keySet()));
        validationChoice.valueProperty().addListener((obs, old, sel) -> {
            if (sel != null) {
                // Changing the strategy updates the id and rebuilds the parameter editor for it; a
                // cleared value is ignored.
                validationKey = validationKeys.getOrDefault(sel, "kfold");
                rebuildValidationEditor();
            }
        });

        // The tuning controls share the Validate & Tune tab, so they are built alongside the
        // validation controls.
        initTuningControls();
    }

    /** Builds the hyperparameter-optimization controls (method, scorer, budgets). */
    private void initTuningControls() {
        // Clears both collections first so a second call does not accumulate duplicate labels.
        tuningKeys.clear();
        lockedTunings.clear();
        java.util.List<String> labels = new ArrayList<>();
        for (TuningService.TuningMethod method : RegressionTuner.tuningMethods()) {
            // A method with no help key is always available; otherwise the license must enable
            // that key's feature.
            boolean available = method.helpKey() == null || LicenseManager.isFeatureEnabled(method.helpKey());
            String label = method.label();
            if (!available) {
                // The lock suffix makes the locked label unique, and the same label string is what
                // lockedTunings stores.
                label = label + "  🔒 requires "
                        + Edition.fromKey(method.helpKey()).getDisplayName();
                lockedTunings.add(label);
            }
            tuningKeys.put(label, method.id());
            labels.add(label);
        }
        tuningChoice = new ComboBox<>(FXCollections.observableArrayList(labels));
        // Locked methods render disabled so users see what unlocking adds.
        tuningChoice.setCellFactory(lv -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(item);
                setDisable(item != null && lockedTunings.contains(item));
                setOpacity(isDisabled() ? 0.6 : 1.0);
            }
        });
        tuningChoice.valueProperty().addListener((obs, old, sel) -> {
            if (sel == null) {
                return;
            }
            // The revert is deferred with runLater because changing the combo's value inside its
            // own change listener would re-enter the listener mid-event.
            if (lockedTunings.contains(sel)) {
                // A locked method snaps the combo back to manual.
                Platform.runLater(() -> tuningChoice.setValue(labelForTuning("manual")));
                return;
            }
            // An unknown label falls back to manual mode.
            tuningMode = tuningKeys.getOrDefault(sel, "manual");
            updateTuningVisibility();
            updateTuningSummary();
        });

        scorerChoice = new ComboBox<>(FXCollections.observableArrayList(RegressionScorer.values()));
        scorerChoice.setValue(RegressionScorer.R2);
        scorerChoice.valueProperty().addListener((obs, o, n) -> updateTuningSummary());

        // Ranges: trial budget 5–500 starting at 30 in steps of 5, grid points 2–8 starting at 4,
        // seed 0–999999 starting at 42.
        trialBudget = intSpinner(5, 500, 30, 5);
        gridPoints = intSpinner(2, 8, 4, 1);
        randomSeed = intSpinner(0, 999999, 42, 1);

        // The trial budget applies to random and Bayesian search, the grid
        // points only to grid search; visibility is toggled by mode.
        trialBox = labeledField("Trial budget", trialBudget);
        gridBox = labeledField("Grid points per parameter", gridPoints);
        // Scorer, trial budget, grid points and seed share one box whose visibility depends on the
        // tuning mode.
        tuningSettings = new VBox(10,
                labeledField("Objective (scorer)", scorerChoice),
                trialBox,
                gridBox,
                labeledField("Random seed", randomSeed));
        tuningSummary = new Label();
        tuningSummary.getStyleClass().add("text-muted");
        tuningSummary.setWrapText(true);
    }

    /**
     * Editable integer spinner whose every value change refreshes the tuning summary.
     */
    private Spinner<Integer> intSpinner(int min, int max, int start, int step) {
        Spinner<Integer> spinner = new Spinner<>();
        spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, start, step));
        spinner.setEditable(true);
        spinner.setPrefWidth(140);
        spinner.valueProperty().addListener((obs, o, n) -> updateTuningSummary());
        return spinner;
    }

    /**
     * Package-private helper stacking a caption label above a control with 3 px spacing.
     */
    static VBox labeledField(String caption, Node node) {
        return new VBox(3, fieldLabel(caption), node);
    }

    /** Finds the combo label for a tuning-method id, or the first item if none matches. */
    private String labelForTuning(String id) {
        // Linear search over the label-to-id map; when nothing matches, the first combo item is
        // returned, or null for an empty combo.
        for (Map.Entry<String, String> entry : tuningKeys.entrySet()) {
            if (entry.getValue().equals(id)) {
                return entry.getKey();
            }
        }
        return tuningChoice.getItems().isEmpty() ? null : tuningChoice.getItems().get(0);
    }

    /**
     * Manual mode hides every tuning setting; grid mode shows grid points and hides the trial
     * budget, and every other mode does the reverse. setManaged(false) also removes hidden boxes
     * from layout, so they take no space.
     */
    private void updateTuningVisibility() {
        boolean manual = "manual".equals(tuningMode);
        tuningSettings.setVisible(!manual);
        tuningSettings.setManaged(!manual);
        boolean grid = "grid".equals(tuningMode);
        trialBox.setVisible(!grid);
        trialBox.setManaged(!grid);
        gridBox.setVisible(grid);
        gridBox.setManaged(grid);
    }

    /**
     * Describes the planned search in one sentence; it returns early before the UI exists, says
     * nothing when no method or dataset is present, and in manual mode states that the Configure
     * values are used as they are.
     */
    private void updateTuningSummary() {
        if (tuningSummary == null) {
            return;
        }
        if ("manual".equals(tuningMode)) {
            tuningSummary.setText("The Configure values are used as-is — no search.");
            return;
        }
        Dataset ds = context.getActiveDataset();
        if (selectedMethod == null || ds == null) {
            tuningSummary.setText("");
            return;
        }
        // Seed parameters are stripped first so the summary counts only the dimensions the tuner
        // actually searches.
        java.util.List params = RegressionTuner.removeSeedParams(selectedMethod.createRuns(ds));
        RegressionScorer scorer = scorerChoice.getValue() != null ? scorerChoice.getValue() : RegressionScorer.R2;
        CrossValidation.Strategy strategy = CrossValidation.findStrategy(validationKey);
        String strategyLabel = strategy != null ? strategy.label() : validationKey;
        int dims = params.size();
        // Plural suffix for the parameter count: one dimension reads "1 parameter", three read "3
        // parameters".
        String plural = dims == 1 ? "" : "s";
        String summary;
        switch (tuningMode) {
            case "grid" -> {
                // The candidate count comes from building the same grid the tuner would use with
                // the current grid-point setting, so it updates as the spinner changes.
                long combinations = ParameterSampler.countCombinations(
                        ParameterSampler.buildGrid(params, gridPoints.getValue()));
                summary = String.format(Locale.US,
                        "Grid search over %d parameter%s ≈ %d candidates, scored by %s with %s.",
                        dims, plural, combinations, scorer.displayName(), strategyLabel);
            }
            case "tpe" -> summary = String.format(Locale.US,
                    "Bayesian (TPE) search, %d trials over %d parameter%s, scored by %s with %s.",
                    trialBudget.getValue(), dims, plural, scorer.displayName(), strategyLabel);
            default -> summary = String.format(Locale.US,
                    "Random search, %d trials over %d parameter%s, scored by %s with %s.",
                    trialBudget.getValue(), dims, plural, scorer.displayName(), strategyLabel);
        }
        tuningSummary.setText(summary);
    }

    /**
     * Rebuilds the Validate tab for the current method; the strategy combo is set to the label of
     * the stored id, and the tuning combo keeps the user's earlier choice across method changes,
     * defaulting only when it has no value yet.
     */
    private void refreshValidation() {
        validateBox.getChildren().clear();
        if (selectedMethod == null) {
            validateBox.getChildren().add(styledLabel("Select an algorithm first.", "text-muted"));
            return;
        }

        VBox validationCard = new VBox(10);
        validationCard.getStyleClass().add("card");
        Label validationTitle = new Label("Validation strategy");
        validationTitle.getStyleClass().add("card-title");
        String matchingLabel = labelForValidation(validationKey);
        // Setting a different value fires the combo listener, which rebuilds the editor; the
        // explicit rebuild below covers the case where the value did not change.
        validationChoice.setValue(matchingLabel);
        validationCard
                .getChildren()
                .addAll(validationTitle, validationChoice, validationBox, validationSummary);

        VBox tuningCard = new VBox(10);
        tuningCard.getStyleClass().add("card");
        Label tuningTitle = new Label("Hyperparameter optimization");
        tuningTitle.getStyleClass().add("card-title");
        if (tuningChoice.getValue() == null) {
            tuningChoice.setValue(labelForTuning(tuningMode));
        }
        tuningCard
                .getChildren()
                .addAll(tuningTitle, tuningChoice, tuningSettings, tuningSummary);
        // Visibility and summary are refreshed here because the method, and with it the parameter
        // count, may have changed.
        updateTuningVisibility();
        updateTuningSummary();

        rebuildValidationEditor();

        validateBox.getChildren().addAll(validationCard, tuningCard);
    }

    /**
     * Recreates the validation editor from the strategy's parameter factory for the active
     * dataset, so values typed for a previous strategy or dataset are discarded; without a known
     * strategy or a dataset the editor is empty.
     */
    private void rebuildValidationEditor() {
        if (validationBox == null) {
            return;
        }
        Dataset dataset = context.getActiveDataset();
        CrossValidation.Strategy strategy = CrossValidation.findStrategy(validationKey);
        java.util.List params = strategy != null && dataset != null
                ? strategy.getFactory().apply(dataset)
                : List.of();
        // Every edit in the validation editor refreshes the summary text.
        validationEditor = new ParameterPanel(params, (k, v) -> updateValidationSummary());
        validationBox.getChildren().setAll(validationEditor.getNode());
        updateValidationSummary();
    }

    /**
     * Describes the resolved validation settings for the active dataset; empty when no dataset is
     * loaded.
     */
    private void updateValidationSummary() {
        if (validationSummary == null) {
            return;
        }
        Dataset dataset = context.getActiveDataset();
        if (dataset == null) {
            validationSummary.setText("");
            return;
        }
        EvalOptions options = CrossValidation.buildConfig(
                validationKey, validationEditor != null ? validationEditor.getValues() : Map.of());
        validationSummary.setText(CrossValidation.describe(options, dataset));
    }

    /**
     * Same lookup pattern as labelForTuning: first label mapping to the id, otherwise the combo's
     * first item, or null if the combo is empty.
     */
    private String labelForValidation(String id) {
        for (Map.Entry<String, String> entry : validationKeys.entrySet()) {
            if (entry.getValue().equals(id)) {
                return entry.getKey();
            }
        }
        return validationChoice.getItems().isEmpty() ? null : validationChoice.getItems().get(0);
    }

    // ---------------------------------------------------------------------
    // Training
    // ---------------------------------------------------------------------

    private void initTrain() {
        // Builds the train card once; the cancel button and progress bar stay hidden and unmanaged
        // until onBusyChanged shows them.
        trainBox.getChildren().clear();

        VBox trainCard = new VBox(10);
        trainCard.getStyleClass().add("card");
        Label trainTitle = new Label("Train & Evaluate");
        trainTitle.getStyleClass().add("card-title");
        trainButton = new Button("▶ Train & Evaluate");
        trainButton.setId("regress-train");
        trainButton.getStyleClass().add("btn-primary");
        trainButton.setOnAction(e -> startTraining());

        cancelButton = new Button("Cancel");
        cancelButton.getStyleClass().add("btn-ghost");
        cancelButton.setVisible(false);
        cancelButton.setManaged(false);
        // Cancel only raises the flag; the background work stops when it next polls
        // CancellableProgress.isCancelled.
        cancelButton.setOnAction(e -> {
            cancelRequested = true;
            setStatus("Cancelling…");
        });

        progressBar = new ProgressBar();
        progressBar.setPrefWidth(220);
        progressBar.setVisible(false);
        progressBar.setManaged(false);

        statusLabel = new Label("Select an algorithm, then train to evaluate its quality.");
        statusLabel.getStyleClass().add("text-muted");
        statusLabel.setWrapText(true);

        HBox controls = new HBox(12, trainButton, cancelButton, progressBar);
        controls.setAlignment(Pos.CENTER_LEFT);
        trainCard.getChildren().addAll(trainTitle, controls, statusLabel);

        // Holds the dashboard of the selected run; showRunResults refills it and clearRunViews
        // empties it.
        trainResultsBox = new VBox(16);

        trainBox.getChildren().addAll(trainCard, trainResultsBox);
    }

    /**
     * Resolves the effective parameters and validation options, then hands off
     * to {@link #trainModel(RegressorSpec, Map, EvalOptions, RegressionTuner.TuningSpec, String, Runnable)}.
     */
    private void startTraining() {
        // Collects the current UI state into parameters (with scaling), validation options and an
        // optional tuning spec, then starts an interactive training with no note and no completion
        // callback.
        if (selectedMethod == null) {
            setStatus("Select an algorithm first.");
            return;
        }
        Map<String, Object> params = withScaling(parameterEditor != null ? parameterEditor.getValues() : Map.of());
        EvalOptions options = CrossValidation.buildConfig(
                validationKey, validationEditor != null ? validationEditor.getValues() : Map.of());
        // A tuning spec is built only outside manual mode; a missing scorer defaults to R², and
        // all spinner values are read now, not later on the worker thread.
        RegressionTuner.TuningSpec tuning =
                !"manual".equals(tuningMode) && scorerChoice != null
                        ? new RegressionTuner.TuningSpec(
                                tuningMode,
                                scorerChoice.getValue() != null ? scorerChoice.getValue() : RegressionScorer.R2,
                                trialBudget.getValue(),
                                gridPoints.getValue(),
                                randomSeed.getValue())
                        : null;
        trainModel(selectedMethod, params, options, tuning, null, null);
    }

    /**
     * Trains and evaluates one specification in the background, optionally
     * optimizing hyperparameters first. Used for interactive runs and batch
     * recipe replays.
     *
     * @param onDone always invoked exactly once, after success, failure or
     *               rejection.
     */
    private void trainModel(
            RegressorSpec spec,
            Map<String, Object> params,
            EvalOptions options,
            RegressionTuner.TuningSpec tuning,
            String note,
            Runnable onDone) {
        // done is run exactly once on every path, including each early rejection, so a recipe
        // replay chained through onDone always advances to its next recipe.
        Runnable done = onDone != null ? onDone : () -> {};
        // A missing spec or a busy runner ends the call at once without a status message.
        if (spec == null || taskRunner.isRunning()) {
            done.run();
            return;
        }
        // Re-checks the edition because recipes may name methods that the current license does not
        // accept.
        if (!regressorCatalog.accepts(spec)) {
            setStatus(spec.getName() + " is not included in your edition.");
            done.run();
            return;
        }
        Dataset dataset = context.getActiveDataset();
        if (dataset == null) {
            setStatus("Import a dataset first.");
            done.run();
            return;
        }

        // Wall-clock start time is stored with the run; the nano-time difference gives its
        // duration independently of clock changes.
        final java.time.LocalTime startTime = java.time.LocalTime.now();
        final long startNanos = System.nanoTime();
        // Reset before each run so a cancel from an earlier run does not abort this one.
        cancelRequested = false;
        final CancellableProgress progress = new CancellableProgress() {
            @Override
            public boolean isCancelled() {
                return cancelRequested;
            }

            @Override
            public void onProgress(int done, int total, String message) {
                // Progress is reported from the worker thread, so status updates are posted to the
                // FX thread; the done and total counts are ignored and only non-null messages are
                // shown.
                if (message != null) {
                    Platform.runLater(() -> setStatus(message));
                }
            }
        };

        setStatus("Training " + spec.getName() + "…");
        // Feature names come from the base dataset when one exists, because unknown CSVs are
        // aligned to the original columns before the stored preprocessing chain is applied again;
        // the transformer list is copied so later session changes do not alter this run's
        // pipeline.
        final Dataset originalDataset = context.getBaseDataset() != null ? context.getBaseDataset() : dataset;
        final String[] featureNames = originalDataset.getFeatureNames();
        final java.util.List prePipeline =
                context.getTransformers() != null ? java.util.List.copyOf(context.getTransformers()) : java.util.List.of();
        final String prepLabel = context.getDatasetLabel();
        taskRunner.start(
                "regress-" + spec.getId(),
                () -> {
                    // Tuned values override the Configure values only when the tuner returned at
                    // least one trial; e.g. Configure {a=1, b=2} with tuned {b=5} trains on {a=1,
                    // b=5}, while a tuning with no trials trains on the Configure values
                    // unchanged.
                    Map<String, Object> effectiveParams = params;
                    TuningResult tuningResult = null;
                    if (tuning != null) {
                        tuningResult = RegressionTuner.tune(tuning, spec, dataset, options, params, progress);
                        if (tuningResult != null && !tuningResult.trials().isEmpty()) {
                            Map<String, Object> merged = new LinkedHashMap<>(params);
                            merged.putAll(tuningResult.params());
                            effectiveParams = merged;
                        }
                    }
                    // The final model is trained on the whole dataset; evaluation then applies the
                    // validation options, and the quality report uses the sample and feature
                    // counts.
                    RegressorModel model = spec.getTrainer().train(dataset, effectiveParams, progress);
                    RegressionResult result =
                            RegressionEvaluator.evaluateModel(spec, effectiveParams, dataset, options, model);
                    ModelReport report =
                            QualityAssessor.assess(result, dataset.sampleCount(), dataset.featureCount());
                    return new RunOutcome(model, result, report, options, effectiveParams, tuningResult);
                },
                new TaskRunner.TaskListener<>() {
                    @Override
                    public void onBusyChanged(boolean running) {
                        // The busy state disables Train and shows the progress bar and Cancel
                        // button for exactly as long as the runner is active.
                        trainButton.setDisable(running);
                        progressBar.setVisible(running);
                        progressBar.setManaged(running);
                        cancelButton.setVisible(running);
                        cancelButton.setManaged(running);
                    }

                    @Override
                    public void onSuccess(RunOutcome outcome) {
                        // The run keeps the effective (possibly tuned) parameters and the
                        // validation options actually used, not the UI's current values.
                        RegressionRun run = new RegressionRun(
                                spec.getId(),
                                spec.getName(),
                                outcome.params,
                                outcome.validation,
                                dataset,
                                outcome.model,
                                outcome.result,
                                startTime,
                                java.time.Duration.ofNanos(System.nanoTime() - startNanos));
                        run.setAssistant(outcome.assessment);
                        run.setTuning(outcome.tuning);
                        // Snapshot the full predict-time chain as a typed
                        // extra — the run carries everything it needs.
                        double trainingRmse = metricFromResult(outcome.result, "RMSE");
                        run.setExtra(new PredictionPipeline(
                                featureNames, prePipeline, prepLabel, outcome.model, trainingRmse));
                        // Notes come from replayed recipes; blank notes are not stored.
                        if (note != null && !note.isBlank()) {
                            run.setNote(note);
                        }
                        // The new run joins the session, and the view switches to Train & Evaluate
                        // before done lets a replay continue.
                        context.getRegressor().addRun(run);
                        setStatus(spec.getName() + " trained and evaluated.");
                        tabs.getSelectionModel().select(trainTab);
                        done.run();
                    }

                    @Override
                    public void onFailure(Throwable error, boolean outOfMemory) {
                        // Out-of-memory failures get their own advice; other failures show the
                        // error message or "unknown error".
                        if (outOfMemory) {
                            setStatus("Failed — out of memory. Reduce the model size and try again.");
                        } else {
                            setStatus(spec.getName() + " could not be trained: "
                                    + (error != null && error.getMessage() != null
                                            ? error.getMessage()
                                            : "unknown error"));
                        }
                        done.run();
                    }
                });
    }

    /**
     * Same lookup as metricOf, but on a result that is not yet attached to a run.
     */
    private static double metricFromResult(RegressionResult result, String key) {
        MetricsResult metrics =
                result != null ? result.findResult(MetricsResult.class) : null;
        Double value = metrics != null ? metrics.values().get(key) : null;
        return value == null ? Double.NaN : value;
    }

    // ---------------------------------------------------------------------
    // Recipes
    // ---------------------------------------------------------------------

    private void saveRuns() {
        // A demo-notice answer of true ends the save before any dialog; an empty run list also
        // ends it with a status message.
        if (DemoDialog.showDemoNotice()) return;
        if (context.getRegressor().runs().isEmpty()) {
            setStatus("Nothing to save — train a model first.");
            return;
        }
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Save regression runs");
        chooser.getExtensionFilters()
                .add(new javafx.stage.FileChooser.ExtensionFilter(
                        "Regression recipes (*.regruns.json)", "*.regruns.json"));
        File file = showSaveDialog(chooser);
        if (file == null) return;
        try {
            // All runs are serialised to JSON in one string and written in one call; any failure
            // is reported in the status line.
            Files.writeString(file.toPath(), RegressRecipes.toJson(context.getRegressor().runs()));
            setStatus("Saved " + context.getRegressor().runs().size() + " runs.");
        } catch (Exception e) {
            setStatus("Save failed: " + e.getMessage());
        }
    }

    private void loadRuns() {
        // Loading replays each recipe through trainModel, which would reject it while another
        // training is running, so loading waits for an idle runner.
        if (taskRunner.isRunning()) {
            setStatus("Wait for the current training to finish before loading runs.");
            return;
        }
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Load regression runs");
        chooser.getExtensionFilters()
                .add(new javafx.stage.FileChooser.ExtensionFilter(
                        "Regression recipes (*.regruns.json)", "*.regruns.json"));
        File file = showOpenDialog(chooser);
        if (file == null) return;
        try {
            java.util.List<RegressRecipes.Recipe> recipes =
                    RegressRecipes.fromJson(Files.readString(file.toPath()));
            // Recipes are replayed from a queue; the total passed along is the file's recipe
            // count, including any that are later skipped.
            loadNextRecipe(new java.util.ArrayDeque<>(recipes), recipes.size());
        } catch (Exception e) {
            setStatus("Load failed: " + e.getMessage());
        }
    }

    /**
     * Replays recipes strictly sequentially: the next recipe starts only once
     * the previous training has finished.
     */
    private void loadNextRecipe(java.util.Deque<RegressRecipes.Recipe> remaining, int total) {
        // Replays one recipe per call: unusable recipes recurse straight to the next, trained ones
        // continue through trainModel's done callback. With three recipes where the second names
        // an unknown method, the first trains, the second is skipped, the third trains, and the
        // status reads "Loaded 3 runs."
        if (remaining.isEmpty()) {
            setStatus("Loaded " + total + " runs.");
            return;
        }
        RegressRecipes.Recipe recipe = remaining.poll();
        // The id is resolved against the current catalog, so a recipe for a method absent from it
        // is skipped silently.
        RegressorSpec spec = regressorCatalog.findById(recipe.regressorId());
        Dataset dataset = context.getActiveDataset();
        if (spec == null || dataset == null) {
            loadNextRecipe(remaining, total);
            return;
        }
        Map<String, Object> params =
                withScaling(RegressRecipes.coerceParams(spec.createRuns(dataset), recipe.params()));
        // Recipes without validation fall back to EvalOptions.of(5, 42L); replays never tune, so
        // no tuning spec is passed.
        EvalOptions options = recipe.validation() != null ? recipe.validation() : EvalOptions.of(5, 42L);
        trainModel(spec, params, options, null, recipe.note(), () -> loadNextRecipe(remaining, total));
    }

    // ---------------------------------------------------------------------
    // Run results + detailed analysis
    // ---------------------------------------------------------------------

    /**
     * Shared run selection — the dashboard shows immediately and the run-
     * dependent tabs (Interpret / Predict / Export) are built lazily on
     * selection, so no run pays for chart building it is not viewing.
     */
    private void selectRun(RegressionRun run) {
        // Clearing the three markers forces each run-dependent tab to rebuild the next time it is
        // shown, even when the same run is selected again.
        setRunTabsEnabled(true);
        interpretedRun = null;
        predictedRun = null;
        exportedRun = null;
        showRunResults(run);
        refreshTabsForRun();
    }

    /**
     * Renders the currently visible run-dependent tab once per run — covers
     * both tab selection and run selection, so switching runs updates only
     * the view the user actually looks at.
     */
    private void refreshTabsForRun() {
        // Renders only the selected tab, and only when its marker does not already point to this
        // run; e.g. switching runs while on Interpret rebuilds Interpret, while Predict and Export
        // wait until they are opened.
        RegressionRun run = context.getRegressor().selectedRun();
        if (run == null || tabs == null) {
            return;
        }
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        if (selected == interpretTab && interpretedRun != run) {
            showInterpretation(run);
            interpretedRun = run;
        } else if (selected == predictTab && predictedRun != run) {
            showPredictPanel(run);
            predictedRun = run;
        } else if (selected == exportTab && exportedRun != run) {
            showExport(run);
            exportedRun = run;
        }
    }

    /**
     * Disposes every run-dependent view when no run is selected; the Predict tab is reset to its
     * placeholder instead of being left empty.
     */
    private void clearRunViews() {
        setRunTabsEnabled(false);
        interpretedRun = null;
        predictedRun = null;
        exportedRun = null;
        if (trainResultsBox != null) {
            runAll(plotDisposers);
            trainResultsBox.getChildren().clear();
        }
        runAll(interpretDisposers);
        interpretBox.getChildren().clear();
        // With no run selected, initPredict puts the "train a model" hint back into the Predict
        // tab.
        initPredict();
        exportBox.getChildren().clear();
    }

    /**
     * Disposes the previous dashboard charts first, rebinds the plot dataset to the run's own data
     * (or the active dataset), and leaves the dashboard empty when the run has no result or no
     * assessment.
     */
    private void showRunResults(RegressionRun run) {
        if (trainResultsBox == null) return;
        runAll(plotDisposers);
        // Bind the shared plot context to this run's dataset.
        Dataset runDataset = run.getDataset() != null ? run.getDataset() : context.getActiveDataset();
        if (runDataset != null) {
            plotContext.setDataset(runDataset);
        }
        trainResultsBox.getChildren().clear();
        RegressionResult result = run.getResult();
        ModelReport assessment = run.getAssistant();
        if (result == null || assessment == null) return;

        // Traffic-light banner: headline + plain-English summary.
        String banner = assessment.overallLight == TrafficLight.GREEN ? "banner-good" : "banner-info";
        Label headline = new Label(TrafficLightChips.symbol(assessment.overallLight) + "  "
                + (assessment.headline != null ? assessment.headline : "Model Quality"));
        headline.getStyleClass().add("card-title");
        Label bannerText = new Label(assessment.summary != null ? assessment.summary : "");
        bannerText.setWrapText(true);
        bannerText.getStyleClass().add("text-muted");
        VBox bannerBox = new VBox(6, headline, bannerText);
        bannerBox.getStyleClass().add(banner);

        // Model-quality gauge in a card with a title and a one-line hint;
        // the card's width hugs the gauge.
        Gauge qualityGauge = new Gauge();
        // The gauge takes its value and grade from the assessment.
        qualityGauge.setValue(assessment.score, assessment.grade);
        Label gaugeTitle = new Label("R²");
        gaugeTitle.getStyleClass().add("card-title");
        Label gaugeHint = new Label(
                "Cross-validated coefficient of determination (%). The verdict "
                        + "banner above grades the calibration by RPD — the field-standard "
                        + "usability ratio.");
        gaugeHint.getStyleClass().add("card-subtitle");
        gaugeHint.setWrapText(true);
        VBox gaugeCard = new VBox(10, gaugeTitle, gaugeHint, qualityGauge);
        gaugeCard.getStyleClass().add("card");
        // USE_PREF_SIZE stops the card from stretching across the box, so it stays as wide as the
        // gauge.
        gaugeCard.setMaxWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        // Metric cards.
        FlowPane metrics = new FlowPane(12, 12);
        // One metric card per assessment check, each with its own traffic-light state.
        for (CheckResult check : assessment.metrics) {
            metrics.getChildren().add(new MetricCard(check.title(), check.value(), check.light()));
        }

        trainResultsBox.getChildren().addAll(bannerBox, gaugeCard, metrics, buildDetailedAnalysis(run, result));
    }

    /**
     * Adds a sub-tab only for results the run actually carries, with the learning-curve tab always
     * last; all of their charts register with plotDisposers, so the next showRunResults disposes
     * them.
     */
    private Node buildDetailedAnalysis(RegressionRun run, RegressionResult result) {
        VBox section = new VBox(10);
        section.getStyleClass().add("card");
        Label title = new Label("Detailed analysis");
        title.getStyleClass().add("card-title");

        TabPane details = new AutoHeightTabPane();
        details.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        details.getStyleClass().add("pca-tabs");

        PlsdaWeights weights = result.findResult(PlsdaWeights.class);
        ResidualsResult residualData = result.findResult(ResidualsResult.class);

        if (weights != null) {
            addLazyTab(details, "Predicted vs Measured", () -> {
                // Each pair takes x from the result's xValues (measured) and y from its yValues
                // (predicted), with no point names.
                double[][] points = new double[weights.xValues().length][2];
                for (int i = 0; i < points.length; i++) {
                    points[i][0] = weights.xValues()[i];
                    points[i][1] = weights.yValues()[i];
                }
                return wrapPlot(scatterPlot("reg-parity", "Predicted vs Measured (CV)", "Measured", "Predicted (CV)",
                        points, null, plotDisposers));
            });
        }
        if (residualData != null) {
            addLazyTab(details, "Residuals", () -> {
                // Residuals are plotted against predictions, indexed in step from the residuals
                // result.
                double[][] points = new double[residualData.predicted().length][2];
                for (int i = 0; i < points.length; i++) {
                    points[i][0] = residualData.predicted()[i];
                    points[i][1] = residualData.residuals()[i];
                }
                return wrapPlot(scatterPlot("reg-residuals", "Residuals vs Predicted", "Predicted", "Residual", points,
                        null, plotDisposers));
            });
            addLazyTab(details, "Residual histogram", () -> wrapPlot(barPlot("reg-resid-hist", "Residual histogram",
                    "Count", "Residual bin", chart -> fillHistogram(chart, residualData.residuals()), plotDisposers)));
            addLazyTab(details, "Q–Q plot", () -> wrapPlot(buildQQPlot(residualData.residuals(), plotDisposers)));
        }
        PlsdaMatrix scores = result.findResult(PlsdaMatrix.class);
        // The scores tab needs at least one row with at least two columns, because it plots the
        // first two latent columns.
        if (scores != null && scores.matrix().length > 0 && scores.matrix()[0].length >= 2) {
            addLazyTab(details, "Scores", () -> {
                double[][] points = new double[scores.matrix().length][2];
                for (int i = 0; i < points.length; i++) {
                    points[i][0] = scores.matrix()[i][0];
                    points[i][1] = scores.matrix()[i][1];
                }
                return wrapPlot(
                        scatterPlot("reg-scores", "Latent scores (LV1 vs LV2)", "LV 1", "LV 2", points, null,
                                plotDisposers));
            });
        }
        addLazyTab(details, "Learning curve", () -> learningCurveTab(run));

        section.getChildren().addAll(title, details);
        return section;
    }

    /** Adds a tab whose content is built on first selection. */
    private void addLazyTab(TabPane panel, String title, Supplier<Node> builder) {
        // Content is built on first selection; the one-element array lets the lambda flip the
        // flag, which also keeps content from being built twice.
        Tab tab = new Tab(title);
        boolean[] built = {false};
        Runnable ensure = () -> {
            if (!built[0]) {
                built[0] = true;
                tab.setContent(builder.get());
            }
        };
        tab.setContent(new Label("Loading…"));
        tab.selectedProperty().addListener((obs, was, isSelected) -> {
            if (isSelected) ensure.run();
        });
        panel.getTabs().add(tab);
        // The first tab is shown without a selection change the listener would see, so it is built
        // right away.
        if (panel.getTabs().size() == 1) ensure.run();
    }

    /**
     * Learning-curve tab: shows the cached curve of this run, or a button
     * that computes it in the background.
     */
    private Node learningCurveTab(RegressionRun run) {
        // A cached curve is shown directly; otherwise a button starts the computation in the
        // background.
        VBox box = new VBox(10);
        box.setPadding(new Insets(6));
        LearningCurveResult cached = learningCurves.get(run.getId());
        if (cached != null) {
            box.getChildren().add(learningCurveChart(cached));
            return box;
        }
        Button show = new Button("Compute learning curve");
        show.getStyleClass().add("btn-primary");
        Label hint = new Label(
                "Cross-validates the model over increasing subsamples (30%…100%).");
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        show.setOnAction(e -> {
            // The spec is looked up in the current catalog by the run's regressor id; if it or the
            // run's dataset is missing, the click does nothing.
            RegressorSpec spec = regressorCatalog.findById(run.getRegressorId());
            Dataset dataset = run.getDataset();
            if (spec == null || dataset == null) {
                return;
            }
            show.setDisable(true);
            hint.setText("Computing…");
            // The curve reuses the run's own validation options, so it is comparable with the
            // run's reported scores.
            EvalOptions options = run.getValidation();
            Task<LearningCurveResult> task = new Task<>() {
                @Override
                protected LearningCurveResult call() {
                    return RegressionLearningCurve.compute(spec, dataset, options);
                }
            };
            task.setOnSucceeded(done -> {
                // Cache under the run id, and show in place only if the
                // user is still looking at this run.
                if (context.getRegressor().runs().contains(run)) {
                    learningCurves.put(run.getId(), task.getValue());
                }
                // The chart replaces the button only if this run is still selected; the button
                // stays disabled after success either way.
                if (context.getRegressor().selectedRun() == run) {
                    box.getChildren().setAll(learningCurveChart(task.getValue()));
                }
            });
            task.setOnFailed(done -> {
                // On failure the button is re-enabled so the user can retry, and the hint shows
                // the exception message.
                show.setDisable(false);
                hint.setText("Failed: "
                        + (task.getException() != null ? task.getException().getMessage() : ""));
            });
            startThread("regress-learning-curve", task);
        });
        box.getChildren().addAll(show, hint);
        return box;
    }

    /**
     * Plots training and cross-validated R² against sample counts; each series skips its own
     * non-finite points, so one series may have fewer points than the other.
     */
    private Node learningCurveChart(LearningCurveResult result) {
        return plotChart(
                "reg-learning",
                "Learning curve",
                "Training samples",
                "R²",
                chart -> {
                    chart.setCreateSymbols(false);
                    XYChart.Series<Number, Number> train = new XYChart.Series<>();
                    train.setName("Training R²");
                    XYChart.Series<Number, Number> validation = new XYChart.Series<>();
                    validation.setName("CV R²");
                    for (int i = 0; i < result.sampleCounts().length; i++) {
                        if (Double.isFinite(result.trainingScores()[i])) {
                            train.getData().add(new XYChart.Data<>(
                                    result.sampleCounts()[i], result.trainingScores()[i]));
                        }
                        if (Double.isFinite(result.validationScores()[i])) {
                            validation.getData().add(new XYChart.Data<>(
                                    result.sampleCounts()[i], result.validationScores()[i]));
                        }
                    }
                    chart.getData().add(train);
                    chart.getData().add(validation);
                },
                plotDisposers);
    }

    // ---------------------------------------------------------------------
    // Interpretation
    // ---------------------------------------------------------------------

    private void showInterpretation(RegressionRun run) {
        // Disposes the previous Interpret charts and rebuilds one card per available
        // interpretation result, followed by a notes editor bound to the run.
        runAll(interpretDisposers);
        interpretBox.getChildren().clear();
        RegressionResult result = run.getResult();
        if (result == null) {
            interpretBox.getChildren().add(styledLabel("Train a model to interpret it.", "text-muted"));
            return;
        }
        Dataset dataset = run.getDataset() != null ? run.getDataset() : context.getActiveDataset();
        if (dataset != null) {
            plotContext.setDataset(dataset);
        }

        // Each result is optional; any combination of coefficients, VIP and importance may be
        // present.
        PlsdaParams coefficients = result.findResult(PlsdaParams.class);
        VipScores vip = result.findResult(VipScores.class);
        PlsdaScores importance = result.findResult(PlsdaScores.class);

        if (coefficients != null) {
            // Coefficients keep their sign in the bars; VIP and importance are drawn as absolute
            // values; all three show the 20 largest by magnitude.
            Node c = barPlot(
                    "reg-coef",
                    "Regression coefficients (top 20)",
                    "Coefficient",
                    "Feature",
                    chart -> fillTopBars(chart, coefficients.values(), coefficients.getLabels(), 20, true),
                    interpretDisposers);
            interpretBox.getChildren().add(wrapCard("Coefficients", c));
        }
        if (vip != null) {
            Node c = barPlot(
                    "reg-vip",
                    "VIP scores (top 20)",
                    "VIP",
                    "Feature",
                    chart -> fillTopBars(chart, vip.values(), vip.names(), 20, false),
                    interpretDisposers);
            interpretBox.getChildren().add(wrapCard("VIP scores", c));
        }
        if (importance != null) {
            Node c = barPlot(
                    "reg-importance",
                    "Feature importance (top 20)",
                    "Importance",
                    "Feature",
                    chart -> fillTopBars(chart, importance.values(), importance.labels(), 20, false),
                    interpretDisposers);
            interpretBox.getChildren().add(wrapCard("Feature importance", c));
        }
        // Neural-network runs also show their per-epoch loss, with epochs numbered from 1 and
        // non-finite losses skipped.
        if (run.getModel() instanceof MlpRegModel mlp) {
            Node loss = plotChart(
                    "reg-loss",
                    "Training loss curve",
                    "Epoch",
                    "MSE (standardized)",
                    chart -> {
                        chart.setCreateSymbols(false);
                        XYChart.Series<Number, Number> line = new XYChart.Series<>();
                        line.setName("Loss");
                        double[] curve = mlp.lossCurve();
                        for (int i = 0; i < curve.length; i++) {
                            if (Double.isFinite(curve[i]))
                                line.getData().add(new XYChart.Data<>(i + 1, curve[i]));
                        }
                        chart.getData().add(line);
                    },
                    interpretDisposers);
            interpretBox.getChildren().add(wrapCard("Learning / loss curve", loss));
        }
        // The fallback text appears only when none of the four interpretation views was added.
        if (coefficients == null && vip == null && importance == null && !(run.getModel() instanceof MlpRegModel)) {
            interpretBox
                    .getChildren()
                    .add(styledLabel(
                            "This model exposes no built-in coefficients or importances. The "
                                    + "predicted-vs-measured and residual plots on the dashboard "
                                    + "summarise its behaviour.",
                            "text-muted"));
        }

        VBox notesCard = new VBox(6);
        notesCard.getStyleClass().add("card");
        Label notesTitle = new Label("Notes");
        notesTitle.getStyleClass().add("card-title");
        TextArea notes = new TextArea(run.getNote());
        notes.setPromptText("Observations about this model (saved into the run and the report).");
        notes.setPrefRowCount(3);
        // Every edit is written straight into the run, so notes survive tab rebuilds and are
        // included when runs are saved.
        notes.textProperty().addListener((obs, old, text) -> run.setNote(text));
        notesCard.getChildren().addAll(notesTitle, notes);
        interpretBox.getChildren().add(notesCard);
    }

    // ---------------------------------------------------------------------
    // Prediction
    // ---------------------------------------------------------------------

    private void initPredict() {
        // Always starts from a fresh result box; with no selected run the tab shows only a hint.
        predictBox.getChildren().clear();
        predictResultBox = new VBox(12);
        RegressionRun run = context.getRegressor().selectedRun();
        if (run == null) {
            predictBox
                    .getChildren()
                    .add(styledLabel("Train a model, then load unknown samples to predict.", "text-muted"));
            return;
        }
        showPredictPanel(run);
    }

    /**
     * Rebuilds the Predict tab for the run and restores its cached predictions, so leaving and
     * reopening the tab keeps the last table.
     */
    private void showPredictPanel(RegressionRun run) {
        predictBox.getChildren().clear();
        predictResultBox = new VBox(12);

        VBox card = new VBox(10);
        card.getStyleClass().add("card");
        Label title = new Label("Predict unknown samples");
        title.getStyleClass().add("card-title");
        card.getChildren()
                .addAll(
                        title,
                        styledLabel(
                                "Load a CSV of unknown samples. Columns are aligned to the training "
                                        + "features by name, the fitted preprocessing is re-applied, and "
                                        + "each sample gets a predicted value, a prediction interval and an "
                                        + "applicability-domain flag.",
                                "card-subtitle"));
        // The pipeline is stored on the run as its typed extra at training time; runs without one
        // can still show the panel, but loading samples reports an error.
        PredictionPipeline pipeline = run.getExtra() instanceof PredictionPipeline p ? p : null;
        if (pipeline != null && pipeline.preprocessing() != null && !pipeline.preprocessing().isBlank()) {
            card.getChildren()
                    .add(styledLabel("Preprocessing re-applied: " + pipeline.preprocessing(), "text-muted"));
        }
        Button load = new Button("Load unknown CSV…");
        load.setId("regress-predict-load");
        load.getStyleClass().add("btn-primary");
        load.setOnAction(e -> loadUnknownSamples(run));
        card.getChildren().add(load);

        predictBox.getChildren().addAll(card, predictResultBox);

        // A predicted sample's results belong to its run — reloading the run
        // tab brings the table right back instead of an empty panel.
        LoadedPredictions cached = loadedPredictions.get(run.getId());
        if (cached != null) {
            showPredictions(cached.fileName, cached.predictions);
        }
    }

    /**
     * Aligns the loaded CSV's columns to the training feature names, predicts with a 0.95 interval
     * level, and caches the result before showing it; failures replace the result area with the
     * error and leave any earlier cached prediction in place.
     */
    private void loadUnknownSamples(RegressionRun run) {
        PredictionPipeline pipeline = run.getExtra() instanceof PredictionPipeline p ? p : null;
        if (pipeline == null) {
            setStatus("This run has no prediction pipeline.");
            return;
        }
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Load unknown samples");
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Data files", "*.csv", "*.txt",
                "*.tsv"));
        File file = showOpenDialog(chooser);
        // A cancelled chooser ends the load without changing the shown predictions.
        if (file == null) return;
        try {
            // Align the columns to the training features, then predict with a 95% interval.
            PredictionResult results = pipeline.predict(
                    FeatureAligner.align(CsvLoader.loadDataset(file), pipeline.featureNames()), 0.95);
            loadedPredictions.put(run.getId(), new LoadedPredictions(file.getName(), results));
            showPredictions(file.getName(), results);
        } catch (Exception ex) {
            predictResultBox
                    .getChildren()
                    .setAll(styledLabel("Prediction failed: " + ex.getMessage(), "text-muted"));
        }
    }

    /**
     * Warnings from the prediction are listed above the table, one line each.
     */
    private void showPredictions(String fileName, PredictionResult prediction) {
        predictResultBox.getChildren().clear();
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        Label title = new Label("Predictions — " + fileName);
        title.getStyleClass().add("card-title");
        card.getChildren().add(title);
        for (String warning : prediction.warnings()) {
            card.getChildren().add(styledLabel("⚠ " + warning, "text-muted"));
        }

        TableView<PredictionRow> table = new TableView<>();
        table.getStyleClass().add("metrics-table");
        table.setPrefHeight(360);

        TableColumn<PredictionRow, String> name = new TableColumn<>("Sample");
        name.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().sampleName()));
        name.setPrefWidth(160);
        table.getColumns().add(name);
        table.getColumns().add(predictionColumn("Predicted", PredictionRow::predicted));
        table.getColumns().add(predictionColumn("Lower 95%", PredictionRow::lower));
        table.getColumns().add(predictionColumn("Upper 95%", PredictionRow::upper));
        table.getColumns().add(predictionColumn("Novelty", PredictionRow::novelty));
        TableColumn<PredictionRow, String> domain = new TableColumn<>("In domain");
        // The domain column shows a check mark or an extrapolation warning per sample.
        domain.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                c.getValue().inDomain() ? "✓" : "⚠ extrapolation"));
        domain.setPrefWidth(130);
        table.getColumns().add(domain);
        table.getItems().setAll(prediction.rows());

        card.getChildren().add(table);
        predictResultBox.getChildren().add(card);
    }

    /**
     * Formats a numeric prediction field with four decimals in US locale; empty cells stay blank.
     */
    private static TableColumn<PredictionRow, Number> predictionColumn(
            String title, java.util.function.ToDoubleFunction<PredictionRow> value) {
        TableColumn<PredictionRow, Number> column = new TableColumn<>(title);
        column.setCellValueFactory(c -> new SimpleDoubleProperty(value.applyAsDouble(c.getValue())));
        column.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : String.format(Locale.US, "%.4f", item.doubleValue()));
            }
        });
        column.setPrefWidth(120);
        return column;
    }

    // ---------------------------------------------------------------------
    // Export
    // ---------------------------------------------------------------------

    private void showExport(RegressionRun run) {
        // Builds the export card for the run; the buttons capture that run, so exports stay tied
        // to it even if another run is selected later.
        exportBox.getChildren().clear();
        VBox card = new VBox(10);
        card.getStyleClass().add("card");
        Label title = new Label("Export results");
        title.getStyleClass().add("card-title");
        card.getChildren()
                .addAll(
                        title,
                        styledLabel(
                                "Export the metrics, coefficients and predictions as CSV, Excel or JSON.",
                                "card-subtitle"));

        Button exportCsv = new Button("Export metrics (CSV)…");
        exportCsv.getStyleClass().add("btn-primary");
        exportCsv.setOnAction(e -> exportMetricsCsv(run));

        Button exportExcel = new Button("Export all (Excel)…");
        exportExcel.getStyleClass().add("btn-ghost");
        exportExcel.setOnAction(e -> exportAllExcel(run));

        HBox buttons = new HBox(12, exportCsv, exportExcel);
        card.getChildren().add(buttons);
        exportBox.getChildren().add(card);
    }

    /**
     * Writes one Metric/Value row per metrics entry; when the run has no metrics the method
     * returns before any dialog opens, and the exporter's summary text goes to the status line.
     */
    private void exportMetricsCsv(RegressionRun run) {
        if (DemoDialog.showDemoNotice()) return;
        MetricsResult metrics =
                run.getResult() != null ? run.getResult().findResult(MetricsResult.class) : null;
        if (metrics == null) return;
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Export metrics");
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("CSV", "*.csv"));
        File file = showSaveDialog(chooser);
        if (file == null) return;
        try {
            Table table = new Table("Metrics", "Metric", "Value");
            metrics.values().forEach((key, value) -> table.addRow(key, value));
            setStatus(TableExporter.writeCsv(file, table).toText());
        } catch (Exception e) {
            setStatus("Export failed: " + e.getMessage());
        }
    }

    /**
     * Collects up to three sheets (metrics, predicted-versus-observed, coefficients), including
     * only those the result carries; with none, it reports that there is nothing to export after
     * the file was chosen.
     */
    private void exportAllExcel(RegressionRun run) {
        if (DemoDialog.showDemoNotice()) return;
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Export all results");
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Excel", "*.xlsx"));
        File file = showSaveDialog(chooser);
        if (file == null) return;
        try {
            java.util.List<Table> tables = new ArrayList<>();
            RegressionResult result = run.getResult();
            MetricsResult metrics = result != null ? result.findResult(MetricsResult.class) : null;
            if (metrics != null) {
                Table table = new Table("Metrics", "Metric", "Value");
                metrics.values().forEach((key, value) -> table.addRow(key, value));
                tables.add(table);
            }
            PlsdaWeights weights =
                    result != null ? result.findResult(PlsdaWeights.class) : null;
            if (weights != null) {
                Table table = new Table("PredictedObserved", "Sample", "Observed", "PredictedCV");
                for (int i = 0; i < weights.xValues().length; i++) {
                    // Missing sample names fall back to one-based labels, so the first row reads
                    // "Sample 1".
                    String sample = weights.getNames() != null ? weights.getNames()[i] : "Sample " + (i + 1);
                    table.addRow(sample, weights.xValues()[i], weights.yValues()[i]);
                }
                tables.add(table);
            }
            PlsdaParams coefficients =
                    result != null ? result.findResult(PlsdaParams.class) : null;
            if (coefficients != null) {
                Table table = new Table("Coefficients", "Feature", "Coefficient");
                for (int i = 0; i < coefficients.values().length; i++) {
                    // Missing feature labels fall back to zero-based names, so the first
                    // coefficient is labelled "x0".
                    String feature =
                            coefficients.getLabels() != null ? coefficients.getLabels()[i] : "x" + i;
                    table.addRow(feature, coefficients.values()[i]);
                }
                tables.add(table);
            }
            if (tables.isEmpty()) {
                setStatus("Nothing to export.");
                return;
            }
            setStatus(TableExporter.writeExcel(file, tables).toText());
        } catch (Exception e) {
            setStatus("Export failed: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Small chart + view helpers
    // ---------------------------------------------------------------------

    private static void runAll(java.util.List<Runnable> disposers) {
        // Iterates over a copy so a disposer that changes the list cannot break the loop; failures
        // are swallowed so one broken disposer does not keep the rest from running, and the list
        // is emptied afterwards.
        for (Runnable disposer : new ArrayList<>(disposers)) {
            try {
                disposer.run();
            } catch (RuntimeException ignored) {
                // disposal is best-effort
            }
        }
        disposers.clear();
    }

    // ---------------------------------------------------------------------
    // Reusable styled charts: themed line and bar plots and
    // click-inspectable scatter plots, rebuilt on every style change.
    // ---------------------------------------------------------------------

    private static List<String> distinctLabels(String[] labels) {
        // Keeps first-seen order and drops repeats; a null label becomes the string "null" through
        // String.valueOf.
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        if (labels != null) {
            for (String label : labels) {
                unique.add(String.valueOf(label));
            }
        }
        return new ArrayList<>(unique);
    }

    /** A themed line plot with per-plot settings popup. */
    private Node plotChart(
            String plotId,
            String title,
            String xLabel,
            String yLabel,
            java.util.function.Consumer<LineChart<Number, Number>> fill,
            java.util.List<Runnable> disposers) {
        // Builds a line chart that rebuilds itself on every style change; the one-element array
        // tracks the newest pane so the disposer resets the chart currently shown rather than the
        // first one built.
        PlotInspectorPane inspector = new PlotInspectorPane(
                plotContext,
                plotId,
                null,
                StyleControls.LINE_SECTIONS,
                "These settings are shared by every plot in this step — a change here "
                        + "restyles all of them. Only the Title and axis-label fields under "
                        + "Axes & Titles belong to this plot alone.");
        PlotPane[] current = new PlotPane[1];
        Runnable rebuild = () -> {
            NumberAxis xAxis = new NumberAxis();
            NumberAxis yAxis = new NumberAxis();
            // A new chart is created on every rebuild instead of restyling the old one.
            LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
            chart.setAnimated(false);
            PlotStyler.styleLegend(chart, plotContext.getStyle());
            // Series are filled before their paths are styled, because styling needs the series to
            // exist.
            fill.accept(chart);
            PlotStyler.styleSeriesPaths(chart, plotContext.getStyle());
            chart.setTitle(PlotStyler.getTitleOr(plotContext.getStyle(), plotId, title));
            xAxis.setLabel(PlotStyler.getXLabelOr(plotContext.getStyle(), plotId, xLabel));
            yAxis.setLabel(PlotStyler.getYLabelOr(plotContext.getStyle(), plotId, yLabel));
            PlotStyler.applyStyle(chart, plotContext.getStyle());
            PlotPane pane = new PlotPane(chart);
            current[0] = pane;
            inspector.setPlots(inspector.registerPlot(pane));
        };
        // The style listener and its disposer are registered together; a caller that never runs
        // the disposer list would leave the chart rebuilding on every style change.
        plotContext.getStyle().addListener(rebuild);
        disposers.add(() -> {
            plotContext.getStyle().removeListener(rebuild);
            if (current[0] != null) {
                current[0].reset();
            }
        });
        rebuild.run();
        return inspector.getNode();
    }

    /** A themed horizontal bar chart with an export bar. */
    private Node barPlot(
            String plotId,
            String title,
            String xLabel,
            String yLabel,
            java.util.function.Consumer<BarChart<Number, String>> fill,
            java.util.List<Runnable> disposers) {
        // Horizontal bar chart: numbers run along x and category labels along y, and the legend is
        // hidden.
        PlotInspectorPane inspector = new PlotInspectorPane(
                plotContext, plotId, null, StyleControls.NO_SECTIONS,
                "These settings are shared by every plot in this step — a change here "
                        + "restyles all of them. Only the Title and axis-label fields under "
                        + "Axes & Titles belong to this plot alone.");
        Runnable rebuild = () -> {
            NumberAxis xAxis = new NumberAxis();
            CategoryAxis yAxis = new CategoryAxis();
            BarChart<Number, String> chart = new BarChart<>(xAxis, yAxis);
            chart.setAnimated(false);
            chart.setLegendVisible(false);
            fill.accept(chart);
            chart.setTitle(PlotStyler.getTitleOr(plotContext.getStyle(), plotId, title));
            xAxis.setLabel(PlotStyler.getXLabelOr(plotContext.getStyle(), plotId, xLabel));
            yAxis.setLabel(PlotStyler.getYLabelOr(plotContext.getStyle(), plotId, yLabel));
            PlotStyler.applyStyle(chart, plotContext.getStyle());
            // Each rebuild installs a fresh export bar whose data table is read from the current
            // chart.
            inspector.setPlots(FigureExport.createExportBar(
                    chart, title, () -> FigureExport.toDataTable(chart)), chart);
        };
        plotContext.getStyle().addListener(rebuild);
        disposers.add(() -> plotContext.getStyle().removeListener(rebuild));
        rebuild.run();
        return inspector.getNode();
    }

    /** A themed, click-inspectable scatter plot with labels in the settings. */
    private Node scatterPlot(
            String plotId,
            String title,
            String xLabel,
            String yLabel,
            double[][] points,
            String[] names,
            java.util.List<Runnable> disposers) {
        // Defaults to drawing point labels.
        return scatterPlot(plotId, title, xLabel, yLabel, points, names, true, disposers);
    }

    /**
     * @param pointLabels  when false, points get no labels and an unnamed plot
     *                     offers the marker-only style sections.
     */
    private Node scatterPlot(
            String plotId,
            String title,
            String xLabel,
            String yLabel,
            double[][] points,
            String[] names,
            boolean pointLabels,
            java.util.List<Runnable> disposers) {
        // Large clouds are downsampled for responsiveness.
        int n0 = points.length;
        // Caps the displayed points at 2000; e.g. 5000 points keep indices 0, 2, 5, 7, 10 …,
        // evenly spread over the whole range.
        int[] sample = subsampleIndices(n0, 2000);
        double[] xs = new double[sample.length];
        double[] ys = new double[sample.length];
        String[] samples = new String[sample.length];
        for (int i = 0; i < sample.length; i++) {
            double[] p = points[sample[i]];
            // Rows with fewer than two coordinates fall back to 0 for the missing value instead of
            // failing.
            xs[i] = p.length > 0 ? p[0] : 0.0;
            ys[i] = p.length > 1 ? p[1] : 0.0;
            // Without names, or for indices past the names array, points are called "Sample".
            samples[i] = names != null && sample[i] < names.length ? names[sample[i]] : "Sample";
        }
        boolean downsampled = sample.length < n0;
        boolean hasSampleNames = names != null;
        // Plots with sample names get label-based style sections; unnamed plots get marker-label
        // or marker-only sections depending on pointLabels.
        PlotInspectorPane inspector = hasSampleNames
                ? new PlotInspectorPane(
                        plotContext,
                        plotId,
                        () -> distinctLabels(samples),
                        StyleControls.MARKER_STYLE_SECTIONS,
                        "These settings are shared by every plot in this step — a change "
                                + "here restyles all of them. Only the Title and axis-label fields "
                                + "under Axes & Titles belong to this plot alone.")
                : new PlotInspectorPane(
                        plotContext,
                        plotId,
                        null,
                        pointLabels ? StyleControls.MARKER_LABEL_SECTIONS : StyleControls.MARKER_ONLY_SECTIONS,
                        "These settings are shared by every plot in this step — a change "
                                + "here restyles all of them. Only the Title and axis-label fields "
                                + "under Axes & Titles belong to this plot alone.");
        PlotPane[] current = new PlotPane[1];
        Runnable rebuild = () -> {
            de.daltatec.chemlab.ui.plot.ScatterPlotFactory.PlotData data =
                    new de.daltatec.chemlab.ui.plot.ScatterPlotFactory.PlotData();
            data.xValues = xs;
            data.yValues = ys;
            // rowIds store original row indices, so a clicked point in a downsampled plot still
            // refers to its row in the full data.
            data.rowIds = new int[xs.length];
            // Sample names serve as groups only when the plot has them.
            data.groups = hasSampleNames ? samples : null;
            // When pointLabels is false, every point gets a null label, so no point labels are
            // drawn.
            data.labelProvider = pointLabels ? null : i -> null;
            for (int i = 0; i < xs.length; i++) data.rowIds[i] = sample[i];
            PlotPane pane = de.daltatec.chemlab.ui.plot.ScatterPlotFactory.createScatterChart(
                    plotContext,
                    PlotStyler.getTitleOr(plotContext.getStyle(), plotId, title),
                    PlotStyler.getXLabelOr(plotContext.getStyle(), plotId, xLabel),
                    PlotStyler.getYLabelOr(plotContext.getStyle(), plotId, yLabel),
                    data,
                    i -> samples != null && i < samples.length ? samples[i] : "Point " + (i + 1));
            current[0] = pane;
            javafx.scene.Node chartNode = inspector.registerPlot(pane);
            // Downsampled plots carry a note with the shown and total counts, rebuilt along with
            // the chart.
            if (downsampled) {
                javafx.scene.control.Label note = new javafx.scene.control.Label("Showing "
                        + sample.length + " of " + n0 + " points (evenly-spaced subsample for responsiveness).");
                note.getStyleClass().add("text-muted");
                note.setWrapText(true);
                inspector.setPlots(chartNode, note);
            } else {
                inspector.setPlots(chartNode);
            }
        };
        plotContext.getStyle().addListener(rebuild);
        disposers.add(() -> {
            plotContext.getStyle().removeListener(rebuild);
            if (current[0] != null) {
                current[0].reset();
            }
        });
        rebuild.run();
        return inspector.getNode();
    }

    /** Evenly spaced indices for display downsampling — deterministic. */
    private static int[] subsampleIndices(int n, int max) {
        // Returns every index when n fits; otherwise steps by n/max with floor, so n=5000 and
        // max=2000 give step 2.5 and indices 0, 2, 5, 7, and the last is 4997. The min clamp keeps
        // every index below n.
        if (n <= max) {
            int[] all = new int[n];
            for (int i = 0; i < n; i++) all[i] = i;
            return all;
        }
        int[] indices = new int[max];
        double step = (double) n / max;
        for (int i = 0; i < max; i++) {
            indices[i] = Math.min(n - 1, (int) Math.floor(i * step));
        }
        return indices;
    }

    /** Histogram of residuals: square-root bin count (5–20), bins labelled by centre. */
    private static void fillHistogram(BarChart<Number, String> chart, double[] residuals) {
        // Empty residuals draw no bars at all.
        if (residuals.length == 0) {
            return;
        }
        double lo = minOf(residuals);
        double hi = maxOf(residuals);
        // The square-root rule is clamped to 5–20 bins: 10 residuals give 5 bins, 50 give 7, 900
        // give 20.
        int bins = Math.max(5, Math.min(20, (int) Math.round(Math.sqrt(residuals.length))));
        double width = (hi - lo) / bins;
        // Identical residuals give zero width; width 1 then puts every value in the first bin
        // instead of dividing by zero.
        if (width <= 0) {
            width = 1;
        }
        int[] counts = new int[bins];
        for (double r : residuals) {
            int b = (int) Math.floor((r - lo) / width);
            // The maximum value maps exactly onto index bins, so it is clamped into the last bin;
            // e.g. lo=0, hi=10, 5 bins: width 2, and r=10 gives index 5, stored in bin 4.
            if (b >= bins) b = bins - 1;
            if (b < 0) b = 0;
            counts[b]++;
        }
        XYChart.Series<Number, String> series = new XYChart.Series<>();
        for (int i = 0; i < bins; i++) {
            // Bins are labelled by centre with three significant digits; with lo=0 and width 2 the
            // labels read 1.00, 3.00, 5.00, 7.00, 9.00.
            String centre = String.format(Locale.US, "%.3g", lo + (i + 0.5) * width);
            series.getData().add(new XYChart.Data<>(counts[i], centre));
        }
        chart.getData().add(series);
    }

    /** The top-N entries by absolute value in a horizontal bar chart. */
    private static void fillTopBars(
            BarChart<Number, String> chart, double[] values, String[] labels, int limit, boolean signed) {
        // Null or empty values draw nothing.
        if (values == null || values.length == 0) {
            return;
        }
        Integer[] order = new Integer[values.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Indices are ordered by descending absolute value; e.g. values [0.5, -2, 1] give order
        // [1, 2, 0].
        Arrays.sort(order, (a, b) -> Double.compare(Math.abs(values[b]), Math.abs(values[a])));
        int limited = Math.min(limit, values.length);
        XYChart.Series<Number, String> series = new XYChart.Series<>();
        // Smallest first so the biggest bar renders at the top.
        for (int i = limited - 1; i >= 0; i--) {
            int idx = order[i];
            // Missing or short label arrays fall back to "x" plus the index.
            String label = labels != null && idx < labels.length ? labels[idx] : "x" + idx;
            series.getData().add(new XYChart.Data<>(signed ? values[idx] : Math.abs(values[idx]), label));
        }
        chart.getData().add(series);
    }

    /** Q–Q plot of residuals versus normal quantiles. */
    private Node buildQQPlot(double[] residuals, java.util.List<Runnable> disposers) {
        // Standardize residuals so the plot reads as a normality check
        // regardless of the response scale.
        return scatterPlot("reg-qq", "Normal Q–Q plot", "Theoretical quantiles",
                "Sample residual quantiles", qqPoints(residuals), null, false, disposers);
    }

    /** Normal-score (x) / standardised-residual (y) pairs of a sample. */
    private static double[][] qqPoints(double[] residuals) {
        // Sorts a copy, standardises with the sample standard deviation (n−1), and pairs each
        // value with the normal quantile at plotting position (i+0.5)/n; n=4 uses 0.125, 0.375,
        // 0.625, 0.875.
        int n = residuals.length;
        double[] sorted = residuals.clone();
        Arrays.sort(sorted);
        double mean = meanOf(sorted);
        double sum2 = 0;
        for (double r : sorted) sum2 += (r - mean) * (r - mean);
        // A single residual, or all residuals equal, leave the SD at 1.0, so the standardised
        // values are simply residual minus mean.
        double sd = n > 1 ? Math.sqrt(sum2 / (n - 1)) : 1.0;
        if (sd <= 0) sd = 1.0;
        double[][] points = new double[n][2];
        for (int i = 0; i < n; i++) {
            double prob = (i + 0.5) / n;
            points[i][0] = StatDistributions.normalQuantile(prob);
            points[i][1] = (sorted[i] - mean) / sd;
        }
        return points;
    }

    /**
     * Titled card around any node, used for the Interpret charts.
     */
    private Node wrapCard(String title, Node body) {
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        Label heading = new Label(title);
        heading.getStyleClass().add("card-title");
        card.getChildren().addAll(heading, body);
        return card;
    }

    /** Gives a plot comfortable padding around its axis labels. */
    private Node wrapPlot(Node plot) {
        VBox box = new VBox(6, plot);
        box.setPadding(new Insets(6));
        return box;
    }

    /** Makes a node fill its half of the side-by-side chart row. */
    private Node hgrowWrap(Node node) {
        VBox wrapper = new VBox(node);
        HBox.setHgrow(wrapper, Priority.ALWAYS);
        wrapper.setFillWidth(true);
        return wrapper;
    }

    private static Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        return label;
    }

    /**
     * Package-private helper; every styled label wraps its text.
     */
    static Label styledLabel(String text, String styleClass) {
        Label label = new Label(text);
        label.getStyleClass().add(styleClass);
        label.setWrapText(true);
        return label;
    }

    /**
     * Ignored until initTrain has created the status label.
     */
    private void setStatus(String text) {
        if (statusLabel != null) statusLabel.setText(text);
    }

    /** A method must be chosen on the Algorithm tab before the others unlock. */
    private void setAnalysisTabsEnabled(boolean enabled) {
        // Only Configure, Validate and Train are toggled; the Optimize tab is added or removed by
        // refreshOptimize instead.
        configureTab.setDisable(!enabled);
        validateTab.setDisable(!enabled);
        trainTab.setDisable(!enabled);
    }

    /** The tabs that belong before training — selecting a run moves past them. */
    private boolean isEarlyTab(Tab tab) {
        // Optimize counts as early even while it is not in the tab pane; the identity comparison
        // then simply never matches.
        return tab == algorithmTab || tab == configureTab || tab == optimizeTab || tab == validateTab;
    }

    /** The run-dependent tabs need a selected run to show anything. */
    private void setRunTabsEnabled(boolean enabled) {
        // Interpret, Predict and Export are toggled together because each needs a selected run.
        interpretTab.setDisable(!enabled);
        predictTab.setDisable(!enabled);
        exportTab.setDisable(!enabled);
    }

    /**
     * Copies the parameters and adds a "scaling" entry with the scaling enum constant's name from
     * the session settings, overriding any parameter of that name; without settings the copy is
     * returned unchanged.
     */
    private Map<String, Object> withScaling(Map<String, Object> params) {
        Map<String, Object> result = new LinkedHashMap<>(params);
        if (context.getSettings() != null) {
            result.put("scaling", context.getSettings().getScaling().name());
        }
        return result;
    }

    /** Runs {@code task} on a daemon thread. */
    static void startThread(String name, Task<?> task) {
        // Daemon threads do not keep the JVM alive, so a running scan or learning curve does not
        // delay application exit.
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * An empty array yields positive infinity.
     */
    private static double minOf(double[] values) {
        double min = Double.POSITIVE_INFINITY;
        for (double v : values) min = Math.min(min, v);
        return min;
    }

    /**
     * An empty array yields negative infinity.
     */
    private static double maxOf(double[] values) {
        double max = Double.NEGATIVE_INFINITY;
        for (double v : values) max = Math.max(max, v);
        return max;
    }

    /**
     * An empty array yields 0 instead of dividing by zero.
     */
    private static double meanOf(double[] values) {
        double sum = 0;
        for (double v : values) sum += v;
        return values.length > 0 ? sum / values.length : 0;
    }

    /** Result of one background run; carries the settings that produced it. */
    private static final class RunOutcome {
        /**
         * Filled on the worker thread and read in onSuccess to build the RegressionRun.
         */
        final RegressorModel model;
        final RegressionResult result;
        final ModelReport assessment;
        final EvalOptions validation;
        /** Effective parameters (tuned values already merged in). */
        final Map<String, Object> params;
        /** Optimizer trials—null unless hyperparameter optimization was run. */
        final TuningResult tuning;

        /**
         * Plain holder constructor; every field is final and set once.
         */
        RunOutcome(
                RegressorModel model,
                RegressionResult result,
                ModelReport assessment,
                EvalOptions validation,
                Map<String, Object> params,
                TuningResult tuning) {
            this.model = model;
            this.result = result;
            this.assessment = assessment;
            this.validation = validation;
            this.params = params;
            this.tuning = tuning;
        }
    }

    /** Shows the chooser's open dialog over this step's window; package-private so tests can
     * answer it with a file. */
    File showOpenDialog(javafx.stage.FileChooser chooser) {
        // Requires content to be attached to a scene; the chooser returns null when the user
        // cancels.
        return chooser.showOpenDialog(content.getScene().getWindow());
    }

    /** Shows the chooser's save dialog over this step's window; package-private so tests can
     * answer it with a file. */
    File showSaveDialog(javafx.stage.FileChooser chooser) {
        // Same window requirement as showOpenDialog; a cancelled dialog returns null, and every
        // caller returns early on null.
        return chooser.showSaveDialog(content.getScene().getWindow());
    }
}
