package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Scaling;

import java.util.Arrays;

import app.pca.MatrixUtils;

/**
 * Column-wise centring and scaling. Each column {@code j} is transformed
 * {@code value = (value − mean_j) / divisor_j}, with
 * <ul>
 *   <li>{@link Scaling#UNIT_VARIANCE}   — divisor {@code sd_j} (auto-scaling)</li>
 *   <li>{@link Scaling#PARETO}          — divisor {@code √sd_j} (1 where that is tiny)</li>
 *   <li>any other mode                  — divisor 1, i.e. mean-centring only</li>
 * </ul>
 *
 * <p>{@link #fit} learns per-column {@code mean_j} and {@code divisor_j} from the
 * samples; {@link #apply} reuses them on any dataset, so that test data is scaled
 * with <em>training</em> statistics, not its own. Before fitting, {@link #apply}
 * uses the statistics of the given dataset.</p>
 */
public final class ColumnScaling implements Transformer {

    private final Scaling mode;

    /** Learned per-column centre and divisor; null until {@link #fit} is called. */
    private double[] center;
    private double[] divisor;

    public ColumnScaling(Scaling mode) {
        // A null mode becomes NONE, which the switch in divisors sends to divisor 1 (centring
        // only).
        this.mode = mode == null ? Scaling.NONE : mode;
    }

    @Override
    public Dataset fit(Dataset source) {
        double[][] rows = source.getValues();
        center = MatrixUtils.columnMeans(rows);
        // The divisors come from the same training rows as the means, so apply uses one consistent
        // set of statistics.
        divisor = divisors(rows, mode);
        return apply(source);
    }

    @Override
    public Dataset apply(Dataset source) {
        double[][] rows = source.getValues();
        // Before fit, each dataset is scaled with its own statistics. After fit, the training
        // statistics are always used, and rows must not be longer than the training feature count.
        double[] c = center != null ? center : MatrixUtils.columnMeans(rows);
        double[] d = divisor != null ? divisor : divisors(rows, mode);
        double[][] out = new double[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            double[] row = rows[r];
            double[] copy = new double[row.length];
            for (int col = 0; col < row.length; col++) {
                // Example: mean 10, sd 4 and value 14 give 1 under UNIT_VARIANCE. Under PARETO the
                // divisor is √4 = 2, giving 2.
                copy[col] = (row[col] - c[col]) / d[col];
            }
            out[r] = copy;
        }
        return ArrayStatistics.withValues(source, out);
    }

    /** Per-column divisor; UNIT_VARIANCE → sd, PARETO → √sd (tiny or undefined → 1), otherwise 1. */
    private static double[] divisors(double[][] rows, Scaling mode) {
        // Needs at least one sample, because rows[0] fails on an empty dataset.
        int cols = rows[0].length;
        double[] d = new double[cols];
        switch (mode) {
            case UNIT_VARIANCE -> d = MatrixUtils.columnScales(rows, true);
            case PARETO -> {
                double[] sd = MatrixUtils.columnScales(rows, true);
                for (int c = 0; c < cols; c++) {
                    double root = Math.sqrt(sd[c]);
                    // Guards a constant or undefined column. Example: sd 1e-30 gives root 1e-15,
                    // which is below 1e-12, so the divisor is 1. A NaN root fails the comparison
                    // and also gives 1.
                    d[c] = root > 1e-12 ? root : 1.0;
                }
            }
            default -> Arrays.fill(d, 1.0);
        }
        return d;
    }

    /** The scaling mode this transformer applies. */
    public Scaling mode() { return mode; }

    @Override
    public String describe() {
        return mode.label() + " scaling";
    }
}
