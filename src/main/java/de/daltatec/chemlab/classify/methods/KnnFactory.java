/*
 * Registers a k-nearest-neighbour classifier whose trainer standardises the training rows by
 * column mean and scale and hands them to a KnnModel. The model also receives the class index of
 * every row, the chosen k, weighting and metric. The builder ties three pieces together:
 * parameters supplies the option form, the sweep scans k, and the trainer lambda reads k,
 * weighting and metric from the option map and calls fit. fit also computes a novelty reference
 * with the same distance KnnModel uses, so a new sample's distances can be read relative to
 * typical distances inside the training set.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;
import java.util.List;

import app.pca.MatrixUtils;

/**
 * k-nearest neighbours in the z-standardised feature space, by Euclidean or Manhattan distance,
 * optionally weighting each neighbour by its inverse distance.
 */
public final class KnnFactory {

    /**
     * No instances; the class only offers static factory methods.
     */
    private KnnFactory() { }

    /** The k-NN classifier. */
    public static Classifier create() {
        // The sweep scans k from 1 up to min(25, n − 1), never below 1, so with 10 samples it
        // tries 1..9. For the metric, only the exact string "Manhattan" selects Manhattan
        // distance; a missing or any other value gives Euclidean.
        return Classifier.builder("knn", "k-Nearest Neighbours", ClassifierFamily.INSTANCE)
                .describe("Assigns each sample the majority class among its k closest training samples "
                        + "in the standardized feature space.")
                .setUsage("A model-free baseline for classes that form compact clusters, also with "
                        + "non-linear boundaries.")
                .setCitation("Features are standardized internally; k should stay below the smallest class size.")
                .tags("Cover & Hart (1967)")
                .runFactory(KnnFactory::parameters)
                .optimizer(ds -> new ParameterSweep("k", "Neighbours (k)", 1,
                        Math.max(1, Math.min(25, ds.sampleCount() - 1)), 1, "Neighbours that vote.", false))
                .trainer((data, options, progress) -> fit(data,
                        ClassifierSupport.getInt(options, "k", 5),
                        ClassifierSupport.getBoolean(options, "distanceWeighted", false),
                        "Manhattan".equals(ClassifierSupport.getString(options, "metric", "Euclidean"))))
                .build();
    }

    private static List<ParamSpec> parameters(Dataset dataset) {
        // The upper bound for k is min(50, n − 1) floored at 1: with 3 samples it is 2, and with a
        // single sample it is 1.
        return List.of(
                ParamSpec.intParam("k", "Neighbours (k)", "Number of nearest training samples that vote",
                        5, 1, Math.max(1, Math.min(50, dataset.sampleCount() - 1)), 1),
                ParamSpec.booleanParam("distanceWeighted", "Distance weighting",
                        "Weight each neighbour's vote by its inverse distance", false),
                ParamSpec.enumParam("metric", "Distance", "Distance measure in the standardized space",
                        "Euclidean", List.of("Euclidean", "Manhattan")));
    }

    private static KnnModel fit(Dataset dataset, int k, boolean distanceWeighted, boolean manhattan) {
        List<String> classNames = dataset.distinctLabels();
        double[] mean = MatrixUtils.columnMeans(dataset.getValues());
        double[] sd = MatrixUtils.columnScales(dataset.getValues(), true);
        double[][] xs = LdaFactory.standardize(dataset.getValues(), mean, sd);
        // A k below 1 is raised to 1, and the same value goes to both the model and the novelty
        // reference, so both count the same number of neighbours.
        int kk = Math.max(1, k);
        return new KnnModel(classNames, mean, sd, xs, ClassifierSupport.classIndices(dataset, classNames),
                kk, distanceWeighted, manhattan, noveltyReference(xs, kk, manhattan));
    }

    /**
     * The mean distance of a training sample to its k nearest other training samples, so that
     * a new sample's novelty reads as a multiple of what is usual inside the training set.
     */
    private static double noveltyReference(double[][] xs, int k, boolean manhattan) {
        int n = xs.length;
        // With fewer than two rows there is no other row to measure against, so the reference is
        // 0.
        if (n < 2) return 0;
        double total = 0;
        for (int i = 0; i < n; i++) {
            // Each row gets the distances to the n − 1 other rows only, so its zero distance to
            // itself never counts as a neighbour.
            double[] d = new double[n - 1];
            int m = 0;
            for (int j = 0; j < n; j++) {
                if (j != i) d[m++] = KnnModel.distance(xs[i], xs[j], manhattan);
            }
            Arrays.sort(d);
            // take is clamped to n − 1 when k is larger: with 4 rows and k = 5, each row averages
            // its 3 distances. With sorted distances [1, 2, 4] and k = 2, the row contributes 1.5.
            int take = Math.min(k, d.length);
            double sum = 0;
            for (int t = 0; t < take; t++) sum += d[t];
            total += sum / take;
        }
        // The result is the mean of the per-row averages; the pairwise loop costs O(n² p) plus a
        // sort per row.
        return total / n;
    }
}
