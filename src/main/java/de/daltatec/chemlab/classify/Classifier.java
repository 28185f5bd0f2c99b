/*
 * Describes one catalog algorithm as an immutable value built through its builder. The builder
 * collects identity, display texts, tags and three dataset-dependent hooks, and build() hands
 * itself to the private constructor, which rejects a missing trainer and fills in the cache key.
 * Afterwards run and optimize apply the stored functions to a dataset on each call, so the specs
 * or sweep they return can differ from one dataset to the next.
 */
package de.daltatec.chemlab.classify;

import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;
import java.util.function.Function;

/**
 * A catalog entry — the static frame of one algorithm: identity, param specs
 * and the trainer.
 */
public final class Classifier {

    private final String id;
    private final String name;
    private final ClassifierFamily family;
    private final String description;
    private final String usage;
    private final String citation;
    private final List<String> tags;
    private final String cacheKey;
    private final Function<Dataset, List<ParamSpec>> runFactory;
    private final Trainer trainer;
    private final Function<Dataset, ParameterSweep> optimizer;

    private Classifier(Builder b) {
        // The trainer is the only builder field checked here; id, name, family and the texts may
        // stay at their defaults or even null, but a classifier without a trainer fails at
        // build().
        if (b.trainer == null) {
            throw new IllegalStateException("classifier " + b.id + " needs an engine");
        }
        this.id = b.id;
        this.name = b.name;
        this.family = b.family;
        this.description = b.description;
        this.usage = b.usage;
        this.citation = b.citation;
        // List.copyOf gives an unmodifiable list that is detached from the builder, and it throws
        // on null elements.
        this.tags = List.copyOf(b.tags);
        // With no explicit key the id decides it, e.g. id "plsda" gives "clf.plsda".
        this.cacheKey = b.cacheKey != null ? b.cacheKey : "clf." + b.id;
        this.runFactory = b.runFactory;
        this.trainer = b.trainer;
        this.optimizer = b.optimizer;
    }

    public static Builder builder(String id, String name, ClassifierFamily family) {
        return new Builder(id, name, family);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ClassifierFamily getFamily() {
        return family;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public String getCitation() {
        return citation;
    }

    public List<String> getTags() {
        return tags;
    }

    /** The cache key, {@code "clf." + id} unless set. */
    public String getCacheKey() {
        return cacheKey;
    }

    /** The run-time parameter specs for this dataset. */
    public List<ParamSpec> run(Dataset dataset) {
        // The factory is called anew on every invocation; with the builder default the result is
        // an empty list, meaning no run-time parameters.
        return runFactory.apply(dataset);
    }

    public Trainer getTrainer() {
        return trainer;
    }

    /**
     * The hyperparameter sweep this classifier offers for {@code dataset};
     * {@code null} when the classifier brings no optimizer.
     */
    public ParameterSweep optimize(Dataset dataset) {
        return optimizer == null ? null : optimizer.apply(dataset);
    }

    public static final class Builder {

        private final String id;
        private final String name;
        private final ClassifierFamily family;
        /**
         * Text fields start as empty strings rather than null, so the getters return "" when the
         * matching setter was never called.
         */
        private String description = "";
        private String usage = "";
        private String citation = "";
        private List<String> tags = List.of();
        private String cacheKey;
        /**
         * The default factory ignores the dataset and offers no parameters.
         */
        private Function<Dataset, List<ParamSpec>> runFactory = ds -> List.of();
        /**
         * Stays null until trainer(...) is called; build() rejects the builder if it is still null
         * then.
         */
        private Trainer trainer;
        /**
         * Stays null unless set, which makes optimize return null for every dataset.
         */
        private Function<Dataset, ParameterSweep> optimizer;

        private Builder(String id, String name, ClassifierFamily family) {
            this.id = id;
            this.name = name;
            this.family = family;
        }

        public Builder describe(String description) {
            this.description = description;
            return this;
        }

        public Builder setUsage(String usage) {
            this.usage = usage;
            return this;
        }

        public Builder setCitation(String citation) {
            this.citation = citation;
            return this;
        }

        public Builder tags(String... tags) {
            // Each call replaces the earlier tags rather than adding to them; null elements throw
            // NullPointerException here.
            this.tags = List.of(tags);
            return this;
        }

        public Builder runFactory(Function<Dataset, List<ParamSpec>> runFactory) {
            this.runFactory = runFactory;
            return this;
        }

        public Builder trainer(Trainer trainer) {
            this.trainer = trainer;
            return this;
        }

        /**
         * The sweep factory this classifier offers — optional and
         * dataset-dependent (see {@link Classifier#optimize}).
         */
        public Builder optimizer(Function<Dataset, ParameterSweep> optimizer) {
            this.optimizer = optimizer;
            return this;
        }

        public Classifier build() {
            // Each call creates a new, independent Classifier from the builder's current values,
            // so one builder can produce several.
            return new Classifier(this);
        }
    }
}
