package de.daltatec.chemlab.common;

import java.util.List;
import java.util.Locale;

/**
 * Description of an algorithm hyperparameter: name, label, type, default
 * value and range or choices.
 *
 * <p>Immutable value object. Factories fix the value vocabulary per type:
 * INT- and DOUBLE-values are {@link Number}, ENUM-values are the selected
 * option as {@link String}, BOOLEAN-values are {@link Boolean}.</p>
 */
public final class ParamSpec {

    private final String name;
    private final String label;
    private final String description;
    private final ParamType type;
    private final Object defaultValue;
    private final double min;
    private final double max;
    private final double step;
    private final List<String> choices;

    private ParamSpec(String name, String label, String description, ParamType type,
                      Object defaultValue, double min, double max, double step,
                      List<String> choices) {
        this.name = name;
        this.label = label;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.step = step;
        // choices is non-null only for ENUM. ENUM and BOOLEAN specs carry min, max and step of 0.
        this.choices = choices;
    }

    /** Integer parameter with range {@code [min, max]} and {@code step}. */
    public static ParamSpec intParam(String name, String label, String description,
                                     int defaultValue, int min, int max, int step) {
        // Integer bounds and step are widened to double, so getMin and getMax return whole-number
        // doubles.
        return new ParamSpec(name, label, description, ParamType.INT, defaultValue,
                min, max, step, null);
    }

    /** Double parameter with range {@code [min, max]} and {@code step}. */
    public static ParamSpec doubleParam(String name, String label, String description,
                                        double defaultValue, double min, double max, double step) {
        return new ParamSpec(name, label, description, ParamType.DOUBLE, defaultValue,
                min, max, step, null);
    }

    /** Enum parameter; {@code choices} are the valid option strings (copied defensively). */
    public static ParamSpec enumParam(String name, String label, String description,
                                      String defaultValue, List<String> choices) {
        // List.copyOf rejects null elements and later changes to the caller's list do not show
        // through.
        return new ParamSpec(name, label, description, ParamType.ENUM, defaultValue,
                0, 0, 0, List.copyOf(choices));
    }

    /** Boolean parameter. */
    public static ParamSpec booleanParam(String name, String label, String description, boolean defaultValue) {
        return new ParamSpec(name, label, description, ParamType.BOOLEAN, defaultValue, 0, 0, 0, null);
    }

    /** Parameter key in the params map. */
    public String getName() {
        return name;
    }

    /** Human-readable label, used in validation messages. */
    public String getLabel() {
        return label;
    }

    /** Description text of the parameter. */
    public String getDescription() {
        return description;
    }

    public ParamType getType() {
        return type;
    }

    /** Default value: {@link Integer}, {@link Double}, {@link String} (ENUM) or {@link Boolean}. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /** Step size (INT/DOUBLE only). */
    public double getStep() {
        return step;
    }

    /** Valid option strings for ENUM parameters; {@code null} for all other types. */
    public List<String> getChoices() {
        return choices;
    }

    /**
     * Checks whether a value satisfies this spec's type and range.
     *
     * @param value value from the params map; must carry this spec's vocabulary
     *              (INT/DOUBLE: {@link Number} inside {@code [min, max]}, ENUM:
     *              {@link String} value in the choices, BOOLEAN: {@link Boolean})
     * @return {@code null} when valid, otherwise a ready-made user-facing
     *         message starting with the label
     */
    public String validationError(Object value) {
        // Null is checked before the type switch, so every type reports "must be set" for a
        // missing value.
        if (value == null) {
            return label + " must be set";
        }
        switch (type) {
            case INT:
            case DOUBLE:
                if (!(value instanceof Number n)) {
                    return label + " must be a number";
                }
                double d = n.doubleValue();
                // NaN fails both range comparisons below, so without this check it would pass as
                // in range.
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return label + " must be a finite number";
                }
                // Both bounds are inclusive.
                if (d < min || d > max) {
                    return String.format(Locale.ROOT, "%s must be between %s and %s",
                            label, formatBound(min), formatBound(max));
                }
                return null;
            case ENUM:
                // The value's toString is compared, so any object whose text matches a choice
                // passes. Null choices accept any non-null value.
                if (choices != null && !choices.contains(value.toString())) {
                    return label + " must be one of " + choices;
                }
                return null;
            case BOOLEAN:
                return value instanceof Boolean ? null : label + " must be true or false";
            default:
                return null;
        }
    }

    /** Integral bounds lose the trailing {@code .0} in messages; fractions keep three decimals. */
    private static String formatBound(double bound) {
        // For example, 5.0 prints as "5" and 0.25 as "0.250". Infinite bounds take the %.3f
        // branch.
        return bound == Math.rint(bound) && !Double.isInfinite(bound)
                ? Long.toString((long) bound)
                : String.format(Locale.ROOT, "%.3f", bound);
    }
}
