package app.pca;

import java.util.Map;

/**
 * Class weights: class name to weight.
 */
public record ClassWeights(Map<String, Double> weights) implements ModelOutput { }
