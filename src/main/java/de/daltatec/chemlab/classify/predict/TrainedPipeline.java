package de.daltatec.chemlab.classify.predict;

import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ResultRecord;
import de.daltatec.chemlab.preprocessing.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A classification pipeline ready for prediction: the fitted preprocessing
 * transformers plus the classifier model. Prediction needs no trainer, only
 * {@link ClassifierModel#predictProba}.
 *
 * <p>Per-sample results carry a novelty score and an in-domain flag. Samples
 * with non-finite values after preprocessing are still predicted, but counted
 * and reported in a warning.
 */
public final class TrainedPipeline {

    private final String[] featureNames;
    private final List<Transformer> transformers;
    private final String unknownLabel;
    private final ClassifierModel model;

    /** @param transformers fitted (frozen) preprocessing steps, in order; null or empty for none. */
    public TrainedPipeline(String[] featureNames, List<Transformer> transformers,
                           String unknownLabel, ClassifierModel model) {
        // The names are copied here and again in the getter, so neither the caller's array nor a
        // returned one can change the pipeline's feature order.
        this.featureNames = featureNames.clone();
        // The transformers are stored as an immutable copy. List.copyOf throws on null elements,
        // so every stored step is non-null.
        this.transformers = transformers == null ? List.of() : List.copyOf(transformers);
        this.unknownLabel = unknownLabel;
        this.model = model;
    }

    public String[] getFeatureNames() { return featureNames.clone(); }
    public List<Transformer> getTransformers() { return transformers; }
    public String getUnknownLabel() { return unknownLabel; }
    public ClassifierModel getModel() { return model; }

    /**
     * Run the preprocessing chain on the input and predict per sample.
     * The dataset's feature columns are used as-is (align them first with
     * {@link FeatureAligner}); the result's steps describe the applied chain.
     */
    public PredictionResult predict(Dataset dataset) {
        List<String> steps = new ArrayList<>();
        Dataset current = dataset;
        // Each transformer receives the previous one's output, so the list order is the order of
        // the preprocessing steps.
        for (Transformer transformer : transformers) {
            current = transformer.apply(current);
            steps.add(transformer.describe());
        }

        List<String> warnings = new ArrayList<>();
        double limit = model.noveltyLimit();
        List<String> classNames = model.classNames();
        double[][] values = current.getValues();
        String[] sampleNames = current.getSampleNames();
        List<ResultRecord> predictions = new ArrayList<>(values.length);
        int rejected = 0;
        for (int row = 0; row < values.length; row++) {
            double[] features = values[row];
            if (!allFinite(features)) {
                // counted for the warning below; the sample is still predicted
                rejected++;
            }
            double[] probabilities = model.predictProba(features);
            int winner = ClassifierModel.argmax(probabilities);
            // If the model returns no probabilities, the score is NaN instead of indexing an empty
            // array.
            double score = probabilities.length == 0 ? Double.NaN : probabilities[winner];
            double distance = model.noveltyScore(features);
            boolean inDomain = distance <= limit; // NaN distance → false
            // This falls back to a 1-based name when the model has no name for the index, e.g.
            // winner 0 gives "Class 1".
            String label = classNames != null && winner < classNames.size()
                    ? classNames.get(winner) : "Class " + (winner + 1);
            // A missing or null sample name becomes a 1-based placeholder, e.g. row 2 gives
            // "Unknown 3".
            String sampleName = sampleNames != null && row < sampleNames.length && sampleNames[row] != null
                    ? sampleNames[row] : "Unknown " + (row + 1);
            predictions.add(new ResultRecord(label, sampleName, probabilities, score,
                    distance, Double.NaN, inDomain));
        }
        if (rejected > 0) {
            // The warning is added only when at least one row had a non-finite value. The wording
            // switches between singular and plural on the count.
            warnings.add(rejected + (rejected == 1 ? " sample contains" : " samples contain")
                    + " non-finite values after preprocessing — those predictions may be unreliable.");
        }
        return new PredictionResult(predictions, steps, warnings);
    }

    private static boolean allFinite(double[] row) {
        for (double v : row) {
            if (!Double.isFinite(v)) return false;
        }
        return true;
    }
}
