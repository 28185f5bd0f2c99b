/*
 * Turns a profiled DataTable into a numeric Dataset. Feature columns are first expanded into model
 * columns, each held as parallel value and missing-flag arrays over all rows; the names are made
 * unique and the columns are transposed into row-major matrices. The missing-value strategy then
 * decides which rows survive, which fill values are computed from those rows, and what replaces
 * each missing cell. The sample-ID and target columns supply names and labels for the same
 * surviving rows.
 */
package de.daltatec.chemlab.data;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Converts a {@link DataTable} into a {@link Dataset}. */
public final class DatasetBuilder {

    /**
     * Builds a {@link Dataset} from the table.
     *
     * <ul>
     *   <li>Feature columns become numeric feature columns; numeric columns are passed
     *       through, categorical/text columns are encoded per {@link ColumnInfo#encoding}.
     *   <li>The {@code TARGET} column supplies the labels.
     *   <li>The {@code SAMPLE_ID} column supplies the sample names, otherwise the rows
     *       are numbered S1, S2, ...
     *   <li>Missing numeric cells follow {@link ImportOptions.MissingStrategy}.
     * </ul>
     *
     * @throws IllegalStateException if no feature columns are selected or
     *                               "drop rows" leaves no data
     */
    public static Dataset build(DataTable table, ImportOptions opts) {
        if (table == null) throw new IllegalArgumentException("table must not be null");
        if (opts == null) throw new IllegalArgumentException("options must not be null");

        List<ColumnInfo> features = table.featureColumns();
        // Only the FEATURE role counts, so target, ID and metadata columns never become model
        // columns.
        if (features.isEmpty()) {
            throw new IllegalStateException(
                    "No feature columns selected — mark at least one numeric column as a feature.");
        }
        int n = table.rowCount();
        ColumnInfo targetCol = table.targetColumn();
        ColumnInfo idCol = table.sampleIdColumn();
        ImportOptions.MissingStrategy strategy = opts.missingStrategy;

        // Expand the feature columns into model columns. `values`/`missing` are
        // indexed [row][model column].
        List<String> colNames = new ArrayList<>();
        List<double[]> colValues = new ArrayList<>();
        List<boolean[]> colMissing = new ArrayList<>();
        for (ColumnInfo ci : features) {
            // The type field, not the profiled numeric flag, chooses the path. A numeric column
            // typed CATEGORICAL is encoded by level, while cells that fail to parse in a column
            // typed NUMERIC become missing.
            if (ci.type == ColumnType.CATEGORICAL || ci.type == ColumnType.TEXT) {
                addEncodedColumn(table, ci, strategy, colNames, colValues, colMissing);
            } else {
                addNumericColumn(table, ci, colNames, colValues, colMissing);
            }
        }
        // This must run before m is taken. Duplicate labels such as two "pH" columns become "pH"
        // and "pH (2)".
        makeUniqueNames(colNames);
        int m = colNames.size();
        // Transposing to [row][column] lets the row filter below test a whole row at once.
        double[][] values = new double[n][m];
        boolean[][] missing = new boolean[n][m];
        for (int j = 0; j < m; j++) {
            double[] cv = colValues.get(j);
            boolean[] cm = colMissing.get(j);
            for (int i = 0; i < n; i++) {
                values[i][j] = cv[i];
                missing[i][j] = cm[i];
            }
        }

        // Row selection: only the drop strategy removes rows.
        boolean dropRows = strategy == ImportOptions.MissingStrategy.DROP_ROWS;
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            boolean drop = false;
            if (dropRows) {
                // Any missing model column drops the row. A one-hot column with a missing cell
                // flags all of its indicator columns as missing.
                for (int j = 0; j < m && !drop; j++) if (missing[i][j]) drop = true;
                // A missing target also drops the row, so under this strategy labels never hold a
                // missing token. The other strategies keep such rows along with the raw target
                // string.
                if (!drop && targetCol != null
                        && DataTable.isMissing(table.cellAt(i, targetCol.index))) drop = true;
            }
            if (!drop) rows.add(i);
        }
        // This is also thrown for a table with no rows, whatever the strategy, since every
        // strategy except DROP_ROWS keeps all n rows.
        if (rows.isEmpty()) {
            throw new IllegalStateException("No rows remain after dropping rows with missing values.");
        }

