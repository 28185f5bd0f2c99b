/*
 * Turns the named metrics of a classification result into a traffic-light report. Each available
 * metric gets a row with its own light, and an overall grade is derived from the first
 * chance-corrected measure present. Recommendations are then added and ordered by priority. assess
 * reads the metric map once, adds rows in a fixed order, then sets score, grade, headline and
 * summary, and finally appends recommendations based on sample size, class counts and the overall
 * light. The private helpers are pure functions: threshold tests returning a TrafficLight,
 * light-to-text mappings, and Locale.ROOT number formatting.
 */
package de.daltatec.chemlab.classify.eval;

import app.pca.ClassWeights;
import app.pca.FeatureRanking;
import de.daltatec.chemlab.assistant.AccuracyLabels;
import de.daltatec.chemlab.assistant.CheckResult;
import de.daltatec.chemlab.assistant.ModelReport;
import de.daltatec.chemlab.assistant.Recommendation;
import de.daltatec.chemlab.assistant.TrafficLight;

import java.util.Locale;
import java.util.Map;

/**
 * Bewertet Klassifikationsgütemaße mit Ampelregeln.
 */
public final class ModelQualityEvaluator
{
  /**
   * Bewertet ein Klassifikationsergebnis.
   */
  public static ModelReport assess(ClassificationResult result, int samples, int classCount, String validationName)
  {
    ModelReport report = new ModelReport();
    ClassWeights classWeights = result.findResult(ClassWeights.class);
    // Without a ClassWeights entry the map is empty, so every metric lookup yields null, no rows
    // are added and the grade falls through to 0.0, which means "At chance" and RED.
    Map<String, Double> metrics = classWeights != null ? classWeights.weights() : Map.of();
    // Chance accuracy for equally likely classes, e.g. 4 classes give 0.25; a non-positive class
    // count falls back to the two-class value 0.5.
    double baseline = classCount > 0 ? 1.0 / classCount : 0.5;

    // Keys must match the metric names exactly; a missing or NaN value becomes null and that
    // metric is skipped below.
    Double accuracy = findMetric(metrics, "Accuracy");
    Double balancedAccuracy = findMetric(metrics, "Balanced Accuracy");
    Double f1 = findMetric(metrics, "F1 (macro)");
    Double mcc = findMetric(metrics, "MCC");
    Double kappa = findMetric(metrics, "Cohen κ");
    Double auc = findMetric(metrics, "ROC-AUC");
    Double logLoss = findMetric(metrics, "Log-loss");
    Double brier = findMetric(metrics, "Brier");

    // Rows are appended in this fixed order, so the report lists only the metrics present, always
    // in the same sequence.
    if (accuracy != null)
    {
      // Accuracy is judged relative to chance rather than on fixed thresholds; with 3 classes
      // GREEN needs at least 0.833 and YELLOW at least 0.600.
      TrafficLight light = lightFromChanceBaseline(accuracy, baseline);
      report.metrics.add(createMetricRow(AccuracyLabels.accuracyLabel(validationName), accuracy, light,
              describeDiscrimination(light)));
    }

    if (balancedAccuracy != null)
    {
      TrafficLight light = lightFromChanceBaseline(balancedAccuracy, baseline);
      report.metrics.add(createMetricRow("Balanced Accuracy", balancedAccuracy, light,
              describeDiscrimination(light)));
    }

    if (f1 != null)
    {
      TrafficLight light = lightFromHigherIsBetter(f1, 0.90, 0.70);
      report.metrics.add(createMetricRow("F1 (macro)", f1, light, describeDiscrimination(light)));
    }

    if (mcc != null)
    {
      TrafficLight light = lightFromHigherIsBetter(mcc, 0.70, 0.40);
      report.metrics.add(createMetricRow("MCC", mcc, light, describeAgreement(light)));
    }

    if (kappa != null)
    {
      TrafficLight light = lightFromHigherIsBetter(kappa, 0.70, 0.40);
      report.metrics.add(createMetricRow("Cohen κ", kappa, light, describeAgreement(light)));
    }

    if (auc != null)
    {
      TrafficLight light = lightFromHigherIsBetter(auc, 0.90, 0.75);
      report.metrics.add(createMetricRow("ROC-AUC", auc, light, describeDiscrimination(light)));
    }

    if (logLoss != null)
    {
      // For log-loss and Brier smaller is better, e.g. a log-loss of 0.50 lies between 0.30 and
      // 0.70 and gives YELLOW.
      TrafficLight light = lightFromLowerIsBetter(logLoss, 0.30, 0.70);
      report.metrics.add(createMetricRow("Log-loss", logLoss, light, describeCalibration(light)));
    }

    if (brier != null)
    {
      TrafficLight light = lightFromLowerIsBetter(brier, 0.10, 0.25);
      report.metrics.add(createMetricRow("Brier", brier, light, describeCalibration(light)));
    }

    // The score is a 0–100 percentage that prefers balanced accuracy over plain accuracy, e.g.
    // 0.876 rounds to 88; with neither metric present it is 0.
    report.score = balancedAccuracy != null ? (int) Math.round(balancedAccuracy * 100) :
            (accuracy != null ? (int) Math.round(accuracy * 100) : 0);

    String gradeName;
    double gradeValue;

    // The grade uses the first of MCC, Cohen κ and balanced accuracy that is present.
    if (mcc != null)
    {
      gradeName = "MCC";
      gradeValue = mcc;
    }
    else if (kappa != null)
    {
      gradeName = "Cohen κ";
      gradeValue = kappa;
    }
    else if (balancedAccuracy != null)
    {
      gradeName = "chance-corrected balanced accuracy";
      // Rescales balanced accuracy so that chance maps to 0 and perfect to 1: with 4 classes
      // (baseline 0.25) a value of 0.70 gives (0.70 - 0.25) / 0.75 = 0.60, graded Good.
      double range = 1.0 - baseline;
      gradeValue = range > 0 ? (balancedAccuracy - baseline) / range : 0.0;
    }
    else
    {
      // Plain accuracy alone never grades above 0.0, so a report with only accuracy is always At
      // chance and RED.
      gradeName = "balanced accuracy";
      gradeValue = 0.0;
    }

    String grade;

    // Bands are inclusive at their lower bound: 0.70 and up is Very good, 0.50 Good, 0.30 Fair,
    // 0.10 Weak, and anything lower is At chance; Very good and Good both map to GREEN.
    if (gradeValue >= 0.70)
    {
      grade = "Very good";
      report.overallLight = TrafficLight.GREEN;
    }
    else if (gradeValue >= 0.50)
    {
      grade = "Good";
      report.overallLight = TrafficLight.GREEN;
    }
    else if (gradeValue >= 0.30)
    {
      grade = "Fair";
      report.overallLight = TrafficLight.YELLOW;
    }
    else if (gradeValue >= 0.10)
    {
      grade = "Weak";
      report.overallLight = TrafficLight.YELLOW;
    }
    else
    {
      grade = "At chance";
      report.overallLight = TrafficLight.RED;
    }

    report.grade = grade;
    report.headline = "Model Quality: " + grade;
    // Locale.ROOT keeps a dot as the decimal separator, e.g. "MCC = 0.812 (Very good) with
    // balanced accuracy 0.905; classification is very good."
    report.summary = String.format(Locale.ROOT,
            "%s = %.3f (%s) with balanced accuracy %s; classification is %s.",
            gradeName, gradeValue, grade,
            balancedAccuracy != null ? formatValue(balancedAccuracy) : "n/a",
            grade.toLowerCase(Locale.ROOT));

    // Fewer than ten samples per class triggers the note, e.g. 25 samples for 3 classes against a
    // threshold of 30.
    if (samples < 10 * classCount)
    {
      report.recommendations.add(new Recommendation("Small dataset: only " + samples + " samples for "
              + classCount + " classes — collect more to stabilise the estimate.", 5));
    }

    FeatureRanking ranking = result.findResult(FeatureRanking.class);

    // The int array from FeatureRanking.rank() is read as per-class sample counts.
    if (ranking != null && isImbalanced(ranking.rank()))
    {
      report.recommendations.add(new Recommendation("Class imbalance detected (largest class > 3× the smallest): "
              + "prefer balanced accuracy / MCC over raw accuracy, and consider resampling.", 8));
    }

    if (report.overallLight == TrafficLight.RED)
    {
      report.recommendations.add(new Recommendation("Weak model: collect more samples, add discriminative "
              + "features, or try a simpler model.", 1));
    }

    // Lower priority numbers come first, so the RED warning (1) precedes the small-dataset (5) and
    // imbalance (8) notes.
    report.recommendations.sort((recommendation1, recommendation2) ->
            Integer.compare(recommendation1.priority(), recommendation2.priority()));

    return report;
  }

