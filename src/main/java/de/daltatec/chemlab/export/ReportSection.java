/*
 * Enumerates every section a report can contain, each tagged with a Category, a display label and
 * an on-by-default flag. Category supplies the group labels, and byCategory groups the sections
 * under their categories, with both levels following declaration order. Reordering either enum's
 * constants therefore reorders the grouped output.
 */
package de.daltatec.chemlab.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything a report can contain.
 *
 * <p>Each section knows which {@link Category} it belongs to, how it is
 * labelled, and whether it is switched on by default.</p>
 */
public enum ReportSection {

    /* ----- Model information ------------------------------------------ */
    DATASET_SUMMARY(Category.MODEL, "Dataset summary", true),
    MODEL_TYPE(Category.MODEL, "Model type and identity", true),
    MODEL_PARAMETERS(Category.MODEL, "Model parameters / hyperparameters", true),
    PREPROCESSING(Category.MODEL, "Preprocessing settings", true),
    CV_SETTINGS(Category.MODEL, "Cross-validation settings", true),

    /* ----- Performance ------------------------------------------------- */
    SCALAR_METRICS(Category.PERFORMANCE, "Accuracy, precision, recall, F1, ROC-AUC", true),
    CONFUSION_MATRIX(Category.PERFORMANCE, "Confusion matrix", true),
    CV_PREDICTIONS(Category.PERFORMANCE, "Cross-validated prediction of every sample", true),
    PER_CLASS(Category.PERFORMANCE, "Per-class classification report", true),

    /* ----- Validation -------------------------------------------------- */
    CV_RESULTS(Category.VALIDATION, "Cross-validation results", true),
    PERMUTATION(Category.VALIDATION, "Permutation test", true),
    QUALITY(Category.VALIDATION, "Overall quality assessment", true),
    DIAGNOSTICS(Category.VALIDATION, "Model diagnostics (R2X, R2Y, Q2)", true),

    /* ----- Interpretation ---------------------------------------------- */
    VIP(Category.INTERPRETATION, "VIP (all classes) / feature importance", true),
    PER_CLASS_VIP(Category.INTERPRETATION,
            "Per-class VIP (class versus rest; three or more classes)", true),
    /**
     * Within interpretation, only the per-sample, per-variable and coefficient tables start
     * switched off; VIP, per-class VIP and the summary start on.
     */
    SCORES(Category.INTERPRETATION,
            "Scores (latent-variable coordinates of every sample)", false),
    LOADINGS(Category.INTERPRETATION,
            "Loadings (latent-variable coordinates of every variable)", false),
    COEFFICIENTS(Category.INTERPRETATION,
            "Regression coefficients (one column per class)", false),
    INTERPRETATION_SUMMARY(Category.INTERPRETATION, "Interpretation summary", true),

    /* ----- Visualisations ---------------------------------------------- */
    FIG_SCORES(Category.FIGURES, "Score plot", true),
    /**
     * Among figures, the loading plot, S-plot and confusion-matrix figure start off, while the
     * score, VIP and ROC plots start on.
     */
    FIG_LOADINGS(Category.FIGURES, "Loading plot", false),
    FIG_VIP(Category.FIGURES, "VIP plot (with class means)", true),
    FIG_SPLOT(Category.FIGURES, "S-plot (two classes)", false),
    FIG_ROC(Category.FIGURES, "ROC curve", true),
    FIG_CONFUSION(Category.FIGURES, "Confusion matrix figure", false),

    /* ----- Predictions ------------------------------------------------- */
    PRED_SUMMARY(Category.PREDICTIONS, "Unknown-sample summary", true),
    PRED_TABLE(Category.PREDICTIONS, "Predicted classes and confidence", true),
    PRED_PROBABILITIES(Category.PREDICTIONS, "Per-class probabilities", true),

    /* ----- Additional information -------------------------------------- */
    NOTES(Category.ADDITIONAL, "Your notes on this run", true),
    METHODS_PARAGRAPH(Category.ADDITIONAL,
            "Methods paragraph (ready to paste into a manuscript)", true),
    /**
     * Declaration order matters: byCategory lists each category's sections in exactly this order.
     */
    PROVENANCE(Category.ADDITIONAL, "Provenance and reproducibility", true);

    /** The group a section belongs to. */
    public enum Category {
        /**
         * Constant order here sets the key order of the map byCategory returns; FIGURES is shown
         * to users under the label "Visualisations".
         */
        MODEL("Model information"),
        PERFORMANCE("Performance"),
        VALIDATION("Validation"),
        INTERPRETATION("Interpretation"),
        FIGURES("Visualisations"),
        PREDICTIONS("Predictions"),
        ADDITIONAL("Additional information");

        private final String label;

        Category(final String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private final Category category;
    private final String label;
    /**
     * Only a default; nothing in this enum tracks whether a section is currently selected.
     */
    private final boolean onByDefault;

    ReportSection(final Category category, final String label, final boolean onByDefault) {
        this.category = category;
        this.label = label;
        this.onByDefault = onByDefault;
    }

    public Category category() {
        return category;
    }

    public String label() {
        return label;
    }

    public boolean onByDefault() {
        return onByDefault;
    }

    /** Whether this section belongs to the figures category. */
    public boolean isFigure() {
        // Membership is decided by category alone, so any section added under FIGURES is treated
        // as a figure.
        return category == Category.FIGURES;
    }

    /** Sections grouped by category, in declaration order. */
    public static Map<Category, List<ReportSection>> byCategory() {
        // LinkedHashMap keeps keys in Category declaration order, and pre-filling every category
        // with an empty list means the get below never returns null and a category without
        // sections still appears as an empty list.
        final Map<Category, List<ReportSection>> result = new LinkedHashMap<>();
        for (final Category category : Category.values()) {
            result.put(category, new ArrayList<>());
        }
        // values() runs in declaration order, so FIGURES, for example, maps to FIG_SCORES,
        // FIG_LOADINGS, FIG_VIP, FIG_SPLOT, FIG_ROC, FIG_CONFUSION.
        for (final ReportSection section : values()) {
            result.get(section.category).add(section);
        }
        // A new map and lists are built on each call, so a caller changing them affects no other
        // caller.
        return result;
    }
}
