/*
 * Stateless functions that compute classification metrics from a confusion matrix or from pooled
 * probability rows. The confusion matrix has actual classes as rows and predicted classes as
 * columns, and the scalar metrics all read that layout. A negative actual index marks an
 * unlabelled sample, which the probability-based functions skip. rocAnalysis builds one-vs-rest
 * curves per class through rocCurvePoints and precisionRecallPoints, which sweep thresholds over
 * descending scores, integrate with the trapezoid rule and return the area through a one-element
 * array. calibrationBins also reports brierScore and logLoss for the same rows.
 */
package de.daltatec.chemlab.classify.eval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pca.CrossValidationResult;
import app.pca.FeatureRanking;
import app.pca.TuningResult;

/**
 * Pure metric helpers for classification cross-validation outputs.
 *
 */
public final class ClassificationMetrics {
    /**
     * Builds an {@code M × M} confusion matrix from integer labels.
     *
     * @param actualIndices    true class indices
     * @param predictedIndices predicted class indices
     * @param numClasses   number of classes {@code M}
     * @return {@code M×M} matrix; entry {@code [i][j]} counts actual {@code i}, predicted {@code j}
     */
    public static int[][] confusionMatrix(int[] actualIndices, int[] predictedIndices, int numClasses) {

        // Pairs with either index outside [0, numClasses) are dropped, which is how -1 actuals
        // stay out; e.g. numClasses 2, actual [0,1,-1], predicted [0,0,1] gives [[1,0],[1,0]].
        // predictedIndices must be at least as long as actualIndices.
        int[][] matrix = new int[numClasses][numClasses];
        for (int s = 0; s < actualIndices.length; s++) {
            int t = actualIndices[s], p = predictedIndices[s];
            if (t >= 0 && t < numClasses && p >= 0 && p < numClasses) {
                matrix[t][p]++;
            }
        }
        return matrix;
    }

    public static double accuracy(int[][] confusion) {
        int M = confusion.length;
        long correct = 0, total = 0;
        for (int i = 0; i < M; i++) {
            for (int j = 0; j < M; j++) {
                total += confusion[i][j];
                if (i == j) correct += confusion[i][j];
            }
        }
        // Diagonal over total, e.g. [[3,1],[2,4]] gives 7/10 = 0.7; an empty matrix gives NaN
        // instead of dividing by zero.
        return total > 0 ? (double) correct / total : Double.NaN;
    }

    public static double balancedAccuracy(int[][] confusion) {
        int M    = confusion.length;
        double sum = 0;
        int    cnt = 0;
        for (int i = 0; i < M; i++) {
            long rowSum = 0;
            for (int j = 0; j < M; j++) {
                rowSum += confusion[i][j];
            }
            // Classes with no actual samples are skipped, so the mean is over present classes
            // only; [[3,1],[2,4]] gives (0.75 + 0.667)/2 ≈ 0.708.
            if (rowSum > 0) {
                sum += (double) confusion[i][i] / rowSum;
                cnt++;
            }
        }
        return cnt > 0 ? sum / cnt : Double.NaN;
    }

    public static FeatureRanking perClassReport(int[][] confusion, List<String> labels) {
        int M = confusion.length;
        double[] recall = new double[M];
        double[] specificity = new double[M];
        double[] precision = new double[M];
        double[] f1 = new double[M];
        int[] support = new int[M];

        // One-vs-rest counts: fn is row c off the diagonal, fp is column c off the diagonal, and
        // tn is every cell outside row c and column c.
        for (int c = 0; c < M; c++) {
            int tp = confusion[c][c];
            int fn = 0, fp = 0, tn = 0;
            for (int j = 0; j < M; j++) {
                if (j != c) {
                    fn += confusion[c][j];
                    fp += confusion[j][c];
                }
            }
            for (int i = 0; i < M; i++) for (int j = 0; j < M; j++) {
                if (i != c && j != c) {
                    tn += confusion[i][j];
                }
            }
            support[c]     = tp + fn;
            // Zero denominators give NaN, and F1 is NaN if precision or recall is NaN or both are
            // 0; macroF1 instead uses 0 in these cases.
            recall[c]      = (tp + fn) > 0 ? (double) tp / (tp + fn) : Double.NaN;
            specificity[c] = (tn + fp) > 0 ? (double) tn / (tn + fp) : Double.NaN;
            precision[c]   = (tp + fp) > 0 ? (double) tp / (tp + fp) : Double.NaN;
            double p = precision[c], r = recall[c];
            f1[c] = Double.isFinite(p) && Double.isFinite(r) && p + r > 0
                    ? 2 * p * r / (p + r) : Double.NaN;
        }

        return new FeatureRanking(labels, recall, specificity, precision, f1, support);
    }

