package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.optimize.AxisScale;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;
import java.util.Map;

/**
 * Helpers the classifier trainers share: lenient reading of option maps, label indexing, softmax
 * and the log-scale complexity sweep.
 */
final class ClassifierSupport {

    private ClassifierSupport() { }

    /** An integer option; a number or numeric text, else the fallback. */
    static int getInt(Map<String, Object> options, String key, int fallback) {
        Object o = options == null ? null : options.get(key);
        if (o instanceof Number n) return n.intValue();
        if (o instanceof String s) {
            try {
                // Decimal text is rounded, e.g. "2.6" gives 3, as the regressors read it.
                return (int) Math.round(Double.parseDouble(s.trim()));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /** A real option; a number or numeric text, else the fallback. */
    static double getDouble(Map<String, Object> options, String key, double fallback) {
        Object o = options == null ? null : options.get(key);
        if (o instanceof Number n) return n.doubleValue();
        if (o instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /** A flag option; a Boolean or the text "true"/"false", else the fallback. */
    static boolean getBoolean(Map<String, Object> options, String key, boolean fallback) {
        Object o = options == null ? null : options.get(key);
        if (o instanceof Boolean b) return b;
        if (o instanceof String s) {
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return fallback;
    }

    /** A text option (any value's text), else the fallback. */
    static String getString(Map<String, Object> options, String key, String fallback) {
        Object o = options == null ? null : options.get(key);
        return o == null ? fallback : o.toString();
    }

    /** Each row's label as its index in {@code classNames} (-1 for a label not in the list). */
    static int[] classIndices(Dataset dataset, List<String> classNames) {
        String[] labels = dataset.getLabels();
        int[] y = new int[dataset.sampleCount()];
        for (int i = 0; i < y.length; i++) {
            y[i] = labels == null ? -1 : classNames.indexOf(labels[i]);
        }
        return y;
    }

    /** Softmax of the scores; the maximum is subtracted first so large scores cannot overflow. */
    static double[] softmax(double[] scores) {
        double max = Double.NEGATIVE_INFINITY;
        for (double s : scores) max = Math.max(max, s);
        double[] out = new double[scores.length];
        double sum = 0;
        for (int i = 0; i < scores.length; i++) {
            out[i] = Math.exp(scores[i] - max);
            sum += out[i];
        }
        for (int i = 0; i < out.length; i++) out[i] /= sum;
        return out;
    }

    /**
     * A sweep over the powers of ten that the named parameter's range covers; the scanned value
     * is log₁₀ of the parameter. Null when no spec has that name.
     */
    static ParameterSweep logScanParameter(List<ParamSpec> specs, String name, String title, String unit) {
        for (ParamSpec spec : specs) {
            if (spec.getName().equals(name)) {
                int min = (int) Math.floor(Math.log10(spec.getMin()));
                int max = (int) Math.ceil(Math.log10(spec.getMax()));
                return new ParameterSweep(name, title, min, max, 1, unit, false, AxisScale.LOG10);
            }
        }
        return null;
    }
}
