/*
 * Profiles each column of a table: it collects the non-missing cells and their frequencies, checks
 * whether every present value parses as a double, and then writes counts, numeric summaries or a
 * category histogram, a derived type and assessment flags into the column's stats. Both
 * originalType and type are overwritten with the derived type, so any type chosen earlier is
 * replaced on a re-run.
 */
package de.daltatec.chemlab.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ColumnProfiler {

    /**
     * Computes {@link ColumnInfo#stats}, {@link ColumnInfo#originalType}, and
     * {@link ColumnInfo#type} for every column of the table.
     */
    public static void profile(DataTable table) {
        if (table == null) {
            throw new IllegalArgumentException("table must not be null");
        }
        int rows = table.rowCount();

        for (ColumnInfo column : table.getColumns()) {
            String[] cells = table.columnValues(column.index);

            List<String> present = new ArrayList<>();
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String cell : cells) {
                if (!DataTable.isMissing(cell)) {
                    present.add(cell);
                    counts.merge(cell, 1, Integer::sum);
                }
            }
            int nonMissing = present.size();
            int missing = rows - nonMissing;
            int distinct = counts.size();

            // Numeric when every present value parses as a number.
            boolean numeric = true;
            double[] values = new double[nonMissing];
            for (int k = 0; k < nonMissing; k++) {
                try {
                    // Trimming lets padded numbers such as " 3.5 " count. The first failure stops
                    // the loop and leaves later slots at zero. That is harmless, because values is
                    // only read while numeric is still true.
                    values[k] = Double.parseDouble(present.get(k).trim());
                } catch (NumberFormatException e) {
                    numeric = false;
                    break;
                }
            }

            ColumnStats s = column.stats;
            s.nonMissingCount = nonMissing;
            s.missingCount = missing;
            s.missingRatio = rows == 0 ? 0.0 : missing / (double) rows;
            s.distinctCount = distinct;
            s.numeric = numeric;

            // An all-missing column keeps numeric true, since the parse loop never runs. It still
            // lands in the else branch, so its statistics are NaN and categories stays null.
            if (numeric && nonMissing > 0) {
                double sum = 0;
                for (double v : values) sum += v;
                double mean = sum / nonMissing;
                double[] sorted = values.clone();
                Arrays.sort(sorted);
                double variance = 0;
                if (nonMissing > 1) {
                    double sq = 0;
                    for (double v : values) sq += (v - mean) * (v - mean);
                    // This is the sample variance with an n-1 divisor, and a single value gives 0.
                    // Example: 2, 4, 6 has mean 4 and squared deviations 4+0+4=8, so the variance
                    // is 4 and stdDev is 2.
                    variance = sq / (nonMissing - 1);
                }
                s.mean = mean;
                s.median = median(sorted);
                s.stdDev = Math.sqrt(variance);
                s.min = sorted[0];
                s.max = sorted[nonMissing - 1];
                s.categories = null;
            } else {
                s.mean = Double.NaN;
                s.median = Double.NaN;
                s.stdDev = Double.NaN;
                s.min = Double.NaN;
                s.max = Double.NaN;
                // Frequencies are kept only for non-numeric columns.
                s.categories = numeric ? null : counts;
            }

            ColumnType derived;
            if (numeric) {
                derived = ColumnType.NUMERIC;
            } else if (distinct <= Math.max(20, 0.5 * nonMissing) && distinct < nonMissing) {
                derived = ColumnType.CATEGORICAL;
            } else {
                derived = ColumnType.TEXT;
            }
            column.originalType = derived;
            column.type = derived;

            s.hasMissing = missing > 0;
            s.constant = distinct <= 1;
            s.mostlyMissing = s.missingRatio > 0.5;
            // This flags a coefficient of variation above 1. A mean of 0 is skipped so that the
            // division never runs.
            s.highVariance = numeric && s.mean != 0
                    && Math.abs(s.stdDev / s.mean) > 1.0;
            s.usable = nonMissing > 0 && !s.constant;
        }
    }

    private static double median(double[] sorted) {
        int n = sorted.length;
        if (n == 0) return Double.NaN;
        if (n % 2 == 1) return sorted[n / 2];
        return (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
    }
}
