/*
 * Records each evaluated parameter map with its running index and score, in evaluation order, and
 * tracks the best one. getTrials returns the live list rather than a copy, so callers must copy it
 * before reordering.
 */
package de.daltatec.chemlab.classify.tune;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accumulates completed trials and tracks the best-scoring parameter set.
 */
final class TrialHistory {

    private final List<TuningResult.Trial> trials = new ArrayList<>();
    private Map<String, Object> bestParams = Map.of();
    private double bestScore = Double.NEGATIVE_INFINITY;

    boolean containsTrial(Map<String, Object> params) {
        for (TuningResult.Trial trial : trials) {
            // Map equality compares contents, so an Integer 3 and a Double 3.0 count as different
            // values.
            if (trial.params().equals(params)) {
                return true;
            }
        }
        return false;
    }

    void addTrial(Map<String, Object> params, double score) {
        // The copy keeps later changes to the caller's map from altering recorded trials.
        Map<String, Object> copy = new LinkedHashMap<>(params);
        trials.add(new TuningResult.Trial(trials.size(), copy, score));
        // The size check makes the first trial the best even when its score is negative infinity,
        // so bestParams always names a recorded trial.
        if (score > bestScore || trials.size() == 1) {
            bestScore = score;
            bestParams = copy;
        }
    }

    int trialCount() {
        return trials.size();
    }

    List<TuningResult.Trial> getTrials() {
        return trials;
    }

    TuningResult toResult() {
        return new TuningResult(new LinkedHashMap<>(bestParams), bestScore, List.copyOf(trials));
    }
}
