package app.pca;

import java.util.List;

public record TrainingData(
        double[][] features,
        double[][] probabilities,
        List<String> classNames,
        int[] sampleIndices,
        List<String> sampleNames) implements ModelOutput {

    public TrainingData {
        // Only sampleNames gets a default; the other components may be null.
        if (sampleNames == null) sampleNames = List.of();
    }
}
