/*
 * Turns cross-validated regression metrics into a graded quality report. It reads R², RMSE, MAE,
 * RPD, RPIQ, CCC and Bias from the evaluation's MetricsResult part, and gives R², RPD, RPIQ and
 * CCC a green/yellow/red light from fixed thresholds. It then derives a 0–100 score from R² and an
 * overall grade and light from RPD, falling back to R². Finally it writes a headline, a summary
 * and recommendations sorted by priority. A metric that is missing or NaN gets no row of its own.
 */
package de.daltatec.chemlab.regress.eval;

import de.daltatec.chemlab.assistant.CheckResult;
import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.assistant.Recommendation;
import de.daltatec.chemlab.assistant.TrafficLight;

import java.util.Map;

import app.pca.MetricsResult;

/** Builds a {@link ModelReport} from regression metrics. */
public final class QualityAssessor {

    /**
     * Assess a regressor evaluation. Produces green/yellow/red metric lights,
     * a grade and recommendations.
     *
     * @param result     the regression result
     * @param nSamples   number of samples
     * @param nFeatures  number of features
     * @return the quality report
     */
    public static ModelReport assess(RegressionResult result,
                                     int nSamples, int nFeatures) {
        ModelReport report = new ModelReport();
        // If the result has no MetricsResult part, the empty map leaves every metric null: the
        // report gets no metric rows, a score of 0 and a grade of "Poor" with a red light.
        MetricsResult metrics = result.findResult(MetricsResult.class);
        Map<String, Double> metricMap = metrics != null ? metrics.getMetrics() : Map.of();
        Double r2 = metricValue(metricMap, "R\u00b2");
        Double rmse = metricValue(metricMap, "RMSE");
        Double mae = metricValue(metricMap, "MAE");
        Double rpd = metricValue(metricMap, "RPD");
        Double rpiq = metricValue(metricMap, "RPIQ");
        Double ccc = metricValue(metricMap, "CCC");
        Double bias = metricValue(metricMap, "Bias");

        // --- R^2 metric.
        if (r2 != null) {
            // With thresholds 0.90 and 0.75, an R² of 0.82 gets a yellow light and the "Moderate
            // fit" text.
            TrafficLight light = trafficLightFor(r2, 0.90, 0.75);
            report.metrics.add(createMetric("R\u00b2", r2, light, describeFit(light)));
        }

        // --- RMSE metric (absolute error in target units, color-free).
        if (rmse != null)
            report.metrics.add(new CheckResult("RMSE", formatValue(rmse),
                    rmse, TrafficLight.GREEN, "Root-mean-square error of prediction (target units)"));

        // --- MAE metric (absolute error in target units, color-free).
        if (mae != null)
            report.metrics.add(new CheckResult("MAE", formatValue(mae),
                    mae, TrafficLight.GREEN, "Mean absolute error (target units)"));

        // --- RPD metric.
        if (rpd != null) {
            // The RPD light uses the same 2.0 and 1.4 cut-offs as the Good/Fair and Fair/Weak
            // boundaries of the RPD grading below, so the RPD row's light matches the overall
            // light.
            TrafficLight light = trafficLightFor(rpd, 2.0, 1.4);
            report.metrics.add(createMetric("RPD", rpd, light, describeUsability(light)));
        }

        // --- RPIQ metric.
        if (rpiq != null) {
            TrafficLight light = trafficLightFor(rpiq, 2.0, 1.4);
            report.metrics.add(createMetric("RPIQ", rpiq, light, describeUsability(light)));
        }

        // --- CCC metric.
        if (ccc != null) {
            TrafficLight light = trafficLightFor(ccc, 0.90, 0.70);
            report.metrics.add(createMetric("CCC", ccc, light, describeAgreement(light)));
        }

        // --- Bias metric (signed, color-free).
        if (bias != null)
            report.metrics.add(new CheckResult("Bias", formatValue(bias),
                    bias, TrafficLight.GREEN, "Mean signed prediction error (systematic offset)"));

        // --- Score: from R^2 (0 when R^2 missing).
        report.score = r2 != null
            ? clampScore((int) Math.round(r2 * 100))
            : 0;

        // --- Overall light + grade. Prefer RPD (usability), fall back to R^2.
        double grading;
        // Holds the label of whichever metric drove the grade, so the summary names it.
        String gradingName;
        if (rpd != null) {
            grading = rpd;
            gradingName = "RPD";
            // The thresholds are checked from high to low, so the first match wins. For example,
            // an RPD of 2.5 gives "Good" with green, and 1.2 gives "Weak" with yellow.
            if (grading >= 3.0) { report.grade = "Very good"; report.overallLight = TrafficLight.GREEN; }
            else if (grading >= 2.0) { report.grade = "Good"; report.overallLight = TrafficLight.GREEN; }
            else if (grading >= 1.4) { report.grade = "Fair"; report.overallLight = TrafficLight.YELLOW; }
            else if (grading >= 1.0) { report.grade = "Weak"; report.overallLight = TrafficLight.YELLOW; }
            else { report.grade = "Poor"; report.overallLight = TrafficLight.RED; }
        } else {
            // When neither RPD nor R² is available, grading uses 0.0, so the grade is "Poor", the
            // light is red and the summary reads "R² = 0.000".
            grading = r2 != null ? r2 : 0.0;
            gradingName = "R\u00b2";
            if (grading >= 0.90) { report.grade = "Very good"; report.overallLight = TrafficLight.GREEN; }
            else if (grading >= 0.75) { report.grade = "Good"; report.overallLight = TrafficLight.GREEN; }
            else if (grading >= 0.50) { report.grade = "Fair"; report.overallLight = TrafficLight.YELLOW; }
            else if (grading >= 0.25) { report.grade = "Weak"; report.overallLight = TrafficLight.YELLOW; }
            else { report.grade = "Poor"; report.overallLight = TrafficLight.RED; }
        }
        // Written after the if/else because the grade is only fixed once one of the two branches
        // has run.
        report.headline = "Model Quality: " + report.grade;
        // Locale.ROOT keeps a decimal point whatever the default locale is. For example, RPD 2.5
        // gives "RPD = 2.500 (Good) with R² … ; the calibration is good."
        report.summary = String.format(java.util.Locale.ROOT,
            "%s = %.3f (%s) with R\u00b2 %s and RMSE %s; the calibration is %s.",
            gradingName, grading, report.grade,
            r2 != null ? formatValue(r2) : "n/a",
            rmse != null ? formatValue(rmse) : "n/a",
            report.grade.toLowerCase(java.util.Locale.ROOT));

        // --- Recommendations.
        if (nSamples < 5 * Math.max(1, nFeatures))
            report.recommendations.add(new Recommendation(
                "Few samples for the feature count (" + nSamples + " samples, " + nFeatures
                    + " features): prefer a regularised or latent method and validate carefully.", 5));

        // The bias is flagged when its magnitude exceeds half the RMSE. For example, bias −0.6
        // with RMSE 1.0 triggers it, while 0.4 does not. The rmse > 0 test skips a perfect fit.
        if (bias != null && rmse != null && rmse > 0 && Math.abs(bias) > 0.5 * rmse)
            report.recommendations.add(new Recommendation(
                "Notable prediction bias (" + formatValue(bias)
                    + "): the model systematically over/under-predicts \u2014 check for a mismatched "
                    + "calibration range or missing offset correction.", 6));

        // A red overall light comes only from a "Poor" grade, and its recommendation carries
        // priority 1, the most urgent of the three.
        if (report.overallLight == TrafficLight.RED)
            report.recommendations.add(new Recommendation(
                "Weak calibration: collect more samples, add informative features, or try a different model family.", 1));

        // Lower priority numbers come first, so the list order is 1, 5, 6 regardless of the order
        // in which items were added.
        report.recommendations.sort((a, b) -> Integer.compare(a.priority(), b.priority()));
        return report;
    }

