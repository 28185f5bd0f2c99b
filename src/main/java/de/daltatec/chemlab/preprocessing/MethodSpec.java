package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Scaling;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Catalogue entry of one preprocessing method: id, texts, parameters and the factory that builds
 * its {@link Transformer} from a parameter map. Built with {@link #builder}.
 */
public final class MethodSpec {

    private final String name;
    private final String label;
    private final MethodCategory category;
    private final String description;
    private final String useWhen;
    private final String caveat;
    private final String references;
    private final List<ParamSpec> options;
    private final Function<Map<String, Object>, Transformer> transformerFactory;
    private final Function<Map<String, Object>, Scaling> scalingFactory;
    private final boolean scaling;

    private MethodSpec(final Builder b) {
        this.name = b.name;
        this.label = b.label;
        this.category = b.category;
        this.description = b.description;
        this.useWhen = b.useWhen;
        this.caveat = b.caveat;
        this.references = b.references;
        this.options = b.options;
        this.transformerFactory = b.transformerFactory;
        this.scalingFactory = b.scalingFactory;
        // A method that names a Scaling constant is a scaling method even without scaling().
        this.scaling = b.scaling || b.scalingFactory != null;
    }

    /** Starts a spec with its id (the {@link #getName} persisted in pipelines), label and category. */
    public static Builder builder(final String name, final String label, final MethodCategory category) {
        return new Builder(name, label, category);
    }

    /** The stable method id, e.g. {@code "snv"}. */
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public MethodCategory getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getUseWhen() {
        return useWhen;
    }

    public String getCaveat() {
        return caveat;
    }

    public String getReferences() {
        return references;
    }

    /** The parameters, in declaration order. */
    public List<ParamSpec> getOptions() {
        return options;
    }

    /**
     * A fresh, editable map of every parameter name to its default value, in declaration order.
     * Callers own the map: {@link PipelineStep} edits and clears it.
     */
    public Map<String, Object> getDefaults() {
        final Map<String, Object> defaults = new LinkedHashMap<>();
        for (final ParamSpec option : options) {
            defaults.put(option.getName(), option.getDefaultValue());
        }
        return defaults;
    }

    /** True for column scalings, of which a pipeline holds at most one. */
    public boolean isScaling() {
        return scaling;
    }

    /** Builds a new transformer configured from {@code parameters}. */
    public Transformer createTransformer(final Map<String, Object> parameters) {
        return transformerFactory.apply(parameters);
    }

    /**
     * The model-time {@link Scaling} this method stands for; {@link Scaling#NONE} when it names
     * none (the method's transformer then does all of the scaling itself).
     */
    public Scaling createScaling(final Map<String, Object> parameters) {
        return scalingFactory != null ? scalingFactory.apply(parameters) : Scaling.NONE;
    }

    @Override
    public String toString() {
        return label;
    }

    /** Fluent builder used by {@link PreprocessingCatalog}. */
    public static final class Builder {

        private final String name;
        private final String label;
        private final MethodCategory category;
        private String description = "";
        private String useWhen = "";
        private String caveat = "";
        private String references = "";
        private List<ParamSpec> options = List.of();
        private Function<Map<String, Object>, Transformer> transformerFactory;
        private Function<Map<String, Object>, Scaling> scalingFactory;
        private boolean scaling;

        private Builder(final String name, final String label, final MethodCategory category) {
            this.name = name;
            this.label = label;
            this.category = category;
        }

        public Builder description(final String text) {
            this.description = text;
            return this;
        }

        public Builder useWhen(final String text) {
            this.useWhen = text;
            return this;
        }

        public Builder caveat(final String text) {
            this.caveat = text;
            return this;
        }

        public Builder references(final String text) {
            this.references = text;
            return this;
        }

        public Builder parameters(final ParamSpec... specs) {
            this.options = List.of(specs);
            return this;
        }

        public Builder transformer(final Function<Map<String, Object>, Transformer> factory) {
            this.transformerFactory = factory;
            return this;
        }

        /** Marks the method as a scaling and supplies the {@link Scaling} it stands for. */
        public Builder scalingFactory(final Function<Map<String, Object>, Scaling> factory) {
            this.scalingFactory = factory;
            return this;
        }

        /** Marks the method as a column scaling without a model-time {@link Scaling} constant. */
        public Builder scaling() {
            this.scaling = true;
            return this;
        }

        public MethodSpec build() {
            return new MethodSpec(this);
        }
    }
}
