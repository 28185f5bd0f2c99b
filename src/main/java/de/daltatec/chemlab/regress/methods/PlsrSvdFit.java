/*
 * Fits a component-based linear model to a dataset using one singular value decomposition of the
 * standardized X instead of component-by-component deflation. Each kept component c uses the right
 * singular vector v_c as both weight and loading. It adds v_c·(u_cᵀy)/s_c to the coefficients,
 * which is the regression of centered y on that component's unit score. The squared singular
 * values give the component variances and the explained X fraction. No VIP scores are produced.
 */
package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.regress.RegressionTargets;

import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

/**
 * SVD formulation: rather than iteratively deflating the data (NIPALS), the
 * weight vectors are the right singular vectors of the standardized X.
 */
public final class PlsrSvdFit {

    public static PlsrModel fit(Dataset dataset, int requestedComponents, Scaling scaling) {
        double[][] raw = dataset.getValues();
        double[] targets = RegressionTargets.targetValues(dataset);
        int sampleCount = raw.length;
        int featureCount = raw[0].length;

        double[] means = VectorMath.columnMeans(raw);
        double[] scales = RegressionTargets.scalingFactors(raw,
                scaling == null ? Scaling.UNIT_VARIANCE : scaling);
        double[][] x = VectorMath.standardize(raw, means, scales);
        double totalVariance = VectorMath.sumOfSquares(x);
        if (totalVariance <= 0.0) {
            totalVariance = 1.0;
        }

        double targetMean = VectorMath.mean(targets);
        double[] yCentered = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            yCentered[i] = targets[i] - targetMean;
        }

        // This is the compact SVD, so W is square with min(samples, features) singular values on
        // its diagonal.
        SimpleSVD<SimpleMatrix> svd = new SimpleMatrix(x).svd(true);
        SimpleMatrix u = svd.getU();
        SimpleMatrix v = svd.getV();
        SimpleMatrix w = svd.getW();
        int rank = Math.min(w.getNumRows(), w.getNumCols());
        double[] singularValues = new double[rank];
        for (int i = 0; i < rank; i++) {
            singularValues[i] = w.get(i, i);
        }

        // For example, if 5 components are requested from 4 features and 20 samples, rank is 4 and
        // 4 are kept.
        int actualComponents = Math.max(1, Math.min(requestedComponents, rank));
        double[][] weightVectors = new double[featureCount][actualComponents];
        double[][] loadingVectors = new double[featureCount][actualComponents];
        double[] direct = new double[featureCount];
        double[] componentVariances = new double[actualComponents];
        double explained = 0.0;

        for (int c = 0; c < actualComponents; c++) {
            double singular = singularValues[c];
            double covariance = 0.0;
            for (int i = 0; i < sampleCount; i++) {
                covariance += u.get(i, c) * yCentered[i];
            }
            // A singular value of 1e-12 or below contributes nothing, which avoids a huge
            // coefficient from dividing by a near-zero value.
            double directionProduct = singular > 1e-12 ? covariance / singular : 0.0;
            for (int j = 0; j < featureCount; j++) {
                double wj = v.get(j, c);
                weightVectors[j][c] = wj;
                loadingVectors[j][c] = wj;
                direct[j] += wj * directionProduct;
            }
            // A single sample has no n-1 denominator, so the variance falls back to 1.0.
            componentVariances[c] = sampleCount > 1 ? (singular * singular) / (sampleCount - 1) : 1.0;
            if (componentVariances[c] <= 0.0) {
                componentVariances[c] = 1.0;
            }
            // Summing σ² over kept components and dividing by ‖X‖² gives the explained fraction.
            // All components together give 1.
            explained += singular * singular;
        }

        return new PlsrModel(means, scales, targetMean, direct,
                weightVectors, loadingVectors, componentVariances, null,
                actualComponents, explained / totalVariance);
    }
}
