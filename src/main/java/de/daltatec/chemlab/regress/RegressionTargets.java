/*
 * Checks whether a dataset's per-sample labels can serve as a continuous regression target and
 * converts them to doubles. validateTarget returns a user-facing message, or null when the target
 * is usable. targetValues runs it first, so parsing only happens on labels that passed.
 * scalingFactors works on a feature matrix independently of the labels.
 */
package de.daltatec.chemlab.regress;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Scaling;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Target validation and preparation for regression. The target is read from the dataset's
 * per-sample labels.
 */
public final class RegressionTargets {

    /** The target validity as status text ({@code null} = ready for regression). */
    public static String validateTarget(Dataset dataset) {
        // Checks run in order and the first failing one supplies the message.
        if (dataset == null) {
            return "No dataset loaded.";
        }
        String[] labels = dataset.getLabels();
        if (labels == null || labels.length == 0) {
            return "No target column — mark a numeric column as \"Target / Class\" in the Import step.";
        }
        Set<Double> distinct = new HashSet<>();
        for (String label : labels) {
            Double value = parseNumber(label);
            // Double.parseDouble accepts "NaN" and "Infinity", so the finiteness test is needed to
            // reject those as well.
            if (value == null || !Double.isFinite(value)) {
                return "Target value \"" + label + "\" is not numeric — regression needs a continuous target.";
            }
            distinct.add(value);
        }
        // Fewer than three distinct values counts as categorical. Labels "1", "2", "2", "1" give 2
        // and are rejected, while "1", "2", "3" pass.
        if (distinct.size() < 3) {
            return "The target has only " + distinct.size() + " distinct value(s) — use the Classify module for categorical targets.";
        }
        return null;
    }

    /**
     * The target values as doubles.
     *
     * @throws IllegalArgumentException if {@link #validateTarget} reports a problem.
     */
    public static double[] targetValues(Dataset dataset) {
        String error = validateTarget(dataset);
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        String[] labels = dataset.getLabels();
        double[] targets = new double[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Unboxing cannot fail here, because validation already parsed every label to a finite
            // value.
            targets[i] = parseNumber(labels[i]);
        }
        return targets;
    }

    private static Double parseNumber(String label) {
        if (label == null) {
            return null;
        }
        try {
            return Double.parseDouble(label.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Per-feature scaling factors for the chosen mode: the standard deviation for unit variance,
     * its square root for Pareto, and 1.0 for other modes or near-constant features.
     */
    public static double[] scalingFactors(double[][] features, Scaling scaling) {
        // The feature count comes from the first row, so the matrix needs at least one row and
        // every row at least that many columns.
        int featureCount = features[0].length;
        double[] factors = new double[featureCount];
        Arrays.fill(factors, 1.0);
        if (scaling == Scaling.UNIT_VARIANCE || scaling == Scaling.PARETO) {
            int rows = features.length;
            double[] mean = new double[featureCount];
            for (double[] row : features) {
                for (int f = 0; f < featureCount; f++) {
                    mean[f] += row[f];
                }
            }
            for (int f = 0; f < featureCount; f++) {
                mean[f] /= rows;
            }
            double[] variance = new double[featureCount];
            for (double[] row : features) {
                for (int f = 0; f < featureCount; f++) {
                    double residual = row[f] - mean[f];
                    variance[f] += residual * residual;
                }
            }
            // Sample standard deviation divides by n - 1. A single row uses 1 instead of 0, which
            // gives variance 0 and so the neutral factor.
            int denominator = Math.max(1, rows - 1);
            for (int f = 0; f < featureCount; f++) {
                double standardDeviation = Math.sqrt(variance[f] / denominator);
                // Near-constant features keep 1.0 rather than a tiny factor. For the column {1,
                // 3}: mean 2, squared residuals sum to 2, SD = sqrt(2) ≈ 1.414, and the Pareto
                // factor is sqrt(1.414) ≈ 1.189.
                if (standardDeviation < 1e-12) {
                    factors[f] = 1.0;
                } else {
                    factors[f] = scaling == Scaling.PARETO ? Math.sqrt(standardDeviation) : standardDeviation;
                }
            }
        }
        return factors;
    }
}
