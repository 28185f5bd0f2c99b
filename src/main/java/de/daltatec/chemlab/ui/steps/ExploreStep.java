/*
 * Builds a five-tab wizard step in which the user picks an analysis method, sets its parameters,
 * runs it in the background, and then browses, interprets and exports the recorded runs.
 * selectMethod caches one result view per method id and rebuilds the Configure and Results tabs.
 * runMethod hands the method's runner to a TaskRunner and, on success, adds a RunRecord to the
 * explorer held by the shared context. The explorer's selected-run property drives both showRun
 * and the run chips. Saved recipes are replayed one by one, with each run's completion callback
 * starting the next.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.ComputationCancelledException;
import de.daltatec.chemlab.explore.AnalysisCategory;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.AnalysisOutput;
import de.daltatec.chemlab.explore.Finding;
import de.daltatec.chemlab.explore.MethodRegistry;
import de.daltatec.chemlab.explore.ProgressListener;
import de.daltatec.chemlab.explore.RunRecipes;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.explore.TaskRunner;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.ui.explore.ExploreFactory;
import de.daltatec.chemlab.ui.explore.ParameterPanel;
import de.daltatec.chemlab.ui.explore.views.UnivariateStatsView;
import de.daltatec.chemlab.ui.explore.views.VolcanoAnalysis;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import app.pca.AnalysisSession;
import app.pca.AutoHeightTabPane;
import app.pca.DemoDialog;
import app.pca.License;
import app.pca.LicenseManager;
import app.pca.MetricCard;
import app.pca.ScoredValues;
import app.pca.StaleRunBanner;
import app.pca.WizardStepBase;

/**
 * The Explore workflow step — a chooser for the exploratory analyses
 * offered by the {@link MethodRegistry}.
 *
 * Picking a method opens its Configure tab; completed runs are listed at the
 * top in a run selector; choosing a run re-displays its result and shows an
 * <b>Interpretation</b> tab (auto-generated {@link Finding Findings} plus
 * editable notes stored with the run). Work runs via {@link TaskRunner} with a
 * live status line and a Cancel button. <b>Save runs…</b> / <b>Load runs…</b>
 * persist the runs' parameters + seeds + notes as a JSON recipe; loading
 * re-executes the runs against the <em>current</em> dataset.
 */
public class ExploreStep extends WizardStepBase {

    /**
     * Injected from the FXML. initialize attaches the layout to it, the file dialogs take their
     * owner window from its scene, and onEntered does nothing while it is null.
     */
    @FXML
    private StackPane content;

    /**
     * The step has a single runner. runMethod refuses to start while it reports a running task, so
     * at most one analysis runs at a time and a recipe replay moves on only when the current run
     * reports back.
     */
    private final TaskRunner taskRunner = new TaskRunner();
    /**
     * Result views keyed by method id. selectMethod creates each view once through
     * computeIfAbsent, and the view is then reused, so its options and rendered state survive
     * switching to another method and back.
     */
    private final java.util.Map<String, ResultView> viewCache = new java.util.HashMap<>();

    /**
     * Holds the full catalog from ExploreFactory, or for a preset the trimmed registry from
     * restrictCatalog. It is set once in initialize.
     */
    private MethodRegistry catalog;
    /**
     * The method whose Configure and Results tabs are currently built. It stays null until the
     * first selectMethod call, and several entry points return early while it is null.
     */
    private AnalysisMethod selectedMethod;

    /** Parameters shown in the Configure tab; passed to the run at "Run" time. */
    private ParameterPanel paramsPanel;

    /**
     * The tabs and panes below are created once in initialize and never replaced. Only the panes'
     * children are rebuilt.
     */
    private TabPane tabs;
    private Tab methodTab;
    private Tab configureTab;
    private Tab resultsTab;
    private Tab interpretTab;
    private Tab exportTab;
    private VBox configurePane;
    private VBox resultsPane;
    private VBox interpretPane;
    private VBox exportPane;
    /**
     * buildConfigure replaces these four controls every time it runs. A background task's
     * callbacks therefore update whichever instances are current when they fire.
     */
    private Label statusLabel;
    private ProgressIndicator progressIndicator;
    private Button runButton;
    private Button cancelButton;

    /** Cooperative cancellation flag read by the running task's listener. */
    private volatile boolean cancelRequested;

    /** Method ids of the statistics step without the Volcano plot. */
    public static final java.util.List<String> defaultMethodIds = methodIds(false);

    /**
     * Method ids offered by a statistics step.
     *
     * @param includeVolcano also offer {@code volcano} (Univariate is
     *        always included)
     */
    public static java.util.List<String> methodIds(boolean includeVolcano) {
        // Univariate always comes first, and this order becomes the card and fallback order of the
        // preset catalog.
        return includeVolcano
                ? java.util.List.of("univariate", "volcano")
                : java.util.List.of("univariate");
    }

    /** {@code null} means every method is offered (the default Explore step). */
    private final java.util.List<String> allowedMethodIds;

    /** The default Explore step, offering every exploratory method. */
    public ExploreStep(AnalysisSession session) {
        // A null id list marks the unfiltered step. hasMethodFilter and includesVolcano both test
        // for it.
        this(session, "explore", "Explore", "Unsupervised exploratory analysis", null);
    }

    /** A statistics step restricted to Univariate Statistics and, optionally, the Volcano plot. */
    public static ExploreStep forStatistics(AnalysisSession session, boolean volcano) {
        // The same volcano flag picks both the subtitle and the id list, so the text matches the
        // offered cards.
        return new ExploreStep(session, "statistics", "Statistics",
                volcano
                        ? "Per-variable tests between the classes: Univariate Statistics with post-hoc pairs, and the Volcano plot"
                        : "Per-variable tests between the classes: Univariate Statistics with post-hoc pairs",
                methodIds(volcano));
    }

