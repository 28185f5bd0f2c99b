/*
 * Record pairing a square count matrix with its class names.
 */
package app.pca;

import java.util.List;

public record ConfusionTable(int[][] matrix, List<String> classNames) implements ModelOutput { }
