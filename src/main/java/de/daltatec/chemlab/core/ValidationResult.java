package de.daltatec.chemlab.core;

import java.util.Map;

/**
 * Data-quality profile of a dataset, written by {@code DatasetProfiler} and judged by the
 * quality report.
 */
public final class ValidationResult {

    /** Whether the data was treated as classification or regression. */
    public AnalysisType analysisType = AnalysisType.CLASSIFICATION;

    /** Fraction of rows flagged as robust outliers. */
    public double outlierFraction;

    /** Number of rows flagged as robust outliers. */
    public int outlierCount;

    /** Regression: number of distinct target values. */
    public int distinctTargets;

    /** Number of rows (samples). */
    public int rowCount;

    /** Sample count per class label; empty for regression. */
    public Map<String, Integer> labelCounts;

    /** Number of feature columns. */
    public int columnCount;

    /** Number of constant (or all-missing) features. */
    public int constantFeatures;

    /** Fraction of constant features. */
    public double constantFraction;

    /**
     * Regression: smallest numeric target. Stays NaN when the target is not numeric.
     */
    public double targetMin = Double.NaN;

    /** Regression: largest numeric target; NaN when the target is not numeric. */
    public double targetMax = Double.NaN;

    /** Number of missing cells. */
    public int missingCells;

    /** Fraction of missing cells. */
    public double missingFraction;

    /** Number of duplicate rows (repeats after the first occurrence). */
    public int duplicateRows;

    /** Smallest over largest class size; 1 means balanced (and for regression). */
    public double classBalance;

    /** Size of the smallest class; 0 for regression. */
    public int smallestClass;

    /**
     * Regression: whether every target value parses as a finite number. False by default.
     */
    public boolean numericTarget;

    public double testFraction;

    public int classCount;

    public int testSampleCount;

}
