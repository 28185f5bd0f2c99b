/*
 * Classifies a row by voting among its k closest training samples after standardizing it with the
 * stored mean and sd. distances, nearest and the weighting in predictProba form one path.
 * noveltyScore reuses distances and nearest to report the mean neighbour distance relative to a
 * training reference. The standardized query is compared with the rows of xs as stored, and
 * labels[i] is the class index of xs[i].
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.ClassifierModel;

import java.util.Arrays;
import java.util.List;

/**
 * k-Nächste-Nachbarn im standardisierten Merkmalsraum.
 */
public final class KnnModel implements ClassifierModel
{
  private static final long serialVersionUID = 1L;

  private final List<String> classNames;
  private final double[] mean;
  private final double[] sd;
  private final double[][] xs;
  private final int[] labels;
  private final int k;
  private final boolean distanceWeighted;
  private final boolean manhattan;
  private final double noveltyRef;

  KnnModel(List<String> classNames, double[] mean, double[] sd, double[][] xs, int[] labels,
          int k, boolean distanceWeighted, boolean manhattan, double noveltyRef)
  {
    this.classNames = List.copyOf(classNames);
    this.mean = mean;
    this.sd = sd;
    this.xs = xs;
    this.labels = labels;
    this.k = k;
    this.distanceWeighted = distanceWeighted;
    this.manhattan = manhattan;
    this.noveltyRef = noveltyRef;
  }

  @Override
  public List<String> classNames()
  {
    return classNames;
  }

  @Override
  public int featureCount()
  {
    return mean.length;
  }

  /**
   * Standardisiert eine Zeile und berechnet Distanzen zu allen Trainingsproben.
   */
  private double[] distances(double[] x)
  {
    int featureCount = mean.length;
    double[] transformed = new double[featureCount];

    for (int j = 0; j < featureCount; j++)
    {
      // Each feature becomes a z-score, so features in different units weigh alike in the
      // distance.
      transformed[j] = (x[j] - mean[j]) / sd[j];
    }

    double[] distances = new double[xs.length];

    for (int i = 0; i < xs.length; i++)
    {
      distances[i] = distance(transformed, xs[i], manhattan);
    }

    return distances;
  }

  /**
   * Berechnet die Manhattan- oder die euklidische Distanz.
   */
  static double distance(double[] a, double[] b, boolean manhattanDistance)
  {
    double sum = 0.0;

    for (int i = 0; i < a.length; i++)
    {
      double difference = a[i] - b[i];
      sum += manhattanDistance ? Math.abs(difference) : difference * difference;
    }

    // E.g. for a = (0, 0) and b = (3, 4), Manhattan gives 7 and Euclidean gives 5.
    return manhattanDistance ? sum : Math.sqrt(sum);
  }

  /**
   * Bestimmt deterministisch die k nächsten Nachbarn.
   */
  private int[] nearest(double[] distances)
  {
    Integer[] order = new Integer[distances.length];

    for (int i = 0; i < distances.length; i++)
    {
      order[i] = i;
    }

    // Arrays.sort on objects is stable, so equal distances keep the lower training index first and
    // results do not vary between runs.
    Arrays.sort(order, (a, b) -> Double.compare(distances[a], distances[b]));

    // k is capped at the training size; a k of 0 yields no neighbours and therefore a uniform
    // probability vector.
    int neighbors = Math.min(k, distances.length);
    int[] result = new int[neighbors];

    for (int i = 0; i < neighbors; i++)
    {
      result[i] = order[i];
    }

    return result;
  }

  @Override
  public double[] decisionFunction(double[] x)
  {
    return predictProba(x);
  }

  @Override
  public double[] predictProba(double[] x)
  {
    double[] distances = distances(x);
    int[] neighbours = nearest(distances);
    double[] proba = new double[classNames.size()];
    double totalWeight = 0.0;

    for (int index : neighbours)
    {
      // The 1e-12 offset keeps an exact match from dividing by zero; such a neighbour gets weight
      // 1e12 and dominates the vote.
      double weight = distanceWeighted ? 1.0 / (distances[index] + 1.0e-12) : 1.0;
      proba[labels[index]] += weight;
      totalWeight += weight;
    }

    // Reached when there are no neighbours; otherwise shares are normalized, e.g. unweighted
    // labels A, A, B give A 2/3 and B 1/3.
    if (totalWeight <= 0 || !Double.isFinite(totalWeight))
    {
      Arrays.fill(proba, 1.0 / proba.length);

      return proba;
    }

    for (int i = 0; i < proba.length; i++)
    {
      proba[i] /= totalWeight;
    }

    return proba;
  }

  /**
   * Klassenanteile nach Distanzgewichtung verhalten sich wie Wahrscheinlichkeiten.
   */
  @Override
  public boolean probabilistic()
  {
    return true;
  }

  /**
   * Berechnet die mittlere Distanz zu den nächsten Nachbarn, relativ zum
   * Trainingsreferenzwert.
   */
  @Override
  public double noveltyScore(double[] x)
  {
    double[] distances = distances(x);
    int[] neighbours = nearest(distances);
    double sum = 0.0;

    for (int index : neighbours)
    {
      sum += distances[index];
    }

    double score = sum / Math.max(1, neighbours.length);

    // With a positive reference the score is relative, e.g. a mean distance of 1.5 over a
    // noveltyRef of 0.5 gives 3.0; otherwise the raw mean distance is returned.
    return noveltyRef > 0 ? score / noveltyRef : score;
  }

  @Override
  public double noveltyLimit()
  {
    // Fixed at 3.0, which is three times the reference distance when noveltyRef is positive.
    return 3.0;
  }
}
