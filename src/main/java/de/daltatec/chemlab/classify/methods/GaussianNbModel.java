/*
 * Scores each class by its log prior plus the sum of independent per-feature normal log densities,
 * then softmax turns these scores into probabilities. Class c uses row c of mu, var and logPrior,
 * so all three share the class order of classNames.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.ClassifierModel;

import java.util.List;

/**
 * Gauß-naiver-Bayes-Klassifikator mit klassenweisen Mittelwerten, Varianzen
 * und logarithmierten A-priori-Wahrscheinlichkeiten.
 */
public final class GaussianNbModel implements ClassifierModel
{
  private static final long serialVersionUID = 1L;

  /**
   * Natürlicher Logarithmus von 2π.
   */
  private static final double LOG_2PI = Math.log(2.0 * Math.PI);

  private final List<String> classNames;
  private final double[][] mu;
  private final double[][] var;
  private final double[] logPrior;

  GaussianNbModel(List<String> classNames, double[][] mu, double[][] var, double[] logPrior)
  {
    this.classNames = List.copyOf(classNames);
    this.mu = mu;
    this.var = var;
    this.logPrior = logPrior;
  }

  @Override
  public List<String> classNames()
  {
    return classNames;
  }

  @Override
  public int featureCount()
  {
    // Needs at least one class; the feature count is the width of the first mean row.
    return mu[0].length;
  }

  /**
   * Berechnet die Log-Posteriori-Werte bis auf eine gemeinsame Konstante.
   */
  @Override
  public double[] decisionFunction(double[] x)
  {
    int classCount = mu.length;
    int featureCount = mu[0].length;
    double[] logPosterior = new double[classCount];

    for (int c = 0; c < classCount; c++)
    {
      double log = logPrior[c];

      for (int j = 0; j < featureCount; j++)
      {
        double difference = x[j] - mu[c][j];
        double variance = var[c][j];
        // Log density of a normal value: with variance 1 and x equal to the mean, the term is
        // -0.5·log(2π), about -0.919.
        log += -0.5 * (LOG_2PI + Math.log(variance))
                - (difference * difference) / (2.0 * variance);
      }

      logPosterior[c] = log;
    }

    return logPosterior;
  }

  @Override
  public double[] predictProba(double[] x)
  {
    // The omitted evidence constant is the same for every class and cancels in softmax.
    return ClassifierSupport.softmax(decisionFunction(x));
  }

  @Override
  public boolean probabilistic()
  {
    return true;
  }
}
