package de.daltatec.chemlab.classify.predict;

import de.daltatec.chemlab.core.Dataset;

/**
 * Which parts of the classification workflow are possible, given the loaded
 * dataset: with no unknown samples there is nothing to predict; with some
 * unknown samples a trained model can predict them; with only unknown samples
 * (fewer than two known classes) there is nothing to train.
 */
public enum ClassificationScenario {

    /** Labelled training data only; no unknown samples available. */
    NO_UNKNOWN,

    /** Labelled training data plus unknown samples to predict. */
    KNOWN_AND_UNKNOWN,

    /** Only unknown samples are available; fewer than two classes have training data. */
    ONLY_UNKNOWN;

    /** True if a model can be trained with the available data (also when no unknowns exist). */
    public boolean canTrain() {
        return this != ONLY_UNKNOWN;
    }

    /** True if unknown samples can be predicted. */
    public boolean canPredict() {
        return this != NO_UNKNOWN;
    }

    /**
     * Detect the scenario from a dataset's labels; {@link #NO_UNKNOWN} when
     * the dataset is null or unlabeled.
     */
    public static ClassificationScenario detect(Dataset dataset, String labelColumn) {
        // A null dataset or one without labels has no unknown rows to find, so it can only be
        // plain training data.
        if (dataset == null || dataset.getLabels() == null) {
            return NO_UNKNOWN;
        }
        UnknownSamples.SplitResult split = UnknownSamples.split(dataset, labelColumn);
        // When every row is unknown, the known partition is null and counts as zero classes.
        int knownClasses = split.getKnown() != null ? split.getKnown().classCount() : 0;
        // This is checked before the unknown count, so a single-class dataset with no unknown rows
        // is still ONLY_UNKNOWN.
        if (knownClasses < 2) {
            return ONLY_UNKNOWN;
        }
        return split.unknownCount() > 0 ? KNOWN_AND_UNKNOWN : NO_UNKNOWN;
    }
}
