package de.daltatec.chemlab.classify.tune;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.eval.ClassificationEvaluator;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.engine.ComputationCancelledException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import app.pca.SplitConfig;

/**
 * Hyperparameter-tuning facade: catalogue of tuning methods, tunable
 * parameter filtering and trial-budget estimation, plus the one-call
 * {@link #tune} entry point that builds the shared objective and delegates
 * to the selected strategy.
 */
public final class TuningService {

    /** A selectable tuning strategy; {@code helpKey} may be {@code null}. */
    public record TuningMethod(String id, String label, String helpKey) {
    }

    /** Full tuning configuration (everything except the base parameter set). */
    public record TuningConfig(String method, Scorer scorer, int maxTrials,
                               int gridSteps, long seed) {
    }

    public static List<TuningMethod> presets() {
        return List.of(
                new TuningMethod("manual", "Manual (use Configure values)", null),
                new TuningMethod("grid", "Grid Search", "opt.grid"),
                new TuningMethod("random", "Random Search", "opt.random"),
                new TuningMethod("tpe", "Bayesian (TPE)", "opt.tpe"));
    }

    /**
     * Parameters offered to a tuner: the declared parameters minus
     * {@code seed}, {@code permutation} and {@code vipThreshold}, which keep
     * their fixed values during tuning.
     */
    public static List<ParamSpec> tunableParams(List<ParamSpec> declared) {
        // These three names are removed so their fixed values stay in place; declaration order is
        // kept.
        List<ParamSpec> result = new ArrayList<>(declared.size());
        for (ParamSpec spec : declared) {
            String name = spec.getName();
            if ("seed".equals(name) || "permutation".equals(name)
                    || "vipThreshold".equals(name)) {
                continue;
            }
            result.add(spec);
        }
        return result;
    }

    /**
     * Run a tuning session. Candidates are evaluated with {@code fixedParams}
     * overlaid by the candidate values. A failing candidate scores
     * {@link Double#NEGATIVE_INFINITY} and is reported through
     * {@link CancellableProgress#onProgress}. Cancellation propagates.
     */
    public static TuningResult tune(TuningConfig config, Classifier classifier,
                                    Dataset data, SplitConfig split,
                                    Map<String, Object> fixedParams,
                                    CancellableProgress progress) {
        return search(config, config.scorer().displayName(), tunableParams(classifier.run(data)),
                fixedParams, params -> config.scorer().score(ClassificationEvaluator.crossValidate(
                        classifier, params, data, split, null)),
                progress);
    }

    /**
     * The search behind {@link #tune}, shared with regression tuning: {@code evaluate} scores one
     * full parameter map (higher is better) and {@code scorerName} names that score in the
     * progress text; {@code config}'s scorer is not read.
     */
    public static TuningResult search(TuningConfig config, String scorerName,
                                      List<ParamSpec> tunable,
                                      Map<String, Object> fixedParams,
                                      Function<Map<String, Object>, Double> evaluate,
                                      CancellableProgress progress) {
        CancellableProgress reporter =
                progress != null ? progress : CancellableProgress.NONE;

        SearchStrategy strategy;
        // Any id other than "grid" or "tpe", including "manual", selects RandomSearch here.
        switch (config.method()) {
            case "grid" -> strategy = new GridSearch(config.gridSteps());
            case "tpe" -> strategy = new TpeOptimizer();
            default -> strategy = new RandomSearch();
        }
        int budget = trialBudget(config, tunable);
        // A one-element array lets the objective lambda update the best score, which the progress
        // message reads.
        double[] best = {Double.NEGATIVE_INFINITY};

        Function<Map<String, Object>, Double> objective = candidate -> {
            // A fresh map per candidate leaves fixedParams untouched, and candidate values
            // override fixed ones with the same key.
            Map<String, Object> params = new LinkedHashMap<>(fixedParams);
            params.putAll(candidate);
            try {
                double score = evaluate.apply(params);
                if (score > best[0]) {
                    best[0] = score;
                }
                return score;
            } catch (RuntimeException e) {
                // Cancellation, found anywhere in the cause chain, is rethrown so it aborts the
                // search instead of being scored as a failed candidate.
                if (isCancellation(e)) {
                    throw e;
                }
                // A failure message carries progress 0 rather than the current trial index.
                reporter.onProgress(0, budget, "candidate failed: "
                        + (e.getMessage() != null ? e.getMessage()
                        : e.getClass().getSimpleName()));
                return Double.NEGATIVE_INFINITY;
            }
        };

        if (tunable.isEmpty()) {
            // Nothing to tune: a single evaluation of the fixed parameters.
            Map<String, Object> params = new LinkedHashMap<>(fixedParams);
            // An empty candidate evaluates fixedParams alone. Neither the strategy nor the
            // per-trial progress callback runs on this path.
            double score = objective.apply(Map.of());
            return new TuningResult(params, score,
                    List.of(new TuningResult.Trial(0, params, score)));
        }

        // The progress text reads like "trial 3/20 — best <scorer> 0.87". It shows "n/a" until
        // some candidate scores a finite value. A strategy stops early when cancelled; the search
        // then ends as cancelled rather than returning its partial trials.
        TuningResult result = strategy.search(tunable, objective, config.maxTrials(), config.seed(),
                trial -> reporter.onProgress(trial, budget,
                        String.format(Locale.US, "trial %d/%d — best %s %s", trial, budget,
                                scorerName,
                                Double.isFinite(best[0])
                                        ? String.format(Locale.US, "%.2f", best[0]) : "n/a")),
                reporter::isCancelled);
        reporter.throwIfCancelled();
        return result;
    }

    private static boolean isCancellation(Throwable throwable) {
        // The loop walks the cause chain up to its root.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof ComputationCancelledException) {
                return true;
            }
        }
        return false;
    }

    /** Expected trial count, for progress reporting (grid is capped by {@code maxTrials}). */
    public static int trialBudget(TuningConfig config, List<ParamSpec> tunableParams) {
        // For grid, the budget is the smaller of maxTrials and the grid combination count, and at
        // least 1. For example, 125 combinations with maxTrials 50 give 50.
        int maxTrials = Math.max(1, config.maxTrials());
        if ("grid".equals(config.method())) {
            return (int) Math.min(maxTrials,
                    Math.max(1L, ParameterSampler.countCombinations(
                            ParameterSampler.buildGrid(tunableParams, config.gridSteps()))));
        }
        return maxTrials;
    }
}
