/*
 * Builds a data-quality profile of a dataset as a ValidationResult: missing cells, exact duplicate
 * rows, constant features, rows flagged by a robust per-column z-score, and then either class
 * counts and balance or a numeric summary of the target for regression. The feature pass runs in
 * fixed order, because the per-column medians and median absolute deviations from the
 * constant-feature loop are reused by the outlier loop. The helpers ignore NaN cells, so missing
 * values never count toward medians, ranges or outliers.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ValidationResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Profiling und Datenqualitätsprüfung. */
public final class DatasetProfiler {
    public static ValidationResult profile(Dataset dataset) {
        return profile(dataset, AnalysisType.CLASSIFICATION);
    }

    /**
     * Needs at least one row, since the column count is read from the first row; a null type falls
     * back to classification.
     */
    public static ValidationResult profile(Dataset dataset, AnalysisType type) {
        double[][] values = dataset.getValues();
        int n = values.length;
        int p = values[0].length;
        ValidationResult r = new ValidationResult();
        r.analysisType = type == null ? AnalysisType.CLASSIFICATION : type;
        r.rowCount = n;
        r.columnCount = p;
        int missing = 0;
        for (double[] row : values) {
            for (double value : row) {
                if (Double.isNaN(value)) {
                    missing++;
                }
            }
        }
        r.missingCells = missing;
        r.missingFraction = (long) n * p > 0 ? missing / (double) ((long) n * p) : 0;

        // Rows are keyed by the exact bit pattern of each value, so 0.0 and -0.0 differ while NaN
        // cells with the same bits match; the first occurrence is not counted, so three identical
        // rows give two duplicates.
        Map<String, Boolean> seen = new HashMap<>();
        int duplicates = 0;
        for (double[] row : values) {
            if (seen.put(rowKey(row), Boolean.TRUE) != null) {
                duplicates++;
            }
        }
        r.duplicateRows = duplicates;

        int constant = 0;
        double[] medians = new double[p];
        double[] robustScales = new double[p];
        for (int j = 0; j < p; j++) {
            double[] col = column(values, j);
            // A column with only NaN cells counts as constant and gets a zero scale, which removes
            // it from the outlier pass below.
            if (col.length == 0) {
                constant++;
                medians[j] = 0;
                robustScales[j] = 0;
                continue;
            }
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (double value : col) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            if (max - min <= 1e-12) {
                constant++;
            }
            double median = median(col);
            double[] deviations = new double[col.length];
            for (int i = 0; i < col.length; i++) {
                deviations[i] = Math.abs(col[i] - median);
            }
            medians[j] = median;
            // The scale is the median absolute deviation from the column median, which leaves a
            // few extreme values with little influence.
            robustScales[j] = median(deviations);
        }
        r.constantFeatures = constant;
        r.constantFraction = p > 0 ? constant / (double) p : 0;

        int outlierRows = 0;
        int validFeatureCount = 0;
        for (int j = 0; j < p; j++) {
            // A feature whose deviation median is zero is skipped even when it is not constant,
            // for example when more than half its values are equal.
            if (robustScales[j] > 1e-12) {
                validFeatureCount++;
            }
        }
        // A row is an outlier when at least a fifth of the usable features are extreme, with a
        // floor of one: 12 usable features give 2.4, so a row needs 3 extreme cells; 3 usable
        // features give 0.6, so one is enough.
        double rowOutlierThreshold = Math.max(1.0, 0.20 * Math.max(1, validFeatureCount));
        for (int i = 0; i < n; i++) {
            int score = 0;
            for (int j = 0; j < p; j++) {
                double value = values[i][j];
                if (Double.isNaN(value) || robustScales[j] <= 1e-12) {
                    continue;
                }
                // Modified z-score: 0.6745 times the distance from the median, divided by the
                // median absolute deviation; anything beyond 5 in either direction counts toward
                // the row's score.
                double robustZ = 0.67448975019608170 * (value - medians[j]) / robustScales[j];
                if (Math.abs(robustZ) > 5.0) {
                    score++;
                }
            }
            if (score >= rowOutlierThreshold) {
                outlierRows++;
            }
        }
        r.outlierCount = outlierRows;
        r.outlierFraction = n > 0 ? outlierRows / (double) n : 0;

        // Regression leaves the class fields neutral, with no counts and balance 1, and summarises
        // the labels as numbers instead.
        if (r.analysisType == AnalysisType.REGRESSION) {
            r.labelCounts = new LinkedHashMap<>();
            r.classBalance = 1;
            r.smallestClass = 0;
            applyNumericSummary(dataset.getLabels(), r);
            return r;
        }

        Map<String, Integer> counts = new LinkedHashMap<>();
        String[] labels = dataset.getLabels();
        // Seeding each distinct label with zero keeps the order of distinctLabels in the map, and
        // a label that never occurs still appears and drives the smallest class to zero.
        for (String label : dataset.distinctLabels()) {
            counts.put(label, 0);
        }
        if (labels != null) {
            for (String label : labels) {
                counts.merge(label, 1, Integer::sum);
            }
        }
        r.labelCounts = counts;
        if (counts.isEmpty()) {
            r.classBalance = 1;
            r.smallestClass = 0;
        } else {
            int minimum = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int count : counts.values()) {
                minimum = Math.min(minimum, count);
                max = Math.max(max, count);
            }
            r.smallestClass = minimum;
            // Balance is smallest over largest count; counts of 10 and 40 give 0.25, and one class
            // alone gives 1.
            r.classBalance = max > 0 ? minimum / (double) max : 1;
        }
        return r;
    }

    /**
     * Target minimum and maximum stay NaN unless every label parses to a finite number; null
     * labels become empty strings, which fail to parse.
     */
    private static void applyNumericSummary(String[] labels, ValidationResult result) {
        result.targetMin = Double.NaN;
        result.targetMax = Double.NaN;
        if (labels == null || labels.length == 0) {
            result.numericTarget = false;
            result.distinctTargets = 0;
            return;
        }
        Set<Double> numericValues = new HashSet<>();
        Set<String> textualValues = new HashSet<>();
        boolean allNumeric = true;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (String label : labels) {
            String trimmed = label == null ? "" : label.trim();
            textualValues.add(trimmed);
            try {
                double value = Double.parseDouble(trimmed);
                // Text such as NaN or Infinity parses but is not finite, so it marks the target as
                // non-numeric.
                if (Double.isFinite(value)) {
                    numericValues.add(value);
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                } else {
                    allNumeric = false;
                }
            } catch (NumberFormatException ex) {
                allNumeric = false;
            }
        }
        result.numericTarget = allNumeric;
        // Numeric targets are counted by parsed value, so "1" and "1.0" are one target; otherwise
        // distinct trimmed strings are counted.
        result.distinctTargets = allNumeric ? numericValues.size() : textualValues.size();
        if (allNumeric) {
            result.targetMin = min;
            result.targetMax = max;
        }
    }

    private static String rowKey(double[] row) {
        StringBuilder builder = new StringBuilder(row.length * 8);
        for (double value : row) {
            builder.append(Double.doubleToLongBits(value)).append(',');
        }
        return builder.toString();
    }

    /**
     * Returns the non-NaN values of one column packed to the front, so its length is the count of
     * present cells.
     */
    private static double[] column(double[][] values, int column) {
        double[] raw = values.length == 0 ? new double[0] : new double[values.length];
        int count = 0;
        for (int row = 0; row < values.length; row++) {
            if (Double.isNaN(values[row][column])) {
                continue;
            }
            raw[count++] = values[row][column];
        }
        return Arrays.copyOf(raw, count);
    }

    /**
     * Sorts a copy so the caller's array keeps its order; an empty array gives 0, and an even
     * length averages the two middle values.
     */
    private static double median(double[] values) {
        double[] copy = values.clone();
        Arrays.sort(copy);
        int n = copy.length;
        if (n == 0) {
            return 0;
        }
        if ((n & 1) == 1) {
            return copy[n / 2];
        }
        return 0.5 * (copy[n / 2 - 1] + copy[n / 2]);
    }
}
