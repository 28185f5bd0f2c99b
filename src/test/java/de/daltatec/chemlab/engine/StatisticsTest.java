/*
 * Checks the statistics helpers against values worked out by hand. These cover Welch t and
 * Mann–Whitney U with their p-values, Benjamini–Hochberg adjustment, and one-way ANOVA with
 * pairwise tests and cancellation. They also cover volcano marking, Pearson and Spearman matrices,
 * and LOF and robust z outlier scores. Several tests share the ten-sample, two-class set from
 * twoGroups, whose marker feature yields round numbers for the t statistic and its degrees of
 * freedom.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Volcano analysis, hypothesis tests with FDR, correlation and outlier scores. */
class StatisticsTest {

    /** Feature 0 separates the classes (1..5 against 6..10); feature 1 (no ties) does not. */
    private static Dataset twoGroups() {
        // Class A takes 3.1, 4.7, 3.9, 4.2, 3.5 and B takes 4.0, 3.6, 4.4, 3.3, 4.1, so the two
        // ranges of the second feature overlap.
        double[] flat = {3.1, 4.7, 3.9, 4.2, 3.5, 4.0, 3.6, 4.4, 3.3, 4.1};
        double[][] x = new double[10][];
        // Marker values 1 to 10 follow the sample order, so all of A lies below all of B.
        for (int i = 0; i < 10; i++) x[i] = new double[] {i + 1, flat[i]};
        String[] labels = {"A", "A", "A", "A", "A", "B", "B", "B", "B", "B"};
        return new Dataset(x, new String[] {"marker", "flat"}, TestData.names("s", 10), labels);
    }

    @Test
    void welchAndMannWhitneyGiveTheTextbookValues() {
        HypothesisTests.FeatureTestResult result = HypothesisTests.compareClasses(twoGroups());
        HypothesisTests.FeatureStats marker = result.features().get(0);
        // Means 3 and 8, variances 2.5: t = (8 − 3) / 1 = 5 with 8 degrees of freedom.
        assertEquals(5.0, marker.tStatistic(), 1e-9);
        assertEquals(8.0, marker.degreesOfFreedom(), 1e-9);
        // 0.0010528 is the two-sided t-distribution tail at t = 5 with 8 degrees of freedom.
        assertEquals(0.0010528, marker.pValue(), 1e-6);
        // U = 0: the exact two-sided p-value is 2 / C(10, 5) = 2 / 252.
        assertEquals(0.0, marker.uStatistic(), 1e-12);
        assertEquals(2.0 / 252, marker.uPValue(), 1e-9);
        // The effect is log2 of B's mean over A's: log2(8/3) ≈ 1.415.
        assertEquals(Math.log(8.0 / 3) / Math.log(2), marker.effect(), 1e-12);
        assertEquals(1, result.countSignificant(true, true, 0.05));
        assertFalse(HypothesisTests.FeatureTestResult.isSignificant(result.features().get(1), true, false, 0.05));
    }

    @Test
    void aTiedFeatureSwitchesTheWholeFamilyToTheNormalApproximation() {
        Dataset clean = twoGroups();
        double[][] x = clean.getValues().clone();
        // The second feature becomes 0, 1, 0, 1, …, full of ties, while the marker column is
        // copied unchanged.
        for (int i = 0; i < x.length; i++) x[i] = new double[] {x[i][0], i % 2};
        Dataset tied = new Dataset(x, clean.getFeatureNames(), clean.getSampleNames(), clean.getLabels());
        HypothesisTests.FeatureTestResult result = HypothesisTests.compareClasses(tied);
        // exactMannWhitney is one flag for the whole result, so the ties in feature 1 also move
        // the tie-free marker to the approximation.
        assertFalse(result.exactMannWhitney());
        // |z| = (12.5 − 0.5) / √(25 · 11 / 12) with the continuity correction.
        double z = 12.0 / Math.sqrt(25.0 * 11 / 12);
        // The two-sided p-value is 2·(1 − Φ(z)), with z = 12/√22.92 ≈ 2.507.
        assertEquals(2 * (1 - new org.apache.commons.math3.distribution.NormalDistribution().cumulativeProbability(z)),
                result.features().get(0).uPValue(), 1e-9);
    }

    @Test
    void benjaminiHochbergStepsUpAndKeepsNaN() {
        // Sorted 0.01, 0.03, 0.04, 0.5 give 0.04, 0.06, 0.0533, 0.5 before the monotone pass.
        double[] q = HypothesisTests.benjaminiHochberg(new double[] {0.01, 0.04, 0.03, 0.5, Double.NaN});
        // NaN is left out of the count, so m = 4 and not 5. The monotone pass lowers 0.06 to
        // 0.0533, and each q returns to its input position.
        assertArrayEquals(new double[] {0.04, 0.16 / 3, 0.16 / 3, 0.5, Double.NaN}, q, 1e-12);
    }

