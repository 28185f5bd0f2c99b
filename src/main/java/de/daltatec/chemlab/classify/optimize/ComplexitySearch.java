package de.daltatec.chemlab.classify.optimize;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.eval.ClassificationEvaluator;
import de.daltatec.chemlab.classify.eval.ClassificationMetrics;
import de.daltatec.chemlab.classify.methods.PlsDaMethods;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.PlsFitResult;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.engine.PlsDaEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.pca.ConfusionTable;
import app.pca.SplitConfig;

/**
 * Complexity scan used by the settings optimizers. Sweeps the model complexity parameter across
 * its range and records the cross-validated diagnostics at each grid point — everything needed
 * both to <em>pick</em> the optimum (see {@link OptimumSelector}) and to <em>show the curve</em>
 * in the report.
 *
 * <p>Q² and the PLS fit statistics are only computed for PLS-DA / OPLS-DA and stay {@code NaN}
 * for every other method.</p>
 */
public final class ComplexitySearch {

    /** Diagnostics at one complexity grid point. */
    public record SearchPoint(int components, int misclassified, double errorRate,
                              double balancedErrorRate, double accuracy, double mcc, double q2,
                              double r2X, double r2XPredictive, double r2XOrthogonal) {
    }

    /** The scanned curve plus the parameter it sweeps. */
    public record SearchResult(String parameter, String title, boolean autoRange,
                               AxisScale scale, List<SearchPoint> points) {
    }

    /**
     * Runs one cross-validation per grid point, sweeping {@code sweep.parameter()} over
     * {@code [sweep.min(), sweep.max()]}. The base {@code settings} are copied with the parameter
     * override at each grid value. Checks the progress listener for cancellation before each
     * grid point.
     *
     * <p>For every grid value the axis value fed to the evaluator is
     * {@link ParameterSweep#scale()}{@code .value(index)} &mdash; {@code 10^index} on a log axis,
     * the index itself on a linear one, and {@code index / 100} on a percent axis.</p>
     */
    public static SearchResult search(final Classifier classifier, final Map<String, Object> settings,
                                      final Dataset data, final SplitConfig split,
                                      final ParameterSweep sweep,
                                      final CancellableProgress progress) {
        // The NONE listener lets the loop report and check cancellation without null checks.
        final CancellableProgress reporter = (progress != null) ? progress : CancellableProgress.NONE;
        // The classifier id alone decides whether the PLS statistics are computed.
        final boolean isPls = "plsda".equals(classifier.getId())
                || "oplsda".equals(classifier.getId());

        final List<Integer> grid = componentGrid(sweep);
        final int total = grid.size();
        final List<SearchPoint> points = new ArrayList<>(total);

        // Only changes the progress message; the VIP threshold itself reaches the model through
        // modelConfig.
        final boolean vipActive = isPls && doubleOption(settings, "vipThreshold", 0.0) > 0.0;

        for (int i = 0; i < total; i++) {
            // Cancellation is checked between grid points, not during a running cross-validation.
            reporter.throwIfCancelled();
            final int value = grid.get(i);
            reporter.onProgress(i + 1, total, "component " + (i + 1) + "/" + total
                    + (vipActive ? " (VIP selection inside each fold \u2014 two fits per fold)" : ""));

            // A fresh copy per point keeps the caller's settings unchanged and stops one override
            // leaking into the next point.
            final Map<String, Object> params = new LinkedHashMap<>(settings);
            // The stored value is scaled: an Integer on a linear axis, a Double otherwise, e.g.
            // log index 2 stores 100.0.
            params.put(sweep.parameter(), sweep.scale().value(value));

            final var r = ClassificationEvaluator.crossValidate(classifier, params, data, split, null);
            final ConfusionTable cv = r.findResult(ConfusionTable.class);
            final int[][] m = cv.matrix();

            int n = 0;
            int correct = 0;
            // Assumes a square matrix: both loops use the row count. n is the sum of all cells,
            // correct the diagonal.
            for (int row = 0; row < m.length; row++) {
                for (int col = 0; col < m.length; col++) {
                    n += m[row][col];
                }
                correct += m[row][row];
            }

            final double acc = ClassificationMetrics.accuracy(m);
            final double ber = 1.0 - ClassificationMetrics.balancedAccuracy(m);
            final double mcc = ClassificationMetrics.matthewsCorrelation(m);
            // With 50 samples and 42 on the diagonal, 8 are misclassified.
            final int mis = n - correct;
            final double err = 1.0 - acc;

            double q2 = Double.NaN;
            double r2x = Double.NaN;
            double r2xPredictive = Double.NaN;
            double r2xOrthogonal = Double.NaN;
            if (isPls) {
                // The PLS model is rebuilt from the same overridden params used for the
                // cross-validation.
                final ModelOptions lc = modelConfig(classifier, params, split, data);
                final var cols = PlsDaEngine.selectFeatures(data, lc);
                final PlsFitResult fit = PlsDaEngine.evaluateSelected(cols, data, lc);
                q2 = fit.q2;
                r2x = fit.r2X;
                r2xPredictive = fit.r2XPredictive;
                r2xOrthogonal = fit.r2XOrthogonal;
            }
            // Records the grid index, not the scaled value written into the settings.
            points.add(new SearchPoint(value, mis, err, ber, acc, mcc, q2, r2x, r2xPredictive, r2xOrthogonal));
        }
        return new SearchResult(sweep.parameter(), sweep.title(), sweep.autoRange(), sweep.scale(), points);
    }

    /** Grid of component counts from {@code min} to {@code max} stepping by {@code step}, capped at
     *  25 points by widening the step so the whole range stays in view. */
    private static List<Integer> componentGrid(final ParameterSweep sweep) {
        // Example: min 1, max 100, step 1 gives 100 points, over the cap of 25, so the step
        // becomes ceil(99 / 24) = 5 and the grid is 1, 6, ..., 96 (20 points); max itself is not
        // always included.
        final int minV = sweep.min();
        final int maxV = sweep.max();
        final int maxPoints = 25;
        int step = Math.max(1, sweep.step());
        // Clamped to zero when max is below min.
        final int span = Math.max(0, maxV - minV);
        if (span / step + 1 > maxPoints) {
            step = Math.max(1, (int) Math.ceil(span / (double) (maxPoints - 1)));
        }
        final List<Integer> out = new ArrayList<>();
        for (int v = minV; v <= maxV; v += step) {
            out.add(v);
        }
        if (out.isEmpty()) {
            // With max below min the loop adds nothing, so the grid falls back to the single value
            // min.
            out.add(minV);
        }
        return out;
    }

    /** Builds the PLS-DA / OPLS-DA model options from the merged settings and the split. */
    private static ModelOptions modelConfig(final Classifier classifier, final Map<String, Object> p,
                                            final SplitConfig split, final Dataset data) {
        final boolean isOpls = "oplsda".equals(classifier.getId());
        return PlsDaMethods.modelOptions(isOpls, data, p)
                .setCvFolds(Math.max(2, split.getFolds()))
                .setRandomSeed(split.getSeed());
    }

    /**
     * Accepts numbers or numeric strings; anything else, including null or unparseable text,
     * yields the fallback.
     */
    private static double doubleOption(final Map<String, Object> p, final String key, final double fallback) {
        final Object o = p.get(key);
        if (o instanceof Number n) {
            return n.doubleValue();
        }
        if (o instanceof String s) {
            try {
                return Double.parseDouble(s);
            } catch (final NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }
}
