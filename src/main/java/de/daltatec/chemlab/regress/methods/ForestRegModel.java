package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.classify.methods.tree.TreeNode;
import de.daltatec.chemlab.regress.TreeEnsembleRegressor;

import java.util.List;

/**
 * Random Forest for regression - the averaging ensemble of regression trees.
 *
 * <p>The trees are aggregated by <b>averaging</b> their predictions.</p>
 */
final class ForestRegModel implements TreeEnsembleRegressor {

    private static final long serialVersionUID = 1L;

    private final List<TreeNode> trees;
    private final double[] importance;
    private final int featureCount;

    /**
     * @param trees        fitted regression trees
     * @param importance   raw importance per feature (normalised to sum 1)
     * @param featureCount model dimensionality
     */
    ForestRegModel(List<TreeNode> trees, double[] importance,
            int featureCount) {
        // The trees are copied so the ensemble stays fixed after construction.
        this.trees = List.copyOf(trees);
        this.importance = normalise(importance);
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
     * Mean of the trees' leaf values.
     *
     * @see TreeEnsembleRegressor#predict(double[])
     */
    @Override
    public double predict(double[] features) {
        // With no trees the model returns 0.0 instead of dividing by zero.
        if (trees.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (TreeNode node : trees) {
            sum += node.predictValue(features);
        }
        return sum / trees.size();
    }

    /**
     * @see TreeEnsembleRegressor#featureImportance()
     */
    @Override
    public double[] featureImportance() {
        return importance.clone();
    }

    /**
     * Scales the values to sum 1; all zeros if the total is not positive,
     * an empty array for {@code null}.
     */
    static double[] normalise(double[] values) {
        // A null importance becomes an empty array, so featureImportance() never returns null.
        if (values == null) {
            return new double[0];
        }
        double total = 0.0;
        for (double v : values) {
            total += v;
        }
        // A new array is returned, so the caller's input is left unchanged.
        double[] result = new double[values.length];
        // Example: {2, 6} becomes {0.25, 0.75}. If the total is zero or negative, every entry
        // stays 0.0.
        if (total > 0.0) {
            for (int i = 0; i < values.length; i++) {
                result[i] = values[i] / total;
            }
        }
        return result;
    }
}
