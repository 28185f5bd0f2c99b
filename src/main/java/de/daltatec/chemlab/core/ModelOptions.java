/*
 * Holds the settings for one model fit as mutable fields with defaults. Getters read them, and
 * setters return the same instance so calls can be chained. The orthogonal component count is
 * stored separately from the model type, but its getter reports it only for OPLS_DA. copy rebuilds
 * a new instance from the raw field values, so the stored count survives even while the type is
 * PLS_DA.
 */
package de.daltatec.chemlab.core;

/**
 * Configuration for the fit — model variant, scale, component counts, cross-validation.
 */
public final class ModelOptions {

    /**
     * Because OPLS_DA is the default, a fresh instance reports one orthogonal component.
     */
    private ModelType modelType = ModelType.OPLS_DA;

    /** Predictive components to keep. */
    private int components = 2;

    /** Orthogonal components to remove — only applies to OPLS-DA. */
    private int orthogonalComponents = 1;

    private Scaling scaling = Scaling.UNIT_VARIANCE;

    private int cvFolds = 7;

    private double testFraction = 0.2;

    private boolean shuffleSamples = true;

    /** Whether the response is mean-centered. */
    private boolean centerResponse = true;

    /** Cross-validate for the best predictive component count. */
    private boolean validate = true;

    /** Number of label permutations in the permutation test. */
    private int permutationCount = 200;

    /** Random seed. */
    private long randomSeed = 42;

    /** VIP threshold of the feature selection; 0 or less keeps every feature. */
    private double vipThreshold = 0.0;

    /**
     * Setters store their argument without checks, so null types, negative counts or a
     * testFraction outside 0..1 are kept as given.
     */
    public ModelType getModelType() { return modelType; }
    public ModelOptions setModelType(final ModelType value) { this.modelType = value; return this; }

    public int getComponents() { return components; }
    public ModelOptions setComponents(final int value) { this.components = value; return this; }

    /**
     * For any type other than OPLS_DA this returns 0, whatever is stored. For example,
     * setOrthogonalComponents(3) followed by setModelType(PLS_DA) reads 0 here, and switching back
     * to OPLS_DA reads 3 again.
     */
    public int getOrthogonalComponents() {
        return modelType == ModelType.OPLS_DA ? orthogonalComponents : 0;
    }
    public ModelOptions setOrthogonalComponents(final int value) { this.orthogonalComponents = value; return this; }

    public Scaling getScaling() { return scaling; }
    public ModelOptions setScaling(final Scaling value) { this.scaling = value; return this; }

    public int getCvFolds() { return cvFolds; }
    public ModelOptions setCvFolds(final int value) { this.cvFolds = value; return this; }

    public double getTestFraction() { return testFraction; }
    public ModelOptions setTestFraction(final double value) { this.testFraction = value; return this; }

    public boolean isShuffleSamples() { return shuffleSamples; }
    public ModelOptions setShuffleSamples(final boolean value) { this.shuffleSamples = value; return this; }

    public boolean isCenterResponse() { return centerResponse; }
    public ModelOptions setCenterResponse(final boolean value) { this.centerResponse = value; return this; }

    public boolean isValidate() { return validate; }
    public ModelOptions setValidate(final boolean value) { this.validate = value; return this; }

    public int getPermutationCount() { return permutationCount; }
    public ModelOptions setPermutationCount(final int value) { this.permutationCount = value; return this; }

    public long getRandomSeed() { return randomSeed; }
    public ModelOptions setRandomSeed(final long value) { this.randomSeed = value; return this; }

    public double getVipThreshold() { return vipThreshold; }
    public ModelOptions setVipThreshold(final double value) { this.vipThreshold = value; return this; }

    /** Returns a shallow copy with the same fields. */
    public ModelOptions copy() {
        // Passes the orthogonalComponents field rather than the getter's result, so a PLS_DA copy
        // still keeps the stored count. Every field is a primitive or an enum constant, so the
        // copy shares no mutable state with this instance, and since each setter touches only its
        // own field, the order of the chain does not matter.
        return new ModelOptions()
                .setModelType(modelType)
                .setComponents(components)
                .setOrthogonalComponents(orthogonalComponents)
                .setScaling(scaling)
                .setCvFolds(cvFolds)
                .setTestFraction(testFraction)
                .setShuffleSamples(shuffleSamples)
                .setCenterResponse(centerResponse)
                .setValidate(validate)
                .setPermutationCount(permutationCount)
                .setRandomSeed(randomSeed)
                .setVipThreshold(vipThreshold);
    }

}
