package app;

import java.util.List;

/** The per-sample predictions of a {@link PredictionPipeline}, plus warnings about the input. */
public record PredictionResult(List<PredictionRow> rows, List<String> warnings) {
}
