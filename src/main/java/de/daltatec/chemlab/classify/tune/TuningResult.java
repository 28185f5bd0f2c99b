package de.daltatec.chemlab.classify.tune;

import java.util.List;
import java.util.Map;

/** Outcome of one tuning run: the winning parameter set and the full trial log. */
public record TuningResult(Map<String, Object> params, double bestScore,
                           List<Trial> trials) {

    /** One evaluated parameter set. */
    public record Trial(int index, Map<String, Object> params, double score) {
    }
}
