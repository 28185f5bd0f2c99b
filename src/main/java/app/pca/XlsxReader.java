package app.pca;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.dhatim.fastexcel.reader.Cell;
import org.dhatim.fastexcel.reader.CellType;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;

/**
 * Reads the first worksheet of an {@code .xlsx} workbook into string rows, using the
 * {@code fastexcel-reader} library.
 */
public final class XlsxReader {

    /**
     * Reads all rows of the first sheet as string arrays. Numeric cells are rendered via
     * {@code BigDecimal#toPlainString}; other cells use their text.
     *
     * @param file the {@code .xlsx} file
     * @return rows, one string array per sheet row
     * @throws IllegalArgumentException if the workbook has no sheets
     * @throws UncheckedIOException     on I/O errors
     */
    public static List<String[]> readRows(File file) {
        try (ReadableWorkbook workbook = new ReadableWorkbook(file)) {
            Sheet sheet = workbook.getFirstSheet();
            if (sheet == null) {
                throw new IllegalArgumentException("Workbook has no sheets: " + file);
            }
            List<Row> sheetRows = sheet.read();
            List<String[]> out = new ArrayList<>(sheetRows.size());
            for (Row r : sheetRows) {
                // Row lengths follow the sheet and may differ from row to row.
                int n = r.getCellCount();
                String[] cells = new String[n];
                for (int c = 0; c < n; c++) {
                    cells[c] = readCell(r, c);
                }
                out.add(cells);
            }
            return out;
        } catch (IOException ioe) {
            throw new UncheckedIOException("Failed to read XLSX file: " + file, ioe);
        }
    }

    /**
     * Reads a cell as text; missing cells give an empty string. For numeric cells the
     * {@code BigDecimal} value is rendered with {@code toPlainString()}, so no scientific
     * notation appears.
     */
    private static String readCell(Row row, int col) {
        Cell cell = row.getCell(col);
        if (cell == null) {
            // Missing cells give "" here. DatasetBuilder treats "" as blank, the same as null.
            return "";
        }
        // toPlainString avoids exponent notation. Example: a stored 1.5E-7 becomes "0.00000015".
        if (cell.getType() == CellType.NUMBER) {
            BigDecimal raw = cell.asNumber();
            // A numeric cell without a number falls through to its text.
            if (raw != null) {
                return raw.toPlainString();
            }
        }
        String text = cell.getText();
        return text == null ? "" : text;
    }
}
