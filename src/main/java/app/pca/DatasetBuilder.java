package app.pca;

import de.daltatec.chemlab.core.Dataset;

import java.util.List;
import java.util.Locale;

/**
 * Erkennt in einer Tabelle (Zeilen von Feldern) eine optionale Label-Spalte (letzte Spalte) und eine
 * optionale Sample-Namen-Spalte (erste Spalte) und baut daraus ein {@link Dataset} (Samples × Merkmale).
 */
final class DatasetBuilder {

    /** Baut ein {@link Dataset} (Samples × Merkmale) aus bereits eingelesenen Zeilen. */
    static Dataset buildDataset(List<String[]> rows) {
        // At least a header and one data row are required.
        validateRows(rows);

        String[] header = rows.get(0);
        int nCols = header.length;
        int dataRows = rows.size() - 1;

        // Label-Spalte = letzte Spalte, wenn ihr Kopf nach Label aussieht oder sie überwiegend
        // nicht-numerisch ist.
        boolean labelColumnPresent = nCols >= 1 && (looksLikeLabel(header[nCols - 1]) || isMostlyNonNumeric(rows, nCols - 1));
        int labelColIdx = labelColumnPresent ? nCols - 1 : -1;

        // Sample-Namen-Spalte = erste Spalte, wenn sie überwiegend nicht-numerisch ist.
        int featureStart = 0;
        int featureEndExclusive = labelColumnPresent ? nCols - 1 : nCols;
        // The first column becomes sample names only when it is not the label column, at least one
        // feature column remains before the label, and it is at least half non-numeric. With two
        // columns (text, text) both are consumed and featureCount is 0.
        boolean nameColumnPresent = nCols >= 1
                && (!labelColumnPresent || labelColIdx != 0)
                && featureEndExclusive > 0
                && isMostlyNonNumeric(rows, 0);
        if (nameColumnPresent) {
            featureStart = 1;
        }
        if (featureStart > featureEndExclusive) {
            featureStart = featureEndExclusive;
        }

        int featureCount = Math.max(0, featureEndExclusive - featureStart);
        String[] featureNames = new String[featureCount];
        for (int c = 0; c < featureCount; c++) {
            int col = featureStart + c;
            // The fallback uses the 1-based file column, not the feature index. With a name
            // column, a blank header in the second column gives "F2".
            featureNames[c] = orDefault(header[col], "F" + (col + 1));
        }

        double[][] data = new double[dataRows][featureCount];
        String[] sampleNames = new String[dataRows];
        // Stays null when there is no label column, and Dataset receives null.
        String[] sampleLabels = labelColumnPresent ? new String[dataRows] : null;

        for (int r = 0; r < dataRows; r++) {
            String[] row = rows.get(r + 1);
            for (int c = 0; c < featureCount; c++) {
                int col = featureStart + c;
                // Cells missing from short rows and unparsable cells both become NaN.
                data[r][c] = col < row.length ? parseDouble(row[col]) : Double.NaN;
            }
            sampleNames[r] = nameColumnPresent ? rowName(row, 0, r) : ("S" + (r + 1));
            if (sampleLabels != null) {
                String v = labelColIdx < row.length ? row[labelColIdx] : null;
                // Labels are trimmed, and a missing label becomes "".
                sampleLabels[r] = v == null ? "" : v.trim();
            }
        }

        return new Dataset(data, featureNames, sampleNames, sampleLabels);
    }

    private static void validateRows(List<String[]> rows) {
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("File contains no rows.");
        }
        if (rows.size() < 2) {
            throw new IllegalArgumentException("File contains a header but no data rows.");
        }
    }

    /** Erkennt ein Label-Feld am Spaltenkopf (enthält class/label oder ist group, category, target, y). */
    static boolean looksLikeLabel(String headerName) {
        if (headerName == null) {
            return false;
        }
        String lower = headerName.trim().toLowerCase(Locale.ROOT);
        // "class" and "label" match as substrings, so "subclass" counts. The other names must
        // match exactly after trimming. Locale.ROOT keeps lower-casing independent of the default
        // locale.
        return lower.contains("class")
                || lower.contains("label")
                || lower.equals("group")
                || lower.equals("category")
                || lower.equals("target")
                || lower.equals("y");
    }

    /** Prüft, ob mindestens die Hälfte der ausgefüllten Zellen in Spalte {@code col} nicht numerisch ist. */
    static boolean isMostlyNonNumeric(List<String[]> rows, int col) {
        int seen = 0;
        int nonNumeric = 0;
        // Starts at 1 to skip the header. Blank cells are not counted: 2 non-numeric out of 4
        // filled gives true, and an all-blank column gives false.
        for (int r = 1; r < rows.size(); r++) {
            String[] row = rows.get(r);
            String v = col < row.length ? row[col] : null;
            if (v == null || v.trim().isEmpty()) {
                continue;
            }
            seen++;
            if (tryParseDouble(v) == null) {
                nonNumeric++;
            }
        }
        return seen > 0 && nonNumeric * 2 >= seen;
    }

    /** Parst eine Zelle; leere oder nicht parsbare Werte ergeben {@code NaN}. */
    static double parseDouble(String raw) {
        Double v = tryParseDouble(raw);
        return v == null ? Double.NaN : v;
    }

    static Double tryParseDouble(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            // Double.parseDouble also accepts "NaN", "Infinity" and a trailing "d"/"f". A decimal
            // comma such as "1,5" fails and yields null.
            return Double.parseDouble(s);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Zeilenbeschriftung: nutzt das Feld in {@code nameIdx}, sonst Fallback {@code S<n>}. */
    private static String rowName(String[] row, int nameIdx, int sampleIdx) {
        String v = nameIdx < row.length ? row[nameIdx] : null;
        return (v == null || v.trim().isEmpty()) ? ("S" + (sampleIdx + 1)) : v.trim();
    }

    private static String orDefault(String name, String fallback) {
        return (name == null || name.trim().isEmpty()) ? fallback : name.trim();
    }
}
