/*
 * Adds the scaled outputs of one regression tree per class in every boosting round to form
 * per-class scores, then converts them to probabilities with softmax. trees is indexed
 * [round][class], so each round must hold classNames.size() trees.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.TreeEnsemble;
import de.daltatec.chemlab.classify.methods.tree.TreeNode;

import java.util.List;

/**
 * Gradienten-Boosting: je ein Baum pro Klasse und Runde.
 */
final class GradientBoostingModel implements TreeEnsemble
{
  private static final long serialVersionUID = 1L;

  private final List<String> classNames;
  private final int featureCount;
  private final double learningRate;
  private final TreeNode[][] trees;
  private final double[] importance;

  GradientBoostingModel(List<String> classNames, int featureCount, double learningRate,
          TreeNode[][] trees, double[] importance)
  {
    this.classNames = List.copyOf(classNames);
    this.featureCount = featureCount;
    this.learningRate = learningRate;
    this.trees = trees;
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
    int classCount = classNames.size();
    double[] score = new double[classCount];

    for (TreeNode[] round : trees)
    {
      for (int c = 0; c < classCount; c++)
      {
        // predictValue gives the tree's raw output rather than a class distribution; each
        // contribution is shrunk by learningRate.
        score[c] += learningRate * round[c].predictValue(x);
      }
    }

    return score;
  }

  @Override
  public double[] predictProba(double[] x)
  {
    return ClassifierSupport.softmax(decisionFunction(x));
  }

  @Override
  public boolean probabilistic()
  {
    return true;
  }

  @Override
  public int treeCount()
  {
    // Counts individual trees: 50 rounds with 3 classes report 150.
    return trees.length * classNames.size();
  }

  @Override
  public double[] impurityImportance()
  {
    // A copy keeps callers from changing the stored importances.
    return importance.clone();
  }
}