    // ── private helpers ────────────────────────────────────────────────

    private static TrafficLight trafficLightFor(double value, double greenThreshold,
                                                double yellowThreshold) {
        // Both thresholds are inclusive, so a value exactly at 0.90 is green. NaN never reaches
        // here, because metricValue filters it out.
        if (value >= greenThreshold) return TrafficLight.GREEN;
        if (value >= yellowThreshold) return TrafficLight.YELLOW;
        return TrafficLight.RED;
    }

    /**
     * The message for the R² row, chosen by the light it already received.
     */
    private static String describeFit(TrafficLight light) {
        return switch (light) {
            case GREEN -> "Excellent fit to the reference values";
            case YELLOW -> "Moderate fit \u2014 inspect the residuals";
            case RED -> "Poor fit \u2014 predictions track the target weakly";
        };
    }

    /**
     * Shared by the RPD and RPIQ rows, since both compare the target's spread to RMSE.
     */
    private static String describeUsability(TrafficLight light) {
        return switch (light) {
            case GREEN -> "Usable for quantitative prediction";
            case YELLOW -> "Usable for screening / rough estimates";
            case RED -> "Not usable \u2014 error rivals the target's own spread";
        };
    }

    /**
     * The message for the CCC row.
     */
    private static String describeAgreement(TrafficLight light) {
        return switch (light) {
            case GREEN -> "Strong agreement with the 1:1 line";
            case YELLOW -> "Fair agreement \u2014 some scale/offset error";
            case RED -> "Weak agreement with the reference";
        };
    }

    /**
     * Shows the value rounded to three decimals while also keeping the raw double.
     */
    private static CheckResult createMetric(String title, double value,
                                            TrafficLight light, String message) {
        return new CheckResult(title, formatValue(value), value, light, message);
    }

    /**
     * Metrics such as R² and RPD come out as NaN for a constant target or a zero RMSE. Treating
     * NaN as null keeps them out of the lights, the score and the grade.
     */
    private static Double metricValue(Map<String, Double> metrics, String key) {
        Double v = metrics.get(key);
        // A NaN metric is treated as absent.
        return v == null || Double.isNaN(v) ? null : v;
    }

    /**
     * Keeps the score within 0–100. For example, an R² of −0.3 rounds to −30 and becomes 0.
     */
    private static int clampScore(int score) {
        return Math.max(0, Math.min(100, score));
    }

    /**
     * Gives three decimals with a point separator; for example, 0.82345 becomes "0.823".
     */
    private static String formatValue(double v) {
        return String.format(java.util.Locale.ROOT, "%.3f", v);
    }
}
