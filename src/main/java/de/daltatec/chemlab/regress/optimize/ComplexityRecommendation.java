/*
 * Pairs a chosen complexity value with its criterion label and explanation.
 */
package de.daltatec.chemlab.regress.optimize;

public record ComplexityRecommendation(
        int complexity,
        String label,
        String description) {
}
