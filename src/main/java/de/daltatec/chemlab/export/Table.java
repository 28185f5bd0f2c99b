package de.daltatec.chemlab.export;

import java.util.ArrayList;
import java.util.List;

/**
 * A named result table for export: column headers plus rows of cells.
 *
 * <p>Cells are a plain {@code Object[]} per row: {@link String} for label/text
 * columns, {@link Number} (typically {@link Double}) for numeric columns; the
 * export writers format numbers via {@link TableExporter#formatNumber} and
 * everything else via its {@code toString()} form.</p>
 */
public final class Table {

    /** Human-readable table name (used for sheet names and report lines). */
    public final String title;

    /** Column headers, index-aligned with each row's cells. */
    public final String[] columns;

    /** Rows; {@code rows.get(r)[c]} is row {@code r}, column {@code c}. */
    public final List<Object[]> rows;

    /** Create an empty table with the given name and column headers. */
    public Table(String title, String... columns) {
        // A null title becomes "", but null columns are rejected.
        if (columns == null) throw new NullPointerException("columns must not be null");
        this.title = title == null ? "" : title;
        // The array is stored as given. Later changes to it change the headers of this table.
        this.columns = columns;
        this.rows = new ArrayList<>();
    }

    /**
     * Append one row.
     *
     * @param cells one cell per column; {@code null} entries allowed (written as empty)
     * @return this table, for call chaining
     * @throws IllegalArgumentException if {@code cells} does not match the column count
     */
    public Table addRow(Object... cells) {
        // A null varargs array counts as zero cells, which is accepted only by a table with no
        // columns.
        Object[] row = cells == null ? new Object[0] : cells;
        if (row.length != columns.length) {
            throw new IllegalArgumentException("Row has " + row.length + " cells but table '"
                    + title + "' has " + columns.length + " columns.");
        }
        // The row array is stored as given, so later changes to it show in the table.
        rows.add(row);
        return this;
    }

    public int rowCount() {
        return rows.size();
    }

}
