package de.daltatec.chemlab.io.vocal;

import app.pca.CsvLoader;
import de.daltatec.chemlab.core.Dataset;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the feature table that VOCal hands to the module ({@code .dat}): delimited text with a
 * header row; the first column names the measurement, the last holds the class assigned in
 * VOCal, and the columns between hold the evaluation areas' values. Measurements without a
 * class are left out and reported.
 */
public final class VocalDatReader {

    /**
     * The table read.
     *
     * @param dataset        the classified measurements (a class spelled like "Unknown" included)
     * @param unlabeledRows  one line per measurement left out for having no class
     */
    public record LoadResult(Dataset dataset, List<String> unlabeledRows) {}

    private VocalDatReader() {}

    /**
     * Reads a feature table.
     *
     * @throws IOException           if the file cannot be read or is not laid out as a feature table
     * @throws NumberFormatException if an area value is not a number (the message names its place)
     */
    public static LoadResult read(Path path) throws IOException {
        List<String[]> rows;
        try {
            rows = CsvLoader.readCsvRows(path.toFile());
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        if (rows.isEmpty()) {
            throw new IOException("The feature table is empty.");
        }
        String[] header = rows.get(0);
        int areaCount = header.length - 2;
        if (areaCount < 1) {
            throw new IOException("The feature table needs a measurement column, at least one "
                    + "evaluation area and a class column; its header has " + header.length
                    + " column" + (header.length == 1 ? "" : "s") + ".");
        }
        String[] areas = new String[areaCount];
        for (int a = 0; a < areaCount; a++) {
            String name = header[a + 1].trim();
            areas[a] = name.isEmpty() ? "Area " + (a + 1) : name;
        }

        List<double[]> values = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> unlabeled = new ArrayList<>();
        for (int r = 1; r < rows.size(); r++) {
            String[] row = rows.get(r);
            String name = row[0].trim().isEmpty() ? "Row " + (r + 1) : row[0].trim();
            String label = row.length > areaCount + 1 ? row[areaCount + 1].trim() : "";
            if (label.isEmpty()) {
                unlabeled.add(name);
                continue;
            }
            double[] sample = new double[areaCount];
            for (int a = 0; a < areaCount; a++) {
                String cell = a + 1 < row.length ? row[a + 1].trim() : "";
                sample[a] = parseValue(cell, name, r + 1, areas[a]);
            }
            values.add(sample);
            names.add(name);
            labels.add(label);
        }
        if (values.isEmpty()) {
            throw new IOException("The feature table holds no classified measurement ("
                    + unlabeled.size() + " without a class).");
        }
        Dataset dataset = new Dataset(values.toArray(new double[0][]), areas,
                names.toArray(new String[0]), labels.toArray(new String[0]));
        return new LoadResult(dataset, List.copyOf(unlabeled));
    }

    /** An area value; an empty cell is a missing value, a decimal comma is accepted. */
    private static double parseValue(String cell, String measurement, int line, String area) {
        if (cell.isEmpty()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(cell.indexOf('.') < 0 ? cell.replace(',', '.') : cell);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Line " + line + " (" + measurement + "), area " + area
                    + ": \"" + cell + "\" is not a number.");
        }
    }
}
