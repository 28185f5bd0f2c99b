package de.daltatec.chemlab.classify.predict;

import de.daltatec.chemlab.core.ResultRecord;

import java.util.List;

/**
 * Per-sample prediction results plus the preprocessing steps that were applied
 * on the way (for display/export), and any warnings (e.g. non-finite values
 * after preprocessing).
 */
public record PredictionResult(List<ResultRecord> predictions, List<String> steps, List<String> warnings) {
}
