/*
 * Turns one PLS fit result, plus optional model options and dataset, into a ModelReport. The
 * report holds rated metric rows, a 0–100 score with a letter grade, warnings, an overall traffic
 * light, a headline, a summary and sorted recommendations. buildReport rates each metric through
 * MetricRatings. From those ratings it computes the score, it adds warnings from the raw values
 * and dataset, and it takes the overall light from the Q², overfitting and permutation ratings.
 * The order of steps matters: the grade needs the score, proceeding needs the score, the warnings
 * and the overall light, and the recommendations need proceeding. All methods are static and keep
 * no state between calls.
 */
package de.daltatec.chemlab.assistant;

import de.daltatec.chemlab.assistant.MetricRatings.Verdict;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.PlsFitResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Baut den {@link ModelReport} deterministisch aus PlsFitResult + Daten.
 * Ampel-Regeln: {@link MetricRatings} (zentrale Schwellen).
 */
public final class ModelReportBuilder
{
  /**
   * Anzahl berücksichtigter Variablen: vip, sonst fullVip, sonst pLoadings.
   * Ohne verfügbare Information gibt es keine untere Schranke → MAX_VALUE.
   */
  private static int variableCount(PlsFitResult fit)
  {
    // The first non-null array among vip, fullVip and pLoadings decides the count; e.g. a vip of
    // length 40 gives 40 even if pLoadings is longer.
    if (fit.vip != null) {
      return fit.vip.length;
    }
    if (fit.fullVip != null) {
      return fit.fullVip.length;
    }
    // MAX_VALUE makes any keptFeatures count as a subset, so the note is appended whenever
    // keptFeatures is set and no length is known.
    return fit.pLoadings != null ? fit.pLoadings.length : Integer.MAX_VALUE;
  }

