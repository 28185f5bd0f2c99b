package de.daltatec.chemlab.assistant;

/**
 * Ampel-Bewertungen aus PLS-Fit-Metriken. Rein auf Double, zentrale
 * Schwellen (kein Hardcoding in Panels) — Grundlage der SQI-Ampeln.
 */
public final class MetricRatings
{
  /** Grün/Gelb/Rot-Ergebnis mit knapper Textbewertung. */
  public record Verdict(TrafficLight light, String text)
  {
  }

  /** Q2: > 0.5 gut, 0.3–0.5 mittel, < 0.3 schwach. */
  public static Verdict ratePredictiveAbility(double q2)
  {
    // Boundaries fall to the lower band: exactly 0.5 is YELLOW, and exactly 0.3 is still YELLOW.
    // NaN fails every comparison and ends RED.
    if (q2 > 0.5) {
      return new Verdict(TrafficLight.GREEN, "Good predictive ability");
    }
    if (q2 >= 0.3) {
      return new Verdict(TrafficLight.YELLOW, "Moderate predictive ability");
    }
    return new Verdict(TrafficLight.RED, "Poor predictive ability");
  }

  /**
   * R²Y (Fit) bewusst schärfer als Q² bewertet: > 0.7 gut, 0.5–0.7 mittel, < 0.5 schwach.
   */
  public static Verdict rateYFit(double r2y)
  {
    // Exactly 0.7 is YELLOW and exactly 0.5 is still YELLOW. NaN ends RED.
    if (r2y > 0.7) {
      return new Verdict(TrafficLight.GREEN, "Good fit for Y");
    }
    if (r2y >= 0.5) {
      return new Verdict(TrafficLight.YELLOW, "Moderate fit for Y");
    }
    return new Verdict(TrafficLight.RED, "Poor fit for Y");
  }

  /** R²X: explorativ, nie kritisch — Grün über 0.3, sonst Gelb, nie Rot. */
  public static Verdict rateExploratoryPower(double r2x)
  {
    // This never returns RED, so this verdict cannot pull a light down to red. NaN and exactly 0.3
    // give YELLOW.
    if (r2x > 0.3) {
      return new Verdict(TrafficLight.GREEN, "Good exploratory power");
    }
    return new Verdict(TrafficLight.YELLOW, "Limited exploratory power");
  }

  /** Klassifikationsgüte: > 0.85 gut, 0.7–0.85 mittel, < 0.7 schwach. */
  public static Verdict rateClassificationAccuracy(double accuracy)
  {
    // Expects a fraction, not a percentage. Exactly 0.85 is YELLOW; 0.70 is YELLOW and 0.699 is
    // RED.
    if (accuracy > 0.85) {
      return new Verdict(TrafficLight.GREEN, "High classification accuracy");
    }
    if (accuracy >= 0.7) {
      return new Verdict(TrafficLight.YELLOW, "Moderate classification accuracy");
    }
    return new Verdict(TrafficLight.RED, "Low classification accuracy");
  }

  /** R²Y − Q²: < 0.15 akzeptabel, 0.15–0.30 Vorsicht, > 0.30 Warnung. */
  public static Verdict rateOverfitting(double r2yMinusQ2)
  {
    // Reversed direction: small gaps are good. Exactly 0.15 and exactly 0.30 are YELLOW, negative
    // gaps are GREEN and NaN is RED.
    if (r2yMinusQ2 < 0.15) {
      return new Verdict(TrafficLight.GREEN, "Low overfitting");
    }
    if (r2yMinusQ2 <= 0.3) {
      return new Verdict(TrafficLight.YELLOW, "Moderate risk of overfitting");
    }
    return new Verdict(TrafficLight.RED, "High overfitting risk");
  }

  /** Permutations-p: < 0.05 signifikant, < 0.10 grenzwertig, sonst nicht belastbar. */
  public static Verdict rateSignificance(double p)
  {
    // Exactly 0.05 is YELLOW and exactly 0.10 is RED. NaN is RED.
    if (p < 0.05) {
      return new Verdict(TrafficLight.GREEN, "Model is significant");
    }
    if (p < 0.1) {
      return new Verdict(TrafficLight.YELLOW, "Marginally significant");
    }
    return new Verdict(TrafficLight.RED, "Not statistically reliable");
  }

  /** CV-ANOVA-p: < 0.05 / 0.05–0.10 / darüber. */
  public static Verdict rateAnovaSignificance(double p)
  {
    // Same bands as rateSignificance. Keep both in step with the "permutation" and "cv-anova"
    // texts in ThresholdGuide.
    if (p < 0.05) {
      return new Verdict(TrafficLight.GREEN, "Model is significant");
    }
    if (p < 0.1) {
      return new Verdict(TrafficLight.YELLOW, "Marginally significant");
    }
    return new Verdict(TrafficLight.RED, "Not statistically reliable");
  }
}
