package de.daltatec.chemlab.core;

/**
 * Regression metrics of one model: fit and cross-validated scores together with
 * the observed and predicted responses they were computed from.
 *
 * @param r2        in-sample fit R²
 * @param q2        cross-validated R²
 * @param observed  observed responses, parallel to {@code predicted}
 * @param predicted predicted responses
 * @param rmsep     RMS prediction error
 * @param bias      mean signed error
 */
public record MetricsRecord(double r2, double q2, double[] observed, double[] predicted,
                            double rmsep, double bias) {
}
