/*
 * Builds preprocessing pipelines from catalog method specs through PipelineStep, fits them on
 * small hand-made or seeded random datasets, and checks the results against values worked out by
 * hand. The first test chains a TIC normalisation and autoscaling, then checks that fit, apply and
 * describe agree. The second checks that step parameters start at the spec defaults, can be reset
 * to them, and stay separate in copies. The third builds every catalog method, fits it, sends it
 * through Java serialization, and checks that the restored transformer gives the same output.
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Scaling;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A pipeline built from catalog steps: fit on training data, apply to new samples, describe. */
class PreprocessingPipelineTest {

    /**
     * Absolute tolerance for comparing doubles; the expected values are exact arithmetic, so only
     * rounding error has to fit inside it.
     */
    private static final double EPS = 1e-9;

    @Test
    void catalogStepsFitOnTrainingDataAndReplayOnNewSamples() {
        PipelineStep tic = new PipelineStep(PreprocessingCatalog.findById("tic").orElseThrow());
        tic.setParameter("target", "Mean total");
        // The pipeline applies its transformers in argument order, so samples are rescaled to a
        // common total before autoscaling sees them.
        PipelineStep autoscale = new PipelineStep(PreprocessingCatalog.findById("autoscale").orElseThrow());
        PreprocessingPipeline pipeline = new PreprocessingPipeline(tic.buildTransformer(), autoscale.buildTransformer());

        // Totals 4 and 8 give a common total of 6: rows become (1.5, 4.5) and (3, 3); per-feature
        // means 2.25 and 3.75, standard deviations 0.75·√2.
        Dataset training = PreprocessingMethodsTest.rows(new double[] {1, 3}, new double[] {4, 4});
        // Both columns deviate by ±0.75 from their means, so the variance with an n − 1
        // denominator is (0.5625 + 0.5625) / 1 = 1.125, whose root is 0.75·√2.
        double sd = 0.75 * Math.sqrt(2);
        // Row (1.5, 4.5) minus means (2.25, 3.75) gives (−0.75, 0.75), and each is divided by sd.
        assertArrayEquals(new double[] {-0.75 / sd, 0.75 / sd}, pipeline.fit(training).getValues()[0], EPS);

        // A new sample is rescaled to the training total and scaled with the training statistics.
        double[] projected = pipeline.apply(PreprocessingMethodsTest.rows(new double[] {2, 1})).getValues()[0];
        // The sample (2, 1) has total 3 and is scaled by 6 / 3 to (4, 2). The training means and
        // sd are reused, not refitted on this single row.
        assertArrayEquals(new double[] {(4 - 2.25) / sd, (2 - 3.75) / sd}, projected, EPS);

        // The pipeline description joins each transformer's describe() with " -> " after the
        // "Preprocessing: " prefix.
        assertEquals("Preprocessing: Total Area (TIC) Normalization (to the mean total) -> "
                + new ColumnScaling(Scaling.UNIT_VARIANCE).describe(), pipeline.describe());
        assertEquals(Scaling.UNIT_VARIANCE, autoscale.buildScaling());
        assertTrue(autoscale.isScaling());
    }

    @Test
    void stepParametersStartAtTheDefaultsAndResetToThem() {
        MethodSpec savgol = PreprocessingCatalog.findById("savgol").orElseThrow();
        PipelineStep step = new PipelineStep(savgol);
        step.setParameter("window", 11);
        // Setting a name the spec does not declare is ignored rather than stored, so reading it
        // back gives null.
        step.setParameter("unknown", 3);
        assertEquals(11, step.getParameter("window"));
        assertEquals(null, step.getParameter("unknown"));
        // A fresh step on the same spec starts from the catalog default of 7.
        assertEquals(7, new PipelineStep(savgol).getParameter("window"));
        step.resetParameters();
        assertEquals(7, step.getParameter("window"));
        // The copy has its own parameter map: changing the copy's window leaves the original at 7.
        PipelineStep copy = step.copy();
        copy.setParameter("window", 9);
        assertEquals(7, step.getParameter("window"));
    }

    @Test
    void everyCatalogMethodBuildsRunsAndSurvivesSerialization() throws Exception {
        // The fixed seed makes the random matrices, and so every method's output, the same on each
        // run.
        Random random = new Random(7);
        double[][] train = new double[8][12];
        double[][] test = new double[3][12];
        for (double[][] m : new double[][][] {train, test}) {
            for (double[] row : m) {
                // Every entry lies between 1 and 11, so no method gets a zero or negative input.
                for (int j = 0; j < row.length; j++) row[j] = 1 + 10 * random.nextDouble();
            }
        }
        // Two classes of four samples give the catalog methods that read labels something to fit
        // on.
        String[] labels = {"a", "a", "a", "a", "b", "b", "b", "b"};
        Dataset unlabelled = PreprocessingMethodsTest.rows(train);
        Dataset training = new Dataset(train, unlabelled.getFeatureNames(), unlabelled.getSampleNames(), labels);
        Dataset unseen = PreprocessingMethodsTest.rows(test);
        // The catalog size is pinned, so adding or removing a method must also update this count.
        assertEquals(36, PreprocessingCatalog.getAllMethods().size());
        for (MethodSpec spec : PreprocessingCatalog.getAllMethods()) {
            Transformer transformer = new PipelineStep(spec).buildTransformer();
            transformer.fit(training);
            // The reference output comes from the original fitted transformer before it is
            // serialized.
            double[][] expected = transformer.apply(unseen).getValues();

            // Saved models keep their fitted transformers by Java serialization.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(transformer);
            }
            Transformer restored;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                restored = (Transformer) in.readObject();
            }
            // The restored object must reproduce each row of the original's output for the same
            // unseen samples.
            double[][] actual = restored.apply(unseen).getValues();
            for (int i = 0; i < expected.length; i++) {
                assertArrayEquals(expected[i], actual[i], EPS, spec.getName());
            }
            // The method name is passed as the failure message, so a failing assertion names the
            // method.
            assertFalse(transformer.describe().isBlank(), spec.getName());
        }
        // The scaling methods without a Scaling constant still count as scalings.
        assertTrue(PreprocessingCatalog.findById("robust").orElseThrow().isScaling());
        // Fewer methods are applicable than exist in the catalog, so the applicable list filters
        // the full one.
        assertNotEquals(PreprocessingCatalog.getAllMethods().size(), PreprocessingCatalog.getApplicableMethods().size());
    }
}
