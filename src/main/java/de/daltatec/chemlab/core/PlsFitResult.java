package de.daltatec.chemlab.core;

import java.util.List;

/**
 * A fitted PLS / OPLS model together with its diagnostics.
 *
 * <p>{@code PlsDaEngine} and every reader use several fields by role rather than by name:
 * xMean = VIP, xScale = orthogonal VIP, yMean = total VIP, vipScores = p(corr) correlations,
 * sampleWeights = scaled correlations, sensitivity = cross-validated Q², rSquaredY = VIP
 * threshold, q2Fold = training R²Y, rmsecv / r2Train / rmsee = predictive / orthogonal / total
 * R²X, predictedY / meanError = T² per sample / T² limit, observedY / threshold = DModX per
 * sample / DModX limit, permutationScores / selectivityRatio / rawLoadings / xResiduals =
 * per-class sensitivity / specificity / precision / F1, foldScores / foldErrors / cvAccuracy =
 * ROC curves / AUC per class / mean AUC, xLoadings = raw predictions, selectedColumns =
 * predicted class.
 */
public final class PlsFitResult {

    /** Class labels; position is the numeric class code. */
    public List<String> classNames;

    public int predictiveComponents;
    public int orthogonalComponents;

    /** X scores, {@code [sample][component]}. */
    public double[][] xScores;
    /** Response scores, {@code [sample][component]}. */
    public double[][] yScores;

    /** Loadings P, {@code [feature][component]}. */
    public double[][] pLoadings;
    /** Weights W, {@code [feature][component]}. */
    public double[][] wLoadings;

    /** Feature means used for centering. */
    public double[] xMean;
    /** Feature scales used for scaling. */
    public double[] xScale;

    public double[] yMean;
    public double[] yScale;

    public double[][] regressionMatrix;

    /** Variable importance in projection per feature. */
    public double[] vipScores;

    public double[] sampleWeights;

    public String message;

    public int[] selectedColumns;

    public double rSquaredY;

    /** Class probabilities (softmax of the predictions), {@code [sample][class]}. */
    public double[][] yLoadings;

    /** Actual class index per sample (into classNames; -1 for an unknown label). */
    public int[] selectedRows;

    /** Indices of the features kept by VIP selection, ascending; null when none ran. */
    public int[] sortOrder;

    /** VIP per feature of the full-width fit before selection; null when no selection ran. */
    public double[] scoreVariance;

    /** The reference class that positive scores and correlations point to (two classes only). */
    public String modelLabel;

    /**
     * Stays true unless the fit sets it to false.
     */
    public boolean converged = true;

    public double[][] xLoadings;

    public double[][] predictions;

    /**
     * Entries index into classNames, as do those in predictedClasses.
     */
    public int[] actualClasses;

    public int[] predictedClasses;

    public int[][] confusionMatrix;

    public double accuracy;
    public double balancedAccuracy;

    public double[] permutationScores;

    public double[] selectivityRatio;

    public double[] rawLoadings;

    public double[] xResiduals;

    public double[][][] foldScores;

    public double[] foldErrors;

    public double cvAccuracy;

    public double rmsee;

    public double rmsecv;

    public double r2Train;
    public double q2Fold;

    public double q2Loo;

    /**
     * NaN marks a metric as not computed, but the other double fields default to 0.0, so a zero
     * there may also mean unset.
     */
    public double sensitivity = Double.NaN;
    public double specificity = Double.NaN;

    /** Permutation-test p-value; NaN when no permutation test ran. */
    public double precision = Double.NaN;

    public double[] classWeights;

    public double[] classBias;

    /** Area under the ROC curve. NaN when unavailable. */
    public double auc = Double.NaN;

    /** Matthews correlation coefficient. NaN when unavailable. */
    public double mcc = Double.NaN;

    /** Cohen's kappa. NaN when unavailable. */
    public double kappa = Double.NaN;

    public double[] predictedY;

    public double threshold;

    public double[] observedY;

    public double meanError;


    /**
     * Gives 0 when classNames is null, whereas PlsModel.classCount() would throw in that case.
     */
    public int classCount() {
        return classNames == null ? 0 : classNames.size();
    }

}
