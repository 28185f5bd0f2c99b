/*
 * Checks catalogue preprocessing transformers against small matrices with results worked out by
 * hand. The families covered are imputation, element-wise transforms, baselines, scatter
 * correction, alignment, smoothing, normalisation, scaling, clipping, masking and PCA denoising.
 * Each case fits on a few rows built by PreprocessingMethodsTest.rows and compares values within a
 * tolerance. The PCA case also applies the fitted state to a new sample.
 */
package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Scaling;
import org.junit.jupiter.api.Test;

import static de.daltatec.chemlab.preprocessing.PreprocessingMethodsTest.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The catalog's other preprocessing methods on small matrices with hand-computed results, by family. */
class ExistingMethodsTest {

    private static final double EPS = 1e-9;

    /**
     * Takes column j of the result's value matrix, for checks that work down a feature.
     */
    private static double[] column(Dataset data, int j) {
        return ArrayStatistics.column(data.getValues(), j);
    }

    @Test
    void imputationFillsGapsWithTrainingStatistics() {
        // One feature with one gap: the observed values are 1, 3 and 10.
        Dataset gaps = rows(new double[] {1}, new double[] {Double.NaN}, new double[] {3}, new double[] {10});
        // The flag picks median or mean: the median of 1, 3, 10 is 3, and the mean is 14/3.
        assertEquals(3.0, new MedianImputation(true).fit(gaps).getValues()[1][0], EPS);
        assertEquals(14.0 / 3, new MedianImputation(false).fit(gaps).getValues()[1][0], EPS);
        // Half the smallest observed value: 0.5 · 1 = 0.5.
        assertEquals(0.5, new HalfMinimumImputation(0.5).fit(gaps).getValues()[1][0], EPS);
        assertEquals(0.0, new ConstantImputation(0.0).fit(gaps).getValues()[1][0], EPS);
    }

    @Test
    void elementWiseTransforms() {
        // With an offset of 1, log10(9 + 1) = 1.
        assertEquals(1.0, new LogTransform(1.0).fit(rows(new double[] {9})).getValues()[0][0], EPS);
        // The square root of 16 is 4; the negative input becomes NaN rather than raising an error.
        double[] power = new PowerTransform(0.5, 0.0).fit(rows(new double[] {16, -1})).getValues()[0];
        assertEquals(4.0, power[0], EPS);
        assertEquals(Double.NaN, power[1]);
        // Box-Cox with λ 0.5 and shift 1: ((3 + 1)^0.5 − 1) / 0.5 = 2.
        assertEquals(2.0, new BoxCoxTransform(0.5, 1.0).fit(rows(new double[] {3})).getValues()[0][0], EPS);
        // glog with λ = 1: log10(x + √(x² + 1)); x = 0.75 gives log10 2.
        double[] glog = new Glog(1.0).fit(rows(new double[] {0, 0.75})).getValues()[0];
        assertArrayEquals(new double[] {0, Math.log10(2)}, glog, EPS);
    }

    @Test
    void baselineCorrections() {
        // Subtracting the row minimum 3 from 3, 5, 4 gives 0, 2, 1.
        assertArrayEquals(new double[] {0, 2, 1},
                new BaselineCorrection(0).fit(rows(new double[] {3, 5, 4})).getValues()[0], EPS);
        // A straight line detrends to all zeros. A constant fit only removes the mean 2, so 1 and
        // 3 become −1 and 1.
        assertArrayEquals(new double[] {0, 0, 0, 0},
                new Detrend(Detrend.Order.LINEAR).fit(rows(new double[] {1, 3, 5, 7})).getValues()[0], EPS);
        assertArrayEquals(new double[] {-1, 1},
                new Detrend(Detrend.Order.CONSTANT).fit(rows(new double[] {1, 3})).getValues()[0], EPS);
        double[] curved = new double[8];
        for (int i = 0; i < 8; i++) curved[i] = 2 + 0.5 * i - 0.25 * i * i;
        // A quadratic baseline is removed completely by a second-order fit; the looser 1e-6
        // tolerance allows for the least-squares rounding.
        assertArrayEquals(new double[8], new PolynomialBaseline(2).fit(rows(curved)).getValues()[0], 1e-6);
    }

    @Test
    void scatterCorrectionsMapScaledCopiesOntoTheMeanSpectrum() {
        double[] ref = {1, 4, 2, 8, 3};
        double[] scaled = new double[5];
        double[] mean = new double[5];
        for (int j = 0; j < 5; j++) {
            // The mean spectrum is 1.5·ref + 0.5, so both rows are exact linear functions of it
            // and regressing onto it maps each row to the mean.
            scaled[j] = 2 * ref[j] + 1;
            mean[j] = (ref[j] + scaled[j]) / 2;
        }
        for (Transformer t : new Transformer[] {new MultiplicativeScatterCorrection(), new ExtendedMsc(0)}) {
            double[][] out = t.fit(rows(ref, scaled)).getValues();
            assertArrayEquals(mean, out[0], 1e-9, t.describe());
            assertArrayEquals(mean, out[1], 1e-9, t.describe());
        }
    }

    @Test
    void peakAlignmentShiftsADriftedPeakOntoTheOthers() {
        // The third row's peak sits one position later, at index 3. It must move to index 2, where
        // the other two rows have it.
        double[][] out = new PeakAlignment(2).fit(rows(
                new double[] {0, 0, 5, 0, 0, 0},
                new double[] {0, 0, 5, 0, 0, 0},
                new double[] {0, 0, 0, 5, 0, 0})).getValues();
        assertArrayEquals(new double[] {0, 0, 5, 0, 0, 0}, out[2], EPS);
    }

