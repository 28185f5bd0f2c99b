/*
 * Grows a binary classification tree over row-major samples with integer class labels and optional
 * per-sample weights. fit indexes every row and hands the indices to grow. grow totals the node's
 * weighted class counts, then either returns a leaf of class frequencies or finds the candidate
 * feature and threshold with the largest weighted Gini decrease. It then partitions the indices
 * and recurses into the left child before the right. rng is consumed in that fixed order, and
 * every split adds to the same feature_importance array.
 */
package de.daltatec.chemlab.classify.methods.tree;

import java.util.Arrays;
import java.util.Random;

/**
 * CART classification tree growing.
 *
 * Nodes split by Gini impurity decrease. Candidate features per split can be
 * subsampled, and thresholds are either taken between sorted neighbouring
 * values or drawn at random (extremely randomized mode).
 */
public final class ClassificationTreeBuilder {

  public static TreeNode fit(double[][] labeled, int[] labels, double[] weights, int class_count, int max_depth, int min_samples_leaf, int mtry, boolean extremely_randomized, Random rng, double[] feature_importance) {
    int n = labeled.length;
    // Null weights mean every sample counts 1.0, so the counts below become plain sample counts.
    double[] w = weights != null ? weights : new double[n];
    if (weights == null) Arrays.fill(w, 1.0);

    int[] indices = new int[n];
    for (int i = 0; i < n; i++) indices[i] = i;

    // Depth and leaf size are clamped to at least 1; with no samples the root fails the size check
    // in grow and becomes a uniform leaf before any feature row is read.
    return grow(labeled, labels, w, class_count, indices, 0, Math.max(1, max_depth), Math.max(1, min_samples_leaf), mtry, extremely_randomized, rng, feature_importance);
  }

