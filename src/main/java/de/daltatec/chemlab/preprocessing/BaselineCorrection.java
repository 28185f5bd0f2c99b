package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Locale;

/**
 * Per-sample constant baseline shift: subtract the percentile {@code p} of each
 * row from that row.
 *
 * <p>Models an additive baseline offset by lifting every sample so that its
 * {@code p}-th percentile sits at zero. With the default {@code 0}-th percentile this
 * is the classic <em>row-minimum</em> subtraction, which makes every finite corrected
 * value non-negative. A small percentile (e.g. {@code 5}) makes the estimate less
 * sensitive to noise spikes.</p>
 */
public final class BaselineCorrection implements Transformer {

    /** Percentile of each row subtracted from that row (0–100). */
    private final double percentile;

    /** Row-minimum baseline correction (0th percentile). */
    public BaselineCorrection() {
        this(0);
    }

    /**
     * @param percentile baseline estimate per row, in {@code [0, 100]};
     *                   {@code 0} (default) is the row minimum
     */
    public BaselineCorrection(double percentile) {
        if (percentile < 0 || percentile > 100) {
            throw new IllegalArgumentException("percentile must be in [0, 100], was " + percentile);
        }
        this.percentile = percentile;
    }

    /** Baseline correction is stateless; fitting just applies it. */
    @Override
    public Dataset fit(Dataset source) {
        return apply(source);
    }

    @Override
    public Dataset apply(Dataset source) {
        double[][] rows = source.getValues();
        double[][] out = new double[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            double[] row = rows[r];
            // Example: row {3, 5, 9} with percentile 0 gives baseline 3 and corrected {0, 2, 6}.
            double baseline = ArrayStatistics.percentile(row, percentile);
            // Results go into a new array and never into the source row.
            double[] corrected = new double[row.length];
            for (int c = 0; c < row.length; c++) corrected[c] = row[c] - baseline;
            out[r] = corrected;
        }
        return ArrayStatistics.withValues(source, out);
    }

    public double percentile() { return percentile; }

    @Override
    public String describe() {
        // Exactly 0 prints as "row minimum". Any other value prints with one decimal, e.g. 5 gives
        // "5.0-th percentile".
        String base = percentile == 0
            ? "row minimum"
            : String.format(Locale.ROOT, "%.1f-th percentile", percentile);
        return "Baseline Correction (subtract per-sample " + base + ")";
    }
}
