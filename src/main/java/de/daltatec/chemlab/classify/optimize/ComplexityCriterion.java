package de.daltatec.chemlab.classify.optimize;

/**
 * Selection rule for the complexity optimizer. Turns the {@link ComplexitySearch.SearchResult}
 * curves into the single value written back onto the sweep parameter (see {@link OptimumSelector}).
 *
 * <ul>
 *   <li><b>{@link #MIN_ERROR}</b> — minimises the cross-validated misclassification rate.</li>
 *   <li><b>{@link #MIN_BER}</b> — minimises the balanced error rate.</li>
 *   <li><b>{@link #MAX_ACCURACY}</b> — maximises cross-validated accuracy.</li>
 *   <li><b>{@link #MAX_MCC}</b> — maximises the Matthews correlation coefficient.</li>
 *   <li><b>{@link #MAX_Q2}</b> — maximises cross-validated Q²; falls back to {@link #MIN_BER}
 *       when Q² is unavailable.</li>
 *   <li><b>{@link #ONE_SE_BER}</b> — one-standard-error rule on the balanced error: the
 *       <em>smallest</em> value whose BER lies within one binomial standard error of the minimum.</li>
 * </ul>
 */
public enum ComplexityCriterion {

    MIN_ERROR("Minimum error rate"),
    MIN_BER("Minimum balanced error rate"),
    MAX_ACCURACY("Maximum accuracy"),
    MAX_MCC("Maximum MCC"),
    /**
     * OptimumSelector falls back to MIN_BER when no grid point has a finite Q².
     */
    MAX_Q2("Maximum Q\u00B2"),
    /**
     * The only criterion that reads the row count; with zero rows the standard error is zero and
     * it picks the smallest value at the minimum BER.
     */
    ONE_SE_BER("One-SE rule (balanced error)");

    private final String label;

    ComplexityCriterion(final String label) {
        this.label = label;
    }

    /** Human-readable name. */
    public String label() {
        // Display text only; selection switches on the constant.
        return this.label;
    }
}
