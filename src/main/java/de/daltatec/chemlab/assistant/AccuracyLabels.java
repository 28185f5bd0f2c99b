package de.daltatec.chemlab.assistant;

/**
 * Naming rules for validation-accuracy heading strings.
 *
 * <p>{@link #validationScope} returns "test set" or "cross-validated" for prose;
 * {@link #accuracyLabel} returns the full "Accuracy (…)" heading.
 */
public final class AccuracyLabels {

    /**
     * {@code true} iff the validation mode is {@code "holdout"}.
     */
    public static boolean isHoldout(String validationMode) {
        // Exact, case-sensitive match. Null and any other token, such as "Holdout", count as
        // cross-validation.
        return "holdout".equals(validationMode);
    }

    /**
     * Parenthetical scope for accuracy numbers, e.g. embedded in prose. Returns
     * {@code "test set"} for holdout mode, {@code "cross-validated"} for everything else.
     */
    public static String validationScope(String validationMode) {
        return isHoldout(validationMode) ? "test set" : "cross-validated";
    }

    /**
     * Full "Accuracy (…)" label. Returns "Accuracy (test set)" for holdout mode,
     * "Accuracy (cross-validated)" for everything else.
     */
    public static String accuracyLabel(String validationMode) {
        return isHoldout(validationMode) ? "Accuracy (test set)" : "Accuracy (cross-validated)";
    }

    /**
     * Exact-match identification of the in-sample accuracy label.
     */
    public static boolean isInSampleAccuracy(String quantityLabel) {
        // Exact match only. No method in this class produces this string.
        return "Accuracy (in-sample)".equals(quantityLabel);
    }

    /**
     * Identifies the held-out accuracy labels produced by {@link #accuracyLabel(String)},
     * i.e. "cross-validated" or "test set".
     */
    public static boolean isHeldOutAccuracy(String quantityLabel) {
        // Must list exactly the two strings accuracyLabel returns; renaming a heading there needs
        // the same change here.
        return "Accuracy (cross-validated)".equals(quantityLabel)
                || "Accuracy (test set)".equals(quantityLabel);
    }

    /**
     * Applies {@link #accuracyLabel(String)} when {@code label} is exactly {@code "Accuracy"},
     * leaving any other label untouched.
     *
     * @param label      the raw label
     * @param scopeToken the validation-mode token to derive the scope from
     * @return the qualified label, or {@code label} unchanged when it is not the bare "Accuracy"
     */
    public static String qualifyAccuracyLabel(String label, String scopeToken) {
        // Only the exact, bare "Accuracy" is qualified. "accuracy" or "Accuracy (in-sample)" pass
        // through unchanged, and a null label comes back as null.
        if ("Accuracy".equals(label)) {
            return accuracyLabel(scopeToken);
        }
        return label;
    }
}
