package de.daltatec.chemlab.assistant;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a data-quality assessment.
 *
 * <p>The {@link #checks} list holds the traffic-light rows, {@link #notes}
 * holds the warnings, and {@link #summary} is the overall verdict text.
 */
public final class QualityReport {

    /** Worst (traffic-light) status across all checks. */
    public TrafficLight overallLight = TrafficLight.GREEN;

    /** Individual quality checks, in display order. */
    public List<CheckResult> checks = new ArrayList<>();

    /** Additional data-quality notes. */
    public List<QualityFinding> notes = new ArrayList<>();

    /** One-line overall summary. */
    public String summary = "";
}
