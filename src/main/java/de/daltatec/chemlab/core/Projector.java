package de.daltatec.chemlab.core;

/**
 * Projects new samples into an existing PLS score space.
 * 
 */
public final class Projector {

    /** Training feature means, used for centering. */
    public double[] means;

    /** Training feature scales, used for scaling. */
    public double[] scales;

    /** Training sample scores T, {@code [sample][component]}. */
    public double[][] scores;

    /** Feature loadings P, {@code [feature][component]}. */
    public double[][] loadings;

    /** Weights W* that project a scaled sample into score space, {@code [feature][component]}. */
    public double[][] weights;

    /** Share of the variance each component explains. */
    public double[] explainedRatio;

    /** Cumulative share of the variance explained up to each component. */
    public double[] cumulativeRatio;

    /** Variance of each component's scores (its eigenvalue), the T² denominator. */
    public double[] eigenvalues;


    /** @return the number of score components */
    public int componentCount() {
        // An empty loadings array gives 0; project() takes the count from weights instead, so the
        // two must agree.
        return loadings.length > 0 ? loadings[0].length : 0;
    }


    /**
     * Centers and scales raw rows, then projects them into score space.
     *
     * @param x raw sample rows, {@code [sample][feature]}
     * @return score matrix {@code [sample][component]}
     */
    public double[][] project(final double[][] x) {
        final int rows = x.length;
        // The feature count comes from means; each row must have at least that many entries.
        final int cols = means.length;
        // An empty weights array throws here.
        final int components = weights[0].length;
        final double[][] scores = new double[rows][components];

        for (int row = 0; row < rows; row++) {
            final double[] centred = new double[cols];
            for (int f = 0; f < cols; f++) {
                // Unlike PlsModel.scaledFiltered, no orthogonal filter is applied.
                centred[f] = (x[row][f] - means[f]) / scales[f];
            }
            for (int a = 0; a < components; a++) {
                double val = 0;
                for (int f = 0; f < cols; f++) val += centred[f] * weights[f][a];
                scores[row][a] = val;
            }
        }
        return scores;
    }

}
