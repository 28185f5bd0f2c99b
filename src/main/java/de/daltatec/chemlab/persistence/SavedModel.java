/*
 * Holds everything needed to apply a trained classifier to new samples: feature names, fitted
 * transformers, the preprocessing description and the classifier model. It also carries metadata
 * such as the note, parameters, metrics and validation summary. The thirteen-argument constructor
 * delegates to the fourteen-argument one with a null area-set ID. The constructor replaces null
 * arrays, lists and maps with empty ones and copies the non-null ones. toPipeline rebuilds the
 * predict-time TrainedPipeline from the stored parts. Instances pass through Java serialization,
 * which ModelFiles.load reads back under a class filter.
 */
package de.daltatec.chemlab.persistence;

import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.predict.TrainedPipeline;
import de.daltatec.chemlab.preprocessing.Transformer;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ein serialisierbarer Schnappschuss <em>aller</em> Zustände, die nötig sind, um ein
 * einmal trainiertes Modell später auf neue Proben anzuwenden: die angepassten
 * Vorverarbeitungsschritte, das Vorhersagemodell sowie Metadaten (Parameter,
 * Metriken, Validierungszusammenfassung).
 */
public final class SavedModel implements Serializable {

    /**
     * Format version stored in {@link #formatVersion()}.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Java serialization compares this value on read, so changing it makes previously written
     * files fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Always set from FORMAT_VERSION in the constructor; a deserialized instance carries the value
     * it was written with.
     */
    private final int formatVersion;
    private final String appVersion;
    private final long savedAtEpochMillis;

    private final String classifierId;
    private final String classifierName;
    private final String[] featureNames;
    private final List<Transformer> fitted;
    private final String preprocessingDescription;
    private final ClassifierModel model;
    private final List<String> classNames;

    private final String note;
    private final Map<String, String> parameters;
    private final Map<String, String> metrics;
    private final String validationSummary;
    private final String areaSetId;

    public SavedModel(String appVersion, long savedAtEpochMillis,
                      String classifierId, String classifierName,
                      String[] featureNames, List<Transformer> fitted,
                      String preprocessingDescription, ClassifierModel model,
                      List<String> classNames, String note,
                      Map<String, String> parameters, Map<String, String> metrics,
                      String validationSummary) {
        // Delegates with areaSetId set to null, so models built through this constructor report no
        // area set.
        this(appVersion, savedAtEpochMillis, classifierId, classifierName, featureNames,
                fitted, preprocessingDescription, model, classNames, note, parameters,
                metrics, validationSummary, null);
    }

    public SavedModel(String appVersion, long savedAtEpochMillis,
                      String classifierId, String classifierName,
                      String[] featureNames, List<Transformer> fitted,
                      String preprocessingDescription, ClassifierModel model,
                      List<String> classNames, String note,
                      Map<String, String> parameters, Map<String, String> metrics,
                      String validationSummary, String areaSetId) {
        this.formatVersion = FORMAT_VERSION;
        this.appVersion = appVersion;
        this.savedAtEpochMillis = savedAtEpochMillis;
        this.classifierId = classifierId;
        this.classifierName = classifierName;
        // Null becomes an empty array; the clone here and in featureNames() keeps the stored array
        // separate from the callers' arrays.
        this.featureNames = featureNames == null ? new String[0] : featureNames.clone();
        // List.copyOf gives an unmodifiable list and throws NullPointerException on a null
        // element; the transformers themselves are shared, not copied.
        this.fitted = fitted == null ? List.of() : List.copyOf(fitted);
        this.preprocessingDescription = preprocessingDescription;
        this.model = model;
        this.classNames = classNames == null ? List.of() : List.copyOf(classNames);
        this.note = note;
        // Null becomes an immutable empty Map.of(); otherwise a LinkedHashMap copy keeps the
        // caller's iteration order. The metrics map below follows the same rule.
        this.parameters = parameters == null ? Map.of() : new LinkedHashMap<>(parameters);
        this.metrics = metrics == null ? Map.of() : new LinkedHashMap<>(metrics);
        this.validationSummary = validationSummary;
        this.areaSetId = areaSetId;
    }

    /**
     * Rekonstruiert das gespeicherte Predict-Time-Objekt (fitted Transformers + Modell).
     */
    public TrainedPipeline toPipeline() {
        // Uses only the four predict-time parts; the note, parameters, metrics and other metadata
        // are not part of the pipeline.
        return new TrainedPipeline(featureNames, fitted, preprocessingDescription, model);
    }

    // --- metadata ---------------------------------------------------------------------

    public int formatVersion() {
        return formatVersion;
    }

    public String appVersion() {
        return appVersion;
    }

    public long savedAtEpochMillis() {
        return savedAtEpochMillis;
    }

    public String classifierId() {
        return classifierId;
    }

    public String classifierName() {
        return classifierName;
    }

    public String[] featureNames() {
        return featureNames.clone();
    }

    public List<Transformer> fitted() {
        return fitted;
    }

    public String preprocessingDescription() {
        return preprocessingDescription;
    }

    public ClassifierModel model() {
        return model;
    }

    public List<String> classNames() {
        return classNames;
    }

    public String note() {
        return note;
    }

    public Map<String, String> parameters() {
        return parameters;
    }

    public Map<String, String> metrics() {
        return metrics;
    }

    public String validationSummary() {
        return validationSummary;
    }

    /**
     * Null when built through the thirteen-argument constructor or when null was passed in.
     */
    public String areaSetId() {
        return areaSetId;
    }
}
