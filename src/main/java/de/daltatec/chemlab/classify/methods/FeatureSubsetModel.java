/*
 * Wraps a PLS-DA classifier trained on a chosen subset of columns so it can be used with rows of
 * the full training table. Every prediction, score and novelty call first projects a full row onto
 * the selected columns, in the order given by columns, and hands the reduced row to the inner
 * model. VIP values and loadings go the other way, expanded back to full width with zeros for
 * unselected columns. The selection metadata is stored as copies and handed out as copies,
 * including through asSelected.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.LatentModel;
import de.daltatec.chemlab.core.PlsModel;
import de.daltatec.chemlab.engine.PlsDaEngine;

import java.util.List;

/**
 * Klassifikationsmodell auf einer Spaltenauswahl: projiziert Zeilen des
 * Trainingsraums auf die ausgewählten Spalten und delegiert an das innere
 * PLS-DA-Modell.
 */
public final class FeatureSubsetModel implements LatentModel
{
  private static final long serialVersionUID = 1L;

  private final PlsDaClassifierModel inner;
  private final int[] columns;
  private final int fullFeatureCount;
  private final double threshold;
  private final double[] selectionVip;
  private final double[] reducedVip;
  private final boolean thresholdReached;

  /**
   * Erzeugt ein Auswahlmodell.
   */
  public FeatureSubsetModel(PlsDaClassifierModel inner, int[] columns, int fullFeatureCount,
          double threshold, double[] selectionVip, double[] reducedVip, boolean thresholdReached)
  {
    if (columns == null || columns.length == 0)
    {
      throw new IllegalArgumentException("A feature subset needs at least one column.");
    }

    // Position j of columns feeds the inner model's variable j, so the two counts have to agree.
    if (inner.featureCount() != columns.length)
    {
      throw new IllegalArgumentException("The inner model has " + inner.featureCount()
              + " variables but " + columns.length + " columns were selected.");
    }

    this.inner = inner;
    // Copies mean later changes to the caller's arrays cannot shift the projection.
    this.columns = columns.clone();
    this.fullFeatureCount = fullFeatureCount;
    this.threshold = threshold;
    this.selectionVip = selectionVip != null ? selectionVip.clone() : null;
    this.reducedVip = reducedVip != null ? reducedVip.clone() : null;
    this.thresholdReached = thresholdReached;
  }

  /**
   * Das interne Klassifikationsmodell.
   */
  public PlsDaClassifierModel inner()
  {
    return inner;
  }

  /**
   * Das PLS-Modell des internen Klassifikationsmodells.
   */
  public PlsModel plsModel()
  {
    return inner.plsModel();
  }

  /**
   * Ausgewählte Spalten im Trainingsraum.
   */
  public int[] selectedFeatures()
  {
    return columns.clone();
  }

  /**
   * VIP-Schwelle der Auswahl.
   */
  public double threshold()
  {
    return threshold;
  }

  /**
   * VIP-Werte, die der Auswahl zugrunde lagen.
   */
  public double[] selectionVip()
  {
    return selectionVip != null ? selectionVip.clone() : null;
  }

  /**
   * Ob die VIP-Schwelle erreicht wurde.
   */
  public boolean thresholdReached()
  {
    return thresholdReached;
  }

  /**
   * Die Auswahl als {@link PlsDaEngine.Selected}.
   */
  public PlsDaEngine.Selected asSelected()
  {
    // Passes fresh copies of the column and VIP arrays, so changes made through the Selected
    // record do not reach this model.
    return new PlsDaEngine.Selected(inner.plsModel(), columns.clone(), selectionVip(),
            reducedVip != null ? reducedVip.clone() : null, thresholdReached);
  }

  @Override
  public List<String> classNames()
  {
    return inner.classNames();
  }

  /**
   * Vorhersagen erwarten Zeilen mit allen Spalten des Trainingsraums.
   */
  @Override
  public int featureCount()
  {
    return fullFeatureCount;
  }

  @Override
  public double[] decisionFunction(double[] x)
  {
    return inner.decisionFunction(project(x));
  }

  @Override
  public double[] predictProba(double[] x)
  {
    return inner.predictProba(project(x));
  }

  @Override
  public double[][] scores(double[][] x)
  {
    double[][] reduced = new double[x.length][];

    for (int i = 0; i < x.length; i++)
    {
      reduced[i] = project(x[i]);
    }

    // Each row is projected separately, so a single row of the wrong width aborts the whole call
    // with an exception.
    return inner.scores(reduced);
  }

  @Override
  public double[] vip()
  {
    // Unselected columns get a VIP of 0 in the expanded vector.
    return reducedVip == null ? null : expand(reducedVip);
  }

  @Override
  public double[][] loadings()
  {
    // The local name shadows the field; from here on, inner means the loadings matrix, with one
    // row per selected column.
    double[][] inner = this.inner.loadings();

    if (inner == null)
    {
      return null;
    }

    // The result's column count is the longest row's length, so shorter or null rows end up
    // zero-padded.
    int components = 0;

    for (double[] row : inner)
    {
      if (row != null)
      {
        components = Math.max(components, row.length);
      }
    }

    double[][] full = new double[fullFeatureCount][components];

    for (int j = 0; j < columns.length && j < inner.length; j++)
    {
      if (inner[j] != null)
      {
        // Row j lands at training column columns[j]; all other rows remain zero.
        System.arraycopy(inner[j], 0, full[columns[j]], 0, inner[j].length);
      }
    }

    return full;
  }

  @Override
  public List<String> scoreLabels()
  {
    return inner.scoreLabels();
  }

  @Override
  public double noveltyScore(double[] x)
  {
    return inner.noveltyScore(project(x));
  }

  @Override
  public double noveltyLimit()
  {
    return inner.noveltyLimit();
  }

  @Override
  public boolean probabilistic()
  {
    return inner.probabilistic();
  }

  /**
   * Projiziert eine Zeile im Trainingsraum auf das innere Klassifikationsmodell.
   */
  private double[] project(double[] x)
  {
    // The row must have the full training width, not the reduced one.
    if (x.length != fullFeatureCount)
    {
      throw new IllegalArgumentException("Expected a row of " + fullFeatureCount
              + " variables (the model's training table) but got " + x.length + ".");
    }

    double[] reduced = new double[columns.length];

    for (int j = 0; j < columns.length; j++)
    {
      // E.g. columns {4, 1, 7} turn a 10-value row into [x[4], x[1], x[7]].
      reduced[j] = x[columns[j]];
    }

    return reduced;
  }

  /**
   * Setzt einen Vektor im ausgewählten Raum in Trainingsspalten zurück.
   */
  private double[] expand(double[] vector)
  {
    double[] full = new double[fullFeatureCount];

    // The bound on vector.length accepts a shorter vector, leaving the remaining selected columns
    // at 0.
    for (int j = 0; j < columns.length && j < vector.length; j++)
    {
      full[columns[j]] = vector[j];
    }

    return full;
  }

}
