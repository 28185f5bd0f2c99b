/*
 * Grows a binary regression tree whose splits maximize the drop in residual sum of squares. grow
 * keeps the sum and sum of squares of the node's targets, so each threshold in a sorted scan is
 * scored from running totals without revisiting samples. Feature sampling and sorting come from
 * ClassificationTreeBuilder, so rng is consumed only there; children are grown left then right,
 * and each leaf holds one value from leafValue.
 */
package de.daltatec.chemlab.classify.methods.tree;

import java.util.Random;

/**
 * Regression tree growing: splits minimize the residual sum of squares
 * (variance reduction). Leaf values are selected by leaf_mode:
 *
 * - leaf_mode <= 0: plain mean of the targets.
 * - leaf_mode >= 1: (K-1)/K * sum(r) / sum(|r| * (1 - |r|)), with
 *   K = leaf_mode and r the targets of the leaf; 0 when the denominator
 *   is below 1e-12.
 */
public final class RegressionTreeBuilder {

  public static TreeNode fit(double[][] labeled, double[] targets, int max_depth, int min_samples_leaf, int mtry, Random rng, double[] feature_importance, int leaf_mode) {
    int n = labeled.length;
    int[] indices = new int[n];
    for (int i = 0; i < n; i++) indices[i] = i;

    return RegressionTreeBuilder.grow(labeled, targets, indices, 0, Math.max(1, max_depth), Math.max(1, min_samples_leaf), mtry, rng, feature_importance, leaf_mode);
  }

  private static TreeNode grow(double[][] labeled, double[] targets, int[] indices, int depth,
                               int max_depth, int min_samples_leaf, int mtry,
                               Random rng, double[] feature_importance, int leaf_mode) {
    double sum = 0;
    double sum_sq = 0;
    for (int idx : indices) {
      sum += targets[idx];
      sum_sq += targets[idx] * targets[idx];
    }

    int size = indices.length;
    // SSE from the totals, e.g. targets 1, 2, 3 give 14 - 36/3 = 2.
    double parent_sse = sum_sq - sum * sum / size;

    // Near-zero SSE means the targets are practically equal, so no split can help.
    if (depth >= max_depth || size < 2 * min_samples_leaf || parent_sse <= 1.0E-12) {
      return TreeNode.leafNode(new double[] { RegressionTreeBuilder.leafValue(targets, indices, sum, leaf_mode) });
    }

    int features = labeled[0].length;
    int[] candidate_features = ClassificationTreeBuilder.sampleFeatures(features, mtry, rng);

    int best_feature = -1;
    double best_threshold = 0;
    double best_gain = 1.0E-12;

    for (int feature : candidate_features) {
      // Same scan as the sorted classification path: ties are never separated and thresholds fall
      // midway between distinct neighbours.
      int[] order = ClassificationTreeBuilder.sortedIndices(labeled, indices, feature);

      double left_sum = 0;
      double left_sum_sq = 0;
      for (int position = 0; position < order.length - 1; position++) {
        int idx = indices[order[position]];
        left_sum += targets[idx];
        left_sum_sq += targets[idx] * targets[idx];

        int left_size = position + 1;
        int right_size = size - left_size;
        if (right_size < min_samples_leaf) break;

        double value = labeled[idx][feature];
        double next_value = labeled[indices[order[position + 1]]][feature];
        if (next_value <= value || left_size < min_samples_leaf) continue;

        // Each side's SSE comes from running sums; the right side's totals are the node totals
        // minus the left's.
        double left_sse = left_sum_sq - left_sum * left_sum / left_size;
        double right_sum = sum - left_sum;
        double right_sse = (sum_sq - left_sum_sq) - right_sum * right_sum / right_size;

        // The drop in total SSE is both the split score and what feature_importance accumulates.
        double gain = parent_sse - left_sse - right_sse;
        if (gain > best_gain) {
          best_gain = gain;
          best_feature = feature;
          best_threshold = 0.5 * (value + next_value);
        }
      }
    }

    if (best_feature < 0) {
      return TreeNode.leafNode(new double[] { RegressionTreeBuilder.leafValue(targets, indices, sum, leaf_mode) });
    }

    if (feature_importance != null) feature_importance[best_feature] += best_gain;

    int left_size = 0;
    for (int idx : indices) {
      if (labeled[idx][best_feature] <= best_threshold) left_size++;
    }

    int[] left_indices = new int[left_size];
    int[] right_indices = new int[size - left_size];
    int left_position = 0;
    int right_position = 0;
    for (int idx : indices) {
      if (labeled[idx][best_feature] <= best_threshold) left_indices[left_position++] = idx;
      else right_indices[right_position++] = idx;
    }

    TreeNode left = RegressionTreeBuilder.grow(labeled, targets, left_indices, depth + 1, max_depth, min_samples_leaf, mtry, rng, feature_importance, leaf_mode);
    TreeNode right = RegressionTreeBuilder.grow(labeled, targets, right_indices, depth + 1, max_depth, min_samples_leaf, mtry, rng, feature_importance, leaf_mode);

    return TreeNode.split(best_feature, best_threshold, left, right);
  }

  private static double leafValue(double[] targets, int[] indices, double sum, int leaf_mode) {
    if (leaf_mode <= 0) return sum / indices.length;

    double abs_residual_sum = 0;
    for (int idx : indices) {
      double residual = Math.abs(targets[idx]);
      abs_residual_sum += residual * (1 - residual);
    }

    // Targets that are all 0 or of magnitude 1 make every term zero.
    if (abs_residual_sum < 1.0E-12) return 0;
    // The 1. literal keeps (K-1)/K fractional; integer division would give 0. With leaf_mode 3 and
    // targets 0.5, 0.5: denominator 0.25 + 0.25 = 0.5 and sum 1, so the value is 2/3 * 1 / 0.5 =
    // 4/3; leaf_mode 1 always yields 0.
    return (leaf_mode - 1.) / leaf_mode * sum / abs_residual_sum;
  }
}