  /**
   * @param options  Modelloptionen (kann null sein)
   * @param dataset  Finalisierter Datensatz (kann null sein — dann entfallen datenabhängige Regeln)
   * @param testSetAccuracy Genauigkeit auf einem gehaltenen Testset; NaN wenn keins
   *                        ausgewertet wurde (kein Eintrag in der Metrikliste)
   * @param validationKey   bestimmt das Label der Testset-Genauigkeits-Zeile
   */
  public static ModelReport buildReport(PlsFitResult fit, ModelOptions options,
      Dataset dataset, double testSetAccuracy, String validationKey)
  {
    ModelReport report = new ModelReport();

    // R²Y − Q². For example, 0.82 − 0.61 = 0.21.
    double overfit = fit.r2Y - fit.q2;
    boolean hasPermutation = hasPermutationValue(fit);
    // Read even when hasPermutation is false; it then yields NaN from specificity, and every later
    // use is guarded by hasPermutation.
    double permutationP = permutationValue(fit);
    // A NaN cvAnovaP means no CV-ANOVA result, which gives no row, no verdict and no score weight.
    boolean hasCvAnova = !Double.isNaN(fit.cvAnovaP);

    Verdict r2x = MetricRatings.rateExploratoryPower(fit.r2X);
    // Fit über eine Teilmenge der Variablen ≠ All-Variablen-Fit: Hinweis anhängen
    if (fit.keptFeatures != null && fit.keptFeatures.length < variableCount(fit)) {
      // Only the text changes and the light stays as rated; e.g. r2X 0.45 fitted over 12 of 40
      // variables is still GREEN.
      r2x = new Verdict(r2x.light(), r2x.text()
          + " — over the " + fit.keptFeatures.length
          + " kept variables only; not comparable with an all-variable run");
    }
    Verdict r2y = MetricRatings.rateYFit(fit.r2Y);
    Verdict q2 = MetricRatings.ratePredictiveAbility(fit.q2);
    Verdict accuracy = MetricRatings.rateClassificationAccuracy(fit.accuracy);
    Verdict overfitVerdict = MetricRatings.rateOverfitting(overfit);
    // Both verdicts stay null when their value is absent, and every later read is guarded by the
    // matching flag.
    Verdict permVerdict = hasPermutation ? MetricRatings.rateSignificance(permutationP) : null;
    Verdict anovaVerdict = hasCvAnova ? MetricRatings.rateAnovaSignificance(fit.cvAnovaP) : null;

    // --- Metriken ---
    report.metrics.add(createMetricRow("R²X", formatThreeDecimals(fit.r2X), fit.r2X, r2x));
    report.metrics.add(createMetricRow("R²Y", formatThreeDecimals(fit.r2Y), fit.r2Y, r2y));
    report.metrics.add(createMetricRow("Q² (CV)", formatThreeDecimals(fit.q2), fit.q2, q2));
    // Built directly rather than through createMetricRow so the verdict text can carry the
    // in-sample note; the value is shown as a percent, e.g. 0.912 as "91.2%".
    report.metrics.add(new CheckResult("Accuracy (in-sample)", formatPercent(fit.accuracy),
        fit.accuracy, accuracy.light(),
        accuracy.text() + " — in-sample: the final model re-predicting its own training samples (optimistic)"));
    // Testset-Genauigkeit nur, wenn ausgewertet (nicht NaN)
    if (!Double.isNaN(testSetAccuracy)) {
      Verdict testVerdict = MetricRatings.rateClassificationAccuracy(testSetAccuracy);
      // The row label comes from AccuracyLabels.accuracyLabel for validationKey; the rating uses
      // the same accuracy thresholds as the in-sample row.
      report.metrics.add(new CheckResult(AccuracyLabels.accuracyLabel(validationKey),
          formatPercent(testSetAccuracy), testSetAccuracy, testVerdict.light(),
          testVerdict.text() + " — each sample predicted by a model that did not see it; quote this one"));
    }
    if (hasPermutation) {
      // Niedrigere p sind besser — Ampel aus der expliziten Bewertung
      report.metrics.add(createMetricRow("Perm. p-value", formatPValue(permutationP), permutationP, permVerdict));
    }
    if (hasCvAnova) {
      report.metrics.add(createMetricRow("CV-ANOVA p-value", formatPValue(fit.cvAnovaP), fit.cvAnovaP, anovaVerdict));
    }
    report.metrics.add(createMetricRow("R²Y − Q²", formatThreeDecimals(overfit), overfit, overfitVerdict));
    report.metrics.add(createComponentsRow(fit, options, dataset));

    // --- Score ---
    double score = lightScore(q2.light()) * 30.0 + lightScore(r2y.light()) * 15.0
        + lightScore(accuracy.light()) * 15.0;
    // Q² weighs 30, R²Y 15 and accuracy 15 out of this base of 60; the permutation test adds 20
    // and CV-ANOVA 10, so the maximum is 60, 70, 80 or 90.
    double maxScore = 60.0;
    if (hasPermutation) {
      score += lightScore(permVerdict.light()) * 20.0;
      maxScore += 20.0;
    }
    if (hasCvAnova) {
      score += lightScore(anovaVerdict.light()) * 10.0;
      maxScore += 10.0;
    }
    // The rating share is scaled to 90 points; e.g. green Q² and R²Y, yellow accuracy and no tests
    // give 52.5 / 60 × 90 = 78.75.
    double normalized = maxScore > 0.0 ? score / maxScore * 90.0 : 0.0;
    // Up to 10 points come off in proportion to the gap up to 0.3; continuing the example, a gap
    // of 0.21 gives 0.7 × 10 = 7, leaving 71.75, while a negative gap subtracts nothing.
    normalized -= clampUnit(overfit / 0.3) * 10.0;
    // The value before the penalty is at most 90, so in practice only the lower bound acts. If r2Y
    // or q2 is NaN, the NaN passes through both clamps and Math.round turns it into 0.
    normalized = clamp(normalized, 0.0, 100.0);
    // Math.round rounds half up, so 71.75 becomes 72 and gets grade C.
    report.score = (int) Math.round(normalized);
    report.grade = gradeLetter(report.score);

    // The warnings must exist before the critical check below reads them.
    addWarnings(report, fit, options, dataset, overfit, hasPermutation, permutationP);

    // --- Gesamtampel: schlechteste aus Q², Overfitting und ggf. Permutationstest ---
    boolean hasCriticalWarning = report.warnings.stream()
        .anyMatch(warning -> warning.severity() == Severity.CRITICAL);
    // Only Q², overfitting and, if present, the permutation test decide the light; accuracy, R²Y
    // and CV-ANOVA do not.
    TrafficLight overall = q2.light().worseOf(overfitVerdict.light());
    if (hasPermutation) {
      overall = overall.worseOf(permVerdict.light());
    }
    // Score >= 75 → mindestens Gelb
    if (report.score >= 75 && overall == TrafficLight.RED) {
      // A high score lifts RED only to YELLOW, never to GREEN.
      overall = TrafficLight.YELLOW;
    }
    report.overallLight = overall;

    // All three conditions are required; e.g. a YELLOW overall light blocks proceeding even with a
    // score of 90.
    boolean canProceed = report.score >= 75 && !hasCriticalWarning
        && report.overallLight == TrafficLight.GREEN;

    switch (report.overallLight) {
      case GREEN:
        report.headline = "Model Quality: Good";
        // Only the GREEN summary depends on canProceed; a green model that scores below 75 gets
        // the review wording.
        report.summary = "The model shows good class separation and reliable predictive ability (Q² = "
            + formatThreeDecimals(fit.q2)
            + (canProceed ? "). You can proceed to marker identification."
                : "). Review the metrics and warnings below before proceeding to marker identification.");
        break;
      case YELLOW:
        report.headline = "Model Quality: Fair";
        report.summary = "The model is acceptable but should be interpreted with care; "
            + "review the warnings below before drawing conclusions.";
        break;
      // The exhaustive switch in lightScore shows TrafficLight has only these three values, so
      // default here means RED.
      default:
        report.headline = "Model Quality: Poor";
        report.summary = "The model does not meet the validity criteria (low predictivity, "
            + "overfitting or a non-significant permutation test); improve it before interpreting markers.";
        break;
    }

    // isSmallSample and isClassImbalanced run again with the same inputs as in addWarnings, so the
    // recommendations match the warnings.
    addRecommendations(report, fit, overfit, canProceed, isSmallSample(options, dataset), isClassImbalanced(dataset));

    return report;
  }

