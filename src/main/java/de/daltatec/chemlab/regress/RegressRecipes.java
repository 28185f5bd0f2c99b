/*
 * Round-trips regression runs through JSON. toJson writes an object whose runs array holds each
 * run's regressor id and name, start time, note, parameters and, when set, its validation
 * settings; fromJson reads that shape back into Recipe records. Recipes keep parameters as raw
 * JSON nodes until coerceParams, which hands off to RunRecipes, turns them into typed values
 * against a list of parameter specs.
 */
package de.daltatec.chemlab.regress;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.explore.RunRecipes;

import app.pca.EvalOptions;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Speichert Regression-Runs (Regressor, Params, Validierung) als JSON und liest sie als Rezepte
 * zur&uuml;ck.
 */
public final class RegressRecipes {

    /**
     * One shared mapper serves both writing and reading.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Ein wiederholbarer Lauf samt seiner Parameter und der Validierungs-Auswahl. */
    public record Recipe(String regressorId, String regressorName,
                         Map<String, JsonNode> params, EvalOptions validation,
                         String note, String started) {
    }

    /** Alle Regression-Runs als JSON. */
    public static String toJson(List<RegressionRun> runs) throws Exception {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("version", 1);
        ArrayNode arr = root.putArray("runs");
        for (RegressionRun r : runs) {
            ObjectNode n = arr.addObject();
            n.put("regressorId", r.getRegressorId());
            n.put("regressorName", r.getRegressorName());
            // A run without a start time is written with an empty string.
            n.put("started", r.getStarted() != null ? r.getStarted().toString() : "");
            n.put("note", r.getNote());
            ObjectNode params = n.putObject("params");
            // putPOJO leaves each value to Jackson's own serialization, so numbers, booleans and
            // strings come out as JSON values of that kind.
            r.getParams().forEach((key, value) -> params.putPOJO(key, value));
            EvalOptions v = r.getValidation();
            // Runs without validation get no validation object, and reading such a run back falls
            // to the defaults in fromJson.
            if (v != null) {
                ObjectNode val = n.putObject("validation");
                val.put("strategyId", v.strategyId());
                val.put("folds", v.folds());
                val.put("testRatio", v.testRatio());
                val.put("repeats", v.repeats());
                val.put("splits", v.splits());
                val.put("p", v.p());
                val.put("seed", v.seed());
            }
        }
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
    }

    /** Liest die Rezepte aus dem JSON. */
    public static List<Recipe> fromJson(String json) throws Exception {
        JsonNode root = MAPPER.readTree(json);
        List<Recipe> recipes = new ArrayList<>();
        // path never returns null, so a missing runs array iterates as empty and the result is an
        // empty list.
        for (JsonNode n : root.path("runs")) {
            Map<String, JsonNode> params = new LinkedHashMap<>();
            // Params stay raw JsonNode values. They are turned into Java values later through
            // coerceParams.
            n.path("params").fields().forEachRemaining(e -> params.put(e.getKey(), e.getValue()));
            JsonNode v = n.path("validation");
            // Each missing field falls back on its own, so an absent validation object yields
            // kfold with 5 folds, test ratio 0.2, 1 repeat, 1 split, p = 2 and seed 42.
            EvalOptions validation = new EvalOptions(
                    v.path("strategyId").asText("kfold"), v.path("folds").asInt(5),
                    v.path("testRatio").asDouble(0.2), v.path("repeats").asInt(1),
                    v.path("splits").asInt(1), v.path("p").asInt(2),
                    v.path("seed").asLong(42L));
            // A missing regressor id, name or note reads as an empty string, and a missing start
            // time reads as the text of noon, "12:00".
            recipes.add(new Recipe(n.path("regressorId").asText(),
                    n.path("regressorName").asText(""), params, validation,
                    n.path("note").asText(""),
                    n.path("started").asText(LocalTime.NOON.toString())));
        }
        return recipes;
    }

    /** Params coercen — delegiert an {@link RunRecipes}. */
    public static Map<String, Object> coerceParams(List<ParamSpec> specs,
                                                  Map<String, JsonNode> params) {
        return RunRecipes.coerceParams(specs, params);
    }
}
