/*
 * Record of per-feature importances with spread, bounds and rank, all held as parallel arrays.
 */
package app.pca;

public record FeatureRanking(java.util.List<String> featureNames,
                              double[] importances,
                              double[] stdDevs,
                              double[] lowerBound,
                              double[] upperBound,
                              int[] rank) implements ModelOutput {

}
