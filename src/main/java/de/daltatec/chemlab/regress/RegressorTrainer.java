package de.daltatec.chemlab.regress;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.Map;

/** Trains a regression model from a dataset and run parameters. */
@FunctionalInterface
public interface RegressorTrainer {

    /**
     * Any exception from training propagates to the caller unchanged.
     */
    RegressorModel train(Dataset dataset, Map<String, Object> params, CancellableProgress progress) throws Exception;
}
