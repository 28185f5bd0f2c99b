package de.daltatec.chemlab.classify;

/**
 * Algorithm families, each with the name it is shown under.
 */
public enum ClassifierFamily {
    CHEMOMETRIC("Chemometric"),
    LINEAR("Linear"),
    DISCRIMINANT("Discriminant Analysis"),
    INSTANCE("Instance-based"),
    TREE_ENSEMBLE("Tree & Ensemble"),
    PROBABILISTIC("Probabilistic"),
    KERNEL("Kernel Methods"),
    NEURAL("Neural Network"),
    META_ENSEMBLE("Meta-Ensemble");

    /**
     * Display text only. Code that compares families uses the constant itself, as
     * ClassifierCatalog.byFamily does with ==.
     */
    private final String displayName;

    ClassifierFamily(String displayName) {
        this.displayName = displayName;
    }

    /** The family's display name. */
    public String displayName() {
        return displayName;
    }
}