    @Test
    void smoothingFiltersShrinkAtTheEdges() {
        // The window shrinks at the edges: {1,9} gives 5, {1,9,2} gives 2, {9,2,3} gives 3 and
        // {2,3} gives 2.5.
        assertArrayEquals(new double[] {5, 2, 3, 2.5},
                new MedianFilter(3).fit(rows(new double[] {1, 9, 2, 3})).getValues()[0], EPS);
        // A constant row stays the same only if the Gaussian weights sum to one, including in the
        // shortened edge windows.
        assertArrayEquals(new double[] {2, 2, 2, 2},
                new GaussianSmoothing(1.0).fit(rows(new double[] {2, 2, 2, 2})).getValues()[0], EPS);
    }

    @Test
    void sampleNormalizations() {
        // Each value is divided by the row maximum, 4.
        assertArrayEquals(new double[] {0.5, 1},
                new MaximumNormalization().fit(rows(new double[] {2, 4})).getValues()[0], EPS);
        // A dilution (the second row is twice the first) is removed: both become the common profile.
        double[][] pqn = new Pqn(true).fit(rows(new double[] {1, 2}, new double[] {2, 4})).getValues();
        // The reference is the profile (1.5, 3). The first row's quotient against it is 2/3, so
        // dividing by 2/3 gives (1.5, 3).
        assertArrayEquals(new double[] {1.5, 3}, pqn[0], EPS);
        assertArrayEquals(new double[] {1.5, 3}, pqn[1], EPS);
        double[][] quantile = new QuantileNormalization().fit(rows(new double[] {1, 2, 3}, new double[] {6, 2, 4})).getValues();
        // The sorted rows (1,2,3) and (2,4,6) average to 1.5, 3, 4.5 by rank. The second row's 6,
        // 2, 4 have ranks 3, 1, 2, so they take 4.5, 1.5, 3.
        assertArrayEquals(new double[] {1.5, 3, 4.5}, quantile[0], EPS);
        assertArrayEquals(new double[] {4.5, 1.5, 3}, quantile[1], EPS);
    }

    @Test
    void columnScalings() {
        Dataset five = rows(new double[] {1}, new double[] {2}, new double[] {3}, new double[] {4}, new double[] {5});
        // Values 1..5 have median 3 and quartiles 2 and 4, so (x − 3)/2 gives −1 to 1.
        assertArrayEquals(new double[] {-1, -0.5, 0, 0.5, 1}, column(new RobustScaling().fit(five), 0), EPS);
        // Centred on the mean 3 and divided by the range 4.
        assertArrayEquals(new double[] {-0.5, -0.25, 0, 0.25, 0.5}, column(new RangeScaling().fit(five), 0), EPS);
        // (x − 1)/4 maps the minimum to 0 and the maximum to 1.
        assertArrayEquals(new double[] {0, 0.25, 0.5, 0.75, 1}, column(new MinMaxNormalization().fit(five), 0), EPS);
        // The sample SD of 1..5 uses n − 1: a variance of 10/4, so √2.5. Pareto divides (5 − 3) by
        // its square root; unit variance divides by the SD itself.
        double sd = Math.sqrt(2.5);
        assertEquals(2 / Math.sqrt(sd), column(new ColumnScaling(Scaling.PARETO).fit(five), 0)[4], EPS);
        assertEquals(2 / sd, column(new ColumnScaling(Scaling.UNIT_VARIANCE).fit(five), 0)[4], EPS);
    }

    @Test
    void outlierClippingAndFeatureMasking() {
        // Median 3, MAD 1: the band is 3 ± 3·1.4826.
        Dataset spike = rows(new double[] {1}, new double[] {2}, new double[] {3}, new double[] {4}, new double[] {100});
        // The spike of 100 is clipped to the top of the band, not dropped.
        assertEquals(3 + 3 * 1.4826, new OutlierClipping(OutlierClipping.Method.MAD, 3.0).fit(spike).getValues()[4][0], 1e-9);
        // Detected in one sample of four: masked to its mean at the 50 % threshold.
        double[] masked = column(new DetectionFrequencyFilter(0.5, false).fit(
                rows(new double[] {0}, new double[] {0}, new double[] {0}, new double[] {1})), 0);
        assertArrayEquals(new double[] {0.25, 0.25, 0.25, 0.25}, masked, EPS);
    }

    @Test
    void pcaDenoiseKeepsRankOneDataAndDropsTheRest() {
        // Every row is i·(1, 2, −1), so the data has rank one and a single component reproduces it
        // exactly.
        double[][] x = new double[6][3];
        for (int i = 0; i < 6; i++) x[i] = new double[] {i, 2 * i, -i};
        // The fitted transformer is kept, so apply can reuse the training mean and direction.
        PcaDenoise denoise = new PcaDenoise(1);
        double[][] out = denoise.fit(rows(x)).getValues();
        for (int i = 0; i < 6; i++) assertArrayEquals(x[i], out[i], 1e-9);
        // A new sample is projected onto the training direction (1, 2, −1)/√6 around the mean
        // (2.5, 5, −2.5): (1, 2, 0) becomes the mean − 10/6 · (1, 2, −1).
        assertArrayEquals(new double[] {5.0 / 6, 5.0 / 3, -5.0 / 6},
                denoise.apply(rows(new double[] {1, 2, 0})).getValues()[0], 1e-9);
    }
}
