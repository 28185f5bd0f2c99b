package de.daltatec.chemlab.classify.optimize;

import java.util.Locale;

/**
 * The display scale of a sweep axis: how the integer search index maps to the reported value.
 *
 * <ul>
 *   <li>{@link #LINEAR} &mdash; {@code value = index}.</li>
 *   <li>{@link #LOG10} &mdash; {@code value = 10^index}.</li>
 *   <li>{@link #PERCENT} &mdash; {@code value = index / 100}.</li>
 * </ul>
 */
public enum AxisScale {

    /**
     * An empty suffix leaves linear axis labels unchanged.
     */
    LINEAR("") {
        @Override
        public Object value(final int index) {
            // Autoboxes to Integer, so format prints it with String.valueOf and without a decimal
            // point.
            return index;
        }
    },

    LOG10(" (log\u2081\u2080)") {
        @Override
        public Object value(final int index) {
            // Negative indices give fractions: index -3 yields 0.001, and index 2 yields 100.0,
            // which trim prints as "100".
            return Math.pow(10.0, index);
        }
    },

    PERCENT(" (%)") {
        @Override
        public Object value(final int index) {
            return index / 100.0;
        }
    };

    private final String axisSuffix;

    AxisScale(final String axisSuffix) {
        this.axisSuffix = axisSuffix;
    }

    /**
     * Converts an integer grid index into the reported value on this axis. An Integer for a linear
     * axis, a Double otherwise.
     */
    public abstract Object value(int index);

    /** The value rendered as text; Doubles are trimmed by {@link #trim(double)}. */
    public String format(final int index) {
        final Object v = value(index);
        return (v instanceof final Double dv) ? trim(dv) : String.valueOf(v);
    }

    /** The axis-label suffix that marks a non-linear scale; empty for {@link #LINEAR}. */
    public String axisSuffix() {
        return this.axisSuffix;
    }

    /** Integral values print without a fraction; other values get up to four decimals, trimmed,
     * falling back to scientific notation for very small values. */
    private static String trim(final double d) {
        // Integral values below 1e7 print through the long cast, e.g. 2.0 gives "2".
        if (d == Math.rint(d) && Math.abs(d) < 1e7) {
            return Long.toString((long) d);
        }
        if (Math.abs(d) >= 1e-4) {
            // Locale.ROOT keeps the dot separator the regexes rely on: 0.125 gives "0.1250", then
            // "0.125".
            return String.format(Locale.ROOT, "%.4f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        // Values below 1e-4 use one significant digit: 1.0e-5 formats as "1e-05" and prints as
        // "1e-5".
        return String.format(Locale.ROOT, "%.0e", d).replace("e-0", "e-");
    }
}
