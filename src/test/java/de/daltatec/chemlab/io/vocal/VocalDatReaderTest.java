/*
 * Checks that VocalDatReader turns a measurement table into a Dataset, reports the rows that have
 * no class, and fails on malformed input with the exact messages users see. The first test reads a
 * stub file given by a relative path. The others each write a small table into a JUnit temporary
 * directory, so every case sees only its own file.
 */
package de.daltatec.chemlab.io.vocal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltatec.chemlab.classify.predict.UnknownSamples;
import de.daltatec.chemlab.core.Dataset;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VocalDatReaderTest {

    @TempDir
    Path dir;

    @Test
    void readsTheSampleTableAndReportsTheUnclassifiedMeasurement() throws Exception {
        // The path is relative, so the test has to run from the project root, where the stub file
        // lives.
        VocalDatReader.LoadResult result = VocalDatReader.read(Path.of("stubs/vocal/sample.dat"));
        Dataset data = result.dataset();
        assertEquals(32, data.sampleCount());
        assertEquals(12, data.featureCount());
        assertEquals("401", data.getFeatureNames()[0]);
        assertEquals("M001", data.getSampleNames()[0]);
        assertEquals(803.2, data.getValues()[0][0], 1e-9);
        assertEquals(List.of("Fresh", "Stored", "Spoiled", "Unknown"), data.distinctLabels());
        assertEquals("Unknown", UnknownSamples.findUnknownLabel(data));
        // Only M031 comes back as a row without any class. That is separate from the rows that
        // carry the "Unknown" label.
        assertEquals(List.of("M031"), result.unlabeledRows());
    }

    @Test
    void semicolonTableWithDecimalCommaAndEmptyCell() throws Exception {
        // Semicolon separators with decimal commas: "1,5" must be read as 1.5. The empty cell
        // between two semicolons must become NaN, not a parse error.
        Path table = Files.writeString(dir.resolve("de.dat"),
                "Messung;A1;A2;Klasse\nm1;1,5;;Apfel\nm2;2;3,25;Birne\n");
        Dataset data = VocalDatReader.read(table).dataset();
        assertArrayEquals(new double[]{1.5, Double.NaN}, data.getValues()[0]);
        assertArrayEquals(new double[]{2.0, 3.25}, data.getValues()[1]);
    }

    @Test
    void malformedTablesGiveTheMessageTheModuleShows() throws Exception {
        Path badValue = Files.writeString(dir.resolve("bad.dat"),
                "Measurement\t407\t408\tClass\nM1\t1.0\t2.0\tA\nM2\t1.5\tn/a\tB\n");
        NumberFormatException notNumber = assertThrows(NumberFormatException.class,
                () -> VocalDatReader.read(badValue));
        assertEquals("Line 3 (M2), area 408: \"n/a\" is not a number.", notNumber.getMessage());

        // This table has only the measurement and class columns, so there is no feature column and
        // the file is refused.
        Path noAreas = Files.writeString(dir.resolve("narrow.dat"), "Measurement\tClass\nM1\tA\n");
        IOException narrow = assertThrows(IOException.class, () -> VocalDatReader.read(noAreas));
        assertTrue(narrow.getMessage().startsWith("The feature table needs a measurement column"));

        // The only row has an empty class cell. No classified measurement is left, and the message
        // gives the count of rows without a class.
        Path noClass = Files.writeString(dir.resolve("open.dat"), "Measurement\t407\tClass\nM1\t1.0\t\n");
        IOException unclassified = assertThrows(IOException.class, () -> VocalDatReader.read(noClass));
        assertEquals("The feature table holds no classified measurement (1 without a class).",
                unclassified.getMessage());

        // A file that does not exist also comes back as an IOException.
        assertThrows(IOException.class, () -> VocalDatReader.read(dir.resolve("missing.dat")));
    }
}
