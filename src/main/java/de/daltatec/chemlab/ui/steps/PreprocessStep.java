package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.persistence.PersistenceException;
import de.daltatec.chemlab.persistence.PipelineIo;
import de.daltatec.chemlab.preprocessing.MethodCategory;
import de.daltatec.chemlab.preprocessing.MethodSpec;
import de.daltatec.chemlab.preprocessing.PipelineStep;
import de.daltatec.chemlab.preprocessing.PreprocessPlan;
import de.daltatec.chemlab.preprocessing.PreprocessingAdvisor;
import de.daltatec.chemlab.preprocessing.PreprocessingCatalog;
import de.daltatec.chemlab.preprocessing.PreprocessingPipeline;
import de.daltatec.chemlab.preprocessing.Transformer;
import de.daltatec.chemlab.preprocessing.UndoHistory;
import de.daltatec.chemlab.ui.explore.ParameterPanel;
import de.daltatec.chemlab.ui.layout.ColumnsPane;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import app.pca.AnalysisSession;
import app.pca.WizardStepBase;

/**
 * Preprocess Step - build, tune and apply the preprocessing pipeline.
 *
 * <p>Features:
 * <ul>
 *   <li>Method library grouped by category</li>
 *   <li>Pipeline editor (add, remove, reorder) with the parameters of the selected step</li>
 *   <li>Undo/redo, a suggested pipeline with its reasons, save/load as JSON</li>
 *   <li>Apply: the processed dataset, its transformers, its label and its scaling go into the
 *       session, where Explore, Classify, Regress and Report read them</li>
 * </ul>
 *
 * <p>Scaling methods with a model scaling (mean centring, autoscale, Pareto) are not applied to
 * the data here: the models scale per cross-validation fold, so they only set the session's
 * scaling.
 */
public class PreprocessStep extends WizardStepBase {

    @FXML
    private StackPane content;
    @FXML
    private Label titleLabel;
    @FXML
    private Label subtitleLabel;

    /**
     * False for integrated peak tables (the VOCal module): methods that work along an ordered
     * signal axis are not offered.
     */
    private final boolean rawSpectra;
    /** The library's methods, in catalogue order. */
    final List<MethodSpec> offeredMethods;

    /** The pipeline being edited, top to bottom. */
    final ObservableList<PipelineStep> steps = FXCollections.observableArrayList();
    private final UndoHistory history = new UndoHistory();
    /** The steps last applied, re-applied when the imported dataset changes; null before. */
    private List<PipelineStep> appliedSteps;
    /** Set while the step fills the parameter panel, so that is not taken as an edit. */
    private boolean updating;

    // ---- Controls ----
    private final ListView<PipelineStep> pipelineList = new ListView<>(steps);
    private final VBox parameterBox = new VBox(10);
    private final VBox suggestionBox = new VBox(8);
    private ParameterPanel parameterPanel;
    private Button undoButton;
    private Button redoButton;
    final Label statusLabel = new Label();

    public PreprocessStep(AnalysisSession session) {
        this(session, true);
    }

    private PreprocessStep(AnalysisSession session, boolean rawSpectra) {
        super(session, "preprocess", "Preprocess",
                "Clean, normalise, transform and scale the data");
        this.rawSpectra = rawSpectra;
        List<MethodSpec> methods = new ArrayList<>();
        for (MethodSpec m : PreprocessingCatalog.getAllMethods()) {
            if (rawSpectra || !m.getCategory().signalDomain()) methods.add(m);
        }
        this.offeredMethods = List.copyOf(methods);
        // Preprocessing is optional, but there must be data to preprocess.
        bindComplete(session.baseDatasetProperty().isNotNull());
        // A new import invalidates the processed data, so the applied pipeline is fitted again.
        session.baseDatasetProperty().addListener((o, a, b) -> {
            if (appliedSteps != null) applySteps(appliedSteps);
        });
    }

    /**
     * The step for the given kind of data. The VOCal module passes false: its table holds one
     * integrated value per evaluation area, so spectral methods are not offered.
     */
    public static PreprocessStep create(AnalysisSession session, boolean rawSpectra) {
        return new PreprocessStep(session, rawSpectra);
    }

    @Override
    protected Node createView() {
        return loadFxml("/fxml/preprocess-step.fxml");
    }

