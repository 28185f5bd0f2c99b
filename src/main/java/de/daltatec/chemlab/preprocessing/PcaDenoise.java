/*
 * Estimates a principal-component basis from column-centred data and replaces each sample with its
 * reconstruction from the k leading components. fit stores the column means and the basis, then
 * hands the same data to apply. apply projects each centred sample onto the basis and maps the
 * scores back, adding the means again. Non-finite cells count as sitting at their column mean in
 * both steps, so they come back filled with reconstructed values. apply fits on its own input when
 * nothing has been fitted yet.
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;

import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

/**
 * PCA-based noise reduction: projects centred data onto the leading principal
 * components and reconstructs it from them.
 *
 * <p>Keeping only the top <i>k</i> components retains the shared structure of the
 * data and strips much of the variation orthogonal to it. The basis is estimated in
 * {@link #fit}; {@link #apply} reconstructs samples with the same basis.
 */
public final class PcaDenoise implements Transformer {

    private final int components;
    private double[] center;
    /**
     * Rows are features and columns are components in descending singular-value order. fit fills
     * it and apply reads it, so apply expects the same feature count as the fitted data.
     */
    private double[][] basis; // featureCount x k

    public PcaDenoise() {
        this(5);
    }

    public PcaDenoise(final int components) {
        if (components < 1) {
            throw new IllegalArgumentException("components must be >= 1, was " + components);
        }
        this.components = components;
    }

    @Override
    public Dataset fit(final Dataset dataset) {
        final int p = dataset.sampleCount();
        final int m = dataset.featureCount();
        final double[][] values = dataset.getValues();

        center = new double[m];
        for (int j = 0; j < m; j++) {
            center[j] = ArrayStatistics.mean(ArrayStatistics.column(values, j));
        }

        final double[][] c = new double[p][m];
        for (int row = 0; row < p; row++) {
            for (int col = 0; col < m; col++) {
                final double value = values[row][col];
                // Non-finite cells become 0, which is the column mean after centring, so the
                // decomposition sees only finite numbers.
                c[row][col] = Double.isFinite(value) ? value - center[col] : 0;
            }
        }

        final SimpleSVD<SimpleMatrix> svd = new SimpleMatrix(c).svd(true);
        final SimpleMatrix v = svd.getV();
        final SimpleMatrix w = svd.getW();
        final int singularCount = Math.min(w.getNumRows(), w.getNumCols());
        final double[] singular = new double[singularCount];
        for (int i = 0; i < singularCount; i++) {
            singular[i] = w.get(i, i);
        }
        // Component indices ordered by descending singular value.
        final Integer[] order = new Integer[singularCount];
        for (int i = 0; i < singularCount; i++) {
            order[i] = i;
        }
        // Sorting the indices puts the leading components first, whatever order the decomposition
        // returns them in.
        Arrays.sort(order, (a, b) -> Double.compare(singular[b], singular[a]));

        // k is the requested count capped by the number of singular values, the feature count and
        // p - 1, and never below 1. With components 5, p = 4 and m = 100, p - 1 = 3 gives k = 3.
        final int k = Math.max(1, Math.min(components, Math.min(singularCount,
                Math.min(m, Math.max(1, p - 1)))));

        basis = new double[m][k];
        for (int component = 0; component < k; component++) {
            final int sourceColumn = order[component];
            for (int col = 0; col < m; col++) {
                basis[col][component] = v.get(col, sourceColumn);
            }
        }

        // center and basis are set by now, so apply does not call back into fit.
        return apply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        if (center == null || basis == null) {
            return fit(dataset);
        }
        final int m = dataset.featureCount();
        final int k = basis[0].length;
        final double[][] values = dataset.getValues();
        final double[][] denoised = new double[values.length][];

        for (int row = 0; row < values.length; row++) {
            final double[] sample = values[row];

            // Project the (centred) sample onto the k retained components.
            final double[] scores = new double[k];
            for (int component = 0; component < k; component++) {
                double sum = 0;
                for (int col = 0; col < m; col++) {
                    final double value = sample[col];
                    sum += (Double.isFinite(value) ? value - center[col] : 0) * basis[col][component];
                }
                scores[component] = sum;
            }

            // Reconstruct from the components (inverse transform plus centre).
            final double[] reconstructed = new double[m];
            for (int col = 0; col < m; col++) {
                double value = center[col];
                for (int component = 0; component < k; component++) {
                    value += basis[col][component] * scores[component];
                }
                reconstructed[col] = value;
            }
            denoised[row] = reconstructed;
        }

        return ArrayStatistics.withValues(dataset, denoised);
    }

    @Override
    public String describe() {
        // Reports the requested count; the retained k may be smaller after the cap in fit.
        return "PCA Denoising (reconstruct from top " + components + " components)";
    }
}