    private ExploreStep(AnalysisSession session, String id, String title,
                        String description, java.util.List<String> methodIds) {
        super(session, id, title, description);
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list cannot
        // change the filter; it also throws on a null element. A null list stays null.
        this.allowedMethodIds = methodIds == null ? null : java.util.List.copyOf(methodIds);
        // The step counts as complete from construction on, whether or not any run exists.
        setComplete(true);
    }

    private boolean hasMethodFilter() {
        return allowedMethodIds != null;
    }

    /** Whether the Volcano plot is offered. */
    private boolean includesVolcano() {
        // An unfiltered step offers every method, so it counts as including the Volcano plot even
        // though no id list names it.
        return allowedMethodIds == null || allowedMethodIds.contains("volcano");
    }

    /** Trims {@code catalog} to the allowed methods, in the given order. */
    static MethodRegistry restrictCatalog(MethodRegistry catalog,
                                                  java.util.List<String> methodIds) {
        // Walks the ids in the given order and keeps those the catalog knows; unknown ids are
        // dropped without notice. For example, [univariate, volcano] against a catalog without
        // volcano yields a one-method registry. The result reuses the original matches test, which
        // methodCard uses to decide which cards are locked.
        java.util.List<AnalysisMethod> methods = new java.util.ArrayList<>();
        for (String id : methodIds) {
            AnalysisMethod method = catalog.byId(id);
            if (method != null) {
                methods.add(method);
            }
        }
        return new MethodRegistry(methods, catalog::matches);
    }

    @Override
    protected Node createView() {
        Node view = loadFxml("/fxml/explore-step.fxml");
        // Only presets rewrite the title and subtitle. The pattern matches turn this into a no-op
        // if the root or a label is missing.
        if (hasMethodFilter() && view instanceof Parent root) {
            // The FXML carries the Explore wording; re-brand the chrome to
            // the preset.
            if (root.lookup(".step-title") instanceof Label title) {
                title.setText(getTitle());
            }
            if (root.lookup(".step-subtitle") instanceof Label subtitle) {
                subtitle.setText(getDescription());
            }
        }
        return view;
    }

    @FXML
    private void initialize() {
        // The factory is called once per step. A preset then narrows the result to its allowed
        // ids.
        catalog = hasMethodFilter()
                ? restrictCatalog(ExploreFactory.create(context), allowedMethodIds)
                : ExploreFactory.create(context);

        tabs = new AutoHeightTabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("pca-tabs");
        tabs.setMinHeight(640);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        // Tabs are added in a fixed order. The columns start empty and are filled by
        // buildConfigure, buildResults and showInterpretation.
        methodTab = newTab("① Method", buildMethodPicker());
        configurePane = newColumn();
        configureTab = newTab("② Configure", configurePane);
        resultsPane = newColumn();
        resultsTab = newTab("③ Results", resultsPane);
        interpretPane = newColumn();
        interpretTab = newTab("④ Interpret", interpretPane);
        exportPane = newColumn();
        exportTab = newTab("⑤ Export", exportPane);
        tabs.getTabs().addAll(methodTab, configureTab, resultsTab, interpretTab,
                exportTab);
        // Results/Interpret only make sense once a run is selected.
        setLaterTabsEnabled(false);
        // Configure mirrors the selected card: locked until one is picked.
        configureTab.setDisable(true);

        // Any tab switch starts at the top.
        tabs.getSelectionModel().selectedItemProperty().addListener(
                (obs, old, tab) -> scrollToTop());

        // Selecting a run updates the Results/Interpret tabs to that run;
        // clearing the selection clears them.
        context.getExplorer().selectedRunProperty().addListener((obs, old, now) -> {
            // This listener and the one in buildRunsBar both follow the same property. showRun may
            // switch the current method before rendering the run.
            if (now != null) {
                showRun(now);
            } else {
                // Clearing the selection empties the metrics and interpretation and returns to the
                // Method tab.
                clearResults();
            }
        });

        // The run selector and the stale-run banner above the tabs.
        StaleRunBanner staleBanner = new StaleRunBanner();
        // The banner receives the selected-run property and a function that reads each run's
        // dataset fingerprint.
        staleBanner.bind(context, context.getExplorer().selectedRunProperty(),
                RunRecord::getDatasetFingerprint);
        // The runs bar sits above the banner and the tabs; buildRunsBar registers its own
        // listeners for the chips.
        VBox layout = new VBox(10, buildRunsBar(), staleBanner, tabs);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        // Without an injected root nothing is displayed, but the catalog, tabs and listeners are
        // still set up.
        if (content != null) {
            content.getChildren().setAll(layout);
        }

        // PCA is the default suggestion; a preset with its own method set
        // opens on its first offered method.
        AnalysisMethod initial = hasMethodFilter()
                ? firstAvailableMethod()
                : catalog.byId("pca");
        // initial is null when the catalog has no pca entry or a preset matches no method.
        // Configure then stays disabled until a card is clicked.
        if (initial != null) {
            selectMethod(initial);
            // selectMethod builds the Configure tab, but the step still opens on the Method tab.
            tabs.getSelectionModel().select(methodTab);
        }
    }

