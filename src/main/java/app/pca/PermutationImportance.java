/*
 * Measures each feature's importance as the drop in balanced accuracy after shuffling that
 * feature's column. It first scores the model on an unmodified copy of the data as a baseline.
 * Then, feature by feature, it shuffles the column in place R times, rescores and restores the
 * column after each shuffle. The mean drop over the repeats becomes the importance, with the
 * sample standard deviation beside it. Cancellation is checked before each feature and each
 * repeat, and progress is reported once per feature.
 */
package app.pca;

import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.eval.ClassificationMetrics;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.List;
import java.util.Random;

/**
 * Permutation importance: shuffle a feature, measure the drop in balanced
 * accuracy relative to the original.
 */
public final class PermutationImportance {

    public record PermutationResult(String[] featureNames,
                                    double[] importances,
                                    double[] stdDevs,
                                    double baseline) { }

    public static PermutationResult compute(ClassifierModel model,
                                              Dataset dataset,
                                              int repeats,
                                              long seed,
                                              CancellableProgress progress) {
        CancellableProgress cb = progress != null ? progress : CancellableProgress.NONE;
        // At least one repeat is always run, even for 0 or a negative count.
        int R = Math.max(1, repeats);
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        List<String> classes = model.classNames();
        int K = classes.size();

        int[] yIndices = new int[n];
        String[] labels = dataset.getLabels();
        for (int i = 0; i < n; i++) {
            // Rows without labels, or with a label the model does not know, get -1 and are skipped
            // by `accuracy`.
            yIndices[i] = labels != null ? classes.indexOf(labels[i]) : -1;
        }

        // Deep copy for in-place modifications; the column is then restored.
        double[][] v = new double[n][];
        // Columns are shuffled in place, so the rows are copied first to leave the dataset
        // untouched.
        for (int i = 0; i < n; i++) v[i] = dataset.getValues()[i].clone();

        double baseline = accuracy(model, v, yIndices, K);

        double[] importances = new double[p];
        double[] stdDevs = new double[p];
        double[] originalCol = new double[n];
        double[] drops = new double[R];
        for (int j = 0; j < p; j++) {
            cb.throwIfCancelled();
            cb.onProgress(j + 1, p, "Permutation importance: feature " + (j + 1) + "/" + p);
            for (int i = 0; i < n; i++) originalCol[i] = v[i][j];
            double dropSum = 0.0;
            for (int r = 0; r < R; r++) {
                cb.throwIfCancelled();
                // The seed depends on feature and repeat, so runs are reproducible. For seed 7,
                // feature 2 and repeat 3 the generator starts from 2010.
                shuffleColumn(v, j, new Random(seed + j * 1_000L + r));
                double perturbed = accuracy(model, v, yIndices, K);
                // A drop can be negative when the shuffled column happens to score higher than the
                // baseline.
                drops[r] = baseline - perturbed;
                dropSum += drops[r];
                // The column is restored after every repeat, so each shuffle and every later
                // feature start from the original values.
                for (int i = 0; i < n; i++) v[i][j] = originalCol[i];
            }
            double meanDrop = dropSum / R;
            double variance = 0.0;
            for (int r = 0; r < R; r++) {
                double d = drops[r] - meanDrop;
                variance += d * d;
            }
            importances[j] = meanDrop;
            // Uses the sample variance with R-1. Drops 0.1 and 0.3 have mean 0.2, variance 0.02
            // and deviation about 0.141; a single repeat reports 0.
            stdDevs[j] = R > 1 ? Math.sqrt(variance / (R - 1)) : 0.0;
        }

        return new PermutationResult(
                dataset.getFeatureNames().clone(),
                importances,
                stdDevs,
                baseline);
    }

    private static double accuracy(ClassifierModel model, double[][] v, int[] y, int K) {
        int[] pred = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            // The model is called only for rows with a known class; other rows enter the confusion
            // matrix with -1 on both sides.
            pred[i] = y[i] >= 0 ? model.predict(v[i]) : -1;
        }
        int[][] cm = ClassificationMetrics.confusionMatrix(y, pred, K);
        return ClassificationMetrics.balancedAccuracy(cm);
    }

    private static void shuffleColumn(double[][] v, int column, Random rng) {
        // Fisher–Yates shuffle over a single column; the other values of each row stay where they
        // are.
        for (int i = v.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            double tmp = v[i][column];
            v[i][column] = v[j][column];
            v[j][column] = tmp;
        }
    }
}