    @Test
    void threeClassesRunAnovaAndPairwiseTests() {
        double[][] x = new double[9][];
        String[] labels = new String[9];
        for (int i = 0; i < 9; i++) {
            // Values 0, 1, 2 / 10, 11, 12 / 20, 21, 22 form classes c0, c1 and c2 of three samples
            // each.
            x[i] = new double[] {10 * (i / 3) + i % 3};
            labels[i] = "c" + (i / 3);
        }
        Dataset data = new Dataset(x, new String[] {"f"}, TestData.names("s", 9), labels);
        HypothesisTests.FeatureTestResult anova = HypothesisTests.compareClasses(data);
        assertEquals("One-way ANOVA", anova.testName());
        // Group means 1, 11, 21 with within-group variance 1: F = (2·300/2) / (6/6) = 300.
        assertEquals(300.0, anova.features().get(0).tStatistic(), 1e-9);
        // The between-group sum of squares, 600, is all but 6 of the total 606.
        assertTrue(anova.features().get(0).effect() > 0.99);
        // The supplier reports cancellation: false lets all three pairs run, while true makes the
        // call throw ComputationCancelledException.
        HypothesisTests.PairwiseTestResult pairs = HypothesisTests.pairwiseTests(data, () -> false);
        assertEquals(3, pairs.pairs().size());
        // Groups 10 apart with a within-group spread of 1 make each of the three pairs
        // significant.
        assertEquals(3, pairs.countSignificant(true, true, 0.05));
        assertThrows(ComputationCancelledException.class, () -> HypothesisTests.pairwiseTests(data, () -> true));
    }

    @Test
    void volcanoMarksOnlyTheChangedFeature() {
        VolcanoAnalysis.VolcanoResult result = VolcanoAnalysis.analyze(twoGroups(), "A", "B");
        VolcanoAnalysis.FeatureStats marker = result.features.get(0);
        // The fold change is log2 of B's mean over A's, the same value as the Welch effect above.
        assertEquals(Math.log(8.0 / 3) / Math.log(2), marker.foldChange, 1e-12);
        // The volcano p-value matches the Welch test's.
        assertEquals(0.0010528, marker.pValue, 1e-6);
        assertEquals(-Math.log10(marker.pValue), marker.negLog10P, 1e-12);
        // Worked: log2(8/3) ≈ 1.415 passes a fold-change cut of 1.0 but fails the cut of 2.0 used
        // below.
        VolcanoAnalysis.markSignificant(result, 0.05, 1.0, true);
        assertTrue(marker.significant);
        assertFalse(result.features.get(1).significant);
        // A stricter fold-change cut removes the marker too.
        VolcanoAnalysis.markSignificant(result, 0.05, 2.0, true);
        assertFalse(marker.significant);
    }

    @Test
    void pearsonAndSpearmanCorrelation() {
        // The columns are x, x² and 1, 2, 2, 3.
        double[][] data = {{1, 1, 1}, {2, 4, 2}, {3, 9, 2}, {4, 16, 3}};
        double[][] pearson = CorrelationMath.correlationMatrix(data, CorrelationMath.Kind.PEARSON);
        double[][] spearman = CorrelationMath.correlationMatrix(data, CorrelationMath.Kind.SPEARMAN);
        assertEquals(1.0, pearson[0][0], 1e-12);
        // x² rises with x but not linearly, so Pearson stays below 1.
        assertTrue(pearson[0][1] < 0.99);
        // A monotone curve has rank correlation 1; ties get average ranks (2.5, 2.5).
        assertEquals(1.0, spearman[0][1], 1e-12);
        // Worked: the centred ranks (−1.5, −0.5, 0.5, 1.5) and (−1.5, 0, 0, 1.5) give a cross sum
        // of 4.5 and squared sums of 5 and 4.5.
        assertEquals(4.5 / Math.sqrt(4.5 * 5), spearman[0][2], 1e-12);
        // An exact match shows the matrix is symmetric.
        assertEquals(spearman[2][0], spearman[0][2], 0);
    }

    @Test
    void outlierScoresSingleOutTheFarPoint() {
        double[][] data = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0.5, 0.5}, {10, 10}};
        // Five points of a unit square and its centre face one point at (10, 10), with 3
        // neighbours each.
        double[] lof = OutlierScoring.localOutlierFactor(data, 3);
        assertTrue(lof[5] > 3, "LOF " + lof[5]);
        for (int i = 0; i < 5; i++) assertTrue(lof[i] < 1.5, "LOF " + i + " = " + lof[i]);

        // Column 0 has median 3 and MAD 1, so 100 scores 0.6745 · 97.
        double[] z = OutlierScoring.robustZScores(new double[][] {{1}, {2}, {3}, {4}, {100}});
        assertEquals(0.6744897501960817 * 97, z[4], 1e-3);
        // Sample 1 lies 2 below the median yet scores +0.6745·2, so the scores are magnitudes.
        assertEquals(0.6744897501960817 * 2, z[0], 1e-3);
    }
}
