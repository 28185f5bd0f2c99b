package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.methods.tree.ClassificationTreeBuilder;
import de.daltatec.chemlab.classify.methods.tree.TreeNode;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;
import java.util.Random;

/**
 * Random forest (Breiman 2001): CART trees grown on bootstrap resamples with a random subset of
 * features tried at each split; probabilities are the averaged leaf distributions. Extra Trees
 * and AdaBoost share its tree fitting and parameters.
 */
public final class RandomForestMethods {

    private RandomForestMethods() { }

    /** The random forest classifier; defaults are 200 trees, depth 12, leaf size 1, √p features per split. */
    public static Classifier create() {
        return Classifier.builder("rf", "Random Forest", ClassifierFamily.TREE_ENSEMBLE)
                .describe("An ensemble of CART trees, each grown on a bootstrap resample with a random "
                        + "subset of features per split; probabilities are averaged leaf distributions.")
                .setUsage("A robust non-linear default for tabular data with many features; reports "
                        + "feature importances and needs little tuning.")
                .setCitation("No scaling needed (trees are threshold-based); more trees only cost time.")
                .tags("Breiman (2001)")
                .runFactory(RandomForestMethods::parameters)
                .optimizer(dataset -> new ParameterSweep("trees", "Number of trees", 10, 500, 30,
                        "Trees in the ensemble.", false))
                .trainer((data, options, progress) -> fit(data,
                        ClassifierSupport.getInt(options, "trees", 200),
                        ClassifierSupport.getInt(options, "maxDepth", 12),
                        ClassifierSupport.getInt(options, "minSamplesLeaf", 1),
                        ClassifierSupport.getInt(options, "mtry", 0),
                        true, false,
                        ClassifierSupport.getInt(options, "seed", 42)))
                .build();
    }

    private static List<ParamSpec> parameters(Dataset dataset) {
        return List.of(
                ParamSpec.intParam("trees", "Trees", "Number of trees in the ensemble", 200, 10, 1000, 10),
                ParamSpec.intParam("maxDepth", "Max depth", "Maximum depth of each tree", 12, 1, 30, 1),
                ParamSpec.intParam("minSamplesLeaf", "Min samples per leaf",
                        "Smallest number of training samples allowed in a leaf", 1, 1, 20, 1),
                featuresPerSplit(dataset),
                seedParam());
    }

    /** The random seed parameter the tree ensembles share. */
    static ParamSpec seedParam() {
        return ParamSpec.intParam("seed", "Random seed",
                "Seed for resampling and feature subsets; fix it for reproducible fits", 42, 0, 999999, 1);
    }

    /** Features tried at each split; defaults to √p, 0 tries every feature. */
    static ParamSpec featuresPerSplit(Dataset dataset) {
        int p = Math.max(1, dataset.featureCount());
        return ParamSpec.intParam("mtry", "Features per split",
                "Number of randomly chosen features tried at each split (0 = all features)",
                Math.max(1, (int) Math.round(Math.sqrt(p))), 0, p, 1);
    }

    /**
     * Grows the ensemble: each tree on a bootstrap resample (or on every row), trying
     * {@code mtry} features per split, with exhaustive or random thresholds.
     */
    static BaggedTreesModel fit(Dataset dataset, int trees, int maxDepth, int minSamplesLeaf,
                                int mtry, boolean bootstrap, boolean randomThresholds, long seed) {
        List<String> classNames = dataset.distinctLabels();
        int k = classNames.size();
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        int[] y = ClassifierSupport.classIndices(dataset, classNames);
        double[][] x = dataset.getValues();
        Random rng = new Random(seed);
        double[] importance = new double[p];
        TreeNode[] forest = new TreeNode[Math.max(1, trees)];
        for (int t = 0; t < forest.length; t++) {
            double[][] xt = x;
            int[] yt = y;
            if (bootstrap) {
                // n rows drawn with replacement; a row drawn twice is grown on twice.
                xt = new double[n][];
                yt = new int[n];
                for (int i = 0; i < n; i++) {
                    int r = rng.nextInt(n);
                    xt[i] = x[r];
                    yt[i] = y[r];
                }
            }
            forest[t] = ClassificationTreeBuilder.fit(xt, yt, null, k, maxDepth, minSamplesLeaf,
                    mtry, randomThresholds, rng, importance);
        }
        return new BaggedTreesModel(classNames, p, forest, BaggedTreesModel.normalizeImportance(importance));
    }
}
