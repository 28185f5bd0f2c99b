package de.daltatec.chemlab.classify.tune;

import de.daltatec.chemlab.common.ParamSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Value-domain logic shared by the search strategies: which parameters are
 * sampled on a log scale, how to discretize a range into grid values, and how
 * to draw a uniform/log-uniform sample.
 */
public final class ParameterSampler {

    /**
     * True when a numeric range spans more than two orders of magnitude — log
     * scale is then more informative (e.g. a C range {@code [1e-3, 1e3]}).
     */
    public static boolean isLogScale(ParamSpec spec) {
        return switch (spec.getType()) {
            // min > 0 is required because the logarithm needs positive bounds. For example, [1e-3,
            // 1e3] has ratio 1e6 and is log scale, while [1, 100] has ratio exactly 100 and is
            // linear.
            case INT, DOUBLE -> spec.getMin() > 0 && spec.getMax() / spec.getMin() > 100;
            default -> false;
        };
    }

    /** The discrete values of one parameter at the given grid density (in grid order). */
    public static List<Object> gridValues(ParamSpec spec, int density) {
        List<Object> values = new ArrayList<>();
        switch (spec.getType()) {
            case INT -> {
                for (double v : gridPoints(spec, density)) {
                    // Rounding can merge points, e.g. INT [1, 3] at density 4 gives 1, 1.67, 2.33,
                    // 3, which becomes [1, 2, 3].
                    Integer iv = (int) Math.round(v);
                    if (!values.contains(iv)) {
                        values.add(iv);
                    }
                }
            }
            case DOUBLE -> {
                for (double v : gridPoints(spec, density)) {
                    Double dv = v;
                    if (!values.contains(dv)) {
                        values.add(dv);
                    }
                }
            }
            // Choices are copied as they are, duplicates and order included.
            case ENUM -> values.addAll(spec.getChoices());
            case BOOLEAN -> {
                values.add(false);
                values.add(true);
            }
        }
        // Types other than the four handled leave the list empty, and buildGrid then omits the
        // parameter.
        return values;
    }

    /** Evenly spaced (linear) or geometric (log) grid points across the range. */
    private static double[] gridPoints(ParamSpec spec, int density) {
        int n = Math.max(1, density);
        double[] out = new double[n];
        // A density of 1 yields only the minimum, so the maximum is never tried.
        if (n == 1) {
            out[0] = spec.getMin();
            return out;
        }
        if (isLogScale(spec)) {
            double logMin = Math.log(spec.getMin());
            double logMax = Math.log(spec.getMax());
            for (int i = 0; i < n; i++) {
                // Points are geometric, e.g. [1e-3, 1e3] at n = 4 gives 1e-3, 1e-1, 1e1, 1e3.
                double value = Math.exp(logMin + i * (logMax - logMin) / (n - 1));
                // Clamping keeps floating-point drift from exp/log from stepping past min or max.
                out[i] = clamp(value, spec);
            }
        } else {
            for (int i = 0; i < n; i++) {
                // Points are linear, e.g. [0, 1] at n = 4 gives 0, 1/3, 2/3, 1.
                double value = spec.getMin() + i * (spec.getMax() - spec.getMin()) / (n - 1);
                out[i] = clamp(value, spec);
            }
        }
        return out;
    }

    /**
     * Draw one parameter value: a typed uniform sample for INT/DOUBLE (log-uniform
     * when the range spans &gt; 2 decades), a uniform choice for ENUM, a coin flip
     * for BOOLEAN, the spec's default value otherwise.
     */
    public static Object sampleValue(ParamSpec spec, Random random) {
        return switch (spec.getType()) {
            // The value is rounded after clamping. For [1, 3], the end values 1 and 3 each cover
            // half-width intervals.
            case INT -> (int) Math.round(clamp(sampleDouble(spec, random), spec));
            case DOUBLE -> clamp(sampleDouble(spec, random), spec);
            case ENUM -> {
                List<String> choices = spec.getChoices();
                // nextInt requires a positive bound, so ENUM specs need at least one choice.
                yield choices.get(random.nextInt(choices.size()));
            }
            case BOOLEAN -> random.nextBoolean();
            default -> spec.getDefaultValue();
        };
    }

    private static double sampleDouble(ParamSpec spec, Random random) {
        if (isLogScale(spec)) {
            double logMin = Math.log(spec.getMin());
            double logMax = Math.log(spec.getMax());
            // nextDouble lies in [0, 1), so the upper bound is approached but not drawn.
            return Math.exp(logMin + random.nextDouble() * (logMax - logMin));
        }
        return spec.getMin() + random.nextDouble() * (spec.getMax() - spec.getMin());
    }

    static double clamp(double value, ParamSpec spec) {
        return Math.max(spec.getMin(), Math.min(spec.getMax(), value));
    }

    /**
     * Discretized parameter grid: numeric parameters sampled at
     * {@code density} points across their range (logarithmic for log-scale
     * parameters), enums at every choice, booleans at {@code false}/{@code true}.
     * Parameter order follows the spec order; value order inside each list is
     * ascending (grid points) or the choice order. Parameters without values are
     * left out.
     */
    public static Map<String, List<Object>> buildGrid(List<ParamSpec> specs, int density) {
        Map<String, List<Object>> grid = new LinkedHashMap<>();
        for (ParamSpec spec : specs) {
            List<Object> values = gridValues(spec, density);
            if (!values.isEmpty()) {
                grid.put(spec.getName(), values);
            }
        }
        return grid;
    }

    /** Draw one complete parameter assignment by sampling each spec independently. */
    public static Map<String, Object> sampleCombination(List<ParamSpec> specs, Random random) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (ParamSpec spec : specs) {
            params.put(spec.getName(), sampleValue(spec, random));
        }
        return params;
    }

    /**
     * Total number of combinations in a grid (saturating at {@link Long#MAX_VALUE}
     * to avoid overflow on large grids).
     */
    public static long countCombinations(Map<String, List<Object>> grid) {
        // An empty grid counts as 1 combination, the single empty assignment.
        long count = 1;
        for (List<Object> values : grid.values()) {
            // Empty lists are skipped rather than multiplying the count to zero.
            if (values.isEmpty()) {
                continue;
            }
            try {
                // On overflow the count saturates at Long.MAX_VALUE, which still exceeds any
                // enumeration threshold.
                count = Math.multiplyExact(count, values.size());
            } catch (ArithmeticException overflow) {
                return Long.MAX_VALUE;
            }
        }
        return count;
    }
}
