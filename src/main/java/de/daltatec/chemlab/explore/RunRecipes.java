package de.daltatec.chemlab.explore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.daltatec.chemlab.common.ParamSpec;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serialises method runs to a recipe file and parses it back, and coerces decoded parameter values
 * back onto their {@link ParamSpec} types.
 */
public final class RunRecipes {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Serialise a list of runs to the recipe JSON document. Each run stores the method id, method
     * name, a map of parameter name to value, the note, and the start time.
     *
     * @param runs the runs to serialise
     * @return pretty-printed JSON recipe text
     * @throws Exception if serialisation fails
     */
    public static String serialize(List<RunRecord> runs) throws Exception {
        ObjectNode root = MAPPER.createObjectNode();
        // The format marker is written into every recipe, but parse does not read it back.
        root.put("version", 1);
        ArrayNode items = root.putArray("runs");
        for (RunRecord run : runs) {
            ObjectNode node = items.addObject();
            node.put("methodId", run.getMethodId());
            node.put("methodName", run.getMethodName());
            // The start time is stored as LocalTime.toString() text and comes back only as text.
            node.put("started", run.getStarted().toString());
            node.put("note", run.getNote());
            ObjectNode parameters = node.putObject("params");
            // putPOJO leaves conversion of each parameter value to the mapper at write time.
            run.getParams().forEach((key, value) -> parameters.putPOJO(key, value));
        }
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
    }

    /**
     * Parse a recipe JSON document back into recipes. Each recipe keeps its parameters as raw
     * {@link JsonNode}s; {@link #coerceParams(List, Map)} converts them against a method's specs.
     *
     * @param json the recipe JSON text
     * @return the parsed recipes in file order
     * @throws Exception if the text is not valid JSON
     */
    public static List<Recipe> parse(String json) throws Exception {
        JsonNode root = MAPPER.readTree(json);
        List<Recipe> recipes = new ArrayList<>();
        // A missing "runs" array yields a missing node, which iterates as empty, so the result is
        // an empty list rather than an error.
        for (JsonNode node : root.path("runs")) {
            Map<String, JsonNode> params = new LinkedHashMap<>();
            node.path("params").fields().forEachRemaining(field -> params.put(field.getKey(), field.getValue()));
            // Missing text fields become "", and a missing start time becomes the text of
            // LocalTime.NOON.
            recipes.add(new Recipe(node.path("methodId").asText(),
                    node.path("methodName").asText(""),
                    params,
                    node.path("note").asText(""),
                    node.path("started").asText(LocalTime.NOON.toString())));
        }
        return recipes;
    }

    /**
     * Coerce decoded JSON parameter values back onto their {@link ParamSpec} types: numeric values
     * are clamped to the spec's range, booleans read as boolean, and enum values are kept only when
     * they are still a declared choice (otherwise the default is used).
     *
     * @param specs  the method's parameter specs
     * @param values the decoded values keyed by parameter name
     * @return the coerced values keyed by parameter name, one entry per spec
     */
    public static Map<String, Object> coerceParams(List<ParamSpec> specs, Map<String, JsonNode> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (ParamSpec spec : specs) {
            JsonNode node = values.get(spec.getName());
            // Absent or JSON-null values take the spec default. Keys without a spec are dropped,
            // and the result follows spec order.
            if (node == null || node.isNull()) {
                result.put(spec.getName(), spec.getDefaultValue());
                continue;
            }
            switch (spec.getType()) {
                case INT -> {
                    // A node that cannot be read as a number falls back to the default. The value
                    // is clamped as a long before the int cast, so min 1, max 10 and a stored 50
                    // give 10.
                    long value = node.asLong(((Number) spec.getDefaultValue()).longValue());
                    value = Math.max((long) spec.getMin(), Math.min((long) spec.getMax(), value));
                    result.put(spec.getName(), (int) value);
                }
                case DOUBLE -> {
                    double value = node.asDouble(((Number) spec.getDefaultValue()).doubleValue());
                    value = Math.max(spec.getMin(), Math.min(spec.getMax(), value));
                    result.put(spec.getName(), value);
                }
                case BOOLEAN -> result.put(spec.getName(),
                        node.asBoolean((Boolean) spec.getDefaultValue()));
                case ENUM -> {
                    String value = node.asText((String) spec.getDefaultValue());
                    // A stored choice that the spec no longer declares is replaced by the default.
                    if (spec.getChoices() != null && spec.getChoices().contains(value)) {
                        result.put(spec.getName(), value);
                    } else {
                        result.put(spec.getName(), spec.getDefaultValue());
                    }
                }
                // For any other type the stored value is ignored and the default is used.
                default -> result.put(spec.getName(), spec.getDefaultValue());
            }
        }
        return result;
    }

    /**
     * A recipe as parsed from file: the raw parameter values are still {@link JsonNode}s and are
     * turned into typed values by {@link #coerceParams(List, Map)}.
     *
     * @param methodId   the recipe's method id
     * @param methodName the recipe's method name
     * @param params     the raw parameter values keyed by parameter name
     * @param note       the recipe's note
     * @param started    the start time as text
     */
    public record Recipe(String methodId, String methodName, Map<String, JsonNode> params,
                         String note, String started) {
    }
}
