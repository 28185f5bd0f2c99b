/*
 * Cross-validates an LDA classifier on the sample dataset and on a label-shuffled copy, then
 * grades each result with ModelQualityEvaluator. The real labels must earn green and the shuffled
 * ones red, with a lower score. The assess helper gives the evaluator the cross-validation result
 * together with the sample and class counts of the same dataset.
 */
package de.daltatec.chemlab.classify.eval;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.assistant.TrafficLight;
import de.daltatec.chemlab.classify.methods.LdaFactory;
import de.daltatec.chemlab.core.Dataset;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import app.pca.SplitConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The classification model report's verdict on a separable and on a random-label table. */
class ModelQualityEvaluatorTest {

    private static ModelReport assess(Dataset data) {
        // The empty map passes no parameter overrides to LDA, the split is stratified with four
        // folds, and null is passed as the last crossValidate argument.
        ClassificationResult result = ClassificationEvaluator.crossValidate(LdaFactory.create(), Map.of(), data,
                new SplitConfig("stratkfold", 4, 0.2, true, 1, 1, 42), null);
        return ModelQualityEvaluator.assess(result, data.sampleCount(), data.classCount(), "stratkfold");
    }

    @Test
    void separableClassesGradeWellAndRandomLabelsPoorly() {
        Dataset data = SampleData.createSampleDataset();
        ModelReport good = assess(data);
        assertEquals(TrafficLight.GREEN, good.overallLight, good.headline);

        String[] labels = data.getLabels().clone();
        // Only the labels are permuted, with the fixed seed 5, so the feature values and sample
        // names keep their rows.
        Collections.shuffle(Arrays.asList(labels), new Random(5));
        ModelReport poor = assess(new Dataset(data.getValues(), data.getFeatureNames(), data.getSampleNames(), labels));
        assertEquals(TrafficLight.RED, poor.overallLight, poor.headline);
        // Here any drop in score is enough; no margin is required.
        assertTrue(poor.score < good.score);
    }
}
