package de.daltatec.chemlab.classify;

/**
 * A tree or forest, exposing its tree count and impurity-based feature
 * importance.
 */
public interface TreeEnsemble extends ClassifierModel {

    /** Number of trees. */
    int treeCount();

    /** Impurity-based importance per feature. */
    double[] impurityImportance();
}
