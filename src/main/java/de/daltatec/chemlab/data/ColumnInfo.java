package de.daltatec.chemlab.data;

import java.util.List;

/**
 * Per-column metadata. The public fields are changed in place by ColumnProfiler and
 * ColumnRoleAssigner.
 */
public final class ColumnInfo {

    /**
     * Position in the raw cell rows. It stays fixed when moveColumn reorders the list, and every
     * cellAt lookup uses it.
     */
    public final int index;
    /** Original column name from the file. */
    public String name;
    /** Display name of the column; renameable. */
    public String label;
    /** Type derived from the data. */
    public ColumnType originalType;
    /** Type used for the column (may differ from {@link #originalType}). */
    public ColumnType type;
    /** Role of the column. */
    public ColumnRole role = ColumnRole.FEATURE;
    /** Profiling statistics (filled by ColumnProfiler). */
    public ColumnStats stats = new ColumnStats();
    /** Encoding mode when the column is used as a feature. */
    public FeatureEncoding encoding = FeatureEncoding.ONE_HOT;
    /** Order of the levels for {@link FeatureEncoding#ORDINAL}, low to high. */
    public List<String> ordinalLevels = null;

    public ColumnInfo(int index, String name) {
        this.index = index;
        this.name = name;
        // Label starts equal to the file name and may diverge after a rename.
        this.label = name;
    }
}
