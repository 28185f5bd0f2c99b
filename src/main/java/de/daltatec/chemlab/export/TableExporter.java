package de.daltatec.chemlab.export;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.pca.DemoFlag;

/**
 * Writes {@link Table}s to CSV, fixed-width text, JSON and Excel files, and numeric
 * matrices to NumPy {@code .npz} and MATLAB Level-4 {@code .mat} files.
 */
public final class TableExporter {

    /** Format names. */
    public static final List<String> formats = List.of("CSV", "TXT", "JSON", "XLSX", "NPZ", "MAT");

    // Strict plain-number / percent grammars; only text matching them is stored as a
    // numeric cell, so anything that is not a clean number (e.g. a leading zero) stays text.
    private static final Pattern numberPattern =
            Pattern.compile("[-+]?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?");
    private static final Pattern percentPattern =
            Pattern.compile("[-+]?(0|[1-9][0-9]*)(\\.[0-9]+)?%");

    /**
     * Write one table to CSV with the default comma delimiter. Equivalent to
     * {@link #writeCsv(File, Table, char)} with {@code ','}.
     *
     * @param file  output file
     * @param table the table to write
     * @return a {@link ReportBuilder} summary (file list + a short report line)
     * @throws IOException on any I/O failure
     */
    public static ReportBuilder writeCsv(File file, Table table) throws IOException {
        return writeCsv(file, table, ',');
    }

    /**
     * Write one table to CSV (RFC-4180-style: fields containing the delimiter,
     * a quote, or a newline are quoted; embedded quotes are doubled; lines end
     * {@code \r\n}). Numbers use the locale-independent formatting of
     * {@link #formatNumber}.
     *
     * @param file  output file
     * @param table the table to write
     * @param delimiter the field delimiter ({@code ','} by default)
     * @return a {@link ReportBuilder} summary (file list + a short report line)
     * @throws IOException on any I/O failure
     */
    public static ReportBuilder writeCsv(File file, Table table, char delimiter) throws IOException {
        ReportBuilder report = new ReportBuilder();
        try (Writer w = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            if (DemoFlag.isDemo()) {
                // The banner is written on its own line above the header and is not passed through
                // quoteCsv.
                w.write(DemoFlag.banner());
                w.write("\r\n");
            }
            writeCsvRow(w, table.columns, delimiter);
            // Each line has as many fields as that row has cells, not as many as there are
            // headers.
            for (Object[] row : table.rows) {
                String[] cells = new String[row.length];
                for (int i = 0; i < row.length; i++) {
                    // Numbers use formatNumber, so the decimal separator is always '.' and cannot
                    // clash with a ';' delimiter.
                    cells[i] = cellText(row[i]);
                }
                writeCsvRow(w, cells, delimiter);
            }
        }
        // Reached only after the writer closed without error; on an exception nothing is recorded.
        report.addFile(file);
        report.addLine("Wrote " + table.rowCount() + " rows of '" + table.title
                + "' to " + file.getName());
        return report;
    }

