package app.pca;

/**
 * The coefficients of a linear or latent regression model per feature, with its intercept.
 * Arrays are held as passed.
 */
public record PlsdaParams(double[] values, double intercept, String[] labels) implements EvaluationPart {

    /** Feature names of {@link #values()} (may be null). */
    public String[] getLabels() {
        return labels;
    }
}
