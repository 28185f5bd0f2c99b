package de.daltatec.chemlab.data;

/**
 * Mutable import settings, read by DatasetBuilder.build; the fields are public and set directly.
 */
public final class ImportOptions {

    /** What to do with missing values (empty / NA / NaN cells). */
    public MissingStrategy missingStrategy = MissingStrategy.MEAN_IMPUTE;

    public boolean skipHeader = false;

    /** Character set name; defaults to UTF-8. */
    public String charset = "UTF-8";

    /** How missing cells become model input. */
    public enum MissingStrategy {
        KEEP_NAN("Keep as missing (NaN)"),
        MEAN_IMPUTE("Impute column mean"),
        MEDIAN_IMPUTE("Impute column median"),
        ZERO("Replace with zero"),
        /**
         * Drops any row with a missing feature cell or a missing target cell; the build fails if
         * no row remains.
         */
        DROP_ROWS("Drop rows with missing values");

        private final String label;

        MissingStrategy(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }
}
