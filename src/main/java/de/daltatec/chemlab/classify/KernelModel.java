package de.daltatec.chemlab.classify;

/**
 * A kernel machine, exposing the support vectors it keeps from the training
 * data.
 */
public interface KernelModel extends ClassifierModel {

    /** Training-sample indices of the support vectors. */
    int[] supportVectorIndices();

    /**
     * No default. Each kernel model reports its own count alongside supportVectorIndices.
     */
    int supportVectorCount();
}
