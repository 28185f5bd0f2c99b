package app.pca;

/**
 * Feature importances of a tree-ensemble regression model, one value per feature. Arrays are
 * held as passed.
 */
public record PlsdaScores(double[] values, String[] labels) implements EvaluationPart { }
