/*
 * Checks that PredictionPipeline runs its transformers in list order before the model, takes
 * intervals from the model or from a fixed width, marks samples whose novelty is over the model's
 * limit, and warns about non-finite inputs. Both tests feed the same three one-feature samples
 * through an inline model and element-wise transformers, so each expected number can be traced by
 * hand.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.preprocessing.Transformer;
import de.daltatec.chemlab.regress.RegressorModel;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

class PredictionPipelineTest {

    /**
     * Three samples of one feature and no labels; the NaN stays NaN through any element-wise
     * transformer, which drives the warning and the domain check.
     */
    private static final Dataset UNKNOWNS = new Dataset(
            new double[][]{{0.5}, {1.0}, {Double.NaN}},
            new String[]{"x"}, new String[]{"a", "b", "c"}, null);

    @Test
    void transformersRunInOrderAndTheIntervalFallsBackToTheTrainingRmse() {
        // (x + 1) · 2, not x · 2 + 1: the order of the chain decides the value.
        PredictionPipeline pipeline = new PredictionPipeline(new String[]{"x"},
                List.of(map("plus one", v -> v + 1), map("times two", v -> v * 2)), "plus one → times two",
                model(false, 3.5), 0.5);

        // After the chain, 0.5 becomes (0.5 + 1) · 2 = 3 and 1.0 becomes 4; the model returns the
        // feature, so these are the predictions.
        PredictionResult result = pipeline.predict(UNKNOWNS, 0.95);

        assertEquals(3, result.rows().size());
        PredictionRow a = result.rows().get(0);
        PredictionRow b = result.rows().get(1);
        assertEquals("a", a.sampleName());
        assertEquals(3.0, a.predicted(), 1e-12);
        assertEquals(4.0, b.predicted(), 1e-12);
        // This model offers no interval, so the pipeline uses its last constructor argument, 0.5,
        // times the two-sided 95 % normal quantile 1.959964: 3 ± 0.98.
        assertEquals(3.0 - 1.959964 * 0.5, a.lower(), 1e-5);
        assertEquals(3.0 + 1.959964 * 0.5, a.upper(), 1e-5);
        assertTrue(a.inDomain(), "novelty 3 is within the limit 3.5");
        assertFalse(b.inDomain(), "novelty 4 is beyond the limit 3.5");
        assertFalse(result.rows().get(2).inDomain(), "a NaN novelty is outside the domain");
        // Only the NaN sample is non-finite after preprocessing, hence "1 sample"; the text must
        // match exactly.
        assertEquals(List.of("1 sample contains non-finite values after preprocessing — those "
                + "predictions may be unreliable."), result.warnings());
    }

    @Test
    void aModelWithItsOwnIntervalIsAskedForIt() {
        // No transformers, an unbounded novelty limit and a fallback width of 100, which would put
        // the bounds far from 0 and 1.9 if the pipeline used it.
        PredictionPipeline pipeline = new PredictionPipeline(new String[]{"x"}, null, null,
                model(true, Double.POSITIVE_INFINITY), 100.0);

        PredictionRow row = pipeline.predict(UNKNOWNS, 0.9).rows().get(1);

        // Sample b passes through unchanged, and the model's interval [x − 1, x + confidence]
        // gives [0, 1.9], which shows the 0.9 reaches the model.
        assertEquals(1.0, row.predicted(), 1e-12);
        assertEquals(0.0, row.lower(), 1e-12);
        assertEquals(1.0 + 0.9, row.upper(), 1e-12);
    }

    /** Predicts the first feature; its novelty is the feature itself; its own interval is asymmetric. */
    private static RegressorModel model(boolean ownInterval, double noveltyLimit) {
        // Prediction, novelty and interval read only features[0], so every expected value follows
        // from the transformed input.
        return new RegressorModel() {
            @Override
            public int featureCount() {
                return 1;
            }

            @Override
            public double predict(double[] features) {
                return features[0];
            }

            @Override
            public double noveltyScore(double[] features) {
                return features[0];
            }

            @Override
            public double noveltyLimit() {
                return noveltyLimit;
            }

            @Override
            public boolean providesInterval() {
                return ownInterval;
            }

            @Override
            public double[] predictionInterval(double[] features, double confidence) {
                return new double[]{features[0] - 1, features[0] + confidence};
            }
        };
    }

    /**
     * fit only applies the mapping and keeps no state; feature names, sample names and labels
     * carry over unchanged.
     */
    private static Transformer map(String name, DoubleUnaryOperator f) {
        return new Transformer() {
            @Override
            public Dataset fit(Dataset dataset) {
                return apply(dataset);
            }

            @Override
            public Dataset apply(Dataset dataset) {
                double[][] values = dataset.getValues();
                double[][] out = new double[values.length][];
                for (int i = 0; i < values.length; i++) {
                    out[i] = java.util.Arrays.stream(values[i]).map(f).toArray();
                }
                return new Dataset(out, dataset.getFeatureNames(), dataset.getSampleNames(), dataset.getLabels());
            }

            @Override
            public String describe() {
                return name;
            }
        };
    }
}
