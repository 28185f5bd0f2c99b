package app.pca;

import java.util.List;

/**
 * All arrays are held as passed, without copies.
 */
public record CrossValidationResult(List<String> classNames,
                                    double[][][] foldProbabilities,
                                    double[] foldAccuracies, double meanAccuracy,
                                    double[][][] foldScores,
                                    double[] foldStdDevs) implements ModelOutput { }
