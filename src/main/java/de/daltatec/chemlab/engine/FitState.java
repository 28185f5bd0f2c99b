package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.PlsModel;

/**
 * Intermediate results of one PLS / OPLS fit that the feature statistics need but the
 * {@link PlsModel} does not keep.
 */
final class FitState {

    /** The fitted model. */
    PlsModel model;
    /** Predictive scores T, {@code [sample][component]}. */
    double[][] xScores;
    /** Predictive weights W, {@code [feature][component]}. */
    double[][] xWeights;
    /** Predictive loadings P, {@code [feature][component]}. */
    double[][] xLoadings;
    /** Y loadings Q, {@code [class][component]}. */
    double[][] yLoadings;
    /** Scaled X after orthogonal filtering, before predictive deflation. */
    double[][] xBase;
    /** Centred one-hot Y. */
    double[][] yBase;
    /** Orthogonal scores, {@code [sample][component]}. */
    double[][] orthoScores;
    int nPredictive;
    int nOrthogonal;
}