  private static TreeNode grow(double[][] labeled, int[] labels, double[] weights,
                               int class_count, int[] indices, int depth, int max_depth,
                               int min_samples_leaf, int mtry, boolean extremely_randomized,
                               Random rng, double[] feature_importance) {
    double[] parent_counts = new double[class_count];
    double parent_weight = 0;
    for (int idx : indices) {
      parent_counts[labels[idx]] += weights[idx];
      parent_weight += weights[idx];
    }

    double parent_impurity = ClassificationTreeBuilder.gini(parent_counts, parent_weight);

    // A node stays a leaf when no split could give both sides min_samples_leaf samples (e.g. 9
    // samples with min_samples_leaf 5), or when it is already pure within the 1e-12 tolerance.
    if (depth >= max_depth || indices.length < 2 * min_samples_leaf || parent_impurity <= 1.0E-12) {
      return TreeNode.leafNode(ClassificationTreeBuilder.classProbabilities(parent_counts, parent_weight, class_count));
    }

    int features = labeled[0].length;
    int[] candidate_features = ClassificationTreeBuilder.sampleFeatures(features, mtry, rng);

    int best_feature = -1;
    double best_threshold = 0;
    // Starting above zero keeps a split only if its gain exceeds the tolerance; if none does,
    // best_feature stays -1 and the node becomes a leaf.
    double best_gain = 1.0E-12;

    double[] left_counts = new double[class_count];

    for (int feature : candidate_features) {
      if (extremely_randomized) {
        // Extremely randomized split: random threshold within the
        // feature range of the node samples (no sorting).
        double min_value = Double.POSITIVE_INFINITY;
        double max_value = Double.NEGATIVE_INFINITY;
        for (int idx : indices) {
          double value = labeled[idx][feature];
          if (value < min_value) min_value = value;
          if (value > max_value) max_value = value;
        }

        if (max_value > min_value) {
          double threshold = min_value + rng.nextDouble() * (max_value - min_value);
          // nextDouble is below 1, but rounding can still land on max_value, which would send
          // every sample left; falling back to min_value keeps the minimum samples left and the
          // maximum samples right.
          if (threshold >= max_value) threshold = min_value;

          Arrays.fill(left_counts, 0);
          double left_weight = 0;
          int left_size = 0;
          for (int idx : indices) {
            if (labeled[idx][feature] <= threshold) {
              left_counts[labels[idx]] += weights[idx];
              left_weight += weights[idx];
              left_size++;
            }
          }

          int right_size = indices.length - left_size;
          if (left_size >= min_samples_leaf && right_size >= min_samples_leaf) {
            double gain = ClassificationTreeBuilder.splitGain(parent_counts, parent_weight, left_counts, left_weight, class_count, parent_impurity);
            if (gain > best_gain) {
              best_gain = gain;
              best_feature = feature;
              best_threshold = threshold;
            }
          }
        }

        continue;
      }

      int[] order = ClassificationTreeBuilder.sortedIndices(labeled, indices, feature);

      Arrays.fill(left_counts, 0);
      double left_weight = 0;

      // Moves one sample at a time, in ascending feature order, to the left side; the last
      // position is excluded so the right side is never empty.
      for (int position = 0; position < order.length - 1; position++) {
        int idx = indices[order[position]];
        left_counts[labels[idx]] += weights[idx];
        left_weight += weights[idx];

        int left_size = position + 1;
        int right_size = order.length - left_size;
        // The right side only shrinks as the scan advances, so once it is too small no later
        // position can qualify.
        if (right_size < min_samples_leaf) break;

        double value = labeled[idx][feature];
        double next_value = labeled[indices[order[position + 1]]][feature];
        // Equal neighbouring values are never separated, since no threshold could send them to
        // different sides.
        if (next_value <= value || left_size < min_samples_leaf) continue;

        double gain = ClassificationTreeBuilder.splitGain(parent_counts, parent_weight, left_counts, left_weight, class_count, parent_impurity);
        if (gain > best_gain) {
          best_gain = gain;
          best_feature = feature;
          // Midpoint threshold, e.g. values 2.0 and 3.0 give 2.5, so the <= tests in the partition
          // and in TreeNode.predict send 2.0 left and 3.0 right.
          best_threshold = 0.5 * (value + next_value);
        }
      }
    }

    if (best_feature < 0) {
      return TreeNode.leafNode(ClassificationTreeBuilder.classProbabilities(parent_counts, parent_weight, class_count));
    }

    if (feature_importance != null) feature_importance[best_feature] += best_gain;

    // The first pass sizes both child index arrays exactly; the second fills them in the parent's
    // index order.
    int left_size = 0;
    for (int idx : indices) {
      if (labeled[idx][best_feature] <= best_threshold) left_size++;
    }

    int[] left_indices = new int[left_size];
    int[] right_indices = new int[indices.length - left_size];
    int left_position = 0;
    int right_position = 0;
    for (int idx : indices) {
      if (labeled[idx][best_feature] <= best_threshold) left_indices[left_position++] = idx;
      else right_indices[right_position++] = idx;
    }

    TreeNode left = ClassificationTreeBuilder.grow(labeled, labels, weights, class_count, left_indices, depth + 1, max_depth, min_samples_leaf, mtry, extremely_randomized, rng, feature_importance);
    TreeNode right = ClassificationTreeBuilder.grow(labeled, labels, weights, class_count, right_indices, depth + 1, max_depth, min_samples_leaf, mtry, extremely_randomized, rng, feature_importance);

    return TreeNode.split(best_feature, best_threshold, left, right);
  }

  /**
   * Returns parent_weight times the parent Gini minus each child's weight times its Gini; counts
   * [2,2] split into [2,0] and [0,2] give 4*0.5 - 0 = 2.0. Right counts are derived from parent
   * minus left, so a scan only tracks the left side.
   */
  private static double splitGain(double[] parent_counts, double parent_weight, double[] left_counts, double left_weight, int class_count, double parent_impurity) {
    double right_weight = parent_weight - left_weight;
    if (left_weight <= 0 || right_weight <= 0) return 0;

    double left_sq = 0;
    double right_sq = 0;

    for (int c = 0; c < class_count; c++) {
      double left_value = left_counts[c];
      double right_value = parent_counts[c] - left_value;
      left_sq += left_value * left_value;
      right_sq += right_value * right_value;
    }

    double left_gini = 1 - left_sq / (left_weight * left_weight);
    double right_gini = 1 - right_sq / (right_weight * right_weight);

    return parent_weight * parent_impurity - (left_weight * left_gini + right_weight * right_gini);
  }

