/*
 * Turns the counts and fractions in a core ValidationResult into a QualityReport: an ordered list
 * of traffic-light check rows, the worst light among them, prose notes and a one-line summary.
 * buildReport calls the check methods in a fixed order and picks exactly one target-side check
 * from the analysis type. It folds the row lights into an overall light with worseOf, then adds
 * notes and the summary for that light. Each check reads only the result and builds a new
 * CheckResult with its thresholds written inline. Notes use their own conditions, so they never
 * change the overall light. Numbers are formatted with Locale.US, so decimals always use a dot.
 */
package de.daltatec.chemlab.assistant;

import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.ValidationResult;

import java.util.Locale;

/**
 * Builds a {@link QualityReport} of data-quality checks from a core {@link ValidationResult}.
 */
public final class ReportBuilder {

    /**
     * Assess data quality from a {@link ValidationResult}.
     *
     * @param result the core result to assess.
     * @return the populated quality report.
     */
    public static QualityReport buildReport(ValidationResult result) {
        // The guard runs before anything is built, so a null input never yields a partial report.
        if (result == null) {
            throw new IllegalArgumentException("report must not be null");
        }

        // A new report starts GREEN with empty lists and an empty summary, and rows are appended
        // below in display order.
        QualityReport report = new QualityReport();

        // Samples and Features rows are always green and only show the raw counts; a small sample
        // count is reported only as a note from addWarnings.
        report.checks.add(new CheckResult("Samples",
                Integer.toString(result.rowCount), result.rowCount,
                TrafficLight.GREEN, "OK"));
        report.checks.add(new CheckResult("Features",
                Integer.toString(result.columnCount), result.columnCount,
                TrafficLight.GREEN, "OK"));
        // The order of these calls is the row order the report shows.
        report.checks.add(missingValuesCheck(result));
        report.checks.add(duplicatesCheck(result));
        report.checks.add(constantVariablesCheck(result));
        report.checks.add(outliersCheck(result));
        // Exactly one target-side row is added; any type other than REGRESSION takes the
        // class-balance path, including a null type, since == only compares references.
        if (result.analysisType == AnalysisType.REGRESSION) {
            report.checks.add(targetDistributionCheck(result));
        } else {
            report.checks.add(classBalanceCheck(result));
        }

        // The fold starts at GREEN and worseOf keeps the current light on ties, so the result is
        // the highest severity seen; for example, GREEN, YELLOW, RED, YELLOW gives RED.
        TrafficLight overall = TrafficLight.GREEN;
        for (CheckResult c : report.checks) {
            overall = overall.worseOf(c.light());
        }
        // The overall light is final before notes are added, so notes never raise it.
        report.overallLight = overall;

        // The summary is chosen from the overall light only, not from the notes.
        addWarnings(result, report);
        report.summary = summaryFor(overall);

        return report;
    }

    // ---------------- checks ----------------

    /** Missing-value fraction: green below 2%, yellow up to 10%, red above. */
    static CheckResult missingValuesCheck(ValidationResult r) {
        // Below 0.02 is green, 0.02 up to and including 0.10 is yellow, and anything above is red.
        // For example, 0.125 shows as "12.5%" and is red. Green reads "None" only when
        // missingCells is zero.
        double missingScore = r.missingFraction;
        TrafficLight light;
        String status;
        if (missingScore < 0.02) {
            light = TrafficLight.GREEN;
            status = r.missingCells == 0 ? "None" : "Good";
        } else if (missingScore <= 0.10) {
            light = TrafficLight.YELLOW;
            status = "Some missing values";
        } else {
            light = TrafficLight.RED;
            status = "Excessive missing values";
        }
        // The value column shows the fraction as a percent, while numericValue keeps the raw
        // fraction, such as 0.125.
        return new CheckResult("Missing Values", formatPercent(missingScore),
                missingScore, light, status);
    }

