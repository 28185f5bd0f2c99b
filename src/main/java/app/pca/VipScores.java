package app.pca;

/**
 * Variable importance in projection of a latent regression model, one value per feature.
 * Arrays are held as passed.
 */
public record VipScores(double[] values, String[] names) implements EvaluationPart { }
