package app.pca;

import de.daltatec.chemlab.data.DataTable;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Universeller Tabellen-Einleser: erkennt das Format anhand der Dateiendung und liest CSV/TXT
 * (via Trennzeichen-Erkennung) oder XLSX. Der Header wird als Spaltennamen verwendet.
 */
public final class DataFileLoader {

    /**
     * Liest eine {@code .csv}-, {@code .txt}- oder {@code .xlsx}-Datei in ein {@link DataTable}.
     * Erste Zeile = Header (Spaltennamen); leere Header werden zu {@code Column1..N}, leere Zellen
     * zu {@code null}. Der Dateiname dient als Tabellenname.
     *
     * @param file CSV-, TXT- oder XLSX-Datei
     * @return Tabelle mit Zellwerten, Spaltennamen und Dateinamen
     * @throws IllegalArgumentException bei fehlender Datei oder nicht unterstützter Dateiendung
     * @throws UncheckedIOException     bei Ein-/Ausgabefehlern
     */
    public static DataTable load(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        List<String[]> rows;
        // The extension arrives lower-cased, so "DATA.CSV" works. Names without a usable extension
        // yield "" and land in the default branch.
        switch (extensionOf(file)) {
            case "csv":
            case "txt":
                rows = readCsvFile(file);
                break;
            case "xlsx":
                rows = XlsxReader.readRows(file);
                break;
            default:
                throw new IllegalArgumentException("Unsupported file type: " + file.getName()
                        + " (expected .csv, .txt or .xlsx)");
        }
        return toDataTable(rows, file);
    }

    /**
     * Wandelt die eingelesenen Rohzeilen in ein {@link DataTable}. Die erste Zeile ist der Header;
     * fehlende Header werden durch {@code Column1..N} ersetzt; Zellen, die {@link #isBlank blank}
     * sind, werden in der Matrix zu {@code null}.
     */
    private static DataTable toDataTable(List<String[]> rows, File file) {
        DataTable ds;
        // A file without rows gives an empty table rather than an error.
        if (rows.isEmpty()) {
            ds = new DataTable(new String[0][0], new ArrayList<>());
        } else {
            String[] headerRow = rows.get(0);
            // Each call removes at most one leading U+FEFF. CSV rows have already been stripped
            // once in CsvLoader.
            stripBom(headerRow);
            // The header width fixes the column count. Data rows are cut or padded to it: with a
            // 3-column header, "1,2" becomes [1, 2, null] and "1,2,3,4" loses its fourth cell.
            int nCols = headerRow.length;

            List<String> headers = new ArrayList<>(nCols);
            for (int c = 0; c < nCols; c++) {
                String h = headerRow[c];
                // Placeholders are 1-based: a blank first header becomes "Column1".
                headers.add(isBlank(h) ? ("Column" + (c + 1)) : h);
            }

            int nRows = rows.size() - 1;
            String[][] matrix = new String[nRows][nCols];
            for (int r = 0; r < nRows; r++) {
                String[] row = rows.get(r + 1);
                for (int c = 0; c < nCols; c++) {
                    String cell = (c < row.length) ? row[c] : null;
                    // Whitespace-only cells become null. Other cells are kept as they are.
                    matrix[r][c] = isBlank(cell) ? null : cell;
                }
            }
            ds = new DataTable(matrix, headers);
        }
        // The name is set on the empty table as well.
        ds.name = file.getName();
        return ds;
    }

    /** Liest eine CSV-/TXT-Datei (Trennzeichen-Erkennung, UTF-8/Fallback) als Zeilen von Strings. */
    private static List<String[]> readCsvFile(File file) {
        return CsvLoader.readCsvRows(file);
    }

    /** {@code true}, wenn der Wert {@code null} oder nur Leer-/Whitespace-Zeichen ist. */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void stripBom(String[] header) {
        if (header.length > 0 && header[0] != null && !header[0].isEmpty() && header[0].charAt(0) == '\uFEFF') {
            header[0] = header[0].substring(1);
        }
    }

    /** Endung klein, ohne Punkt; leer, wenn der Name keinen Punkt hat oder auf einen Punkt endet. */
    private static String extensionOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Examples: "README" and "data." yield "", while "a.tar.CSV" yields "csv".
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
