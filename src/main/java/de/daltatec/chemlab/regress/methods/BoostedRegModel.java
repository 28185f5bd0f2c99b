package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.classify.methods.tree.TreeNode;
import de.daltatec.chemlab.regress.TreeEnsembleRegressor;

import java.util.List;

/**
 * Regression gradient-boosting model - additive tree ensemble.
 *
 * <p>Prediction = base + sum_m eta * tree_m(x); the per-tree increments are
 * scaled by the learning rate {@code eta}.</p>
 */
final class BoostedRegModel implements TreeEnsembleRegressor {

    private static final long serialVersionUID = 1L;

    /**
     * The prediction starts from this value, so an ensemble with no trees predicts exactly base.
     */
    private final double base;
    private final List<TreeNode> trees;
    private final double learningRate;
    private final double[] importance;
    private final int featureCount;

    /**
     * @param base         initial prediction
     * @param trees        boosting trees in fit order
     * @param learningRate shrinkage factor {@code eta}
     * @param importance   raw importance per feature (normalised to sum 1)
     * @param featureCount model dimensionality
     */
    BoostedRegModel(double base, List<TreeNode> trees, double learningRate,
            double[] importance, int featureCount) {
        this.base = base;
        // The trees are copied, so the caller cannot add to or remove from the ensemble later.
        this.trees = List.copyOf(trees);
        this.learningRate = learningRate;
        this.importance = ForestRegModel.normalise(importance);
        this.featureCount = featureCount;
    }

    /**
     * @see TreeEnsembleRegressor#featureCount()
     */
    @Override
    public int featureCount() {
        return featureCount;
    }

    /**
     * {@code base + sum_m eta * tree_m(x)}.
     *
     * @see TreeEnsembleRegressor#predict(double[])
     */
    @Override
    public double predict(double[] features) {
        // Example: base 2.0, eta 0.1 and tree outputs 5 and -3 give 2.0 + 0.5 - 0.3 = 2.2.
        double result = base;
        for (TreeNode node : trees) {
            // Each tree's output is shrunk by the same learning rate. Changing eta after fitting
            // changes every prediction.
            result += learningRate * node.predictValue(features);
        }
        return result;
    }

    /**
     * @see TreeEnsembleRegressor#featureImportance()
     */
    @Override
    public double[] featureImportance() {
        return importance.clone();
    }
}
