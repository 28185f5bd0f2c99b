/*
 * Builds a six-row table of text cells, profiles its columns and lets ColumnRoleAssigner guess
 * each column's role. DatasetBuilder then turns the table into a Dataset. Profiling comes before
 * role assignment, and the roles, encodings and missing-value strategy set on ColumnInfo and
 * ImportOptions steer the build. One test one-hot encodes the soil column and imputes medians. The
 * other encodes soil as ordinal, drops incomplete rows, and finally expects the build to throw
 * once every column is metadata.
 */
package de.daltatec.chemlab.data;

import de.daltatec.chemlab.assistant.TrafficLight;
import de.daltatec.chemlab.core.Dataset;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Import: profile the columns, guess their roles, build the model dataset. */
class DataImportTest {

    private static DataTable table() {
        // Two cells are missing, the NA in f2 of S2 and the empty f1 of S5. The const column holds
        // 5 in every row, and each class has three rows.
        String[][] cells = {
            {"S1", "ctrl", "clay", "1.0", "10", "5"},
            {"S2", "ctrl", "sand", "2.0", "NA", "5"},
            {"S3", "ctrl", "clay", "3.0", "30", "5"},
            {"S4", "case", "sand", "4.0", "40", "5"},
            {"S5", "case", "clay", "", "50", "5"},
            {"S6", "case", "sand", "6.0", "60", "5"},
        };
        return new DataTable(cells, List.of("Sample", "Class", "Soil", "f1", "f2", "const"));
    }

    @Test
    void rolesAreGuessedAndTheDatasetIsBuilt() {
        DataTable table = table();
        // Fills each column's stats, which the role guesses and the missing-ratio check below both
        // read.
        ColumnProfiler.profile(table);
        List<Finding2> summary = ColumnRoleAssigner.assignRoles(table);
        List<ColumnInfo> c = table.getColumns();
        assertEquals(ColumnRole.SAMPLE_ID, c.get(0).role);
        assertEquals(ColumnRole.TARGET, c.get(1).role);
        assertEquals(ColumnRole.METADATA, c.get(2).role);
        assertEquals(ColumnRole.FEATURE, c.get(3).role);
        // The all-5 column is expected to be excluded rather than kept as a feature.
        assertEquals(ColumnRole.EXCLUDED, c.get(5).role);
        assertEquals(TrafficLight.GREEN, summary.get(0).level());
        // f2 has one missing cell, the NA in S2, out of six rows.
        assertEquals(1.0 / 6, c.get(4).stats.missingRatio, 1e-12);

        // The user takes the soil type in as a one-hot feature and imputes medians.
        c.get(2).role = ColumnRole.FEATURE;
        ImportOptions options = new ImportOptions();
        options.missingStrategy = ImportOptions.MissingStrategy.MEDIAN_IMPUTE;
        // Soil's one-hot columns are expected first, followed by f1 and f2, and the target column
        // supplies the labels.
        Dataset data = DatasetBuilder.build(table, options);
        assertArrayEquals(new String[] {"Soil=clay", "Soil=sand", "f1", "f2"}, data.getFeatureNames());
        assertArrayEquals(new String[] {"S1", "S2", "S3", "S4", "S5", "S6"}, data.getSampleNames());
        // S2 is sand, so Soil=clay is 0 and Soil=sand is 1. Its NA in f2 becomes the median of 10,
        // 30, 40, 50 and 60, which is 40.
        assertArrayEquals(new double[] {0, 1, 2.0, 40}, data.getValues()[1], 1e-12);
        // S5 is clay, and its empty f1 becomes the median of 1, 2, 3, 4 and 6, which is 3.
        assertArrayEquals(new double[] {1, 0, 3.0, 50}, data.getValues()[4], 1e-12);
        // Labels are expected in first-seen order, ctrl before case.
        assertEquals(List.of("ctrl", "case"), data.distinctLabels());
    }

    @Test
    void ordinalEncodingAndDroppingRows() {
        DataTable table = table();
        ColumnProfiler.profile(table);
        ColumnRoleAssigner.assignRoles(table);
        ColumnInfo soil = table.getColumns().get(2);
        soil.role = ColumnRole.FEATURE;
        soil.encoding = FeatureEncoding.ORDINAL;
        // Each level's position in this list is its code, so sand is 0 and clay is 1.
        soil.ordinalLevels = List.of("sand", "clay");
        ImportOptions options = new ImportOptions();
        options.missingStrategy = ImportOptions.MissingStrategy.DROP_ROWS;
        Dataset data = DatasetBuilder.build(table, options);
        assertEquals(4, data.sampleCount());
        assertArrayEquals(new String[] {"S1", "S3", "S4", "S6"}, data.getSampleNames());
        // Rows with a missing cell (S2, S5) are gone; the soil column holds the given level order.
        double[] soilColumn = new double[4];
        // The ordinal soil column is feature 0 of the built dataset.
        for (int i = 0; i < 4; i++) soilColumn[i] = data.getValues()[i][0];
        // S1 and S3 are clay, coded 1; S4 and S6 are sand, coded 0.
        assertArrayEquals(new double[] {1, 1, 0, 0}, soilColumn, 1e-12);

        // Setting every column to metadata, including the sample id and the class, must make the
        // build throw.
        for (ColumnInfo col : table.getColumns()) col.role = ColumnRole.METADATA;
        assertThrows(IllegalStateException.class, () -> DatasetBuilder.build(table, options));
    }
}
