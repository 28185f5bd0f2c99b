/*
 * Drives the supervised classification step of the wizard as seven tabs. In order, they pick a
 * method, set its parameters, choose validation, external set and tuning, then train, interpret,
 * predict and export. Clicking a method card sets selectedMethod and rebuilds the Configure and
 * Validate content. Train reads those controls and hands them to trainModel, which does the heavy
 * work on the shared TaskRunner and turns the outcome into a ClassifierRun added to the session's
 * run model. A change of the selected run shows its results at once and builds Interpret, Predict
 * and Export lazily when they come into view. Saved run recipes replay through the same
 * trainModel, one after the other.
 */
package de.daltatec.chemlab.ui.steps;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.daltatec.chemlab.assistant.CheckResult;
import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.assistant.ModelReportBuilder;
import de.daltatec.chemlab.assistant.TrafficLight;
import de.daltatec.chemlab.assistant.ValidationCards;
import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierCatalog;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.ClassifierRun;
import de.daltatec.chemlab.classify.ClassifyRecipes;
import de.daltatec.chemlab.classify.eval.ClassificationEvaluator;
import de.daltatec.chemlab.classify.eval.ClassificationMetrics;
import de.daltatec.chemlab.classify.eval.ClassificationResult;
import de.daltatec.chemlab.classify.eval.ModelQualityEvaluator;
import de.daltatec.chemlab.classify.optimize.ComplexityCriterion;
import de.daltatec.chemlab.classify.optimize.ComplexitySearch;
import de.daltatec.chemlab.classify.optimize.OptimumSelector;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.classify.predict.ClassificationScenario;
import de.daltatec.chemlab.classify.predict.FeatureAligner;
import de.daltatec.chemlab.classify.predict.PredictionResult;
import de.daltatec.chemlab.classify.predict.TrainedPipeline;
import de.daltatec.chemlab.classify.predict.UnknownSamples;
import de.daltatec.chemlab.classify.tune.LearningCurve;
import de.daltatec.chemlab.classify.tune.ParameterSampler;
import de.daltatec.chemlab.classify.tune.Scorer;
import de.daltatec.chemlab.classify.tune.TuningResult;
import de.daltatec.chemlab.classify.tune.TuningService;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.MetricsRecord;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.ModelType;
import de.daltatec.chemlab.core.PlsFitResult;
import de.daltatec.chemlab.core.ResultRecord;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.engine.PairwiseDa;
import de.daltatec.chemlab.engine.PermutationTest;
import de.daltatec.chemlab.engine.PlsDaEngine;
import de.daltatec.chemlab.explore.TaskRunner;
import de.daltatec.chemlab.export.Table;
import de.daltatec.chemlab.export.TableExporter;
import de.daltatec.chemlab.persistence.ModelFiles;
import de.daltatec.chemlab.persistence.ReproducibilityBundle;
import de.daltatec.chemlab.persistence.RunsFile;
import de.daltatec.chemlab.persistence.SavedModel;
import de.daltatec.chemlab.ui.explore.ParameterPanel;
import de.daltatec.chemlab.ui.plot.ClassMeanStrip;
import de.daltatec.chemlab.ui.plot.PlotModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import app.pca.AnalysisSession;
import app.pca.AutoHeightTabPane;
import app.pca.ClassWeights;
import app.pca.ClassifierFactory;
import app.pca.ConfusionTable;
import app.pca.CsvLoader;
import app.pca.DemoDialog;
import app.pca.Edition;
import app.pca.EvaluationReport;
import app.pca.ExternalSplit;
import app.pca.FeatureRanking;
import app.pca.Gauge;
import app.pca.MetricCard;
import app.pca.PartialDependence;
import app.pca.PermutationImportance;
import app.pca.SplitConfig;
import app.pca.StaleRunBanner;
import app.pca.TrafficLightChips;
import app.pca.ValidationOutcome;
import app.pca.WizardStepBase;

import static de.daltatec.chemlab.ui.steps.RegressStep.labeledField;
import static de.daltatec.chemlab.ui.steps.RegressStep.newSection;
import static de.daltatec.chemlab.ui.steps.RegressStep.startThread;
import static de.daltatec.chemlab.ui.steps.RegressStep.styledLabel;

/**
 * Supervised classification step.
 *
 * <p>Pick a classifier, configure it (with a complexity scan for the methods that offer one),
 * choose the validation strategy, an external validation set and the tuning, train and evaluate,
 * interpret, predict the unknown samples, and export the results and the model.
 */
public class ClassifyStep extends WizardStepBase {

