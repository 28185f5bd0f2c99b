package de.daltatec.chemlab.classify.tune;

import de.daltatec.chemlab.common.ParamSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * Grid search over a discretized parameter grid. The grid is a Cartesian product;
 * when it would exceed the trial budget, candidate combinations are drawn by
 * random sampling <em>from the actual grid</em> (each choice is a grid value).
 */
public final class GridSearch implements SearchStrategy {

    /** Grid density (values per numeric parameter). */
    private final int discretization;

    public GridSearch() {
        this(4);
    }

    public GridSearch(int discretization) {
        // A density below 1 is raised to 1, so every numeric parameter contributes at least its
        // minimum.
        this.discretization = Math.max(1, discretization);
    }

    @Override
    public TuningResult search(List<ParamSpec> specs,
                               Function<Map<String, Object>, Double> evaluate,
                               int trialBudget, long seed,
                               IntConsumer progress, BooleanSupplier cancelled) {
        Map<String, List<Object>> grid = ParameterSampler.buildGrid(specs, discretization);
        List<Map<String, Object>> candidates = candidates(grid, trialBudget, seed);
        TrialHistory history = new TrialHistory();
        for (Map<String, Object> params : candidates) {
            // A budget of 0 or less is treated as 1. Cancellation is checked before each trial,
            // never during one.
            if (history.trialCount() >= Math.max(1, trialBudget) || cancelled.getAsBoolean()) {
                break;
            }
            // A repeated combination is skipped without counting toward the budget.
            if (history.containsTrial(params)) {
                continue;
            }
            history.addTrial(params, evaluate.apply(params));
            progress.accept(history.trialCount());
        }
        return history.toResult();
    }

    /**
     * The candidate combinations to evaluate: the whole grid when it fits the
     * budget, otherwise a shuffled (seeded) sample of the grid, capped to the
     * budget.
     */
    private List<Map<String, Object>> candidates(Map<String, List<Object>> grid,
                                                 int trialBudget, long seed) {
        // Guard against an enormous product: beyond this size the combinations
        // are never enumerated; specific candidates are sampled instead.
        long size = ParameterSampler.countCombinations(grid);
        // Above 200,000 combinations the product is never built; candidates are drawn directly
        // from the value lists instead.
        if (size > MAX_ENUMERATED_GRID) {
            return sampleCombinations(grid, trialBudget, seed);
        }
        // An empty grid yields one empty map, so a single empty configuration is evaluated.
        List<Map<String, Object>> result = cartesianProduct(grid);
        // The seeded shuffle makes the same seed pick the same subset. A budget of 0 or less still
        // keeps one candidate.
        if (result.size() > trialBudget) {
            Collections.shuffle(result, new Random(seed));
            result = new ArrayList<>(result.subList(0, Math.max(1, trialBudget)));
        }
        return result;
    }

    /** Above this many grid combinations we sample instead of enumerating. */
    private static final long MAX_ENUMERATED_GRID = 200_000L;

    /** Draw up to {@code budget} distinct combinations from the grid (each choice a grid value). */
    private static List<Map<String, Object>> sampleCombinations(Map<String, List<Object>> grid,
                                                                int budget, long seed) {
        Random random = new Random(seed);
        List<Map<String, Object>> samples = new ArrayList<>();
        int target = Math.max(1, budget);
        for (int i = 0; i < target; i++) {
            Map<String, Object> params = null;
            // There are up to 10 redraws per slot. If all of them collide, the slot is dropped, so
            // fewer than budget candidates can come back.
            for (int attempt = 0; attempt < 10; attempt++) {
                Map<String, Object> candidate = new LinkedHashMap<>();
                for (Map.Entry<String, List<Object>> entry : grid.entrySet()) {
                    candidate.put(entry.getKey(),
                            entry.getValue().get(random.nextInt(entry.getValue().size())));
                }
                // Map equality ignores insertion order. The contains check scans the whole list,
                // so the cost grows quadratically with the budget.
                if (!samples.contains(candidate)) {
                    params = candidate;
                    break;
                }
            }
            if (params != null) {
                samples.add(params);
            }
        }
        return samples;
    }

    /** Cartesian product of the grid value lists, in insertion order. */
    static List<Map<String, Object>> cartesianProduct(Map<String, List<Object>> grid) {
        List<Map<String, Object>> combos = new ArrayList<>();
        // The product starts from one empty map that the first parameter expands. With no
        // parameters, [{}] is returned.
        combos.add(new LinkedHashMap<>());
        for (Map.Entry<String, List<Object>> entry : grid.entrySet()) {
            // The list grows multiplicatively, e.g. value lists of sizes 4, 4 and 2 give 32 maps
            // in the end.
            List<Map<String, Object>> next = new ArrayList<>(combos.size() * entry.getValue().size());
            for (Map<String, Object> partial : combos) {
                for (Object value : entry.getValue()) {
                    Map<String, Object> extended = new LinkedHashMap<>(partial);
                    extended.put(entry.getKey(), value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        return combos;
    }
}
