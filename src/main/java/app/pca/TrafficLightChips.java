package app.pca;

import de.daltatec.chemlab.assistant.TrafficLight;

import javafx.scene.control.Label;

/**
 * Traffic-light chips and their style classes.
 */
public final class TrafficLightChips {

    /** A chip showing the light's label, styled by traffic light. */
    public static javafx.scene.control.Label chip(TrafficLight light) {
        // A null light fails here when label() is called.
        javafx.scene.control.Label chip = new javafx.scene.control.Label(light.label());
        chip.getStyleClass().add(chipStyleClass(light));
        return chip;
    }

    public static String chipStyleClass(TrafficLight light) {
        // There is no default branch, so adding a TrafficLight constant stops this from compiling
        // until it is mapped. The same applies to the other switches here.
        return switch (light) {
            case GREEN -> "chip-good";
            case YELLOW -> "chip-caution";
            case RED -> "chip-critical";
        };
    }

    /** CSS colour class for a traffic-light dot. */
    public static String dotStyleClass(TrafficLight light) {
        return switch (light) {
            case GREEN -> "tl-good";
            case YELLOW -> "tl-caution";
            case RED -> "tl-critical";
        };
    }

    /** Glyph for each traffic light. */
    public static String symbol(TrafficLight light) {
        return switch (light) {
            case GREEN -> "✓";
            case YELLOW -> "⚠";
            case RED -> "✕";
        };
    }
}
