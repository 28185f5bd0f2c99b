package de.daltatec.chemlab.classify;

import java.util.List;

/**
 * A model built on latent variables, exposing scores, VIP values and
 * loadings.
 */
public interface LatentModel extends ClassifierModel {

    /** Latent scores per sample. */
    double[][] scores(double[][] features);

    /** Variable importance in projection. */
    double[] vip();

    /** Loading weights. */
    double[][] loadings();

    /** Axis labels for the score plot — empty by default. */
    default List<String> scoreLabels() {
        // Returns an immutable empty list. Models with labelled axes override this and must not
        // append to it.
        return List.of();
    }
}
