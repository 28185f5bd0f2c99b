package app.pca;

/**
 * One part of a regression result (predictions, residuals, metrics, coefficients, …); a
 * {@code RegressionResult} holds a list of them and is searched by type.
 */
public interface EvaluationPart { }
