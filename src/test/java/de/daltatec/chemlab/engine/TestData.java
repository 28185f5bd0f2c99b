package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;

import java.util.Random;

/** Small seeded data sets for the engine tests. */
final class TestData {

    private TestData() {
    }

    /**
     * {@code perClass} samples of each of two classes "A" and "B" with {@code features} columns of
     * unit Gaussian noise; class B is shifted by {@code shift} on the first two features only.
     */
    static Dataset twoClasses(int perClass, int features, double shift, long seed) {
        Random random = new Random(seed);
        int n = 2 * perClass;
        double[][] x = new double[n][features];
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            boolean b = i >= perClass;
            labels[i] = b ? "B" : "A";
            for (int j = 0; j < features; j++) {
                x[i][j] = random.nextGaussian() + (b && j < 2 ? shift : 0.0);
            }
        }
        return new Dataset(x, names("f", features), names("s", n), labels);
    }

    /** {@code count} tight Gaussian blobs of {@code perBlob} points in {@code dims} dimensions, 10 apart. */
    static double[][] blobs(int count, int perBlob, int dims, double sd, long seed) {
        Random random = new Random(seed);
        double[][] x = new double[count * perBlob][dims];
        for (int i = 0; i < x.length; i++) {
            int blob = i / perBlob;
            for (int j = 0; j < dims; j++) {
                x[i][j] = (j == blob % dims ? 10.0 * (1 + blob / dims) : 0.0) + sd * random.nextGaussian();
            }
        }
        return x;
    }

    static String[] names(String prefix, int n) {
        String[] out = new String[n];
        for (int i = 0; i < n; i++) out[i] = prefix + i;
        return out;
    }

    /** True when the points of each blob share one label and different blobs have different ones. */
    static boolean recoversBlobs(int[] labels, int count, int perBlob) {
        for (int b = 0; b < count; b++) {
            for (int i = 1; i < perBlob; i++) {
                if (labels[b * perBlob + i] != labels[b * perBlob]) return false;
            }
            for (int c = 0; c < b; c++) {
                if (labels[b * perBlob] == labels[c * perBlob]) return false;
            }
        }
        return true;
    }
}