    @FXML
    private void initialize() {
        if (titleLabel != null) titleLabel.setText(getTitle());
        if (subtitleLabel != null) subtitleLabel.setText(getDescription());

        pipelineList.setCellFactory(l -> new StepCell());
        pipelineList.setPrefHeight(260);
        pipelineList.setPlaceholder(new Label("No steps yet — add methods from the library."));
        pipelineList.getSelectionModel().selectedItemProperty()
                .addListener((o, a, step) -> showParameters(step));

        VBox right = new VBox(16, buildPipelineCard(), card("Parameters", parameterBox),
                card("Suggested pipeline", suggestionBox));
        VBox page = new VBox(16, new ColumnsPane(440, 16, new double[]{4, 6},
                buildLibraryCard(), right));
        if (content != null) content.getChildren().setAll(page);

        showParameters(null);
        suggestionBox.getChildren().setAll(muted("Suggest a pipeline to see why each step is "
                + "proposed for this dataset."));
        refreshHistoryButtons();
    }

    // ---------------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------------

    private Node buildLibraryCard() {
        Accordion library = new Accordion();
        for (MethodCategory category : MethodCategory.values()) {
            VBox rows = new VBox(6);
            for (MethodSpec method : offeredMethods) {
                if (method.getCategory() == category) rows.getChildren().add(libraryRow(method));
            }
            // Categories without an offered method are left out.
            if (rows.getChildren().isEmpty()) continue;
            library.getPanes().add(new TitledPane(category.label(), rows));
        }
        if (!library.getPanes().isEmpty()) library.setExpandedPane(library.getPanes().get(0));
        VBox card = card("Method library", library);
        if (!rawSpectra) {
            card.getChildren().add(muted("Baseline, alignment, scatter, smoothing, derivative and "
                    + "denoising methods are not offered: each evaluation area is already "
                    + "integrated into one value."));
        }
        return card;
    }

