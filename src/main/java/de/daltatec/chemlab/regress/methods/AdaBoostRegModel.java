package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.classify.methods.tree.TreeNode;
import de.daltatec.chemlab.regress.TreeEnsembleRegressor;

import java.util.Arrays;
import java.util.List;

/**
 * Boosted tree ensemble for regression - weighted weak-learner aggregator.
 *
 * <p>Predicts the <b>weighted median</b> of the weak learners: rather than
 * averaging, each learner casts a vote with its weight and the prediction
 * is the learner whose cumulative vote passes half the total.</p>
 */
final class AdaBoostRegModel implements TreeEnsembleRegressor {

    /**
     * Ensembles are serialised, so the model's state is the list of trees, the voting weights and
     * the normalised importance.
     */
    private static final long serialVersionUID = 1L;

    private final List<TreeNode> trees;
    private final double[] weights;
    private final double[] importance;
    private final int featureCount;

    /**
     * @param trees       weak learners
     * @param weights     per-learner voting weight
     * @param importance  raw importance per feature (normalised to sum 1)
     * @param featureCount model dimensionality
     */
    AdaBoostRegModel(List<TreeNode> trees, double[] weights,
            double[] importance, int featureCount) {
        // The list is copied here and the weights cloned below, so later changes by the caller do
        // not alter predictions.
        this.trees = List.copyOf(trees);
        this.weights = weights.clone();
        this.importance = ForestRegModel.normalise(importance);
        this.featureCount = featureCount;
    }

    @Override
    public int featureCount() {
        return featureCount;
    }

    /**
     * Weighted median of the weak learners' predictions; the plain median
     * when the total weight is not positive.
     *
     * @see TreeEnsembleRegressor#predict(double[])
     */
    @Override
    public double predict(double[] features) {
        // Each tree must have a weight at the same index.
        int size = trees.size();
        // With no trees the model predicts 0.0 rather than failing.
        if (size == 0) {
            return 0.0;
        }
        double[][] pairs = new double[size][2];
        double totalWeight = 0.0;
        for (int i = 0; i < size; i++) {
            pairs[i][0] = trees.get(i).predictValue(features);
            pairs[i][1] = weights[i];
            totalWeight += weights[i];
        }
        // If the weights do not add up to something positive they cannot define a median, so the
        // plain median is used. For an even count this is the upper middle value, values[size /
        // 2].
        if (totalWeight <= 0.0) {
            double[] values = new double[size];
            for (int i = 0; i < size; i++) {
                values[i] = pairs[i][0];
            }
            Arrays.sort(values);
            return values[size / 2];
        }
        // Sort by prediction only; each weight stays paired with its tree's prediction. Example:
        // predictions 3, 5, 9 with weights 1, 2, 1 give total 4 and half 2. The running sum is 1
        // at 3 and 3 at 5, so the result is 5.
        Arrays.sort(pairs, (p, q) -> Double.compare(p[0], q[0]));
        double cumulative = 0.0;
        double half = totalWeight / 2.0;
        for (double[] pair : pairs) {
            cumulative += pair[1];
            if (cumulative >= half) {
                return pair[0];
            }
        }
        // The sum is re-added in sorted order, so rounding can leave it just below half. In that
        // case the largest prediction is returned.
        return pairs[size - 1][0];
    }

    /**
     * @see TreeEnsembleRegressor#featureImportance()
     */
    @Override
    public double[] featureImportance() {
        return importance.clone();
    }
}
