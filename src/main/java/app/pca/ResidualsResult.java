package app.pca;

/**
 * Cross-validated residuals (measured − predicted) of a regression, one entry per scored sample.
 * Arrays are held as passed; {@code standardized} may be null.
 */
public record ResidualsResult(double[] actual, double[] predicted, double[] residuals,
                              double[] standardized, String[] names) implements EvaluationPart { }
