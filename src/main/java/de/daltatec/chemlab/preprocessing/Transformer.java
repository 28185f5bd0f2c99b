package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.io.Serializable;

/**
 * One preprocessing transform: learns its state from training data in {@link #fit} and replays
 * it on new samples in {@link #apply}.
 *
 * <p>Serializable because saved models store their fitted transformers, so the state a
 * transform keeps must be serializable too.
 */
public interface Transformer extends Serializable {

    /**
     * Learns whatever the transform needs from {@code dataset} and returns the dataset
     * transformed with that state.
     */
    Dataset fit(Dataset dataset);

    /** Transforms {@code dataset} with the state captured by the last {@link #fit}. */
    Dataset apply(Dataset dataset);

    /** A one-line, human-readable description including the parameters. */
    String describe();
}