    /**
     * Multiclass MCC = (correct·total − Σ pred_k·true_k) / sqrt((total² − Σ pred_k²)(total² − Σ
     * true_k²)); sums are doubles so the squares cannot overflow int. E.g. [[3,1],[2,4]]: num = 70
     * − 50 = 20, denom = sqrt(50·48) ≈ 48.99, result ≈ 0.408.
     */
    public static double matthewsCorrelation(int[][] m) {

        int nC = m.length;
        double[] trueSum = new double[nC];
        double[] predSum = new double[nC];
        double correct = 0, total = 0;
        for (int i = 0; i < nC; i++) {
            for (int j = 0; j < nC; j++) {
                trueSum[i] += m[i][j];
                predSum[j] += m[i][j];
                total += m[i][j];
                if (i == j) correct += m[i][j];
            }
        }
        double sPim = 0, sPi2 = 0, sTi2 = 0;
        for (int c = 0; c < nC; c++) {
            sPim += predSum[c] * trueSum[c];
            sPi2 += predSum[c] * predSum[c];
            sTi2 += trueSum[c] * trueSum[c];
        }
        double num   = correct * total - sPim;
        double denom = Math.sqrt((total * total - sPi2) * (total * total - sTi2));
        // A zero denominator, as with an empty matrix or all predictions in one class, yields 0
        // rather than NaN.
        return denom > 0 ? num / denom : 0;
    }

    public static double cohenKappa(int[][] m) {

        int nC = m.length;
        double[] trueSum = new double[nC];
        double[] predSum = new double[nC];
        double correct = 0, total = 0;
        for (int i = 0; i < nC; i++) {
            for (int j = 0; j < nC; j++) {
                trueSum[i] += m[i][j];
                predSum[j] += m[i][j];
                total += m[i][j];
                if (i == j) correct += m[i][j];
            }
        }
        // Empty matrix gives NaN; pe is the chance agreement from row and column marginals. For
        // [[3,1],[2,4]], po = 0.7, pe = 0.4·0.5 + 0.6·0.5 = 0.5, kappa = 0.2/0.5 = 0.4.
        if (total <= 0) return Double.NaN;
        double po = correct / total;
        double pe = 0;
        for (int c = 0; c < nC; c++) {
            pe += (trueSum[c] / total) * (predSum[c] / total);
        }
        // When pe is 1, the result is 0.
        return (1 - pe) > 0 ? (po - pe) / (1 - pe) : 0;
    }

    public static double macroF1(int[][] m) {
        int nC = m.length;
        double sum = 0;
        int    cnt = 0;
        for (int c = 0; c < nC; c++) {
            int tp = m[c][c];
            int fp = 0, fn = 0;
            for (int j = 0; j < nC; j++) {
                if (j != c) {
                    fp += m[j][c];
                    fn += m[c][j];
                }
            }
            // Undefined precision or recall counts as 0 and every class is averaged, so a class
            // with no samples and no predictions pulls the mean down. For [[3,1],[2,4]], F1s are
            // 0.667 and 0.727, macro ≈ 0.697.
            double pr = (tp + fp) > 0 ? (double) tp / (tp + fp) : 0;
            double rc = (tp + fn) > 0 ? (double) tp / (tp + fn) : 0;
            sum += (pr + rc) > 0 ? 2 * pr * rc / (pr + rc) : 0;
            cnt++;
        }
        return cnt > 0 ? sum / cnt : Double.NaN;
    }


    public static double logLoss(double[][] proba, int[] actual) {
        int n = proba.length;
        if (n == 0) return Double.NaN;
        double sum = 0;
        int    cnt = 0;
        for (int i = 0; i < n; i++) {
            int t = actual[i];
            if (t < 0 || t >= proba[i].length) continue;
            // Clamping keeps log finite; a true-class probability of 0 adds −ln(1e-15) ≈ 34.5.
            double p = Math.max(1e-15, Math.min(1 - 1e-15, proba[i][t]));
            sum += -Math.log(p);
            cnt++;
        }
        return cnt > 0 ? sum / cnt : Double.NaN;
    }

