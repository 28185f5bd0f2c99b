package de.daltatec.chemlab.core;

import java.io.Serializable;
import java.util.List;

/**
 * A fitted PLS / OPLS model, restricted to what the prediction path needs.
 *
 * <p>{@code b} is the regression matrix on the scaled, orthogonally filtered
 * predictor, so predictions are one affine map.</p>
 */
public final class PlsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are public and set from outside; predict and projectScores take the feature count
     * from xCenter, and the other arrays must match it.
     */
    public boolean opls;

    /** Class names, in model order. */
    public List<String> classNames;
    public int nPredictive;

    public double[] xCenter;
    public double[] xScale;

    /** Regression matrix, {@code features × yCenter.length}. */
    public double[][] b;
    public double[] yCenter;

    /** Predictive rotations, {@code [feature][nPredictive]}. */
    public double[][] wStar;

    /** Orthogonal filter, {@code nOrthogonal × features}. */
    public double[][] wOsc;
    public double[][] pOsc;

    public int nOrthogonal;

    /** Predictive score variances. */
    public double[] scoreVar;

    /** In-sample residual standard deviation. */
    public double residualSd;


    public int featureCount() {
        return xCenter.length;
    }

    public int classCount() {
        return classNames.size();
    }

    public int predictiveComponents() {
        return nPredictive;
    }

    public int orthogonalComponents() {
        return nOrthogonal;
    }

    /**
     * Centers, scales and orthogonally filters one sample. Returns the
     * filtered vector in the scaled predictor space.
     */
    public double[] scaledFiltered(final double[] row) {
        // Only the first xCenter.length entries of row are read; a shorter row throws.
        final int reduced = xCenter.length;
        final double[] x = new double[reduced];

        for (int j = 0; j < reduced; j++) {
            x[j] = (row[j] - xCenter[j]) / xScale[j];
        }

        // Strip the orthogonal components the model learned.
        for (int component = 0; component < nOrthogonal; component++) {
            final double[] w = wOsc[component];
            final double[] p = pOsc[component];
            double score = 0.0;

            for (int j = 0; j < reduced; j++) score += x[j] * w[j];
            // Deflation step: x becomes x − t·p, with t = x·w from the line above.
            for (int j = 0; j < reduced; j++) x[j] -= score * p[j];
        }

        return x;
    }

    /**
     * Predicted responses for raw samples.
     *
     * @param samples {@code samples × features}
     * @return {@code samples × responses}
     */
    public double[][] predict(final double[][] samples) {
        final int sampleCount = samples.length;
        final int responseCount = yCenter.length;
        final int reduced = xCenter.length;
        final double[][] result = new double[sampleCount][responseCount];

        for (int sample = 0; sample < sampleCount; sample++) {
            final double[] x = scaledFiltered(samples[sample]);

            for (int response = 0; response < responseCount; response++) {
                // Each prediction starts from yCenter, so the output is in response units.
                double value = yCenter[response];
                for (int j = 0; j < reduced; j++) {
                    // b is indexed [feature][response].
                    value += x[j] * b[j][response];
                }
                result[sample][response] = value;
            }
        }

        return result;
    }

    /**
     * Predictive scores for raw samples.
     *
     * @param samples {@code samples × features}
     * @return {@code samples × nPredictive}
     */
    public double[][] projectScores(final double[][] samples) {
        final int sampleCount = samples.length;
        final int components = nPredictive;
        final int reduced = xCenter.length;
        final double[][] result = new double[sampleCount][components];

        for (int sample = 0; sample < sampleCount; sample++) {
            // Scores come from the filtered vector, so orthogonal variation does not enter them.
            final double[] x = scaledFiltered(samples[sample]);

            for (int component = 0; component < components; component++) {
                double score = 0.0;
                for (int j = 0; j < reduced; j++) score += x[j] * wStar[j][component];
                result[sample][component] = score;
            }
        }

        return result;
    }


    /**
     * Index of the largest value.
     */
    public static int argmax(final double[] values) {
        // Ties keep the first index, for example {0.2, 0.5, 0.5} gives 1; an empty array gives 0,
        // and NaN never wins a comparison.
        int best = 0;
        for (int index = 1; index < values.length; index++) {
            if (values[index] > values[best]) best = index;
        }
        return best;
    }

}
