/*
 * Proposes and scores hyperparameter candidates until the trial budget is spent, cancellation is
 * signalled, or no unseen candidate can be found. The first startup trials are random draws. After
 * that, recorded trials are ranked by score, and the top quarter becomes the good set while the
 * rest becomes the bad set. Twenty-four perturbations of good trials are then drawn, and the one
 * with the highest summed log-density ratio of good to bad is kept. A TrialHistory holds every
 * evaluated map and serves for deduplication, ranking and the final result.
 */
package de.daltatec.chemlab.classify.tune;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.common.ParamType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * Simplified Tree-structured Parzen Estimator (TPE; {@code opt.tpe}): after a
 * random warm-up, candidates are proposed from a good-region density and
 * scored by the good/bad likelihood ratio, with a Gaussian KDE per parameter
 * and smoothed categorical densities.
 */
public final class TpeOptimizer implements SearchStrategy {

    @Override
    public TuningResult search(List<ParamSpec> specs,
            Function<Map<String, Object>, Double> scorer, int maxTrials,
            long seed, IntConsumer onTrial, BooleanSupplier cancelled) {
        Random rng = new Random(seed);
        TrialHistory history = new TrialHistory();
        int budget = Math.max(1, maxTrials);
        // Examples: maxTrials 30 gives budget 30 and startup 10; maxTrials 6 gives startup 2;
        // maxTrials 0 gives budget 1 and startup 1.
        int startup = Math.min(10, Math.max(1, budget / 3));

        while (history.trialCount() < budget && !cancelled.getAsBoolean()) {
            Map<String, Object> params = history.trialCount() < startup
                    ? randomCandidate(specs, rng, history)
                    : tpeCandidate(specs, rng, history);
            // Null means every attempted draw repeated an earlier trial, so the space is treated
            // as exhausted and the loop ends early.
            if (params == null) {
                break;
            }
            history.addTrial(params, scorer.apply(params));
            onTrial.accept(history.trialCount());
        }
        // Guarantee at least one evaluation (with defaults) when the loop
        // produced none and the run is not cancelled.
        if (history.trialCount() == 0 && !cancelled.getAsBoolean()) {
            // The scorer is called with no candidate values at all.
            Map<String, Object> params = Map.of();
            history.addTrial(params, scorer.apply(params));
            onTrial.accept(history.trialCount());
        }
        return history.toResult();
    }

