package de.daltatec.chemlab.regress;

/** A kernel regressor exposing its support vector count. */
public interface KernelRegressorModel extends RegressorModel {

    /**
     * Number of support vectors the trained model keeps.
     */
    int supportVectorCount();
}
