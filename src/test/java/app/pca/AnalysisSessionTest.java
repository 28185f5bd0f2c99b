package app.pca;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.Dataset;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class AnalysisSessionTest {

    @Test
    void runAnalysisKeepsTheUnknownSamplesApartFromTheBaseDataset() {
        Dataset sample = SampleData.createSampleDataset();
        String[] labels = sample.getLabels().clone();
        labels[0] = "unknown ";
        labels[30] = "Unknown";
        Dataset loaded = new Dataset(sample.getValues(), sample.getFeatureNames(), sample.getSampleNames(), labels);

        AnalysisSession session = new AnalysisSession();
        session.setWorkingDataset(loaded);
        session.setSelectedDataset(loaded);
        Dataset known = session.runAnalysis("Unknown");

        assertEquals(70, known.sampleCount());
        assertSame(known, session.getBaseDataset());
        assertSame(known, session.getActiveDataset(), "a preprocessed dataset of the old data is dropped");
        assertEquals(2, session.getUnknownDataset().sampleCount());
        assertNull(session.getUnknownDataset().getLabels());
        assertSame(loaded, session.getWorkingDataset());

        Dataset processed = known.subsetColumns(new int[] {0, 1});
        session.setSelectedDataset(processed);
        assertSame(processed, session.getActiveDataset());
    }
}
