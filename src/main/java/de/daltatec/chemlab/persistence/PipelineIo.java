package de.daltatec.chemlab.persistence;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.preprocessing.MethodSpec;
import de.daltatec.chemlab.preprocessing.PipelineStep;
import de.daltatec.chemlab.preprocessing.PreprocessingCatalog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves and loads analysis pipelines as readable JSON files.
 *
 * <p>On load the method IDs are resolved against the currently registered catalog.
 * An unknown method ID is <em>not</em> a hard failure — the affected step is
 * skipped with a warning. Additionally each loaded parameter value is validated
 * against the {@link ParamSpec} of the current method version; invalid values are
 * discarded (the default is used) and likewise reported. This implements the rule:
 * validated on load, defaults on invalid, warning on impact, never discard the
 * pipeline.
 */
public final class PipelineIo {

    private static final ObjectMapper mapper = createMapper();

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    /**
     * Saves a pipeline under the given name.
     *
     * @param file the target file
     * @param name the display name of the pipeline
     * @param steps the steps in their current parameterisation
     */
    public static void save(File file, String name, List<PipelineStep> steps) {
        PipelineDto dto = new PipelineDto();
        dto.version = 1;
        dto.name = name;
        for (PipelineStep step : steps) {
            StepDto sd = new StepDto();
            sd.id = step.getMethod().getName();
            for (ParamSpec spec : step.getMethod().getOptions()) {
                sd.params.put(spec.getName(), step.getParameter(spec.getName()));
            }
            dto.steps.add(sd);
        }
        try {
            mapper.writeValue(file, dto);
        } catch (IOException e) {
            throw new PersistenceException("Failed to save pipeline to " + file, e);
        }
    }

    /**
     * Loads a pipeline, resolves method IDs against the catalog and validates the
     * parameter values. Unknown methods or invalid values never cause a catastrophic
     * failure; the affected entries are skipped or reset to their default and
     * reported in {@link LoadedPipeline#warnings()}.
     *
     * @param file the file to load
     * @return the loaded pipeline
     */
    public static LoadedPipeline load(File file) {
        PipelineDto dto;
        try {
            dto = mapper.readValue(file, PipelineDto.class);
        } catch (IOException e) {
            throw new PersistenceException("Failed to load pipeline from " + file, e);
        }

        List<PipelineStep> steps = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        if (dto.steps != null) {
            for (StepDto sd : dto.steps) {
                java.util.Optional<MethodSpec> match = PreprocessingCatalog.findById(sd.id);
                if (match.isEmpty()) {
                    warnings.add("Unknown method \"" + sd.id + "\" was skipped.");
                    continue;
                }
                steps.add(buildStep(match.get(), sd.params, warnings));
            }
        }
        return new LoadedPipeline(dto.name, steps, warnings);
    }

    /**
     * Creates a rehydrated step and validates all parameter values against the
     * current {@link ParamSpec}. Missing keys keep the default; wrong types or
     * illegal values fall back to the spec default and produce a warning.
     */
    private static PipelineStep buildStep(MethodSpec method, Map<String, Object> rawParams,
            List<String> warnings) {
        PipelineStep step = new PipelineStep(method);
        if (rawParams == null) {
            return step;
        }
        for (ParamSpec spec : method.getOptions()) {
            if (!rawParams.containsKey(spec.getName())) {
                continue;
            }
            Object value = coerceValue(spec, rawParams.get(spec.getName()));
            if (value == null || spec.validationError(value) != null) {
                warnings.add(method.getLabel() + ": value for \"" + spec.getLabel()
                        + "\" was invalid and reset to its default.");
                continue;
            }
            step.setParameter(spec.getName(), value);
        }
        return step;
    }

    /**
     * Coerces a raw value (Jackson deserialises numbers, for example, as
     * {@code Double} or {@code Integer}) into the type declared by the descriptor.
     *
     * @return the coerced value, or {@code null} if the value cannot be interpreted
     */
    private static Object coerceValue(ParamSpec spec, Object raw) {
        if (raw == null) {
            return null;
        }
        try {
            return switch (spec.getType()) {
                case INT -> raw instanceof Number n ? n.intValue() : Integer.parseInt(raw.toString().trim());
                case DOUBLE -> raw instanceof Number n ? n.doubleValue() : Double.parseDouble(raw.toString().trim());
                case BOOLEAN -> raw instanceof Boolean b ? b
                        : "true".equalsIgnoreCase(raw.toString().trim()) ? Boolean.TRUE
                        : "false".equalsIgnoreCase(raw.toString().trim()) ? Boolean.FALSE : null;
                case ENUM -> raw.toString();
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Result of a pipeline load: name, rehydrated steps and impact warnings. */
    public record LoadedPipeline(String name, List<PipelineStep> steps, List<String> warnings) {
    }

    /** Serialised form of a pipeline. */
    public static final class PipelineDto {

        public int version = 1;
        public String name;
        public List<StepDto> steps = new ArrayList<>();
    }

    /** Serialised form of one step: method ID plus parameter values. */
    public static final class StepDto {

        public String id;
        public Map<String, Object> params = new LinkedHashMap<>();
    }
}
