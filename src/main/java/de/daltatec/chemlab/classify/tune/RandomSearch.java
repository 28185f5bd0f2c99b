/*
 * Runs a random search: one seeded Random drives every draw from ParameterSampler, so the same
 * specs and seed give the same sequence of trials, and TrialHistory keeps the trials and builds
 * the result.
 */
package de.daltatec.chemlab.classify.tune;

import de.daltatec.chemlab.common.ParamSpec;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * Random search: sample each parameter from its range independently over
 * {@code trialBudget} trials.
 */
public final class RandomSearch implements SearchStrategy {

    @Override
    public TuningResult search(List<ParamSpec> specs,
                               Function<Map<String, Object>, Double> evaluate,
                               int trialBudget, long seed,
                               IntConsumer progress, BooleanSupplier cancelled) {
        Random random = new Random(seed);
        TrialHistory history = new TrialHistory();
        // A zero or negative budget is raised to 1.
        int budget = Math.max(1, trialBudget);
        for (int i = 0; i < budget && !cancelled.getAsBoolean(); i++) {
            // Redraw on a duplicate so the budget buys distinct configurations
            Map<String, Object> params = ParameterSampler.sampleCombination(specs, random);
            // After 10 duplicate redraws the slot is given up; the loop counts slots rather than
            // evaluated trials, so fewer trials than the budget can run.
            for (int attempt = 0; attempt < 10 && history.containsTrial(params); attempt++) {
                params = ParameterSampler.sampleCombination(specs, random);
            }
            if (history.containsTrial(params)) {
                continue;
            }
            history.addTrial(params, evaluate.apply(params));
            progress.accept(history.trialCount());
        }
        // If no trial was recorded and the run is not cancelled, the empty map is evaluated once
        // so the result holds at least one trial.
        if (history.trialCount() == 0 && !cancelled.getAsBoolean()) {
            // Nothing evaluated yet: evaluate an empty configuration once
            Map<String, Object> empty = Map.of();
            history.addTrial(empty, evaluate.apply(empty));
            progress.accept(history.trialCount());
        }
        return history.toResult();
    }
}
