package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pca.StatDistributions;

/**
 * Headless engine for a volcano plot / differential-feature analysis: for every feature of a
 * {@link Dataset}, it compares the feature values of two groups (A and B) with a parametric test
 * to obtain a fold change and an FDR-adjusted p-value.
 *
 * <p>Depends only on {@link Dataset} and {@link StatDistributions} for the Student-t tail
 * probability.
 *
 * <h3>Test choice: Welch t-test</h3>
 * <p>Welch's unequal-variance t-test is used. The t statistic is
 * {@code t = (mean_B - mean_A) / sqrt(var_A/n_A + var_B/n_B)} and the degrees of freedom follow
 * the Welch-Satterthwaite equation; the two-sided p-value comes from the Student-t CDF via the
 * regularized incomplete beta function.
 *
 * <h3>Fold change</h3>
 * <p>Classically the fold change is {@code log2(meanB / meanA)}. This is only defined for positive
 * means; if any group mean for a feature is non-positive (e.g. heavily centred or standardized
 * data), the engine falls back to the mean difference {@code meanB - meanA} and records a note.
 */
public final class VolcanoAnalysis {

    /**
     * Per-feature result of the volcano analysis.
     */
    public static final class FeatureStats {
        /** Zero-based column index into the feature matrix. */
        public int index;
        /** Feature name (column header, or a synthetic {@code feature_N} name). */
        public String name;
        /** Mean of the feature within group A. */
        public double meanA;
        /** Mean of the feature within group B. */
        public double meanB;
        /** Fold change: log2(meanB / meanA), or meanB - meanA when the log2 ratio is undefined. */
        public double foldChange;
        /** Two-sided Welch t-test p-value (1.0 for a zero-variance feature). */
        public double pValue;
        /** -log10(pValue), the y-axis coordinate of a volcano plot. */
        public double negLog10P;
        /** Benjamini-Hochberg FDR-adjusted p-value. */
        public double qValue;
        /**
         * Whether the feature passes the current thresholds. Populated by
         * {@link #markSignificant(VolcanoResult, double, double, boolean)}.
         */
        public boolean significant;
    }

    /**
     * Result of a volcano analysis.
     */
    public static final class VolcanoResult {
        /** Per-feature statistics (one entry per feature column). */
        public List<FeatureStats> features;
        /** Label of group A. */
        public String groupA;
        /** Label of group B. */
        public String groupB;
        /** Number of samples in group A. */
        public int sizeA;
        /** Number of samples in group B. */
        public int sizeB;
        /**
         * Human-readable note, empty when fold change is a pure log2 ratio; otherwise explains why
         * a mean difference was used instead.
         */
        public String note;
    }

