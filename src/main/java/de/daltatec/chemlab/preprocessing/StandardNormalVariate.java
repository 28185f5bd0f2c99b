package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

/**
 * Standard Normal Variate (SNV)
 *
 * <p>Centres every sample on its own mean and divides it by its own standard deviation (n − 1),
 * both taken over the finite values, which removes additive and multiplicative scatter without a
 * reference. A sample whose standard deviation is not above 1e-12 is only centred. Non-finite
 * values stay as they are. No learned state.</p>
 */
public final class StandardNormalVariate implements Transformer {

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
            double mean = ArrayStatistics.mean(row);
            double squares = 0.0;
            int count = 0;
            for (double v : row) {
                if (Double.isFinite(v)) {
                    squares += (v - mean) * (v - mean);
                    count++;
                }
            }
            double sd = count > 1 ? Math.sqrt(squares / (count - 1)) : 0.0;
            double scale = sd > 1e-12 ? sd : 1.0;
            double[] corrected = new double[row.length];
            for (int j = 0; j < row.length; j++) corrected[j] = (row[j] - mean) / scale;
            out[r] = corrected;
        }
        return ArrayStatistics.withValues(dataset, out);
    }

    @Override
    public String describe() {
        return "Standard Normal Variate (each sample centred and scaled to unit variance)";
    }
}
