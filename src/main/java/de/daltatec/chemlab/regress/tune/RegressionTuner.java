package de.daltatec.chemlab.regress.tune;

import de.daltatec.chemlab.classify.tune.GridSearch;
import de.daltatec.chemlab.classify.tune.RandomSearch;
import de.daltatec.chemlab.classify.tune.SearchStrategy;
import de.daltatec.chemlab.classify.tune.TpeOptimizer;
import de.daltatec.chemlab.classify.tune.TuningResult;
import de.daltatec.chemlab.classify.tune.TuningService;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.engine.ComputationCancelledException;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.eval.RegressionEvaluator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import app.pca.EvalOptions;

/**
 * Hyperparameter tuning for regressors: the search strategies of classification tuning, with
 * each candidate cross-validated by {@link RegressionEvaluator} and scored by a
 * {@link RegressionScorer}.
 */
public final class RegressionTuner {

    /** A tuning request: strategy id ("grid", "random" or "tpe"), objective, budgets and seed. */
    public record TuningSpec(String method, RegressionScorer scorer, int maxTrials, int gridSteps, long seed) {
    }

    private RegressionTuner() { }

    /** The selectable tuning methods, the same as for classification. */
    public static List<TuningService.TuningMethod> tuningMethods() {
        return TuningService.presets();
    }

    /** The parameters a tuner may vary: all but the seed and the other fixed settings. */
    public static List<ParamSpec> removeSeedParams(List<ParamSpec> declared) {
        return TuningService.tunableParams(declared);
    }

    /**
     * Searches the regressor's tunable parameters; candidates overlay {@code base}. A failing
     * candidate scores {@code -Infinity}; cancellation propagates.
     */
    public static TuningResult tune(TuningSpec spec, RegressorSpec regressor, Dataset data,
                                    EvalOptions options, Map<String, Object> base,
                                    CancellableProgress progress) {
        List<ParamSpec> tunable = removeSeedParams(regressor.createRuns(data));
        CancellableProgress reporter = progress != null ? progress : CancellableProgress.NONE;
        SearchStrategy strategy = switch (spec.method()) {
            case "grid" -> new GridSearch(spec.gridSteps());
            case "tpe" -> new TpeOptimizer();
            default -> new RandomSearch();
        };
        int budget = TuningService.trialBudget(
                new TuningService.TuningConfig(spec.method(), null, spec.maxTrials(), spec.gridSteps(), spec.seed()),
                tunable);
        double[] best = {Double.NEGATIVE_INFINITY};
        Function<Map<String, Object>, Double> objective = candidate -> {
            Map<String, Object> params = new LinkedHashMap<>(base);
            params.putAll(candidate);
            try {
                double score = spec.scorer().score(
                        RegressionEvaluator.evaluateModel(regressor, params, data, options, null));
                best[0] = Math.max(best[0], score);
                return score;
            } catch (RuntimeException e) {
                if (isCancellation(e)) {
                    throw e;
                }
                reporter.onProgress(0, budget, "candidate failed: "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                return Double.NEGATIVE_INFINITY;
            }
        };
        if (tunable.isEmpty()) {
            Map<String, Object> params = new LinkedHashMap<>(base);
            double score = objective.apply(Map.of());
            return new TuningResult(params, score, List.of(new TuningResult.Trial(0, params, score)));
        }
        return strategy.search(tunable, objective, spec.maxTrials(), spec.seed(),
                trial -> reporter.onProgress(trial, budget,
                        String.format(Locale.US, "trial %d/%d — best %s %s", trial, budget,
                                spec.scorer().displayName(),
                                Double.isFinite(best[0]) ? String.format(Locale.US, "%.3f", best[0]) : "n/a")),
                reporter::isCancelled);
    }

    private static boolean isCancellation(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof ComputationCancelledException) {
                return true;
            }
        }
        return false;
    }
}
