package app;

/**
 * One predicted sample: the value, its prediction interval, the model's novelty score and whether
 * the sample lies inside the model's applicability domain.
 */
public record PredictionRow(String sampleName, double predicted, double lower, double upper,
                            double novelty, boolean inDomain) {
}