    /** The first method this installation/preset can run — null if none. */
    private AnalysisMethod firstAvailableMethod() {
        // Follows the order of catalog.all and skips methods that fail matches, so a locked method
        // is never chosen as the opening one.
        return catalog.all().stream()
                .filter(catalog::matches)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onEntered() {
        // Rebuild the Configure tab once a method is selected, or ask for a dataset.
        if (content == null || selectedMethod == null) {
            // Nothing is rebuilt before the FXML has loaded or before any method has been
            // selected.
            return;
        }
        if (context.getActiveDataset() == null) {
            // Only the status text changes here; the Configure tab built earlier stays as it was.
            setStatus("Import a dataset first to explore its structure.");
        } else {
            // Rebuilding picks up the dataset that is active now, which may have changed in
            // another step. The parameter panel is recreated through buildParameters, which
            // replaces the previous panel and its values.
            buildConfigure();
        }
    }

    /** The run selector: a chip per run; click selects, right-click deletes. */
    private Node buildRunsBar() {
        Label head = new Label("Runs");
        head.getStyleClass().add("field-label");
        FlowPane chips = new FlowPane(8, 8);
        chips.setAlignment(Pos.CENTER_LEFT);
        // Both a change to the run list and a change of selection repaint every chip.
        context.getExplorer().runs().addListener((ListChangeListener<RunRecord>) c -> refreshRunChips(chips));
        context.getExplorer().selectedRunProperty().addListener((obs, old, now) -> refreshRunChips(chips));
        refreshRunChips(chips);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button save = new Button("Save runs…");
        save.setId("explore-save-runs");
        save.getStyleClass().add("btn-ghost");
        save.setTooltip(new Tooltip("Save all runs as recipes (parameters + seeds + notes). "
                + "Loading re-executes them."));
        save.setOnAction(e -> saveRuns());
        // saveRuns also stops in demo mode through showDemoNotice, so the disabled button is not
        // the only guard.
        if (DemoDialog.isDemo()) {
            // Saving is switched off in the demo.
            save.setDisable(true);
        }
        Button load = new Button("Load runs…");
        load.setId("explore-load-runs");
        load.getStyleClass().add("btn-ghost");
        load.setTooltip(new Tooltip("Re-execute the runs from a recipes file against the "
                + "current dataset."));
        load.setOnAction(e -> loadRuns());

        // The growing spacer pushes the Save and Load buttons to the right edge.
        HBox bar = new HBox(12, head, chips, spacer, save, load);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("card");
        bar.setPadding(new Insets(8, 12, 8, 12));
        HBox.setHgrow(chips, Priority.SOMETIMES);
        return bar;
    }

    private void refreshRunChips(FlowPane chips) {
        // Every chip is rebuilt from scratch, so the primary style always marks the current
        // selection.
        chips.getChildren().clear();
        java.util.List<RunRecord> runs = context.getExplorer().runs();
        if (runs.isEmpty()) {
            Label empty = new Label("No runs yet — configure a method and click Run.");
            empty.getStyleClass().add("text-muted");
            empty.setWrapText(true);
            chips.getChildren().add(empty);
            return;
        }
        RunRecord selected = context.getExplorer().selectedRun();
        for (RunRecord run : runs) {
            Button chip = new Button(run.displayTitle());
            // Identity comparison, so only the exact selected record is highlighted, even if two
            // runs have the same title.
            chip.getStyleClass().add(run == selected ? "btn-primary" : "btn-ghost");
            // Setting the explorer's selection fires the listener in initialize, which calls
            // showRun.
            chip.setOnAction(e -> context.getExplorer().selectRun(run));
            Tooltip tt = new Tooltip(run.describe()
                    + "\n\nClick to show this run — right-click to delete.");
            tt.setShowDelay(javafx.util.Duration.millis(250));
            chip.setTooltip(tt);
            chip.setContextMenu(runContextMenu(run));
            chips.getChildren().add(chip);
        }
    }

    private ContextMenu runContextMenu(RunRecord run) {
        MenuItem delete = new MenuItem("Delete run");
        delete.setOnAction(e -> {
            context.getExplorer().removeRun(run);
            setStatus("Deleted " + run.displayTitle() + ".");
        });
        MenuItem deleteAll = new MenuItem("Delete all runs…");
        deleteAll.setOnAction(e -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Delete all runs");
            // The count is read when the menu item is clicked, not when the menu was built.
            confirm.setHeaderText("Delete all " + context.getExplorer().runs().size() + " runs?");
            confirm.setContentText("Results are discarded (parameters can be kept with "
                    + "Save runs… first).");
            // Only OK clears the runs; Cancel or closing the dialog leaves them in place.
            confirm.showAndWait().ifPresent(choice -> {
                if (choice == ButtonType.OK) {
                    context.getExplorer().clearRuns();
                    setStatus("All runs deleted.");
                }
            });
        });
        return new ContextMenu(delete, deleteAll);
    }

    /** Scrolls the outer pane back to the top — called on tab switches. */
    private void scrollToTop() {
        // Deferred to a later FX pulse, after the selection change has been handled. The loop
        // walks up the parents to the nearest ScrollPane, and if none is found nothing scrolls.
        javafx.application.Platform.runLater(() -> {
            Node ancestor = tabs;
            while (ancestor != null && !(ancestor instanceof ScrollPane)) {
                ancestor = ancestor.getParent();
            }
            if (ancestor instanceof ScrollPane scroll) {
                scroll.setVvalue(0);
            }
        });
    }

    private void clearResults() {
        setLaterTabsEnabled(false);
        // The metrics host exists only after buildResults; the pattern match skips the clear
        // before that.
        if (findById(resultsPane, "metrics-host") instanceof VBox metrics) {
            metrics.getChildren().clear();
        }
        // The inner result sections are left in place but become unreachable while the Results tab
        // is disabled.
        interpretPane.getChildren().clear();
        tabs.getSelectionModel().select(methodTab);
    }