    /** Duplicate rows: yellow up to 10% of the samples, red above. */
    static CheckResult duplicatesCheck(ValidationResult r) {
        // Zero is the only green case. For example, 3 of 40 samples gives 0.075 (yellow) and 5 of
        // 40 gives 0.125 (red). With rowCount zero the ratio is 0.0, so a nonzero count is
        // yellow.
        int duplicates = r.duplicateRows;
        // The rowCount check avoids dividing by zero.
        double ratio = r.rowCount > 0 ? (double) duplicates / r.rowCount : 0.0;
        TrafficLight light;
        String status;
        if (duplicates == 0) {
            light = TrafficLight.GREEN;
            status = "None";
        } else if (ratio <= 0.10) {
            light = TrafficLight.YELLOW;
            status = "Some duplicate rows";
        } else {
            light = TrafficLight.RED;
            status = "Many duplicate rows";
        }
        // Unlike the missing-value and outlier rows, numericValue here is the duplicate count, not
        // the ratio.
        return new CheckResult("Duplicates", Integer.toString(duplicates),
                duplicates, light, status);
    }

    /** Constant variables: yellow once their share reaches 5%. */
    static CheckResult constantVariablesCheck(ValidationResult r) {
        String value = Integer.toString(r.constantFeatures);
        TrafficLight light;
        String status;
        // The light is chosen from the fraction, but the row shows the count; for example, a
        // fraction of 0.04 is green "Good" and 0.06 is yellow. This check never returns red.
        if (r.constantFraction < 0.05) {
            light = TrafficLight.GREEN;
            status = r.constantFeatures == 0 ? "None" : "Good";
        } else {
            light = TrafficLight.YELLOW;
            status = "Some constant variables";
        }
        return new CheckResult("Constant Variables", value, r.constantFeatures,
                light, status);
    }

    /** Robust outlier fraction: green below 1%, yellow up to 5%, red above. */
    static CheckResult outliersCheck(ValidationResult r) {
        double outlierRate = r.outlierFraction;
        TrafficLight light;
        String status;
        // Bounds: 0.0099 is green, exactly 0.01 and 0.05 are yellow "Warning", and 0.051 is red;
        // green reads "None" only when outlierCount is zero.
        if (outlierRate < 0.01) {
            light = TrafficLight.GREEN;
            status = r.outlierCount == 0 ? "None" : "Good";
        } else if (outlierRate <= 0.05) {
            light = TrafficLight.YELLOW;
            status = "Warning";
        } else {
            light = TrafficLight.RED;
            status = "Many outliers";
        }
        return new CheckResult("Outliers (Robust)", formatPercent(outlierRate),
                outlierRate, light, status);
    }

    /** Class-balance ratio: green from 0.50, yellow from 0.30, red below. */
    static CheckResult classBalanceCheck(ValidationResult r) {
        double classBalance = r.classBalance;
        TrafficLight light;
        String status;
        // Both bounds are inclusive: 0.50 is green and 0.30 is yellow, while 0.29 is red. A NaN
        // balance fails both comparisons and becomes red. The value prints with two decimals, so
        // 0.333 shows as "0.33".
        if (classBalance >= 0.50) {
            light = TrafficLight.GREEN;
            status = "Good";
        } else if (classBalance >= 0.30) {
            light = TrafficLight.YELLOW;
            status = "Mild imbalance";
        } else {
            light = TrafficLight.RED;
            status = "Severe imbalance";
        }
        return new CheckResult("Class Balance",
                String.format(Locale.US, "%.2f", classBalance),
                classBalance, light, status);
    }

