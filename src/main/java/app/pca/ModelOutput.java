package app.pca;

/**
 * One part of a classification result (confusion table, metrics, ROC, …); a
 * {@code ClassificationResult} holds a list of them and is searched by type.
 */
public interface ModelOutput { }
