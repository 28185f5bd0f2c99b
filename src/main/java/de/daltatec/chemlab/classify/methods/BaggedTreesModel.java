/*
 * Averages the per-class distributions predicted by several trees, so the decision function
 * already yields probabilities and predictProba returns it unchanged. normalizeImportance is a
 * helper that rescales raw importance values to sum to one.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.TreeEnsemble;
import de.daltatec.chemlab.classify.methods.tree.TreeNode;

import java.util.Arrays;
import java.util.List;

/**
 * Mittelung der Klassenverteilungen mehrerer Klassifikationsbäume.
 */
final class BaggedTreesModel implements TreeEnsemble
{
  private static final long serialVersionUID = 1L;

  private final List<String> classNames;
  private final int featureCount;
  private final TreeNode[] trees;
  private final double[] importance;

  BaggedTreesModel(List<String> classNames, int featureCount, TreeNode[] trees, double[] importance)
  {
    this.classNames = List.copyOf(classNames);
    this.featureCount = featureCount;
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

    for (TreeNode tree : trees)
    {
      double[] distribution = tree.predict(x);

      for (int i = 0; i < classCount; i++)
      {
        // Each tree's distribution must hold at least classCount entries.
        score[i] += distribution[i];
      }
    }

    double sum = 0.0;

    for (int i = 0; i < classCount; i++)
    {
      // E.g. two trees predicting [0.6, 0.4] and [1.0, 0.0] average to [0.8, 0.2].
      score[i] /= trees.length;
      sum += score[i];
    }

    // With no trees the divisions give NaN, the sum is not finite, and every class gets
    // 1/classCount; an all-zero sum is handled the same way.
    if (sum <= 0 || !Double.isFinite(sum))
    {
      Arrays.fill(score, 1.0 / classCount);
    }
    else if (Math.abs(sum - 1.0) > 1.0e-12)
    {
      // Renormalizes only when the average differs from 1 by more than 1e-12, e.g. for trees whose
      // leaf distributions do not sum exactly to one.
      for (int i = 0; i < classCount; i++)
      {
        score[i] /= sum;
      }
    }

    return score;
  }

  @Override
  public double[] predictProba(double[] x)
  {
    return decisionFunction(x);
  }

  @Override
  public boolean probabilistic()
  {
    return true;
  }

  @Override
  public int treeCount()
  {
    return trees.length;
  }

  @Override
  public double[] impurityImportance()
  {
    return importance.clone();
  }

  /**
   * Normiert Wichtigkeiten auf die Summe eins.
   */
  static double[] normalizeImportance(double[] raw)
  {
    double sum = 0.0;

    for (double value : raw)
    {
      sum += value;
    }

    double[] normalized = new double[raw.length];

    // A sum near zero or not finite leaves all zeros rather than dividing; otherwise [2, 1, 1]
    // becomes [0.5, 0.25, 0.25].
    if (sum > 1.0e-12 && Double.isFinite(sum))
    {
      for (int i = 0; i < raw.length; i++)
      {
        normalized[i] = raw[i] / sum;
      }
    }

    return normalized;
  }
}