    private Node buildMethodPicker() {
        VBox box = new VBox(18);
        box.setPadding(new Insets(4));
        // Presets get a statistics-specific intro, with the Volcano sentence only when that method
        // is offered.
        Label intro = new Label(hasMethodFilter()
                ? "Choose a method. Univariate Statistics tests every variable for a difference between the classes, "
                + "with pairwise comparisons when there are three or more"
                + (includesVolcano()
                        ? "; the Volcano plot shows fold change against significance for two classes at a time"
                        : "")
                + ". Each method walks through the same "
                + "steps — configure it, run it, then explore, interpret and export the results."
                : "Choose an analysis method. Each method walks through the same steps — configure it, run "
                        + "it, then explore, interpret and export the results.");
        intro.getStyleClass().add("card-subtitle");
        intro.setWrapText(true);
        box.getChildren().add(intro);

        // Categories follow enum order, and categories with no methods get no header.
        for (AnalysisCategory category : AnalysisCategory.values()) {
            java.util.List<AnalysisMethod> ofCategory = catalog.inCategory(category);
            if (hasMethodFilter()) {
                // Presets drop locked methods entirely, while the unfiltered step shows them as
                // faded locked cards.
                ofCategory = ofCategory.stream().filter(catalog::matches).toList();
            }
            if (ofCategory.isEmpty()) {
                continue;
            }
            Label header = new Label(category.displayName());
            header.getStyleClass().add("card-title");
            FlowPane row = new FlowPane(12, 12);
            for (AnalysisMethod method : ofCategory) {
                row.getChildren().add(methodCard(method));
            }
            VBox section = new VBox(8, header, row);
            box.getChildren().add(section);
        }
        // A child count of one means the loop added no section after the intro.
        if (box.getChildren().size() == 1) {
            // Only the intro is here — nothing to pick.
            box.getChildren().add(styledLabel(
                    "No analysis method is available in this installation.", "text-muted"));
        }
        return box;
    }

    /**
     * A clickable method card. Methods the current license does not unlock
     * are faded, name the edition they need and open the edition dialog.
     */
    private Node methodCard(AnalysisMethod method) {
        Label name = new Label(method.getName());
        name.getStyleClass().add("card-title");
        Label summary = new Label(method.getSummary());
        summary.getStyleClass().add("card-subtitle");
        summary.setWrapText(true);
        summary.setMaxWidth(260);

        VBox card = new VBox(6, name, summary);
        card.getStyleClass().add("method-card");
        card.setPrefWidth(280);

        // matches decides between a working card, which selects the method and jumps to Configure,
        // and a locked card, which opens the edition dialog.
        if (catalog.matches(method)) {
            card.setOnMouseClicked(e -> {
                selectMethod(method);
                tabs.getSelectionModel().select(configureTab);
            });
        } else {
            // Locked: the method exists in this build but the current
            // license does not unlock it — the card explains what it takes.
            card.setOpacity(0.55);
            // The label names the edition that editionFor maps the method's key to.
            Label hint = new Label("🔒 Requires the "
                    + LicenseManager.editionFor(method.getKey()).getDisplayName() + " edition");
            hint.getStyleClass().add("text-muted");
            hint.setWrapText(true);
            hint.setMaxWidth(260);
            card.getChildren().add(hint);
            card.setOnMouseClicked(e -> showEditionDialog(method));
        }
        return card;
    }

    /** Explains a not-in-edition method and offers the license import. */
    private void showEditionDialog(AnalysisMethod method) {
        Alert dialog = new Alert(Alert.AlertType.INFORMATION);
        dialog.setTitle("Feature not in this edition");
        dialog.setHeaderText(method.getName() + " requires the "
                + LicenseManager.editionFor(method.getKey()).getDisplayName() + " edition.");
        // The text shows the licensee and edition of the license that is active now, for
        // comparison with the one required.
        dialog.setContentText("Your current license: " + LicenseManager.current().licensee()
                + " (" + LicenseManager.current().edition().getDisplayName() + ")."
                + "\n\nImport a license file to unlock it, or place license.lic next to "
                + "the application (or in ~/.chemlab/) and restart.");
        ButtonType importButton = new ButtonType("Import license…");
        // The default buttons are replaced, so only Import license… leads on, to importLicense.
        dialog.getButtonTypes().setAll(importButton, ButtonType.CLOSE);
        dialog.showAndWait().ifPresent(choice -> {
            if (choice == importButton) {
                importLicense();
            }
        });
    }