    public static double brierScore(double[][] proba, int[] actual) {
        int n = proba.length;
        if (n == 0) return Double.NaN;
        double sum = 0;
        int    cnt = 0;
        for (int i = 0; i < n; i++) {
            int t = actual[i];
            // Squared error is summed over all class columns, so a row ranges 0 to 2; e.g.
            // [0.7,0.3] with true class 0 adds 0.09 + 0.09 = 0.18.
            if (t < 0 || t >= proba[i].length) continue;
            double s = 0;
            for (int c = 0; c < proba[i].length; c++) {
                double y = c == t ? 1.0 : 0.0;
                double d = proba[i][c] - y;
                s += d * d;
            }
            sum += s;
            cnt++;
        }
        return cnt > 0 ? sum / cnt : Double.NaN;
    }

    /**
     * Per-class ROC and precision-recall curves from pooled validation scores (threshold sweep).
     *
     * @param fullProba     pooled validation probabilities ({@code N_val × M})
     * @param fullActual    true class indices per validation sample
     * @param labels        ordered class labels
     * @return {@link CrossValidationResult} with one-vs-rest ROC points and AUC per class,
     *         plus precision-recall points and average precision per class
     */
    public static CrossValidationResult rocAnalysis(double[][] fullProba, int[] fullActual, List<String> labels) {
        // Each row of fullProba needs at least M columns; crossValidate supplies exactly M.
        int M  = labels.size();
        int nV = fullProba.length;

        double[][][] rocPoints = new double[M][][];
        double[][][] prPoints   = new double[M][][];
        double[] perClassAuc  = new double[M];
        double[] perClassAp   = new double[M];
        double sumAuc = 0;
        int    valid  = 0;

        for (int c = 0; c < M; c++) {
            double[] scores    = new double[nV];
            boolean[] actualBin = new boolean[nV];
            int idx = 0;
            for (int i = 0; i < nV; i++) {
                // Labelled rows are packed to the front of scores, then copied to arrays of exact
                // length so unlabelled rows never enter the curves.
                if (fullActual[i] >= 0) {
                    scores[idx]    = fullProba[i][c];
                    actualBin[idx] = fullActual[i] == c;
                    idx++;
                }
            }
            // keep only samples with a known class
            double[] labelledScores = new double[idx];
            boolean[] labelledActual = new boolean[idx];
            System.arraycopy(scores, 0, labelledScores, 0, idx);
            System.arraycopy(actualBin, 0, labelledActual, 0, idx);
            double[] aucHolder = new double[1];
            rocPoints[c]  = rocCurvePoints(labelledScores, labelledActual, aucHolder);
            perClassAuc[c] = aucHolder[0];
            // Classes whose AUC is NaN because all labelled samples are positive or all negative
            // are left out of the mean.
            if (Double.isFinite(perClassAuc[c])) {
                sumAuc += perClassAuc[c];
                valid++;
            }
            double[] apHolder = new double[1];
            prPoints[c] = precisionRecallPoints(labelledScores, labelledActual, apHolder);
            perClassAp[c] = apHolder[0];
        }

        // NaN when no class has a defined AUC.
        double meanAuc = valid > 0 ? sumAuc / valid : Double.NaN;
        return new CrossValidationResult(labels, rocPoints, perClassAuc, meanAuc,
                prPoints, perClassAp);
    }

    /**
     * Sorts indices by descending score and emits one point per distinct score, so tied samples
     * move the curve in a single diagonal step. E.g. scores [0.9,0.8,0.8,0.3] with actual
     * [T,F,T,F] give points (0,0),(0,0.5),(0.5,1),(1,1), and the trapezoid AUC is 0.375 + 0.5 =
     * 0.875.
     */
    private static double[][] rocCurvePoints(
            double[] scores,
            boolean[] actual,
            double[] aucOut) {

        int    n   = scores.length;
        int    p   = 0;
        for (boolean b : actual) {
            if (b) p++;
        }
        int q = n - p;
        // With only one class present, rates cannot be formed, so the chance diagonal is returned
        // and AUC is NaN.
        if (p == 0 || q == 0) {
            aucOut[0] = Double.NaN;
            return new double[][]{{0, 0}, {1, 1}};
        }

        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(scores[b], scores[a]));

        List<double[]> pts = new ArrayList<>(n + 1);
        pts.add(new double[]{0, 0});