  private static CheckResult createMetricRow(String name, String formattedValue, double value, Verdict verdict)
  {
    return new CheckResult(name, formattedValue, value, verdict.light(), verdict.text());
  }

  /**
   * Komponenten-Zeile: prädiktive/orthogonale Komponenten aus dem Fit,
   * sonst aus den Optionen (falls vorhanden).
   */
  private static CheckResult createComponentsRow(PlsFitResult fit, ModelOptions options, Dataset dataset)
  {
    // A positive count from the fit wins; otherwise the options value is used, or 0 when there are
    // no options.
    int predictive = (fit.predictiveComponents > 0) ? fit.predictiveComponents
        : (options != null ? options.getComponents() : 0);
    int orthogonal = (fit.orthogonalComponents > 0) ? fit.orthogonalComponents
        : (options != null ? options.getOrthogonalComponents() : 0);
    int total = predictive + orthogonal;
    // Shown as e.g. "1 + 2" when there are orthogonal components, otherwise as the predictive
    // count alone.
    String value = orthogonal > 0 ? predictive + " + " + orthogonal : Integer.toString(predictive);
    // Relativ zur Stichprobengröße, nicht absolut
    boolean tooMany = (dataset != null) && total > Math.max(2, dataset.sampleCount() / 10.0);
    // The limit is a tenth of the sample count, but at least 2; e.g. 30 samples give max(2, 3.0) =
    // 3, so 2 + 2 = 4 components is YELLOW. Without a dataset this row is always GREEN.
    if (tooMany) {
      return new CheckResult("Number of components", value, total, TrafficLight.YELLOW,
          "High model complexity relative to sample size");
    }
    return new CheckResult("Number of components", value, total, TrafficLight.GREEN,
        "Appropriate model complexity");
  }

