package de.daltatec.chemlab.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Rectangular table of unparsed string cells plus per-column metadata, so
 * type, role, and missing-value handling can be decided later.
 */
public final class DataTable {

    /** Tokens treated as "no value" (compared case-insensitively, trimmed). */
    private static final String[] MISSING_TOKENS =
            {"", "na", "n/a", "nan", "null", "none", "?", "-", "."};

    /** Display name of the table. */
    public String name = "";

    /** Data cells, excluding the header row; one entry per row. May be edited in place. */
    private String[][] cells;

    /**
     * List order is the display order only; the cell positions stay tied to ColumnInfo.index.
     */
    private final List<ColumnInfo> columns;

    /**
     * Keeps the caller's array by reference. Every row must have at least as many cells as there
     * are header names.
     */
    public DataTable(String[][] cells, List<String> headerNames) {
        this.cells = cells;
        this.columns = new ArrayList<>(headerNames.size());
        for (int j = 0; j < headerNames.size(); j++) {
            columns.add(new ColumnInfo(j, headerNames.get(j)));
        }
    }

    public int rowCount() {
        return cells.length;
    }

    public int columnCount() {
        return columns.size();
    }

    /** Live list of column metadata; mutate roles/types/encoding here. */
    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public String cellAt(int row, int col) {
        // col is a raw cell index (ColumnInfo.index), not a position in getColumns() after
        // moveColumn.
        return cells[row][col];
    }

    /** Corrects a single cell value. */
    public void setCell(int row, int col, String value) {
        cells[row][col] = value;
    }

    /** Raw cell strings of one column, in row order. */
    public String[] columnValues(int col) {
        String[] out = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            out[i] = cells[i][col];
        }
        return out;
    }

    /** Columns carrying the given role, in table order. */
    public List<ColumnInfo> columnsWithRole(ColumnRole role) {
        List<ColumnInfo> out = new ArrayList<>();
        for (ColumnInfo c : columns) {
            if (c.role == role) {
                out.add(c);
            }
        }
        return out;
    }

    public List<ColumnInfo> featureColumns() {
        return columnsWithRole(ColumnRole.FEATURE);
    }

    public int featureCount() {
        return featureColumns().size();
    }

    /** First {@code TARGET} column, or null. */
    public ColumnInfo targetColumn() {
        List<ColumnInfo> t = columnsWithRole(ColumnRole.TARGET);
        return t.isEmpty() ? null : t.get(0);
    }

    /** First {@code SAMPLE_ID} column, or null. */
    public ColumnInfo sampleIdColumn() {
        List<ColumnInfo> s = columnsWithRole(ColumnRole.SAMPLE_ID);
        return s.isEmpty() ? null : s.get(0);
    }

    /**
     * Removes data rows from the table (indices refer to the current rows).
     * Nothing is removed if the selection would empty the table.
     *
     * @return the number of rows removed
     */
    public int removeRows(int[] rows) {
        if (rows == null || rows.length == 0) return 0;
        boolean[] drop = new boolean[cells.length];
        int count = 0;
        for (int r : rows) {
            // Out-of-range and repeated indices are ignored and not counted.
            if (r >= 0 && r < cells.length && !drop[r]) {
                drop[r] = true;
                count++;
            }
        }
        // Refuses to empty the table: removing rows {0, 1} from a 2-row table removes nothing and
        // returns 0.
        if (count == 0 || count >= cells.length) return 0;
        String[][] kept = new String[cells.length - count][];
        int k = 0;
        for (int i = 0; i < cells.length; i++) {
            if (!drop[i]) {
                // Row arrays are reused, not copied.
                kept[k++] = cells[i];
            }
        }
        cells = kept;
        return count;
    }

    /** Moves a column within the table. {@code from}/{@code to} are indices of this table. */
    public void moveColumn(int from, int to) {
        // Indices outside the list are ignored silently. Only the metadata order changes; the
        // cells stay where they are.
        if (from < 0 || from >= columns.size() || to < 0 || to >= columns.size()) return;
        ColumnInfo moved = columns.remove(from);
        columns.add(to, moved);
    }

    /** True if the cell is considered "no value" (empty, whitespace, or an NA token). */
    public static boolean isMissing(String cellValue) {
        if (cellValue == null) {
            return true;
        }
        // Trimmed and lower-cased first, so " NA " counts as missing. A lone "-" or "." is never a
        // value.
        String trimmed = cellValue.trim().toLowerCase();
        for (String token : MISSING_TOKENS) {
            if (trimmed.equals(token)) {
                return true;
            }
        }
        return false;
    }
}
