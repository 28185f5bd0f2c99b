/*
 * Builds an LDA learning curve with four points on the sample dataset. The subsample sizes must
 * grow from a stratified 30 % share up to the whole table, every validation balanced accuracy must
 * exceed 0.8, and no training score may fall below its validation score.
 */
package de.daltatec.chemlab.classify.tune;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.methods.LdaFactory;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import org.junit.jupiter.api.Test;

import java.util.Map;

import app.pca.SplitConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LearningCurveTest {

    @Test
    void curveGrowsStratifiedSubsamplesToTheWholeTable() {
        Dataset data = SampleData.createSampleDataset();
        // After the split come four curve points and the seed 7.
        LearningCurve.CurveResult curve = LearningCurve.learningCurve(LdaFactory.create(), Map.of(), data,
                new SplitConfig("stratkfold", 3, 0.2, true, 1, 1, 42), 4, 7L, CancellableProgress.NONE);
        int[] counts = curve.sampleCounts();
        // 30 % of each class of 24 is 7 samples.
        assertEquals(21, counts[0]);
        assertEquals(data.sampleCount(), counts[3]);
        for (int i = 0; i < 4; i++) {
            assertTrue(curve.validationScores()[i] > 0.8, "balanced accuracy at point " + i);
            // The 1e-9 slack lets a training score that equals its validation score pass despite
            // rounding.
            assertTrue(curve.trainingScores()[i] >= curve.validationScores()[i] - 1e-9);
        }
    }
}
