/*
 * Trains the PLS-DA and OPLS-DA methods on the sample dataset and checks which model types their
 * trainers return. With a VIP threshold of 1.0, OPLS-DA must refit on a feature subset that drops
 * some features but keeps the first twelve channels. The subset model must still predict from
 * full-width rows and classify every training sample correctly.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlsDaMethodsTest {

    @Test
    void vipThresholdRefitsOnTheInformativeFeaturesAndStillTakesFullRows() throws Exception {
        Dataset data = SampleData.createSampleDataset();
        // With no parameters the trainer returns the PLS-DA model itself, not a subset wrapper.
        ClassifierModel plain = PlsDaMethods.plsDa().getTrainer().train(data, Map.of(), CancellableProgress.NONE);
        assertInstanceOf(PlsDaClassifierModel.class, plain);

        ClassifierModel model = PlsDaMethods.oplsDa().getTrainer()
                .train(data, Map.of("vipThreshold", 1.0), CancellableProgress.NONE);
        FeatureSubsetModel subset = assertInstanceOf(FeatureSubsetModel.class, model);
        // The binarySearch checks below rely on this array being sorted in ascending order.
        int[] kept = subset.selectedFeatures();
        // Keeping strictly fewer features than the table has means the VIP threshold dropped at
        // least one.
        assertTrue(kept.length < data.featureCount());
        // The class-raised channels 0–11 carry the separation, so VIP keeps them.
        for (int j = 0; j < 12; j++) assertTrue(Arrays.binarySearch(kept, j) >= 0, "channel " + j);

        int correct = 0;
        for (int i = 0; i < data.sampleCount(); i++) {
            // predict returns an index into classNames. It is handed the full row, so the wrapper
            // must select its own feature subset.
            if (model.classNames().get(model.predict(data.getValues()[i])).equals(data.getLabels()[i])) correct++;
        }
        assertEquals(data.sampleCount(), correct);
    }
}
