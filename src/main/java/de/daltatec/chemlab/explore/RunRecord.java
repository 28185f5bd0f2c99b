package de.daltatec.chemlab.explore;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.DatasetFingerprint;

import java.time.Duration;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A record of one method run: which method, the parameter selection, which dataset was used, the
 * start time and duration, the results, and an optional note.
 *
 * <p>Parameter summaries for list titles are derived automatically from {@link #getParams()}:
 * booleans print their camelCase key abbreviated, numbers print key-abbreviated, other values
 * print plain.
 *
 * <p>The note is mutable, the rest is fixed at construction.
 */
public final class RunRecord {

    /**
     * The counter is shared by all records in the JVM, so run ids are unique within one process.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private final String id;
    private final String methodId;
    private final String methodName;
    private final Map<String, Object> params;
    private final Dataset dataset;
    private final String datasetFingerprint;
    private final LocalTime started;
    private final Duration elapsed;
    private final List<AnalysisOutput> results;
    private String note = "";

    /**
     * Creates a new instance of {@code RunRecord} with the specified parameters.
     *
     * @param methodId the unique identifier for the method associated with this run record
     * @param methodName the name of the method associated with this run
     * @param params the parameters used for the method's execution, stored as a key-value map
     * @param dataset the dataset involved in the method's execution
     * @param started the start time of the method's execution
     * @param elapsed the duration of the method's execution
     * @param results the collection of results produced by the method's execution
     */
    public RunRecord(String methodId, String methodName, Map<String, Object> params, Dataset dataset,
                     LocalTime started, Duration elapsed, List<AnalysisOutput> results) {
        // Run ids look like "pca#7", where the number counts every record created so far.
        this.id = methodId + "#" + counter.incrementAndGet();
        this.methodId = methodId;
        this.methodName = methodName;
        // The params are copied, so later changes to the caller's map do not reach the record.
        // Their order follows the source map's iteration order.
        this.params = new LinkedHashMap<>(params);
        this.dataset = dataset;
        // The fingerprint is computed once, here, from the dataset as it is at construction.
        this.datasetFingerprint = fingerprint(dataset);
        this.started = started;
        this.elapsed = elapsed;
        // List.copyOf throws NullPointerException when any result is null.
        this.results = List.copyOf(results);
    }

    /**
     * Fingerprint of the dataset; the derivation lives in {@link DatasetFingerprint}.
     */
    public static String fingerprint(Dataset dataset) {
        return DatasetFingerprint.fingerprint(dataset);
    }

    public String getMethodId() { return methodId; }
    public String getMethodName() { return methodName; }
    /**
     * Callers get a read-only view, and only the note can change after construction.
     */
    public Map<String, Object> getParams() { return Collections.unmodifiableMap(params); }
    public Dataset getDataset() { return dataset; }
    public String getDatasetFingerprint() { return datasetFingerprint; }
    public LocalTime getStarted() { return started; }

    /**
     * The run's output of the given type, or {@code null} when the run has none.
     *
     * @param <T>  the output type
     * @param type the output's record class
     * @return the output, or {@code null}
     */
    @SuppressWarnings("unchecked")
    public <T extends AnalysisOutput> T resultOf(Class<T> type) {
        // The first result in list order that is an instance of type wins, and subtypes count as
        // matches.
        for (AnalysisOutput result : results) {
            if (type.isInstance(result)) {
                return (T) type.cast(result);
            }
        }
        return null;
    }
    public String getNote() { return note; }

    /**
     * A null note is stored as "", so describe() can call isBlank() without a null check.
     */
    public void setNote(String note) { this.note = note == null ? "" : note; }

    /** Card title: method name plus the derived parameter summary ("kMeans · k=3"). */
    public String displayTitle() {
        String summary = paramSummary();
        return summary.isEmpty() ? methodName : methodName + " · " + summary;
    }

    /**
     * Derived parameter summary in map order: booleans print abbreviated key when on (off = absent),
     * numbers print "abbrev=value", everything else prints plain. Truncated with an ellipsis when
     * too long for a list row.
     */
    public String paramSummary() {
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            String part;
            if (value instanceof Boolean on) {
                if (!on) {
                    continue;
                }
                part = abbreviateKey(entry.getKey());
            } else if (value instanceof Number number) {
                part = abbreviateKey(entry.getKey()) + "=" + formatNumber(number.doubleValue());
            } else {
                part = String.valueOf(value);
            }
            // The budget is 44 characters, counting the separating space. A 40-character summary
            // still takes "k=3", because 40 + 3 + 1 = 44.
            if (summary.length() + part.length() + 1 > 44) {
                // Once one part does not fit, it and all later parameters are dropped, even
                // shorter ones.
                summary.append('…');
                break;
            }
            if (summary.length() > 0) {
                summary.append(' ');
            }
            summary.append(part);
        }
        return summary.toString();
    }

    /** Detailed run description for the tooltip: each parameter on its own line, plus elapsed time and note. */
    public String describe() {
        StringBuilder text = new StringBuilder(methodName)
                .append(" — run at ").append(started.truncatedTo(ChronoUnit.SECONDS))
                .append(" (").append(formatElapsed()).append(")");
        // Every parameter is listed here, including false booleans, which paramSummary leaves out.
        params.forEach((key, value) -> text.append('\n').append(key).append(" = ").append(value));
        if (!note.isBlank()) {
            text.append("\nNote: ").append(note);
        }
        return text.toString();
    }

    /** Elapsed compute time in a size that fits: seconds for quick runs, "m min s" from two minutes on. */
    private String formatElapsed() {
        long ms = elapsed.toMillis();
        // For example, 1234 ms shows as "1.23 s", 45600 ms as "45.6 s", and 125000 ms as "2 min 5
        // s".
        if (ms < 10_000) {
            return String.format(Locale.ROOT, "%.2f s", ms / 1000.0);
        } else if (ms < 120_000) {
            return String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
        } else {
            return String.format(Locale.ROOT, "%d min %d s", ms / 60_000, (ms / 1000) % 60);
        }
    }

    /**
     * Abbreviates a camelCase key word by word: words of up to five letters stay whole, longer ones
     * are cut to four, and "neighbors"/"neighbours" and "threshold" become "nbrs" and "thr".
     */
    private static String abbreviateKey(String key) {
        // The split happens before an uppercase letter that follows a lowercase letter or digit,
        // so "minClusterSize" becomes "min", "Cluster" and "Size", which abbreviate to
        // "minClusSize".
        String[] words = key.split("(?<=[a-z0-9])(?=[A-Z])");
        StringBuilder abbrev = new StringBuilder();
        for (String word : words) {
            abbrev.append(switch (word.toLowerCase(Locale.ROOT)) {
                // Replaced words come out lowercase, so "distanceThreshold" becomes "distthr".
                case "neighbors", "neighbours" -> "nbrs";
                case "threshold" -> "thr";
                default -> word.length() <= 5 ? word : word.substring(0, 4);
            });
        }
        return abbrev.toString();
    }

    private static String formatNumber(double value) {
        // Integral values print without decimals, so 3.0 shows as "3". The 1e15 bound keeps the
        // long cast exact.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        String text = String.format(Locale.ROOT, "%.3g", value);
        // Trailing zeros are trimmed only when there is no exponent, so 0.05 becomes "0.05" while
        // 1234.5 stays "1.23e+03".
        if (text.contains(".") && !text.contains("e") && !text.contains("E")) {
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text;
    }
}
