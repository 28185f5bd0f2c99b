package de.daltatec.chemlab.data;

import de.daltatec.chemlab.assistant.TrafficLight;

/** One line of the assessment/summary shown in the import dialog. */
public record Finding2(TrafficLight level, String message) {}
