/*
 * Holds an unmodifiable copy of one evaluation's parts and returns the first part of a requested
 * type.
 */
package de.daltatec.chemlab.regress.eval;

import java.util.List;

import app.pca.EvaluationPart;

/** The result payload (one per regression evaluation). */
public final class RegressionResult {

    private final List<EvaluationPart> results;

    public RegressionResult(List<EvaluationPart> results) {
        this.results = List.copyOf(results);
    }

    public <T extends EvaluationPart> T findResult(Class<T> type) {
        // The list is searched in insertion order; null is returned when no part matches.
        for (var r : results) if (type.isInstance(r)) return type.cast(r);
        return null;
    }
}
