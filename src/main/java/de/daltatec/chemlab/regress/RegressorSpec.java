/*
 * Describes one regressor as immutable data assembled through the nested Builder. builder fixes
 * id, name and family, and the setters fill in optional text, tags, a parameter-spec factory, the
 * trainer and an optimizer factory. build passes the builder to the private constructor, which
 * checks for a trainer and copies the builder's state. createRuns and createOptimizer apply the
 * stored factories to a dataset on each call, so their results can differ per dataset.
 */
package de.daltatec.chemlab.regress;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.optimize.ComplexityScanSpec;

import java.util.List;
import java.util.function.Function;

/**
 * Declarative description of a regressor: identity, display metadata, parameter specs, trainer
 * and optional optimizer scan spec.
 */
public final class RegressorSpec {

    private final String id;
    private final String name;
    private final RegressorFamily family;
    private final String summary;
    private final String notes;
    private final String reference;
    private final List<String> tags;
    private final String configKey;
    private final Function<Dataset, List<ParamSpec>> runFactory;
    private final RegressorTrainer trainer;
    private final Function<Dataset, ComplexityScanSpec> optimizerFactory;

    private RegressorSpec(Builder builder) {
        // Checked here, so a missing trainer fails when build is called rather than when training
        // starts; no other field is checked.
        if (builder.trainer == null) {
            throw new IllegalStateException("regressor " + builder.id + " needs an engine");
        }
        this.id = builder.id;
        this.name = builder.name;
        this.family = builder.family;
        this.summary = builder.summary;
        this.notes = builder.notes;
        this.reference = builder.reference;
        // Each built spec keeps its own immutable copy of the tags.
        this.tags = List.copyOf(builder.tags);
        // Falls back to the id prefixed with "reg.", so id "pls" gives config key "reg.pls".
        this.configKey = builder.configKey != null ? builder.configKey : "reg." + builder.id;
        this.runFactory = builder.runFactory;
        this.trainer = builder.trainer;
        this.optimizerFactory = builder.optimizerFactory;
    }

    /** Starts a builder with the mandatory fields. */
    public static Builder builder(String id, String name, RegressorFamily family) {
        return new Builder(id, name, family);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RegressorFamily getFamily() {
        return family;
    }

    public String getSummary() {
        return summary;
    }

    public String getNotes() {
        return notes;
    }

    public String getReference() {
        return reference;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getConfigKey() {
        return configKey;
    }

    public List<ParamSpec> createRuns(Dataset dataset) {
        // Calls the factory anew on every call; the builder's default factory returns an empty
        // list.
        return runFactory.apply(dataset);
    }

    public RegressorTrainer getTrainer() {
        return trainer;
    }

    /** Optimizer scan spec for the dataset; {@code null} if no optimizer factory is set. */
    public ComplexityScanSpec createOptimizer(Dataset dataset) {
        // Returns null when no optimizer factory was set, so callers must check before using the
        // scan spec.
        return optimizerFactory == null ? null : optimizerFactory.apply(dataset);
    }

    /** Builder for {@link RegressorSpec}. */
    public static final class Builder {

        private final String id;
        private final String name;
        private final RegressorFamily family;
        private String summary = "";
        private String notes = "";
        private String reference = "";
        private List<String> tags = List.of();
        private String configKey;
        /**
         * Default so createRuns returns an empty list for regressors without parameters.
         */
        private Function<Dataset, List<ParamSpec>> runFactory = dataset -> List.of();
        private RegressorTrainer trainer;
        private Function<Dataset, ComplexityScanSpec> optimizerFactory;

        private Builder(String id, String name, RegressorFamily family) {
            this.id = id;
            this.name = name;
            this.family = family;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder setReference(String reference) {
            this.reference = reference;
            return this;
        }

        public Builder setTags(String... tags) {
            // List.of copies the varargs array and throws on a null tag.
            this.tags = List.of(tags);
            return this;
        }

        /** Supplies the parameter specs for a dataset. */
        public Builder setRunFactory(Function<Dataset, List<ParamSpec>> runFactory) {
            this.runFactory = runFactory;
            return this;
        }

        public Builder setTrainer(RegressorTrainer trainer) {
            this.trainer = trainer;
            return this;
        }

        /** Optional optimizer scan spec factory. */
        public Builder setOptimizerFactory(Function<Dataset, ComplexityScanSpec> optimizerFactory) {
            this.optimizerFactory = optimizerFactory;
            return this;
        }

        /**
         * Each call creates a new spec from the builder's current state, so one builder can yield
         * several specs.
         */
        public RegressorSpec build() {
            return new RegressorSpec(this);
        }
    }
}
