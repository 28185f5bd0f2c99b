package de.daltatec.chemlab.data;

/** Detected or chosen semantic type of a column. */
public enum ColumnType {

    NUMERIC("Numeric"),
    CATEGORICAL("Categorical"),
    TEXT("Text");

    private final String label;

    ColumnType(String label) {
        this.label = label;
    }

    /**
     * Display text only; code compares the enum constants, never this label.
     */
    public String label() {
        return label;
    }
}