        // Column statistics for imputation (computed from the rows used).
        boolean imputing = strategy == ImportOptions.MissingStrategy.MEAN_IMPUTE
                || strategy == ImportOptions.MissingStrategy.MEDIAN_IMPUTE;
        double[] fillValue = new double[m];
        if (imputing) {
            for (int j = 0; j < m; j++) {
                // Imputing strategies drop nothing, so these statistics cover every row of the
                // table.
                List<Double> present = new ArrayList<>();
                for (int i : rows) {
                    if (!missing[i][j]) present.add(values[i][j]);
                }
                if (present.isEmpty()) {
                    // A column with no present value at all is filled with 0.
                    fillValue[j] = 0.0;
                } else if (strategy == ImportOptions.MissingStrategy.MEAN_IMPUTE) {
                    double sum = 0;
                    for (double v : present) sum += v;
                    fillValue[j] = sum / present.size();
                } else {
                    double[] sorted = new double[present.size()];
                    for (int k = 0; k < sorted.length; k++) sorted[k] = present.get(k);
                    Arrays.sort(sorted);
                    // Example: present values 9, 1, 2 sort to 1, 2, 9 and fill 2, whereas
                    // MEAN_IMPUTE would fill 4.
                    fillValue[j] = median(sorted);
                }
            }
        }

