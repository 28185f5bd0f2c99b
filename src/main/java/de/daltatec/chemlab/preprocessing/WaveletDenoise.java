package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.Arrays;

/**
 * Haar wavelet denoising (VisuShrink)
 *
 * <p>Each sample is decomposed by the orthonormal Haar transform over {@code levels} levels; the
 * detail coefficients are shrunk with the universal threshold σ·√(2 ln n), where σ is estimated
 * as the median absolute finest-level detail divided by 0.6745, and the sample is rebuilt from the
 * shrunk coefficients. {@link Mode#SOFT} pulls every coefficient towards zero by the threshold,
 * {@link Mode#HARD} zeroes the ones below it and keeps the rest. An odd length at any level is
 * padded by repeating the last value, and the padding is cut off again on reconstruction.
 * Samples holding a non-finite value are left unchanged, since every coefficient would spread it.
 * No learned state.</p>
 *
 * <p>Donoho &amp; Johnstone (1994), Biometrika 81(3):425–455.</p>
 */
public final class WaveletDenoise implements Transformer {

    /** Shrinkage rule for the detail coefficients. */
    public enum Mode {
        SOFT,
        HARD
    }

    private static final double SQRT_HALF = Math.sqrt(0.5);

    private final int levels;
    private final Mode mode;

    public WaveletDenoise(int levels, Mode mode) {
        if (levels < 1) {
            throw new IllegalArgumentException("levels must be >= 1, was " + levels);
        }
        this.levels = levels;
        this.mode = mode;
    }

    @Override
    public Dataset fit(Dataset dataset) {
        return apply(dataset);
    }

    @Override
    public Dataset apply(Dataset dataset) {
        double[][] values = dataset.getValues();
        double[][] out = new double[values.length][];
        for (int r = 0; r < values.length; r++) out[r] = denoise(values[r]);
        return ArrayStatistics.withValues(dataset, out);
    }

    private double[] denoise(double[] row) {
        for (double v : row) {
            if (!Double.isFinite(v)) return row.clone();
        }
        int n = row.length;
        double[] approx = row.clone();
        double[][] details = new double[levels][];
        int[] lengths = new int[levels];
        int depth = 0;
        // Decompose while at least two values remain; a short sample gets fewer levels.
        while (depth < levels && approx.length >= 2) {
            lengths[depth] = approx.length;
            double[] x = approx.length % 2 == 0 ? approx : Arrays.copyOf(approx, approx.length + 1);
            if (x != approx) x[x.length - 1] = approx[approx.length - 1];
            int half = x.length / 2;
            double[] a = new double[half];
            double[] d = new double[half];
            for (int i = 0; i < half; i++) {
                a[i] = (x[2 * i] + x[2 * i + 1]) * SQRT_HALF;
                d[i] = (x[2 * i] - x[2 * i + 1]) * SQRT_HALF;
            }
            details[depth++] = d;
            approx = a;
        }
        if (depth == 0) return row.clone();

        // Noise level from the finest details: MAD / 0.6745 estimates σ for Gaussian noise.
        double[] finest = details[0];
        double[] abs = new double[finest.length];
        for (int i = 0; i < finest.length; i++) abs[i] = Math.abs(finest[i]);
        double sigma = ArrayStatistics.percentile(abs, 50) / 0.6745;
        double threshold = sigma * Math.sqrt(2 * Math.log(n));
        for (int level = 0; level < depth; level++) {
            double[] d = details[level];
            for (int i = 0; i < d.length; i++) d[i] = shrink(d[i], threshold);
        }

        for (int level = depth - 1; level >= 0; level--) {
            double[] d = details[level];
            double[] x = new double[2 * d.length];
            for (int i = 0; i < d.length; i++) {
                x[2 * i] = (approx[i] + d[i]) * SQRT_HALF;
                x[2 * i + 1] = (approx[i] - d[i]) * SQRT_HALF;
            }
            approx = Arrays.copyOf(x, lengths[level]);
        }
        return approx;
    }

    private double shrink(double value, double threshold) {
        double magnitude = Math.abs(value);
        if (magnitude <= threshold) return 0.0;
        return mode == Mode.HARD ? value : Math.signum(value) * (magnitude - threshold);
    }

    @Override
    public String describe() {
        return "Wavelet Denoising (Haar, " + levels + " level" + (levels == 1 ? "" : "s") + ", "
                + (mode == Mode.HARD ? "hard" : "soft") + " threshold)";
    }
}
