package de.daltatec.chemlab.classify.methods.tree;

import java.io.Serializable;

/**
 * Node of a binary decision/regression tree. A not-leaf node splits on a
 * single feature against a scalar threshold. A leaf node carries a value
 * array: class probabilities for classification trees, or a single value
 * for regression trees.
 */
public final class TreeNode implements Serializable {
  private static final long serialVersionUID = 1L;

  public final int featureIndex;
  public final double threshold;
  public final TreeNode left;
  public final TreeNode right;
  public final double[] leaf;

  private TreeNode(int featureIndex, double threshold, TreeNode left, TreeNode right, double[] leaf) {
    this.featureIndex = featureIndex;
    this.threshold = threshold;
    this.left = left;
    this.right = right;
    this.leaf = leaf;
  }

  public static TreeNode split(int featureIndex, double threshold, TreeNode left, TreeNode right) {
    return new TreeNode(featureIndex, threshold, left, right, null);
  }

  public static TreeNode leafNode(double[] leafValues) {
    return new TreeNode(-1, 0, null, null, leafValues);
  }

  public boolean isLeaf() {
    return this.featureIndex < 0;
  }

  /**
   * Descends until a node with a negative feature index. A sample equal to the threshold goes
   * left, and a NaN feature value fails the comparison and goes right.
   */
  public double[] predict(double[] sample) {
    TreeNode node = this;
    while (!node.isLeaf()) {
      node = sample[node.featureIndex] <= node.threshold ? node.left : node.right;
    }

    // Returns the leaf's own array, so a caller that writes into it changes the tree's later
    // predictions.
    return node.leaf;
  }

  public double predictValue(double[] sample) {
    // For a regression leaf this is its single value; for a classification leaf it is the
    // probability of class 0.
    return this.predict(sample)[0];
  }
}
