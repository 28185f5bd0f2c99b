package de.daltatec.chemlab.core;

/**
 * The result of a permutation test: the observed fit and cross-validated scores, the scores of
 * every label permutation and the p-values they give.
 *
 * @param r2         in-sample fit R² of the real labels
 * @param q2         cross-validated R² of the real labels
 * @param permutedR2 R² of each permutation, parallel to {@code permutedQ2}
 * @param permutedQ2 Q² of each permutation
 * @param pR2        p-value of the observed R²
 * @param pQ2        p-value of the observed Q²
 */
public record MetricsRecord(double r2, double q2, double[] permutedR2, double[] permutedQ2,
                            double pR2, double pQ2) {
}
