package de.daltatec.chemlab.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Filled by ColumnProfiler.profile; every field is overwritten on each profiling run.
 */
public final class ColumnStats {

    public int nonMissingCount;
    public int missingCount;
    public double missingRatio;
    /**
     * Counts distinct raw non-missing strings, untrimmed, so "1" and "1.0" count as two values.
     */
    public int distinctCount;
    /** True if every non-missing value parses as a number. */
    public boolean numeric;

    // Numeric statistics (NaN if none).
    public double mean = Double.NaN;
    public double median = Double.NaN;
    public double stdDev = Double.NaN;
    public double min = Double.NaN;
    public double max = Double.NaN;

    /** Value histogram; only filled for non-numeric columns. */
    public Map<String, Integer> categories;

    // Assessment.
    public boolean hasMissing;
    public boolean constant;
    public boolean mostlyMissing;
    public boolean highVariance;
    /** Default usability: contains values and is not constant. */
    public boolean usable;

    /** Distinct values of a non-numeric column plus frequencies; empty map if none. */
    public Map<String, Integer> categoryCounts() {
        // With no histogram this returns a new empty map, so writes to it are lost; otherwise it
        // returns the stored map itself.
        return categories == null ? new LinkedHashMap<>() : categories;
    }
}
