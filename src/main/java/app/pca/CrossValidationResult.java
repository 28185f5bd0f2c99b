package app.pca;

import java.util.List;

/**
 * One-vs-rest ROC and precision-recall curves per class with their areas. All arrays are held as
 * passed, without copies.
 */
public record CrossValidationResult(List<String> classNames,
                                    double[][][] rocCurves,
                                    double[] classAuc, double meanAuc,
                                    double[][][] precisionRecallCurves,
                                    double[] classAveragePrecision) implements ModelOutput { }
