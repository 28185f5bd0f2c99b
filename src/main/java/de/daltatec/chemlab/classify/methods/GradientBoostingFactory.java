/*
 * Builds the gradient boosting classifier entry and trains it. The trainer reads four options
 * leniently, falling back to the same defaults the parameter specs declare, and passes them to
 * fit. fit keeps one raw score per sample and class, all starting at zero. Each round it turns
 * those scores into softmax probabilities, fits one regression tree per class to the gap between
 * the one-hot label and that probability, and then adds every tree's scaled prediction to the
 * scores. The returned model holds the trees, the rate and the normalized importances gathered
 * from all splits.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.methods.tree.RegressionTreeBuilder;
import de.daltatec.chemlab.classify.methods.tree.TreeNode;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.List;
import java.util.Random;

/**
 * Multiclass gradient boosting (Friedman 2001): each round fits one regression tree per class to
 * the softmax residuals, with the K-class leaf step, trained into a {@link GradientBoostingModel}.
 */
public final class GradientBoostingFactory {

    private GradientBoostingFactory() { }

    /** The gradient boosting classifier. */
    public static Classifier create() {
        return Classifier.builder("gbm", "Gradient Boosting", ClassifierFamily.TREE_ENSEMBLE)
                .describe("Shallow regression trees added in rounds, each correcting the softmax "
                        + "residuals of the ensemble so far.")
                .setUsage("Strong non-linear accuracy on tabular data when tuned; slower to train "
                        + "than a random forest.")
                .setCitation("No scaling needed; lower the learning rate with more rounds.")
                .tags("Friedman (2001)")
                .runFactory(GradientBoostingFactory::parameters)
                .optimizer(ds -> new ParameterSweep("estimators", "Boosting rounds", 10, 300, 10,
                        "Rounds of trees.", false))
                .trainer((data, options, progress) -> {
                    // Missing or unreadable options fall back to these defaults, which match the
                    // parameter specs; numeric text such as "2.6" rounds to 3.
                    int rounds = ClassifierSupport.getInt(options, "estimators", 100);
                    double rate = ClassifierSupport.getDouble(options, "learningRate", 0.1);
                    int depth = ClassifierSupport.getInt(options, "maxDepth", 3);
                    int leaf = ClassifierSupport.getInt(options, "minSamplesLeaf", 1);
                    return fit(data, rounds, rate, depth, leaf, progress);
                })
                .build();
    }

    private static List<ParamSpec> parameters(Dataset dataset) {
        return List.of(
                ParamSpec.intParam("estimators", "Boosting rounds", "Number of rounds (one tree per class each)",
                        100, 10, 1000, 10),
                ParamSpec.doubleParam("learningRate", "Learning rate", "Shrinkage of every tree's contribution",
                        0.1, 0.01, 1.0, 0.01),
                ParamSpec.intParam("maxDepth", "Max depth", "Depth of each tree", 3, 1, 8, 1),
                ParamSpec.intParam("minSamplesLeaf", "Min samples per leaf",
                        "Smallest number of training samples allowed in a leaf", 1, 1, 20, 1));
    }

    private static GradientBoostingModel fit(Dataset dataset, int rounds, double rate, int depth,
                                             int minLeaf, CancellableProgress progress) {
        List<String> classNames = dataset.distinctLabels();
        int k = classNames.size();
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        double[][] x = dataset.getValues();
        // A row whose label is not in classNames gets -1, so its residual is minus the probability
        // for every class.
        int[] y = ClassifierSupport.classIndices(dataset, classNames);
        double[][] f = new double[n][k];
        double[] importance = new double[p];
        // Every feature is tried at each split (mtry 0), so the generator never draws.
        Random rng = new Random(0);
        // At least one round is kept even when rounds is zero or negative, so the model never has
        // an empty tree array.
        TreeNode[][] trees = new TreeNode[Math.max(1, rounds)][k];
        for (int r = 0; r < trees.length; r++) {
            // Cancellation is checked once per round, before that round's trees are fitted.
            if (progress != null) progress.throwIfCancelled();
            double[][] prob = new double[n][];
            // Probabilities come from the scores before this round, so all k trees of the round
            // see the same probabilities; the scores change only in the loop at 668.
            for (int i = 0; i < n; i++) prob[i] = ClassifierSupport.softmax(f[i]);
            for (int c = 0; c < k; c++) {
                double[] residual = new double[n];
                // With k = 3 and all scores zero, each probability is 1/3, so a class-0 sample
                // gets residual 2/3 for class 0 and -1/3 for the others.
                for (int i = 0; i < n; i++) residual[i] = (y[i] == c ? 1.0 : 0.0) - prob[i][c];
                trees[r][c] = RegressionTreeBuilder.fit(x, residual, depth, minLeaf, 0, rng, importance, k);
            }
            for (int i = 0; i < n; i++) {
                // Each score moves by the learning rate times the tree's output, e.g. rate 0.1 and
                // a leaf value of 0.5 adds 0.05.
                for (int c = 0; c < k; c++) f[i][c] += rate * trees[r][c].predictValue(x[i]);
            }
        }
        return new GradientBoostingModel(classNames, p, rate, trees,
                BaggedTreesModel.normalizeImportance(importance));
    }
}
