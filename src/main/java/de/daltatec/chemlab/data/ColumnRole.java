/*
 * Fixed set of roles a column can take, each paired with a display label returned by label().
 */
package de.daltatec.chemlab.data;

public enum ColumnRole {

    SAMPLE_ID("Sample ID"),
    TARGET("Target / Class"),
    FEATURE("Feature"),
    METADATA("Metadata"),
    EXCLUDED("Excluded");

    private final String label;

    ColumnRole(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
