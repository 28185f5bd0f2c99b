package de.daltatec.chemlab.assistant;

/**
 * A single row of the data-quality traffic-light table.
 */
public record CheckResult(
        String title,
        String value,
        double numericValue,
        TrafficLight light,
        String message) {

    /** Alias for {@link #light()}. */
    public TrafficLight getTrafficLight() {
        // Getter-style names that return the same components as light() and message().
        return light;
    }

    /** Alias for {@link #message()}. */
    public String getReason() {
        return message;
    }
}
