package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The preprocessing methods on small matrices whose results are known by hand, by family. */
class PreprocessingMethodsTest {

    private static final double EPS = 1e-9;

    static Dataset rows(double[]... values) {
        String[] features = new String[values[0].length];
        for (int j = 0; j < features.length; j++) features[j] = "f" + j;
        String[] samples = new String[values.length];
        for (int i = 0; i < samples.length; i++) samples[i] = "s" + i;
        return new Dataset(values, features, samples, null);
    }

    @Test
    void savitzkyGolayIsExactOnAQuadraticAndItsDerivatives() {
        // y = x² over x = 0..9: a second-order fit reproduces it, also at the shifted edge windows.
        double[] y = new double[10];
        double[] slope = new double[10];
        for (int x = 0; x < 10; x++) {
            y[x] = x * x;
            slope[x] = 2.0 * x;
        }
        double[] second = new double[10];
        java.util.Arrays.fill(second, 2.0);
        assertArrayEquals(y, new SavitzkyGolayFilter(5, 2, 0).fit(rows(y)).getValues()[0], EPS);
        assertArrayEquals(slope, new SavitzkyGolayFilter(5, 2, 1).fit(rows(y)).getValues()[0], EPS);
        assertArrayEquals(second, new SavitzkyGolayFilter(7, 2, 2).fit(rows(y)).getValues()[0], EPS);

        // The widest window with the highest order still reproduces a sixth-degree polynomial.
        double[] sextic = new double[80];
        for (int x = 0; x < 80; x++) sextic[x] = Math.pow((x - 40) / 10.0, 6) - 3 * x;
        assertArrayEquals(sextic, new SavitzkyGolayFilter(51, 6, 0).fit(rows(sextic)).getValues()[0], 1e-7);
    }

    @Test
    void savitzkyGolaySmoothingUsesTheClassicFivePointWeights() {
        // A line plus alternating ±1 noise: the centred 5-point quadratic weights
        // (−3, 12, 17, 12, −3)/35 keep the line and turn the noise −1 at x = 3 into +13/35.
        double[] noisy = new double[9];
        for (int x = 0; x < 9; x++) noisy[x] = x + (x % 2 == 0 ? 1 : -1);
        double[] smoothed = new SavitzkyGolayFilter(5, 2, 0).fit(rows(noisy)).getValues()[0];
        assertEquals(3 + 13.0 / 35, smoothed[3], EPS);
    }

    @Test
    void movingAverageAveragesTheWindowAndShrinksAtTheEdges() {
        double[] out = new SmoothingSavitzkyGolay(3).fit(rows(new double[] {1, 2, 3, 6, 3})).getValues()[0];
        assertArrayEquals(new double[] {1.5, 2, 11.0 / 3, 4, 4.5}, out, EPS);
    }

    @Test
    void waveletDenoisingShrinksSmallDetailsSoftlyOrHardly() {
        // Finest Haar details are √2, √2, √2 and 5√2, so σ = √2 / 0.6745 and the universal
        // threshold is σ·√(2 ln 8); only the last pair's detail passes it.
        double[] row = {1, -1, 1, -1, 1, -1, 5, -5};
        double[] hard = new WaveletDenoise(1, WaveletDenoise.Mode.HARD).fit(rows(row)).getValues()[0];
        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0, 5, -5}, hard, EPS);

        double threshold = Math.sqrt(2) / 0.6745 * Math.sqrt(2 * Math.log(8));
        double kept = (5 * Math.sqrt(2) - threshold) / Math.sqrt(2);
        double[] soft = new WaveletDenoise(1, WaveletDenoise.Mode.SOFT).fit(rows(row)).getValues()[0];
        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0, kept, -kept}, soft, EPS);
    }

    @Test
    void waveletDenoisingRebuildsAStepOfOddLengthOverSeveralLevels() {
        // Noise-free data has a zero threshold, so the transform must invert exactly, padding included.
        double[] step = {0, 0, 0, 4, 4, 4, 4};
        assertArrayEquals(step, new WaveletDenoise(3, WaveletDenoise.Mode.SOFT).fit(rows(step)).getValues()[0], EPS);
    }

    @Test
    void sampleWiseNormalizations() {
        assertArrayEquals(new double[] {-1, 0, 1},
                new StandardNormalVariate().fit(rows(new double[] {1, 2, 3})).getValues()[0], EPS);
        assertArrayEquals(new double[] {0.6, 0.8},
                new VectorNormalization().fit(rows(new double[] {3, 4})).getValues()[0], EPS);
        assertArrayEquals(new double[] {0.25, 0.75},
                new TicNormalization(1.0).fit(rows(new double[] {1, 3})).getValues()[0], EPS);
    }

    @Test
    void ticToMeanTotalKeepsTheTrainingTotalForNewSamples() {
        TicNormalization tic = TicNormalization.toMeanTotal();
        // Training totals 4 and 8 give a common total of 6.
        double[][] fitted = tic.fit(rows(new double[] {1, 3}, new double[] {4, 4})).getValues();
        assertArrayEquals(new double[] {1.5, 4.5}, fitted[0], EPS);
        assertArrayEquals(new double[] {3, 3}, tic.apply(rows(new double[] {1, 1})).getValues()[0], EPS);
    }

    @Test
    void varianceThresholdMasksLowVarianceFeaturesWithTheirTrainingMean() {
        VarianceThreshold filter = new VarianceThreshold(0.5);
        // Population variances: 0, 2/3 and 1/6; only the middle feature passes 0.5.
        filter.fit(rows(new double[] {1, 0, 0}, new double[] {1, 1, 0.5}, new double[] {1, 2, 1}));
        double[] out = filter.apply(rows(new double[] {9, 9, 9})).getValues()[0];
        assertArrayEquals(new double[] {1, 9, 0.5}, out, EPS);
    }

    @Test
    void yeoJohnsonOnBothSidesAndAtTheLogLimits() {
        double[] half = new YeoJohnsonTransform(0.5).fit(rows(new double[] {3, -3, 0, Double.NaN})).getValues()[0];
        assertEquals(2.0, half[0], EPS);
        assertEquals(-(8.0 - 1.0) / 1.5, half[1], EPS);
        assertEquals(0.0, half[2], EPS);
        assertEquals(Double.NaN, half[3]);
        assertEquals(1.0, new YeoJohnsonTransform(0).fit(rows(new double[] {Math.E - 1})).getValues()[0][0], EPS);
        assertEquals(-1.0, new YeoJohnsonTransform(2).fit(rows(new double[] {1 - Math.E})).getValues()[0][0], EPS);
    }
}
