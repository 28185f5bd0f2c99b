package de.daltatec.chemlab.regress.optimize;

/**
 * The sweepable complexity parameter of a regressor with its value range.
 * {@code latent} marks parameters whose refit on the full data reports an
 * explained variance of X.
 */
public record ComplexityScanSpec(
        String parameter,
        String label,
        int minValue,
        int maxValue,
        int step,
        String description,
        boolean latent) {}
