package de.daltatec.chemlab.core;

import java.util.List;

/**
 * A fitted PLS / OPLS model together with its diagnostics.
 */
public final class PlsFitResult {

    /** Class labels; position is the numeric class code. */
    public List<String> classNames;

    public int predictiveComponents;
    public int orthogonalComponents;

    /** X scores, {@code [sample][component]}. */
    public double[][] xScores;
    /** Orthogonal scores, {@code [sample][component]}. */
    public double[][] orthogonalScores;

    /** Loadings P, {@code [feature][component]}. */
    public double[][] pLoadings;
    /** Orthogonal loadings, {@code [feature][component]}. */
    public double[][] orthogonalLoadings;

    /** Predictive VIP per feature. */
    public double[] vip;
    /** Orthogonal VIP per feature; null without orthogonal components. */
    public double[] orthogonalVip;

    public double[] totalVip;
    /** The coefficient column of class index 1; two classes only. */
    public double[] twoClassCoefficients;

    public double[][] regressionMatrix;

    /** Covariance of each feature with the first predictive score, p[1]. */
    public double[] pCov;

    /** Correlation of each feature with the first predictive score, p(corr). */
    public double[] pCorr;

    public String message;

    /** The VIP threshold of the feature selection. */
    public double vipThreshold;

    /** Class probabilities (softmax of the predictions), {@code [sample][class]}. */
    public double[][] classProbabilities;

    /** Indices of the features kept by VIP selection, ascending; null when none ran. */
    public int[] keptFeatures;

    /** VIP per feature of the full-width fit before selection; null when no selection ran. */
    public double[] fullVip;

    /** The reference class that positive scores and correlations point to (two classes only). */
    public String referenceClass;

    /**
     * Whether enough features passed the VIP threshold; stays true unless the fit sets it to false.
     */
    public boolean sufficientSelection = true;

    /** Raw predictions, {@code [sample][class]}. */
    public double[][] predictions;

    /**
     * Actual class index per sample (into classNames; -1 for an unknown label), as the entries of
     * predictedClasses are.
     */
    public int[] actualClasses;

    public int[] predictedClasses;

    public int[][] confusionMatrix;

    public double accuracy;
    public double balancedAccuracy;

    /** Per-class sensitivity, specificity, precision and F1. */
    public double[] classSensitivity;

    public double[] classSpecificity;

    public double[] classPrecision;

    public double[] classF1;

    /** ROC curve per class, AUC per class and their mean. */
    public double[][][] rocCurves;

    public double[] classAuc;

    public double meanAuc;

    /** Total, predictive and orthogonal R²X. */
    public double r2X;

    public double r2XPredictive;

    public double r2XOrthogonal;
    /** Training R²Y. */
    public double r2Y;

    public double q2Loo;

    /**
     * NaN marks a metric as not computed, but the other double fields default to 0.0, so a zero
     * there may also mean unset.
     */
    public double q2 = Double.NaN;
    public double specificity = Double.NaN;

    /** Permutation-test p-value; NaN when no permutation test ran. */
    public double permutationP = Double.NaN;

    public double[] classWeights;

    public double[] classBias;

    /** Area under the ROC curve. NaN when unavailable. */
    public double auc = Double.NaN;

    /** Matthews correlation coefficient. NaN when unavailable. */
    public double mcc = Double.NaN;

    /** CV-ANOVA p-value. NaN when unavailable. */
    public double cvAnovaP = Double.NaN;

    /** Hotelling's T² per sample and its limit, then DModX per sample and its limit. */
    public double[] hotellingT2;

    public double dModXLimit;

    public double[] dModX;

    public double hotellingT2Limit;


    /**
     * Gives 0 when classNames is null, whereas PlsModel.classCount() would throw in that case.
     */
    public int classCount() {
        return classNames == null ? 0 : classNames.size();
    }

}
