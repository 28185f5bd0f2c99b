package de.daltatec.chemlab.core;

import java.util.Map;

/**
 * Data-quality profile of a dataset, written by {@code DatasetProfiler} and judged by the
 * quality report.
 *
 * <p>The fields keep the names of an earlier cross-validation summary; each one's comment says
 * which profile value it holds.
 */
public final class ValidationResult {

    /** Whether the data was treated as classification or regression. */
    public AnalysisType analysisType = AnalysisType.CLASSIFICATION;

    /** Fraction of rows flagged as robust outliers. */
    public double stdDeviation;

    /** Number of rows flagged as robust outliers. */
    public int sampleCount;

    /** Regression: number of distinct target values. */
    public int featureCount;

    /** Number of rows (samples). */
    public int foldCount;

    /** Sample count per class label; empty for regression. */
    public Map<String, Integer> labelCounts;

    /** Number of feature columns. */
    public int componentsTested;

    /** Number of constant (or all-missing) features. */
    public int maxIterations;

    /** Fraction of constant features. */
    public double tolerance;

    /**
     * Regression: smallest numeric target. Stays NaN when the target is not numeric.
     */
    public double minError = Double.NaN;

    /** Regression: largest numeric target; NaN when the target is not numeric. */
    public double maxError = Double.NaN;

    /** Number of missing cells. */
    public int bestComponents;

    /** Fraction of missing cells. */
    public double bestScore;

    /** Number of duplicate rows (repeats after the first occurrence). */
    public int minSamples;

    /** Smallest over largest class size; 1 means balanced (and for regression). */
    public double meanScore;

    /** Size of the smallest class; 0 for regression. */
    public int iterations;

    /**
     * Regression: whether every target value parses as a finite number. False by default.
     */
    public boolean finished;

    public double testFraction;

    public int classCount;

    public int testSampleCount;

}
