/*
 * Checks the run history and the recipe text format for explore runs. A helper builds each run
 * with a fixed 2×2 dataset, start time and duration. A recipe round trip goes through serialize
 * and then parse, and coerceParams fits the stored parameters onto a list of ParamSpec
 * definitions. The history test follows the selection through adding, removing and clearing runs.
 */
package de.daltatec.chemlab.explore;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Explore runs: the history's selection and the recipe file round trip. */
class RunRecipesTest {

    /**
     * Only the id and the parameters vary between runs; the 09:30 start is what the recipe's
     * started field reports.
     */
    private static RunRecord run(String id, Map<String, Object> params) {
        Dataset data = new Dataset(new double[][] {{1, 2}, {3, 4}}, new String[] {"a", "b"},
                new String[] {"s1", "s2"}, null);
        return new RunRecord(id, "k-Means", params, data, LocalTime.of(9, 30), Duration.ofSeconds(2), List.of());
    }

    @Test
    void recipesRoundTripAndCoerceOntoTheCurrentSpecs() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        // The value 50 lies outside the spec range below, and "random" is not among that spec's
        // choices.
        params.put("k", 50);
        params.put("init", "random");
        params.put("scale", true);
        RunRecord record = run("kmeans", params);
        record.setNote("first try");
        // The list is serialized to text and parsed back into recipes.
        List<RunRecipes.Recipe> recipes = RunRecipes.parse(RunRecipes.serialize(List.of(record)));
        assertEquals(1, recipes.size());
        RunRecipes.Recipe recipe = recipes.get(0);
        assertEquals("kmeans", recipe.methodId());
        assertEquals("first try", recipe.note());
        // The start time comes back as hours and minutes only.
        assertEquals("09:30", recipe.started());

        List<ParamSpec> specs = List.of(
                ParamSpec.intParam("k", "k", "", 3, 2, 10, 1),
                ParamSpec.enumParam("init", "Init", "", "k-means++", List.of("k-means++", "forgy")),
                ParamSpec.booleanParam("scale", "Scale", "", false),
                ParamSpec.doubleParam("tol", "Tolerance", "", 1e-4, 0, 1, 1e-4));
        // The result holds one entry per spec, including tol, which the recipe lacks.
        Map<String, Object> coerced = RunRecipes.coerceParams(specs, recipe.params());
        // k is clamped to the range, a retired choice falls back, a missing value takes the default.
        assertEquals(Map.of("k", 10, "init", "k-means++", "scale", true, "tol", 1e-4), coerced);
    }

    @Test
    void historySelectsTheNewestRunAndFallsBackOnRemoval() {
        RunHistory history = new RunHistory();
        RunRecord first = run("pca", Map.of());
        RunRecord second = run("hca", Map.of());
        history.addRun(first);
        history.addRun(second);
        // Adding a run selects it, so the later run is selected.
        assertSame(second, history.selectedRun());
        history.removeRun(second);
        // Removing the selected run moves the selection to the run that remains.
        assertSame(first, history.selectedRun());
        assertEquals(List.of(first), history.runs());
        history.clearRuns();
        assertNull(history.selectedRun());
    }
}
