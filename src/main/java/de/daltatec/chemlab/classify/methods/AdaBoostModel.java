/*
 * Combines boosted decision trees by weighted voting. Each tree's predicted class distribution is
 * reduced to its winning class, which receives that tree's alpha, and softmax turns the vote
 * totals into probabilities. Trees, alphas and importances are kept as passed; only the class-name
 * list is copied.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.TreeEnsemble;
import de.daltatec.chemlab.classify.methods.tree.TreeNode;

import java.util.List;

/**
 * AdaBoost-Ensemble: gewichtete Abstimmung der Bäume.
 */
final class AdaBoostModel implements TreeEnsemble
{
  private static final long serialVersionUID = 1L;

  private final List<String> classNames;
  private final int featureCount;
  private final TreeNode[] trees;
  private final double[] alphas;
  private final double[] importance;

  AdaBoostModel(List<String> classNames, int featureCount, TreeNode[] trees, double[] alphas,
          double[] importance)
  {
    this.classNames = List.copyOf(classNames);
    this.featureCount = featureCount;
    this.trees = trees;
    this.alphas = alphas;
    this.importance = importance;
  }

  @Override
  public List<String> classNames()
  {
    return classNames;
  }

  @Override
  public int featureCount()
  {
    return featureCount;
  }

  @Override
  public double[] decisionFunction(double[] x)
  {
    double[] score = new double[classNames.size()];

    for (int t = 0; t < trees.length; t++)
    {
      // alphas must be parallel to trees; e.g. trees voting A, B, B with alphas 0.8, 0.5, 0.4 give
      // scores A 0.8 and B 0.9.
      score[ClassifierModel.argmax(trees[t].predict(x))] += alphas[t];
    }

    return score;
  }

  @Override
  public double[] predictProba(double[] x)
  {
    return ClassifierSupport.softmax(decisionFunction(x));
  }

  @Override
  public int treeCount()
  {
    return trees.length;
  }

  @Override
  public double[] impurityImportance()
  {
    // Returns a copy so callers cannot alter the stored importances.
    return importance.clone();
  }
}