  /**
   * Warnungen: Overfitting (Schwellen 0.30/0.15), Permutationstest (p >= 0.05),
   * kleine Stichprobe (< 20 Proben oder < 10 x Komponenten), Klassenungleichgewicht
   * (kleinste Klasse < 50 % der größten), Batch-Effekte (generischer Hinweis).
   */
  private static void addWarnings(ModelReport report, PlsFitResult fit, ModelOptions options,
      Dataset dataset, double overfit, boolean hasPermutation, double permutationP)
  {
    // Same boundaries as rateOverfitting: a gap above 0.3 is critical, while exactly 0.3 gets only
    // the moderate warning.
    if (overfit > 0.3) {
      report.warnings.add(new QualityFinding(Severity.CRITICAL, "High Overfitting Risk",
          "R²Y − Q² = " + formatThreeDecimals(overfit)
          + " exceeds 0.3 — the model likely overfits; reduce the number of latent variables."));
    }
    else if (overfit >= 0.15) {
      report.warnings.add(new QualityFinding(Severity.WARNING, "Moderate Overfitting",
          "R²Y − Q² = " + formatThreeDecimals(overfit)
          + " is between 0.15 and 0.3 — interpret the predictive performance with some caution."));
    }

    // The warning starts at p = 0.05, where rateSignificance already turns YELLOW, so a yellow
    // permutation row always comes with this critical warning.
    if (hasPermutation && permutationP >= 0.05) {
      report.warnings.add(new QualityFinding(Severity.CRITICAL, "Non-Significant Permutation Test",
          "Permutation p-value (Q²) = " + formatPValue(permutationP)
          + " ≥ 0.05 — the model is not statistically reliable and may reflect chance separation."));
    }

    // dataset is not null inside this branch, because isSmallSample returns false for a null
    // dataset.
    if (isSmallSample(options, dataset)) {
      // The message quotes the predictive component count from the options, not from the fit.
      int components = options != null ? options.getComponents() : 0;
      report.warnings.add(new QualityFinding(Severity.WARNING, "Small Sample Size",
          "Only " + dataset.sampleCount() + " samples for " + components
          + " predictive component(s); a small sample size may reduce model reliability."));
    }

    if (isClassImbalanced(dataset)) {
      report.warnings.add(new QualityFinding(Severity.WARNING, "Class Imbalance",
          "The smallest class is less than half the size of the largest class — "
          + "class imbalance can bias the model toward the majority class."));
    }

    // Generischer Hinweis, keine echte Batch-Erkennung
    report.warnings.add(new QualityFinding(Severity.WARNING, "Possible Batch Effects",
        "Check the loadings for possible batch effects or acquisition-order trends "
        + "that could confound the class separation."));
  }

  /**
   * Empfehlungen, nach Priorität sortiert (kleinere Zahl zuerst). Die Schritte zur
   * Marker-Identifikation kommen nur, wenn das Modell die Gütekriterien erfüllt.
   */
  private static void addRecommendations(ModelReport report, PlsFitResult fit, double overfit,
      boolean canProceed, boolean smallSample, boolean classImbalance)
  {
    // Marker steps use priorities 1–4 and are added only when canProceed is true; the other
    // recommendations use 10–13, so they always sort after them.
    if (canProceed) {
      // The class count selects the wording: three or more classes get the per-class VIP and
      // pairwise S-plot route.
      int k = fit.classCount();
      report.recommendations.add(new Recommendation(k >= 3
          ? "Identify markers: VIP (all classes) for the model, then Per-class VIP for each "
            + "class and the pairwise S-Plot for each pair of classes"
          : "Identify markers via the S-Plot and VIP (the class means give the direction)", 1));
      report.recommendations.add(new Recommendation("Validate markers in an independent cohort", 2));
      report.recommendations.add(new Recommendation("Investigate chemical identity of top markers", 3));
      report.recommendations.add(new Recommendation("Create a report for documentation and publication", 4));
    }
    // Uses > 0.15, so a gap of exactly 0.15 gets the moderate warning but not this recommendation.
    if (overfit > 0.15) {
      report.recommendations.add(new Recommendation(
          fit.orthogonalComponents > 0
              ? "Reduce the number of latent variables (for OPLS-DA: the orthogonal components)"
              : "Reduce the number of latent variables", 10));
    }
    // 0.5 is the same boundary at which the Q² rating stops being GREEN.
    if (fit.q2 < 0.5) {
      report.recommendations.add(new Recommendation("Consider stronger preprocessing or more samples", 11));
    }
    if (smallSample) {
      report.recommendations.add(new Recommendation("Increase sample size", 12));
    }
    if (classImbalance) {
      report.recommendations.add(new Recommendation("Address class imbalance", 13));
    }
    // List.sort is stable, and the priorities used here are all distinct, so the final order is
    // fixed.
    report.recommendations.sort((left, right) -> Integer.compare(left.priority(), right.priority()));
  }

