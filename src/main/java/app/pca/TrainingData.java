package app.pca;

import java.util.List;

public record TrainingData(
        double[][] features,
        double[][] probabilities,
        List<String> classNames,
        int[] classIndices,
        List<String> scoreLabels) implements ModelOutput {

    public TrainingData {
        // Only scoreLabels gets a default; the other components may be null.
        if (scoreLabels == null) scoreLabels = List.of();
    }
}