        // Assemble the output arrays.
        int outRows = rows.size();
        double[][] x = new double[outRows][m];
        String[] sampleNames = new String[outRows];
        String[] labels = targetCol != null ? new String[outRows] : null;
        for (int k = 0; k < outRows; k++) {
            int i = rows.get(k);
            for (int j = 0; j < m; j++) {
                if (!missing[i][j]) {
                    x[k][j] = values[i][j];
                } else {
                    // The switch has no default. Under DROP_ROWS every kept row has no missing
                    // cell, so that arm is not reached in practice, and only KEEP_NAN yields NaN
                    // here.
                    switch (strategy) {
                        case ZERO -> x[k][j] = 0.0;
                        case KEEP_NAN, DROP_ROWS -> x[k][j] = Double.NaN;
                        case MEAN_IMPUTE, MEDIAN_IMPUTE -> x[k][j] = fillValue[j];
                    }
                }
            }
            if (idCol != null) {
                String id = table.cellAt(i, idCol.index);
                // Fallback names count output rows, not table rows. After drops, the third kept
                // row is S3 whatever its table index, and duplicate IDs are passed through
                // unchanged.
                sampleNames[k] = DataTable.isMissing(id) ? "S" + (k + 1) : id;
            } else {
                sampleNames[k] = "S" + (k + 1);
            }
            if (labels != null) {
                labels[k] = table.cellAt(i, targetCol.index);
            }
        }
        // labels is null when no TARGET column exists.
        return new Dataset(x, colNames.toArray(new String[0]), sampleNames, labels);
    }

    /** Adds a numeric column as one model column (non-numeric cells count as missing). */
    private static void addNumericColumn(
            DataTable table, ColumnInfo ci,
            List<String> colNames, List<double[]> colValues, List<boolean[]> colMissing) {
        int n = table.rowCount();
        double[] value = new double[n];
        boolean[] miss = new boolean[n];
        for (int i = 0; i < n; i++) {
            String cell = table.cellAt(i, ci.index);
            // Unparseable text is flagged missing exactly like NA tokens, so it is later treated
            // by the chosen strategy.
            Double v = parseNumber(cell);
            if (v == null) {
                miss[i] = true;
                value[i] = Double.NaN;
            } else {
                value[i] = v;
            }
        }
        colNames.add(ci.label);
        colValues.add(value);
        colMissing.add(miss);
    }

    /** Encodes a categorical/text feature column into one or more model columns. */
    private static void addEncodedColumn(
            DataTable table, ColumnInfo ci, ImportOptions.MissingStrategy strategy,
            List<String> colNames, List<double[]> colValues, List<boolean[]> colMissing) {
        int n = table.rowCount();
        String[] cell = new String[n];
        List<String> distinct = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String v = table.cellAt(i, ci.index);
            if (!DataTable.isMissing(v)) {
                cell[i] = v;
                // Levels keep first-appearance order and are compared as exact strings, so "A" and
                // "a" are separate levels.
                if (!distinct.contains(v)) distinct.add(v);
            }
        }
        // A null encoding falls back to one-hot.
        FeatureEncoding enc = ci.encoding == null ? FeatureEncoding.ONE_HOT : ci.encoding;

        if (enc == FeatureEncoding.ONE_HOT) {
            // The 50-level limit applies only to one-hot; label and ordinal encoding accept any
            // number of levels.
            if (distinct.size() > 50) {
                throw new IllegalStateException("Column '" + ci.label + "' has " + distinct.size()
                        + " distinct values — too many to encode. Use Label encoding,"
                        + " mark it Metadata, or exclude it.");
            }
            for (String level : distinct) {
                double[] value = new double[n];
                boolean[] miss = new boolean[n];
                for (int i = 0; i < n; i++) {
                    // A missing cell marks this row missing in every indicator rather than
                    // all-zero.
                    if (cell[i] == null) {
                        miss[i] = true;
                        value[i] = Double.NaN;
                    } else {
                        value[i] = cell[i].equals(level) ? 1.0 : 0.0;
                    }
                }
                // Indicator names join the label and the level, for example "Solvent=water".
                colNames.add(ci.label + "=" + level);
                colValues.add(value);
                colMissing.add(miss);
            }
        } else {
            // Label/ordinal encoding: one numeric column with level indices.
            List<String> levelOrder = enc == FeatureEncoding.ORDINAL && ci.ordinalLevels != null
                    ? ci.ordinalLevels
                    : encodeLevels(enc, distinct);
            // Imputing strategies map missing or unlisted levels to an extra
            // index; otherwise they stay missing.
            boolean imputeUnknown =
                    strategy == ImportOptions.MissingStrategy.ZERO
                    || strategy == ImportOptions.MissingStrategy.MEAN_IMPUTE
                    || strategy == ImportOptions.MissingStrategy.MEDIAN_IMPUTE;
            // Unknown cells get one past the last level. With levels A, B, C, an unlisted or
            // missing cell gets 3 under ZERO or the imputing strategies, so it is never flagged
            // missing, never imputed and never set to zero.
            double unknownIndex = levelOrder.size();
            double[] value = new double[n];
            boolean[] miss = new boolean[n];
            for (int i = 0; i < n; i++) {
                // A cell absent from explicit ordinalLevels also yields -1 and is handled like a
                // missing one.
                int idx = cell[i] == null ? -1 : levelOrder.indexOf(cell[i]);
                if (idx >= 0) {
                    value[i] = idx;
                } else if (imputeUnknown) {
                    value[i] = unknownIndex;
                } else {
                    miss[i] = true;
                    value[i] = Double.NaN;
                }
            }
            colNames.add(ci.label);
            colValues.add(value);
            colMissing.add(miss);
        }
    }

    /**
     * Label encoding keeps the levels in order of first appearance; ordinal
     * encoding without explicit levels sorts them numerically if every level
     * is a number, otherwise keeps the order of first appearance.
     */
    private static List<String> encodeLevels(FeatureEncoding enc, List<String> levels) {
        if (enc != FeatureEncoding.ORDINAL) {
            return levels;
        }
        List<Double> numeric = new ArrayList<>();
        for (String l : levels) {
            Double d = parseNumber(l);
            // A single non-numeric level keeps first-appearance order for all the levels.
            if (d == null) return levels;
            numeric.add(d);
        }
        List<String> sorted = new ArrayList<>(levels);
        // Each level's parsed value is looked up by its position in the original list, so "10",
        // "2", "5" sort to 2, 5, 10. Levels that parse equal, such as "1" and "1.0", keep their
        // relative order because List.sort is stable.
        sorted.sort((a, b) -> Double.compare(
                numeric.get(levels.indexOf(a)), numeric.get(levels.indexOf(b))));
        return sorted;
    }

    private static void makeUniqueNames(List<String> names) {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < names.size(); i++) {
            String base = names.get(i);
            // Set.add returns false for a name already seen. The loop then tries " (2)", " (3)"
            // and so on until one is free, and each generated name is also recorded so later
            // duplicates skip it.
            if (seen.add(base)) continue;
            int k = 2;
            while (!seen.add(base + " (" + k + ")")) k++;
            names.set(i, base + " (" + k + ")");
        }
    }

    private static Double parseNumber(String cellValue) {
        // Returning null for both missing tokens and unparseable text lets callers treat the two
        // alike as missing.
        if (DataTable.isMissing(cellValue)) return null;
        try {
            return Double.parseDouble(cellValue.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Expects ascending input; an even length averages the two middle values, for example 1, 3, 5,
     * 7 gives 4.
     */
    private static double median(double[] s) {
        int n = s.length;
        if (n == 0) return Double.NaN;
        if (n % 2 == 1) return s[n / 2];
        return (s[n / 2 - 1] + s[n / 2]) / 2.0;
    }
}
