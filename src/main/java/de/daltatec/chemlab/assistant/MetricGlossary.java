/*
 * Holds a fixed, insertion-ordered table of plain-language metric definitions and answers lookups
 * through describeMetric. The static initializer fills the table once through register. register
 * stores each text under its canonical key in definitions, and stores a lowercased copy of that
 * key in keysByLowercase that points back to the canonical key. A lookup trims and lowercases its
 * input, maps it to the canonical key and then reads the text. Both maps are written only during
 * class initialization and only read afterwards; a null, blank or unknown key gives an empty
 * string rather than null.
 */
package de.daltatec.chemlab.assistant;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fach-Glossar: Definition jeder ausgewiesenen chemometrischen Kennzahl in
 * verständlicher Sprache, abrufbar per Metrikname. Jede Definition gibt an, was
 * sie misst und was daraus folgt. Schlüssel-Auflösung unabhängig von
 * Groß-/Kleinschreibung.
 */
public final class MetricGlossary
{
  /**
   * Maps each canonical key, spelled as registered (e.g. "Q2" or "R2Y-Q2"), to its definition
   * text; LinkedHashMap keeps registration order.
   */
  private static final Map<String, String> definitions = new LinkedHashMap<>();
  /**
   * Maps each lowercased key to its canonical key, e.g. "r2y-q2" to "R2Y-Q2". If two keys differed
   * only in letter case, the later register call would replace the earlier mapping here.
   */
  private static final Map<String, String> keysByLowercase = new LinkedHashMap<>();

