/*
 * Converts classifier runs to and from a versioned JSON document through one shared Jackson
 * mapper. writeRuns walks each run and writes its identity, start time, note, raw params,
 * validation settings and optional external holdout. readRuns parses that layout back into Recipe
 * records, keeps params as raw JSON nodes and fills in defaults for absent fields. coerceParams
 * then turns the untyped params into typed values, which needs the target classifier's param
 * specs.
 */
package de.daltatec.chemlab.classify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.explore.RunRecipes;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.pca.ExternalSplit;
import app.pca.SplitConfig;

/**
 * Versioned JSON schema for classifier runs — a run is serialised as
 * {@code (classifierId, classifierName, params, validation)} plus its start
 * time, note and optional external holdout; the dataset is not stored.
 */
public final class ClassifyRecipes {

    /**
     * One mapper serves every call; an ObjectMapper that is not reconfigured after setup can be
     * shared across threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * One recorded run. {@code external} is an optional holdout to carve out
     * again when replaying — null when the recipe has none.
     */
    public record Recipe(String classifierId, String classifierName, Map<String, JsonNode> params,
                         SplitConfig validation, String note, String started, ExternalSplit external) {
        public Recipe(String classifierId, String classifierName, Map<String, JsonNode> params,
                      SplitConfig validation, String note, String started) {
            // Recipes built without a holdout get a null external, which is also what readRuns
            // yields when the JSON has none.
            this(classifierId, classifierName, params, validation, note, started, null);
        }
    }

    public static String writeRuns(List<ClassifierRun> runs) throws Exception {
        ObjectNode root = mapper.createObjectNode();
        root.put("version", 1);
        ArrayNode arr = root.putArray("runs");
        for (ClassifierRun run : runs) {
            ObjectNode o = arr.addObject();
            o.put("classifierId", run.getClassifierId());
            o.put("classifierName", run.getClassifierName());
            // A run without a start time is written as an empty string; on reading, asText's
            // default applies only to a missing field, so this comes back as "" rather than noon.
            o.put("started", run.getStartTime() != null ? run.getStartTime().toString() : "");
            o.put("note", run.getNote());
            ObjectNode params = o.putObject("params");
            // putPOJO keeps each value as a Java object that the mapper serialises when the tree
            // is written, so params may hold any type Jackson can serialise.
            run.getParams().forEach((k, v) -> params.putPOJO(k, v));
            SplitConfig cfg = run.getValidation();
            // No validation object is written for a run without a split config; readRuns then
            // builds a config entirely from its defaults.
            if (cfg != null) {
                ObjectNode c = o.putObject("validation");
                c.put("strategyId", cfg.getStrategy());
                c.put("folds", cfg.getFolds());
                c.put("testRatio", cfg.getTestRatio());
                c.put("stratify", cfg.isStratify());
                c.put("repeats", cfg.getRepeats());
                c.put("splits", cfg.getSplits());
                c.put("seed", cfg.getSeed());
            }
            ExternalSplit ext = run.getExternal();
            if (ext != null) {
                ObjectNode e = o.putObject("external");
                e.put("fraction", ext.fraction());
                e.put("stratify", ext.stratified());
                e.put("seed", ext.seed());
                // Names are written only for marked-sample splits, and their presence is what
                // makes readRuns choose the marked form.
                if (ext.usesMarkedSamples()) {
                    ArrayNode names = e.putArray("names");
                    for (String name : ext.markedSamples()) names.add(name);
                }
            }
        }
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root);
    }

    public static List<Recipe> readRuns(String json) throws Exception {
        JsonNode root = mapper.readTree(json);
        List<Recipe> out = new ArrayList<>();
        // path never returns null: a document without "runs" yields a missing node, which iterates
        // as empty, so the result is an empty list.
        for (JsonNode rn : root.path("runs")) {
            Map<String, JsonNode> params = new LinkedHashMap<>();
            // Params stay raw JSON nodes because their Java types are known only from the
            // classifier's specs, which coerceParams applies later.
            rn.path("params").fields().forEachRemaining(e -> params.put(e.getKey(), e.getValue()));
            JsonNode vn = rn.path("validation");
            // Each field falls back to its own default when absent, so a partial validation object
            // mixes stored and default values.
            SplitConfig cfg = new SplitConfig(
                    vn.path("strategyId").asText("stratkfold"), vn.path("folds").asInt(5),
                    vn.path("testRatio").asDouble(0.2), vn.path("stratify").asBoolean(true),
                    vn.path("repeats").asInt(1), vn.path("splits").asInt(1),
                    vn.path("seed").asLong(42L));
            ExternalSplit ext = null;
            JsonNode en = rn.path("external");
            if (en.isObject()) {
                // A names array takes precedence over the fraction fields; otherwise a missing,
                // zero or negative fraction leaves ext null.
                if (en.path("names").isArray()) {
                    List<String> names = new ArrayList<>();
                    en.path("names").forEach(n -> names.add(n.asText()));
                    ext = ExternalSplit.marked(names.toArray(new String[0]));
                } else if (en.path("fraction").asDouble(0.0) > 0.0) {
                    ext = ExternalSplit.random(en.path("fraction").asDouble(),
                            en.path("stratify").asBoolean(true), en.path("seed").asLong(42L));
                }
            }
            // classifierId has no explicit default, so a missing id reads as an empty string.
            out.add(new Recipe(rn.path("classifierId").asText(), rn.path("classifierName").asText(""),
                    params, cfg, rn.path("note").asText(""),
                    rn.path("started").asText(LocalTime.NOON.toString()), ext));
        }
        return out;
    }

    /** Coerce a recipe's params against a classifier's param specs. */
    public static Map<String, Object> coerceParams(List<ParamSpec> specs, Map<String, JsonNode> params) {
        return RunRecipes.coerceParams(specs, params);
    }
}
