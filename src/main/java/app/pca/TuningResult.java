/*
 * Record of a parameter grid with its best score and best parameter.
 */
package app.pca;

public record TuningResult(double[][] grid, double bestScore, double bestParam) implements ModelOutput { }
