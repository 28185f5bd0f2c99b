package de.daltatec.chemlab.regress;

/** A tree or ensemble regressor providing feature importance. */
public interface TreeEnsembleRegressor extends RegressorModel {

    /** Importance per feature. */
    double[] featureImportance();
}
