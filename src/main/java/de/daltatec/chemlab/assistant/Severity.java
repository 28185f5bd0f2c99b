package de.daltatec.chemlab.assistant;

/**
 * How serious a {@link QualityFinding} is; each level maps onto the traffic light shown with it.
 */
public enum Severity {

    INFO(TrafficLight.GREEN),
    WARNING(TrafficLight.YELLOW),
    CRITICAL(TrafficLight.RED);

    private final TrafficLight light;

    Severity(TrafficLight light) {
        this.light = light;
    }

    /** Traffic-light colour shown for this severity. */
    public TrafficLight light() {
        return light;
    }
}
