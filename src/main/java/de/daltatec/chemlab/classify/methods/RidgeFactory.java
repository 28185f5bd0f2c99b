/*
 * Fits a ridge classifier as multi-output ridge regression. It standardises the features, centres
 * the one-hot class indicators by the class proportions, and solves (ZᵀZ + αI)W = ZᵀY in one
 * linear solve with EJML. Because Z and Y are both centred, no intercept column is fitted; the
 * proportions yBar are handed to RidgeModel together with the coefficients and the standardisation
 * means and scales.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;

import org.ejml.simple.SimpleMatrix;

import app.pca.MatrixUtils;

/**
 * Ridge classifier: ridge regression of the one-hot class indicators on z-standardised features,
 * trained into a {@link RidgeModel}.
 */
public final class RidgeFactory {

    private RidgeFactory() { }

    /** The ridge classifier. */
    public static Classifier create() {
        // Alpha defaults to 1.0; the optimizer scans it on a log₁₀ scale.
        return Classifier.builder("ridge", "Ridge Classifier", ClassifierFamily.LINEAR)
                .describe("Least-squares regression on one indicator per class with an L2 penalty; the "
                        + "class with the highest fitted indicator wins.")
                .setUsage("A fast, stable linear classifier for wide, collinear tables.")
                .setCitation("Two or more classes; features are standardized internally.")
                .tags("Hoerl & Kennard (1970)")
                .runFactory(RidgeFactory::parameters)
                .optimizer(ds -> ClassifierSupport.logScanParameter(parameters(ds), "alpha", "Penalty (α)",
                        "The ridge penalty, one fit per power of ten: the scanned value is log\u2081\u2080 α."))
                .trainer((data, options, progress) -> fit(data,
                        ClassifierSupport.getDouble(options, "alpha", 1.0)))
                .build();
    }

    private static List<ParamSpec> parameters(Dataset dataset) {
        // The penalty range runs from 0.001 to 1000.
        return List.of(ParamSpec.doubleParam("alpha", "Penalty (α)",
                "L2 penalty on the coefficients", 1.0, 1.0e-3, 1.0e3, 0.1));
    }

    private static RidgeModel fit(Dataset dataset, double alpha) {
        List<String> classNames = dataset.distinctLabels();
        int k = classNames.size();
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        double[] mean = MatrixUtils.columnMeans(dataset.getValues());
        double[] sd = MatrixUtils.columnScales(dataset.getValues(), true);
        SimpleMatrix z = new SimpleMatrix(LdaFactory.standardize(dataset.getValues(), mean, sd));
        int[] y = ClassifierSupport.classIndices(dataset, classNames);
        double[] yBar = new double[k];
        // Each row adds 1/n to its class, so yBar holds the class proportions: 3 of 10 rows in
        // class 0 give 0.3.
        for (int label : y) yBar[label] += 1.0 / n;
        SimpleMatrix yc = new SimpleMatrix(n, k);
        for (int i = 0; i < n; i++) {
            // A row of class c gets 1 − yBar[c] in its own column and −yBar elsewhere, for example
            // 0.7 and −0.3, so every column sums to zero.
            for (int c = 0; c < k; c++) yc.set(i, c, (y[i] == c ? 1.0 : 0.0) - yBar[c]);
        }
        // ZᵀZ is p × p; a positive α makes the system solvable even with more features than
        // samples. The solve costs grow with p³, not with n.
        SimpleMatrix gram = z.transpose().mult(z).plus(SimpleMatrix.identity(p).scale(alpha));
        // The result has one row per feature and one column per class.
        SimpleMatrix w = gram.solve(z.transpose().mult(yc));
        double[][] coef = new double[p][k];
        // The coefficients are copied into plain arrays indexed [feature][class].
        for (int j = 0; j < p; j++) {
            for (int c = 0; c < k; c++) coef[j][c] = w.get(j, c);
        }
        return new RidgeModel(classNames, mean, sd, coef, yBar);
    }
}
