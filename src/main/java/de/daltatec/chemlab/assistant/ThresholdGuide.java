/*
 * Maps check keys to human-readable threshold bands, using the same two-map, case-insensitive
 * lookup as MetricGlossary. register stores each text under its canonical key and adds a lowercase
 * alias pointing back to it. describeThreshold trims and lowercases its input before resolving it
 * through that alias. The static initializer fills both maps once, and a null, blank or unknown
 * key yields an empty string.
 */
package de.daltatec.chemlab.assistant;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Orientierungswerte (Schwellen) der Prüfregeln, abrufbar per Schlüssel;
 * die Auflösung des Schlüssels ist unabhängig von Groß-/Kleinschreibung.
 */
public final class ThresholdGuide
{
  private static final Map<String, String> thresholds = new LinkedHashMap<>();
  private static final Map<String, String> keysByLowercase = new LinkedHashMap<>();

  static {
    register("missing-values",
        "Good: < 2% missing \u00b7 Caution: 2\u201310% \u00b7 Critical: > 10%");
    register("duplicates",
        "Good: none \u00b7 Caution: up to 10% of samples duplicated \u00b7 Critical: > 10%");
    register("constant-variables",
        "Good: < 5% of features constant \u00b7 Caution: 5% or more (never critical \u2014 they are simply excluded)");
    register("outliers-robust",
        "Good: < 1% of samples \u00b7 Caution: 1\u20135% \u00b7 Critical: > 5%");
    // Verhältnis kleinste Klasse / größte Klasse
    register("class-balance",
        "Ratio of smallest to largest class \u2014 Good: 0.50 or higher \u00b7 Caution: 0.30\u20130.50 \u00b7 Critical: below 0.30");
    register("target-distribution",
        "Good: numeric target with 3+ distinct values \u00b7 Caution: fewer than 3 distinct values \u00b7 Critical: target not numeric");
    // The 20-sample limit matches isSmallSample in ModelReportBuilder, which also warns below ten
    // samples per predictive component.
    register("samples",
        "Informational \u2014 always shown green; fewer than 20 samples additionally raises a small-sample warning");
    register("features", "Informational \u2014 always shown green");
    // These bands restate the thresholds coded in MetricRatings; changing one without the other
    // makes this guide disagree with the traffic lights.
    register("Q2", "Good: > 0.5 \u00b7 Caution: 0.3\u20130.5 \u00b7 Critical: < 0.3");
    register("R2Y", "Good: > 0.7 \u00b7 Caution: 0.5\u20130.7 \u00b7 Critical: < 0.5");
    // Nie kritisch: explorativ
    register("R2X", "Good: > 0.3 \u00b7 Caution: 0.3 or lower (never critical)");
    register("accuracy",
        "Good: > 85% \u00b7 Caution: 70\u201385% \u00b7 Critical: < 70%");
    register("R2Y-Q2",
        "Good: gap < 0.15 \u00b7 Caution: 0.15\u20130.30 \u00b7 Critical: > 0.30");
    // "Critical: p ≥ 0.10" matches rateSignificance, which returns RED once p is no longer below
    // 0.1.
    register("permutation",
        "Good: p < 0.05 \u00b7 Caution: 0.05\u20130.10 \u00b7 Critical: p \u2265 0.10");
    register("cv-anova",
        "Good: p < 0.05 \u00b7 Caution: 0.05\u20130.10 \u00b7 Critical: p \u2265 0.10");
  }

  /** Rückgabe ist die Beschreibung der Schwellen, bei unbekanntem Schlüssel leer. */
  public static String describeThreshold(String key)
  {
    if (key == null) {
      return "";
    }
    // Lowercasing with Locale.ROOT, both here and in register, keeps matching independent of the
    // default locale.
    String trimmed = key.trim().toLowerCase(Locale.ROOT);
    if (trimmed.isEmpty()) {
      return "";
    }
    String resolved = keysByLowercase.get(trimmed);
    if (resolved == null) {
      return "";
    }
    return thresholds.get(resolved);
  }

  private static void register(String key, String description)
  {
    thresholds.put(key, description);
    keysByLowercase.put(key.toLowerCase(Locale.ROOT), key);
  }
}
