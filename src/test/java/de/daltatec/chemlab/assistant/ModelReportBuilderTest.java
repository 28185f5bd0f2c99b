/*
 * Fits a two-component PLS-DA model with four cross-validation folds on the sample dataset and on
 * a copy whose labels are shuffled, then turns each evaluated fit into a model report. The test
 * checks that the report tells real class structure from noise, both by traffic light and by
 * score. The report helper chains fit, evaluate and buildReport in that order, because the report
 * reads the evaluated fit.
 */
package de.daltatec.chemlab.assistant;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.ModelType;
import de.daltatec.chemlab.core.PlsFitResult;
import de.daltatec.chemlab.engine.PlsDaEngine;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PLS-DA model report's verdict on separable classes and on random labels. */
class ModelReportBuilderTest {

    /**
     * One options object drives fitting, evaluation and the report. NaN is passed as the fourth
     * report argument, and the split scheme is named stratkfold.
     */
    private static ModelReport report(Dataset data) {
        ModelOptions options = new ModelOptions().setModelType(ModelType.PLS_DA).setComponents(2).setCvFolds(4);
        PlsFitResult fit = PlsDaEngine.evaluate(PlsDaEngine.fit(data, options), data, options);
        return ModelReportBuilder.buildReport(fit, options, data, Double.NaN, "stratkfold");
    }

    @Test
    void separableClassesGradeBetterThanRandomLabels() {
        Dataset data = SampleData.createSampleDataset();
        ModelReport good = report(data);

        String[] labels = data.getLabels().clone();
        // Arrays.asList is backed by the cloned array, so the shuffle reorders it in place. Seed 5
        // makes the permutation repeatable, and only the labels move while each row keeps its
        // values and names.
        Collections.shuffle(Arrays.asList(labels), new Random(5));
        ModelReport poor = report(new Dataset(data.getValues(), data.getFeatureNames(), data.getSampleNames(), labels));

        assertNotEquals(TrafficLight.RED, good.overallLight, good.headline);
        assertEquals(TrafficLight.RED, poor.overallLight, poor.headline);
        // A margin of more than 20 points between the scores is required, not just any gap.
        assertTrue(good.score > poor.score + 20, good.score + " vs " + poor.score);
    }
}
