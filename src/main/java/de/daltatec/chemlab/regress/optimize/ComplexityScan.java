package de.daltatec.chemlab.regress.optimize;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.regress.LatentRegressorModel;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.eval.RegressionEvaluator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.pca.EvalOptions;
import app.pca.MetricsResult;

/**
 * Sweeps one complexity parameter of a regression model. Each grid point
 * copies the parameters with one value replaced and evaluates the model.
 * The scan records RMSECV, R², MAE and — for latent models — R² and the
 * share of explained X‑variance of a refit; choosing a recommended point is
 * the business of {@link ComplexityCriterion}.
 */
public final class ComplexityScan {

    /** One evaluated complexity value. {@code latentR2} and
     *  {@code explainedVariance} are NaN when the model is not latent;
     *  {@code explainedVariance} also when the refit fails or is not latent. */
    public record ScanPoint(int complexity, double rmse, double r2, double mae,
                            double latentR2, double explainedVariance) {
    }

    /** A completed scan with the swept parameter's name and label. */
    public record ScanResult(String parameterName, String parameterLabel,
                             boolean latent, List<ScanPoint> points) {}

    /**
     * Runs the sweep. A failing evaluation of a grid point throws.
     */
    public static ScanResult scan(RegressorSpec spec, Map<String, Object> base,
                                  Dataset ds, EvalOptions opts,
                                  ComplexityScanSpec scanSpec,
                                  CancellableProgress progress) {
        // A null progress listener is replaced with NONE, so the loop needs no null checks.
        CancellableProgress prog = progress != null ? progress : CancellableProgress.NONE;

        List<Integer> grid = candidateValues(scanSpec);
        int total = grid.size();
        List<ScanPoint> points = new java.util.ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            // Cancellation is checked before each grid point; the refit below runs with NONE and
            // cannot be cancelled midway.
            prog.throwIfCancelled();
            int c = grid.get(i);
            prog.onProgress(i + 1, total, scanSpec.label() + " = " + c
                    + " (" + (i + 1) + "/" + total + ")");

            // A copy, so base is never changed and its key order stays the same; only the swept
            // parameter is overwritten.
            Map<String, Object> vals = new LinkedHashMap<>(base);
            vals.put(scanSpec.parameter(), c);
            MetricsResult m = RegressionEvaluator
                    .evaluateModel(spec, vals, ds, opts, null)
                    .findResult(MetricsResult.class);

            // A null result or a missing metric name gives NaN, which the criteria skip as
            // non-finite.
            double rmse = metricValue(m, "RMSE");
            double r2 = metricValue(m, "R²");
            double mae = metricValue(m, "MAE");
            double latentR2 = Double.NaN;
            double explainedX = Double.NaN;
            if (scanSpec.latent()) {
                // For latent models this is the same cross-validated R² value.
                latentR2 = r2;
                // A single refit on the full data yields the explained X-variance.
                try {
                    // Adds a full training run for every latent grid point; any exception leaves
                    // explainedX as NaN instead of ending the scan.
                    if (spec.getTrainer().train(ds, vals, CancellableProgress.NONE)
                            instanceof LatentRegressorModel lm) explainedX = lm.explainedVarianceX();
                } catch (Exception ignored) {
                    // explainedVariance stays NaN for this point
                }
            }
            points.add(new ScanPoint(c, rmse, r2, mae, latentR2, explainedX));
        }
        return new ScanResult(scanSpec.parameter(), scanSpec.label(),
                scanSpec.latent(), points);
    }

    private static double metricValue(MetricsResult m, String name) {
        if (m == null) return Double.NaN;
        Double v = m.values().get(name);
        return v != null ? v : Double.NaN;
    }

    /**
     * Integer grid {@code min, min+step, …} up to {@code max}, with the step
     * widened when the range would exceed 25 points (and at least 1).
     */
    private static List<Integer> candidateValues(ComplexityScanSpec spec) {
        int step = Math.max(1, spec.step());
        int range = Math.max(0, spec.maxValue() - spec.minValue());
        // Example: min 1, max 100, step 1 gives 100 points, so the step becomes ceil(99/24) = 5,
        // giving 1, 6, …, 96 (20 points). The max is not always reached.
        if (range / step + 1 > 25) {
            step = Math.max(1, (int) Math.ceil(range / 24.0));
        }
        List<Integer> vals = new java.util.ArrayList<>();
        for (int c = spec.minValue(); c <= spec.maxValue(); c += step) vals.add(c);
        // When max < min the loop adds nothing, so min alone is scanned.
        if (vals.isEmpty()) vals.add(spec.minValue());
        return vals;
    }
}
