package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.RegressionTargets;
import de.daltatec.chemlab.regress.RegressorModel;

import java.util.Arrays;
import java.util.Random;

import app.pca.MatrixUtils;

/**
 * k-nearest-neighbours regressor - the locally weighted average of the k
 * nearest calibration samples, with optional inverse-distance weights.
 *
 * <p>Prediction = (sum w * y) / (sum w), with w = 1 (uniform) or
 * 1 / d (distance-weighted); z-standardisation balances features.</p>
 */
public final class KnnRegModel implements RegressorModel {

    private static final long serialVersionUID = 1L;

    /**
     * These arrays are stored as given, not copied. They must not be changed after the model is
     * built.
     */
    private final double[][] trainZ;
    private final double[] trainY;
    private final double[] mean;
    private final double[] sd;
    private final int k;
    private final boolean distanceWeighted;
    /** Median nearest-neighbour distance within the training set. */
    private final double noveltyMedian;

    /** Maximum number of samples probed for the novelty radius. */
    private static final int NOVELTY_PROBE = 1000;

    /**
     * Trains a k-NN regressor (stores the standardised training set).
     *
     * @param dataset          the (filtered) calibration set
     * @param k                neighbour count (clamped to the sample count)
     * @param distanceWeighted true = inverse-distance weights, false = uniform
     * @return the fitted model
     */
    public static KnnRegModel train(Dataset dataset, int k,
            boolean distanceWeighted) {
        double[][] x = dataset.getValues();
        double[] y = RegressionTargets.targetValues(dataset);
        int n = x.length;
        // The dataset needs at least one row, and every row must have the same width.
        int p = x[0].length;
        double[] mean = VectorMath.columnMeans(x);
        double[] sd = MatrixUtils.columnScales(x, true);
        double[][] z = new double[n][p];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < p; j++) {
                // Training samples are standardised once here. Queries use the same mean and sd,
                // so distances are comparable.
                z[i][j] = (x[i][j] - mean[j]) / sd[j];
            }
        }
        // k is kept between 1 and the sample count. Example: k = 0 becomes 1; k = 50 with 20
        // samples becomes 20.
        int effectiveK = Math.max(1, Math.min(k, n));
        int probes = Math.min(n, NOVELTY_PROBE);
        double[] nearestDistances = new double[probes];
        // fixed seed keeps the sampled probes reproducible
        Random random = new Random(1234567L);
        for (int p1 = 0; p1 < probes; p1++) {
            // Up to NOVELTY_PROBE samples, each sample is probed once in order. Beyond that,
            // probes are drawn at random with replacement.
            int probe = probes == n ? p1 : random.nextInt(n);
            double best = Double.POSITIVE_INFINITY;
            for (int other = 0; other < n; other++) {
                // A probe is never compared with itself, so its own zero distance is excluded.
                if (other == probe) {
                    continue;
                }
                double sq = 0.0;
                for (int j = 0; j < p; j++) {
                    double diff = z[probe][j] - z[other][j];
                    sq += diff * diff;
                }
                if (sq < best) {
                    best = sq;
                }
            }
            // With a single sample there are no neighbours and best stays infinite, so the
            // distance is recorded as 0.0.
            nearestDistances[p1] = Double.isFinite(best) ? Math.sqrt(best) : 0.0;
        }
        Arrays.sort(nearestDistances);
        // The upper middle of the sorted nearest-neighbour distances is used as the median.
        double median = probes > 0 ? nearestDistances[probes / 2] : 1.0;
        // Many duplicate samples can make the median zero. It is replaced by 1.0 so the novelty
        // limit is not zero.
        if (median <= 1e-9) {
            median = 1.0;
        }
        return new KnnRegModel(z, y, mean, sd, effectiveK,
                distanceWeighted, median);
    }

    /**
     * Creates a KnnRegModel.
     *
     * @param trainZ           standardised training data
     * @param trainY           output values
     * @param mean             feature mean
     * @param sd               feature standard deviation
     * @param k                number of nearest neighbors
     * @param distanceWeighted true = inverse-distance weights
     * @param noveltyMedian    median nearest-neighbour distance
     */
    KnnRegModel(double[][] trainZ, double[] trainY, double[] mean,
            double[] sd, int k, boolean distanceWeighted,
            double noveltyMedian) {
        this.trainZ = trainZ;
        this.trainY = trainY;
        this.mean = mean;
        this.sd = sd;
        this.k = k;
        this.distanceWeighted = distanceWeighted;
        this.noveltyMedian = noveltyMedian;
    }

    /**
     * @see RegressorModel#featureCount()
     */
    @Override
    public int featureCount() {
        return mean.length;
    }

    /**
     * Standardizes an input.
     *
     * @param features input array
     * @return standardized array
     */
    private double[] standardize(double[] features) {
        double[] result = new double[features.length];
        for (int i = 0; i < features.length; i++) {
            result[i] = (features[i] - mean[i]) / sd[i];
        }
        return result;
    }

    /**
     * @see RegressorModel#predict(double[])
     */
    @Override
    public double predict(double[] features) {
        double[] z = standardize(features);
        int[] idx = nearest(z);
        double weightedSum = 0.0;
        double weightTotal = 0.0;
        for (int i : idx) {
            double dist = Math.sqrt(dist2(z, trainZ[i]));
            // The 1e-9 offset avoids dividing by zero when the query matches a training sample.
            // Such a sample then gets a weight of about 1e9 and dominates the average.
            double w = distanceWeighted ? 1.0 / (dist + 1e-9) : 1.0;
            weightedSum += w * trainY[i];
            weightTotal += w;
        }
        return weightTotal > 0.0 ? weightedSum / weightTotal : 0.0;
    }

    /**
     * @see RegressorModel#noveltyScore(double[])
     */
    @Override
    public double noveltyScore(double[] features) {
        double[] z = standardize(features);
        int[] idx = nearest(z);
        double sum = 0.0;
        for (int i : idx) {
            // The score is the mean Euclidean distance to the k nearest samples on the
            // standardised scale.
            sum += Math.sqrt(dist2(z, trainZ[i]));
        }
        return idx.length > 0 ? sum / idx.length : 0.0;
    }

    /**
     * @see RegressorModel#noveltyLimit()
     */
    @Override
    public double noveltyLimit() {
        // A query is novel when its mean neighbour distance is more than three times the median
        // nearest-neighbour distance seen in training.
        return 3.0 * noveltyMedian;
    }

    /**
     * Finds nearest neighbor indices, sorted by ascending distance.
     *
     * @param query standardised query sample
     * @return nearest neighbor indices
     */
    private int[] nearest(double[] query) {
        int length = trainZ.length;
        // idx and bestDist stay sorted ascending by squared distance. Only the first filled slots
        // are valid.
        int min = Math.min(k, length);
        int[] idx = new int[min];
        double[] bestDist = new double[min];
        Arrays.fill(bestDist, Double.POSITIVE_INFINITY);
        int filled = 0;
        for (int i1 = 0; i1 < length; i1++) {
            double distSq = dist2(query, trainZ[i1]);
            // Once the list is full, a sample is skipped unless it is strictly closer than the
            // current farthest. On ties the earlier index is kept.
            if (distSq >= bestDist[min - 1] && filled >= min) {
                continue;
            }
            // When the list is full the farthest slot is overwritten. The loop below then moves
            // the entry into sorted position, as in insertion sort.
            int pos = filled < min ? filled : min - 1;
            while (pos > 0 && bestDist[pos - 1] > distSq) {
                bestDist[pos] = bestDist[pos - 1];
                idx[pos] = idx[pos - 1];
                pos--;
            }
            bestDist[pos] = distSq;
            idx[pos] = i1;
            if (filled < min) {
                filled++;
            }
        }
        return idx;
    }

    /**
     * Squared Euclidean distance.
     *
     * @param a first vector
     * @param b second vector
     * @return the squared distance
     */
    private static double dist2(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            double diff = a[i] - b[i];
            sum += diff * diff;
        }
        return sum;
    }
}
