package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.pca.StatDistributions;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.special.Erf;

/**
 * Inferential statistics for labelled datasets: per-variable hypothesis tests
 * between classes, with effect sizes and multiplicity correction.
 *
 * <p>For a <b>two-class</b> comparison each variable gets a Welch t-test
 * (unequal variances) and, independently, a Mann–Whitney U test (ranks).
 * For <b>three or more</b> classes a one-way ANOVA (with η² as effect
 * measure) and the Kruskal–Wallis rank test are used instead. P-values within
 * each family of tests are adjusted for multiple testing with the
 * Benjamini–Hochberg false-discovery-rate procedure.
 *
 * <p>The effect measure for two classes is the <b>log₂ fold change</b> when
 * every class mean of every variable is positive, otherwise the plain mean
 * difference. The Mann–Whitney p-value is computed exactly when the two
 * classes together have 50 or fewer samples and no ties occur, else it falls
 * back to the tie-corrected normal approximation.
 */
public final class HypothesisTests {

    /** Test statistics and effect size for one variable, across all classes. */
    public record FeatureStats(
            int index,
            String name,
            int[] classSizes,
            double[] means,
            double[] medians,
            /** log₂FC (positive data) or mean difference; η² for several classes. */
            double effect,
            double tStatistic,
            double degreesOfFreedom,
            /** p-value of the parametric test (Welch t-test or ANOVA). */
            double pValue,
            double adjustedPValue,
            /** Mann–Whitney U statistic, or the Kruskal–Wallis H for several classes. */
            double uStatistic,
            /** p-value of the rank-based test (Mann–Whitney or Kruskal–Wallis). */
            double uPValue,
            double adjustedUPValue) {
    }

    /** Result of one family of per-variable tests. */
    public record FeatureTestResult(
            List<FeatureStats> features,
            List<String> classes,
            /** Parametric test actually run ("Welch t-test" or "One-way ANOVA"). */
            String testName,
            /** Rank-based test actually run ("Mann–Whitney U" or "Kruskal–Wallis"). */
            String nonParametricName,
            /** Effect-size column heading. */
            String effectLabel,
            /** True when two classes were compared and the Mann–Whitney p-values are exact. */
            boolean exactMannWhitney) {

        public int countSignificant(boolean parametric, boolean adjusted, double alpha) {
            int n = 0;
            for (FeatureStats f : features) {
                if (isSignificant(f, parametric, adjusted, alpha)) {
                    n++;
                }
            }
            return n;
        }

        public static boolean isSignificant(FeatureStats f, boolean parametric,
                                            boolean adjusted, double alpha) {
            double p = parametric ? adjusted ? f.adjustedPValue() : f.pValue()
                    : adjusted ? f.adjustedUPValue() : f.uPValue();
            // A NaN p-value never counts as significant. The threshold is inclusive, so p equal to
            // alpha passes.
            return !Double.isNaN(p) && p <= alpha;
        }
    }

    /** Test statistics for one variable between one pair of classes. */
    public record PairwiseStats(
            int index,
            String name,
            int groupA,
            int groupB,
            double meanA,
            double meanB,
            /** log₂FC (positive data) or mean difference, {@code meanB − meanA}. */
            double meanDifference,
            double tStatistic,
            double degreesOfFreedom,
            double pValue,
            double adjustedPValue,
            /** Mann–Whitney U statistic. */
            double uStatistic,
            double uPValue,
            double adjustedUPValue,
            /** Whether the Mann–Whitney p-value is exact (else the tie-corrected normal approximation). */
            boolean exact) {
    }

    /** Result of the post-hoc pairwise comparisons (three or more classes only). */
    public record PairwiseTestResult(
            List<PairwiseStats> pairs,
            List<String> classes,
            String effectLabel,
            int pairCount) {

        public static boolean isSignificant(PairwiseStats p, boolean parametric,
                                            boolean adjusted, double alpha) {
            double q = parametric ? adjusted ? p.adjustedPValue() : p.pValue()
                    : adjusted ? p.adjustedUPValue() : p.uPValue();
            // A NaN p-value never counts as significant. The threshold is inclusive, so q equal to
            // alpha passes.
            return !Double.isNaN(q) && q <= alpha;
        }

        public int countSignificant(boolean parametric, boolean adjusted, double alpha) {
            int n = 0;
            for (PairwiseStats p : pairs) {
                if (isSignificant(p, parametric, adjusted, alpha)) {
                    n++;
                }
            }
            return n;
        }
    }

