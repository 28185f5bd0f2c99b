/*
 * Holds one finished regression run. The constructor fixes its identity, parameters, validation
 * settings, dataset and the dataset's fingerprint, model, evaluation result and timing. Note,
 * assistant report, tuning result and extra data stay settable afterwards. displayLabel turns the
 * parameter map into a short text of at most 44 characters plus an ellipsis, formatting numbers
 * through formatNumber.
 */
package de.daltatec.chemlab.regress;

import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.classify.tune.TuningResult;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.DatasetFingerprint;
import de.daltatec.chemlab.regress.eval.RegressionResult;

import app.pca.EvalOptions;
import app.RunExtra;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** A completed regression run: model, evaluation result and run metadata. */
public final class RegressionRun {

    /**
     * Static and atomic, so ids stay unique across all runs created in this JVM, even from several
     * threads.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final String id;
    private final String regressorId;
    private final String regressorName;
    private final Map<String, Object> params;
    /** Validation strategy this run was evaluated with. */
    private final EvalOptions validation;

    /** The dataset this run was evaluated on. */
    private final Dataset dataset;
    /** Fingerprint of the dataset. */
    private final String datasetKey;

    private final RegressorModel model;
    private final RegressionResult result;
    private final LocalTime started;
    private final Duration duration;

    /** Free annotation. */
    private String note = "";

    /** Assistant report; {@code null} until set. */
    private ModelReport assistant;

    /** Tuning result; {@code null} until set. */
    private TuningResult tuning;

    /** Extra run data; {@code null} until set. */
    private RunExtra extra;

    public RegressionRun(String regressorId, String regressorName, Map<String, Object> params,
                         EvalOptions validation, Dataset dataset,
                         RegressorModel model, RegressionResult result,
                         LocalTime started, Duration duration) {
        // For example, the third run created overall, for regressor "pls", gets the id "pls#3".
        this.id = regressorId + "#" + SEQUENCE.incrementAndGet();
        this.regressorId = regressorId;
        this.regressorName = regressorName;
        // Copying into a LinkedHashMap detaches the run from the caller's map and keeps its entry
        // order, which paramSummary and getParams follow.
        this.params = new LinkedHashMap<>(params);
        this.validation = validation;
        this.dataset = dataset;
        // Computed once here, so the key stays fixed for the run's lifetime.
        this.datasetKey = fingerprint(dataset);
        this.model = model;
        this.result = result;
        this.started = started;
        this.duration = duration;
    }

    /** Dataset fingerprint. */
    public static String fingerprint(Dataset dataset) {
        // Only delegates to the fingerprint computation. The result becomes the run's datasetKey.
        return DatasetFingerprint.fingerprint(dataset);
    }

    public String getId() { return id; }
    public String getRegressorId() { return regressorId; }
    public String getRegressorName() { return regressorName; }
    /**
     * Read-only view, so callers cannot change the parameters through it.
     */
    public Map<String, Object> getParams() { return Collections.unmodifiableMap(params); }
    public EvalOptions getValidation() { return validation; }
    public Dataset getDataset() { return dataset; }
    public String getDatasetKey() { return datasetKey; }
    public RegressorModel getModel() { return model; }
    public RegressionResult getResult() { return result; }
    public LocalTime getStarted() { return started; }

    public String getNote() { return note; }
    /**
     * null is stored as an empty string, so getNote never returns null.
     */
    public void setNote(String note) { this.note = note == null ? "" : note; }

    public ModelReport getAssistant() { return assistant; }
    public void setAssistant(ModelReport assistant) { this.assistant = assistant; }

    public TuningResult getTuning() { return tuning; }
    public void setTuning(TuningResult tuning) { this.tuning = tuning; }

    public RunExtra getExtra() { return extra; }
    public void setExtra(RunExtra extra) { this.extra = extra; }

    /** Regressor name plus an abbreviated parameter summary. */
    public String displayLabel() {
        String summary = paramSummary();
        // With no summary the label is just the regressor name; otherwise it reads like "PLS ·
        // components=5 scale".
        return summary.isEmpty() ? regressorName : regressorName + " · " + summary;
    }

    private String paramSummary() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            String part;
            // A true flag shows only its key, a number shows key=value, and any other value shows
            // only its own text without the key.
            if (value instanceof Boolean flag) {
                if (!flag) {
                    continue;   // off flags stay out of the summary
                }
                part = entry.getKey();
            } else if (value instanceof Number number) {
                part = entry.getKey() + "=" + formatNumber(number.doubleValue());
            } else {
                part = String.valueOf(value);
            }
            // The +1 reserves room for the separating space even before the first part. With 40
            // characters built, a 9-character part gives 50 > 44, so an ellipsis is added and all
            // later parameters are dropped.
            if (sb.length() + part.length() + 1 > 44) {
                sb.append('…');
                break;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static String formatNumber(double value) {
        // Whole numbers below 1e15 in magnitude print as integers, so 5.0 gives "5". Infinities
        // fail the magnitude test and NaN fails the equality, so both go to the format path.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        // Three significant digits with a '.' separator: 0.5 becomes "0.500" and is trimmed to
        // "0.5", 0.012345 becomes "0.0123", and 1234.5 becomes "1.23e+03". Exponent forms are not
        // trimmed, since 1.0e-10 as "1.00e-10" would otherwise lose a digit of its exponent.
        String formatted = String.format(Locale.ROOT, "%.3g", value);
        if (formatted.contains(".") && !formatted.contains("e") && !formatted.contains("E")) {
            formatted = formatted.replaceAll("0+$", "");
            formatted = formatted.replaceAll("\\.$", "");
        }
        return formatted;
    }
}
