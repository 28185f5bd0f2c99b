/*
 * Builds the "How to Read This Model" glossary as seven titled Sections of Cards. Each Card holds
 * a title, summary, meaning and a detail text, and the detail splices in numbers from the fitted
 * model and the model report. buildMethodCards takes its validation wording (scope, accuracy
 * label, hold-out flag and predictions phrase) once from the validation mode through
 * AccuracyLabels and reuses it, so all cards describe the same validation. The oplsDa flag
 * switches the R²X and complexity texts. Missing values given as NaN either print as "n/a" or drop
 * their "For this model" sentence. The private formatters use Locale.US, so output does not depend
 * on the default locale.
 */
package de.daltatec.chemlab.assistant;

import de.daltatec.chemlab.core.PlsFitResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the "How to Read This Model" glossary content: explanations of model
 * complexity, fit &amp; predictivity, accuracy, the confusion-matrix family,
 * significance tests and the derived quality score — each with its meaning and
 * the formula used, grouped into titled sections.
 */
public final class ValidationCards {

    /** One explained metric or check. */
    public record Card(String title, String summary, String meaning, String detail) {}

    /** A titled group of {@link Card}s, rendered as one panel section. */
    public record Section(String title, List<Card> cards) {}

    /**
     * Explained cards for a fitted model: Overall Quality Score, R²X, R²Y, Q² (CV),
     * R²Y − Q² (overfitting gap), accuracy, confusion-matrix metrics,
     * permutation/CV-ANOVA p-values and component count.
     *
     * <p>Wording follows the validation mode: "test set" for hold-out, otherwise
     * "cross-validated".
     *
     * @param fit              the fitted model's metrics.
     * @param modelReport      the scored model report (score / grade).
     * @param oplsDa           whether this is an OPLS-DA model (changes wording only).
     * @param balancedAccuracy mean per-class recall; NaN if unavailable.
     * @param nSamples         total modelling samples.
     * @param cvFolds          upper bound for the internal cross-validation fold count.
     * @param testAccuracy     overall fraction correct on the held-out predictions; NaN if unavailable.
     * @param validationMode   the user's validation mode token — {@code "holdout"}
     *                         → hold-out test set, otherwise cross-validation.
     */
    public static List<Section> buildMethodCards(PlsFitResult fit, ModelReport modelReport, boolean oplsDa,
                                                 double balancedAccuracy, int nSamples, int cvFolds,
                                                 double testAccuracy, String validationMode) {
        // Sections are appended in a fixed order (score, fit, overfitting, accuracy,
        // confusion-matrix family, significance, complexity). The returned list is a mutable
        // ArrayList, but single-card sections wrap their card in an immutable List.of.
        List<Section> cards = new ArrayList<>();

        // Validation-context wording shared by the cards below.
        String validationScope = AccuracyLabels.validationScope(validationMode);
        // Only the exact token "holdout" selects the test-set wording; any other token, null
        // included, gives "Accuracy (cross-validated)" and the cross-validated phrasing.
        String accuracyLabel = AccuracyLabels.accuracyLabel(validationMode);
        boolean testMode = AccuracyLabels.isHoldout(validationMode);
        // This phrase is reused in four confusion-matrix-family cards, so they name the same
        // predictions as the accuracy card.
        String predictionsRef = testMode ? "the test-set predictions" : "the cross-validated predictions";

        // The model name is used only in the complexity text near the end.
        String model = oplsDa ? "OPLS-DA" : "PLS-DA";
        // Fold count quoted in the Q² text, never below 2. For example, cvFolds 10 with 6
        // samples gives 6, cvFolds 5 with 40 samples gives 5, and cvFolds 1 gives 2.
        int nFolds = Math.max(2, Math.min(cvFolds, Math.max(2, nSamples)));

        // The gap is computed once for the overfitting card and compared against 0.3. For example,
        // r2Y 0.90 and q2 0.55 give 0.350, which takes the "overfitting likely" suffix.
        double gap = fit.r2Y - fit.q2;

        // 1) Score system — what the gauge actually shows, stated up front.
        cards.add(new Section(
                "Overall Quality Score (the gauge)",
                List.of(new Card(
                        "Overall Quality Score",
                        "A single 0–100 score, with an A–F grade, that summarises overall model quality — the number on the gauge and the letter behind the verdict banner. It is NOT balanced accuracy and NOT the confusion matrix.",
                        "Chemometric validity depends on several numbers at once — predictivity, fit, overfitting and significance. One glanceable score stops you over-reading any single metric, especially a flattering confusion matrix on a small test set.",
                        "A weighted composite of the validation metrics, each first turned into a traffic-light fraction f (green = 1.0, amber = 0.5, red = 0.0):\n"
                                + "  positive = (f(Q²)·30 + f(R²Y)·15 + f(in-sample accuracy)·15 [+ f(permutation)·20] [+ f(CV-ANOVA)·10]) ÷ (sum of the weights used) × 90\n"
                                + "  overfitting penalty = min(1, (R²Y − Q²) ÷ 0.30) × 10\n"
                                + "  score = round( clamp(positive − penalty, 0, 100) )\n"
                                + "Grades: ≥85 = A, ≥75 = B, ≥65 = C, ≥55 = D, else F. The permutation and CV-ANOVA terms only count when those tests were actually run. For this model: score = "
                                + modelReport.score + "/100, grade " + modelReport.grade + "."))));

        // 2) Explained variance (R²X, R²Y) and predictivity (Q²)
        List<Card> fitCards = new ArrayList<>();
        // The OPLS-DA text quotes three values (predictive, orthogonal and cumulative R²X). The
        // PLS-DA text quotes only r2X and the predictive component count.
        if (oplsDa) {
            fitCards.add(new Card(
                    "R²X — explained X variance (cumulative)",
                    "The share of the measured signal (the feature matrix X) the model captures in total — split, for OPLS-DA, into a predictive and an orthogonal part.",
                    "Tells you how much of the raw variation the model summarises, and how much of that is class-related versus deliberately set-aside nuisance structure.",
                    "In OPLS-DA the X variance splits in two. The predictive part, R²X(pred) = " + formatFraction(fit.r2XPredictive)
                            + ", is aligned with the class difference; the orthogonal part, R²X(orth) = " + formatFraction(fit.r2XOrthogonal)
                            + ", is systematic variation UNRELATED to class (instrument drift, batch, biological nuisance) that OPLS deliberately separates out. "
                            + "The card reports the cumulative total, R²X(cum) = R²X(pred) + R²X(orth) = " + formatFraction(fit.r2X)
                            + " (the SIMCA / ropls convention). The predictive slice is usually the smaller part, so a strong OPLS model can still have a modest R²X(pred)."));
        } else {
            fitCards.add(new Card(
                    "R²X — explained X variance",
                    "The share of the measured signal (the feature matrix X) captured by the model's latent variables.",
                    "A high R²X means the latent variables summarise most of the measured variation; a low R²X means the class-related signal is a small part of the whole.",
                    "Sum of the variance reconstructed by the " + fit.predictiveComponents
                            + " predictive latent variable(s) divided by the total variance of the scaled X matrix, over all modelling samples. For this model: R²X = "
                            + formatFraction(fit.r2X) + "."));
        }
        // This card is shared by both model types and quotes nSamples as the in-sample row count.
        fitCards.add(new Card(
                "R²Y — explained Y variance (model fit)",
                "How well the model reproduces the class membership it was trained on.",
                "It is the fit half of the fit-vs-prediction pair; compared against Q² it reveals overfitting. On its own a high R²Y is easy to achieve and does not prove the model predicts new samples.",
                "Classes are coded as a 0/1 dummy matrix Y (one column per class). R²Y = 1 − SS(Y − Ŷ) ÷ SS(Y − mean(Y)), over all "
                        + nSamples + " modelling samples (in-sample). Because classification uses argmax — the correct column only has to be the largest, not close to 1 — R²Y is routinely well below 1.0 even when every sample is classified correctly. "
                        + "For this model: R²Y = " + formatFraction(fit.r2Y) + "."));
        // The Q² detail switches its confusion-matrix sentence on testMode. The VIP sentence is
        // added only when keptFeatures is non-null, with its threshold printed to one decimal.
        fitCards.add(new Card(
                "Q² (CV) — cross-validated predictivity",
                "The same explained-Y measure as R²Y, but computed on samples held out during fitting — an estimate of how the model performs on data it has not seen.",
                "This is the honest headline of model quality. Unlike R²Y (fit) and the in-sample accuracy card, Q² cannot be inflated simply by adding components; a genuinely useful model needs Q² clearly above 0 (> 0.5 is good).",
                "Internal stratified " + nFolds + "-fold cross-validation: the data is split into " + nFolds
                        + " folds, the model refit on the rest and used to predict each held-out fold, then Q² = 1 − PRESS ÷ SS(Y − mean(Y)) pooled over all folds. "
                        + (testMode
                        ? "The confusion matrix and the test-set accuracy come from the hold-out split chosen in Validate & Tune, not from these folds. "
                        : "The confusion matrix and the cross-validated accuracy come from the cross-validation chosen in Validate & Tune; with stratified k-fold they use the same folds as Q². ")
                        + (fit.keptFeatures != null ? "The VIP > " + String.format(Locale.US, "%.1f", fit.vipThreshold)
                        + " variable selection is repeated inside each fold on that fold's training rows, so Q² is not inflated by it. " : "")
                        + "For this model: Q² = " + formatFraction(fit.q2) + "."));
        // The fit section always has three cards: one R²X variant, R²Y and Q².
        cards.add(new Section("Model fit & predictivity (R²X, R²Y, Q²)", fitCards));

        // 3) Overfitting gap
        cards.add(new Section(
                "Overfitting check (R²Y − Q²)",
                List.of(new Card(
                        "R²Y − Q² — the overfitting gap",
                        "The distance between how well the model fits its own labels (R²Y) and how well it predicts new samples (Q²).",
                        "A large gap is the classic signature of overfitting: the model has memorised the training set rather than learning a generalisable difference. It is the term that drives the penalty in the Overall Quality Score.",
                        "Simply R²Y − Q². A gap below 0.3 is acceptable; above 0.3 is a red flag and usually means too many latent variables for the number of samples. For this model: "
                                + formatFraction(fit.r2Y) + " − " + formatFraction(fit.q2) + " = " + formatFraction(gap) + (gap > 0.3 ? " (above 0.3 — overfitting likely; reduce components)." : " (within the acceptable range).")))));

        // 4) Accuracy (in-sample → out-of-sample)
        String accuracyDefinition = testMode
                ? "The data is split once; a model trained on the training part predicts each test-set sample, and the accuracy is the fraction of those predictions that are correct — the diagonal of the confusion matrix over its total. "
                : "Each sample is predicted once by the model of the cross-validation fold that left it out, and the accuracy is the fraction of those predictions that are correct — the diagonal of the confusion matrix over its total (for stratified k-fold, the same folds as Q²). ";
        // The section title ends with the scope, for example "in-sample vs. test set", and the
        // second card's title starts with the full accuracy label. A NaN testAccuracy drops its
        // "For this model" sentence, but a NaN fit.accuracy still prints "n/a" in the first card.
        cards.add(new Section(
                "Classification accuracy — in-sample vs. " + validationScope,
                List.of(
                        new Card(
                                "Accuracy (in-sample)",
                                "The fraction of the modelling samples the final model places in the correct class when it re-predicts its own training samples.",
                                "A quick sanity check on fit — but optimistic, because every sample it is scored on was used to build the model (resubstitution). It typically climbs to 100% as components are added. Do not quote it as the model's accuracy.",
                                "argmax of the final model's predicted class scores compared with the true label, over ALL " + nSamples
                                        + " modelling samples. For this model: " + formatPercentage(fit.accuracy) + ". It counts the SAME samples as the " + validationScope + " accuracy but asks a different question, so the two usually differ — the in-sample one is normally the higher."),
                        new Card(
                                accuracyLabel + " & confusion matrix",
                                "The fraction of samples classified correctly when each sample predicted by a model that did not see it — the accuracy of the confusion matrix and the per-class metrics in the Detailed Analysis.",
                                "This is the out-of-sample performance — how the model does on samples it did not train on — and the accuracy to quote.",
                                accuracyDefinition + (Double.isNaN(testAccuracy) ? "" : "For this model: " + formatPercentage(testAccuracy) + ". ")
                                        + "With few samples per class, read a perfect matrix as encouraging but not proof; confirm with more data or repeated cross-validation.")
                )));

        // 5) Confusion-matrix family
        List<Card> qualityCards = new ArrayList<>();
        // The balanced-accuracy value is optional; with NaN the card keeps only its definition and
        // the note about the gauge.
        qualityCards.add(new Card(
                "Balanced accuracy",
                "The mean of the per-class recalls (sensitivities), so every class counts equally regardless of how many samples it has.",
                "The fair headline for imbalanced data: a model that quietly ignores a small class is penalised here, unlike plain accuracy which the majority class can carry.",
                "Average over classes of TP ÷ (TP + FN), on " + predictionsRef + ". "
                        + (Double.isNaN(balancedAccuracy) ? "" : "For this model: " + formatFraction(balancedAccuracy) + ". ")
                        + "Note: this is the TRUE balanced accuracy — it is distinct from the gauge, which shows the composite Overall Quality Score, not balanced accuracy."));
        // The sensitivity, specificity and precision cards quote no model numbers; only
        // predictionsRef ties them to the test-set or cross-validated predictions.
        qualityCards.add(new Card(
                "Sensitivity (recall)",
                "For a class, the fraction of its real members the model correctly finds.",
                "Low sensitivity means the model misses true members of that class (false negatives).",
                "TP ÷ (TP + FN), one-vs-rest, per class, on " + predictionsRef + "."));
        qualityCards.add(new Card(
                "Specificity",
                "For a class, the fraction of samples NOT in it that the model correctly leaves out.",
                "Low specificity means the model over-assigns the class (false positives).",
                "TN ÷ (TN + FP), one-vs-rest, per class, on " + predictionsRef + "."));
        qualityCards.add(new Card(
                "Precision",
                "When the model calls a sample a given class, how often it is right.",
                "Low precision means the class label is not trustworthy — many predicted members do not belong.",
                "TP ÷ (TP + FP), one-vs-rest, per class, on " + predictionsRef + "."));
        // F1 and ROC-AUC carry formulas only and do not use predictionsRef.
        qualityCards.add(new Card(
                "F1 score",
                "A single balance of precision and sensitivity for a class.",
                "Useful when you need one number per class that punishes both false positives and false negatives.",
                "Harmonic mean: 2 · precision · recall ÷ (precision + recall), per class."));
        qualityCards.add(new Card(
                "ROC-AUC",
                "The probability that a random true member of a class is scored higher than a random non-member.",
                "A threshold-free measure of ranking quality: 1.0 is perfect, 0.5 is chance.",
                "Area under the one-vs-rest ROC curve, macro-averaged over the classes."));
        // The title prefix follows the same hold-out flag, for example "Cross-validated metrics
        // (confusion-matrix family)".
        cards.add(new Section((testMode ? "Test-set" : "Cross-validated") + " metrics (confusion-matrix family)", qualityCards));

        // 6) Statistical significance (p-values)
        List<Card> statCards = new ArrayList<>();
        // The permutation test counts as run when either permutationP or specificity is a number. p
        // takes permutationP first and falls back to specificity, and is printed only when
        // hasPermutation is true.
        boolean hasPermutation = !(Double.isNaN(fit.permutationP) && Double.isNaN(fit.specificity));
        double p = !Double.isNaN(fit.permutationP) ? fit.permutationP : fit.specificity;
        // When the test counts as run, p prints through formatPValue, so 0.0004 reads "<0.001" and
        // 0.0123 reads "0.012". Otherwise the detail says "Not run" and points to Configure.
        statCards.add(new Card(
                "Permutation test p-value",
                "How often a model built on RANDOM labels matches or beats the real one.",
                "The strongest guard against chance separation — decisive when samples are few and features are many, where PLS-DA can separate even random groups. It also adds a 20-point significance term to the Overall Quality Score.",
                "The class labels are shuffled many times; the model is refit each time to build a null distribution of Q²/R²Y, then p = (number of permutations at least as good as the true model + 1) ÷ (permutations + 1). p < 0.05 means the real separation is unlikely to be chance. "
                        + (hasPermutation ? "For this model: p = " + formatPValue(p) + "." : "Not run for this model (enable it in Configure to include it in the score).")));
        // CV-ANOVA counts as run only when cvAnovaP is not NaN; otherwise the card says "Not run".
        boolean hasAnova = !Double.isNaN(fit.cvAnovaP);
        // The CV-ANOVA value uses the same p-value formatting, and without a value the text has no
        // Configure hint.
        statCards.add(new Card(
                "CV-ANOVA p-value",
                "An analysis-of-variance significance test on the cross-validated predictive residuals.",
                "A second, independent significance check that complements the permutation test.",
                "Compares the model's cross-validated residual variance against the null using an F-test. "
                        + (hasAnova ? "For this model: p = " + formatPValue(fit.cvAnovaP) + "." : "Not run for this model.")));
        // The significance section always holds both cards, whether or not the tests were run.
        cards.add(new Section("Statistical significance", statCards));

        // 7) Model complexity (components)
        int nClasses = fit.classNames != null ? fit.classNames.size() : 0;
        // k classes give k − 1 contrasts. With 3 classes the note reads "2 independent contrasts
        // ... at most 2 predictive components are needed", and with 2 classes the singular forms
        // are used. A null list or fewer than two classes gives an empty note.
        String contrastNote = nClasses >= 2
                ? " With " + nClasses + " classes the class information has " + (nClasses - 1) + " independent contrast"
                + (nClasses - 1 == 1 ? "" : "s") + ", so at most " + (nClasses - 1) + " predictive component"
                + (nClasses - 1 == 1 ? " is" : "s are") + " needed to carry it."
                : "";
        String complexityDetail;
        // The OPLS-DA text also quotes the orthogonal count and adds the S-plot clause only when
        // there are exactly two classes.
        if (oplsDa) {
            complexityDetail = "This " + model + " model uses " + fit.predictiveComponents + " predictive + "
                    + fit.orthogonalComponents + " orthogonal latent variable(s)." + contrastNote
                    + " The predictive LVs carry the class differences; the orthogonal LVs absorb class-unrelated structure"
                    + (nClasses == 2 ? " so the predictive score and the S-plot are cleaner." : ".")
                    + " As a rule of thumb keep the total well under one component per ~10 samples (here " + nSamples + " samples).";
        } else {
            // The PLS-DA text quotes only the predictive count and ties extra components to a
            // widening R²Y − Q² gap.
            complexityDetail = "This " + model + " model uses " + fit.predictiveComponents + " predictive latent variable(s)." + contrastNote
                    + " Keep the count well under one component per ~10 samples (here " + nSamples + " samples): more components fit the data more closely but risk modelling noise, which shows up as a widening R²Y − Q² gap.";
        }
        // The card's summary and meaning also change with oplsDa, so every complexity text matches
        // the model type.
        cards.add(new Section(
                "Model complexity (number of components)",
                List.of(new Card(
                        "Number of components",
                        "How many latent variables the model uses" + (oplsDa ? " — split into predictive and orthogonal." : "."),
                        "Too few and the model underfits — with fewer than k − 1 predictive components a class contrast is missing; too many and it memorises noise. "
                                + (oplsDa ? "For OPLS-DA the predictive count is normally k − 1 (1 for two classes) and the orthogonal count is the smallest that still predicts well (highest Q²; Optimize scans it)." : "The right number is the smallest that still predicts well (highest Q²)."),
                        complexityDetail))));

        // The list always holds seven sections, whatever the inputs.
        return cards;
    }

    // ---------------- value formatters (Locale-independent) ----------------

    /** A 3-decimal fraction, e.g. {@code 0.880}. */
    private static String formatFraction(double value) {
        // NaN prints as "n/a"; otherwise three decimals, so 0.88 becomes "0.880".
        return Double.isNaN(value) ? "n/a" : String.format(Locale.US, "%.3f", value);
    }

    /** A percentage with one decimal, e.g. {@code "92.3%"}. */
    private static String formatPercentage(double value) {
        // The fraction is scaled by 100 to one decimal, so 0.923 becomes "92.3%", and NaN prints
        // as "n/a".
        return Double.isNaN(value) ? "n/a" : String.format(Locale.US, "%.1f%%", value * 100.0);
    }

    /** A p-value: {@code "<0.001"} when tiny, otherwise 3 decimals. */
    private static String formatPValue(double value) {
        if (Double.isNaN(value)) return "n/a";
        // The cut-off is strict: 0.0005 gives "<0.001", while exactly 0.001 prints as "0.001" and
        // 0.04567 as "0.046".
        return value < 0.001 ? "<0.001" : String.format(Locale.US, "%.3f", value);
    }
}