  private static boolean isSmallSample(ModelOptions options, Dataset dataset)
  {
    if (dataset == null) {
      return false;
    }
    int components = options != null ? options.getComponents() : 0;
    // A sample is small below 20 samples or below ten samples per predictive component; e.g. 25
    // samples with 3 components count as small because 25 < 30.
    return dataset.sampleCount() < 20 || dataset.sampleCount() < 10 * components;
  }

  private static boolean isClassImbalanced(Dataset dataset)
  {
    if (dataset == null || dataset.getLabels() == null) {
      return false;
    }
    Map<String, Integer> counts = new HashMap<>();
    for (String label : dataset.getLabels()) {
      counts.merge(label, 1, Integer::sum);
    }
    // A single class, or an empty label list, counts as balanced.
    if (counts.size() < 2) {
      return false;
    }
    int min = Integer.MAX_VALUE;
    int max = 0;
    for (int count : counts.values()) {
      min = Math.min(min, count);
      max = Math.max(max, count);
    }
    // A ratio below one half counts as imbalanced; e.g. class counts 4 and 10 give 0.4
    // (imbalanced), while 5 and 10 give 0.5 (not).
    return max > 0 && (double) min / max < 0.5;
  }

  /** Permutations-p-Wert: permutationP, wenn gesetzt, sonst specificity. */
  private static double permutationValue(PlsFitResult fit)
  {
    // Only called when hasPermutationValue is true, so at least one value is non-NaN. permutationP
    // wins when both are set.
    return !Double.isNaN(fit.permutationP) ? fit.permutationP : fit.specificity;
  }

  private static boolean hasPermutationValue(PlsFitResult fit)
  {
    // Either field being non-NaN is enough; specificity serves as the fallback source of the
    // permutation p-value.
    return !Double.isNaN(fit.permutationP) || !Double.isNaN(fit.specificity);
  }

  private static double lightScore(TrafficLight light)
  {
    // This switch expression has no default, so a new TrafficLight value would fail to compile
    // here until it is given a score.
    return switch (light) {
      case GREEN -> 1.0;
      case YELLOW -> 0.5;
      case RED -> 0.0;
    };
  }

  private static String gradeLetter(int score)
  {
    // 85+ A, 75-84 B, 65-74 C, 55-64 D, <55 F
    if (score >= 85) {
      return "A";
    }
    if (score >= 75) {
      return "B";
    }
    if (score >= 65) {
      return "C";
    }
    if (score >= 55) {
      return "D";
    }
    return "F";
  }

  private static double clampUnit(double value)
  {
    return clamp(value, 0.0, 1.0);
  }

  private static double clamp(double value, double min, double max)
  {
    // Math.min and Math.max pass NaN through, so a NaN input comes back as NaN rather than as a
    // bound.
    return Math.max(min, Math.min(max, value));
  }

  private static String formatThreeDecimals(double value)
  {
    // Locale.US forces a dot as the decimal separator, e.g. 0.2 becomes "0.200" whatever the
    // default locale.
    return String.format(Locale.US, "%.3f", value);
  }

  private static String formatPercent(double fraction)
  {
    // Expects a fraction, e.g. 0.912 gives "91.2%"; %% prints a literal percent sign.
    return String.format(Locale.US, "%.1f%%", fraction * 100.0);
  }

  private static String formatPValue(double p)
  {
    // Values below 0.001 show as "<0.001"; NaN fails the comparison and is formatted as "NaN".
    return p < 0.001 ? "<0.001" : String.format(Locale.US, "%.3f", p);
  }
}
