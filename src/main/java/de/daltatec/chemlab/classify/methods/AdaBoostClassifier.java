/*
 * Builds the AdaBoost classifier descriptor and its trainer. create() registers the metadata, the
 * parameter list, a sweep over the number of stages, and a trainer that reads the options and
 * calls train. train gives every sample a weight, starting uniform, and fits one weighted shallow
 * tree per stage. A stage is kept only while its weighted error stays below the chance bound 1 −
 * 1/k. Each kept stage gets a stage weight alpha, its misclassified samples are multiplied by
 * exp(alpha), and all weights are renormalized so the next tree focuses on them. Importances from
 * kept stages are summed and normalized into the model.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.methods.tree.ClassificationTreeBuilder;
import de.daltatec.chemlab.classify.methods.tree.TreeNode;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * AdaBoost (Freund & Schapire 1997) with the multiclass SAMME weight update
 * (Zhu et al. 2009): shallow classification trees are added one at a time,
 * each focused on the samples its predecessors got wrong.
 */
public final class AdaBoostClassifier {

    public static Classifier create() {
        // The trainer's fallback values for estimators, maxDepth and learningRate (100, 1, 1.0)
        // equal the defaults in parameters, so a missing key behaves like the default setting; the
        // int seed widens to train's long parameter.
        return Classifier.builder("adaboost", "AdaBoost (SAMME)",
                        ClassifierFamily.TREE_ENSEMBLE)
                .describe("Adaptive boosting of shallow decision trees with the multiclass SAMME weight update — each stage focuses on the samples its predecessors got wrong.")
                .setUsage("Clean, low-noise data where a sequence of weak rules adds up; decision stumps (depth 1) keep the ensemble interpretable.")
                .setCitation("No scaling needed; sensitive to label noise and outliers because misclassified samples are exponentially up-weighted.")
                .tags("Freund & Schapire (1997)", "Zhu, Zou, Rosset & Hastie (2009)")
                .runFactory(AdaBoostClassifier::parameters)
                .optimizer(dataset -> new ParameterSweep("estimators",
                        "Boosted stages", 10, 500, 30,
                        "Weak learners added to the ensemble.", false))
                .trainer((dataset, options, progress) -> train(
                        dataset,
                        ClassifierSupport.getInt(options, "estimators", 100),
                        ClassifierSupport.getInt(options, "maxDepth", 1),
                        ClassifierSupport.getDouble(options, "learningRate", 1.0),
                        ClassifierSupport.getInt(options, "seed", 42)))
                .build();
    }

    private static List<ParamSpec> parameters(Dataset dataset) {
        // The dataset argument is not used; the ranges and defaults are the same for every table.
        return List.of(
                ParamSpec.intParam("estimators", "Estimators",
                        "Maximum number of boosted weak learners",
                        100, 10, 500, 10),
                ParamSpec.intParam("maxDepth", "Max depth",
                        "Depth of each weak learner (1 = decision stumps)",
                        1, 1, 4, 1),
                ParamSpec.doubleParam("learningRate", "Learning rate",
                        "Shrinkage applied to every stage weight alpha",
                        1.0, 0.05, 2.0, 0.05),
                RandomForestMethods.seedParam());
    }

    static AdaBoostModel train(Dataset dataset, int estimators, int maxDepth,
                               double learningRate, long seed) {
        List<String> classNames = dataset.distinctLabels();
        int k = classNames.size();
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        int[] y = ClassifierSupport.classIndices(dataset, classNames);
        double[][] x = dataset.getValues();
        double[] sample = new double[n];
        // Uniform weights that sum to 1 make the weighted error below a fraction in [0, 1],
        // directly comparable to errorBound.
        Arrays.fill(sample, 1.0 / n);
        Random rng = new Random(seed);
        // Weighted error of guessing uniformly among k classes: 0.5 for k = 2, about 0.667 for k =
        // 3.
        double errorBound = 1.0 - 1.0 / k;

        List<TreeNode> trees = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double[] importance = new double[p];

        // Math.max makes at least one stage run even when estimators is zero or negative.
        for (int stage = 0; stage < Math.max(1, estimators); stage++) {
            double[] stageImportance = new double[p];
            // The current sample weights steer the split choice; rng is shared across stages, so
            // one seed reproduces the whole sequence; a fresh stageImportance keeps rejected
            // stages out of the totals.
            TreeNode tree = ClassificationTreeBuilder.fit(x, y, sample, k,
                    maxDepth, 1, 0, false, rng, stageImportance);
            // weighted training error of this stage
            double error = 0;
            boolean[] wrong = new boolean[n];
            for (int i = 0; i < n; i++) {
                wrong[i] = ClassifierModel.argmax(tree.predict(x[i])) != y[i];
                if (wrong[i]) error += sample[i];
            }
            // Breaks before the tree is added, so a rejected stage leaves no tree, weight or
            // importance behind.
            if (error >= errorBound) break;   // no better than chance
            // The clamp keeps log((1 − e)/e) finite for an error-free stage; e = 1e-10 gives about
            // 23.
            double e = Math.max(error, 1e-10);
            // Example with k = 3, error 0.2 and learningRate 1: ln(0.8/0.2) ≈ 1.386 plus ln 2 ≈
            // 0.693 gives alpha ≈ 2.079; alpha stays positive whenever error < 1 − 1/k.
            double alpha = learningRate * (Math.log((1 - e) / e)
                    + Math.log(k - 1.0));      // SAMME stage weight
            trees.add(tree);
            weights.add(alpha);
            for (int j = 0; j < p; j++) importance[j] += stageImportance[j];

            // With no misclassified samples there is nothing to up-weight, so the perfect stage is
            // kept and boosting stops.
            if (error <= 0) break;             // perfect stage learner
            double norm = 0;
            for (int i = 0; i < n; i++) {
                // Only wrong samples grow. Example: four samples at 0.25 each, one wrong, and
                // alpha = ln 3: the wrong one becomes 0.75, so norm = 1.5; after division it is
                // 0.5 and the others are 1/6 each.
                if (wrong[i]) sample[i] *= Math.exp(alpha);
                norm += sample[i];
            }
            for (int i = 0; i < n; i++) sample[i] /= norm;
        }
        // Unboxed in list order, so alphas[i] stays the weight of trees[i].
        double[] alphas = new double[weights.size()];
        for (int i = 0; i < alphas.length; i++) alphas[i] = weights.get(i);
        return new AdaBoostModel(classNames, p,
                trees.toArray(new TreeNode[0]), alphas,
                BaggedTreesModel.normalizeImportance(importance));
    }
}
