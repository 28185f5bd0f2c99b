/*
 * Profiles three small tables with DatasetProfiler and reads the counts and fractions in the
 * returned ValidationResult. A clean two-class table must show no findings, and a hand-built table
 * must report each planted flaw with the expected numbers. A regression profile must read numeric
 * text targets as numbers and stop treating the target as numeric once one target is text.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ValidationResult;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The data profile of a clean and of a flawed table, read under the names the report uses. */
class DatasetProfilerTest {

    @Test
    void aCleanTableHasNoFindings() {
        // Ten rows per class with five features, matching the counts asserted below.
        ValidationResult r = DatasetProfiler.profile(TestData.twoClasses(10, 5, 2.0, 1));
        assertEquals(20, r.rowCount);
        assertEquals(5, r.columnCount);
        assertEquals(0, r.missingCells);
        assertEquals(0.0, r.missingFraction);
        assertEquals(0, r.duplicateRows);
        assertEquals(0, r.constantFeatures);
        assertEquals(0, r.outlierCount);
        assertEquals(Map.of("A", 10, "B", 10), r.labelCounts);
        // Both classes have the same size, so the balance is 1.0.
        assertEquals(1.0, r.classBalance);
        assertEquals(10, r.smallestClass);
    }

    @Test
    void aFlawedTableReportsEachFlaw() {
        Random random = new Random(2);
        // 12 rows of 4 features make 48 cells, which is the denominator of missingFraction.
        double[][] x = new double[12][4];
        for (double[] row : x) {
            for (int j = 0; j < 3; j++) row[j] = random.nextGaussian();
            row[3] = 7.0;                        // a constant feature
        }
        // Rows 0 and 1 get no NaN later, so they stay equal.
        x[1] = x[0].clone();                     // a duplicate row
        x[2][0] = Double.NaN;                    // two missing cells
        x[3][1] = Double.NaN;
        // Column 3 keeps its value 7, so the constant feature stays constant.
        x[4] = new double[] {90, 90, 90, 7};     // an outlier row, extreme in every varying feature
        String[] labels = new String[12];
        // Rows 0 to 9 are major and rows 10 and 11 are minor.
        for (int i = 0; i < 12; i++) labels[i] = i < 10 ? "major" : "minor";
        ValidationResult r = DatasetProfiler.profile(new Dataset(x, TestData.names("f", 4), TestData.names("s", 12), labels));

        assertEquals(2, r.missingCells);
        assertEquals(2.0 / 48, r.missingFraction, 1e-12);
        assertEquals(1, r.duplicateRows);
        assertEquals(1, r.constantFeatures);
        // One constant column out of four gives 0.25.
        assertEquals(0.25, r.constantFraction, 1e-12);
        assertEquals(1, r.outlierCount);
        assertEquals(1.0 / 12, r.outlierFraction, 1e-12);
        assertEquals(2, r.smallestClass);
        // 0.2 matches the smallest class over the largest, 2 / 10.
        assertEquals(0.2, r.classBalance, 1e-12);
    }

    @Test
    void aRegressionTargetIsSummarisedAsNumbers() {
        // Two classes of three rows give the six samples that are relabelled with numeric text.
        Dataset base = TestData.twoClasses(3, 2, 0, 4);
        String[] targets = {"1.5", "2", "2.0", "7", "3", "4"};
        // The second profile reuses this Dataset after targets[5] changes, so the test relies on
        // the Dataset reading that same array.
        Dataset numeric = new Dataset(base.getValues(), base.getFeatureNames(), base.getSampleNames(), targets);
        ValidationResult r = DatasetProfiler.profile(numeric, AnalysisType.REGRESSION);
        assertTrue(r.numericTarget);
        // "2" and "2.0" are one value.
        assertEquals(5, r.distinctTargets);
        assertEquals(1.5, r.targetMin);
        assertEquals(7.0, r.targetMax);
        // A regression profile fills no class counts.
        assertTrue(r.labelCounts.isEmpty());

        targets[5] = "high";
        ValidationResult text = DatasetProfiler.profile(numeric, AnalysisType.REGRESSION);
        assertFalse(text.numericTarget);
        assertTrue(Double.isNaN(text.targetMin));
    }
}