  static {
    // --- PLS-Güte ---
    register("Q2",
        "Cross-validated predictive performance (Q\u00b2). Higher is better; > 0.5 indicates good predictive ability.");
    // Mixed-case keys such as this one resolve from any casing, e.g. "r2y", "R2y" or " R2Y ",
    // because describeMetric goes through keysByLowercase.
    register("R2Y",
        "Explained variance of Y (model fit). Higher means the model explains the class structure well.");
    register("R2X",
        "Explained variance of X captured by the model (exploratory power). Higher means the "
        + "components summarise more of the measured variation.");
    // Matches only the literal text "R2Y-Q2" in any letter case; trimming removes outer spaces,
    // but no other character, such as the hyphen, is normalised.
    register("R2Y-Q2",
        "Overfitting indicator: the gap between fit and prediction. Should be < 0.3.");
    register("permutation",
        "Permutation test of model significance: p < 0.05 means the model is unlikely to arise by chance.");
    register("cv-anova",
        "Cross-validated ANOVA: an additional test of model significance.");

    // --- Variablen / Interpretation ---
    // VIP ist die über ALLE Klassen aggregierte (pooled) Kennzahl — nicht zu
    // verwechseln mit einem klassenweisen VIP (Per-class VIP).
    register("vip",
        "VIP (variable importance in projection): a variable's weight in the "
        + "predictive components, each weighted by how much of the class membership it explains "
        + "\u2014 pooled over ALL classes, never the VIP of one class. VIP > 1 = "
        + "above-average importance (a rule of thumb, not a test). VIP has no sign and names no "
        + "class. OPLS-DA reports VIPpred (class separation), VIPorth and VIPtot "
        + "(Galindo-Prieto et al. 2014).");
    register("s-plot",
        "S-Plot (two-class OPLS-DA with one predictive component): each variable's covariance p[1] "
        + "against its correlation p(corr)[1] with the predictive score. Points far out in the corners "
        + "are the strongest, most reliable markers of the class the legend names. With three or more "
        + "classes a pairwise S-plot compares two classes you choose.");
    register("latent-variables",
        "Latent variables (components): new axes formed as linear combinations of the original "
        + "features that capture the covariance with the class labels.");
    register("orthogonal-components",
        "Orthogonal components (OPLS-DA): systematic variation in X that is unrelated to the class "
        + "separation and is filtered out to aid interpretation.");
    register("hotelling-t2",
        "Hotelling's T\u00b2: a multivariate distance within the scores plane; the 95% ellipse "
        + "flags samples that are strong outliers inside the model.");
    register("dmodx",
        "Distance to Model in X (DModX): how far a sample lies from the model plane in residual "
        + "space; large values indicate samples the model fits poorly (potential outliers).");
    register("auroc",
        "Area under the ROC curve (AUROC): the probability that a random positive is ranked above "
        + "a random negative. 1.0 is perfect, 0.5 is chance.");
    register("accuracy",
        "Accuracy: the fraction of samples assigned to the correct class. Can be misleading when "
        + "classes are imbalanced.");
    register("balanced-accuracy",
        "Balanced accuracy: the mean of the per-class sensitivities, so every class counts equally "
        + "regardless of its size.");
    register("sensitivity",
        "Sensitivity (recall, true-positive rate): the fraction of actual positives that are "
        + "correctly identified.");
    register("specificity",
        "Specificity (true-negative rate): the fraction of actual negatives that are correctly "
        + "identified.");
    register("f1",
        "F1 score: the harmonic mean of precision and sensitivity, balancing false positives "
        + "against false negatives.");
    // The component defaults quoted in this text are wording only; nothing in this class computes
    // or checks them.
    register("n-components",
        "Number of model components (predictive + orthogonal). With k classes the class information "
        + "needs at most k \u2212 1 predictive components (OPLS-DA default k \u2212 1, i.e. 1 for two classes; "
        + "PLS-DA default max(2, k \u2212 1)). More components fit "
        + "the data more closely but risk modelling noise; the Optimize scan shows the cross-validated "
        + "error for each count.");

    // --- Datenqualität ---
    register("samples",
        "The number of measurements (rows) in the imported table. More samples per class "
        + "give a more reliable, better-validated model; fewer than ~10 per class makes "
        + "validation unstable.");
    // Every key that ThresholdGuide registers also appears in this table, so one key string can
    // fetch both a definition and its threshold bands.
    register("features",
        "The number of variables (columns) measured per sample \u2014 here, the evaluation "
        + "areas. Many more features than samples is normal in chemometrics; the model handles "
        + "it, but irrelevant features add noise.");
    register("missing-values",
        "Cells with no value. Missing data weakens or biases the model; a few are tolerable "
        + "(they can be imputed in Preprocess), but variables or samples with many gaps are "
        + "better removed.");
    register("duplicates",
        "Rows with identical values in every feature. Duplicates make the model look better "
        + "than it is, because the same information appears in both training and validation.");
    register("constant-variables",
        "Features with the same value in every sample. They carry no discriminating "
        + "information and can destabilise scaling, so they should be removed before modelling.");
    register("outliers-robust",
        "Samples far from the bulk of the data (robust estimate). Outliers can distort the "
        + "model; inspect them \u2014 remove genuine measurement errors, keep real "
        + "biological/chemical extremes.");
    register("class-balance",
        "How evenly the samples are distributed over the classes. Strong imbalance biases the "
        + "model toward the majority class; prefer balanced groups or judge with balanced "
        + "accuracy.");
    register("target-distribution",
        "The spread of the numeric target values. A skewed or narrow distribution limits what "
        + "a regression model can learn and makes extrapolation unreliable.");

    // --- Vorverarbeitung / Validierung ---
    register("scaling-uv",
        "Unit-variance scaling (autoscaling): each variable is mean-centred and divided by its "
        + "standard deviation, so all variables carry equal weight regardless of magnitude.");
    register("scaling-pareto",
        "Pareto scaling: each variable is mean-centred and divided by the square root of its "
        + "standard deviation \u2014 a middle ground between no scaling and unit variance that "
        + "limits noise inflation.");
    register("mean-centering",
        "Mean-centering: subtract each variable's mean so the model describes variation around "
        + "the average rather than absolute levels.");
    register("test-set",
        "Test set: samples held out from training and predicted only once, giving an unbiased "
        + "estimate of real-world performance.");
    register("cross-validation",
        "Cross-validation: repeatedly train on part of the data and predict the rest, then "
        + "average, to estimate predictive performance (Q\u00b2) without a separate test set.");
    // The 0–100 range stated here matches the clamp applied to the score in ModelReportBuilder.
    register("quality-index",
        "Scientific Quality Index (0\u2013100): a weighted composite of the key validation metrics "
        + "that summarises overall model quality at a glance.");
  }

  /** Rückgabe ist die verständliche Definition, bei unbekanntem Schlüssel leer. */
  public static String describeMetric(String key)
  {
    // A null key returns "" instead of throwing, so the result is never null for any input.
    if (key == null) {
      return "";
    }
    // Locale.ROOT keeps lowercasing independent of the default locale; under a Turkish locale, for
    // example, "VIP" would lowercase with a dotless i and miss "vip".
    String trimmed = key.trim().toLowerCase(Locale.ROOT);
    // A key made only of spaces becomes empty after trimming and is treated like null.
    if (trimmed.isEmpty()) {
      return "";
    }
    // Resolution takes two steps, from lowercased input to canonical key and then from canonical
    // key to text; e.g. " q2 " becomes "q2", then "Q2", then the Q² definition.
    String resolved = keysByLowercase.get(trimmed);
    if (resolved == null) {
      return "";
    }
    // Not null here, because register puts every canonical key into definitions in the same call
    // that adds its lowercase mapping.
    return definitions.get(resolved);
  }

  /**
   * Called only from the static initializer, so both maps are complete before any describeMetric
   * call; a repeated key would replace both the earlier text and its lowercase mapping.
   */
  private static void register(String key, String description)
  {
    definitions.put(key, description);
    // Lowercased with Locale.ROOT, the same rule describeMetric applies to its input; if the two
    // rules differed, mixed-case keys would never resolve.
    keysByLowercase.put(key.toLowerCase(Locale.ROOT), key);
  }
}
