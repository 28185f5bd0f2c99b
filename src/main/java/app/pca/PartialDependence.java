/*
 * For one feature, builds an evenly spaced grid between that feature's smallest and largest finite
 * values. At each grid point it sets that feature in a copy of every sample, asks the model for
 * class probabilities and averages them over the samples. The result holds the feature name, the
 * grid and a grid-by-class table of mean probabilities.
 */
package app.pca;

import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.core.Dataset;

/**
 * Partial dependence: the class probabilities averaged over all samples while
 * one feature is set to each value of an even grid over its finite range.
 */
public final class PartialDependence {

    public record PartialDependenceCurve(String featureName,
                                         double[] gridValues,
                                         double[][] averages) { }

    public static PartialDependenceCurve compute(ClassifierModel model,
                                                 Dataset dataset,
                                                 int featureIndex,
                                                 int gridSize) {
        // Requested sizes below 2 are raised to 2, so the grid always has both end points.
        int grid = Math.max(2, gridSize);
        double[][] v = dataset.getValues();
        int n = v.length;
        int k = model.classNames().size();

        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double[] sample : v) {
            if (Double.isFinite(sample[featureIndex])) {
                min = Math.min(min, sample[featureIndex]);
                max = Math.max(max, sample[featureIndex]);
            }
        }
        // When no sample has a finite value, the range collapses to 0, and every grid point is 0.
        if (!Double.isFinite(min)) {
            min = 0.0;
            max = 0.0;
        }

        double[] values = new double[grid];
        for (int i = 0; i < grid; i++) {
            // With min 2, max 6 and grid 5, the points are 2, 3, 4, 5, 6.
            values[i] = (grid == 1) ? min
                    : min + (max - min) * i / (grid - 1);
        }

        double[][] averages = new double[grid][k];
        for (int gridIndex = 0; gridIndex < grid; gridIndex++) {
            double[] sum = averages[gridIndex];
            for (double[] sample : v) {
                // Each sample is cloned so the dataset's own rows stay unchanged.
                double[] modified = sample.clone();
                modified[featureIndex] = values[gridIndex];
                double[] proba = model.predictProba(modified);
                // Only the first `k` probabilities are summed; a shorter result leaves the
                // remaining classes without a contribution.
                for (int classIndex = 0; classIndex < k && classIndex < proba.length; classIndex++) {
                    sum[classIndex] += proba[classIndex];
                }
            }
            // With no samples the averages stay at zero instead of dividing by zero.
            if (n > 0) {
                for (int classIndex = 0; classIndex < k; classIndex++) {
                    sum[classIndex] /= n;
                }
            }
        }

        // Without a stored name the label is 1-based, for example index 2 gives "Feature 3".
        String name = featureIndex < dataset.getFeatureNames().length
                ? dataset.getFeatureNames()[featureIndex]
                : "Feature " + (featureIndex + 1);
        return new PartialDependenceCurve(name, values, averages);
    }
}
