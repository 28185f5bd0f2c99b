/*
 * Writes a small table to CSV, XLSX and JSON and numeric arrays to NPZ and MAT, then reads each
 * file back with Commons CSV, fastexcel, Jackson, or byte-level parsing of the NumPy and MAT
 * layouts. The CSV, XLSX and JSON tests share one table whose text cells hold a comma, a quote and
 * a newline, next to a small negative number. The NPZ and MAT tests use one 2×3 matrix, and the
 * MAT test adds a second, 1×1 variable.
 */
package de.daltatec.chemlab.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableExporterTest {

    @TempDir
    Path dir;

    /** Cells that need quoting (delimiter, quote, newline) next to plain numbers. */
    private static Table table() {
        // Double.toString would print -0.000125 in exponent form, and the note in this row holds
        // both a quote and a line break.
        return new Table("Scores", "Sample", "PC1", "Note")
                .addRow("S1", 1.5, "a,b")
                .addRow("S2", -0.000125, "say \"hi\"\nthen");
    }

    @Test
    void csvRoundTripsQuotedCellsAndNumbers() throws Exception {
        File file = dir.resolve("t.csv").toFile();
        TableExporter.writeCsv(file, table());
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // RFC 4180 parsing undoes the quoting, so the cell values must come back exactly.
            List<CSVRecord> records = CSVFormat.RFC4180.parse(in).getRecords();
            assertEquals(3, records.size());
            assertEquals(List.of("Sample", "PC1", "Note"), records.get(0).toList());
            assertEquals(List.of("S1", "1.5", "a,b"), records.get(1).toList());
            // The number comes back as -0.000125, not in exponent form.
            assertEquals(List.of("S2", "-0.000125", "say \"hi\"\nthen"), records.get(2).toList());
        }
    }

    @Test
    void xlsxRoundTripsNumbersAsNumbersAndTextAsText() throws Exception {
        File file = dir.resolve("t.xlsx").toFile();
        TableExporter.writeExcel(file, List.of(table()));
        try (ReadableWorkbook wb = new ReadableWorkbook(file)) {
            // The sheet takes its name from the table's title.
            assertEquals("Scores", wb.getFirstSheet().getName());
            List<Row> rows = wb.getFirstSheet().read();
            assertEquals(3, rows.size());
            assertEquals("PC1", rows.get(0).getCell(1).asString());
            // A zero tolerance means the doubles survive without rounding.
            assertEquals(1.5, rows.get(1).getCell(1).asNumber().doubleValue(), 0.0);
            assertEquals(-0.000125, rows.get(2).getCell(1).asNumber().doubleValue(), 0.0);
            assertEquals("say \"hi\"\nthen", rows.get(2).getCell(2).asString());
        }
    }

    @Test
    void jsonNpzAndMatFilesParse() throws Exception {
        File json = dir.resolve("t.json").toFile();
        TableExporter.writeJson(json, List.of(table()));
        JsonNode root = new ObjectMapper().readTree(json);
        // Each table is nested under its title, with a columns array and a rows array of arrays.
        assertEquals("Note", root.get("Scores").get("columns").get(2).asText());
        assertEquals(-0.000125, root.get("Scores").get("rows").get(1).get(1).asDouble(), 0.0);

        double[][] m = {{1, 2, 3}, {4, 5, 6.5}};
        LinkedHashMap<String, double[][]> arrays = new LinkedHashMap<>();
        arrays.put("scores", m);

        File npz = dir.resolve("t.npz").toFile();
        TableExporter.writeNpz(npz, arrays);
        try (ZipFile zip = new ZipFile(npz)) {
            ZipEntry entry = zip.getEntry("scores.npy");
            byte[] bytes = zip.getInputStream(entry).readAllBytes();
            ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The .npy magic is the byte 0x93 followed by ASCII NUMPY.
            assertEquals((byte) 0x93, buf.get());
            assertEquals("NUMPY", new String(bytes, 1, 5, StandardCharsets.US_ASCII));
            // Bytes 6 and 7 hold the format version and are skipped; the header length is a
            // little-endian unsigned 16-bit value at offset 8.
            buf.position(8);
            int headerLen = buf.getShort() & 0xFFFF;
            String header = new String(bytes, 10, headerLen, StandardCharsets.US_ASCII);
            assertTrue(header.contains("'shape': (2, 3)"), header);
            // The 10 preamble bytes plus the header must end on a multiple of 64, so the data
            // starts aligned.
            assertEquals(0, (10 + headerLen) % 64, "data block is 64-byte aligned");
            buf.position(10 + headerLen);
            double[] data = new double[6];
            for (int i = 0; i < 6; i++) {
                data[i] = buf.getDouble();
            }
            // Row-major order: the rows of m follow one another.
            assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6.5}, data, 0.0);
        }

        arrays.put("2nd-var", new double[][]{{7}});
        File mat = dir.resolve("t.mat").toFile();
        TableExporter.writeMat(mat, arrays);
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(mat.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The first five words are a 0, the row count 2, the column count 3, another 0, and the
        // name length.
        assertEquals(0, buf.getInt());
        assertEquals(2, buf.getInt());
        assertEquals(3, buf.getInt());
        assertEquals(0, buf.getInt());
        int nameLen = buf.getInt();
        byte[] name = new byte[nameLen];
        buf.get(name);
        // The name length includes the trailing NUL.
        assertEquals("scores\0", new String(name, StandardCharsets.US_ASCII));
        double[] columnMajor = new double[6];
        for (int i = 0; i < 6; i++) {
            columnMajor[i] = buf.getDouble();
        }
        // MAT data is stored column by column: 1, 4, 2, 5, 3, 6.5.
        assertArrayEquals(new double[]{1, 4, 2, 5, 3, 6.5}, columnMajor, 0.0);
        // The second variable follows, its name made a valid MATLAB identifier.
        buf.position(buf.position() + 16);
        // The 16 skipped bytes are the second variable's first four header words, which come
        // before its name length.
        name = new byte[buf.getInt()];
        buf.get(name);
        // A leading digit gets a v prefix, and the hyphen becomes an underscore.
        assertEquals("v2nd_var\0", new String(name, StandardCharsets.US_ASCII));
        assertEquals(7.0, buf.getDouble(), 0.0);
    }
}