    private Node libraryRow(MethodSpec method) {
        Label name = new Label(method.getLabel());
        name.setWrapText(true);
        Tooltip tip = new Tooltip(describe(method));
        tip.setWrapText(true);
        tip.setMaxWidth(380);
        Tooltip.install(name, tip);
        Button add = new Button("Add");
        add.getStyleClass().add("btn-ghost");
        add.setOnAction(e -> addMethod(method));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(8, name, spacer, add);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private Node buildPipelineCard() {
        Button up = new Button("▲");
        Button down = new Button("▼");
        Button remove = new Button("Remove");
        Button reset = new Button("Reset parameters");
        Button clear = new Button("Clear");
        undoButton = new Button("Undo");
        redoButton = new Button("Redo");
        up.setOnAction(e -> moveSelected(-1));
        down.setOnAction(e -> moveSelected(1));
        remove.setOnAction(e -> removeSelected());
        reset.setOnAction(e -> resetSelected());
        clear.setOnAction(e -> {
            if (steps.isEmpty()) return;
            record(null);
            steps.clear();
            changed();
        });
        undoButton.setOnAction(e -> undo());
        redoButton.setOnAction(e -> redo());
        HBox edit = new HBox(6, up, down, remove, reset, clear, undoButton, redoButton);
        edit.setAlignment(Pos.CENTER_LEFT);

        Button suggest = new Button("Suggest pipeline");
        suggest.setOnAction(e -> suggest());
        Button save = new Button("Save…");
        save.setOnAction(e -> chooseFile(true));
        Button load = new Button("Load…");
        load.setOnAction(e -> chooseFile(false));
        Button apply = new Button("Apply");
        apply.getStyleClass().add("btn-primary");
        apply.setOnAction(e -> apply());
        HBox actions = new HBox(6, suggest, save, load, apply);
        actions.setAlignment(Pos.CENTER_LEFT);

        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().add("text-muted");
        return card("Pipeline", edit, pipelineList, actions, statusLabel);
    }

    private static VBox card(String title, Node... children) {
        Label heading = new Label(title);
        heading.getStyleClass().add("card-title");
        VBox card = new VBox(10, heading);
        card.getChildren().addAll(children);
        card.getStyleClass().add("card");
        return card;
    }

    private static Label muted(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        return label;
    }

    /** Description, when to use it, caveat and references, for the library's hover text. */
    private static String describe(MethodSpec method) {
        StringBuilder text = new StringBuilder(nonNull(method.getDescription()));
        if (!nonNull(method.getUseWhen()).isEmpty()) {
            text.append("\n\nUse when: ").append(method.getUseWhen());
        }
        if (!nonNull(method.getCaveat()).isEmpty()) {
            text.append("\n\nCaveat: ").append(method.getCaveat());
        }
        if (!nonNull(method.getReferences()).isEmpty()) {
            text.append("\n\n").append(method.getReferences());
        }
        return text.toString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** A pipeline entry: position, method and its current settings, or what is wrong with them. */
    private final class StepCell extends ListCell<PipelineStep> {
        @Override
        protected void updateItem(PipelineStep step, boolean empty) {
            super.updateItem(step, empty);
            if (empty || step == null) {
                setText(null);
                setTooltip(null);
                return;
            }
            // getLabel() is the first invalid parameter's message, null when all are valid.
            String error = step.getValidationError();
            setText((getIndex() + 1) + ". " + step.getMethod().getLabel()
                    + (error != null ? "  ⚠ " + error : ""));
            setTooltip(error != null ? null : new Tooltip(step.describeTransform()));
        }
    }

    // ---------------------------------------------------------------------
    // Editing
    // ---------------------------------------------------------------------

    /**
     * Appends a method. Only one scaling method may be used, so a new one takes the place of
     * the scaling step already in the pipeline.
     */
    void addMethod(MethodSpec method) {
        record(null);
        if (method.isScaling()) {
            steps.removeIf(s -> s.getMethod().isScaling());
        }
        steps.add(new PipelineStep(method));
        pipelineList.getSelectionModel().selectLast();
        changed();
    }

    private void moveSelected(int delta) {
        int index = pipelineList.getSelectionModel().getSelectedIndex();
        int target = index + delta;
        if (index < 0 || target < 0 || target >= steps.size()) return;
        record(null);
        PipelineStep step = steps.remove(index);
        steps.add(target, step);
        pipelineList.getSelectionModel().select(target);
        changed();
    }

    private void removeSelected() {
        int index = pipelineList.getSelectionModel().getSelectedIndex();
        if (index < 0) return;
        record(null);
        steps.remove(index);
        changed();
    }

    private void resetSelected() {
        PipelineStep step = pipelineList.getSelectionModel().getSelectedItem();
        if (step == null) return;
        record(null);
        step.resetParameters();
        showParameters(step);
        changed();
    }

    /** Shows the parameters of the selected step, filled with its current values. */
    private void showParameters(PipelineStep step) {
        parameterBox.getChildren().clear();
        parameterPanel = null;
        if (step == null) {
            parameterBox.getChildren().add(muted("Select a step to edit its parameters."));
            return;
        }
        List<ParamSpec> options = step.getMethod().getOptions();
        Label name = new Label(step.getMethod().getLabel());
        name.setStyle("-fx-font-weight: bold;");
        parameterBox.getChildren().addAll(name, muted(nonNull(step.getMethod().getDescription())));
        if (options.isEmpty()) {
            parameterBox.getChildren().add(muted("This method has no parameters."));
            return;
        }
        updating = true;
        parameterPanel = new ParameterPanel(options, (key, value) -> {
            if (updating) return;
            // Repeated edits of one parameter of one step make a single undo entry.
            record("param:" + steps.indexOf(step) + ":" + key);
            step.setParameter(key, value);
            pipelineList.refresh();
            changed();
        });
        for (ParamSpec option : options) {
            parameterPanel.setValue(option.getName(), step.getParameter(option.getName()));
        }
        updating = false;
        parameterBox.getChildren().add(parameterPanel.getNode());
    }

    /** Remembers the pipeline before a change, for undo. */
    private void record(String key) {
        history.saveState(new ArrayList<>(steps), key);
    }

    void undo() {
        if (!history.canUndo()) return;
        steps.setAll(history.undo(new ArrayList<>(steps)));
        changed();
    }

    void redo() {
        if (!history.canRedo()) return;
        steps.setAll(history.redo(new ArrayList<>(steps)));
        changed();
    }

    private void changed() {
        refreshHistoryButtons();
        pipelineList.refresh();
        if (!pipelineList.getSelectionModel().isEmpty()) {
            showParameters(pipelineList.getSelectionModel().getSelectedItem());
        } else {
            showParameters(null);
        }
        setStatus("Pipeline changed — Apply to use it.", false);
    }

    private void refreshHistoryButtons() {
        if (undoButton == null) return;
        undoButton.setDisable(!history.canUndo());
        redoButton.setDisable(!history.canRedo());
    }

    // ---------------------------------------------------------------------
    // Suggest, save, load
    // ---------------------------------------------------------------------

    /** Replaces the pipeline with the advisor's plan for the imported data and shows why. */
    void suggest() {
        Dataset base = context.getBaseDataset();
        if (base == null) {
            setStatus("Import a dataset first.", true);
            return;
        }
        PreprocessPlan plan = PreprocessingAdvisor.advise(base, context.getAnalysisType(), rawSpectra);
        record(null);
        steps.setAll(plan.steps());

        suggestionBox.getChildren().setAll(muted(plan.rationale()));
        // The advisor hands one reason per step, in step order.
        for (int i = 0; i < plan.steps().size() && i < plan.reasons().size(); i++) {
            Label reason = new Label((i + 1) + ". " + plan.steps().get(i).getMethod().getLabel()
                    + " — " + plan.reasons().get(i));
            reason.setWrapText(true);
            suggestionBox.getChildren().add(reason);
        }
        for (String note : plan.notes()) {
            suggestionBox.getChildren().add(muted("• " + note));
        }
        changed();
    }

    private void chooseFile(boolean save) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(save ? "Save pipeline" : "Load pipeline");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pipeline (*.json)", "*.json"));
        javafx.stage.Window owner = content != null && content.getScene() != null
                ? content.getScene().getWindow() : null;
        if (save) {
            chooser.setInitialFileName("pipeline.json");
            File file = chooser.showSaveDialog(owner);
            if (file != null) savePipeline(file);
        } else {
            File file = chooser.showOpenDialog(owner);
            if (file != null) loadPipeline(file);
        }
    }

    void savePipeline(File file) {
        String name = file.getName().replaceFirst("(?i)\\.json$", "");
        try {
            PipelineIo.save(file, name, new ArrayList<>(steps));
            setStatus("Saved pipeline \"" + name + "\" (" + steps.size() + " steps).", false);
        } catch (PersistenceException e) {
            setStatus(e.getMessage(), true);
        }
    }

    /**
     * Loads a saved pipeline. Steps the file names but this step does not offer are skipped and
     * reported, like the methods the catalogue does not know.
     */
    void loadPipeline(File file) {
        PipelineIo.LoadedPipeline loaded;
        try {
            loaded = PipelineIo.load(file);
        } catch (PersistenceException e) {
            setStatus(e.getMessage(), true);
            return;
        }
        List<String> warnings = new ArrayList<>(loaded.warnings());
        List<PipelineStep> kept = new ArrayList<>();
        for (PipelineStep step : loaded.steps()) {
            if (offeredMethods.contains(step.getMethod())) {
                kept.add(step);
            } else {
                warnings.add(step.getMethod().getLabel() + " is not offered here and was skipped.");
            }
        }
        record(null);
        steps.setAll(kept);
        changed();
        String text = "Loaded pipeline \"" + loaded.name() + "\" (" + kept.size() + " steps).";
        setStatus(warnings.isEmpty() ? text : text + " " + String.join(" ", warnings),
                !warnings.isEmpty());
    }

    // ---------------------------------------------------------------------
    // Apply
    // ---------------------------------------------------------------------

    /** Fits the pipeline on the imported dataset and hands the results to the session. */
    void apply() {
        applySteps(new ArrayList<>(steps));
    }

    private void applySteps(List<PipelineStep> pipelineSteps) {
        Dataset base = context.getBaseDataset();
        if (base == null) {
            setStatus("Import a dataset first.", true);
            return;
        }
        for (PipelineStep step : pipelineSteps) {
            String error = step.getValidationError();
            if (error != null) {
                setStatus(step.getMethod().getLabel() + ": " + error, true);
                return;
            }
        }
        PreprocessingPipeline pipeline = new PreprocessingPipeline();
        Scaling scaling = Scaling.NONE;
        for (PipelineStep step : pipelineSteps) {
            Scaling modelScaling = step.isScaling() ? step.buildScaling() : null;
            // A scaling the models know is left to them; every other step changes the data.
            if (modelScaling != null && modelScaling != Scaling.NONE) {
                scaling = modelScaling;
            } else {
                pipeline.add(step.buildTransformer());
            }
        }
        Dataset processed;
        try {
            processed = pipeline.fitApply(base);
        } catch (RuntimeException e) {
            setStatus("The pipeline failed on this dataset: " + e.getMessage(), true);
            return;
        }
        appliedSteps = pipelineSteps;

        List<Transformer> transformers = new ArrayList<>(pipeline.stages());
        context.setTransformers(transformers);
        context.setDatasetLabel(transformers.isEmpty() ? null : pipeline.describe());
        ModelOptions settings = context.getSettings();
        if (settings == null) {
            settings = new ModelOptions();
            context.setSettings(settings);
        }
        settings.setScaling(scaling);
        // Set last: the dataset's listeners read the label, transformers and scaling.
        context.setSelectedDataset(processed);

        setStatus("Applied: " + (transformers.isEmpty() ? "no transformation" : pipeline.describe())
                + " · scaling " + scaling.label() + " · " + processed.sampleCount()
                + " samples × " + processed.featureCount() + " features.", false);
    }

    private void setStatus(String text, boolean error) {
        statusLabel.getStyleClass().remove("tl-critical");
        if (error) statusLabel.getStyleClass().add("tl-critical");
        statusLabel.setText(text);
    }
}
