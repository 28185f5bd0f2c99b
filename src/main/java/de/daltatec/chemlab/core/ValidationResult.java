package de.daltatec.chemlab.core;

import java.util.Map;

/**
 * Outcome of PLS cross-validation over a range of predictive components.
 * 
 */
public final class ValidationResult {

    /** Whether the data was treated as classification or regression. */
    public AnalysisType analysisType = AnalysisType.CLASSIFICATION;

    public double stdDeviation;

    /** Number of samples the validation ran on. */
    public int sampleCount;

    /** Number of features the validation ran on. */
    public int featureCount;

    /** Number of CV folds. */
    public int foldCount;

    /** Sample count per class label. */
    public Map<String, Integer> labelCounts;

    /** Number of components tested. */
    public int componentsTested;

    public int maxIterations;

    public double tolerance;

    /**
     * Stays NaN until an error is recorded, which tells an empty run from a zero error.
     */
    public double minError = Double.NaN;

    public double maxError = Double.NaN;

    /** The suggested predictive component count. */
    public int bestComponents;

    /** Score at the suggested component count. */
    public double bestScore;

    /**
     * False by default, so an unfilled result reads as unfinished.
     */
    public boolean finished;

    public double testFraction;

    public int classCount;

    public int testSampleCount;

}
