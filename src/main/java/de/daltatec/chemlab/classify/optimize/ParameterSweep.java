package de.daltatec.chemlab.classify.optimize;

/**
 * The parameter a settings optimizer sweeps: the settings key, a display title, the integer range
 * {@code [min, max]} with its step, a unit, the auto-range flag, and the {@link AxisScale} that
 * maps an integer grid index to the value written into the settings.
 */
public record ParameterSweep(String parameter, String title, int min, int max, int step,
                             String unit, boolean autoRange, AxisScale scale) {

    /** A sweep on a linear axis. */
    public ParameterSweep(final String parameter, final String title, final int min, final int max,
                          final int step, final String unit, final boolean autoRange) {
        // Delegating to the canonical constructor still runs the compact constructor below.
        this(parameter, title, min, max, step, unit, autoRange, AxisScale.LINEAR);
    }

    /** Canonicalises a {@code null} scale to {@link AxisScale#LINEAR}. */
    public ParameterSweep {
        // Keeps scale non-null, so ComplexitySearch can call scale().value without a check.
        scale = (scale == null) ? AxisScale.LINEAR : scale;
    }
}
