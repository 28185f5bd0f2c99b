package de.daltatec.chemlab.assistant;

/**
 * A traffic-light severity used to colour check results.
 *
 * <p>Ordering by {@link #severity} lets {@link #worseOf(TrafficLight)} pick the
 * overall status: {@code RED > YELLOW > GREEN}.
 */
public enum TrafficLight {

    GREEN("Good", 0, "#16A34A"),
    YELLOW("Caution", 1, "#D97706"),
    RED("Critical", 2, "#DC2626");

    private final String label;
    private final int severity;
    private final String hex;

    TrafficLight(String label, int severity, String hex) {
        this.label = label;
        this.severity = severity;
        this.hex = hex;
    }

    /** Short human-readable label. */
    public String label() {
        return label;
    }

    /** Ordinal severity (higher is worse). */
    public int severity() {
        return severity;
    }

    /** CSS-style hex colour for UI rendering. */
    public String hex() {
        return hex;
    }

    /** Return whichever of the two lights is worse. */
    public TrafficLight worseOf(TrafficLight other) {
        // Ties keep this light, and a null other throws NullPointerException. The comparison uses
        // the severity field rather than declaration order, so severity values decide which light
        // wins.
        return other.severity > this.severity ? other : this;
    }
}