    /**
     * Regression-mode check: red if the target does not parse as numbers, yellow
     * with fewer than 3 distinct target values, green otherwise (with the value range).
     */
    static CheckResult targetDistributionCheck(ValidationResult r) {
        // A non-numeric target returns at once with numericValue 0, so the distinct-value count is
        // not read.
        if (!r.numericTarget) {
            return new CheckResult("Target Distribution", "—", 0,
                    TrafficLight.RED,
                    "Target values do not parse as numbers — fix the target column "
                            + "or switch to classification");
        }
        int distinct = r.distinctTargets;
        // Two distinct values give yellow, and zero or one also give yellow because the only test
        // is below 3.
        if (distinct < 3) {
            return new CheckResult("Target Distribution",
                    Integer.toString(distinct), distinct,
                    TrafficLight.YELLOW,
                    "Only " + distinct + " distinct target value(s) — too few for a "
                            + "meaningful regression");
        }
        // The range uses formatNumber, so a min of 1.0 and a max of 12.5 read "1–12.5".
        return new CheckResult("Target Distribution",
                Integer.toString(distinct), distinct,
                TrafficLight.GREEN,
                "Continuous target parses cleanly (" + distinct
                        + " distinct values, " + formatNumber(r.targetMin) + "–"
                        + formatNumber(r.targetMax) + ")");
    }

    // ---------------- notes & summary ----------------

    static void addWarnings(ValidationResult r, QualityReport report) {
        // The cut-off is strict: 19 samples add the note and 20 do not.
        if (r.rowCount < 20) {
            report.notes.add(new QualityFinding(Severity.WARNING,
                    "Small sample size",
                    "Only " + r.rowCount
                            + " samples were provided (recommended >= 20). Models "
                            + "trained on few samples are prone to overfitting and "
                            + "validate poorly."));
        }
        // This note matches the red target-distribution row; the yellow few-distinct-values case
        // adds no note.
        if (r.analysisType == AnalysisType.REGRESSION) {
            if (!r.numericTarget) {
                report.notes.add(new QualityFinding(Severity.CRITICAL,
                        "Target not numeric",
                        "The target column contains values that do not parse as "
                                + "numbers. Fix the target column or switch the "
                                + "analysis type to classification."));
            }
        } else {
            // These are the same bands as classBalanceCheck: below 0.30 is CRITICAL, below 0.50 is
            // WARNING, and 0.50 or more adds nothing. Here the ratio is printed as a percent, so
            // 0.25 reads "25.0%".
            double classBalance = r.classBalance;
            if (classBalance < 0.30) {
                report.notes.add(new QualityFinding(Severity.CRITICAL,
                        "Severe class imbalance",
                        "The smallest class holds only "
                                + formatPercent(classBalance)
                                + " of the largest (smallest class size "
                                + r.smallestClass
                                + "). Consider resampling or class-weighting before "
                                + "modeling."));
            } else if (classBalance < 0.50) {
                report.notes.add(new QualityFinding(Severity.WARNING,
                        "Class imbalance",
                        "Classes are unevenly sized (ratio "
                                + String.format(Locale.US, "%.2f", classBalance)
                                + "). Interpret accuracy with care and prefer "
                                + "balanced metrics."));
            }
        }
        // This fires only in the red missing-value band (above 0.10), so a yellow missing-value
        // row adds no note.
        if (r.missingFraction > 0.10) {
            report.notes.add(new QualityFinding(Severity.WARNING,
                    "High missingness",
                    formatPercent(r.missingFraction)
                            + " of values are missing. Impute or remove affected "
                            + "rows/columns before modeling."));
        }
    }

    /**
     * The switch covers all three constants, so no default is needed; a null light throws
     * NullPointerException, as a switch on a null enum does.
     */
    static String summaryFor(TrafficLight light) {
        return switch (light) {
            case GREEN -> "Overall data quality is good. You can proceed with preprocessing.";
            case YELLOW -> "Overall data quality is acceptable, but review the flagged checks before proceeding.";
            case RED -> "Overall data quality is poor. Address the critical issues before preprocessing and modeling.";
        };
    }

    // ---------------- formatting ----------------

    static String formatPercent(double value) {
        // The fraction is scaled by 100 and shown with one decimal, so 0.125 becomes "12.5%".
        return String.format(Locale.US, "%.1f%%", value * 100.0);
    }

    static String formatNumber(double value) {
        // Whole numbers below 1e15 in size print without ".0", so 3.0 gives "3" and 2.5 gives
        // "2.5". The bound keeps the long cast exact. NaN fails the equality and infinity fails
        // the bound, so both fall through to Double.toString.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
