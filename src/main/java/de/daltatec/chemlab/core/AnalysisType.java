package de.daltatec.chemlab.core;

import java.util.HashSet;
import java.util.Set;

/**
 * What kind of task the supervised analysis is solving.
 * 
 * <p>Labels that are all numeric with only a few distinct integer values
 * ({@code 0/1}, {@code 0..9}, and so on) are treated as classes. Non-integer
 * numeric labels, or too many distinct integers, make the analysis a
 * regression (PLS1).</p>
 * 
 */
public enum AnalysisType {

    /** Discriminative analysis — PLS-DA / OPLS-DA. */
    CLASSIFICATION("Classification"),

    /** Quantitative analysis — PLS1 regression on a numeric response. */
    REGRESSION("Regression");


    /**
     * Upper bound on the number of distinct integer values a numeric response
     * may take and still be treated as a set of discrete classes.
     */
    public static final int INTEGER_CLASS_LIMIT = 20;


    private final String label;

    private AnalysisType(final String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }


    /**
     * Decides the task from a dataset's labels.
     *
     * <p>Regression is chosen when every non-blank label parses as a number,
     * there are at least three distinct finite values, and either one of them
     * is not an integer or there are more than {@link #INTEGER_CLASS_LIMIT} of
     * them — so {@code 0/1} and {@code 0..9} are classes, while a spread of
     * concentrations is a regression.</p>
     *
     * @param dataset dataset, or {@code null}
     * @return the detected analysis type
     */
    public static AnalysisType detect(final Dataset dataset) {
        // A null dataset counts as classification, and so does an unlabelled one, since
        // detect(String[]) treats null labels the same way.
        return dataset == null ? CLASSIFICATION : detect(dataset.getLabels());
    }


    /**
     * Decides the task from a set of labels.
     *
     * @param labels labels, possibly {@code null}
     * @return the detected analysis type
     */
    public static AnalysisType detect(final String[] labels) {
        if (labels == null || labels.length == 0) {
            return CLASSIFICATION;
        }

        final Set<Double> values = new HashSet<>();
        boolean continuous = false;

        for (String label : labels) {
            // Missing or blank labels are skipped, so they neither count as values nor make the
            // set non-numeric.
            if (label == null || label.isBlank()) {
                continue;
            }

            final Double number = parse(label);

            // a label that is not numeric means the dataset is ordinary classes
            if (number == null) {
                return CLASSIFICATION;
            }

            // "NaN" and "Infinity" parse as numbers, so they pass the numeric check above but are
            // left out of the distinct count.
            if (!Double.isFinite(number)) {
                continue;
            }

            values.add(number);

            // A value with a fraction, such as 2.5 (rint gives 2.0), marks the response as
            // continuous; "1" and "1.0" are the same value.
            if (number != Math.rint(number)) {
                continuous = true;
            }
        }

        // Two distinct values are always classes, even fractional ones such as {0.5, 1.5}.
        if (values.size() < 3) {
            return CLASSIFICATION;
        }

        // a continuous response is a calibration by its nature
        if (continuous) {
            return REGRESSION;
        }

        // With integers only, 20 distinct values are still classes; 21 make a regression.
        return values.size() > INTEGER_CLASS_LIMIT ? REGRESSION : CLASSIFICATION;
    }


    private static Double parse(final String text) {
        if (text == null) {
            return null;
        }

        try {
            // Surrounding whitespace is ignored, and exponent forms such as "1e3" are accepted as
            // numbers.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

}
