/*
 * Records a finished classifier run as a mostly fixed snapshot with a few mutable attachments. The
 * constructor fixes identity, a copy of the params, the dataset and its content key, the model and
 * result, and works out the calendar date of the start. Setters later attach the note, holdout,
 * advisor report, PLS fit, tuning result and pipeline; all of these may stay null except the note.
 * label() and formatNumber turn the params into a short display string made of key/value items.
 */
package de.daltatec.chemlab.classify;

import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.classify.eval.ClassificationResult;
import de.daltatec.chemlab.classify.predict.TrainedPipeline;
import de.daltatec.chemlab.classify.tune.TuningResult;
import de.daltatec.chemlab.core.DatasetFingerprint;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.PlsFitResult;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.pca.ExternalSplit;
import app.pca.SplitConfig;

/**
 * One executed classifier run. A run owns the effective params, the
 * validation scheme, the dataset it was trained on with its
 * {@link #fingerprint}, and the finished model and its validation result.
 * An external holdout, an advisor report, a PLS fit and tuner result and
 * the trained pipeline can be attached afterwards.
 */
public final class ClassifierRun {

    /**
     * Shared by every run in the JVM, so the suffix counts across all classifiers, not per
     * classifier; e.g. the third run created overall gets "svm#3" even if it is the first run of
     * "svm".
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private final String uniqueId;
    private final String classifierId;
    private final String classifierName;
    private final Map<String, Object> params;
    private final SplitConfig validation;
    private final Dataset dataset;
    private final String datasetKey;
    private final ClassifierModel model;
    private final ClassificationResult result;
    private final LocalTime startTime;
    private final LocalDate startDate;
    private final Duration duration;
    private String note = "";
    private ModelReport advisor;
    private ExternalSplit external;
    private PlsFitResult plsFit;
    private TuningResult tuner;
    private TrainedPipeline pipeline;

    public ClassifierRun(String classifierId, String classifierName, Map<String, Object> params,
                         SplitConfig validation, Dataset dataset, ClassifierModel model,
                         ClassificationResult result, LocalTime startTime, Duration duration) {
        this.uniqueId = classifierId + "#" + counter.incrementAndGet();
        this.classifierId = classifierId;
        this.classifierName = classifierName;
        // Copied so that later changes to the caller's map do not alter the run; the LinkedHashMap
        // keeps the caller map's iteration order, which paramSummary and the serialised params
        // follow.
        this.params = new LinkedHashMap<>(params);
        this.validation = validation;
        this.dataset = dataset;
        // Computed once here, so getDatasetKey returns the stored key without fingerprinting the
        // dataset again.
        this.datasetKey = fingerprint(dataset);
        this.model = model;
        this.result = result;
        this.startTime = startTime;
        // Midnight crossing: a start reported later than “now” belongs to yesterday.
        LocalDate today = LocalDate.now();
        // Example: a start of 23:58 with construction at 00:03 is after now, so the date is
        // yesterday; a start of 00:01 at 00:03 gets today. This holds only for runs shorter than a
        // day, and a null start time simply gets today.
        this.startDate = startTime != null && startTime.isAfter(LocalTime.now()) ? today.minusDays(1) : today;
        this.duration = duration;
    }

    /** The content id of a dataset — see {@link DatasetFingerprint}. */
    public static String fingerprint(Dataset dataset) {
        return DatasetFingerprint.fingerprint(dataset);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getClassifierId() {
        return classifierId;
    }

    public String getClassifierName() {
        return classifierName;
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public SplitConfig getValidation() {
        return validation;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public String getDatasetKey() {
        return datasetKey;
    }

    public ClassifierModel getModel() {
        return model;
    }

    public ClassificationResult getResult() {
        return result;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getStartDateTime() {
        // Joins the date inferred in the constructor with the start time; without a start time
        // there is no date-time at all.
        return startTime == null ? null : LocalDateTime.of(startDate, startTime);
    }

    public Duration getDuration() {
        return duration;
    }

    public String getNote() {
        return note;
    }

    /** Free run note; null means empty. */
    public void setNote(String note) {
        // Turning null into "" means getNote never returns null.
        this.note = note == null ? "" : note;
    }

    public ExternalSplit getExternal() {
        return external;
    }

    public void setExternal(ExternalSplit external) {
        this.external = external;
    }

    public ModelReport getAdvisor() {
        return advisor;
    }

    public void setAdvisor(ModelReport advisor) {
        this.advisor = advisor;
    }

    public PlsFitResult getPlsFit() {
        return plsFit;
    }

    public void setPlsFit(PlsFitResult plsFit) {
        this.plsFit = plsFit;
    }

    public TuningResult getTuner() {
        return tuner;
    }

    public void setTuner(TuningResult tuner) {
        this.tuner = tuner;
    }

    public TrainedPipeline getPipeline() {
        return pipeline;
    }

    public void setPipeline(TrainedPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** Display label — classifier name plus a compact param summary. */
    public String label() {
        String summary = paramSummary();
        // Example: name "PLS-DA" with params {components=3} gives "PLS-DA · components=3"; with no
        // printable params the label is just the name.
        return summary.isEmpty() ? classifierName : classifierName + " · " + summary;
    }

    /**
     * Params as a compact string, cut off with an ellipsis past 44 chars;
     * false booleans and non-positive VIP thresholds are skipped.
     */
    private String paramSummary() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            String item;
            // A true flag shows only its key, e.g. scale=true becomes "scale"; false flags add
            // nothing.
            if (v instanceof Boolean b) {
                if (!b) {
                    continue;
                }
                item = e.getKey();
            } else if ("vipThreshold".equals(e.getKey()) && v instanceof Number n) {
                // The test is written in negated form so that NaN, which fails every comparison,
                // is skipped along with zero and negative thresholds.
                if (!(n.doubleValue() > 0)) {
                    continue;
                }
                item = "VIP>" + formatNumber(n.doubleValue());
            } else if (v instanceof Number n) {
                item = e.getKey() + "=" + formatNumber(n.doubleValue());
            } else {
                // Any other value shows only itself, without its key, e.g. kernel="rbf" becomes
                // "rbf", and null becomes "null".
                item = String.valueOf(v);
            }
            // The +1 reserves room for the separating space, even before the first item. Example:
            // with "components=3 scale" (18 chars) already built, an item of 26 chars gives
            // 18+26+1=45 > 44, so "…" is appended and the loop ends; later, shorter items are not
            // tried.
            if (sb.length() + item.length() + 1 > 44) {
                sb.append('…');
                break;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /** Whole numbers as integers, else 3 significant digits with trailing zeros stripped outside scientific notation. */
    public static String formatNumber(double d) {
        // Whole values below 1e15 in magnitude print as integers, e.g. 3.0 gives "3" and -0.0
        // gives "0"; the bound keeps the long cast exact. NaN fails the equality test and
        // infinities fail the bound, so both go to the format path.
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        // %.3g rounds to 3 significant digits and switches to exponent form for very small or very
        // large values, e.g. 0.25 gives "0.250" and 12345.6 gives "1.23e+04".
        String s = String.format(Locale.ROOT, "%.3g", d);
        if (s.contains(".") && !s.contains("e") && !s.contains("E")) {
            // Strips trailing zeros and then a bare trailing dot: "0.250" becomes "0.25" and
            // "0.100" becomes "0.1". Exponent forms are left alone, because stripping "1.50e+20"
            // (from 1.5e20) would turn it into "1.50e+2".
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return s;
    }
}
