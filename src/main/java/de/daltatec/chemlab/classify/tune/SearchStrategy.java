package de.daltatec.chemlab.classify.tune;

import de.daltatec.chemlab.common.ParamSpec;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * A pluggable hyperparameter-search algorithm (e.g. Random, Grid). It spends at
 * most {@code trialBudget} trials over the parameter space, scores each via
 * {@code evaluateObjective}, and returns the result of the search.
 */
public interface SearchStrategy {

    /**
     * Search the parameter space.
     *
     * @param specs       the parameters to tune and their value ranges
     * @param evaluateObjective evaluates one parameter assignment and returns its
     *                          objective score (higher = better)
     * @param trialBudget maximum number of trials to run
     * @param seed        random seed for reproducible sampling
     * @param onTrial     reports the cumulative trial count after each trial
     * @param cancelled   true when the run should stop early
     * @return the result of the search
     */
    TuningResult search(List<ParamSpec> specs,
                        Function<Map<String, Object>, Double> evaluateObjective,
                        int trialBudget, long seed,
                        IntConsumer onTrial, BooleanSupplier cancelled);
}
