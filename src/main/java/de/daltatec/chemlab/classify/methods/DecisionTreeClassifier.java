/*
 * Registers a single CART-style tree classifier and trains it. The trainer reads maxDepth and
 * minSamplesLeaf with the same defaults as the parameter list and grows one tree on unweighted
 * samples. It then wraps the tree as a one-member BaggedTreesModel, so prediction and importance
 * handling are shared with the forest models. The optimizer sweeps depth from 1 to 20 in steps of
 * 1.
 */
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
import java.util.function.Function;

/**
 * Single CART classification tree (Breiman et al. 1984). Prone to
 * overfitting on wide tables, so the depth should stay modest.
 */
public final class DecisionTreeClassifier {

    public static Classifier create() {
        return Classifier.builder("dtree", "Decision Tree",
                        ClassifierFamily.TREE_ENSEMBLE)
                .describe("A single CART tree with Gini-impurity splits — axis-aligned threshold rules, natively multiclass and fully interpretable.")
                .setUsage("When you need a transparent rule-based model or a fast non-linear baseline before growing a forest.")
                .setCitation("No scaling needed (trees are threshold-based); prone to overfitting on wide tables — keep the depth modest.")
                .tags("Breiman, Friedman, Olshen & Stone (1984)")
                .runFactory((Function<Dataset, List<ParamSpec>>) DecisionTreeClassifier::parameters)
                .optimizer(dataset -> new ParameterSweep("maxDepth", "Max depth",
                        1, 20, 1, "Maximum tree depth.", false))
                .trainer((data, options, progress) -> train(data,
                        ClassifierSupport.getInt(options, "maxDepth", 5),
                        ClassifierSupport.getInt(options, "minSamplesLeaf", 2)))
                .build();
    }

    private static List<ParamSpec> parameters(Dataset dataset) {
        return List.of(
                ParamSpec.intParam("maxDepth", "Max depth",
                        "Maximum tree depth; deeper trees fit more detail but overfit sooner",
                        5, 1, 30, 1),
                ParamSpec.intParam("minSamplesLeaf", "Min samples per leaf",
                        "Smallest number of training samples allowed in a leaf",
                        2, 1, 20, 1));
    }

    /** A single tree as {@link BaggedTreesModel} with one member. */
    static BaggedTreesModel train(Dataset dataset, int maxDepth, int minLeaf) {
        List<String> classNames = dataset.distinctLabels();
        int k = classNames.size();
        int p = dataset.featureCount();
        int[] y = ClassifierSupport.classIndices(dataset, classNames);
        double[] importance = new double[p];
        // Null sample weights treat every row equally, unlike AdaBoost's weighted fit; the fixed
        // Random(0) makes repeated training on the same data give the same tree, and importance is
        // filled by the builder before it is normalized.
        TreeNode tree = ClassificationTreeBuilder.fit(dataset.getValues(), y,
                null, k, maxDepth, minLeaf, 0, false,
                new Random(0), importance);
        // A one-element tree array lets the bagged model's averaging return this tree's own leaf
        // distribution.
        return new BaggedTreesModel(classNames, p, new TreeNode[]{tree},
                BaggedTreesModel.normalizeImportance(importance));
    }
}
