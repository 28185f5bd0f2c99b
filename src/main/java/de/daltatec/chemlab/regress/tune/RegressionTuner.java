package de.daltatec.chemlab.regress.tune;

import de.daltatec.chemlab.classify.tune.TuningResult;
import de.daltatec.chemlab.classify.tune.TuningService;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.eval.RegressionEvaluator;

import java.util.List;
import java.util.Map;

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
        return TuningService.search(
                new TuningService.TuningConfig(spec.method(), null, spec.maxTrials(), spec.gridSteps(), spec.seed()),
                spec.scorer().displayName(), removeSeedParams(regressor.createRuns(data)), base,
                params -> spec.scorer().score(RegressionEvaluator.evaluateModel(regressor, params, data, options, null)),
                progress);
    }
}
