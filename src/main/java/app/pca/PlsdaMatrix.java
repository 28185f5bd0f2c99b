package app.pca;

/**
 * Latent-variable scores of a regression model, {@code [sample][component]}, with the sample
 * names (may be null). Arrays are held as passed.
 */
public record PlsdaMatrix(double[][] matrix, String[] names) implements EvaluationPart { }
