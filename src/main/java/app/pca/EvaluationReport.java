package app.pca;

import de.daltatec.chemlab.classify.eval.ClassificationMetrics;

import java.util.List;

/**
 * sampleIndices sets the sample count, so every per-sample array must be at least that long.
 * Arrays are not copied.
 */
public record EvaluationReport(int[] sampleIndices, String[] classNames,
                                int[] predictedLabels, int[] actualLabels,
                                double[][] probabilities, List<String> sampleNames,
                                boolean binary, int[][] confusionMatrix,
                                String title) implements ModelOutput {
    /** Number of samples in the report. */
    public int sampleCount() { return sampleIndices.length; }

    /** Number of wrongly predicted samples. */
    public int errorCount() {
        int n = 0;
        for (int i = 0; i < sampleIndices.length; i++) {
            // A negative predicted label counts as no prediction, not as an error.
            if (predictedLabels[i] >= 0 && predictedLabels[i] != actualLabels[i]) n++;
        }
        return n;
    }

    /** Cohen's kappa of the report's confusion matrix. */
    public double kappa() { return ClassificationMetrics.cohenKappa(confusionMatrix); }

    /** Balanced accuracy of the report's confusion matrix. */
    public double accuracy() { return ClassificationMetrics.balancedAccuracy(confusionMatrix); }
}