    /** Imports a license file at runtime, then refreshes the picker. */
    private void importLicense() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import license");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("License files (*.lic)", "*.lic"));
        // Goes through the overridable showOpenDialog. A cancelled chooser returns null and
        // nothing happens.
        File file = showOpenDialog(chooser);
        if (file == null) {
            return;
        }
        try {
            // Any exception from loading ends in the error dialog, which shows the exception's
            // message.
            License license = LicenseManager.load(file.toPath());
            // Rebuild the picker so the newly unlocked methods activate.
            methodTab.setContent(buildMethodPicker());
            Alert done = new Alert(Alert.AlertType.INFORMATION);
            done.setTitle("License imported");
            done.setHeaderText("Welcome, " + license.licensee() + "!");
            done.setContentText("The " + license.edition().getDisplayName()
                    + " edition is now active."
                    + (license.updatesUntil() != null
                            ? " Free updates until " + license.updatesUntil() + "." : ""));
            done.showAndWait();
        } catch (Exception ex) {
            Alert failed = new Alert(Alert.AlertType.ERROR);
            failed.setTitle("License not accepted");
            failed.setHeaderText("The license file could not be used.");
            failed.setContentText(ex.getMessage());
            failed.showAndWait();
        }
    }

    private void selectMethod(AnalysisMethod method) {
        this.selectedMethod = method;
        // The view must be cached before buildResults, which reads it from viewCache without
        // creating it.
        viewCache.computeIfAbsent(method.getId(), id -> viewFor(method));
        // Configure is unlocked by the first selection and is not locked again in this class.
        configureTab.setDisable(false);
        buildConfigure();
        buildResults();
        // Keep the run visible if it belongs to the new method; otherwise
        // hold the Results/Interpret tabs until the next run.
        RunRecord selected = context.getExplorer().selectedRun();
        // Method ids are compared, so a selected run of the new method stays on screen.
        boolean sameMethod = selected != null && selected.getMethodId().equals(method.getId());
        setLaterTabsEnabled(sameMethod);
        if (sameMethod) {
            showRun(selected);
        }
    }

    /**
     * The taskbar for a method. Outside a filtered (preset) step this is the
     * method's own {@link ResultView}; a filtered step uses the statistics
     * views for the univariate and volcano methods.
     */
    private ResultView viewFor(AnalysisMethod method) {
        // Only presets swap in the statistics views for these two ids; every other method uses its
        // own createView.
        if (hasMethodFilter()) {
            if ("univariate".equals(method.getId())) {
                return UnivariateStatsView.createPanel();
            }
            if ("volcano".equals(method.getId())) {
                return VolcanoAnalysis.createPresenter();
            }
        }
        return method.createView();
    }

    // ── Configure tab ──────────────────────────────────────────────────────

    private void buildConfigure() {
        // dataset may be null here. buildNote and buildParameters receive it as is, and the
        // dataset card and Run button handle the null case themselves.
        Dataset dataset = context.getActiveDataset();
        configurePane.getChildren().clear();

        VBox methodCard = new VBox(6);
        methodCard.getStyleClass().add("card");
        Label name = new Label(selectedMethod.getName());
        name.getStyleClass().add("card-title");
        methodCard.getChildren().add(name);
        methodCard.getChildren().add(styledLabel(selectedMethod.getSummary(), "card-subtitle"));
        // Blank details, hints, notes or tags are omitted, so the card grows only with what the
        // method supplies.
        if (!selectedMethod.getDetails().isBlank()) {
            methodCard.getChildren().add(styledLabel(
                    "When to use: " + selectedMethod.getDetails(), "text-muted"));
        }
        if (!selectedMethod.getHint().isBlank()) {
            methodCard.getChildren().add(styledLabel("Note: " + selectedMethod.getHint(), "text-muted"));
        }
        String layerNote = selectedMethod.buildNote(dataset);
        if (!layerNote.isBlank()) {
            methodCard.getChildren().add(styledLabel(layerNote, "text-muted"));
        }
        if (!selectedMethod.getTags().isEmpty()) {
            methodCard.getChildren().add(styledLabel(
                    "Reference: " + String.join("; ", selectedMethod.getTags()), "text-muted"));
        }

        VBox datasetCard = new VBox(6);
        datasetCard.getStyleClass().add("card");
        Label dsTitle = new Label("Dataset");
        dsTitle.getStyleClass().add("card-title");
        datasetCard.getChildren().add(dsTitle);
        if (dataset == null) {
            datasetCard.getChildren().add(styledLabel("No dataset imported yet.", "text-muted"));
        } else {
            // Produces, for example, "120 samples · 500 features · 3 classes".
            datasetCard.getChildren().add(styledLabel(String.format("%d samples · %d features · %d classes",
                    dataset.sampleCount(), dataset.featureCount(), dataset.classCount()), "text-muted"));
        }

        VBox paramsCard = new VBox(10);
        paramsCard.getStyleClass().add("card");
        Label paramsTitle = new Label("Parameters");
        paramsTitle.getStyleClass().add("card-title");
        // A new panel on every rebuild, reporting each edit to onParamChanged. runSelected reads
        // its values when Run is clicked.
        paramsPanel = new ParameterPanel(selectedMethod.buildParameters(dataset), this::onParamChanged);
        paramsCard.getChildren().addAll(paramsTitle, paramsPanel.getNode());

        runButton = new Button("▶ Run analysis");
        runButton.setId("explore-run");
        runButton.getStyleClass().add("btn-primary");
        runButton.setOnAction(e -> runSelected());
        // Running needs a dataset, so the button starts disabled without one. onBusyChanged later
        // toggles it as runs start and end.
        runButton.setDisable(dataset == null);

        cancelButton = new Button("Cancel");
        // Hidden and unmanaged, so it takes no space until onBusyChanged shows it while a task is
        // busy.
        cancelButton.setVisible(false);
        cancelButton.setManaged(false);
        cancelButton.setOnAction(e -> {
            // Only sets the flag, which the worker reads through the listener's isCancelled. The
            // run stops only when the method's runner checks it, and the field is volatile so the
            // worker thread sees the write.
            cancelRequested = true;
            setStatus("Cancelling…");
        });

        progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefSize(22, 22);
        // Stays hidden until onBusyChanged reports a busy task.
        progressIndicator.setVisible(false);

        statusLabel = new Label(dataset == null ? "Import a dataset first." : "Ready to run.");
        statusLabel.getStyleClass().add("text-muted");
        HBox runRow = new HBox(12, runButton, cancelButton, progressIndicator);
        runRow.setAlignment(Pos.CENTER_LEFT);
        paramsCard.getChildren().addAll(runRow, statusLabel);

        configurePane.getChildren().addAll(methodCard, datasetCard, paramsCard);
    }

    /** Live parameter change: pushes it into the method's view and asks for a
     * re-run to apply it. */
    private void onParamChanged(String key, Object value) {
        // The option reaches the cached view at once, while the run itself uses the panel's values
        // at Run time.
        ResultView view = viewCache.get(selectedMethod.getId());
        if (view != null) {
            view.setOption(key, value);
        }
        // Guards the case where the callback fires before this build has created the status label.
        if (statusLabel != null) {
            setStatus("Settings changed — click Run analysis to apply.");
        }
    }

    private void runSelected() {
        if (selectedMethod == null) {
            return;
        }
        // Without a panel the run gets an empty map; a manual run has no recipe note and no
        // follow-up callback.
        runMethod(selectedMethod, paramsPanel != null ? paramsPanel.getValues() : Map.of(),
                null, null);
    }

    /**
     * Executes one method via the task runner and records a run with the given
     * parameters; {@code onDone} fires after success, failure, cancellation
     * or refusal — replay chains on it. A {@code recipeNote} restores the
     * note stored with a saved run.
     */
    private void runMethod(AnalysisMethod method, Map<String, Object> params,
                           String recipeNote, Runnable onDone) {
        // A no-op stands in for a missing callback, so every exit path can call done. Recipe
        // replay advances only through it, including after refusals.
        Runnable done = onDone != null ? onDone : () -> { };
        // A busy runner refuses the request at once. During a replay, done then moves straight on
        // to the next recipe.
        if (method == null || taskRunner.isRunning()) {
            done.run();
            return;
        }
        if (!catalog.matches(method)) {
            setStatus(method.getName() + " is not included in your edition.");
            done.run();
            return;
        }
        // Parameters that ask for imported data use the base dataset, falling back to the active
        // one when no base exists.
        Dataset dataset = AnalysisMethod.usesImported(params)
                ? (context.getBaseDataset() != null
                        ? context.getBaseDataset() : context.getActiveDataset())
                : context.getActiveDataset();
        if (dataset == null) {
            setStatus("Import a dataset first to explore its structure.");
            done.run();
            return;
        }

        // Before starting a potentially expensive run, check it fits into the
        // heap; if not, ask the user to adjust the settings.
        long cost = method.estimateCost(dataset, params);
        // A cost of zero or less skips the check. Otherwise the message converts bytes to MB, for
        // example 3221225472 bytes gives 3072 MB, and Math.max keeps a negative availability from
        // showing as a negative size.
        if (cost > 0 && TaskRunner.wouldExceedMemory(cost)) {
            showMemoryWarning(String.format(
                    "%s needs roughly %d MB but only about %d MB of heap is available (%d×%d).",
                    method.getName(), cost / (1024 * 1024),
                    Math.max(0, TaskRunner.availableMemory()) / (1024 * 1024),
                    dataset.sampleCount(), dataset.featureCount()));
            setStatus("Not run — the dataset is too large for the available memory.");
            done.run();
            return;
        }

        // Reset before each start, so a Cancel clicked during an earlier run cannot stop this one.
        cancelRequested = false;
        ProgressListener listener = new ProgressListener() {
            // Listener calls come from the worker thread; runLater moves the label and progress
            // updates onto the FX thread.
            @Override public void onMessage(String message) {
                javafx.application.Platform.runLater(() -> setStatus(message));
            }
            @Override public void onProgress(double done, double total) {
                // A total of zero or less is ignored, which avoids dividing by zero. For example,
                // 25 of 100 shows 0.25.
                if (total > 0) {
                    javafx.application.Platform.runLater(() -> progressIndicator.setProgress(done / total));
                }
            }
            @Override public boolean isCancelled() {
                return cancelRequested;
            }
        };

        // The wall-clock time is stored with the run, while the monotonic nanoTime measures its
        // duration.
        LocalTime started = LocalTime.now();
        long nanosStart = System.nanoTime();
        setStatus("Running " + method.getName() + "…");
        // The task name is the method id with a prefix, for example explore-pca for the pca
        // method.
        taskRunner.start("explore-" + method.getId(),
                () -> method.getRunner().run(dataset, params, listener),
                new TaskRunner.TaskListener<List<AnalysisOutput>>() {
                    // Null checks cover callbacks that arrive before buildConfigure has built the
                    // controls. Resetting the progress to -1 makes the indicator indeterminate for
                    // the next run.
                    @Override
                    public void onBusyChanged(boolean busy) {
                        if (progressIndicator != null) {
                            progressIndicator.setVisible(busy);
                            if (!busy) {
                                progressIndicator.setProgress(-1);
                            }
                        }
                        if (runButton != null) {
                            runButton.setDisable(busy);
                        }
                        if (cancelButton != null) {
                            cancelButton.setVisible(busy);
                            cancelButton.setManaged(busy);
                        }
                    }

                    @Override
                    public void onSuccess(List<AnalysisOutput> result) {
                        // The record keeps the same params map and dataset the run used, plus the
                        // start time and elapsed duration.
                        RunRecord run = new RunRecord(
                                method.getId(), method.getName(), params, dataset,
                                started, java.time.Duration.ofNanos(System.nanoTime() - nanosStart),
                                result);
                        // A recipe's note is restored only when it has text, so a blank note never
                        // overwrites the record's own.
                        if (recipeNote != null && !recipeNote.isBlank()) {
                            run.setNote(recipeNote);
                        }
                        context.getExplorer().addRun(run);
                        setStatus(method.getName() + " complete.");
                        tabs.getSelectionModel().select(resultsTab);
                        // done runs last, so the next replayed recipe starts only after this run
                        // has been recorded.
                        done.run();
                    }

                    @Override
                    public void onFailure(Throwable error, boolean outOfMemory) {
                        // Cancellation is checked first across the whole cause chain, so a wrapped
                        // cancel shows as cancelled rather than as a failure.
                        if (isCancellation(error)) {
                            setStatus(method.getName() + " cancelled.");
                        } else if (outOfMemory) {
                            showMemoryWarning("The computation ran out of memory while running "
                                    + method.getName() + ".");
                            setStatus("Failed — out of memory. See the suggestions and try again.");
                        } else {
                            // Falls back to a fixed text when the error or its message is null.
                            setStatus(method.getName() + " could not be computed: "
                                    + (error != null && error.getMessage() != null
                                    ? error.getMessage() : "unknown error"));
                        }
                        done.run();
                    }
                });
    }

    // ── Save runs / Load runs ─────────────────────────────────────────────

    private void saveRuns() {
        // A true result from the demo notice ends the save before any dialog opens.
        if (DemoDialog.showDemoNotice()) {
            return;
        }
        if (context.getExplorer().runs().isEmpty()) {
            setStatus("Nothing to save — run an analysis first.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save analysis runs");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Explore runs (*.runs.json)", "*.runs.json"));
        chooser.setInitialFileName("exploration.runs.json");
        File file = showSaveDialog(chooser);
        if (file == null) {
            return;
        }
        try {
            // All runs are written as one recipes document. Any exception, from serializing or
            // from the write, only updates the status.
            Files.writeString(file.toPath(), RunRecipes.serialize(context.getExplorer().runs()));
            setStatus("Saved " + context.getExplorer().runs().size() + " run(s) to " + file.getName() + ".");
        } catch (Exception ex) {
            setStatus("Could not save runs: " + ex.getMessage());
        }
    }

    private void loadRuns() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Load analysis runs");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Explore runs (*.runs.json)", "*.runs.json"));
        File file = showOpenDialog(chooser);
        if (file == null) {
            return;
        }
        java.util.List<RunRecipes.Recipe> recipes;
        try {
            // A read or parse failure stops the load with a status message, and no run is
            // replayed.
            recipes = RunRecipes.parse(Files.readString(file.toPath()));
        } catch (Exception ex) {
            setStatus("Could not read runs file: " + ex.getMessage());
            return;
        }
        if (recipes.isEmpty()) {
            setStatus("The file contains no runs.");
            return;
        }
        // Re-execute the recipes one after another against the current dataset.
        replayRecipes(new ArrayDeque<>(recipes), recipes.size());
    }

    /** Runs the next recipe, then chains on to the remaining ones. */
    private void replayRecipes(Deque<RunRecipes.Recipe> remaining, int total) {
        // ArrayDeque holds no nulls, so poll returns null only once every recipe has been taken,
        // which ends the chain.
        RunRecipes.Recipe recipe = remaining.poll();
        if (recipe == null) {
            setStatus("Loaded " + total + " run(s).");
            return;
        }
        // A recipe whose method id is not in this catalog, such as one missing from a preset, is
        // skipped and the chain continues.
        AnalysisMethod method = catalog.byId(recipe.methodId());
        Runnable next = () -> replayRecipes(remaining, total);
        if (method == null) {
            setStatus("Skipped unknown method '" + recipe.methodId() + "'.");
            next.run();
            return;
        }
        // The saved values are coerced against the parameter definitions the method builds for the
        // active dataset.
        Map<String, Object> params = RunRecipes.coerceParams(
                method.buildParameters(context.getActiveDataset()), recipe.params());
        // The count is taken after poll. With total 3, the first recipe leaves 2 in the deque and
        // shows "Replaying 1/3".
        setStatus(String.format("Replaying %d/%d: %s…",
                total - remaining.size(), total, method.getName()));
        // next is handed over as the callback, so the following recipe starts only once runMethod
        // calls done on any of its paths.
        runMethod(method, params, recipe.note(), next);
    }

    // ── Results tab ────────────────────────────────────────────────────────

    private void buildResults() {
        // selectMethod fills the cache before calling this method, so the lookup finds the current
        // method's view.
        ResultView view = viewCache.get(selectedMethod.getId());
        resultsPane.getChildren().clear();
        exportPane.getChildren().clear();

        // The id lets clearResults and showMetrics find this box again through findById.
        VBox metricsHost = new VBox(8);
        metricsHost.setId("metrics-host");

        // One inner tab per section of the method's view, each wrapped in
        // its own scroll pane.
        TabPane inner = new AutoHeightTabPane();
        inner.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        inner.getStyleClass().add("pca-tabs");
        inner.setMinHeight(520);
        // Each section gets its own inner tab and scroll pane, in the order the view supplies
        // them.
        for (ResultView.Section section : view.sections()) {
            inner.getTabs().add(newTab(section.title(), scrollWrap(section.node())));
        }
        VBox.setVgrow(inner, Priority.ALWAYS);
        resultsPane.getChildren().addAll(metricsHost, inner);

        // The method's own export controls go on the Export tab; the demo
        // adds a notice.
        Node exportNode = view.buildNode();
        if (DemoDialog.isDemo()) {
            exportPane.getChildren().add(
                    styledLabel(DemoDialog.message(), "text-muted"));
        }
        if (exportNode != null) {
            exportPane.getChildren().add(exportNode);
            exportTab.setDisable(false);
        } else {
            exportPane.getChildren().add(styledLabel(
                    DemoDialog.isDemo()
                            ? "Saving and exporting are switched off in the demo."
                            : "This method exports from its own view: the Save button on each plot's "
                            + "toolbar, and any export button in the results"
                            + (includesVolcano()
                                    ? " (for the Volcano plot, \"Export significant…\")."
                                    : "."),
                    "text-muted"));
        }
    }

    /**
     * Displays a run's result in the taskbar and shows metrics +
     * interpretation for it — called when a run is selected.
     */
    private void showRun(RunRecord run) {
        // Runs whose method this catalog does not hold are not shown at all.
        AnalysisMethod method = catalog.byId(run.getMethodId());
        if (method == null) {
            return;
        }
        // Switching methods rebuilds the tabs around the run's view before it renders.
        if (selectedMethod == null || !selectedMethod.getId().equals(method.getId())) {
            // Switch the taskbar to the run's method first.
            selectMethod(method);
        }
        // Renders into the cached view, then unlocks the tabs that show the metrics and
        // interpretation below.
        viewCache.get(method.getId()).render(run);
        setLaterTabsEnabled(true);
        showMetrics(run);
        showInterpretation(method, run);
    }

    /** The run's scored values as metric cards. */
    private void showMetrics(RunRecord run) {
        // Returns early when buildResults has not created the metrics host yet.
        if (!(findById(resultsPane, "metrics-host") instanceof VBox panel)) {
            return;
        }
        panel.getChildren().clear();
        // No ScoredValues, or an empty score map, leaves the host empty.
        ScoredValues scores = run.resultOf(ScoredValues.class);
        if (scores == null || scores.getScores().isEmpty()) {
            return;
        }
        FlowPane metrics = new FlowPane(12, 12);
        // One card per score, in the map's iteration order, with each value passed through
        // formatNumber.
        scores.getScores().forEach((name, value) ->
                metrics.getChildren().add(new MetricCard(name, formatNumber(value), null)));
        panel.getChildren().add(metrics);
    }

    /** Auto-generated findings + the editable per-run note. */
    private void showInterpretation(AnalysisMethod method, RunRecord run) {
        interpretPane.getChildren().clear();
        // The findings come from the method, so each method decides what it reports for a run.
        List<Finding> findings = method.findings(run);

        Label heading = new Label("Interpretation");
        heading.getStyleClass().add("card-title");
        interpretPane.getChildren().add(heading);

        if (findings.isEmpty()) {
            interpretPane.getChildren().add(styledLabel(
                    "No automatic interpretation is available for this method yet.", "text-muted"));
        }
        for (Finding finding : findings) {
            VBox card = new VBox(4);
            card.getStyleClass().add("card");
            Label message = new Label(levelIcon(finding.level()) + "  " + finding.message());
            message.getStyleClass().add("card-title");
            Label detail = styledLabel(finding.detail(), "card-subtitle");
            card.getChildren().addAll(message, detail);
            interpretPane.getChildren().add(card);
        }

        Label noteHeading = new Label("Your notes on this run");
        noteHeading.getStyleClass().add("card-title");
        // Each edit is written straight into the run, so a later Save runs… stores the note
        // without any explicit commit.
        TextArea notes = new TextArea(run.getNote());
        notes.setPromptText("Observations, decisions, follow-ups… (saved with the run)");
        notes.setWrapText(true);
        notes.setPrefRowCount(4);
        notes.textProperty().addListener((obs, old, now) -> run.setNote(now));
        VBox noteCard = new VBox(8, noteHeading, notes);
        noteCard.getStyleClass().add("card");
        interpretPane.getChildren().add(noteCard);
    }

    private static boolean isCancellation(Throwable error) {
        // Walks the cause chain. A RuntimeException wrapping a ComputationCancelledException, for
        // example, counts as a cancellation.
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof ComputationCancelledException) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    private void setLaterTabsEnabled(boolean enabled) {
        // Does nothing before initialize has created the tabs; the Results and Interpret tabs
        // always change together.
        if (resultsTab != null) {
            resultsTab.setDisable(!enabled);
            interpretTab.setDisable(!enabled);
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private void setStatus(String message) {
        // Before the first buildConfigure there is no label, and the message is dropped.
        if (statusLabel != null) {
            statusLabel.setText(message);
        }
    }

    private static String formatNumber(double value) {
        // Whole finite values print without decimals, so 42.0 gives "42". Others get two decimals
        // in the default locale, so 3.14159 gives "3.14". Infinity is excluded because rint leaves
        // it unchanged, and NaN fails the equality and is formatted instead.
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return Long.toString((long) value);
        }
        return String.format("%.2f", value);
    }

    private static String levelIcon(Finding.Level level) {
        // The switch covers all three levels, so it needs no default branch.
        return switch (level) {
            case INFO -> "ℹ";
            case WARNING -> "⚠";
            case CRITICAL -> "⛔";
        };
    }

    private static Label styledLabel(String text, String styleClass) {
        Label label = new Label(text);
        label.getStyleClass().add(styleClass);
        label.setWrapText(true);
        return label;
    }

    private static VBox newColumn() {
        VBox box = new VBox(12);
        box.setFillWidth(true);
        return box;
    }

    private Tab newTab(String title, Node content) {
        return new Tab(title, content);
    }

    /** Wraps content in a scroll pane that stretches its child to full width. */
    private static Node scrollWrap(Node content) {
        // fitToWidth stretches the content to the pane's width, so sections do not scroll
        // sideways.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        // Edge-to-edge with a transparent background.
        scroll.getStyleClass().add("edge-to-edge");
        scroll.setStyle("-fx-background-color: transparent;");
        // A VBox child also stretches its own children to the full width.
        if (content instanceof VBox box) {
            box.setFillWidth(true);
        }
        return scroll;
    }

    /** Depth-first search for a node (itself or a descendant) carrying the given id. */
    private static Node findById(Node node, String id) {
        // Pre-order depth-first search in which the first match wins. A node without an id never
        // matches, since equals(null) is false.
        if (id.equals(node.getId())) {
            return node;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Node found = findById(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Tells the user why a method was not run and how to fix it, rather than letting
     * the analysis run out of memory.
     */
    private void showMemoryWarning(String details) {
        // showAndWait blocks until the user closes the dialog, so the status update that follows
        // appears after it.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Insufficient memory");
        alert.setHeaderText("The analysis was not run to protect the application from running out of memory.");
        alert.setContentText(details + "\n\n"
                + "You can try one or more of the following:\n"
                + "  • Reduce the number of samples or variables (e.g. feature selection in Preprocess).\n"
                + "  • Increase the Java heap size, e.g. launch with -Xmx4g.\n"
                + "  • Lower any component/neighbour counts.\n\n"
                + "The application remains usable — adjust the settings and try again.");
        alert.getDialogPane().setPrefWidth(560);
        alert.showAndWait();
    }

    /** Shows the chooser's open dialog over this step's window; package-private so tests can
     * answer it with a file. */
    File showOpenDialog(FileChooser chooser) {
        // Needs the step to be attached to a scene, since the window is taken from content's
        // scene.
        return chooser.showOpenDialog(content.getScene().getWindow());
    }

    /** Shows the chooser's save dialog over this step's window; package-private so tests can
     * answer it with a file. */
    File showSaveDialog(FileChooser chooser) {
        // Returns null when the user cancels; saveRuns then stops without writing.
        return chooser.showSaveDialog(content.getScene().getWindow());
    }
}
