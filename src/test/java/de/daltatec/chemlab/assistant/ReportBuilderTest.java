/*
 * Profiles the sample dataset as a classification table, builds a quality report from that profile
 * and expects a green light. It then damages a copy of the values and expects a red light with at
 * least one note. The profile is the only input the report gets, so the flaws reach it through
 * DatasetProfiler.
 */
package de.daltatec.chemlab.assistant;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.DatasetProfiler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The data-quality report's verdict on a clean and on a flawed table. */
class ReportBuilderTest {

    @Test
    void cleanTableIsGreenAndAFlawedOneRed() {
        Dataset clean = SampleData.createSampleDataset();
        QualityReport good = ReportBuilder.buildReport(DatasetProfiler.profile(clean, AnalysisType.CLASSIFICATION));
        assertEquals(TrafficLight.GREEN, good.overallLight, good.summary);

        // A fifth of all cells missing, one column constant and the first row repeated.
        double[][] x = clean.getValues().clone();
        for (int i = 0; i < x.length; i++) {
            x[i] = x[i].clone();
            // Starting at i % 5 and stepping by 5 blanks every fifth cell, with an offset that
            // shifts by row. For example, row 0 loses columns 0, 5 and 10, and row 1 loses columns
            // 1, 6 and 11.
            for (int j = i % 5; j < x[i].length; j += 5) x[i][j] = Double.NaN;
            x[i][1] = 1.0;
        }
        // The copy is made after the loop, so row 1 matches row 0 exactly, including row 0's
        // missing cells.
        x[1] = x[0].clone();
        Dataset flawed = new Dataset(x, clean.getFeatureNames(), clean.getSampleNames(), clean.getLabels());
        QualityReport poor = ReportBuilder.buildReport(DatasetProfiler.profile(flawed, AnalysisType.CLASSIFICATION));
        assertEquals(TrafficLight.RED, poor.overallLight, poor.summary);
        assertFalse(poor.notes.isEmpty());
    }
}