  /**
   * Returns all features in order when mtry is 0 or less or at least the feature count, otherwise
   * mtry distinct random ones.
   */
  static int[] sampleFeatures(int features, int mtry, Random rng) {
    if (mtry <= 0 || mtry >= features) {
      int[] all = new int[features];
      for (int i = 0; i < features; i++) all[i] = i;
      return all;
    }

    int[] features_order = new int[features];
    for (int i = 0; i < features; i++) features_order[i] = i;

    // partial fisher-yates shuffle: first mtry entries become a
    // random subset without duplicates
    for (int i = 0; i < mtry; i++) {
      int j = i + rng.nextInt(features - i);
      int tmp = features_order[i];
      features_order[i] = features_order[j];
      features_order[j] = tmp;
    }

    return Arrays.copyOf(features_order, mtry);
  }

  /**
   * Returns positions into indices ordered by ascending feature value, leaving indices untouched;
   * values are copied into a flat array for the sort.
   */
  static int[] sortedIndices(double[][] labeled, int[] indices, int feature) {
    int n = indices.length;
    double[] values = new double[n];
    int[] order = new int[n];
    for (int i = 0; i < n; i++) {
      values[i] = labeled[indices[i]][feature];
      order[i] = i;
    }

    ClassificationTreeBuilder.sortIndices(order, values, 0, n - 1);
    return order;
  }

  // Sorts the order array (indices into values) by ascending values using a
  // three-way quicksort that recurses only into the smaller partition, with
  // insertion sort for short ranges; deterministic for identical input.
  private static void sortIndices(int[] order, double[] values, int lo, int hi) {
    while (hi - lo > 16) {
      // The pivot is one of the three sampled values, so the equal band is never empty and each
      // pass shrinks the range.
      double pivot = ClassificationTreeBuilder.median(values[order[lo]], values[order[lo + ((hi - lo) >> 1)]], values[order[hi]]);
      int lt = lo;
      int gt = hi;
      int i = lo;
      // Keeps [lo, lt) below the pivot, [lt, i) equal and (gt, hi] above; i stays put after a swap
      // from the right because the swapped-in value is still unchecked.
      while (i <= gt) {
        double value = values[order[i]];
        if (value < pivot) ClassificationTreeBuilder.swap(order, lt++, i++);
        else if (value > pivot) ClassificationTreeBuilder.swap(order, i, gt--);
        else i++;
      }

      if (lt - lo < hi - gt) {
        ClassificationTreeBuilder.sortIndices(order, values, lo, lt - 1);
        lo = gt + 1;
      } else {
        ClassificationTreeBuilder.sortIndices(order, values, gt + 1, hi);
        hi = lt - 1;
      }
    }

    for (int i = lo + 1; i <= hi; i++) {
      int current = order[i];
      double key = values[current];
      int j = i - 1;
      while (j >= lo && values[order[j]] > key) {
        order[j + 1] = order[j];
        j--;
      }
      order[j + 1] = current;
    }
  }

  private static double median(double a, double b, double c) {
    // Returns the middle value, e.g. (3, 1, 2): a<b fails, a<c fails, b<c holds, giving c = 2.
    if (a < b) return b < c ? b : a < c ? c : a;
    return a < c ? a : b < c ? c : b;
  }

  private static void swap(int[] values, int a, int b) {
    int tmp = values[a];
    values[a] = values[b];
    values[b] = tmp;
  }

  /**
   * Counts [3,1] with weight 4 give 1 - 10/16 = 0.375; zero weight counts as pure.
   */
  private static double gini(double[] counts, double weight) {
    if (weight <= 0) return 0;
    double sum_sq = 0;
    for (double count : counts) sum_sq += count * count;
    return 1 - sum_sq / (weight * weight);
  }

  private static double[] classProbabilities(double[] counts, double weight, int class_count) {
    double[] probabilities = new double[class_count];
    // A node with no weight, such as an empty root, gets uniform probabilities instead of dividing
    // by zero.
    if (weight <= 0) {
      Arrays.fill(probabilities, 1.0 / class_count);
      return probabilities;
    }

    for (int c = 0; c < class_count; c++) {
      probabilities[c] = counts[c] / weight;
    }

    return probabilities;
  }
}
