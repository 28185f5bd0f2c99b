package app.pca;

import java.util.Map;

/**
 * The regression metrics of one evaluation, by display name ("R²", "RMSE", …) in display order.
 */
public record MetricsResult(Map<String, Double> values) implements EvaluationPart {

    /** The same map as {@link #values()}, under the name the quality assessment reads. */
    public Map<String, Double> getMetrics() {
        return values;
    }
}
