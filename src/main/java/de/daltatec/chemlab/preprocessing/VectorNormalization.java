package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/**
 * Vector (L2) normalization
 *
 * <p>Divides every sample by its Euclidean length over the finite values, so each sample has unit
 * length. Samples whose length is not above 1e-12 are left unchanged. No learned state.</p>
 */
public final class VectorNormalization implements Transformer {

    @Override
    public Dataset fit(Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) {
            double[] row = values[r];
            double squares = 0.0;
            for (double v : row) if (Double.isFinite(v)) squares += v * v;
            double norm = Math.sqrt(squares);
            double[] normalized = new double[row.length];
            for (int j = 0; j < row.length; j++) normalized[j] = norm > 1e-12 ? row[j] / norm : row[j];
            out[r] = normalized;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return "Vector Normalization (each sample scaled to unit length)";
    }
}