    /**
     * Run the analysis.
     *
     * @param dataset       the dataset to analyse (its label vector selects the two groups)
     * @param labelA        label of group A, or {@code null} to use the first distinct label
     * @param labelB        label of group B, or {@code null} to use the second distinct label
     * @return per-feature statistics including fold change, p-value and FDR q-value
     * @throws IllegalArgumentException if there are fewer than two classes, a requested group is not
     *                                  present, both groups are the same, or a group has fewer than
     *                                  two samples
     */
    public static VolcanoResult analyze(Dataset dataset, String labelA, String labelB) {
        // The first two distinct labels are the default groups, so their order decides which group
        // is A and which is B.
        List<String> distinct = dataset.distinctLabels();
        if (distinct.size() < 2) {
            throw new IllegalArgumentException(
                    "Volcano analysis needs at least two classes; found " + distinct.size() + ".");
        }
        // If labelA names the second distinct label and labelB is null, both groups resolve to the
        // same label and the equality check below rejects the call.
        String ga = labelA != null ? labelA : distinct.get(0);
        String gb = labelB != null ? labelB : distinct.get(1);
        if (!distinct.contains(ga)) {
            throw new IllegalArgumentException("Group '" + ga + "' is not present in the dataset.");
        }
        if (!distinct.contains(gb)) {
            throw new IllegalArgumentException("Group '" + gb + "' is not present in the dataset.");
        }
        if (ga.equals(gb)) {
            throw new IllegalArgumentException(
                    "Groups A and B must be different (both were '" + ga + "').");
        }

        double[][] x = dataset.getValues();
        String[] labels = dataset.getLabels();
        String[] names = dataset.getFeatureNames();
        int p = dataset.featureCount();

        List<Integer> idxA = new ArrayList<>();
        List<Integer> idxB = new ArrayList<>();
        // With no label vector both groups stay empty, and the size check below reports group A
        // with 0 samples.
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                // The else-if never loses a row, because ga and gb are known to differ at this
                // point.
                if (ga.equals(labels[i])) {
                    idxA.add(i);
                } else if (gb.equals(labels[i])) {
                    idxB.add(i);
                }
            }
        }
        int nA = idxA.size();
        int nB = idxB.size();
        // Two samples per group are required: the variances divide by n - 1, and the Welch degrees
        // of freedom divide by nA - 1 and nB - 1.
        if (nA < 2) {
            throw new IllegalArgumentException(
                    "Group '" + ga + "' has " + nA + " sample(s); at least 2 are required.");
        }
        if (nB < 2) {
            throw new IllegalArgumentException(
                    "Group '" + gb + "' has " + nB + " sample(s); at least 2 are required.");
        }

        FeatureStats[] stats = new FeatureStats[p];
        boolean meanDifferenceUsed = false;
        for (int f = 0; f < p; f++) {
            double mA = groupMean(x, idxA, f);
            double mB = groupMean(x, idxB, f);
            // A single non-positive mean in any feature switches the fold change of every feature
            // to the mean difference.
            if (mA <= 0.0 || mB <= 0.0) {
                meanDifferenceUsed = true;
            }
            double vA = groupVariance(x, idxA, f, mA);
            double vB = groupVariance(x, idxB, f, mB);

            FeatureStats fs = new FeatureStats();
            fs.index = f;
            // When there are fewer feature names than columns, the remaining columns get synthetic
            // names such as "feature_12".
            fs.name = f < names.length ? names[f] : "feature_" + f;
            fs.meanA = mA;
            fs.meanB = mB;
            computeTest(fs, mA, mB, vA, vB, nA, nB);
            stats[f] = fs;
        }

        // Fold change is set in a second pass so the (meanB - meanA) form applies to every feature
        // as soon as any feature needs it.
        for (FeatureStats fs : stats) {
            if (meanDifferenceUsed) {
                fs.foldChange = fs.meanB - fs.meanA;
            } else {
                // Both means are positive here. For example, meanA 2 and meanB 8 give log2(4) = 2.
                fs.foldChange = log2(fs.meanB / fs.meanA);
            }
        }

        // The list keeps column order, and adjustFdr writes qValue into these same objects.
        List<FeatureStats> list = new ArrayList<>(stats.length);
        for (FeatureStats fs : stats) {
            list.add(fs);
        }
        adjustFdr(list);

        VolcanoResult result = new VolcanoResult();
        result.features = list;
        result.groupA = ga;
        result.groupB = gb;
        result.sizeA = nA;
        result.sizeB = nB;
        // The note is empty exactly when every fold change is a log2 ratio.
        result.note = meanDifferenceUsed
                ? "Fold change shown as a mean difference (meanB - meanA) rather than log2 ratio,"
                + " because one or more features had a non-positive group mean after preprocessing."
                : "";
        return result;
    }

    /**
     * Populate {@link FeatureStats#significant} for every feature, given the p-value (or q-value)
     * threshold and a fold-change magnitude threshold. This is pure predicate bookkeeping over the
     * already-computed stats.
     *
     * @param result              the analysis to annotate
     * @param pThreshold          significance threshold, compared to the p- or q-value
     * @param foldChangeThreshold absolute fold-change cutoff
     * @param useQValue           {@code true} to test against the FDR-adjusted q-value,
     *                            {@code false} to test against the raw p-value
     */
    public static void markSignificant(VolcanoResult result, double pThreshold,
            double foldChangeThreshold, boolean useQValue) {
        for (FeatureStats fs : result.features) {
            double test = useQValue ? fs.qValue : fs.pValue;
            // Both comparisons are inclusive. The fold-change threshold is in the units of
            // foldChange, so 1 means a two-fold change in log2 mode but one unit of value in
            // mean-difference mode.
            fs.significant = test <= pThreshold && Math.abs(fs.foldChange) >= foldChangeThreshold;
        }
    }

    /**
     * Welch t-test and -log10(p) for one feature, written into {@code fs}.
     */
    private static void computeTest(FeatureStats fs, double mA, double mB, double vA, double vB,
            int nA, int nB) {
        // These are squared standard errors. For example, vA 4 with nA 4 gives 1, and vB 9 with nB
        // 9 gives 1, so se = 2 and t = (mB - mA) / sqrt(2).
        double sea = vA / nA;
        double seb = vB / nB;
        double se = sea + seb;
        double p;
        // Because both group sizes are at least 2, se is zero only when both group variances are
        // zero.
        if (se <= 0.0) {
            // Both groups are internally constant: there is no sampling error to test against.
            // Report the no-evidence boundary.
            double t = 0.0;
            p = 1.0;
        } else {
            double t = (mB - mA) / Math.sqrt(se);
            double num = se * se;
            double den = sea * sea / (nA - 1) + seb * seb / (nB - 1);
            // With the numbers above, df = 4 / (1/3 + 1/8), which is about 8.73. A zero
            // denominator gives df 0, and studentPValue turns that into p = 1.
            double df = den > 0.0 ? num / den : 0.0;
            p = studentPValue(t, df);
        }
        fs.pValue = p;
        // Clamp to avoid -inf for an underflowing tiny p-value.
        fs.negLog10P = -log10(Math.max(p, 1e-300));
    }

    /**
     * Two-sided Student-t tail probability {@code P(|T| >= |t|)} with {@code df} degrees of freedom.
     *
     * <p>Uses {@code P = I_x(df/2, 1/2)} with {@code x = df / (df + t^2)} and the regularized
     * incomplete beta function from {@link StatDistributions}; returns 1.0 for an infeasible df
     * or a zero statistic.
     */
    private static double studentPValue(double t, double df) {
        if (df <= 0.0) {
            return 1.0;
        }
        if (t == 0.0) {
            return 1.0;
        }
        // x lies in (0, 1), and a larger |t| pushes x toward 0 and the p-value toward 0.
        double x = df / (df + t * t);
        return StatDistributions.regularizedIncompleteBeta(x, df / 2.0, 0.5);
    }

    /**
     * Benjamini-Hochberg adjusted p-values (q-values). Features are ordered by ascending p-value,
     * scaled by {@code m / rank}, then made monotone non-decreasing from the largest rank down
     * (so a q-value never exceeds that of a less significant feature), and clamped to
     * {@code [0, 1]}.
     */
    private static void adjustFdr(List<FeatureStats> features) {
        int m = features.size();
        if (m == 0) {
            return;
        }
        // Indices ordered by ascending p-value (stable on ties for deterministic output).
        Integer[] order = new Integer[m];
        for (int i = 0; i < m; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Double.compare(features.get(a).pValue, features.get(b).pValue));

        double[] q = new double[m];
        for (int rank = 1; rank <= m; rank++) {
            double p = features.get(order[rank - 1]).pValue;
            // For example, with m = 4 and sorted p-values 0.01, 0.02, 0.03, 0.04, every raw q is
            // 0.04.
            q[rank - 1] = p * m / rank;
        }
        // Enforce monotonicity from the largest-p end backwards.
        for (int i = m - 2; i >= 0; i--) {
            // If rank 1 has raw q 0.05 and rank 2 has 0.03, rank 1 is lowered to 0.03.
            q[i] = Math.min(q[i], q[i + 1]);
        }
        for (int rank = 0; rank < m; rank++) {
            // p * m / rank can exceed 1 for the largest p-values, so the result is clamped into
            // [0, 1].
            double value = Math.max(0.0, Math.min(1.0, q[rank]));
            features.get(order[rank]).qValue = value;
        }
    }

    private static double groupMean(double[][] x, List<Integer> rows, int f) {
        double sum = 0.0;
        for (int r : rows) {
            sum += x[r][f];
        }
        // rows is never empty here, because analyze rejects any group with fewer than 2 samples.
        return sum / rows.size();
    }

    private static double groupVariance(double[][] x, List<Integer> rows, int f, double mean) {
        int n = rows.size();
        // This guard is never reached from analyze, because both groups there have at least 2
        // rows.
        if (n < 2) {
            return 0.0;
        }
        double ss = 0.0;
        for (int r : rows) {
            double d = x[r][f] - mean;
            ss += d * d;
        }
        return ss / (n - 1);
    }

    private static double log2(double v) {
        // A non-positive argument gives NaN or -Infinity, which is why analyze checks both means
        // before taking the log2 ratio.
        return Math.log(v) / Math.log(2.0);
    }

    private static double log10(double v) {
        return Math.log10(v);
    }
}
