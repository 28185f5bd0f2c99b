package app;

import app.pca.StatDistributions;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.preprocessing.Transformer;
import de.daltatec.chemlab.regress.RegressorModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A regression pipeline ready for prediction: the fitted preprocessing transformers in order,
 * then the regression model. Each predicted sample gets an interval and a novelty flag.
 *
 * @param featureNames   the training features, in the order the model expects them
 * @param transformers   fitted preprocessing steps, in order; null or empty for none
 * @param preprocessing  description of the preprocessing, for display
 * @param model          the trained model
 * @param trainingRmse   the model's RMSE; it sizes the interval of models without their own
 */
public record PredictionPipeline(String[] featureNames, List<Transformer> transformers,
                                 String preprocessing, RegressorModel model, double trainingRmse)
        implements RunExtra {

    public PredictionPipeline {
        // Copied so that later changes to the caller's array or list do not reach the pipeline.
        featureNames = featureNames.clone();
        transformers = transformers == null ? List.of() : List.copyOf(transformers);
    }

    @Override
    public String[] featureNames() {
        return featureNames.clone();
    }

    /**
     * Re-applies the preprocessing to {@code dataset} (whose columns are already aligned to
     * {@link #featureNames()}) and predicts each sample with an interval at {@code confidence}
     * (e.g. 0.95). Models without their own interval get ŷ ± z·RMSE, z the normal quantile.
     */
    public PredictionResult predict(Dataset dataset, double confidence) {
        Dataset current = dataset;
        for (Transformer transformer : transformers) {
            current = transformer.apply(current);
        }
        double z = StatDistributions.normalQuantile((1 + confidence) / 2);
        double limit = model.noveltyLimit();
        double[][] values = current.getValues();
        String[] sampleNames = current.getSampleNames();
        List<PredictionRow> rows = new ArrayList<>(values.length);
        int nonFinite = 0;
        for (int row = 0; row < values.length; row++) {
            double[] features = values[row];
            if (!allFinite(features)) {
                // Still predicted; counted for the warning below.
                nonFinite++;
            }
            double predicted = model.predict(features);
            double[] interval = model.providesInterval()
                    ? model.predictionInterval(features, confidence) : null;
            double lower;
            double upper;
            if (interval != null && interval.length >= 2) {
                lower = interval[0];
                upper = interval[1];
            } else {
                lower = predicted - z * trainingRmse;
                upper = predicted + z * trainingRmse;
            }
            double novelty = model.noveltyScore(features);
            String name = sampleNames != null && row < sampleNames.length && sampleNames[row] != null
                    ? sampleNames[row] : "Unknown " + (row + 1);
            // A NaN novelty compares false, so such a sample counts as outside the domain.
            rows.add(new PredictionRow(name, predicted, lower, upper, novelty, novelty <= limit));
        }
        List<String> warnings = new ArrayList<>();
        if (nonFinite > 0) {
            warnings.add(nonFinite + (nonFinite == 1 ? " sample contains" : " samples contain")
                    + " non-finite values after preprocessing — those predictions may be unreliable.");
        }
        return new PredictionResult(rows, warnings);
    }

    private static boolean allFinite(double[] row) {
        for (double v : row) {
            if (!Double.isFinite(v)) {
                return false;
            }
        }
        return true;
    }
}