    // ------------------------------------------------------------------
    // tests
    // ------------------------------------------------------------------

    /**
     * Runs, for every variable, either the Welch t-test with Mann–Whitney U
     * (two classes) or one-way ANOVA with Kruskal–Wallis (three or more
     * classes). The per-family P-values are Benjamini–Hochberg adjusted.
     *
     * @throws IllegalArgumentException when the dataset has fewer than two
     *                                  classes or a class with fewer than two
     *                                  samples
     */
    public static FeatureTestResult compareClasses(Dataset dataset) {
        List<String> classes = dataset.distinctLabels();
        int groups = classes.size();
        if (groups < 2) {
            throw new IllegalArgumentException(
                    "Hypothesis tests need at least two classes; found " + groups + ".");
        }
        int[][] members = indicesByClass(dataset, classes);
        int[] sizes = new int[groups];
        int total = 0;
        for (int g = 0; g < groups; g++) {
            sizes[g] = members[g].length;
            total += sizes[g];
        }

        double[][] values = dataset.getValues();
        String[] names = dataset.getFeatureNames();
        int features = dataset.featureCount();
        boolean welch = groups == 2;
        // Two classes: report the log2 fold change when every class mean of
        // every variable is positive — the plain difference otherwise.
        boolean logFoldChange = welch;
        double[] pStat = new double[features];
        double[] parametricPs = new double[features];
        double[] uStat = new double[features];
        double[] rankPs = new double[features];
        double[] df = new double[features];
        double[][] means = new double[features][groups];
        double[][] medians = new double[features][groups];
        double[] effects = new double[features];

        // The exact null distribution depends only on the two class sizes, so it is built once and
        // reused for every variable.
        boolean exact = welch && total <= 50;
        double[] exactCdf = exact ? mannWhitneyCdf(sizes[0], sizes[1]) : null;
        for (int v = 0; v < features; v++) {
            double[][] columns = new double[groups][];
            for (int g = 0; g < groups; g++) {
                columns[g] = new double[sizes[g]];
                for (int i = 0; i < sizes[g]; i++) {
                    columns[g][i] = values[members[g][i]][v];
                }
                means[v][g] = mean(columns[g]);
                medians[v][g] = median(columns[g]);
                if (means[v][g] <= 0.0) {
                    logFoldChange = false;
                }
            }
            if (welch) {
                double[] t = welchTTest(columns[0], columns[1]);
                pStat[v] = t[0];
                df[v] = t[1];
                parametricPs[v] = t[2];
                double[] u = mannWhitneyU(columns[0], columns[1], exact ? exactCdf : null);
                uStat[v] = u[0];
                rankPs[v] = u[1];
                // A single variable with ties makes the exact path unusable. Later variables then
                // take the normal approximation, and the pass below recomputes all of them, so
                // every variable in the family uses one method.
                if (u[2] == 0.0) {
                    exact = false;
                }
            } else {
                double[] a = oneWayAnova(columns, total);
                pStat[v] = a[0];
                df[v] = a[1];
                parametricPs[v] = a[2];
                effects[v] = a[3];
                double[] k = kruskalWallis(columns, total);
                uStat[v] = k[0];
                rankPs[v] = k[1];
            }
        }

        String effectLabel;
        if (welch) {
            effectLabel = logFoldChange
                    ? "log2 FC (" + classes.get(1) + " / " + classes.get(0) + ")"
                    : "Mean difference (" + classes.get(1) + " \u2212 " + classes.get(0) + ")";
            for (int v = 0; v < features; v++) {
                // log₂(mean B / mean A). For example, means of 2 and 8 give log₂ 4 = 2.
                effects[v] = logFoldChange
                        ? Math.log(means[v][1] / means[v][0]) / Math.log(2.0)
                        : means[v][1] - means[v][0];
            }
        } else {
            effectLabel = "\u03b7\u00b2 (between-class share of variance)";
        }

        // Exact p-values not available for every variable (large samples or
        // ties): redo the rank test for all variables with the normal
        // approximation that tolerates ties.
        if (welch && !exact) {
            for (int v = 0; v < features; v++) {
                rankPs[v] = mannWhitneyU(extractColumn(values, members[0], v),
                        extractColumn(values, members[1], v), null)[1];
            }
        }

        double[] adjusted = benjaminiHochberg(parametricPs);
        double[] adjustedRank = benjaminiHochberg(rankPs);
        List<FeatureStats> result = new ArrayList<>(features);
        for (int v = 0; v < features; v++) {
            // Missing or null names fall back to a 1-based label, for example "Feature 1" for
            // column 0.
            String name = names != null && v < names.length && names[v] != null
                    ? names[v] : "Feature " + (v + 1);
            // Each record receives its own copy of the size array.
            result.add(new FeatureStats(v, name, sizes.clone(), means[v], medians[v],
                    effects[v], pStat[v], df[v], parametricPs[v], adjusted[v],
                    uStat[v], rankPs[v], adjustedRank[v]));
        }
        // The last flag is true only when every variable received an exact Mann–Whitney p-value.
        return new FeatureTestResult(result, classes,
                welch ? "Welch t-test" : "One-way ANOVA",
                welch ? "Mann\u2013Whitney U" : "Kruskal\u2013Wallis",
                effectLabel, welch && exact);
    }

