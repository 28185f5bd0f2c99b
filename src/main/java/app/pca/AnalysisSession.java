package app.pca;

import java.util.List;
import java.util.Set;

import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.classify.RunHistory;
import de.daltatec.chemlab.classify.predict.UnknownSamples;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.PlsFitResult;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.ValidationResult;
import de.daltatec.chemlab.preprocessing.Transformer;
import de.daltatec.chemlab.regress.RegressorSelection;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The state one wizard run shares between its steps: the loaded, the known and the preprocessed
 * dataset, the analysis type, the model settings and results, and the run lists of Explore,
 * Classify and Regress.
 */
public final class AnalysisSession {

    private final ObjectProperty<Dataset> baseDataset = new SimpleObjectProperty<>(this, "baseDataset");
    private final ObjectProperty<Dataset> workingDataset = new SimpleObjectProperty<>(this, "workingDataset");
    private final ObjectProperty<Dataset> selectedDataset = new SimpleObjectProperty<>(this, "selectedDataset");
    private final ObjectProperty<AnalysisType> analysisType =
            new SimpleObjectProperty<>(this, "analysisType", AnalysisType.CLASSIFICATION);

    private final de.daltatec.chemlab.explore.RunHistory explorer = new de.daltatec.chemlab.explore.RunHistory();
    private final RunHistory classifier = new RunHistory();
    private final RegressorSelection regressor = new RegressorSelection();

    private String sessionId;
    private Set<String> allowedLabels;
    private Dataset unknownDataset;
    private String datasetLabel;
    private List<Transformer> transformers;
    private ModelOptions settings;
    private ValidationResult calibration;
    private PlsFitResult summary;
    private Projector projector;
    private ModelReport assistantState;

    /** The imported dataset with the known samples, before any preprocessing. */
    public ObjectProperty<Dataset> baseDatasetProperty() {
        return baseDataset;
    }

    public Dataset getBaseDataset() {
        return baseDataset.get();
    }

    public void setBaseDataset(Dataset dataset) {
        baseDataset.set(dataset);
    }

    /** Every loaded sample, the unknown ones included, before {@link #runAnalysis} splits them. */
    public Dataset getWorkingDataset() {
        return workingDataset.get();
    }

    public void setWorkingDataset(Dataset dataset) {
        workingDataset.set(dataset);
    }

    /** The preprocessed dataset the analysis steps work on; null means the base dataset. */
    public ReadOnlyObjectProperty<Dataset> selectedDatasetProperty() {
        return selectedDataset;
    }

    public void setSelectedDataset(Dataset dataset) {
        selectedDataset.set(dataset);
    }

    /** The preprocessed dataset when one is set, else the base dataset. */
    public Dataset getActiveDataset() {
        Dataset selected = selectedDataset.get();
        return selected != null ? selected : baseDataset.get();
    }

    /** The dataset that runs are compared against to tell whether they are stale. */
    public Dataset getDataFingerprint() {
        return getActiveDataset();
    }

    /**
     * Splits the samples labelled {@code unknownLabel} off the working dataset (the base dataset
     * when no working dataset is set): the known samples become the base dataset and the unknown
     * ones are kept for prediction. A preprocessed dataset of the former base is dropped.
     *
     * @return the known samples (null when every sample is unknown)
     */
    public Dataset runAnalysis(String unknownLabel) {
        Dataset source = workingDataset.get() != null ? workingDataset.get() : baseDataset.get();
        UnknownSamples.SplitResult split = UnknownSamples.split(source, unknownLabel);
        unknownDataset = split.unknown();
        selectedDataset.set(null);
        baseDataset.set(split.known());
        return split.known();
    }

    /** The samples split off by {@link #runAnalysis} for prediction, without labels; may be null. */
    public Dataset getUnknownDataset() {
        return unknownDataset;
    }

    /** Description of the preprocessing behind the working dataset; null or "None" when there is none. */
    public String getDatasetLabel() {
        return datasetLabel;
    }

    public void setDatasetLabel(String datasetLabel) {
        this.datasetLabel = datasetLabel;
    }

    /** The fitted preprocessing steps behind the selected dataset, in order; null when none were applied. */
    public List<Transformer> getTransformers() {
        return transformers;
    }

    public void setTransformers(List<Transformer> transformers) {
        this.transformers = transformers;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public ObjectProperty<AnalysisType> analysisTypeProperty() {
        return analysisType;
    }

    public AnalysisType getAnalysisType() {
        return analysisType.get();
    }

    public void setAnalysisType(AnalysisType type) {
        analysisType.set(type);
    }

    /** Ids of the methods this session may offer; null allows every method. */
    public Set<String> getAllowedLabels() {
        return allowedLabels;
    }

    public void setAllowedLabels(Set<String> allowedLabels) {
        this.allowedLabels = allowedLabels;
    }

    /** The model settings chosen for the session; null until a step sets them. */
    public ModelOptions getSettings() {
        return settings;
    }

    public void setSettings(ModelOptions settings) {
        this.settings = settings;
    }

    /** The data-quality profile of the base dataset, kept so the Quality step need not redo it. */
    public ValidationResult getCalibration() {
        return calibration;
    }

    public void setCalibration(ValidationResult calibration) {
        this.calibration = calibration;
    }

    /** The fitted PLS model of the session; null until one is trained. */
    public PlsFitResult getSummary() {
        return summary;
    }

    public void setSummary(PlsFitResult summary) {
        this.summary = summary;
    }

    /** The projector of the latest score model (PCA or PLS), as set by {@link #setProjector}. */
    public Projector getEvaluation() {
        return projector;
    }

    public void setProjector(Projector projector) {
        this.projector = projector;
    }

    /** The assistant's report on the session's model; null until one is built. */
    public ModelReport getAssistantState() {
        return assistantState;
    }

    public void setAssistantState(ModelReport assistantState) {
        this.assistantState = assistantState;
    }

    /** The Explore step's runs. */
    public de.daltatec.chemlab.explore.RunHistory getExplorer() {
        return explorer;
    }

    /** The Classify step's runs. */
    public RunHistory getClassifier() {
        return classifier;
    }

    /** The Classify step's runs, the same holder as {@link #getClassifier()}. */
    public RunHistory getRunModel() {
        return classifier;
    }

    /** The Regress step's runs. */
    public RegressorSelection getRegressor() {
        return regressor;
    }
}