        int tp = 0, fp = 0;
        int i  = 0;
        while (i < n) {
            double curScore = scores[order[i]];
            while (i < n && Double.compare(scores[order[i]], curScore) == 0) {
                if (actual[order[i]]) {tp++;} else {fp++;}
                i++;
            }
            pts.add(new double[]{(double) fp / q, (double) tp / p});
        }

        double auc = 0;
        for (int k = 1; k < pts.size(); k++) {
            auc += (pts.get(k)[0] - pts.get(k - 1)[0])
                    * (pts.get(k)[1] + pts.get(k - 1)[1]) / 2.0;
        }
        aucOut[0] = auc;
        return pts.toArray(new double[0][]);
    }

    /**
     * Same threshold sweep, but each point is (recall, precision) starting at (0,1); the area is a
     * trapezoid over recall. For the example above, points are (0,1),(0.5,1),(1,0.667),(1,0.5),
     * giving AP = 0.5 + 0.417 ≈ 0.917. Negatives alone are allowed; only zero positives returns
     * NaN.
     */
    private static double[][] precisionRecallPoints(
            double[] scores,
            boolean[] actual,
            double[] apOut) {

        int    n     = scores.length;
        int    p     = 0;
        for (boolean b : actual) if (b) p++;
        if (p == 0) {
            apOut[0] = Double.NaN;
            return new double[][]{{0, 1}, {1, 0}};
        }

        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(scores[b], scores[a]));

        List<double[]> pts = new ArrayList<>(n + 1);
        pts.add(new double[]{0, 1});

        double ap = 0;
        int tp = 0, fp = 0;
        int i  = 0;
        while (i < n) {
            double thr = scores[order[i]];
            while (i < n && Double.compare(scores[order[i]], thr) == 0) {
                if (actual[order[i]]) {tp++;} else {fp++;}
                i++;
            }
            double rec  = (double) tp / p;
            double prec = (tp + fp) > 0 ? (double) tp / (tp + fp) : 1.0;
            pts.add(new double[]{rec, prec});
        }

        for (int k = 1; k < pts.size(); k++) {
            ap += (pts.get(k)[0] - pts.get(k - 1)[0])
                    * (pts.get(k)[1] + pts.get(k - 1)[1]) / 2.0;
        }
        apOut[0] = ap;
        return pts.toArray(new double[0][]);
    }

    /**
     * Bins predictions by top-class confidence and compares mean confidence vs accuracy.
     *
     * @param probaArray validation class probabilities
     * @param actualIndices   true class indices
     * @param numBins        number of equal-width confidence bins
     * @return calibration curve table, Brier score, and log-loss
     */
    public static TuningResult calibrationBins(
            double[][] probaArray,
            int[] actualIndices,
            int numBins) {

        // Each labelled row is assigned to a bin by its highest probability; on ties the first
        // such class wins because the comparison is strict. Every row must have at least one
        // column.
        int nV = probaArray.length;
        double[] sumConf = new double[numBins];
        double[] sumAcc  = new double[numBins];
        int[] count = new int[numBins];

        for (int i = 0; i < nV; i++) {
            int t = actualIndices[i];
            if (t < 0) continue;
            int bestC = 0;
            double bestP = probaArray[i][0];
            for (int c = 1; c < probaArray[i].length; c++) {
                if (probaArray[i][c] > bestP) {
                    bestP = probaArray[i][c]; bestC = c;
                }
            }
            // Equal-width bins: 0.73 with 10 bins lands in bin 7, and a confidence of exactly 1.0
            // gives bin 10, which is clamped to the last bin.
            int bin = (int) Math.floor(bestP * numBins);
            if (bin >= numBins) bin = numBins - 1;
            if (bin < 0) bin = 0;
            sumConf[bin] += bestP;
            sumAcc[bin] += bestC == t ? 1.0 : 0.0;
            count[bin]++;
        }

        // Empty bins are skipped, so rows hold [mean confidence, accuracy] only for filled bins,
        // in ascending confidence order.
        int non = 0;
        for (int b = 0; b < numBins; b++) if (count[b] > 0) non++;
        double[][] rows = new double[non][2];
        int idx = 0;
        for (int b = 0; b < numBins; b++) {
            if (count[b] > 0) {
                rows[idx][0] = sumConf[b] / count[b];
                rows[idx][1] = sumAcc[b] / count[b];
                idx++;
            }
        }

        return new TuningResult(rows,
                brierScore(probaArray, actualIndices),
                logLoss(probaArray, actualIndices));
    }
}
