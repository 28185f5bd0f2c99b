package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Scaling;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cell of the preprocessing pipeline: a {@link MethodSpec} plus the
 * current parameter values.
 *
 * <p>Parameters live in a string-keyed map (option name → value) rather than
 * one field per parameter, so the cell stays generic over the methods.
 */
public final class PipelineStep {

    private final MethodSpec method;
    private final Map<String, Object> parameters;

    public PipelineStep(final MethodSpec method) {
        this.method = method;
        this.parameters = method.getDefaults();
    }

    /** Copy constructor — parameters in a fresh map. */
    private PipelineStep(final MethodSpec method, final Map<String, Object> parameters) {
        this.method = method;
        // The copy gets its own map, so setParameter on one step never changes the other; the
        // values themselves are shared.
        this.parameters = new LinkedHashMap<>(parameters);
    }

    public MethodSpec getMethod() {
        return method;
    }

    public Object getParameter(final String name) {
        return parameters.get(name);
    }

    /** Updates a parameter; names the method does not define are ignored. */
    public void setParameter(final String name, final Object value) {
        // Only keys already in the map can be set, so the key set stays the one the defaults
        // introduced.
        if (parameters.containsKey(name)) {
            parameters.put(name, value);
        }
    }

    public void resetParameters() {
        // Cleared and refilled, so every option returns to its default value.
        parameters.clear();
        parameters.putAll(method.getDefaults());
    }

    public boolean isScaling() {
        return method.isScaling();
    }

    /** Scaling with the current options applied. */
    public Scaling buildScaling() {
        return method.createScaling(parameters);
    }

    /** Transform with the current options applied. */
    public Transformer buildTransformer() {
        return method.createTransformer(parameters);
    }

    /**
     * The first {@link ParamSpec#validationError} message among the current
     * option values, or {@code null} when every option is valid.
     */
    public String getValidationError() {
        // Options are checked in getOptions order and the first failure wins; an option absent
        // from the map is checked as null.
        for (ParamSpec option : method.getOptions()) {
            String error = option.validationError(parameters.get(option.getName()));
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    /** One-liner describing the parameterised transform. */
    public String describeTransform() {
        return buildTransformer().describe();
    }

    /** Copy of this step: same method, copied parameters. */
    public PipelineStep copy() {
        // The MethodSpec is shared; only the parameter map is copied, shallowly.
        return new PipelineStep(method, parameters);
    }
}
