package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;

/**
 * Median (or Mean) Imputation
 *
 * <p>Replaces each missing value with the per-feature median (or mean) across the whole data set.
 * The median is robust because it is not dragged by outliers. The fill values are computed once at
 * fit time and reused at apply time; without a fit they are computed from the data being
 * transformed.</p>
 */
public final class MedianImputation implements Transformer {

    private final boolean useMedian; // false = mean

    /**
     * This is null until fit runs; each fit replaces it.
     */
    private double[] fill; // per-feature fill value learned at fit time

    public MedianImputation() {
        this(true);
    }

    public MedianImputation(boolean useMedian) {
        this.useMedian = useMedian;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        this.fill = columnFill(dataset.getValues(), dataset.featureCount());
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        // Without a fit, the fill values come from the data being transformed.
        double[] fillVec = fill != null ? fill : columnFill(dataset.getValues(), dataset.featureCount());
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double[] imputed = new double[row.length];
            for (int j = 0; j < row.length; j++) {
                // Only NaN is replaced. Infinite cells stay, even though the fill values exclude
                // them.
                imputed[j] = Double.isNaN(row[j]) ? fillVec[j] : row[j];
            }
            out[r] = imputed;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    /** Per-feature median (or mean) over the finite values; 0 if a feature has none. */
    private double[] columnFill(double[][] values, int p) {
        double[] fillVec = new double[p];
        for (int j = 0; j < p; j++) {
            fillVec[j] = useMedian ? columnMedian(values, j) : columnMean(values, j);
        }
        return fillVec;
    }

    private static double columnMedian(double[][] values, int j) {
        // The array is sized for every row; n counts only the finite entries copied in.
        double[] finite = new double[values.length];
        int n = 0;
        for (double[] row : values) {
            if (Double.isFinite(row[j])) finite[n++] = row[j];
        }
        // A feature with no finite values gets 0 as its fill.
        if (n == 0) return 0.0;
        Arrays.sort(finite, 0, n);
        // Example: {1, NaN, 7, 3} sorts to {1, 3, 7} with median 3. The mean for the same column
        // would be 11/3.
        return n % 2 == 1
                ? finite[n / 2]
                : (finite[n / 2 - 1] + finite[n / 2]) / 2.0;
    }

    private static double columnMean(double[][] values, int j) {
        double sum = 0.0;
        int n = 0;
        for (double[] row : values) {
            if (Double.isFinite(row[j])) {
                sum += row[j];
                n++;
            }
        }
        // Without finite values the mean falls back to 0, matching the median path.
        return n > 0 ? sum / n : 0.0;
    }

    @Override
    public String describe() {
        return "Missing Value Imputation (" + (useMedian ? "median" : "mean") + ")";
    }
}