    private static void writeCsvRow(Writer w, String[] cells, char delimiter) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) sb.append(delimiter);
            // A null cell becomes an empty, unquoted field.
            sb.append(quoteCsv(cells[i] == null ? "" : cells[i], delimiter));
        }
        sb.append("\r\n");
        w.write(sb.toString());
    }

    private static String quoteCsv(String value, char delimiter) {
        // Any of these forces quoting. A value like say "hi" is written as "say ""hi""".
        boolean needsQuote = value.indexOf(delimiter) >= 0
                || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0;
        if (!needsQuote) return value;
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Write a table as a plain fixed-width text file: a header line, a line of dashes,
     * then one line per row. Columns are padded to the width of their widest cell;
     * two spaces separate columns.
     *
     * @param file  output file (UTF-8)
     * @param table the table to write
     * @return a {@link ReportBuilder} summary (file list + a short report line)
     * @throws IOException on any I/O failure
     */
    public static ReportBuilder writeFixedWidth(File file, Table table) throws IOException {
        ReportBuilder report = new ReportBuilder();
        int nCols = table.columns.length;
        // Stringify once and measure each column's widest cell (header included).
        int[] widths = new int[nCols];
        for (int i = 0; i < nCols; i++) {
            // A null header counts as width 0 and prints as empty.
            widths[i] = table.columns[i] == null ? 0 : table.columns[i].length();
        }
        List<String[]> strings = new java.util.ArrayList<>(table.rows.size());
        for (Object[] row : table.rows) {
            String[] cells = new String[nCols];
            for (int i = 0; i < nCols; i++) {
                // A short row is padded with empty cells, and cells past the column count are
                // ignored.
                String s = i < row.length ? cellText(row[i]) : "";
                cells[i] = s;
                // Width is counted in UTF-16 chars, not display columns.
                if (s.length() > widths[i]) widths[i] = s.length();
            }
            strings.add(cells);
        }

        try (Writer w = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            if (DemoFlag.isDemo()) {
                w.write(DemoFlag.banner()); w.write("\n");
            }
            w.write(padRow(columnHeaders(table), widths)); w.write("\n");
            String[] rule = new String[nCols];
            for (int i = 0; i < nCols; i++) rule[i] = "-".repeat(widths[i]);
            w.write(padRow(rule, widths)); w.write("\n");
            for (String[] cells : strings) { w.write(padRow(cells, widths)); w.write("\n"); }
        }
        report.addFile(file);
        report.addLine("Wrote '" + table.title + "' as fixed-width text ("
                + nCols + " columns).");
        return report;
    }

    private static String[] columnHeaders(Table table) {
        String[] h = new String[table.columns.length];
        for (int i = 0; i < h.length; i++) h[i] = table.columns[i] == null ? "" : table.columns[i];
        return h;
    }

    /** Pads each cell to its column width, separating columns with two spaces. */
    private static String padRow(String[] cells, int[] widths) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            if (i > 0) sb.append("  ");
            String cell = i < cells.length && cells[i] != null ? cells[i] : "";
            sb.append(cell);
            // The last column is padded too, so lines can end in spaces.
            for (int pad = cell.length(); pad < widths[i]; pad++) sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Write a set of tables into one pretty-printed JSON file: an object keyed by table
     * title, each entry holding the table's {@code columns} and {@code rows}.
     *
     * @param file   output .json file
     * @param tables the tables to write, in order
     * @return a {@link ReportBuilder} summary (file list + a short report line)
     * @throws IOException on any I/O failure
     */
    public static ReportBuilder writeJson(File file, List<Table> tables) throws IOException {
        ReportBuilder report = new ReportBuilder();
        Map<String, Object> root = new LinkedHashMap<>();
        if (DemoFlag.isDemo()) {
            // The watermark key is inserted first. A table titled "_watermark" replaces its value
            // but keeps that first position.
            root.put("_watermark", DemoFlag.banner());
        }
        for (Table table : tables) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("columns", Arrays.asList(table.columns));
            List<List<Object>> rows = new ArrayList<>(table.rows.size());
            for (Object[] row : table.rows) {
                // Arrays.asList wraps the row array without copying it.
                rows.add(Arrays.asList(row));
            }
            entry.put("rows", rows);
            // A repeated title overwrites the earlier table's entry, and the map keeps the first
            // insertion position.
            root.put(table.title, entry);
        }
        // Cells go to Jackson as they are, not through formatNumber, so numbers keep full
        // precision.
        new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, root);
        report.addFile(file);
        report.addLine("Wrote " + tables.size() + " table(s) to JSON " + file.getName());
        return report;
    }

    /**
     * Write a set of tables into a single Excel {@code .xlsx} workbook, one worksheet per
     * table (numbers stored as numbers, everything else as text). Built with
     * {@link org.dhatim.fastexcel.Workbook}, a streaming OOXML writer.
     *
     * <p><b>Sane sheet names.</b> Sheet names are sanitized to Excel's rules (no
     * {@code \ / ? * [ ] :}), capped at 31 characters, and de-duplicated case-insensitively
     * (so two tables with the same leading title still get distinct sheets). Excel's
     * worksheet limits are respected: a table wider than 16,384 columns is truncated to the
     * first 16,384 columns with a note; a table longer than one sheet holds (1,048,575 data
     * rows under a header row) is split across as many sheets as needed, and every
     * resulting sheet is titled so it is distinguishable from the others.</p>
     *
     * @param file   output .xlsx file
     * @param tables the tables to write, in order
     * @return a {@link ReportBuilder} summary (file list + a short report line)
     * @throws IOException on any I/O failure
     */
    public static ReportBuilder writeExcel(File file, List<Table> tables) throws IOException {
        ReportBuilder report = new ReportBuilder();
        java.util.Set<String> usedNames = new java.util.HashSet<>();

        try (java.io.OutputStream out = new FileOutputStream(file);
             org.dhatim.fastexcel.Workbook wb =
                     new org.dhatim.fastexcel.Workbook(out, "ezIMS_PLSDA", "1.0")) {
            // Created first, so the demo sheet is the first tab. "DEMO" is registered, so a table
            // titled "Demo" becomes "Demo~1".
            if (DemoFlag.isDemo()) {
                org.dhatim.fastexcel.Worksheet school =
                        wb.newWorksheet(uniqueSheetName("DEMO", usedNames));
                school.value(0, 0, "DEMO VERSION — NOT FOR COMMERCIAL USE");
                school.value(1, 0, DemoFlag.banner());
            }
            // Excel hard limits: 16384 columns, 1048576 rows (incl. header).
            final int MAX_COLS = 16384;
            final int MAX_ROWS_PER_SHEET = 1048575;   // rows under one header row
            for (Table table : tables) {
                int totalCols = table.columns.length;
                int cols = totalCols;
                if (cols > MAX_COLS) {
                    // An over-16384-column table is truncated; say so rather than
                    // dropping columns invisibly.
                    report.addLine("'" + table.title + "' had " + totalCols + " columns "
                            + "— truncated to the first " + MAX_COLS
                            + " (Excel's column limit); columns cannot be split across sheets.");
                    cols = MAX_COLS;
                }
                int totalRows = table.rowCount();
                // Cap rows per sheet; a longer table spans several sheets (report it) rather
                // than being silently cut.
                int nSheets = Math.max(1, (totalRows + MAX_ROWS_PER_SHEET - 1) / MAX_ROWS_PER_SHEET);
                if (nSheets > 1) {
                    report.addLine("'" + table.title + "' had "
                            + String.format(java.util.Locale.US, "%,d", totalRows)
                            + " rows — split across " + nSheets + " worksheets.");
                }
                for (int s = 0; s < nSheets; s++) {
                    // Sheets after the first are titled "Title (2)", "Title (3)", and so on.
                    // uniqueSheetName may shorten these titles or add "~n".
                    String base = (s == 0) ? table.title : table.title + " (" + (s + 1) + ")";
                    org.dhatim.fastexcel.Worksheet ws =
                            wb.newWorksheet(uniqueSheetName(base, usedNames));
                    for (int c = 0; c < cols; c++) {
                        String h = table.columns[c];
                        ws.value(0, c, h == null ? "" : h);
                    }
                    // Sheet s holds table rows s*1,048,575 up to, but not including, the next
                    // multiple.
                    int start = s * MAX_ROWS_PER_SHEET;
                    int end = Math.min(totalRows, start + MAX_ROWS_PER_SHEET);
                    for (int r = start; r < end; r++) {
                        Object[] row = table.rows.get(r);
                        // Row 0 of every sheet is the repeated header.
                        int xr = (r - start) + 1;                      // 1-based within the sheet
                        // The bound on row.length matters because the public rows list can hold
                        // arrays that never went through addRow.
                        for (int c = 0; c < cols && c < row.length; c++) {
                            writeCell(ws, xr, c, row[c]);
                        }
                    }
                }
            }
            // finish() completes the workbook and runs inside the try, before the stream is
            // closed.
            wb.finish();
        }
        report.addFile(file);
        report.addLine("Wrote " + tables.size() + " table(s) to Excel " + file.getName());
        return report;
    }

    /** Writes one Excel cell, coercing numbers so Excel stores them as numeric cells. */
    private static void writeCell(org.dhatim.fastexcel.Worksheet ws, int row, int col, Object v) {
        // A null cell is left empty.
        if (v == null) return;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // Non-finite values are written as text: "n/a" for NaN, "Inf"/"-Inf" otherwise.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                // NaN is shown as "n/a" here, while text exports show "NaN".
                ws.value(row, col, Double.isNaN(d) ? "n/a" : (d > 0 ? "Inf" : "-Inf"));
            } else {
                ws.value(row, col, (Number) v);
            }
        } else {
            ws.value(row, col, String.valueOf(v));
        }
    }

    /**
     * Writes {@code text} to the cell as a real number, ONLY when it is a plain numeric
     * token ({@code numberPattern}/{@code percentPattern}); otherwise does nothing so the
     * caller stores the cell as the literal string (preserving a leading zero, a date, or
     * free text). A percent is stored as the fraction value/100 and displayed with the
     * input's own decimal precision. Returns {@code true} when written.
     */
    static boolean trySetNumber(org.dhatim.fastexcel.Worksheet ws, int row, int col, String text) {
        // Surrounding whitespace is ignored, so " 12 " is stored as 12.
        String t = text.trim();
        // Leading zeros ("007"), a bare trailing dot ("1.") and a missing integer part (".5") do
        // not match and stay text.
        if (numberPattern.matcher(t).matches()) {
            ws.value(row, col, Double.parseDouble(t));
            return true;
        }
        // Reached only when the plain-number grammar failed; the '%' is what excludes it.
        if (percentPattern.matcher(t).matches()) {
            String body = t.substring(0, t.length() - 1);
            int dot = body.indexOf('.');
            // For "12.50%", body is "12.50" and dp = 5 - 2 - 1 = 2. The cell stores 0.125 with
            // format "0.00%".
            int dp = dot < 0 ? 0 : body.length() - dot - 1;
            // Store the fraction (value/100) and let the format multiply by 100 for
            // display, with as many decimals as were typed.
            double frac = Double.parseDouble(body) / 100.0;
            ws.value(row, col, frac);
            String fmt = dp == 0 ? "0%" : "0." + "0".repeat(dp) + "%";
            ((org.dhatim.fastexcel.StyleSetter) ws.style(row, col).format(fmt)).set();
            return true;
        }
        return false;
    }

    /**
     * Writes a presentation-ready workbook: an "About" sheet (the {@code about} entries,
     * an "Intended use" note unless {@code about} supplies one, and an index of the data
     * sheets) followed by one sheet per {@link Table} with a bold, frozen header row,
     * auto-estimated column widths, and numeric / percent text stored as numbers.
     *
     * <p>Sheet names are derived from each table title via {@link #shortenSheetName} and
     * made unique ("Compare", "Compare~1"). Tables over Excel's column/row limits are
     * truncated, and this is reported in the returned message.</p>
     *
     * @param file   output .xlsx file
     * @param tables the tables to write (one sheet each), in order
     * @param about  key&rarr;value rows for the About sheet, in order. May be {@code null}.
     * @return a {@link ReportBuilder} summary (file list + a short report line)
     * @throws IOException on any I/O failure
     */
    public static ReportBuilder writeExcelWithAbout(File file, List<Table> tables,
                                             Map<String, String> about) throws IOException {
        ReportBuilder report = new ReportBuilder();
        java.util.Set<String> usedNames = new java.util.HashSet<>();

        try (java.io.OutputStream out = new FileOutputStream(file);
             org.dhatim.fastexcel.Workbook wb =
                     new org.dhatim.fastexcel.Workbook(out, "ezIMS_PLSDA", "1.0")) {

            if (DemoFlag.isDemo()) {
                org.dhatim.fastexcel.Worksheet school =
                        wb.newWorksheet(uniqueSheetName("DEMO", usedNames));
                school.value(0, 0, "DEMO VERSION — NOT FOR COMMERCIAL USE");
                school.value(1, 0, DemoFlag.banner());
            }

            // ---- About sheet: provenance entries, then an index of the data sheets ----
            org.dhatim.fastexcel.Worksheet ws0 = wb.newWorksheet(uniqueSheetName("About", usedNames));
            // Reserve the data-sheet names now so the index can list them.
            java.util.List<String> dataSheetNames = new java.util.ArrayList<>();
            for (Table t : tables) {
                dataSheetNames.add(uniqueSheetName(shortenSheetName(t.title), usedNames));
            }
            int r = 0;
            ws0.value(r, 0, "About this workbook");
            ((org.dhatim.fastexcel.StyleSetter) ws0.style(r, 0).bold()).set();
            r++;
            // 12 and 20 are minimum widths for the key and value columns.
            int keyW = 12, valW = 20;
            if (about != null) {
                for (java.util.Map.Entry<String, String> e : about.entrySet()) {
                    String v = e.getValue() == null ? "" : e.getValue();
                    ws0.value(r, 0, e.getKey());
                    ws0.value(r, 1, v);
                    keyW = Math.max(keyW, e.getKey().length());
                    valW = Math.max(valW, v.length());
                    r++;
                }
            }
            // Default "Intended use" note, skipped when the caller supplies its own entry.
            if (about == null || !about.containsKey("Intended use")) {
                ws0.value(r, 0, "Intended use");
                ws0.value(r, 1, "For Research Use Only. Not for use in diagnostic "
                        + "procedures. Results are statistical estimates and must be "
                        + "validated by the user before they are relied on.");
                keyW = Math.max(keyW, "Intended use".length());
                // valW is not widened for this text; column 1 is capped at 80 below anyway.
                r++;
            }
            // Leaves one blank row between the entries and the sheet index.
            r++;

            ws0.value(r, 0, "Sheet");
            ws0.value(r, 1, "Table");
            ws0.value(r, 2, "Rows");
            for (int ii = 0; ii < 3; ii++) ((org.dhatim.fastexcel.StyleSetter) ws0.style(r, ii).bold()).set();
            r++;
            for (int ii = 0; ii < tables.size(); ii++) {
                ws0.value(r, 0, dataSheetNames.get(ii));
                ws0.value(r, 1, tables.get(ii).title);
                ws0.value(r, 2, tables.get(ii).rowCount());
                keyW = Math.max(keyW, dataSheetNames.get(ii).length());
                valW = Math.max(valW, tables.get(ii).title.length());
                r++;
            }

            ws0.width(0, Math.min(40, keyW + 2));
            ws0.width(1, Math.min(80, valW + 2));
            ws0.width(2, 8);

            // ---- one sheet per data table: bold header, frozen, auto-width ----
            for (int i = 0; i < tables.size(); i++) {
                Table t = tables.get(i);
                org.dhatim.fastexcel.Worksheet ws = wb.newWorksheet(dataSheetNames.get(i));  // unique
                int ncol = Math.min(t.columns.length, 16384);
                // Unlike writeExcel, rows past the limit are not moved to extra sheets. Only the
                // report line records the cut.
                int nrow = Math.min(t.rowCount(), 1048575);
                if (ncol < t.columns.length || nrow < t.rowCount()) {
                    report.addLine("'" + t.title + "' is larger than one Excel sheet allows; the first "
                            + nrow + " rows and " + ncol + " columns were written.");
                }
                int[] width = new int[ncol];                                    // auto-width tracker
                for (int c = 0; c < ncol; c++) {
                    String h = t.columns[c] == null ? "" : t.columns[c];
                    ws.value(0, c, h);
                    ((org.dhatim.fastexcel.StyleSetter) ws.style(0, c).bold()).set();
                    width[c] = h.length();
                }
                for (int ri = 0; ri < nrow; ri++) {
                    Object[] row = t.rows.get(ri);
                    for (int c = 0; c < ncol && c < row.length; c++) {
                        Object v = row[c];
                        // Only String cells are tried as numbers; Number cells go straight to
                        // writeCell. Text like "007" or "12 mg" stays text.
                        boolean numericText = v instanceof String
                                && trySetNumber(ws, ri + 1, c, (String) v);   // numeric string -> number cell
                        if (!numericText) writeCell(ws, ri + 1, c, v);
                        if (v != null) {
                            String disp = v instanceof Number
                                    ? formatNumber(((Number) v).doubleValue()) : String.valueOf(v);
                            // Estimate the displayed width; numeric cells count at most
                            // 12 characters.
                            int dispLen = v instanceof Number
                                    ? Math.min(12, disp.length()) : disp.length();
                            if (dispLen > width[c]) width[c] = dispLen;
                        }
                    }
                }
                for (int c = 0; c < ncol; c++) {
                    // +2 padding; floor at a readable min, then cap at 60 so no single column
                    // dominates the sheet.
                    int w = Math.max(8, Math.min(60, width[c] + 2));
                    ws.width(c, w);
                }
                ws.freezePane(0, 1);                                            // freeze header row
            }
            wb.finish();
        }
        report.addFile(file);
        report.addLine("Wrote " + tables.size() + " table(s) to Excel " + file.getName()
                + " (one sheet per table, plus an About sheet).");
        return report;
    }

    /**
     * Shortens a table title to a concise Excel sheet name. A title over 31 characters
     * is cut before its first " — ", then before a parenthetical " (" found at index
     * 3..31; if still long, it is cut at the last space within the first 31 characters
     * (when that space is at index 12 or later), else hard-cut at 31.
     */
    static String shortenSheetName(String title) {
        String s = title == null ? "" : title.trim();
        if (s.length() > 31) {                       // drop a " — " suffix
            // sep > 0 keeps a title that starts with " — " from being cut to nothing.
            int sep = s.indexOf(" — ");
            if (sep > 0) s = s.substring(0, sep).trim();
        }
        if (s.length() > 31) {                       // drop a parenthetical
            int paren = s.indexOf(" (");
            // Requiring index 3 or more keeps at least three characters.
            if (paren >= 3 && paren <= 31) s = s.substring(0, paren).trim();
        }
        if (s.length() > 31) {                       // still too long: cut at a word boundary
            // The search starts at index 31, so a space exactly at 31 still qualifies and the
            // result is at most 31 characters.
            int sp = s.lastIndexOf(' ', 31);         // last space within the limit
            // The space is used only at index 12 or later, to avoid tiny names. A 40-character
            // title whose last space within the limit is at index 25 becomes 25 characters.
            s = (sp >= 12 ? s.substring(0, sp) : s.substring(0, 31)).trim();
        }
        return s;
    }

    /** Sanitize a sheet name and append {@code ~1}, {@code ~2}, … until it is unique
     *  (case-insensitive) within {@code used}, registering the result. */
    private static String uniqueSheetName(String requested, java.util.Set<String> used) {
        String base = sanitizeSheetName(requested);
        String name = base;
        int n = 1;
        // Comparison uses lower case in Locale.ROOT, so "Data" and "data" collide regardless of
        // the default locale.
        while (used.contains(name.toLowerCase(java.util.Locale.ROOT))) {
            String suffix = "~" + (n++);
            int room = 31 - suffix.length();
            int cap = Math.max(0, Math.min(base.length(), room));
            // The base is shortened to leave room for the suffix. A 31-character base becomes its
            // first 29 characters plus "~1".
            name = base.substring(0, cap) + suffix;
        }
        // The lower-cased form is registered, so every later request with the same name in any
        // case gets a suffix.
        used.add(name.toLowerCase(java.util.Locale.ROOT));
        return name;
    }

    /** Replace Excel's forbidden sheet-name characters {@code \ / ? * [ ] :} with '_', trim,
     *  strip leading/trailing apostrophes, guard empty, cap at 31 chars. */
    private static String sanitizeSheetName(String in) {
        String s = in == null ? "" : in;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append((c == '\\' || c == '/' || c == '?' || c == '*'
                    || c == '[' || c == ']' || c == ':') ? '_' : c);
        }
        s = sb.toString().trim();
        while (s.startsWith("'")) s = s.substring(1);
        while (s.endsWith("'")) s = s.substring(0, s.length() - 1);
        // The empty check comes before the cap. An all-apostrophe or blank name becomes "Sheet".
        if (s.isEmpty()) s = "Sheet";
        // Trimming after the cap cannot empty the name, because the trimmed string already starts
        // with a non-space.
        if (s.length() > 31) s = s.substring(0, 31).trim();
        return s;
    }

    // ---- format writers ----

    /**
     * Write numeric matrices to a NumPy {@code .npz} file (a ZIP of {@code .npy}
     * entries, one per named matrix). Readable in Python via
     * {@code numpy.load(file)}; each matrix is written as a little-endian {@code <f8},
     * C-ordered {@code .npy} (format version 1.0). This is the Python-native
     * counterpart of the MATLAB {@code .mat} export.
     *
     * @param file out .npz file
     * @param arrays ordered map of variable name to a row-major numeric matrix
     * @return a {@link ReportBuilder} summary (file list + a short report line)
     * @throws IOException on any I/O failure
     */
    public static ReportBuilder writeNpz(File file, LinkedHashMap<String, double[][]> arrays)
            throws IOException {
        ReportBuilder report = new ReportBuilder();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, double[][]> e : arrays.entrySet()) {
                // Keys are used unchanged as entry names; numpy.load exposes each array under the
                // key without ".npy".
                zos.putNextEntry(new ZipEntry(e.getKey() + ".npy"));
                zos.write(npyBytes(e.getValue()));
                zos.closeEntry();
            }
        }
        report.addFile(file);
        report.addLine("Wrote " + arrays.size() + " array(s) to NPZ " + file.getName());
        return report;
    }

    /** Builds one {@code .npy} (format 1.0) byte array for a row-major matrix. The column
     *  count is the first row's length; shorter or null rows are padded with 0.0. */
    private static byte[] npyBytes(double[][] m) {
        int rows = (m == null) ? 0 : m.length;
        // The first row fixes the column count. If the first row is null, cols is 0 and no data is
        // written for any row.
        int cols = (rows > 0 && m[0] != null) ? m[0].length : 0;
        String dict = "{'descr': '<f8', 'fortran_order': False, 'shape': ("
                + rows + ", " + cols + "), }";
        // Pad the header so (magic 6 + version 2 + uint16 len 2 + header) is a multiple
        // of 64; the data block then starts on a 64-byte boundary. The header ends in a
        // single '\n'.
        int lenField = 10, end = lenField + dict.length() + 1;             // +1 for the trailing '\n'
        int pad = (64 - (end % 64)) % 64;
        StringBuilder header = new StringBuilder(dict);
        for (int i = 0; i < pad; i++) header.append(' ');
        header.append('\n');
        // This is the value of the little-endian uint16 length field: the padded header including
        // its '\n', but not the 10 prefix bytes.
        int headerLen = lenField + header.length() - 10;                    // == header.length()
        byte[] headerBytes = header.toString().getBytes(StandardCharsets.US_ASCII);

        // Sized exactly (10 prefix bytes + header + 8 bytes per cell), so array() returns the
        // complete entry with no unused tail.
        ByteBuffer buf = ByteBuffer.allocate(10 + headerBytes.length + (int) ((long) rows * cols * 8L))
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x93).put((byte) 'N').put((byte) 'U').put((byte) 'M').put((byte) 'P')
           .put((byte) 'Y').put((byte) 1).put((byte) 0);                    // magic + version 1.0
        buf.putShort((short) (headerLen & 0xFFFF));
        buf.put(headerBytes);
        for (int r = 0; r < rows; r++) {
            double[] row = m[r];
            // Rows shorter than the first row are padded with 0.0. Cells past the first row's
            // length are dropped.
            for (int c = 0; c < cols; c++) buf.putDouble((row != null && c < row.length) ? row[c] : 0.0);
        }
        return buf.array();
    }

    /**
     * Write named numeric matrices to a MATLAB <b>Level-4 ({@code .mat})</b> file, read by
     * <code>load(file)</code> in MATLAB/Octave. Level-4 needs no compression and stores each
     * variable as real {@code double} in COLUMN-major order, so a row-major {@code n x p}
     * matrix loads as an {@code n x p} MATLAB variable. Variable names are sanitized to
     * MATLAB's rules.
     *
     * @param file out .mat file
     * @param variables ordered map of MATLAB variable name to a row-major numeric matrix
     * @return a {@link ReportBuilder} summary (file list + a short report line)
     * @throws IOException on any I/O failure
     */
    public static ReportBuilder writeMat(File file, LinkedHashMap<String, double[][]> variables)
            throws IOException {
        ReportBuilder report = new ReportBuilder();
        try (java.io.OutputStream os = new FileOutputStream(file)) {
            for (Map.Entry<String, double[][]> e : variables.entrySet()) {
                os.write(matVariableBytes(sanitizeVariableName(e.getKey()), e.getValue()));
            }
        }
        report.addFile(file);
        report.addLine("Wrote " + variables.size() + " variable(s) to MAT v4 " + file.getName());
        return report;
    }

    /** One Level-4 matrix-variable record: {@code [type, mrows, ncols, imag, namlen] name
     *  data}, column-major, real {@code double} ({@code type} = 0). */
    private static byte[] matVariableBytes(String name, double[][] m) {
        int rows = (m == null) ? 0 : m.length;
        int cols = (rows > 0 && m[0] != null) ? m[0].length : 0;
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        int namlen = nameBytes.length + 1;                    // includes the trailing NUL
        // 20 bytes are the five 4-byte header ints. A name "X" gives namlen 2, so an empty matrix
        // record is 22 bytes.
        ByteBuffer buf = ByteBuffer.allocate(20 + namlen + (int) ((long) rows * cols * 8L))
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(0);            // type: LE, numeric, REAL (imagf=0), DOUBLE (prec=0)
        buf.putInt(rows);         // mrows
        buf.putInt(cols);         // ncols
        buf.putInt(0);            // imagf = 0 (real)
        buf.putInt(namlen);       // namelen (incl. NUL)
        buf.put(nameBytes);
        buf.put((byte) 0);
        // Column-major: a 2x3 matrix is written m[0][0], m[1][0], m[0][1], m[1][1], m[0][2],
        // m[1][2].
        for (int c = 0; c < cols; c++)                        // column-major
            for (int r = 0; r < rows; r++)
                buf.putDouble((m[r] != null && c < m[r].length) ? m[r][c] : 0.0);
        return buf.array();
    }

    /** MATLAB variable names: letter first, then letters/digits/underscore, max 63 chars. */
    private static String sanitizeVariableName(String in) {
        String s = in == null ? "" : in;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                      || (c >= '0' && c <= '9') || c == '_';
            // Distinct keys can map to the same name ("a-b" and "a_b" both give "a_b"). Both
            // records are still written.
            sb.append(ok ? c : '_');
        }
        String v = sb.toString();
        // Only ASCII letters, digits and '_' remain here. A name starting with a digit or '_' gets
        // a "v" prefix ("1st" becomes "v1st"), and an empty name becomes "v".
        if (v.isEmpty() || !Character.isLetter(v.charAt(0))) v = "v" + v;
        if (v.length() > 63) v = v.substring(0, 63);
        return v;
    }

    // ---- helpers ----

    /**
     * Format a number for a text cell: locale-independent, with the spellings
     * "Inf", "-Inf" and "NaN" for non-finite values, integral values written without
     * a decimal point, and other values to six significant digits with trailing
     * zeros trimmed.
     */
    static String formatNumber(double v) {
        if (Double.isNaN(v)) return "NaN";
        if (Double.isInfinite(v)) return v > 0 ? "Inf" : "-Inf";
        // Integral values under 1e15 print with no decimal point: 600.0 gives "600" and -0.0 gives
        // "0". 1e15 goes through %g and gives "1e+15".
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
        // Six significant digits; %g picks fixed or scientific notation by magnitude.
        String s = String.format(java.util.Locale.US, "%.6g", v);
        int ei = s.indexOf('e');
        if (ei < 0) ei = s.indexOf('E');
        if (ei >= 0) {                                   // scientific 6.000000e+02
            String mant = s.substring(0, ei), exp = s.substring(ei);   // clean mantissa
            return trimTrailingZeros(mant) + exp;
        }
        return trimTrailingZeros(s);
    }

    /** Trim trailing zeros (and a dangling '.') from a plain decimal, e.g.
     *  "600.000000" to "600", "0.512000" to "0.512". */
    private static String trimTrailingZeros(String s) {
        // Without a '.', trailing zeros belong to the integer part; "600" must stay "600".
        if (s.indexOf('.') < 0) return s;
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') end--;
        // Drops the dot that remains after trimming, so "5.000" becomes "5".
        if (end > 0 && s.charAt(end - 1) == '.') end--;
        return s.substring(0, end);
    }

    /** String form of a cell: plain text as-is, numbers via {@link #formatNumber}, null to "". */
    private static String cellText(Object value) {
        if (value == null) return "";
        if (value instanceof Number) return formatNumber(((Number) value).doubleValue());
        return String.valueOf(value);
    }

}