    private Map<String, Object> randomCandidate(List<ParamSpec> specs,
            Random rng, TrialHistory history) {
        for (int i = 0; i < 10; i++) {
            Map<String, Object> candidate = ParameterSampler.sampleCombination(specs, rng);
            if (!history.containsTrial(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private Map<String, Object> tpeCandidate(List<ParamSpec> specs,
            Random rng, TrialHistory history) {
        // The trials are copied and sorted before taking subList views, so the history's own order
        // and indices stay untouched.
        List<TuningResult.Trial> trials = new ArrayList<>(history.getTrials());
        trials.sort(Comparator.comparingDouble(TuningResult.Trial::score).reversed());
        // The good set is the ceiling of a quarter of the trials, with at least one: 10 trials
        // give 3 good and 7 bad. With 1 trial the bad set is empty.
        int split = Math.max(1, (int) Math.ceil(trials.size() * 0.25));
        List<TuningResult.Trial> good = trials.subList(0, split);
        List<TuningResult.Trial> bad = trials.subList(split, trials.size());
        if (bad.isEmpty()) {
            // Falling back to all trials keeps logDensity from dividing by an empty list's size.
            bad = trials;
        }

        Map<String, Object> best = null;
        double bestRatio = Double.NEGATIVE_INFINITY;
        for (int draw = 0; draw < 24; draw++) {
            Map<String, Object> candidate = sampleFromGood(specs, good, rng);
            if (history.containsTrial(candidate)) {
                // Repeated maps are skipped. If all 24 draws repeat, best stays null and a random
                // candidate is tried instead.
                continue;
            }
            double ratio = 0.0;
            for (ParamSpec spec : specs) {
                Object value = candidate.get(spec.getName());
                // The per-parameter log ratios are summed, so parameters are scored as if
                // independent.
                ratio += logDensity(spec, value, good) - logDensity(spec, value, bad);
            }
            if (ratio > bestRatio) {
                bestRatio = ratio;
                best = candidate;
            }
        }
        return best != null ? best : randomCandidate(specs, rng, history);
    }

    private Map<String, Object> sampleFromGood(List<ParamSpec> specs,
            List<TuningResult.Trial> good, Random rng) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (ParamSpec spec : specs) {
            switch (spec.getType()) {
                case INT, DOUBLE -> {
                    // Each numeric parameter is centred on the value of one good trial picked at
                    // random, independently per parameter.
                    double from = trialValue(good.get(rng.nextInt(good.size())), spec);
                    double sample;
                    if (ParameterSampler.isLogScale(spec)) {
                        // Sigma is one eighth of the log range. For min 0.001 and max 1000 that is
                        // about 1.73, so one standard deviation scales the value by roughly 5.6.
                        // Raising from to min avoids taking the log of values below it.
                        double sigma = (Math.log(spec.getMax())
                                - Math.log(spec.getMin())) / 8.0;
                        sample = Math.exp(Math.log(Math.max(from, spec.getMin()))
                                + rng.nextGaussian() * sigma);
                    } else {
                        // For a range of [1, 100], sigma is 12.375.
                        double sigma = (spec.getMax() - spec.getMin()) / 8.0;
                        sample = from + rng.nextGaussian() * sigma;
                    }
                    sample = ParameterSampler.clamp(sample, spec);
                    // INT values are rounded only after clamping.
                    params.put(spec.getName(), spec.getType() == ParamType.INT
                            ? (Object) Integer.valueOf((int) Math.round(sample)) : sample);
                }
                case ENUM ->
                    params.put(spec.getName(), weightedChoice(spec.getChoices(), good, spec, rng));
                case BOOLEAN -> {
                    // Booleans are matched as the strings that String.valueOf gives for stored
                    // Boolean values.
                    String picked = weightedChoice(List.of("false", "true"), good, spec, rng);
                    params.put(spec.getName(), picked.equals("true"));
                }
                default ->
                    params.put(spec.getName(), spec.getDefaultValue());
            }
        }
        return params;
    }

    private static String weightedChoice(List<String> values, List<TuningResult.Trial> good,
            ParamSpec spec, Random rng) {
        double[] weights = new double[values.size()];
        double total = 0.0;
        for (int i = 0; i < values.size(); i++) {
            // Each option starts at weight 1 and gains 1 per good trial holding it. With good
            // values a, a, b over options a, b, c, the weights are 3, 2, 1 with a total of 6.
            weights[i] = 1.0;
            for (TuningResult.Trial trial : good) {
                Object value = trial.params().get(spec.getName());
                if (value != null && values.get(i).equals(String.valueOf(value))) {
                    weights[i] += 1.0;
                }
            }
            total += weights[i];
        }
        double pick = rng.nextDouble() * total;
        double cumulative = 0.0;
        for (int i = 0; i < values.size(); i++) {
            cumulative += weights[i];
            if (pick <= cumulative) {
                return values.get(i);
            }
        }
        // Reached only if floating-point rounding leaves pick above the final cumulative sum.
        return values.get(values.size() - 1);
    }

    private static double logDensity(ParamSpec spec, Object value, List<TuningResult.Trial> trials) {
        switch (spec.getType()) {
            case INT, DOUBLE -> {
                boolean log = ParameterSampler.isLogScale(spec);
                double bandwidth = log
                        ? (Math.log(spec.getMax()) - Math.log(spec.getMin())) / 8.0
                        : (spec.getMax() - spec.getMin()) / 8.0;
                // When min equals max the range is zero, so a tiny bandwidth avoids dividing by
                // zero.
                if (bandwidth <= 0.0) {
                    bandwidth = 1e-9;
                }
                // Numeric candidates from sampleFromGood hold Number values, which makes this cast
                // hold for them.
                double x = transform(((Number) value).doubleValue(), log, spec);
                double sum = 0.0;
                for (TuningResult.Trial trial : trials) {
                    double mu = transform(trialValue(trial, spec), log, spec);
                    double z = (x - mu) / bandwidth;
                    sum += Math.exp(-0.5 * z * z)
                            / (bandwidth * Math.sqrt(2.0 * Math.PI));
                }
                // The result is the mean Gaussian kernel value. Adding 1e-300 keeps the log finite
                // when every kernel underflows to zero.
                return Math.log(sum / trials.size() + 1e-300);
            }
            case ENUM, BOOLEAN -> {
                List<String> values = spec.getType() == ParamType.ENUM
                        ? spec.getChoices() : List.of("false", "true");
                // With add-one smoothing, 2 matches among 7 trials for a 3-choice enum give
                // log(3/10), and an unseen value still gets a finite log.
                int matches = 0;
                for (TuningResult.Trial trial : trials) {
                    Object other = trial.params().get(spec.getName());
                    if (other != null && String.valueOf(value).equals(String.valueOf(other))) {
                        matches++;
                    }
                }
                // Add-one smoothing.
                return Math.log((matches + 1.0) / (trials.size() + values.size()));
            }
            default -> {
                return 0.0;
            }
        }
    }

    private static double transform(double value, boolean log, ParamSpec spec) {
        // The value is raised to min before the log, mirroring the centre handling in
        // sampleFromGood.
        return log ? Math.log(Math.max(value, spec.getMin())) : value;
    }

    private static double trialValue(TuningResult.Trial trial, ParamSpec spec) {
        // If the trial lacks a numeric value for the parameter, the default is used, and if that
        // is not numeric either, min is used.
        if (trial.params().get(spec.getName()) instanceof Number number) {
            return number.doubleValue();
        }
        return spec.getDefaultValue() instanceof Number number
                ? number.doubleValue() : spec.getMin();
    }
}