    private static int[][] indicesByClass(Dataset dataset, List<String> classes) {
        int groups = classes.size();
        String[] labels = dataset.getLabels();
        int[][] members = new int[groups][];
        for (int g = 0; g < groups; g++) {
            List<Integer> picked = new ArrayList<>();
            for (int i = 0; i < labels.length; i++) {
                if (classes.get(g).equals(labels[i])) {
                    picked.add(i);
                }
            }
            // At least two samples per class are required because the Welch variance divides by n
            // − 1 and the degrees of freedom divide by n_a − 1 and n_b − 1. The check also applies
            // to the pairwise path, so a single undersized class aborts the whole run.
            if (picked.size() < 2) {
                throw new IllegalArgumentException("Class '" + classes.get(g) + "' has "
                        + picked.size() + " sample(s); at least 2 are required.");
            }
            members[g] = picked.stream().mapToInt(Integer::intValue).toArray();
        }
        return members;
    }

    /**
     * Post-hoc pairwise comparisons — one Welch t-test and one Mann–Whitney U
     * test per variable for every pair of classes, with the Benjamini–Hochberg
     * adjustment across the whole family of tests. Returns an empty result for
     * fewer than three classes. The cancellation poll is checked once per
     * feature.
     *
     * @throws ComputationCancelledException when {@code cancelRequested}
     *                                       reports true while the
     *                                       pairwise tests run
     */
    public static PairwiseTestResult pairwiseTests(Dataset dataset, BooleanSupplier cancelRequested) {
        List<String> classes = dataset.distinctLabels();
        int groups = classes.size();
        if (groups < 3) {
            return new PairwiseTestResult(List.of(), classes, "", 0);
        }
        int[][] members = indicesByClass(dataset, classes);
        double[][] values = dataset.getValues();
        String[] names = dataset.getFeatureNames();
        int features = dataset.featureCount();
        // The number of unordered class pairs; for example, 4 classes give 6 pairs.
        int pairs = groups * (groups - 1) / 2;

        double[][] means = new double[features][groups];
        // The log fold change is used only when every class mean of every variable is positive, so
        // the effect label applies to the whole table.
        boolean logFoldChange = true;
        for (int v = 0; v < features; v++) {
            for (int g = 0; g < groups; g++) {
                means[v][g] = mean(extractColumn(values, members[g], v));
                if (means[v][g] <= 0.0) {
                    logFoldChange = false;
                }
            }
        }

        // exact null distributions per size pair, computed once and reused
        double[][][] exactCdf = new double[groups][groups][];
        for (int g1 = 0; g1 < groups; g1++) {
            for (int g2 = g1 + 1; g2 < groups; g2++) {
                if (members[g1].length + members[g2].length <= 50) {
                    exactCdf[g1][g2] = mannWhitneyCdf(members[g1].length, members[g2].length);
                }
            }
        }

        // One test for every variable and every class pair; BH is applied across all of them. Four
        // classes give 6 pairs, so 100 variables give 600 tests.
        int total = features * pairs;
        int[] variable = new int[total];
        int[] groupA = new int[total];
        int[] groupB = new int[total];
        double[] t = new double[total];
        double[] df = new double[total];
        double[] pValues = new double[total];
        double[] u = new double[total];
        double[] uPValues = new double[total];
        boolean[] exactP = new boolean[total];

        int k = 0;
        for (int v = 0; v < features; v++) {
            // Polled once per variable, before that variable's pairs are computed. Cancelling
            // throws, so no partial result is returned.
            if (cancelRequested.getAsBoolean()) {
                throw new ComputationCancelledException();
            }
            for (int g1 = 0; g1 < groups; g1++) {
                double[] a = extractColumn(values, members[g1], v);
                for (int g2 = g1 + 1; g2 < groups; g2++) {
                    double[] b = extractColumn(values, members[g2], v);
                    double[] w = welchTTest(a, b);
                    double[] mw = mannWhitneyU(a, b, exactCdf[g1][g2]);
                    variable[k] = v;
                    groupA[k] = g1;
                    groupB[k] = g2;
                    t[k] = w[0];
                    df[k] = w[1];
                    pValues[k] = w[2];
                    u[k] = mw[0];
                    uPValues[k] = mw[1];
                    // Exactness is recorded for each test rather than for the whole family,
                    // because some pairs may be exact and others not.
                    exactP[k] = mw[2] != 0.0;
                    k++;
                }
            }
        }
        double[] adjusted = benjaminiHochberg(pValues);
        double[] adjustedU = benjaminiHochberg(uPValues);

        List<PairwiseStats> result = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            int v = variable[i];
            double meanA = means[v][groupA[i]];
            double meanB = means[v][groupB[i]];
            double effect = logFoldChange ? Math.log(meanB / meanA) / Math.log(2.0) : meanB - meanA;
            String name = names != null && v < names.length && names[v] != null
                    ? names[v] : "Feature " + (v + 1);
            result.add(new PairwiseStats(v, name, groupA[i], groupB[i],
                    meanA, meanB, effect, t[i], df[i], pValues[i], adjusted[i],
                    u[i], uPValues[i], adjustedU[i], exactP[i]));
        }
        String effectLabel = logFoldChange
                ? "log2 FC (B / A)" : "Mean difference (B \u2212 A)";
        return new PairwiseTestResult(result, classes, effectLabel, pairs);
    }

    /**
     * Welch's t-test.
     *
     * @return {t, satterthwaite degrees of freedom, two-sided p-value}
     */
    static double[] welchTTest(double[] a, double[] b) {
        int na = a.length;
        int nb = b.length;
        double ma = mean(a);
        double mb = mean(b);
        double va = sampleVariance(a, ma) / na;
        double vb = sampleVariance(b, mb) / nb;
        double standardError = va + vb;
        // The negated comparison also sends a NaN standard error to the no-difference result.
        if (!(standardError > 0.0)) {
            // both classes constant: no evidence of a difference
            return new double[] {0.0, 0.0, 1.0};
        }
        // Positive t means the second class has the larger mean, matching the sign of the effect
        // column.
        double t = (mb - ma) / Math.sqrt(standardError);
        // Welch–Satterthwaite: (v_a + v_b)² / (v_a²/(n_a − 1) + v_b²/(n_b − 1)), where v_x is the
        // sample variance divided by the class size. A zero denominator yields 0 degrees of
        // freedom, which studentTPValue maps to p = 1.
        double denominator = va * va / (na - 1) + vb * vb / (nb - 1);
        double freedom = denominator > 0.0 ? standardError * standardError / denominator : 0.0;
        return new double[] {t, freedom, studentTPValue(t, freedom)};
    }

    /** Two-sided p = I_{v/(v+t²)}(v/2, 1/2), the Student-t tail as a regularized incomplete beta. */
    static double studentTPValue(double t, double degreesOfFreedom) {
        // t = 0, NaN t or non-positive degrees of freedom are reported as p = 1, that is, no
        // evidence of a difference.
        if (degreesOfFreedom <= 0.0 || t == 0.0 || Double.isNaN(t)) {
            return 1.0;
        }
        return StatDistributions.regularizedIncompleteBeta(
                degreesOfFreedom / (degreesOfFreedom + t * t),
                degreesOfFreedom / 2.0, 0.5);
    }

    /**
     * One-way ANOVA (between- vs. within-class mean squares).
     *
     * @return {F, between-class degrees of freedom, upper-tail p-value,
     *          η² (sum of squares between / total)}
     */
    static double[] oneWayAnova(double[][] groups, int total) {
        int k = groups.length;
        double grandSum = 0.0;
        for (double[] column : groups) {
            for (double value : column) {
                grandSum += value;
            }
        }
        double grandMean = grandSum / total;
        double between = 0.0;
        double within = 0.0;
        for (double[] column : groups) {
            double groupMean = mean(column);
            between += column.length * (groupMean - grandMean) * (groupMean - grandMean);
            for (double value : column) {
                within += (value - groupMean) * (value - groupMean);
            }
        }
        int dfBetween = k - 1;
        int dfWithin = total - k;
        double totalSS = between + within;
        double eta2 = totalSS > 0.0 ? between / totalSS : 0.0;
        // The negated test also catches a NaN within-class sum of squares.
        if (!(within > 0.0)) {
            // no spread within any class:
            // certain difference iff there is any between-class SS
            return new double[] {between > 0.0 ? Double.POSITIVE_INFINITY : 0.0,
                    dfBetween, between > 0.0 ? 0.0 : 1.0, eta2};
        }
        // F = (SS_between / (k − 1)) / (SS_within / (N − k)). For example, with 3 classes and 12
        // samples the degrees of freedom are 2 and 9.
        double f = (between / dfBetween) / (within / dfWithin);
        return new double[] {f, dfBetween,
                StatDistributions.fTestPValue(f, dfBetween, dfWithin), eta2};
    }

    /**
     * Mann–Whitney U test, two-sided. The p-value is exact when an exact null
     * distribution is given <u>and</u> no ties occur, otherwise a tie-corrected
     * normal approximation (continuity-corrected).
     *
     * @param exactCdf cumulative null distribution of U for the two sizes
     *                 ({@link #mannWhitneyCdf(int, int)}), or {@code null}
     * @return {U (of the first sample), p (two-sided), exactness flag (1 or 0)}
     */
    static double[] mannWhitneyU(double[] a, double[] b, double[] exactCdf) {
        int na = a.length;
        int nb = b.length;
        double[] combined = new double[na + nb];
        System.arraycopy(a, 0, combined, 0, na);
        System.arraycopy(b, 0, combined, na, nb);
        double[] ranks = rank(combined);
        double rankSumA = 0.0;
        for (int i = 0; i < na; i++) {
            rankSumA += ranks[i];
        }
        // Converts the rank sum to U. If the first sample holds ranks 1 and 2, the rank sum is 3
        // and U = 3 − 3 = 0.
        double u = rankSumA - na * (na + 1) / 2.0;
        double uComplement = (double) na * nb - u;
        double ties = tieCorrection(combined);
        if (exactCdf == null || ties > 0.0) {
            double total = na + nb;
            double mean = na * nb / 2.0;
            // Tie-corrected variance n_a·n_b/12 · (N + 1 − T / (N(N − 1))), where T is the Σ(t³ −
            // t) from tieCorrection.
            double variance = na * nb / 12.0 * (total + 1.0 - ties / (total * (total - 1.0)));
            if (!(variance > 0.0)) {
                // all data identical: no evidence of a difference
                return new double[] {u, 1.0, 0.0};
            }
            // Shifting the smaller U by +0.5 is the continuity correction, and z is at most about
            // zero. The two-sided p is 2Φ(z), clamped to 1.
            double z = (Math.min(u, uComplement) - mean + 0.5) / Math.sqrt(variance);
            return new double[] {u, Math.min(1.0, Math.max(0.0, 2.0 * normalCdf(z))), 0.0};
        }
        // This branch runs only when there are no ties, so both U values are whole numbers and
        // rounding only absorbs floating-point error in the rank sum. The smaller of U and its
        // complement is used, so the tail looked up is always the lower one. For sizes 2 and 2
        // with U = 0, p = 2 · 1/6 ≈ 0.33.
        int index = (int) Math.round(Math.min(u, uComplement));
        return new double[] {u, Math.min(1.0, 2.0 * exactCdf[index]), 1.0};
    }

    /**
     * Cumulative null distribution of the U statistic: {@code out[k]} is the
     * probability that U is at most {@code k} under no tie. Built with the
     * recurrence {@code f(n, m, k) = f(n − 1, m, k − m) + f(n, m − 1, k)}.
     */
    static double[] mannWhitneyCdf(int n, int m) {
        // Counts orderings by U with the recurrence, one array per (i, j) sub-problem of length
        // i·j + 1, so the work and memory grow with n·m per cell; callers build it only when n + m
        // ≤ 50. For n = m = 2 the counts are {1, 1, 2, 1, 1}, summing to C(4, 2) = 6, which gives
        // the CDF {1/6, 2/6, 4/6, 5/6, 1}.
        int maxU = n * m;
        double[][][] counts = new double[n + 1][m + 1][];
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= m; j++) {
                double[] distribution = new double[i * j + 1];
                if (i == 0 || j == 0) {
                    distribution[0] = 1.0;
                } else {
                    double[] first = counts[i - 1][j];
                    double[] second = counts[i][j - 1];
                    for (int k = 0; k <= i * j; k++) {
                        double ways = 0.0;
                        // The first table covers one sample fewer, so its length is (i − 1)·j + 1;
                        // both bounds checks stand for zero terms outside the table.
                        if (k - j >= 0 && k - j < first.length) {
                            ways += first[k - j];
                        }
                        if (k < second.length) {
                            ways += second[k];
                        }
                        distribution[k] = ways;
                    }
                }
                counts[i][j] = distribution;
            }
        }
        double[] distribution = counts[n][m];
        // The counts sum to C(n + m, n), and dividing by that turns them into probabilities.
        // Doubles are used because at the 50-sample cap the counts reach about 1.3·10¹⁴, beyond
        // the int range.
        double total = 0.0;
        for (int k = 0; k <= maxU; k++) {
            total += distribution[k];
        }
        double[] cdf = new double[maxU + 1];
        double running = 0.0;
        for (int k = 0; k <= maxU; k++) {
            running += distribution[k];
            cdf[k] = running / total;
        }
        return cdf;
    }

    /**
     * Kruskal–Wallis H test (rank-based ANOVA) with the tie correction,
     * referred to the χ² distribution with {@code k − 1} degrees of freedom.
     *
     * @return {H, p}
     */
    static double[] kruskalWallis(double[][] groups, int total) {
        int k = groups.length;
        double[] all = new double[total];
        int position = 0;
        for (double[] column : groups) {
            System.arraycopy(column, 0, all, position, column.length);
            position += column.length;
        }
        double[] ranks = rank(all);
        double scaled = 0.0;
        int offset = 0;
        for (double[] column : groups) {
            double rankSum = 0.0;
            for (int i = 0; i < column.length; i++) {
                rankSum += ranks[offset + i];
            }
            offset += column.length;
            scaled += rankSum * rankSum / column.length;
        }
        // This is H = 12 / (N(N + 1)) · Σ Rᵢ² / nᵢ − 3(N + 1). The caller's total must equal the
        // sum of the group lengths, or the ranks and the array size will not match.
        double h = 12.0 / (total * (total + 1.0)) * scaled - 3.0 * (total + 1.0);
        // The cast to double keeps N³ from overflowing int. When all values are equal, the tie
        // term equals N³ − N, so the correction is 0 and the guard below reports H = 0 and p = 1.
        double correction = 1.0 - tieCorrection(all) / (total * (double) total * total - total);
        if (!(correction > 0.0)) {
            return new double[] {0.0, 1.0};
        }
        h /= correction;
        double cdf = new ChiSquaredDistribution(k - 1).cumulativeProbability(h);
        return new double[] {h, Math.min(1.0, Math.max(0.0, 1.0 - cdf))};
    }

    /** 1-based ranks with ties receiving the average of their rank block. */
    static double[] rank(double[] data) {
        int n = data.length;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        java.util.Arrays.sort(order, (x, y) -> Double.compare(data[x], data[y]));
        double[] ranks = new double[n];
        int start = 0;
        while (start < n) {
            int end = start;
            // Exact equality groups tied values. NaN never equals itself, so each NaN forms its
            // own block, and Double.compare places NaNs last.
            while (end + 1 < n && data[order[end + 1]] == data[order[start]]) {
                end++;
            }
            // positions start..end (0-based) carry the tied ranks start+1..end+1
            double average = (start + 1 + end + 1) / 2.0;
            for (int i = start; i <= end; i++) {
                ranks[order[i]] = average;
            }
            start = end + 1;
        }
        return ranks;
    }

    /** Σ (tⱼ³ − tⱼ) over all tie blocks. */
    static double tieCorrection(double[] data) {
        double[] sorted = data.clone();
        java.util.Arrays.sort(sorted);
        double correction = 0.0;
        int start = 0;
        while (start < sorted.length) {
            int end = start;
            while (end + 1 < sorted.length && sorted[end + 1] == sorted[start]) {
                end++;
            }
            double size = end - start + 1;
            if (size > 1.0) {
                // A block of three equal values adds 27 − 3 = 24. Single values add nothing.
                correction += size * size * size - size;
            }
            start = end + 1;
        }
        return correction;
    }

    /**
     * Benjamini-Hochberg FDR
     * adjusted p-values (step-up, monotonized).
     */
    public static double[] benjaminiHochberg(double[] pValues) {
        int n = pValues.length;
        double[] adjusted = new double[n];
        // NaN p-values stay NaN and are excluded from the number of tests
        Integer[] order = new Integer[n];
        int testable = 0;
        for (int i = 0; i < n; i++) {
            order[i] = i;
            if (!Double.isNaN(pValues[i])) {
                testable++;
            }
        }
        // NaN is mapped to 2.0, above any valid p-value, so NaNs always land at the end of the
        // order.
        java.util.Arrays.sort(order, (x, y) -> Double.compare(
                Double.isNaN(pValues[x]) ? 2.0 : pValues[x],
                Double.isNaN(pValues[y]) ? 2.0 : pValues[y]));

        double[] stepUp = new double[n];
        for (int rank = 1; rank <= n; rank++) {
            double p = pValues[order[rank - 1]];
            // The factor is the count of non-NaN p-values, not the array length, so NaN entries do
            // not inflate the adjustment.
            stepUp[rank - 1] = Double.isNaN(p) ? Double.NaN : p * testable / rank;
        }
        // enforce monotonicity from the largest p-value down (then scatter;
        // NaNs sort last and are picked up at the end)
        for (int rank = testable - 2; rank >= 0; rank--) {
            stepUp[rank] = Math.min(stepUp[rank], stepUp[rank + 1]);
        }
        for (int rank = 0; rank < n; rank++) {
            double adjustedP = stepUp[rank];
            adjusted[order[rank]] = Double.isNaN(adjustedP)
                    ? Double.NaN : Math.max(0.0, Math.min(1.0, adjustedP));
        }
        return adjusted;
    }

    // ------------------------------------------------------------------
    // small utilities
    // ------------------------------------------------------------------

    /** The {@code column}-th value of every sample of a group. */
    private static double[] extractColumn(double[][] values, int[] samples, int column) {
        double[] out = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            out[i] = values[samples[i]][column];
        }
        return out;
    }

    static double mean(double[] values) {
        double sum = 0.0;
        for (double value : values) {
            sum += value;
        }
        return values.length == 0 ? Double.NaN : sum / values.length;
    }

    static double median(double[] values) {
        if (values.length == 0) {
            return Double.NaN;
        }
        double[] sorted = values.clone();
        java.util.Arrays.sort(sorted);
        int half = sorted.length;
        // For an even count this is the average of the two middle values; for example, {1, 3, 4,
        // 9} gives 3.5.
        return half % 2 == 1
                ? sorted[half / 2]
                : (sorted[half / 2 - 1] + sorted[half / 2]) / 2.0;
    }

    /** Bessel-corrected sample variance. */
    static double sampleVariance(double[] values, double mean) {
        // Fewer than two values have no Bessel-corrected spread, so the variance is reported as 0.
        if (values.length < 2) {
            return 0.0;
        }
        double sum = 0.0;
        for (double value : values) {
            sum += (value - mean) * (value - mean);
        }
        return sum / (values.length - 1);
    }

    /** Standard normal CDF via the complementary error function: Φ(z) = erfc(−z/√2)/2. */
    static double normalCdf(double z) {
        // erfc keeps precision far into the lower tail, where 1 − erf would lose it to
        // cancellation.
        return 0.5 * Erf.erfc(-z / Math.sqrt(2.0));
    }
}
