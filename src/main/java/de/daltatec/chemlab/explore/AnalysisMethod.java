package de.daltatec.chemlab.explore;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * One entry in the method list: everything a method needs to describe itself to the UI.
 *
 * <p>A method bundles its identity and description, a parameter-spec factory, a note factory, a
 * cost estimator, an <em>engine</em> ({@link MethodRunner} — headless computation), a
 * <em>method-specific result view</em> ({@link ResultView} supplier), and optional
 * <em>findings</em> ({@link Finding} computation). The engine and the view are required; a method
 * without findings reports none.
 */
public final class AnalysisMethod {

    private final String id;
    private final String name;
    private final AnalysisCategory category;
    private final String summary;
    private final String details;
    private final String hint;
    private final List<String> tags;
    private final String key;

    private final Function<Dataset, List<ParamSpec>> optionsFactory;
    private final Function<Dataset, String> noteFactory;
    private final CostEstimator estimator;
    private final MethodRunner runner;
    private final Supplier<ResultView> viewSupplier;
    private final Function<RunRecord, List<Finding>> findingsFunction;

    private AnalysisMethod(Builder b) {
        // build() fails here with IllegalStateException when the runner or the view supplier was
        // never set.
        if (b.runner == null || b.viewSupplier == null) {
            throw new IllegalStateException("method " + b.id + " needs an engine and a presenter");
        }
        this.id = b.id;
        this.name = b.name;
        this.category = b.category;
        this.summary = b.summary;
        this.details = b.details;
        this.hint = b.hint;
        // The tags are copied, so getTags() returns an unmodifiable list.
        this.tags = List.copyOf(b.tags);
        // Without an explicit key, a method with id "pca" gets the key "method.pca".
        this.key = b.key != null ? b.key : "method." + b.id;
        this.optionsFactory = b.optionsFactory;
        this.noteFactory = b.noteFactory;
        this.estimator = b.estimator;
        this.runner = b.runner;
        this.viewSupplier = b.viewSupplier;
        this.findingsFunction = b.findingsFunction;
    }

    public static Builder builder(String id, String name, AnalysisCategory category) {
        return new Builder(id, name, category);
    }

    /**
     * The "Values" enum parameter: run on the dataset as preprocessed or as imported.
     */
    public static ParamSpec dataSourceParameter() {
        // These choice strings must match the literal that usesImported compares against.
        return ParamSpec.enumParam("dataSource", "Values",
                "Run on the preprocessed table (what the models see) or on the values as imported. "
                + "Column centring and scaling do not change these results; row normalisation, "
                + "log or power transforms and smoothing do.",
                "As preprocessed", List.of("As preprocessed", "As imported"));
    }

    /** Whether the run was asked to operate on the as-imported values. */
    public static boolean usesImported(Map<String, Object> params) {
        // Null params, an absent key, or any value other than exactly "As imported" all mean the
        // preprocessed values are used.
        return params != null && "As imported".equals(params.get("dataSource"));
    }

    /**
     * Estimates a run's cost in bytes for the memory pre-flight check.
     */
    @FunctionalInterface
    public interface CostEstimator {
        long estimate(Dataset dataset, Map<String, Object> params);
    }

    // ---- identity ----

    public String getId() { return id; }
    public String getName() { return name; }
    public AnalysisCategory getCategory() { return category; }
    public String getSummary() { return summary; }
    /** Long-form description of the method. */
    public String getDetails() { return details; }
    public String getHint() { return hint; }
    public List<String> getTags() { return tags; }
    /** The key for this method (the supplied key, or {@code "method.<id>"}). */
    public String getKey() { return key; }

    // ---- parameters, cost, run ----

    /** Builds the method's parameter specs for the dataset. */
    public List<ParamSpec> buildParameters(Dataset dataset) {
        return optionsFactory.apply(dataset);
    }

    /** Builds the note line for this method and dataset. Never null. */
    public String buildNote(Dataset dataset) {
        String note = noteFactory.apply(dataset);
        // A note factory that returns null is normalised to "", so callers never see null.
        return note == null ? "" : note;
    }

    /** Estimated bytes for this run on {@code dataset}. */
    public long estimateCost(Dataset dataset, Map<String, Object> params) {
        // The default estimator returns 0 bytes.
        return estimator.estimate(dataset, params);
    }

    /** The method's engine. */
    public MethodRunner getRunner() {
        return runner;
    }

    /** Gets a presenter for this method from its view supplier. */
    public ResultView createView() {
        return viewSupplier.get();
    }

    /** Computes the finding notes for a finished run. Empty when none apply. */
    public List<Finding> findings(RunRecord run) {
        // A method built without setFindings reports an empty list instead of failing.
        return findingsFunction == null ? List.of() : findingsFunction.apply(run);
    }

    /** Fluent builder for {@link AnalysisMethod}. */
    public static final class Builder {
        private final String id;
        private final String name;
        private final AnalysisCategory category;

        private String summary = "";
        private String details = "";
        private String hint = "";
        private List<String> tags = List.of();
        private String key;
        /**
         * The default factories give no parameters and an empty note.
         */
        private Function<Dataset, List<ParamSpec>> optionsFactory = dataset -> List.of();
        private Function<Dataset, String> noteFactory = dataset -> "";
        private CostEstimator estimator = (dataset, params) -> 0L;
        /**
         * The runner and the view supplier have no default, and build() rejects a builder where
         * either is still null.
         */
        private MethodRunner runner;
        private Supplier<ResultView> viewSupplier;
        private Function<RunRecord, List<Finding>> findingsFunction;

        private Builder(String id, String name, AnalysisCategory category) {
            this.id = id;
            this.name = name;
            this.category = category;
        }

        public Builder setSummary(String summary) { this.summary = summary; return this; }
        public Builder setDetails(String details) { this.details = details; return this; }
        public Builder setHint(String hint) { this.hint = hint; return this; }
        /**
         * List.of throws NullPointerException when any tag is null.
         */
        public Builder setTags(String... tags) { this.tags = List.of(tags); return this; }
        public Builder setParameters(Function<Dataset, List<ParamSpec>> optionsFactory) {
            this.optionsFactory = optionsFactory; return this;
        }
        public Builder setNote(Function<Dataset, String> noteFactory) {
            this.noteFactory = noteFactory; return this;
        }
        public Builder setEstimator(CostEstimator estimator) { this.estimator = estimator; return this; }
        public Builder setRunner(MethodRunner runner) { this.runner = runner; return this; }
        public Builder setView(Supplier<ResultView> viewSupplier) {
            this.viewSupplier = viewSupplier; return this;
        }
        public Builder setFindings(Function<RunRecord, List<Finding>> findingsFunction) {
            this.findingsFunction = findingsFunction; return this;
        }

        public AnalysisMethod build() {
            return new AnalysisMethod(this);
        }
    }
}
