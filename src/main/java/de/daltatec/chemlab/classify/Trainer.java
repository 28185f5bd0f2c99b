package de.daltatec.chemlab.classify;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.Map;

/**
 * Trains one model from a dataset and its params, reporting to a progress
 * handle.
 */
@FunctionalInterface
public interface Trainer {

    /**
     * Any exception may escape, so callers have to catch Exception around every training call.
     */
    ClassifierModel train(Dataset dataset, Map<String, Object> params, CancellableProgress progress)
            throws Exception;
}