    /**
     * Validation strategies in the order ValidateHelp explains them: label to strategy id. The
     * repeated scheme is FoldSplitter's stratified k-fold with more than one repeat.
     */
    private static final Map<String, String> STRATEGIES = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so the strategy combo offers the labels exactly in
        // this order. The ids on the right are what buildSplitConfig and describeValidation switch
        // on. buildSplitConfig turns "repeated" into "stratkfold" with a repeat count, so that id
        // never reaches a SplitConfig.
        STRATEGIES.put("Stratified k-fold", "stratkfold");
        STRATEGIES.put("K-fold (not stratified)", "kfold");
        STRATEGIES.put("Repeated stratified k-fold", "repeated");
        STRATEGIES.put("Leave-one-out", "loo");
        STRATEGIES.put("Hold-out split", "holdout");
        STRATEGIES.put("Monte-Carlo", "montecarlo");
    }

    /** Samples marked for the external validation set; PickedSampleCell greys them out in the picker. */
    final Set<String> pickedSamples = new LinkedHashSet<>();

    /** Pairwise S-plot fits by run, class pair and orthogonal count, filled by PairFitTask. */
    final Map<String, PairwiseDa.PairResult> pairwiseFits = new HashMap<>();

    /**
     * Runs the training, the complexity scan and the learning curve off the FX thread. Each of
     * those starts only after checking isRunning, so at most one of them is in flight through this
     * runner. Pair fits, per-class VIP and permutation importance start their own threads instead.
     */
    private final TaskRunner taskRunner = new TaskRunner();
    /**
     * Only its style is read, when classMeanStrip hands it to ClassMeanStrip.create.
     */
    private final PlotModel plotContext = new PlotModel();
    /**
     * Holds the runs bar, the stale-run banner and the tabs. Its scene is also where window()
     * looks for the owner of file dialogs and help buttons.
     */
    private final VBox content = new VBox(10);

    /**
     * Created in build. find resolves the classifier ids stored on runs and recipes, and accepts
     * decides which methods may be picked or replayed.
     */
    private ClassifierCatalog catalog;
    /**
     * Null until a method card is clicked. refreshConfigure, refreshValidation, tuningSummaryText
     * and startTraining all stop early while it is null.
     */
    private Classifier selectedMethod;
    /**
     * Rebuilt by every refreshConfigure, so it matches the current method and dataset. Training
     * and the scan read its values at the moment they start. The scan's Use button writes one
     * value into whichever panel is current when it is clicked.
     */
    private ParameterPanel parameterEditor;
    /**
     * The dataset the Configure tab was last built for. onEntered compares it by identity with the
     * active dataset to decide whether to rebuild.
     */
    private Dataset lastDataset;

    private TabPane tabs;
    private Tab algorithmTab;
    private Tab configureTab;
    private Tab validateTab;
    private Tab trainTab;
    private Tab interpretTab;
    private Tab predictTab;
    private Tab exportTab;
    /**
     * Each tab's content box, created once in build. The tab builders clear and refill these
     * rather than replacing a tab's content node.
     */
    private VBox algorithmBox;
    private VBox configureBox;
    private VBox validateBox;
    private VBox trainBox;
    private VBox interpretBox;
    private VBox predictBox;
    private VBox exportBox;

    // Validation
    private ComboBox<String> strategyChoice;
    /**
     * The validation spinners are created once in initValidation and re-added to fresh cards on
     * every refreshValidation. updateValidationFields hides each spinner's parent node, so a
     * spinner keeps its value while its field is hidden.
     */
    private Spinner<Integer> foldsSpinner;
    private Spinner<Integer> repeatsSpinner;
    private Spinner<Integer> splitsSpinner;
    private Spinner<Integer> testPercentSpinner;
    /**
     * One seed feeds the validation split, the random external draw and the tuning config, so a
     * single change moves all three.
     */
    private Spinner<Integer> seedSpinner;
    /**
     * Filled by updateValidationFields with describeValidation's one-liner, and left empty while
     * there are no known samples.
     */
    private Label validationSummary;

    // External validation set
    private CheckBox externalToggle;
    /**
     * Holds either "Random draw" or "Marked samples". buildExternalSplit and
     * updateValidationFields compare against these literal strings.
     */
    private ComboBox<String> externalMode;
    private Spinner<Integer> externalPercent;
    /**
     * Lists the names of the known samples only. The marks live in pickedSamples, so they survive
     * selection changes in the list.
     */
    private ListView<String> samplePicker;
    private Label pickedLabel;

    // Tuning
    private ComboBox<String> tuningChoice;
    /**
     * Maps each tuning preset label to its id, filled from TuningService.presets in preset order.
     * A missing label falls back to the id "manual", which every reader treats as no search.
     */
    private final Map<String, String> tuningKeys = new LinkedHashMap<>();
    private ComboBox<Scorer> scorerChoice;
    private Spinner<Integer> trialBudget;
    private Spinner<Integer> gridPoints;
    private Label tuningSummary;

    // Train
    private VBox trainResultsBox;
    /**
     * Disabled while the training task is busy, so a second click cannot start another training
     * through the runner.
     */
    private Button trainButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private Label statusLabel;
    /**
     * Written by the Cancel button on the FX thread and read by background tasks through
     * progressReporter's isCancelled. volatile makes the write visible to that thread without
     * locking.
     */
    private volatile boolean cancelRequested;

    // Predict
    private VBox predictResultBox;
    /** The model loaded from a file; predicts in place of the selected run while set. */
    private SavedModel loadedModel;
    /** The predictions shown last. */
    private PredictionResult lastPredictions;

    /**
     * The run each lazy tab was last built for. Null forces a rebuild the next time that tab is
     * shown; selectRun and clearRunViews reset all three.
     */
    private ClassifierRun interpretedRun;
    private ClassifierRun predictedRun;
    private ClassifierRun exportedRun;

    public ClassifyStep(AnalysisSession context) {
        super(context, "classify", "Classify", "Supervised classification");
        // The step never blocks the wizard; it applies whenever the target is categorical.
        setComplete(true);
        // The step is offered for every analysis type except REGRESSION. The message is passed
        // along with that condition.
        bindApplicable(context.analysisTypeProperty().isNotEqualTo(AnalysisType.REGRESSION),
                "This dataset has a numeric target — use the Regress step instead, or change the "
                        + "analysis type in the Import step.");
    }

    @Override
    protected Node createView() {
        // The badge starts empty and carries only its style class. The title and subtitle come
        // from the step's title and description.
        Label badge = new Label();
        badge.getStyleClass().add("step-badge");
        Label title = new Label(getTitle());
        title.getStyleClass().add("step-title");
        Label subtitle = new Label(getDescription());
        subtitle.getStyleClass().add("step-subtitle");
        HBox header = new HBox(12, badge, new VBox(2, title, subtitle));
        header.setAlignment(Pos.CENTER_LEFT);
        VBox view = new VBox(16, header, content);
        view.getStyleClass().add("step-view");
        view.setPadding(new Insets(16, 20, 20, 20));
        VBox.setVgrow(content, Priority.ALWAYS);
        // build fills content, so the view returned here already holds the runs bar and the tabs.
        build();
        return view;
    }

    private void build() {
        // The catalogue must exist before buildAlgorithmCards, which queries it by family.
        catalog = ClassifierFactory.create(context);

        tabs = new AutoHeightTabPane();
        // Tabs are compared by identity when the lazily built run tabs are refreshed.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("pca-tabs");
        algorithmBox = newSection();
        configureBox = newSection();
        validateBox = newSection();
        trainBox = newSection();
        interpretBox = newSection();
        predictBox = newSection();
        exportBox = newSection();
        algorithmTab = new Tab("① Algorithm", algorithmBox);
        configureTab = new Tab("② Configure", configureBox);
        validateTab = new Tab("③ Validate & Tune", validateBox);
        trainTab = new Tab("④ Train & Evaluate", trainBox);
        interpretTab = new Tab("⑤ Interpret", interpretBox);
        predictTab = new Tab("⑥ Predict", predictBox);
        exportTab = new Tab("⑦ Export", exportBox);
        // Tab order is the order the user works through. Selecting any tab calls
        // refreshTabsForRun, which builds a run-dependent tab only when it comes into view.
        tabs.getTabs().addAll(algorithmTab, configureTab, validateTab, trainTab, interpretTab, predictTab, exportTab);
        tabs.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> refreshTabsForRun());

        // initTrain creates statusLabel, which setStatus needs. initPredict builds the Predict
        // panel for whatever run is selected at this point. The analysis tabs stay disabled until
        // a method is chosen, and Interpret and Export open only if a run is already selected.
        algorithmBox.getChildren().setAll(buildAlgorithmCards());
        initValidation();
        initTrain();
        initPredict();
        setAnalysisTabsEnabled(false);
        setRunTabsEnabled(context.getRunModel().getSelectedRun() != null);

        // Any change of the selected run, whatever triggers it, shows that run. A null selection
        // empties the run views.
        context.getRunModel().selectedProperty().addListener((o, a, b) -> {
            if (b != null) selectRun(b);
            else clearRunViews();
        });

        // The banner is bound to the session and to the selected run's dataset key, read through
        // ClassifierRun::getDatasetKey.
        StaleRunBanner staleBanner = new StaleRunBanner();
        staleBanner.bind(context, context.getRunModel().selectedProperty(), ClassifierRun::getDatasetKey);
        content.getChildren().setAll(buildRunsBar(), staleBanner, tabs);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        // A run selected before this view was built raised no change event, so it is shown here
        // directly.
        ClassifierRun initial = context.getRunModel().getSelectedRun();
        if (initial != null) selectRun(initial);
    }

    @Override
    public void onEntered() {
        // Parameters, validation and the sample picker depend on the dataset, so a new dataset
        // (e.g. after preprocessing) rebuilds them.
        if (selectedMethod != null && context.getActiveDataset() != lastDataset) {
            // refreshConfigure runs first because it records the new lastDataset.
            // refreshValidation then drops marks for samples the new dataset lacks.
            refreshConfigure();
            refreshValidation();
        }
    }

    // ---------------------------------------------------------------------
    // Runs bar
    // ---------------------------------------------------------------------

    private Node buildRunsBar() {
        Label title = new Label("Runs");
        title.getStyleClass().add("field-label");
        // Rebuilt by refreshRunButtons on every change of the run list or of the selection, so its
        // buttons always match the run model.
        FlowPane runList = new FlowPane(8, 8);
        runList.setAlignment(Pos.CENTER_LEFT);
        // The cast picks ListChangeListener because ObservableList.addListener is overloaded with
        // InvalidationListener, and a bare lambda would be ambiguous.
        context.getRunModel().getRuns().addListener(
                (javafx.collections.ListChangeListener<ClassifierRun>) c -> refreshRunButtons(runList));
        context.getRunModel().selectedProperty().addListener((o, a, b) -> refreshRunButtons(runList));
        refreshRunButtons(runList);

        Button saveRuns = new Button("Save runs…");
        saveRuns.setId("classify-save-runs");
        saveRuns.getStyleClass().add("btn-ghost");
        saveRuns.setOnAction(e -> saveRuns());
        Button loadRuns = new Button("Load runs…");
        loadRuns.setId("classify-load-runs");
        loadRuns.getStyleClass().add("btn-ghost");
        loadRuns.setOnAction(e -> loadRuns());

        HBox bar = new HBox(12, title, runList, saveRuns, loadRuns);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("card");
        bar.setPadding(new Insets(8, 12, 8, 12));
        HBox.setHgrow(runList, Priority.ALWAYS);
        return bar;
    }

    /**
     * Rebuilds every button from scratch. The selected run, compared by identity, gets the primary
     * style, and each button's context menu deletes that run or all runs.
     */
    private void refreshRunButtons(FlowPane runList) {
        runList.getChildren().clear();
        List<ClassifierRun> runs = context.getRunModel().getRuns();
        if (runs.isEmpty()) {
            Label empty = new Label("No runs yet — pick an algorithm, configure it and click Train & Evaluate.");
            empty.getStyleClass().add("text-muted");
            empty.setWrapText(true);
            runList.getChildren().add(empty);
            return;
        }
        ClassifierRun selected = context.getRunModel().getSelectedRun();
        for (ClassifierRun run : runs) {
            Button button = new Button(run.label());
            button.getStyleClass().add(run == selected ? "btn-primary" : "btn-ghost");
            button.setOnAction(e -> context.getRunModel().selectedProperty().set(run));
            button.setTooltip(new Tooltip(run.label() + "\n\nClick to show this run — right-click to delete."));
            MenuItem delete = new MenuItem("Delete run");
            delete.setOnAction(e -> deleteRun(run));
            MenuItem deleteAll = new MenuItem("Delete all runs");
            // Once all runs are deleted, no run is left whose pair fits could be shown. The whole
            // fit cache is therefore emptied along with the run model.
            deleteAll.setOnAction(e -> {
                pairwiseFits.clear();
                context.getRunModel().clear();
                setStatus("All runs deleted.");
            });
            button.setContextMenu(new ContextMenu(delete, deleteAll));
            runList.getChildren().add(button);
        }
    }

    /**
     * Cached pair fits are keyed as id|classA|classB|orthogonal. Matching on the id plus the
     * separator keeps other runs' fits: deleting run 1 removes "1|A|B|2" but not "12|A|B|2".
     */
    private void deleteRun(ClassifierRun run) {
        // The run's cached pairwise fits go with it; PairFitTask drops fits that finish later.
        pairwiseFits.keySet().removeIf(key -> key.startsWith(run.getUniqueId() + "|"));
        context.getRunModel().remove(run);
        setStatus("Deleted " + run.label() + ".");
    }

    /**
     * The demo notice check comes first and ends the action when it returns true. An empty run
     * list saves nothing.
     */
    private void saveRuns() {
        if (DemoDialog.showDemoNotice()) return;
        if (context.getRunModel().getRuns().isEmpty()) {
            setStatus("Nothing to save — train a model first.");
            return;
        }
        File file = chooseFile("Save classification runs", true, "classification.runs",
                new FileChooser.ExtensionFilter("Classification runs (*.runs)", "*.runs"));
        if (file == null) return;
        try {
            // writeRuns turns the runs into recipe text, which RunsFile.save writes. On load, each
            // run is recreated by training its recipe again.
            RunsFile.save(file.toPath(), ClassifyRecipes.writeRuns(context.getRunModel().getRuns()));
            setStatus("Saved " + context.getRunModel().getRuns().size() + " runs to " + file.getName() + ".");
        } catch (Exception e) {
            setStatus("Save failed: " + e.getMessage());
        }
    }

    private void loadRuns() {
        // Replay trains one recipe after the other; a running training would drop them.
        if (taskRunner.isRunning()) {
            setStatus("Wait for the current training to finish before loading runs.");
            return;
        }
        File file = chooseFile("Load classification runs", false, null,
                new FileChooser.ExtensionFilter("Classification runs (*.runs, *.json)", "*.runs", "*.json"));
        if (file == null) return;
        try {
            // Both .runs and .json files go through RunsFile.load and readRuns. Any exception from
            // reading or parsing ends up in the status line, and nothing is trained.
            List<ClassifyRecipes.Recipe> recipes = ClassifyRecipes.readRuns(RunsFile.load(file.toPath()).text());
            // replayRecipes consumes the deque. total is the number of recipes read, which the
            // final status reports.
            replayRecipes(new java.util.ArrayDeque<>(recipes), recipes.size());
        } catch (Exception e) {
            setStatus("Load failed: " + e.getMessage());
        }
    }

    /** Trains the recipes strictly one after the other, each started when the previous one ends. */
    private void replayRecipes(java.util.Deque<ClassifyRecipes.Recipe> remaining, int total) {
        // The chain continues through trainModel's onDone callback, so each recipe starts only
        // after the previous one has succeeded, failed or been refused. Example with three recipes
        // whose second names a classifier the catalogue lacks: the first trains, and its onDone
        // polls the second. The second is skipped at once, and the third starts.
        if (remaining.isEmpty()) {
            setStatus("Loaded " + total + " runs.");
            return;
        }
        ClassifyRecipes.Recipe recipe = remaining.poll();
        Classifier classifier = catalog.find(recipe.classifierId());
        Dataset dataset = context.getActiveDataset();
        // Recipes of classifiers this session does not offer are skipped, as are all recipes
        // without data.
        if (classifier == null || !catalog.accepts(classifier) || dataset == null) {
            replayRecipes(remaining, total);
            return;
        }
        // coerceParams receives the classifier's parameter specs for the active dataset, as
        // returned by run, and the recipe's saved values. withScaling then lets an applied
        // Preprocess scaling override the recipe's own.
        Map<String, Object> params = withScaling(classifier,
                ClassifyRecipes.coerceParams(classifier.run(dataset), recipe.params()));
        // Recipes replay without tuning. The validation, external split and note all come from the
        // recipe, and the note labels the new run.
        trainModel(classifier, params, recipe.validation(), recipe.external(), null, recipe.note(),
                () -> replayRecipes(remaining, total));
    }

    // ---------------------------------------------------------------------
    // ① Algorithm
    // ---------------------------------------------------------------------

    private Node buildAlgorithmCards() {
        VBox root = new VBox(18);
        Label prompt = new Label("Choose a classification algorithm. Each one walks through the same steps — "
                + "configure it, validate it, train and evaluate it, then interpret, predict and export.");
        prompt.getStyleClass().add("card-subtitle");
        prompt.setWrapText(true);
        root.getChildren().add(prompt);
        // Families follow the enum's order. A family with no methods in this catalogue gets no
        // heading.
        for (ClassifierFamily family : ClassifierFamily.values()) {
            List<Classifier> methods = catalog.byFamily(family);
            if (methods.isEmpty()) continue;
            Label familyLabel = new Label(family.displayName());
            familyLabel.getStyleClass().add("card-title");
            FlowPane cards = new FlowPane(12, 12);
            for (Classifier method : methods) {
                cards.getChildren().add(methodCard(method));
            }
            root.getChildren().add(new VBox(8, familyLabel, cards));
        }
        return root;
    }

    /**
     * Cards are rebuilt on each selection, so the selected highlight is decided here by comparing
     * ids rather than kept on an old node.
     */
    private Node methodCard(Classifier method) {
        Label name = new Label(method.getName());
        name.getStyleClass().add("card-title");
        Label summary = new Label(method.getDescription());
        summary.getStyleClass().add("card-subtitle");
        summary.setWrapText(true);
        summary.setMaxWidth(260);
        VBox card = new VBox(6, name, summary);
        // A stable node id per method, built from its catalogue id.
        card.setId("classify-card-" + method.getId());
        card.getStyleClass().add("method-card");
        card.setPrefWidth(280);
        if (selectedMethod != null && selectedMethod.getId().equals(method.getId())) {
            card.getStyleClass().add("method-card-selected");
        }
        if (!method.getUsage().isBlank()) {
            Label usage = new Label("When to use: " + method.getUsage());
            usage.getStyleClass().add("text-muted");
            usage.setWrapText(true);
            usage.setMaxWidth(260);
            card.getChildren().add(usage);
        }
        // Methods outside the licensed edition stay visible but dimmed and cannot be picked.
        if (catalog.accepts(method)) {
            // Clicking selects the method and jumps straight to Configure, which selectMethod has
            // just enabled.
            card.setOnMouseClicked(e -> {
                selectMethod(method);
                tabs.getSelectionModel().select(configureTab);
            });
        } else {
            card.setOpacity(0.55);
            // The edition named on the lock comes from Edition.fromKey applied to the method's
            // cache key.
            Label lock = new Label("🔒 Requires the " + Edition.fromKey(method.getCacheKey()).getDisplayName()
                    + " edition");
            lock.getStyleClass().add("text-muted");
            card.getChildren().add(lock);
        }
        return card;
    }

    /** The methods this session offers and the licence allows, in catalogue order. */
    List<Classifier> offeredMethods() {
        // Uses the same family order and the same accepts filter as the clickable cards, so the
        // list matches what the user can pick.
        List<Classifier> offered = new ArrayList<>();
        for (ClassifierFamily family : ClassifierFamily.values()) {
            for (Classifier c : catalog.byFamily(family)) {
                if (catalog.accepts(c)) offered.add(c);
            }
        }
        return offered;
    }

    /** Makes {@code method} the step's algorithm and rebuilds the tabs that depend on it. */
    void selectMethod(Classifier method) {
        // Enables Configure, Validate and Train. It then rebuilds the cards to move the highlight,
        // and rebuilds the two tabs that depend on the method.
        selectedMethod = method;
        setAnalysisTabsEnabled(true);
        algorithmBox.getChildren().setAll(buildAlgorithmCards());
        refreshConfigure();
        refreshValidation();
    }

    // ---------------------------------------------------------------------
    // ② Configure (with the complexity scan)
    // ---------------------------------------------------------------------

    private void refreshConfigure() {
        // lastDataset is recorded before the early return, even when no method is selected.
        Dataset dataset = context.getActiveDataset();
        lastDataset = dataset;
        configureBox.getChildren().clear();
        if (selectedMethod == null) return;

        VBox description = card(selectedMethod.getName());
        description.getChildren().add(styledLabel(selectedMethod.getDescription(), "card-subtitle"));
        if (!selectedMethod.getCitation().isBlank()) {
            description.getChildren().add(styledLabel("Prerequisites: " + selectedMethod.getCitation(), "text-muted"));
        }
        if (!selectedMethod.getTags().isEmpty()) {
            description.getChildren().add(
                    styledLabel("Reference: " + String.join("; ", selectedMethod.getTags()), "text-muted"));
        }

        VBox readiness = card("Dataset");
        if (dataset == null) {
            readiness.getChildren().add(styledLabel("No dataset imported yet.", "text-muted"));
        } else {
            // Counts come from the known samples; the rest of the table is unknown. Example: with
            // 50 samples of which 45 carry a known class, the line ends in " · 5 unknown samples
            // to predict". With none unknown, that part is left off.
            Dataset known = knownSamples(dataset);
            int unknown = dataset.sampleCount() - (known != null ? known.sampleCount() : 0);
            readiness.getChildren().add(styledLabel(String.format(Locale.US,
                    "%d samples · %d features · %d classes%s", dataset.sampleCount(), dataset.featureCount(),
                    known != null ? known.classCount() : 0,
                    unknown > 0 ? " · " + unknown + " unknown samples to predict" : ""), "text-muted"));
            String label = context.getDatasetLabel();
            if (label != null && !label.isBlank()) {
                readiness.getChildren().add(styledLabel("Preprocessing: " + label, "text-muted"));
            }
        }

        VBox parameterCard = card("Parameters");
        // The parameter specs are what selectedMethod.run returns for the active dataset, or none
        // without a dataset. The change listener does nothing; values are read from the panel when
        // training or a scan starts.
        List<ParamSpec> parameters = dataset != null ? selectedMethod.run(dataset) : List.of();
        parameterEditor = new ParameterPanel(parameters, (k, v) -> {});
        parameterCard.getChildren().add(parameterEditor.getNode());
        configureBox.getChildren().addAll(description, readiness, parameterCard);

        // optimize returns null for methods without a complexity sweep, and such methods get no
        // scan card.
        ParameterSweep sweep = dataset != null ? selectedMethod.optimize(dataset) : null;
        if (sweep != null) configureBox.getChildren().add(buildComplexityCard(sweep));
    }

    private Node buildComplexityCard(ParameterSweep sweep) {
        VBox box = card("Optimize model complexity");
        box.getChildren().add(styledLabel("Cross-validates every " + sweep.title() + " from " + sweep.min()
                + " to " + sweep.max() + " with the validation strategy of the next tab, then picks one by the "
                + "chosen rule.", "text-muted"));
        ComboBox<ComplexityCriterion> criterion =
                new ComboBox<>(FXCollections.observableArrayList(ComplexityCriterion.values()));
        // ONE_SE_BER is the rule preselected for every scan.
        criterion.setValue(ComplexityCriterion.ONE_SE_BER);
        Button scan = new Button("Run scan");
        scan.setId("classify-scan");
        scan.getStyleClass().add("btn-primary");
        Label message = styledLabel("", "text-muted");
        VBox result = new VBox(10);
        scan.setOnAction(e -> {
            // Data and settings are read at click time: the known samples of the active dataset,
            // the current parameter values with the Preprocess scaling, and the Validate tab's
            // split. Nothing happens without known samples or while another runner task is in
            // flight.
            Dataset data = knownSamples(context.getActiveDataset());
            if (data == null || taskRunner.isRunning()) return;
            Map<String, Object> params = withScaling(selectedMethod, parameterEditor.getValues());
            SplitConfig split = buildSplitConfig();
            // The method is captured, so the task keeps scanning the method it started with even
            // if another card is clicked meanwhile.
            Classifier method = selectedMethod;
            message.setText("Scanning…");
            taskRunner.start("classify-scan", () -> ComplexitySearch.search(method, params, data, split, sweep,
                    progressReporter()), new TaskRunner.TaskListener<ComplexitySearch.SearchResult>() {
                @Override
                public void onBusyChanged(boolean busy) {
                    scan.setDisable(busy);
                }

                @Override
                public void onSuccess(ComplexitySearch.SearchResult search) {
                    // The rule is read when the scan finishes, not when it starts, and it receives
                    // the sample count of the scanned data.
                    OptimumSelector.Selection pick = OptimumSelector.select(search, criterion.getValue(),
                            data.sampleCount());
                    message.setText(pick.message());
                    // The button shows the picked value as the sweep's scale formats it. Clicking
                    // it writes scale().value at the picked index into the parameter panel, so the
                    // next training uses that value.
                    Button use = new Button("Use " + search.title() + " = " + search.scale().format(pick.index()));
                    use.setId("classify-use-optimum");
                    use.getStyleClass().add("btn-primary");
                    use.setOnAction(ev -> parameterEditor.setValue(search.parameter(),
                            search.scale().value(pick.index())));
                    result.getChildren().setAll(complexityChart(search), use);
                }

                @Override
                public void onFailure(Throwable error, boolean outOfMemory) {
                    message.setText("The scan failed: " + errorText(error));
                }
            });
        });
        HBox controls = new HBox(12, new Label("Rule"), criterion, scan);
        controls.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(controls, message, result);
        return box;
    }

    /**
     * Plots one point per scanned value, with the balanced error rate and, where finite, Q²
     * against the same x.
     */
    private Node complexityChart(ComplexitySearch.SearchResult search) {
        NumberAxis x = new NumberAxis();
        x.setLabel(search.title() + search.scale().axisSuffix());
        NumberAxis y = new NumberAxis();
        y.setLabel("Cross-validated value");
        LineChart<Number, Number> chart = new LineChart<>(x, y);
        chart.setTitle("Complexity scan");
        XYChart.Series<Number, Number> ber = new XYChart.Series<>();
        ber.setName("Balanced error rate");
        XYChart.Series<Number, Number> q2 = new XYChart.Series<>();
        q2.setName("Q²");
        for (ComplexitySearch.SearchPoint p : search.points()) {
            ber.getData().add(new XYChart.Data<>(p.components(), p.balancedErrorRate()));
            if (Double.isFinite(p.q2())) q2.getData().add(new XYChart.Data<>(p.components(), p.q2()));
        }
        chart.getData().add(ber);
        // Q² only exists for PLS-DA and OPLS-DA.
        if (!q2.getData().isEmpty()) chart.getData().add(q2);
        chart.setPrefHeight(300);
        return chart;
    }

    // ---------------------------------------------------------------------
    // ③ Validate & Tune (strategy, external set, tuning)
    // ---------------------------------------------------------------------

    private void initValidation() {
        // All validation, external-set and tuning controls are created once here. Every
        // refreshValidation only re-parents them into new cards, so their values persist.
        strategyChoice = new ComboBox<>(FXCollections.observableArrayList(STRATEGIES.keySet()));
        strategyChoice.setValue("Stratified k-fold");
        // Ranges and defaults: folds 2–20 (5), repeats 1–20 (3), Monte-Carlo splits 2–500 (20),
        // test share 5–50% in steps of 5 (20%), seed 0–999999 (42). Each change reruns
        // updateValidationFields through intSpinner's listener.
        foldsSpinner = intSpinner(2, 20, 5, 1);
        repeatsSpinner = intSpinner(1, 20, 3, 1);
        splitsSpinner = intSpinner(2, 500, 20, 1);
        testPercentSpinner = intSpinner(5, 50, 20, 5);
        seedSpinner = intSpinner(0, 999999, 42, 1);
        validationSummary = styledLabel("", "text-muted");
        strategyChoice.valueProperty().addListener((o, a, b) -> updateValidationFields());

        externalToggle = new CheckBox("Hold out an external validation set");
        externalToggle.setId("classify-external");
        // These two mode strings are matched literally in buildExternalSplit and
        // updateValidationFields.
        externalMode = new ComboBox<>(FXCollections.observableArrayList("Random draw", "Marked samples"));
        externalMode.setValue("Random draw");
        externalMode.setId("classify-external-mode");
        externalPercent = intSpinner(5, 50, 20, 5);
        samplePicker = new ListView<>();
        samplePicker.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each cell gets this step so it can look up pickedSamples when it paints a name.
        samplePicker.setCellFactory(lv -> new PickedSampleCell(this));
        samplePicker.setPrefHeight(180);
        pickedLabel = styledLabel("", "text-muted");
        externalToggle.selectedProperty().addListener((o, a, b) -> updateValidationFields());
        externalMode.valueProperty().addListener((o, a, b) -> updateValidationFields());

        // Labels map to tuning ids in preset order. The first preset becomes the default choice.
        for (TuningService.TuningMethod method : TuningService.presets()) {
            tuningKeys.put(method.label(), method.id());
        }
        tuningChoice = new ComboBox<>(FXCollections.observableArrayList(tuningKeys.keySet()));
        tuningChoice.setId("classify-tuning");
        tuningChoice.setValue(tuningChoice.getItems().get(0));
        scorerChoice = new ComboBox<>(FXCollections.observableArrayList(Scorer.values()));
        // BALANCED_ACCURACY is the default objective for any tuning method.
        scorerChoice.setValue(Scorer.BALANCED_ACCURACY);
        trialBudget = intSpinner(5, 500, 30, 5);
        // Grid points (2–8, default 4) apply only to the grid search. The trial budget (5–500,
        // default 30) applies to the other searches.
        gridPoints = intSpinner(2, 8, 4, 1);
        tuningSummary = styledLabel("", "text-muted");
        tuningChoice.valueProperty().addListener((o, a, b) -> updateValidationFields());
    }

    private void refreshValidation() {
        validateBox.getChildren().clear();
        if (selectedMethod == null) return;
        // The picker and the marks work on known samples only, because only those can form an
        // external validation set.
        Dataset dataset = knownSamples(context.getActiveDataset());
        // Marks of samples no longer in the table are dropped with a new dataset.
        List<String> names = dataset != null ? Arrays.asList(dataset.getSampleNames()) : List.of();
        // retainAll keeps the surviving marks in their marking order. Example: marks on "S3" and
        // "S9", with a new table holding only S1 to S5, leave just "S3".
        pickedSamples.retainAll(names);
        samplePicker.getItems().setAll(names);

        VBox strategyCard = card("Validation strategy");
        // Spinners placed in an earlier card move into this one, because a JavaFX node has only
        // one parent.
        strategyCard.getChildren().addAll(
                new HBox(8, strategyChoice, ValidateHelp.createHelpButton(this::window, ValidateHelp.Section.STRATEGY)),
                new FlowPane(12, 8, labeledField("Folds (k)", foldsSpinner), labeledField("Repeats", repeatsSpinner),
                        labeledField("Splits", splitsSpinner), labeledField("Test share (%)", testPercentSpinner),
                        labeledField("Random seed", seedSpinner)),
                validationSummary);

        Button mark = new Button("Mark selected");
        mark.setOnAction(e -> {
            // pickedSamples is a set, so marking a sample twice keeps one entry. refresh repaints
            // the cells so the new marks show at once.
            pickedSamples.addAll(samplePicker.getSelectionModel().getSelectedItems());
            samplePicker.refresh();
            updateValidationFields();
        });
        Button clear = new Button("Clear marks");
        clear.setOnAction(e -> {
            pickedSamples.clear();
            samplePicker.refresh();
            updateValidationFields();
        });
        VBox externalCard = card("External validation set");
        externalCard.getChildren().addAll(
                new HBox(8, externalToggle, ValidateHelp.createHelpButton(this::window, ValidateHelp.Section.EXTERNAL)),
                new HBox(12, externalMode, labeledField("Share (%)", externalPercent)),
                samplePicker, new HBox(8, mark, clear), pickedLabel);

        VBox tuningCard = card("Hyperparameter optimization");
        tuningCard.getChildren().addAll(
                new HBox(8, tuningChoice, ValidateHelp.createHelpButton(this::window, ValidateHelp.Section.TUNING)),
                new FlowPane(12, 8, labeledField("Objective (scorer)", scorerChoice),
                        labeledField("Trial budget", trialBudget), labeledField("Grid points per parameter", gridPoints)),
                tuningSummary);

        validateBox.getChildren().addAll(
                new HBox(8, styledLabel("How the model is validated, tuned and tested.", "card-subtitle"),
                        ValidateHelp.createHelpButton(this::window, ValidateHelp.Section.OVERVIEW)),
                strategyCard, externalCard, tuningCard);
        // Runs after the cards are built, so the parents it shows or hides are the ones now on
        // screen.
        updateValidationFields();
    }

    /** Shows the fields the chosen strategy, external set and tuning use, and their summaries. */
    private void updateValidationFields() {
        // Fields per strategy: the k-fold kinds show folds, only repeated shows repeats, and
        // Monte-Carlo shows splits. Hold-out and Monte-Carlo show the test share, and all but
        // leave-one-out show the seed. Picking Monte-Carlo thus shows splits, test share and seed,
        // and hides folds and repeats.
        String strategy = STRATEGIES.getOrDefault(strategyChoice.getValue(), "stratkfold");
        boolean kfold = strategy.equals("stratkfold") || strategy.equals("kfold") || strategy.equals("repeated");
        setShown(foldsSpinner.getParent(), kfold);
        setShown(repeatsSpinner.getParent(), strategy.equals("repeated"));
        setShown(splitsSpinner.getParent(), strategy.equals("montecarlo"));
        setShown(testPercentSpinner.getParent(), strategy.equals("holdout") || strategy.equals("montecarlo"));
        setShown(seedSpinner.getParent(), !strategy.equals("loo"));
        Dataset dataset = knownSamples(context.getActiveDataset());
        // The summary describes the SplitConfig that training would use, applied to the known
        // samples.
        validationSummary.setText(dataset != null ? describeValidation(buildSplitConfig(), dataset) : "");

        boolean external = externalToggle.isSelected();
        // The share spinner belongs to the random draw; the picker and its label belong to marked
        // samples. With the toggle off, both are hidden and the mode combo is disabled.
        boolean marked = "Marked samples".equals(externalMode.getValue());
        externalMode.setDisable(!external);
        setShown(externalPercent.getParent(), external && !marked);
        setShown(samplePicker, external && marked);
        setShown(pickedLabel, external && marked);
        // Lists every marked name in marking order, e.g. "2 marked: S3, S7".
        pickedLabel.setText(pickedSamples.isEmpty() ? "No samples marked."
                : pickedSamples.size() + " marked: " + String.join(", ", pickedSamples));

        // Manual hides all tuning fields. Grid shows grid points but no budget. Any other method
        // shows the scorer and the trial budget.
        String mode = tuningKeys.getOrDefault(tuningChoice.getValue(), "manual");
        boolean manual = mode.equals("manual");
        setShown(scorerChoice.getParent(), !manual);
        setShown(trialBudget.getParent(), !manual && !mode.equals("grid"));
        setShown(gridPoints.getParent(), mode.equals("grid"));
        tuningSummary.setText(tuningSummaryText(mode, dataset));
    }

    private String tuningSummaryText(String mode, Dataset dataset) {
        // Manual needs neither a method nor data. Every other mode needs both, or the summary
        // stays empty.
        if (mode.equals("manual")) return "The Configure values are used as they are — no search.";
        if (selectedMethod == null || dataset == null) return "";
        // Only the method's tunable parameters are counted, taken from its specs for the dataset.
        List<ParamSpec> tunable = TuningService.tunableParams(selectedMethod.run(dataset));
        String text = ValidateHelp.describeTuningMethod(mode);
        if (mode.equals("grid")) {
            // For a grid, the candidate count is what countCombinations reports for the grid built
            // from the tunable specs and the points per parameter. Other modes report the trial
            // budget instead.
            long combinations = ParameterSampler.countCombinations(
                    ParameterSampler.buildGrid(tunable, gridPoints.getValue()));
            return String.format(Locale.US, "%d parameter(s), ≈ %d candidates. %s", tunable.size(), combinations,
                    text == null ? "" : text);
        }
        return String.format(Locale.US, "%d trials over %d parameter(s). %s", trialBudget.getValue(),
                tunable.size(), text == null ? "" : text);
    }

    /** The validation scheme from the Validate tab's fields. */
    SplitConfig buildSplitConfig() {
        // Example: "Repeated stratified k-fold" with 5 folds, 3 repeats, 20% and seed 42 yields
        // "stratkfold", 5 folds, ratio 0.2, stratified, 3 repeats, 1 split, seed 42. Folds and
        // test ratio are passed even when their fields are hidden. Repeats and splits fall back to
        // 1 outside their own strategies.
        String strategy = STRATEGIES.getOrDefault(strategyChoice.getValue(), "stratkfold");
        boolean repeated = strategy.equals("repeated");
        // Plain k-fold is the only scheme that does not keep the class proportions.
        return new SplitConfig(repeated ? "stratkfold" : strategy, foldsSpinner.getValue(),
                testPercentSpinner.getValue() / 100.0, !strategy.equals("kfold"),
                repeated ? repeatsSpinner.getValue() : 1, strategy.equals("montecarlo") ? splitsSpinner.getValue() : 1,
                seedSpinner.getValue());
    }

    /** The external validation set from the Validate tab, or null when none is held out. */
    private ExternalSplit buildExternalSplit() {
        // Null means no external set, and trainModel then trains and validates on all known
        // samples.
        if (!externalToggle.isSelected()) return null;
        if ("Marked samples".equals(externalMode.getValue())) {
            // Marked mode sends the names in marking order. The random draw uses the share spinner
            // and the same seed as the validation split.
            return ExternalSplit.marked(pickedSamples.toArray(new String[0]));
        }
        return ExternalSplit.random(externalPercent.getValue() / 100.0, true, seedSpinner.getValue());
    }

    /**
     * One line on a validation scheme applied to a dataset, e.g. "Stratified 5-fold cross-validation,
     * seed 42 — 40 samples, 3 classes".
     */
    static String describeValidation(SplitConfig config, Dataset dataset) {
        // Repeats above 1 become a prefix: 5 folds and 3 repeats give "3× repeated stratified
        // 5-fold cross-validation". Test shares print rounded to whole percent, so 0.2 shows as
        // 20%. An unknown strategy id prints as it is.
        String scheme = switch (config.getStrategy()) {
            case "stratkfold" -> (config.getRepeats() > 1 ? config.getRepeats() + "× repeated stratified "
                    : "Stratified ") + config.getFolds() + "-fold cross-validation";
            case "kfold" -> (config.getRepeats() > 1 ? config.getRepeats() + "× repeated " : "")
                    + config.getFolds() + "-fold cross-validation";
            case "loo" -> "Leave-one-out cross-validation";
            case "holdout" -> String.format(Locale.US, "Hold-out split (%.0f%% tested)", config.getTestRatio() * 100);
            case "montecarlo" -> String.format(Locale.US, "Monte-Carlo cross-validation (%d splits, %.0f%% tested)",
                    config.getSplits(), config.getTestRatio() * 100);
            default -> config.getStrategy();
        };
        // Leave-one-out has no randomness, so its seed means nothing.
        String seed = "loo".equals(config.getStrategy()) ? "" : ", seed " + config.getSeed();
        // The counts are those of the dataset passed in: the known samples on the Validate tab,
        // the run's dataset on the results card.
        return scheme + seed + " — " + dataset.sampleCount() + " samples, " + dataset.classCount() + " classes";
    }

    // ---------------------------------------------------------------------
    // ④ Train & Evaluate
    // ---------------------------------------------------------------------

    private void initTrain() {
        VBox trainCard = card("Train & Evaluate");
        trainButton = new Button("▶ Train & Evaluate");
        trainButton.setId("classify-train");
        trainButton.getStyleClass().add("btn-primary");
        trainButton.setOnAction(e -> startTraining());
        cancelButton = new Button("Cancel");
        cancelButton.getStyleClass().add("btn-ghost");
        setShown(cancelButton, false);
        // Cancel only raises the flag. The running task notices it through the progress object's
        // isCancelled, so how soon it stops depends on how often the task checks.
        cancelButton.setOnAction(e -> {
            cancelRequested = true;
            setStatus("Cancelling…");
        });
        progressBar = new ProgressBar();
        progressBar.setPrefWidth(220);
        setShown(progressBar, false);
        statusLabel = styledLabel("Select an algorithm, then train to evaluate its quality.", "text-muted");
        statusLabel.setId("classify-status");
        HBox controls = new HBox(12, trainButton, cancelButton, progressBar);
        controls.setAlignment(Pos.CENTER_LEFT);
        trainCard.getChildren().addAll(controls, statusLabel);
        trainResultsBox = new VBox(16);
        trainBox.getChildren().setAll(trainCard, trainResultsBox);
    }

    /** Trains the selected method with the Configure, Validate and Tune settings. */
    void startTraining() {
        // Without a method there is nothing to train, and the status line says so.
        if (selectedMethod == null) {
            setStatus("Select an algorithm first.");
            return;
        }
        String mode = tuningKeys.getOrDefault(tuningChoice.getValue(), "manual");
        // Manual means no tuning config at all. Otherwise the mode, scorer, trial budget, grid
        // points and validation seed go into one TuningConfig.
        TuningService.TuningConfig tuning = mode.equals("manual") ? null : new TuningService.TuningConfig(mode,
                scorerChoice.getValue(), trialBudget.getValue(), gridPoints.getValue(), seedSpinner.getValue());
        // The Configure values pass through withScaling, so an applied Preprocess scaling replaces
        // the method's own. No note and no completion callback are given.
        trainModel(selectedMethod, withScaling(selectedMethod, parameterEditor.getValues()), buildSplitConfig(),
                buildExternalSplit(), tuning, null, null);
    }

    /** What the background training hands back to the FX thread. */
    private record Outcome(ClassifierModel model, ClassificationResult result, ModelReport report,
                           Map<String, Object> params, Dataset training, TuningResult tuning,
                           PlsFitResult fit, ModelOptions plsOptions, ModelReport plsReport) {}

    /**
     * Trains and evaluates one classifier in the background: the unknown samples and the external
     * set are split off, the parameters tuned when asked, the model cross-validated and, for PLS-DA
     * and OPLS-DA, the PLS fit and its report kept for Interpret and the Report step.
     *
     * @param onDone runs once at the end, whatever the outcome (recipe replay chains through it)
     */
    private void trainModel(Classifier classifier, Map<String, Object> params, SplitConfig split,
                            ExternalSplit external, TuningService.TuningConfig tuning, String note,
                            Runnable onDone) {
        // Every exit below runs done exactly once. This keeps a recipe replay moving even when a
        // recipe is refused.
        Runnable done = onDone != null ? onDone : () -> {};
        // A busy runner refuses the request instead of queuing it.
        if (classifier == null || taskRunner.isRunning()) {
            done.run();
            return;
        }
        Dataset active = context.getActiveDataset();
        String unknownLabel = UnknownSamples.findUnknownLabel(active);
        // The active dataset must form a trainable scenario with its unknown class set aside.
        // Otherwise the status says why, e.g. when all known samples share one class.
        if (active == null || !ClassificationScenario.detect(active, unknownLabel).canTrain()) {
            setStatus(active == null ? "Import a dataset first."
                    : "At least two classes with known samples are needed to train a classifier.");
            done.run();
            return;
        }
        // Unknown samples are removed on the FX thread before the task starts. The task and the
        // run see only known samples.
        Dataset modelling = UnknownSamples.split(active, unknownLabel).known();
        // The wall-clock start is stored on the run. The nano timer measures the duration up to
        // onSuccess, so tuning, cross-validation and the permutation test all count.
        final java.time.LocalTime startTime = java.time.LocalTime.now();
        final long startNanos = System.nanoTime();
        cancelRequested = false;
        // progressReporter also resets cancelRequested. The same instance is passed to tuning,
        // training and the permutation test.
        CancellableProgress progress = progressReporter();
        // The prediction pipeline starts from the imported features, so unknown files are aligned
        // to those names and run through the same preprocessing.
        Dataset base = context.getBaseDataset() != null ? context.getBaseDataset() : active;
        // Feature names and a copy of the preprocessing steps are taken now, on the FX thread.
        // List.copyOf gives the pipeline a list that later changes to the session's transformers
        // cannot alter.
        String[] featureNames = base.getFeatureNames();
        List<de.daltatec.chemlab.preprocessing.Transformer> transformers =
                context.getTransformers() != null ? List.copyOf(context.getTransformers()) : List.of();
        setStatus("Training " + classifier.getName() + "…");
        // The task body runs off the FX thread and works only on the values captured above and on
        // static services.
        taskRunner.start("classify-" + classifier.getId(), () -> {
            Dataset training = modelling;
            ExternalSplit.SplitResult held = null;
            if (external != null) {
                // The external set is drawn from the known samples. Everything afterwards, tuning
                // included, sees only the remaining training part.
                held = external.split(modelling);
                training = held.training();
            }
            Map<String, Object> effective = params;
            TuningResult tuned = null;
            if (tuning != null) {
                // Tuning scores candidates on the training part with the same split the final
                // cross-validation uses.
                tuned = TuningService.tune(tuning, classifier, training, split, params, progress);
                // Tuned values override the Configure values key by key.
                if (!tuned.trials().isEmpty()) {
                    // Tuned values override key by key. Example: with Configure values
                    // components=3 and scaling=UV and a tuned components=5, training uses
                    // components=5 with scaling=UV.
                    effective = new LinkedHashMap<>(params);
                    effective.putAll(tuned.params());
                }
            }
            // The model is fitted once on the whole training part. crossValidate then scores the
            // same method and parameters with the chosen split, and also receives the fitted
            // model.
            ClassifierModel model = classifier.getTrainer().train(training, effective, progress);
            ClassificationResult result = ClassificationEvaluator.crossValidate(classifier, effective, training,
                    split, model);
            double externalAccuracy = Double.NaN;
            // Only with an external set: the fitted model predicts the held rows, and the report
            // is appended to the result. Its accuracy from the confusion matrix feeds the PLS
            // report; otherwise that accuracy stays NaN.
            if (held != null) {
                EvaluationReport report = ClassificationEvaluator.buildPredictionSet(model, held.external(),
                        held.externalRows(), result.getLabels(), classifier.getName());
                result = ClassificationEvaluator.appendMetric(result, report);
                externalAccuracy = ClassificationMetrics.accuracy(report.confusionMatrix());
            }
            // The general quality report uses the training part's sample and class counts and the
            // strategy id.
            ModelReport report = ModelQualityEvaluator.assess(result, training.sampleCount(), training.classCount(),
                    split.getStrategy());
            PlsFitResult fit = null;
            ModelOptions options = null;
            ModelReport plsReport = null;
            // PLS-DA and OPLS-DA also get a PLS engine fit on the variables selectFeatures keeps.
            // Interpret, the method cards and the Report step read this fit.
            if (isPls(classifier)) {
                options = plsOptions(classifier.getId(), effective, split, training);
                fit = PlsDaEngine.evaluateSelected(PlsDaEngine.selectFeatures(training, options), training, options);
                // No permutation test runs unless the parameter asks for at least one permutation.
                int permutations = permutationCount(effective.get("permutation"), options);
                if (permutations > 0) {
                    progress.onProgress(0, permutations, "permutation test…");
                    // The test runs on a copy of the options with the count set, so the options
                    // kept in the outcome stay as they were. The callback checks for cancellation
                    // on each step.
                    MetricsRecord test = PermutationTest.runPermutationTest(training,
                            options.copy().setPermutationCount(permutations), i -> progress.throwIfCancelled());
                    // Only the test's p-value of Q² is stored on the fit.
                    fit.permutationP = test.pQ2();
                }
                // The PLS report also receives the external accuracy, which is NaN when no
                // external set was held out.
                plsReport = ModelReportBuilder.buildReport(fit, options, training, externalAccuracy, split.getStrategy());
            }
            return new Outcome(model, result, report, effective, training, tuned, fit, options, plsReport);
        }, new TaskRunner.TaskListener<Outcome>() {
            @Override
            public void onBusyChanged(boolean busy) {
                // While busy, Train is disabled and the progress bar and Cancel are shown. All
                // three revert when the task ends.
                trainButton.setDisable(busy);
                setShown(progressBar, busy);
                setShown(cancelButton, busy);
            }

            @Override
            public void onSuccess(Outcome outcome) {
                // The run is assembled on the FX thread from the outcome and the values captured
                // before the task. The duration is measured at this point.
                ClassifierRun run = new ClassifierRun(classifier.getId(), classifier.getName(), outcome.params(),
                        split, outcome.training(), outcome.model(), outcome.result(), startTime,
                        java.time.Duration.ofNanos(System.nanoTime() - startNanos));
                run.setExternal(external);
                // A PLS-DA / OPLS-DA run is judged by its PLS report, the one its method cards explain.
                run.setAdvisor(outcome.plsReport() != null ? outcome.plsReport() : outcome.report());
                run.setTuner(outcome.tuning());
                run.setPlsFit(outcome.fit());
                // The pipeline keeps the imported feature names, the copied preprocessing steps
                // and the unknown label together with the model. Predict can then align and
                // preprocess raw samples the same way.
                run.setPipeline(new TrainedPipeline(featureNames, transformers, unknownLabel, outcome.model()));
                if (note != null && !note.isBlank()) run.setNote(note);
                // Only PLS runs update the session's summary, settings and assistant state. Other
                // methods leave them untouched.
                if (outcome.fit() != null) {
                    // The Report step describes the session's PLS model from these.
                    context.setSummary(outcome.fit());
                    context.setSettings(outcome.plsOptions());
                    context.setAssistantState(outcome.plsReport());
                }
                // Adding the run updates the runs bar through its list listener. The Train tab
                // comes to the front to show the results.
                context.getRunModel().add(run);
                setStatus(classifier.getName() + " trained and evaluated.");
                tabs.getSelectionModel().select(trainTab);
                done.run();
            }

            @Override
            public void onFailure(Throwable error, boolean outOfMemory) {
                // An out-of-memory failure gets a fixed hint; any other error shows errorText's
                // message. done still runs, so a replay continues with the next recipe.
                setStatus(outOfMemory ? "Failed — out of memory. Reduce the model size and try again."
                        : classifier.getName() + " could not be trained: " + errorText(error));
                done.run();
            }
        });
    }

    /**
     * Builds the object that background tasks poll and report to. onProgress ignores the done and
     * total counts and forwards only a message, posting it with Platform.runLater because it is
     * called from a worker thread.
     */
    private CancellableProgress progressReporter() {
        // Each task starts uncancelled, so a Cancel pressed during an earlier training does not
        // stop a later scan or learning curve.
        cancelRequested = false;
        return new CancellableProgress() {
            @Override
            public boolean isCancelled() {
                return cancelRequested;
            }

            @Override
            public void onProgress(int done, int total, String message) {
                if (message != null) Platform.runLater(() -> setStatus(message));
            }
        };
    }

    private static boolean isPls(Classifier classifier) {
        // Only the ids "plsda" and "oplsda" count as PLS methods.
        return "plsda".equals(classifier.getId()) || "oplsda".equals(classifier.getId());
    }

    /** The PLS engine's options for a PLS-DA / OPLS-DA run's parameters. */
    private static ModelOptions plsOptions(String classifierId, Map<String, Object> params, SplitConfig split,
                                           Dataset data) {
        // CV folds are clamped between 2 and the sample count: 10 folds with 8 samples become 8,
        // and 5 folds with one sample become 2. setValidate(false) is applied to every option set
        // built here.
        boolean opls = "oplsda".equals(classifierId);
        ModelOptions options = new ModelOptions()
                .setModelType(opls ? ModelType.OPLS_DA : ModelType.PLS_DA)
                .setCvFolds(Math.max(2, Math.min(split.getFolds(), data.sampleCount())))
                .setTestFraction(split.getTestRatio())
                .setRandomSeed(split.getSeed())
                .setValidate(false);
        // Parameters that are missing or not numbers leave the ModelOptions defaults in place.
        if (params.get("components") instanceof Number n) options.setComponents(n.intValue());
        // PLS-DA has no orthogonal part.
        options.setOrthogonalComponents(opls && params.get("orthogonal") instanceof Number n ? n.intValue() : 0);
        if (params.get("vipThreshold") instanceof Number n) options.setVipThreshold(n.doubleValue());
        Object scaling = params.get("scaling");
        // A scaling matches by enum name or by label, so both the name withScaling stores and a
        // display label work. When nothing matches, the default scaling stays.
        for (Scaling s : Scaling.values()) {
            if (scaling != null && (s.name().equals(scaling.toString()) || s.label().equals(scaling.toString()))) {
                options.setScaling(s);
            }
        }
        return options;
    }

    /** Permutations asked for by a run's "permutation" parameter: a count, or on/off with the default count. */
    private static int permutationCount(Object value, ModelOptions options) {
        // A number is a count floored at 0: 100 gives 100, and -5 gives 0. Boolean TRUE takes the
        // options' default count. Anything else, null included, means no test.
        if (value instanceof Number n) return Math.max(0, n.intValue());
        return Boolean.TRUE.equals(value) ? options.getPermutationCount() : 0;
    }

    /**
     * The scaling chosen in Preprocess replaces the method's own scaling parameter, where it has
     * one. Only an applied Preprocess (which sets the selected dataset with the scaling) counts:
     * the session settings otherwise hold the last PLS run's own choice.
     */
    private Map<String, Object> withScaling(Classifier classifier, Map<String, Object> params) {
        // The caller's map is copied, never changed, and its insertion order is kept.
        Map<String, Object> result = new LinkedHashMap<>(params);
        Dataset dataset = context.getActiveDataset();
        // Only methods whose specs for the active dataset include a "scaling" parameter are
        // affected. For others, the copy comes back unchanged.
        boolean declares = dataset != null && classifier.run(dataset).stream()
                .anyMatch(spec -> "scaling".equals(spec.getName()));
        if (declares && context.selectedDatasetProperty().get() != null && context.getSettings() != null
                && context.getSettings().getScaling() != null) {
            // Stored as the enum name, which plsOptions matches when it reads the parameter back.
            result.put("scaling", context.getSettings().getScaling().name());
        }
        return result;
    }

    // ---------------------------------------------------------------------
    // Run selection and the dashboard
    // ---------------------------------------------------------------------

    private void selectRun(ClassifierRun run) {
        // A newly trained or picked run predicts again in place of a loaded model.
        loadedModel = null;
        // Interpret and Export become available. The Predict tab is not affected by this flag.
        setRunTabsEnabled(true);
        // Clearing the three markers makes each lazy tab rebuild for this run the next time it is
        // in view. The Train results are built right away.
        interpretedRun = null;
        predictedRun = null;
        exportedRun = null;
        showRunResults(run);
        refreshTabsForRun();
    }

    /** Builds the run-dependent tab in view once per selected run. */
    private void refreshTabsForRun() {
        // Runs on every tab switch and after every run selection. It builds only the tab currently
        // shown, and only if that tab was last built for another run.
        ClassifierRun run = context.getRunModel().getSelectedRun();
        if (run == null || tabs == null) return;
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        if (selected == interpretTab && interpretedRun != run) {
            interpretedRun = run;
            showInterpretation(run);
        } else if (selected == predictTab && predictedRun != run) {
            predictedRun = run;
            // The Predict panel reads the selected run itself, so it takes no argument.
            showPredictPanel();
        } else if (selected == exportTab && exportedRun != run) {
            exportedRun = run;
            showExport(run);
        }
    }

    /**
     * Disables Interpret and Export, but Predict stays usable so a loaded model can still predict.
     * initPredict replaces the result box, dropping predictions shown earlier.
     */
    private void clearRunViews() {
        setRunTabsEnabled(false);
        interpretedRun = null;
        predictedRun = null;
        exportedRun = null;
        trainResultsBox.getChildren().clear();
        interpretBox.getChildren().clear();
        exportBox.getChildren().clear();
        initPredict();
    }

    /**
     * Results need both the cross-validation result and the advisor report. Without either, the
     * Train tab stays empty below its controls.
     */
    private void showRunResults(ClassifierRun run) {
        trainResultsBox.getChildren().clear();
        ClassificationResult result = run.getResult();
        ModelReport report = run.getAdvisor();
        if (result == null || report == null) return;

        Label headline = new Label(TrafficLightChips.symbol(report.overallLight) + "  "
                + (report.headline != null ? report.headline : "Model Quality"));
        headline.getStyleClass().add("card-title");
        VBox banner = new VBox(6, headline, styledLabel(report.summary != null ? report.summary : "", "text-muted"));
        // Only a GREEN overall light gets the good banner; any other light gets the info style.
        banner.getStyleClass().add(report.overallLight == TrafficLight.GREEN ? "banner-good" : "banner-info");

        Gauge gauge = new Gauge();
        gauge.setValue(report.score, report.grade);
        VBox gaugeCard = card("Quality index");
        // The subtitle names the validation scheme applied to the run's dataset. When an external
        // set was held out, its description follows.
        gaugeCard.getChildren().addAll(styledLabel(describeValidation(run.getValidation(), run.getDataset())
                + (run.getExternal() != null ? " · external set: " + run.getExternal().describe() : ""),
                "card-subtitle"), gauge);
        gaugeCard.setMaxWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        FlowPane metrics = new FlowPane(12, 12);
        // One metric card per check in the report, in the report's order.
        for (CheckResult check : report.metrics) {
            metrics.getChildren().add(new MetricCard(check.title(), check.value(), check.light()));
        }
        trainResultsBox.getChildren().addAll(banner, gaugeCard, metrics);

        // Each result part is optional and looked up by type, so a part the result lacks adds no
        // card. The learning curve card is always added last.
        ConfusionTable confusion = result.findResult(ConfusionTable.class);
        if (confusion != null) {
            VBox box = card("Confusion matrix (rows: actual, columns: predicted)");
            box.getChildren().add(confusionTable(confusion));
            trainResultsBox.getChildren().add(box);
        }
        FeatureRanking perClass = result.findResult(FeatureRanking.class);
        if (perClass != null) {
            VBox box = card("Per class");
            box.getChildren().add(perClassTable(perClass));
            trainResultsBox.getChildren().add(box);
        }
        ValidationOutcome outcome = result.findResult(ValidationOutcome.class);
        if (outcome != null) {
            VBox box = card("Cross-validated predictions — " + outcome.errorCount() + " of " + outcome.sampleCount()
                    + " wrong");
            box.getChildren().add(outcomeTable(outcome, run.getDataset()));
            trainResultsBox.getChildren().add(box);
        }
        EvaluationReport externalReport = result.findResult(EvaluationReport.class);
        if (externalReport != null) {
            VBox box = card("External validation set — " + externalReport.errorCount() + " of "
                    + externalReport.sampleCount() + " wrong");
            box.getChildren().add(externalTable(externalReport));
            trainResultsBox.getChildren().add(box);
        }
        if (run.getTuner() != null) {
            trainResultsBox.getChildren().add(searchTrace(run.getTuner()));
        }
        if (run.getPlsFit() != null) {
            trainResultsBox.getChildren().add(methodCards(run));
        }
        trainResultsBox.getChildren().add(learningCurveCard(run));
    }

    /**
     * Row r is actual class r, and column c is predicted class c. Example: with classes A and B
     * and 8 of 10 A samples right, the first row reads A, 8, 2.
     */
    private TableView<String[]> confusionTable(ConfusionTable confusion) {
        List<String> classes = confusion.classNames();
        List<String> header = new ArrayList<>();
        header.add("Actual \\ Predicted");
        header.addAll(classes);
        TableView<String[]> table = stringTable(header);
        table.setId("classify-confusion");
        for (int r = 0; r < classes.size(); r++) {
            String[] row = new String[classes.size() + 1];
            row[0] = classes.get(r);
            for (int c = 0; c < classes.size(); c++) row[c + 1] = Integer.toString(confusion.matrix()[r][c]);
            table.getItems().add(row);
        }
        return table;
    }

    private TableView<String[]> perClassTable(FeatureRanking ranking) {
        // ClassificationMetrics.perClassReport stores recall, specificity, precision, F1 and support
        // in the ranking's columns.
        TableView<String[]> table = stringTable(List.of("Class"));
        // Columns 1 to 4 are parsed as numbers. Support, in column 5, stays text because it comes
        // from the integer rank array.
        String[] titles = {"Recall", "Specificity", "Precision", "F1"};
        for (int i = 0; i < titles.length; i++) table.getColumns().add(numberColumn(titles[i], i + 1));
        table.getColumns().add(textColumn("Support", 5));
        for (int c = 0; c < ranking.featureNames().size(); c++) {
            table.getItems().add(new String[]{ranking.featureNames().get(c), Double.toString(ranking.importances()[c]),
                    Double.toString(ranking.stdDevs()[c]), Double.toString(ranking.lowerBound()[c]),
                    Double.toString(ranking.upperBound()[c]), Integer.toString(ranking.rank()[c])});
        }
        return table;
    }

    /**
     * Fold ids are stored from 0 and shown from 1. sampleIndices map each prediction back to its
     * row in the run's dataset.
     */
    private TableView<String[]> outcomeTable(ValidationOutcome outcome, Dataset dataset) {
        TableView<String[]> table = stringTable(List.of("Sample", "Fold", "Actual", "Predicted"));
        TableColumn<String[], String> correct = textColumn("Correct", 4);
        correct.setCellFactory(c -> new OutcomeCorrectCell(this));
        table.getColumns().add(correct);
        table.getColumns().add(numberColumn("Probability", 5));
        String[] names = dataset.getSampleNames();
        List<String> classes = outcome.classNames();
        for (int i = 0; i < outcome.sampleCount(); i++) {
            int actual = outcome.actualLabels()[i];
            int predicted = outcome.predictedLabels()[i];
            double[] proba = outcome.probabilities()[i];
            // The probability shown belongs to the predicted class; it is NaN when the predicted
            // index falls outside the probability row. Correct compares the two label indices.
            table.getItems().add(new String[]{names[outcome.sampleIndices()[i]],
                    Integer.toString(outcome.foldIds()[i] + 1), className(classes, actual),
                    className(classes, predicted), actual == predicted ? "Yes" : "No",
                    predicted >= 0 && predicted < proba.length ? Double.toString(proba[predicted]) : "NaN"});
        }
        return table;
    }

    /**
     * An actual label below 0 leaves the Correct cell empty instead of Yes or No, and className
     * shows a dash for it.
     */
    private TableView<String[]> externalTable(EvaluationReport report) {
        TableView<String[]> table = stringTable(List.of("Sample", "Actual", "Predicted"));
        TableColumn<String[], String> correct = textColumn("Correct", 3);
        correct.setCellFactory(c -> new ExternalCorrectCell(this));
        table.getColumns().add(correct);
        table.getColumns().add(numberColumn("Probability", 4));
        List<String> classes = Arrays.asList(report.classNames());
        for (int i = 0; i < report.sampleCount(); i++) {
            int actual = report.actualLabels()[i];
            int predicted = report.predictedLabels()[i];
            table.getItems().add(new String[]{report.sampleNames().get(i), className(classes, actual),
                    className(classes, predicted), actual < 0 ? null : actual == predicted ? "Yes" : "No",
                    Double.toString(report.probabilities()[i][predicted])});
        }
        return table;
    }

    /** The search trace: every tuning trial with its parameters and score. */
    private Node searchTrace(TuningResult tuning) {
        // The title counts the trials and shows the best score to three decimals. The table
        // numbers trials from 1.
        VBox box = card(String.format(Locale.US, "Search trace — %d trials, best %.3f", tuning.trials().size(),
                tuning.bestScore()));
        TableView<String[]> table = stringTable(List.of("Trial"));
        table.setId("classify-search-trace");
        table.getColumns().add(numberColumn("Score", 1));
        TableColumn<String[], String> params = textColumn("Parameters", 2);
        params.setCellFactory(c -> new TooltipTextCell(this));
        table.getColumns().add(params);
        for (TuningResult.Trial trial : tuning.trials()) {
            // A failed candidate scores -infinity, which the number cell shows as such.
            table.getItems().add(new String[]{Integer.toString(trial.index() + 1), Double.toString(trial.score()),
                    trial.params().toString()});
        }
        box.getChildren().add(table);
        return box;
    }

    /** The glossary cards that explain the PLS-DA / OPLS-DA figures of this run. */
    private Node methodCards(ClassifierRun run) {
        VBox box = card("What the figures mean");
        // Balanced accuracy is read from ClassWeights under the key "Balanced Accuracy", or NaN
        // when absent. External accuracy comes from the external report's confusion matrix, or NaN
        // without one.
        ClassWeights weights = run.getResult().findResult(ClassWeights.class);
        double balanced = weights != null && weights.weights().get("Balanced Accuracy") != null
                ? weights.weights().get("Balanced Accuracy") : Double.NaN;
        EvaluationReport external = run.getResult().findResult(EvaluationReport.class);
        List<ValidationCards.Section> sections = ValidationCards.buildMethodCards(run.getPlsFit(),
                run.getAdvisor(),
                "oplsda".equals(run.getClassifierId()), balanced, run.getDataset().sampleCount(),
                run.getValidation().getFolds(), external != null ? ClassificationMetrics.accuracy(external.confusionMatrix()) : Double.NaN,
                run.getValidation().getStrategy());
        // Each section becomes a label and a table. The Meaning cell joins meaning and detail on
        // two lines and is shown through TooltipTextCell.
        for (ValidationCards.Section section : sections) {
            TableView<String[]> table = stringTable(List.of("Figure", "Summary"));
            TableColumn<String[], String> meaning = textColumn("Meaning", 2);
            meaning.setCellFactory(c -> new TooltipTextCell(this));
            table.getColumns().add(meaning);
            for (ValidationCards.Card c : section.cards()) {
                table.getItems().add(new String[]{c.title(), c.summary(), c.meaning() + "\n" + c.detail()});
            }
            box.getChildren().addAll(styledLabel(section.title(), "field-label"), table);
        }
        return box;
    }

    private Node learningCurveCard(ClassifierRun run) {
        VBox box = card("Learning curve");
        VBox plot = new VBox();
        Button compute = new Button("Compute learning curve");
        // The curve uses the run's own method, parameters, dataset, split and seed, not the
        // current tab settings, so it describes the selected run.
        compute.setOnAction(e -> {
            Classifier classifier = catalog.find(run.getClassifierId());
            // If the method is no longer in the catalogue, or the runner is busy, the click does
            // nothing.
            if (classifier == null || taskRunner.isRunning()) return;
            taskRunner.start("classify-learning-curve", () -> LearningCurve.learningCurve(classifier,
                    run.getParams(), run.getDataset(), run.getValidation(), 6, run.getValidation().getSeed(),
                    progressReporter()), new TaskRunner.TaskListener<LearningCurve.CurveResult>() {
                @Override
                public void onBusyChanged(boolean busy) {
                    compute.setDisable(busy);
                }

                @Override
                public void onSuccess(LearningCurve.CurveResult curve) {
                    NumberAxis x = new NumberAxis();
                    x.setLabel("Training samples");
                    NumberAxis y = new NumberAxis();
                    y.setLabel("Balanced accuracy");
                    LineChart<Number, Number> chart = new LineChart<>(x, y);
                    // The same sample counts serve as x for both series. curveSeries drops points
                    // whose score is not finite.
                    chart.getData().add(curveSeries("Training", curve.getSampleCounts(), curve.getTrainingScores()));
                    chart.getData().add(curveSeries("Validation", curve.getSampleCounts(),
                            curve.getValidationScores()));
                    chart.setPrefHeight(300);
                    plot.getChildren().setAll(chart);
                }

                @Override
                public void onFailure(Throwable error, boolean outOfMemory) {
                    setStatus("The learning curve failed: " + errorText(error));
                }
            });
        });
        box.getChildren().addAll(compute, plot);
        return box;
    }

    private static XYChart.Series<Number, Number> curveSeries(String name, int[] x, double[] y) {
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        series.setName(name);
        // x and y are read pairwise up to the length of x.
        for (int i = 0; i < x.length; i++) {
            // Points that were not computed (cancelled or failed) are NaN and left out.
            if (Double.isFinite(y[i])) series.getData().add(new XYChart.Data<>(x[i], y[i]));
        }
        return series;
    }

    // ---------------------------------------------------------------------
    // ⑤ Interpret
    // ---------------------------------------------------------------------

    private void showInterpretation(ClassifierRun run) {
        interpretBox.getChildren().clear();
        Dataset dataset = run.getDataset();
        String[] features = dataset.getFeatureNames();
        PlsFitResult fit = run.getPlsFit();
        // VIP comes from the PLS fit when it has one value per feature. Otherwise it comes from a
        // LatentModel's vip under the same rule; failing both, the VIP card is left out.
        double[] vip = fit != null && fit.vip != null && fit.vip.length == features.length ? fit.vip
                : run.getModel() instanceof de.daltatec.chemlab.classify.LatentModel lm && lm.vip() != null
                && lm.vip().length == features.length ? lm.vip() : null;

        interpretBox.getChildren().add(new HBox(8, styledLabel("Which variables drive the separation.",
                "card-subtitle"), InterpretHelp.createHelpButton(this::window, InterpretHelp.Section.OVERVIEW)));
        if (vip != null) {
            // Features are ranked by VIP with NaN last, and at most the top 20 are drawn.
            Integer[] order = rankDescending(vip);
            int shown = Math.min(20, order.length);
            VBox vipCard = card("VIP (all classes)");
            vipCard.setId("classify-vip");
            vipCard.getChildren().add(InterpretHelp.createHelpButton(this::window, InterpretHelp.Section.VIP));
            vipCard.getChildren().add(barChart("VIP", features, vip, order, shown));
            vipCard.getChildren().add(classMeanStrip(dataset, order, shown));
            // Re-modelling is offered only for runs with a PLS fit whose parameters include
            // vipThreshold.
            if (fit != null && hasParam(run, "vipThreshold")) {
                vipCard.getChildren().add(remodelControls(run));
            }
            interpretBox.getChildren().add(vipCard);
        }
        // The S-plot needs two classes to pick from, and per-class VIP needs at least three; both
        // need a PLS fit. Permutation importance and partial dependence are added for every run.
        if (fit != null && dataset.classCount() >= 2) {
            interpretBox.getChildren().add(pairwiseCard(run));
        }
        if (fit != null && dataset.classCount() >= 3) {
            interpretBox.getChildren().add(perClassVipCard(run));
        }
        interpretBox.getChildren().addAll(permutationImportanceCard(run), partialDependenceCard(run));
    }

    private Node barChart(String title, String[] names, double[] values, Integer[] order, int shown) {
        NumberAxis x = new NumberAxis();
        x.setLabel(title);
        CategoryAxis y = new CategoryAxis();
        BarChart<Number, String> chart = new BarChart<>(x, y);
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        XYChart.Series<Number, String> series = new XYChart.Series<>();
        // Highest on top: the category axis lists from the bottom up.
        for (int i = shown - 1; i >= 0; i--) {
            // Example: with shown = 3 and order = [7, 2, 5], the bars go in as 5, 2, 7, so feature
            // 7, the highest, ends up on top.
            series.getData().add(new XYChart.Data<>(values[order[i]], names[order[i]]));
        }
        chart.getData().add(series);
        // 22 pixels per bar plus 60, but at least 240: 20 bars give 500, and 5 bars give 240.
        chart.setPrefHeight(Math.max(240, 22 * shown + 60));
        return chart;
    }

    /** The top VIP variables with each class's mean beside them. */
    private Node classMeanStrip(Dataset dataset, Integer[] order, int shown) {
        // The top variables are taken in reverse rank, lowest first, as in barChart, so both
        // charts list them in the same order.
        int[] cols = new int[shown];
        String[] names = new String[shown];
        for (int i = 0; i < shown; i++) {
            cols[i] = order[shown - 1 - i];
            names[i] = dataset.getFeatureNames()[cols[i]];
        }
        List<String> groups = dataset.distinctLabels();
        // stats[0] maps each variable name to one mean per class, in the order of groups. stats[1]
        // is handed on with it to ClassMeanStrip.create.
        Map<String, double[]>[] stats = ClassMeanStrip.computeStats(dataset, groups, cols, names);
        NumberAxis x = new NumberAxis();
        x.setLabel("Mean");
        CategoryAxis y = new CategoryAxis();
        BarChart<Number, String> chart = new BarChart<>(x, y);
        chart.setTitle("Class means of the top variables");
        chart.setAnimated(false);
        for (int g = 0; g < groups.size(); g++) {
            XYChart.Series<Number, String> series = new XYChart.Series<>();
            series.setName(groups.get(g));
            for (String name : names) series.getData().add(new XYChart.Data<>(stats[0].get(name)[g], name));
            chart.getData().add(series);
        }
        // Height grows with the number of bars per variable. Example: 20 variables and 4 classes
        // give 22·20·2+60 = 940 pixels.
        chart.setPrefHeight(Math.max(240, 22 * shown * Math.max(1, groups.size() / 2) + 60));
        return ClassMeanStrip.create(chart, groups, Arrays.asList(names), stats[0], stats[1], "class mean",
                plotContext.getStyle());
    }

    /** Re-trains the run's method keeping only the variables above a VIP threshold. */
    private Node remodelControls(ClassifierRun run) {
        // The threshold runs from 0.1 to 3.0 in steps of 0.1, starting at 1.0. The spinner is
        // editable, so other values in that range can be typed.
        Spinner<Double> threshold = new Spinner<>(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, 3.0, 1.0, 0.1));
        threshold.setEditable(true);
        threshold.setPrefWidth(100);
        Button remodel = new Button("Re-model with VIP >");
        remodel.setOnAction(e -> {
            Classifier classifier = catalog.find(run.getClassifierId());
            if (classifier == null) return;
            // The run's parameters are copied with only vipThreshold replaced. Validation and
            // external set are the run's, no tuning runs, and the note names the threshold, e.g.
            // "VIP > 1.5". The result is a new run; this one is not changed.
            Map<String, Object> params = new LinkedHashMap<>(run.getParams());
            params.put("vipThreshold", threshold.getValue());
            trainModel(classifier, params, run.getValidation(), run.getExternal(), null,
                    "VIP > " + formatNumber(threshold.getValue()), null);
        });
        HBox row = new HBox(8, remodel, threshold);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static boolean hasParam(ClassifierRun run, String name) {
        return run.getParams().containsKey(name);
    }

    /** The S-plot of one class pair, fitted in the background by PairFitTask. */
    private Node pairwiseCard(ClassifierRun run) {
        VBox box = card("Pairwise S-plot");
        // Both combos start on the first two classes. showInterpretation adds this card only with
        // at least two classes, so get(1) exists.
        List<String> classes = run.getDataset().distinctLabels();
        ComboBox<String> classA = new ComboBox<>(FXCollections.observableArrayList(classes));
        ComboBox<String> classB = new ComboBox<>(FXCollections.observableArrayList(classes));
        classA.setValue(classes.get(0));
        classB.setValue(classes.get(1));
        Button fit = new Button("Fit pair");
        fit.setId("classify-fit-pair");
        ProgressBar bar = new ProgressBar();
        // Only hidden, not unmanaged: PairFitTask shows and hides it by its visibility alone.
        bar.setVisible(false);
        Label status = styledLabel("", "text-muted");
        status.setId("classify-pair-status");
        VBox plotBox = new VBox();
        // The shared holders let the newest request own the progress bar and label.
        int[] pending = {0};
        // pending counts requests: each click raises it and passes its own number to PairFitTask
        // with the shared array. started records that a fit has begun.
        boolean[] started = {false};
        fit.setOnAction(e -> {
            String a = classA.getValue();
            String b = classB.getValue();
            // A missing or identical pair is refused before anything is computed or cached.
            if (a == null || b == null || a.equals(b)) {
                status.setText("Choose two different classes.");
                return;
            }
            // The fit's keptFeatures holds the variables a VIP selection kept (null: all of them).
            // PLS-DA with A components predicts as OPLS-DA with one predictive and A - 1 orthogonal
            // components; OPLS-DA keeps its own orthogonal count.
            PlsFitResult plsFit = run.getPlsFit();
            // Example: PLS-DA with 3 predictive components uses 2 orthogonal ones. OPLS-DA with 2
            // orthogonal components keeps 2.
            int orthogonal = "oplsda".equals(run.getClassifierId()) ? plsFit.orthogonalComponents
                    : Math.max(0, plsFit.predictiveComponents - 1);
            // The key ties a fit to run, ordered pair and orthogonal count. For run id U, A vs B
            // with 2 orthogonal components is "U|A|B|2"; B vs A is cached separately.
            String key = run.getUniqueId() + "|" + a + "|" + b + "|" + orthogonal;
            PairwiseDa.PairResult cached = pairwiseFits.get(key);
            // A cached fit is drawn at once without a thread, and the progress bar and status stay
            // as they are.
            if (cached != null) {
                plotBox.getChildren().setAll(sPlot(cached, run.getDataset().getFeatureNames()));
                return;
            }
            pending[0]++;
            started[0] = true;
            bar.setVisible(true);
            status.setText("Fitting " + a + " vs " + b + "…");
            // The run's own scaling, not whatever the session holds now.
            ModelOptions options = plsOptions(run.getClassifierId(), run.getParams(), run.getValidation(),
                    run.getDataset());
            java.util.function.BiConsumer<String[], PairwiseDa.PairResult> show = (pair, result) ->
                    plotBox.getChildren().setAll(sPlot(result, run.getDataset().getFeatureNames()));
            // The fit runs on its own thread through startThread, not through the TaskRunner, so
            // its start is not blocked by a training in progress.
            startThread("classify-pair", new PairFitTask(this, run, a, b, options, orthogonal,
                    plsFit.keptFeatures, key, pending[0], pending, started, bar, status, show));
        });
        HBox controls = new HBox(8, classA, new Label("vs"), classB, fit, bar,
                InterpretHelp.createHelpButton(this::window, InterpretHelp.Section.SPLOT));
        controls.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(controls, status, plotBox);
        return box;
    }

    /**
     * Plots p(corr) against covariance, one point per variable. Variables with a non-finite value
     * in either are left out.
     */
    private Node sPlot(PairwiseDa.PairResult pair, String[] features) {
        NumberAxis x = new NumberAxis();
        x.setLabel("p[1] (covariance)");
        NumberAxis y = new NumberAxis();
        y.setLabel("p(corr)[1]");
        ScatterChart<Number, Number> chart = new ScatterChart<>(x, y);
        chart.setTitle(pair.classA() + " vs " + pair.classB() + String.format(Locale.US, " — Q² %.3f", pair.q2()));
        chart.setLegendVisible(false);
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        for (int j = 0; j < features.length; j++) {
            double px = pair.pCov()[j];
            double py = pair.pCorr()[j];
            if (!Double.isFinite(px) || !Double.isFinite(py)) continue;
            XYChart.Data<Number, Number> point = new XYChart.Data<>(px, py);
            series.getData().add(point);
        }
        chart.getData().add(series);
        // The second pass applies the same filter, so k walks the series in step with the
        // variables that were kept. A point without a node gets no tooltip.
        for (int j = 0, k = 0; j < features.length; j++) {
            if (!Double.isFinite(pair.pCov()[j]) || !Double.isFinite(pair.pCorr()[j])) continue;
            Node node = series.getData().get(k++).getNode();
            if (node != null) Tooltip.install(node, new Tooltip(features[j]));
        }
        chart.setPrefHeight(360);
        return chart;
    }

    private Node perClassVipCard(ClassifierRun run) {
        VBox box = card("Per-class VIP (one class against the rest)");
        VBox result = new VBox();
        Button compute = new Button("Compute per-class VIP");
        compute.setOnAction(e -> {
            // Fit and options are taken from the run at click time, on the FX thread; the task
            // only reads them.
            PlsFitResult fit = run.getPlsFit();
            boolean opls = "oplsda".equals(run.getClassifierId());
            // The run's own scaling, not whatever the session holds now.
            ModelOptions options = plsOptions(run.getClassifierId(), run.getParams(), run.getValidation(),
                    run.getDataset());
            Task<PairwiseDa.OneVsRestResult> task = new Task<>() {
                @Override
                protected PairwiseDa.OneVsRestResult call() {
                    // call runs on the worker thread. javafx.concurrent.Task runs succeeded and
                    // failed on the FX thread, so they may touch the scene.
                    return PairwiseDa.analyzeOneVsRest(run.getDataset(), options, opls, fit.predictiveComponents,
                            fit.orthogonalComponents, fit.keptFeatures);
                }

                @Override
                protected void succeeded() {
                    String[] features = run.getDataset().getFeatureNames();
                    // header holds Variable followed by one class name per result, in the result's
                    // class order. It sizes the rows and titles the number columns.
                    List<String> header = new ArrayList<>(List.of("Variable"));
                    getValue().classes().forEach(c -> header.add(c.className()));
                    TableView<String[]> table = stringTable(List.of("Variable"));
                    for (int c = 0; c < getValue().classes().size(); c++) {
                        table.getColumns().add(numberColumn(header.get(c + 1), c + 1));
                    }
                    for (int j = 0; j < features.length; j++) {
                        String[] row = new String[header.size()];
                        row[0] = features[j];
                        for (int c = 0; c < getValue().classes().size(); c++) {
                            // A class without importances gets NaN in every row, which the number
                            // column parses as a number.
                            double[] importance = getValue().classes().get(c).importance();
                            row[c + 1] = importance == null ? "NaN" : Double.toString(importance[j]);
                        }
                        table.getItems().add(row);
                    }
                    result.getChildren().setAll(table);
                }

                @Override
                protected void failed() {
                    setStatus("Per-class VIP failed: " + errorText(getException()));
                }
            };
            // Started on its own thread, outside the TaskRunner's busy check.
            startThread("classify-per-class", task);
        });
        box.getChildren().addAll(new HBox(8, compute,
                InterpretHelp.createHelpButton(this::window, InterpretHelp.Section.PER_CLASS)), result);
        return box;
    }

    private Node permutationImportanceCard(ClassifierRun run) {
        VBox box = card("Permutation importance");
        VBox result = new VBox(6);
        Button compute = new Button("Compute permutation importance");
        compute.setOnAction(e -> {
            Task<PermutationImportance.PermutationResult> task = new Task<>() {
                @Override
                protected PermutationImportance.PermutationResult call() {
                    // Uses the run's model, dataset and seed. CancellableProgress.NONE is passed,
                    // so the Cancel button does not reach this computation.
                    return PermutationImportance.compute(run.getModel(), run.getDataset(), 5,
                            run.getValidation().getSeed(), CancellableProgress.NONE);
                }

                @Override
                protected void succeeded() {
                    PermutationImportance.PermutationResult r = getValue();
                    // The chart shows at most 15 variables, the most important on top. The caption
                    // gives the baseline balanced accuracy.
                    Integer[] order = rankDescending(r.importances());
                    result.getChildren().setAll(styledLabel(String.format(Locale.US,
                            "Drop in balanced accuracy when a variable is shuffled (baseline %.3f).", r.baseline()),
                            "text-muted"), barChart("Importance", r.featureNames(), r.importances(), order,
                            Math.min(15, order.length)));
                }

                @Override
                protected void failed() {
                    setStatus("Permutation importance failed: " + errorText(getException()));
                }
            };
            startThread("classify-permutation-importance", task);
        });
        box.getChildren().addAll(compute, result);
        return box;
    }

    private Node partialDependenceCard(ClassifierRun run) {
        VBox box = card("Partial dependence");
        String[] features = run.getDataset().getFeatureNames();
        ComboBox<String> feature = new ComboBox<>(FXCollections.observableArrayList(features));
        // The first feature is preselected, so this card expects at least one feature.
        feature.setValue(features[0]);
        VBox plot = new VBox();
        Button show = new Button("Show");
        // Computed directly on the FX thread when Show is clicked, unlike the other interpret
        // computations.
        show.setOnAction(e -> {
            // An empty selection gives index -1, which is clamped to the first feature.
            int index = feature.getSelectionModel().getSelectedIndex();
            PartialDependence.PartialDependenceCurve curve = PartialDependence.compute(run.getModel(),
                    run.getDataset(), Math.max(0, index), 20);
            NumberAxis x = new NumberAxis();
            x.setLabel(curve.featureName());
            NumberAxis y = new NumberAxis();
            y.setLabel("Mean class probability");
            LineChart<Number, Number> chart = new LineChart<>(x, y);
            List<String> classes = run.getModel().classNames();
            for (int c = 0; c < classes.size(); c++) {
                XYChart.Series<Number, Number> series = new XYChart.Series<>();
                series.setName(classes.get(c));
                // averages is indexed by grid point, then by class in the model's class order.
                // Each class becomes one series over the grid.
                for (int g = 0; g < curve.gridValues().length; g++) {
                    series.getData().add(new XYChart.Data<>(curve.gridValues()[g], curve.averages()[g][c]));
                }
                chart.getData().add(series);
            }
            chart.setPrefHeight(300);
            plot.getChildren().setAll(chart);
        });
        HBox controls = new HBox(8, feature, show);
        controls.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(controls, plot);
        return box;
    }

    // ---------------------------------------------------------------------
    // ⑥ Predict
    // ---------------------------------------------------------------------

    private void initPredict() {
        // A fresh result box drops any predictions shown before, and the panel is rebuilt around
        // it.
        predictResultBox = new VBox(12);
        showPredictPanel();
    }

    /** The unknown samples of the data: those the session split off, else the base table's unknown class. */
    Dataset unknownSamples() {
        // Unknown samples the session split off take priority. Otherwise they are the unknown
        // class found in the base table.
        if (context.getUnknownDataset() != null) return context.getUnknownDataset();
        Dataset base = context.getBaseDataset();
        return UnknownSamples.split(base, UnknownSamples.findUnknownLabel(base)).unknown();
    }

    private void showPredictPanel() {
        predictBox.getChildren().clear();
        VBox box = card("Predict unknown samples");
        ClassifierRun run = context.getRunModel().getSelectedRun();
        Dataset unknown = unknownSamples();
        Dataset base = context.getBaseDataset();
        // VOCal's session has split the unknown samples off already; elsewhere they are a class of
        // the imported table.
        boolean canPredict = context.getUnknownDataset() != null
                || ClassificationScenario.detect(base, UnknownSamples.findUnknownLabel(base)).canPredict();
        // A loaded model takes precedence over the selected run, as in activePipeline. Null means
        // nothing can predict yet.
        String model = loadedModel != null ? "the loaded model " + loadedModel.classifierName()
                : run != null ? run.label() : null;
        box.getChildren().add(styledLabel(model == null ? "Train a model or load a saved one to predict samples."
                : "Predicting with " + model + ".", "text-muted"));
        Button predict = new Button("Predict the unknown samples");
        predict.setId("classify-predict");
        predict.getStyleClass().add("btn-primary");
        // Predicting the data's unknowns needs a model, a scenario that allows prediction and an
        // unknown set. Loading a CSV needs only a model.
        predict.setDisable(model == null || !canPredict || unknown == null);
        predict.setOnAction(e -> predict(unknown, "unknown samples"));
        Button loadCsv = new Button("Load unknown samples (CSV)…");
        loadCsv.setDisable(model == null);
        loadCsv.setOnAction(e -> {
            File file = chooseFile("Load unknown samples", false, null,
                    new FileChooser.ExtensionFilter("CSV or text (*.csv, *.txt)", "*.csv", "*.txt"));
            if (file == null) return;
            try {
                // Only a RuntimeException is caught here. Failures during prediction are shown by
                // predict in the result box.
                predict(CsvLoader.loadDataset(file), file.getName());
            } catch (RuntimeException ex) {
                setStatus("Could not read " + file.getName() + ": " + errorText(ex));
            }
        });
        Button loadModel = new Button("Load model…");
        loadModel.setOnAction(e -> loadModel());
        Label count = styledLabel(unknown != null ? unknown.sampleCount() + " unknown samples in the data."
                : "The data holds no unknown samples.", "text-muted");
        HBox buttons = new HBox(8, predict, loadCsv, loadModel);
        box.getChildren().addAll(count, buttons, predictResultBox);
        predictBox.getChildren().add(box);
    }

    /** The pipeline that predicts: the loaded model, else the selected run's. */
    private TrainedPipeline activePipeline() {
        // The loaded model's pipeline comes from toPipeline on every call. A run's pipeline is the
        // one stored when it was trained.
        if (loadedModel != null) return loadedModel.toPipeline();
        ClassifierRun run = context.getRunModel().getSelectedRun();
        return run != null ? run.getPipeline() : null;
    }

    /** Aligns {@code samples} to the model's features, predicts them and shows the table. */
    void predict(Dataset samples, String source) {
        TrainedPipeline pipeline = activePipeline();
        // Without a model or samples nothing happens, not even a message.
        if (pipeline == null || samples == null) return;
        try {
            List<String> dropped = new ArrayList<>();
            // FeatureAligner lines the samples up with the model's feature names and fills dropped
            // with the columns it left out. The result is kept for lastPredictions before it is
            // shown.
            lastPredictions = pipeline.predict(FeatureAligner.align(samples, pipeline.getFeatureNames(), dropped));
            showPredictions(source, lastPredictions, dropped, pipeline.getModel());
        } catch (RuntimeException ex) {
            predictResultBox.getChildren().setAll(styledLabel("Prediction failed: " + errorText(ex), "tl-critical"));
        }
    }

    /** The predictions shown last; null before any. */
    PredictionResult lastPredictions() {
        return lastPredictions;
    }

    /**
     * Rows hold sample, class, probability, novelty and the domain flag as text. The two numbers
     * are parsed again by number columns.
     */
    private void showPredictions(String source, PredictionResult result, List<String> dropped, ClassifierModel model) {
        TableView<String[]> table = stringTable(List.of());
        table.setId("classify-predictions");
        TableColumn<String[], String> sample = textColumn("Sample", 0);
        sample.setCellFactory(c -> new TooltipTextCell(this));
        table.getColumns().addAll(List.of(sample, textColumn("Predicted class", 1)));
        table.getColumns().add(numberColumn("Probability", 2));
        table.getColumns().add(numberColumn("Novelty", 3));
        TableColumn<String[], String> inDomain = textColumn("In domain", 4);
        inDomain.setCellFactory(c -> new InDomainCell(this));
        table.getColumns().add(inDomain);
        // Without a novelty measure the domain check says nothing, so it shows a dash.
        boolean noveltyKnown = Double.isFinite(model.noveltyLimit());
        // With a non-finite novelty limit, every In domain cell shows a dash.
        for (ResultRecord r : result.predictions()) {
            table.getItems().add(new String[]{r.sampleName(), r.label(), Double.toString(r.probability()),
                    Double.toString(r.novelty()), noveltyKnown ? (r.inDomain() ? "Yes" : "No") : "—"});
        }
        // The header counts the predictions and, when any preprocessing ran, lists its steps
        // joined by arrows. Warnings follow, one line each.
        predictResultBox.getChildren().setAll(styledLabel(result.predictions().size() + " samples from " + source
                + (result.steps().isEmpty() ? "" : " · preprocessing: " + String.join(" → ", result.steps())),
                "text-muted"));
        for (String warning : result.warnings()) predictResultBox.getChildren().add(styledLabel("⚠ " + warning, "tl-caution"));
        if (!dropped.isEmpty()) {
            predictResultBox.getChildren().add(styledLabel(dropped.size() + " column(s) the model does not use were "
                    + "ignored.", "text-muted"));
        }
        predictResultBox.getChildren().add(table);
    }

    // ---------------------------------------------------------------------
    // ⑦ Export (tables, model, reproducibility)
    // ---------------------------------------------------------------------

    private void showExport(ClassifierRun run) {
        // Built for one run. refreshTabsForRun rebuilds it when another run is selected and this
        // tab is in view.
        exportBox.getChildren().clear();
        VBox tablesCard = card("Results");
        Button csv = new Button("Export metrics (CSV)…");
        csv.setId("classify-export-csv");
        csv.setOnAction(e -> exportTables(run, false));
        Button excel = new Button("Export all (Excel)…");
        excel.setId("classify-export-excel");
        excel.setOnAction(e -> exportTables(run, true));
        tablesCard.getChildren().add(new HBox(8, csv, excel));

        VBox modelCard = card("Model");
        Button save = new Button("Save model…");
        save.setId("classify-save-model");
        save.setOnAction(e -> saveModel(run));
        Button load = new Button("Load model…");
        load.setOnAction(e -> loadModel());
        modelCard.getChildren().add(new HBox(8, save, load));
        // The reproducibility bundle is offered only for PLS runs, and only while the session
        // holds settings.
        if (run.getPlsFit() != null && context.getSettings() != null) {
            Button bundle = new Button("Save reproducibility bundle (JSON)…");
            bundle.setOnAction(e -> saveBundle(run));
            modelCard.getChildren().add(bundle);
        }
        exportBox.getChildren().addAll(tablesCard, modelCard);
    }

    private void exportTables(ClassifierRun run, boolean excel) {
        if (DemoDialog.showDemoNotice()) return;
        File file = chooseFile(excel ? "Export all results" : "Export metrics", true,
                excel ? "classification.xlsx" : "classification-metrics.csv", excel
                        ? new FileChooser.ExtensionFilter("Excel workbook (*.xlsx)", "*.xlsx")
                        : new FileChooser.ExtensionFilter("CSV (*.csv)", "*.csv"));
        if (file == null) return;
        try {
            List<Table> tables = resultTables(run);
            // Excel receives every table from resultTables. CSV receives only the first one, the
            // metrics.
            if (excel) TableExporter.writeExcel(file, tables);
            else TableExporter.writeCsv(file, tables.get(0));
            setStatus("Exported to " + file.getName() + ".");
        } catch (Exception ex) {
            setStatus("Export failed: " + errorText(ex));
        }
    }

    /** Metrics, confusion matrix, per-class figures, predictions and split membership of a run. */
    private static List<Table> resultTables(ClassifierRun run) {
        // Metrics always come first, even when empty because the result has no ClassWeights, since
        // the CSV export writes only that table.
        List<Table> tables = new ArrayList<>();
        Table metrics = new Table("Metrics", new String[]{"Metric", "Value"});
        ClassWeights weights = run.getResult().findResult(ClassWeights.class);
        if (weights != null) weights.weights().forEach((k, v) -> metrics.addRow(k, v));
        tables.add(metrics);
        ConfusionTable confusion = run.getResult().findResult(ConfusionTable.class);
        if (confusion != null) {
            List<String> columns = new ArrayList<>(List.of("Actual"));
            columns.addAll(confusion.classNames());
            Table t = new Table("Confusion", columns.toArray(new String[0]));
            for (int r = 0; r < confusion.matrix().length; r++) {
                Object[] row = new Object[columns.size()];
                row[0] = confusion.classNames().get(r);
                for (int c = 0; c < confusion.matrix()[r].length; c++) row[c + 1] = confusion.matrix()[r][c];
                t.addRow(row);
            }
            tables.add(t);
        }
        ValidationOutcome outcome = run.getResult().findResult(ValidationOutcome.class);
        if (outcome != null) {
            Table t = new Table("Predictions", new String[]{"Sample", "Fold", "Actual", "Predicted"});
            String[] names = run.getDataset().getSampleNames();
            for (int i = 0; i < outcome.sampleCount(); i++) {
                t.addRow(names[outcome.sampleIndices()[i]], outcome.foldIds()[i] + 1,
                        className(outcome.classNames(), outcome.actualLabels()[i]),
                        className(outcome.classNames(), outcome.predictedLabels()[i]));
            }
            tables.add(t);
        }
        Table membership = new Table("Split", new String[]{"Sample", "Set"});
        // Training rows are the run dataset's names, and external rows follow from the external
        // report. Example: 40 training and 10 external samples give 50 rows.
        for (String name : run.getDataset().getSampleNames()) membership.addRow(name, "Training");
        EvaluationReport external = run.getResult().findResult(EvaluationReport.class);
        if (external != null) {
            for (String name : external.sampleNames()) membership.addRow(name, "External validation");
        }
        tables.add(membership);
        return tables;
    }

    /** Saves the run's pipeline — preprocessing, model and metadata — as a sealed model file. */
    void saveModel(ClassifierRun run) {
        // The demo notice can end the save before any dialog opens.
        if (DemoDialog.showDemoNotice()) return;
        File file = chooseFile("Save model", true, run.getClassifierId() + ".model",
                new FileChooser.ExtensionFilter("Model (*.model)", "*.model"));
        if (file == null) return;
        TrainedPipeline pipeline = run.getPipeline();
        Map<String, String> params = new LinkedHashMap<>();
        // Parameter values are stored as strings through String.valueOf, so null becomes "null".
        // Metrics are stored with four decimals.
        run.getParams().forEach((k, v) -> params.put(k, String.valueOf(v)));
        Map<String, String> metrics = new LinkedHashMap<>();
        ClassWeights weights = run.getResult().findResult(ClassWeights.class);
        if (weights != null) weights.weights().forEach((k, v) -> metrics.put(k, String.format(Locale.US, "%.4f", v)));
        // The file records the software version and the save time in milliseconds. It also holds
        // the pipeline's features, transformers, model and classes, the dataset label, and the
        // run's note, parameters, metrics and validation description. The session id is stored
        // too.
        SavedModel saved = new SavedModel(ReproducibilityBundle.SOFTWARE_VERSION, System.currentTimeMillis(),
                run.getClassifierId(), run.getClassifierName(), pipeline.getFeatureNames(), pipeline.getTransformers(),
                context.getDatasetLabel(), pipeline.getModel(), pipeline.getModel().classNames(), run.getNote(),
                params, metrics, describeValidation(run.getValidation(), run.getDataset()), context.getSessionId());
        try {
            ModelFiles.save(file.toPath(), saved);
            setStatus("Saved the model to " + file.getName() + ".");
        } catch (RuntimeException ex) {
            setStatus("Save failed: " + errorText(ex));
        }
    }

    /** Loads a saved model; it predicts on the Predict tab until another run is trained or picked. */
    void loadModel() {
        File file = chooseFile("Load model", false, null, new FileChooser.ExtensionFilter("Model (*.model)", "*.model"));
        if (file == null) return;
        try {
            // A failed load leaves any earlier loaded model in place. The panel is rebuilt either
            // way, so its text and buttons match.
            loadedModel = ModelFiles.load(file.toPath());
            setStatus("Loaded " + loadedModel.classifierName() + " from " + file.getName() + ".");
        } catch (RuntimeException ex) {
            setStatus("Load failed: " + errorText(ex));
        }
        showPredictPanel();
    }

    private void saveBundle(ClassifierRun run) {
        File file = chooseFile("Save reproducibility bundle", true, "reproducibility.json",
                new FileChooser.ExtensionFilter("JSON (*.json)", "*.json"));
        if (file == null) return;
        Dataset ds = run.getDataset();
        // Captures the session's current settings and dataset label together with the run
        // dataset's sample count, feature count and classes. Jackson writes the bundle as
        // pretty-printed JSON.
        ReproducibilityBundle bundle = ReproducibilityBundle.capture(context.getSettings(), context.getDatasetLabel(),
                ds.sampleCount(), ds.featureCount(), ds.distinctLabels());
        try {
            Files.writeString(file.toPath(), new ObjectMapper().writerWithDefaultPrettyPrinter()
                    .writeValueAsString(bundle));
            setStatus("Saved the reproducibility bundle to " + file.getName() + ".");
        } catch (Exception ex) {
            setStatus("Save failed: " + errorText(ex));
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /**
     * Asks for a file to open or save; package-private so that a test can hand in the file
     * instead of the dialog.
     */
    File chooseFile(String title, boolean save, String initialName, FileChooser.ExtensionFilter... filters) {
        // A null initial name leaves the dialog's default. save picks the save dialog, else the
        // open dialog. A cancelled dialog returns null, which every caller treats as doing
        // nothing.
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        if (initialName != null) chooser.setInitialFileName(initialName);
        chooser.getExtensionFilters().addAll(filters);
        return save ? chooser.showSaveDialog(window()) : chooser.showOpenDialog(window());
    }

    private Window window() {
        // Null until content sits in a scene with a window. Dialogs then open without an owner.
        return content.getScene() != null ? content.getScene().getWindow() : null;
    }

    /** Whole numbers as integers, else three significant digits with trailing zeros trimmed. */
    static String formatNumber(double d) {
        return ClassifierRun.formatNumber(d);
    }

    /** The samples with a known class: the dataset without its unknown class. */
    private static Dataset knownSamples(Dataset dataset) {
        if (dataset == null) return null;
        // Returns null for a null dataset, so callers can test the result directly.
        return UnknownSamples.split(dataset, UnknownSamples.findUnknownLabel(dataset)).known();
    }

    private static String className(List<String> classes, int index) {
        // Any index outside the list, such as -1, prints as a dash.
        return index >= 0 && index < classes.size() ? classes.get(index) : "—";
    }

    private static Integer[] rankDescending(double[] values) {
        Integer[] order = new Integer[values.length];
        // Sorts indices, not values, so order[0] is the index of the largest value. NaN counts as
        // negative infinity: for [0.5, NaN, 2.0] the order is 2, 0, 1.
        for (int i = 0; i < order.length; i++) order[i] = i;
        // NaN sorts last.
        Arrays.sort(order, (a, b) -> Double.compare(Double.isNaN(values[b]) ? Double.NEGATIVE_INFINITY : values[b],
                Double.isNaN(values[a]) ? Double.NEGATIVE_INFINITY : values[a]));
        return order;
    }

    private TableView<String[]> stringTable(List<String> columns) {
        TableView<String[]> table = new TableView<>();
        table.getStyleClass().add("metrics-table");
        // Columns read the row array by position, so every row a caller adds must follow the
        // column order set up here and in that caller.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        for (int i = 0; i < columns.size(); i++) table.getColumns().add(textColumn(columns.get(i), i));
        table.setPrefHeight(220);
        return table;
    }

    private static TableColumn<String[], String> textColumn(String title, int index) {
        TableColumn<String[], String> column = new TableColumn<>(title);
        // If a row is shorter than the column index, the cell is empty instead of throwing.
        column.setCellValueFactory(c -> new SimpleStringProperty(
                index < c.getValue().length ? c.getValue()[index] : null));
        return column;
    }

    /** A column of numbers kept as text in the row, shown to three decimals by ThreeDecimalsCell. */
    private static TableColumn<String[], Number> numberColumn(String title, int index) {
        TableColumn<String[], Number> column = new TableColumn<>(title);
        // Texts such as "NaN" and "-Infinity" parse with Double.parseDouble, and a missing text
        // gives a null cell value.
        column.setCellValueFactory(c -> {
            String text = index < c.getValue().length ? c.getValue()[index] : null;
            return new SimpleObjectProperty<>(text == null ? null : Double.parseDouble(text));
        });
        column.setCellFactory(c -> new ThreeDecimalsCell());
        return column;
    }

    private VBox card(String title) {
        Label label = new Label(title);
        label.getStyleClass().add("card-title");
        label.setWrapText(true);
        VBox box = new VBox(10, label);
        box.getStyleClass().add("card");
        return box;
    }

    private Spinner<Integer> intSpinner(int min, int max, int start, int step) {
        Spinner<Integer> spinner = new Spinner<>(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, start, step));
        spinner.setEditable(true);
        spinner.setPrefWidth(120);
        // The guard keeps spinner changes from calling updateValidationFields until both the
        // summary label and the strategy combo exist.
        spinner.valueProperty().addListener((o, a, b) -> {
            if (validationSummary != null && strategyChoice != null) updateValidationFields();
        });
        return spinner;
    }

    private static void setShown(Node node, boolean shown) {
        if (node != null) {
            node.setVisible(shown);
            // The node is made unmanaged as well as invisible, so a hidden field leaves no gap in
            // its pane.
            node.setManaged(shown);
        }
    }

    private void setStatus(String text) {
        // Calls made before initTrain creates the label are dropped.
        if (statusLabel != null) statusLabel.setText(text);
    }

    /** The status line of the Train tab. */
    String statusText() {
        // Valid only after build, once statusLabel exists.
        return statusLabel.getText();
    }

    private void setAnalysisTabsEnabled(boolean enabled) {
        // The Algorithm tab is never disabled. These three follow whether a method has been
        // chosen.
        configureTab.setDisable(!enabled);
        validateTab.setDisable(!enabled);
        trainTab.setDisable(!enabled);
    }

    private void setRunTabsEnabled(boolean enabled) {
        // Only Interpret and Export follow the run selection.
        interpretTab.setDisable(!enabled);
        exportTab.setDisable(!enabled);
    }

    private static String errorText(Throwable error) {
        if (error == null) return "unknown error";
        // A throwable with no message of its own but with a cause is described by the cause.
        // Example: a message-less wrapper around an exception saying "disk full" gives "disk
        // full". With no message at all, the simple class name is used, e.g.
        // "NullPointerException".
        Throwable cause = error.getCause() != null && error.getMessage() == null ? error.getCause() : error;
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