  /**
   * Vergleicht Genauigkeit mit Zufallsniveau.
   */
  private static TrafficLight lightFromChanceBaseline(double value, double baseline)
  {
    // Thresholds sit 75% and 40% of the way from chance to 1.0; for two classes that is 0.875 and
    // 0.700.
    double good = baseline + 0.75 * (1.0 - baseline);
    double warn = baseline + 0.40 * (1.0 - baseline);

    return value >= good ? TrafficLight.GREEN : (value >= warn ? TrafficLight.YELLOW : TrafficLight.RED);
  }

  /**
   * Vergleicht Gütemaß mit höher-ist-besser-Schwellen.
   */
  private static TrafficLight lightFromHigherIsBetter(double value, double good, double warn)
  {
    return value >= good ? TrafficLight.GREEN : (value >= warn ? TrafficLight.YELLOW : TrafficLight.RED);
  }

  /**
   * Vergleicht Gütemaß mit kleiner-ist-besser-Schwellen.
   */
  private static TrafficLight lightFromLowerIsBetter(double value, double good, double warn)
  {
    return value <= good ? TrafficLight.GREEN : (value <= warn ? TrafficLight.YELLOW : TrafficLight.RED);
  }

  /**
   * Erstellt eine Erklärung zur Trennschärfe.
   */
  private static String describeDiscrimination(TrafficLight light)
  {
    // The switch expression compiles without a default only because it covers every TrafficLight
    // constant.
    return switch (light)
    {
      case GREEN -> "Excellent discrimination";
      case YELLOW -> "Moderate — inspect the confusion matrix";
      case RED -> "Poor — near chance level";
    };
  }

