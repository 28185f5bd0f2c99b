package app.pca;

/**
 * Measured against cross-validated predicted values of a regression, one entry per scored
 * sample, plus the full-data model's predictions for every sample (null without a full model).
 * Arrays are held as passed.
 */
public record PlsdaWeights(double[] xValues, double[] yValues, double[] fullPredictions,
                           String[] names) implements EvaluationPart {

    /** Sample names of {@link #xValues()} and {@link #yValues()}. */
    public String[] getNames() {
        return names;
    }
}
