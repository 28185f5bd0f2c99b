/*
 * Lists the seven families that regressors are grouped under. Each constant carries the fixed
 * label displayName returns, such as "Tree & Ensemble" for TREE_ENSEMBLE.
 */
package de.daltatec.chemlab.regress;

/** Display families for regressors. */
public enum RegressorFamily {
    CHEMOMETRIC("Chemometric"),
    LINEAR("Linear"),
    TREE_ENSEMBLE("Tree & Ensemble"),
    KERNEL("Kernel Methods"),
    INSTANCE("Instance-based"),
    NEURAL("Neural Network"),
    META_ENSEMBLE("Meta-Ensemble");

    private final String displayName;

    RegressorFamily(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