  /**
   * Erstellt eine Erklärung zur Übereinstimmung.
   */
  private static String describeAgreement(TrafficLight light)
  {
    return switch (light)
    {
      case GREEN -> "Strong agreement beyond chance";
      case YELLOW -> "Fair agreement — interpret with care";
      case RED -> "Weak agreement with the true labels";
    };
  }

  /**
   * Erstellt eine Erklärung zur Kalibrierung.
   */
  private static String describeCalibration(TrafficLight light)
  {
    return switch (light)
    {
      case GREEN -> "Well-calibrated probabilities";
      case YELLOW -> "Acceptable probability calibration";
      case RED -> "Poorly-calibrated probabilities";
    };
  }

  /**
   * Erstellt eine Gütemaßzeile.
   */
  private static CheckResult createMetricRow(String quality, double average, TrafficLight light, String acceptance)
  {
    return new CheckResult(quality, formatValue(average), average, light, acceptance);
  }

  /**
   * Holt ein Gütemaß; NaN gilt als fehlend.
   */
  private static Double findMetric(Map<String, Double> metrics, String quality)
  {
    Double average = metrics.get(quality);

    // NaN counts as missing, so a metric that could not be computed produces no row and takes no
    // part in the grade.
    return (average != null && !Double.isNaN(average)) ? average : null;
  }

  /**
   * Erkennt Klassenunbalance.
   */
  private static boolean isImbalanced(int[] counts)
  {
    if (counts == null || counts.length < 2)
    {
      return false;
    }

    int smallest = Integer.MAX_VALUE;
    int largest = 0;

    for (int count : counts)
    {
      smallest = Math.min(smallest, count);
      largest = Math.max(largest, count);
    }

    // A zero-sized class suppresses the check; the ratio test is strict, so counts {40, 10} (ratio
    // 4) flag imbalance while {30, 10} (exactly 3) do not.
    return smallest > 0 && (double) largest / smallest > 3.0;
  }

  /**
   * Formatiert numerische Werte stabil.
   */
  private static String formatValue(double value)
  {
    // Three decimals with Locale.ROOT give the same text whatever the default locale, e.g. 0.91234
    // becomes 0.912.
    return String.format(Locale.ROOT, "%.3f", value);
  }
}
