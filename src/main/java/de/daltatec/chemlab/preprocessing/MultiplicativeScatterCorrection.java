package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/**
 * Multiplicative Scatter Correction (MSC)
 *
 * <p>Corrects per-sample multiplicative and additive scatter effects. Each sample is regressed
 * against the mean spectrum, x ≈ m·ref + b, and the fit is inverted to give
 * corrected = (x − b) / m. The reference is fixed at fit time and reused on new samples.</p>
 */
public final class MultiplicativeScatterCorrection implements Transformer {

    /**
     * This is null until fit runs. Without a fit, apply uses the mean spectrum of the data being
     * transformed.
     */
    private double[] reference; // learned reference spectrum

    @Override
    public Dataset fit(Dataset dataset) {
        this.reference = meanSpectrum(dataset.getValues(), dataset.featureCount());
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        double[] ref = reference != null ? reference : meanSpectrum(dataset.getValues(), dataset.featureCount());
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            out[r] = correctRow(row, ref);
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    /** Fits row = m * ref + b over the finite channels shared with the reference, then inverts. */
    private static double[] correctRow(double[] row, double[] ref) {
        int n = 0;
        double meanRef = 0.0;
        double meanRow = 0.0;
        for (int j = 0; j < row.length; j++) {
            // Only channels that are finite in both the row and the reference enter the
            // regression.
            if (Double.isFinite(row[j]) && Double.isFinite(ref[j])) {
                meanRef += ref[j];
                meanRow += row[j];
                n++;
            }
        }
        // With fewer than two shared points no line can be fitted, so the row is returned as an
        // unchanged copy.
        if (n < 2) return row.clone();
        meanRef /= n;
        meanRow /= n;

        double varRef = 0.0;
        double covarRefRow = 0.0;
        for (int j = 0; j < row.length; j++) {
            if (Double.isFinite(row[j]) && Double.isFinite(ref[j])) {
                double dr = ref[j] - meanRef;
                varRef += dr * dr;
                covarRefRow += dr * (row[j] - meanRow);
            }
        }
        // A flat reference has no variance, so the slope is forced to 0 and the row is returned
        // unchanged below.
        double slope = varRef > 1e-12 ? covarRefRow / varRef : 0.0;
        // A near-zero slope would blow up the division by slope, so the row is kept as is.
        if (Math.abs(slope) < 1e-12) return row.clone();
        double intercept = meanRow - slope * meanRef;

        double[] corrected = new double[row.length];
        for (int j = 0; j < row.length; j++) {
            // Every channel is inverted, and non-finite ones stay non-finite. Example: row = 2*ref
            // + 1 gives slope 2 and intercept 1, so corrected equals ref exactly.
            corrected[j] = (row[j] - intercept) / slope;
        }
        return corrected;
    }

    /** Per-feature mean over all samples (finite values only). */
    private static double[] meanSpectrum(double[][] values, int p) {
        double[] sum = new double[p];
        int[] count = new int[p];
        for (double[] row : values) {
            for (int j = 0; j < p; j++) {
                if (Double.isFinite(row[j])) {
                    sum[j] += row[j];
                    count[j]++;
                }
            }
        }
        // A channel with no finite values gets a mean of 0.
        for (int j = 0; j < p; j++) sum[j] = count[j] > 0 ? sum[j] / count[j] : 0.0;
        return sum;
    }

    @Override
    public String describe() {
        return "MSC (fit each sample to the mean spectrum)";
    }
}
