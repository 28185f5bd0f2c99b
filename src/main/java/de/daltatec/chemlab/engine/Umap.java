/*
 * Computes a two- or three-dimensional UMAP embedding with dense n×n matrices, so time and memory
 * grow with n². run builds a k-nearest-neighbour graph by fully sorting distances per point, then
 * calibrates per-point rho and sigma by bisection. It merges directed weights into a symmetric
 * fuzzy union and fits curve parameters with fitCurveParams. After initialising from PCA through
 * initEmbedding, it runs epoch-scheduled edge sampling in which attract and repel update the
 * shared embedding array in place. Init noise and negative sampling each use their own Random
 * seeded with seed.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;

import java.util.Arrays;
import java.util.Random;

/**
 * UMAP ohne externe Bibliothek. Ablauf:
 * <ol>
 *   <li>k-naechste-Nachbarn-Graph (euklidisch),</li>
 *   <li>je Punkt Bandbreite σ über binäre Suche, sodass die "fuzzy"-Nachbarschaft
 *       log₂(k) Einheiten trägt (mit lokaler Abstands-Verschiebung ρ),</li>
 *   <li>symmetrischer Fuzzy-Union-Graph,</li>
 *   <li>niederdimensionale Kurve 1/(1 + a·d^{2b}) aus {@code minDistance} fitten,</li>
 *   <li>stochastische Cross-Entropy-Optimierung mit Negative Sampling.</li>
 * </ol>
 * Init per PCA (skaliert), deterministische Seeds für reproduzierbare Läufe.
 */
public final class Umap {

    /**
     * curveA and curveB are the a and b fitted for the low-dimensional similarity curve.
     */
    public record UmapResult(double[][] embedding, int epochs, double curveA, double curveB) { }

    public static UmapResult run(final double[][] data, final int dimensions, final int neighbors,
                                 final double minDistance, final int epochs, final long seed,
                                 final CancellableProgress progress) {
        final int n = data.length;
        if (n < 4) throw new IllegalArgumentException("UMAP needs at least 4 samples.");
        final int outDims = Math.max(2, Math.min(3, dimensions));
        // k is clamped to [2, n−1]; 15 neighbours with n=10 gives 9.
        final int k = Math.max(2, Math.min(neighbors, n - 1));

        // 1) kNN-Graph (euklidisch).
        final int[][] knnIdx = new int[n][k];
        final double[][] knnDist = new double[n][k];
        final double[] tmpD = new double[n];
        // The boxed Integer array allows sorting indices with a comparator. Object sorting is
        // stable, so tied distances keep index order.
        final Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Distances from point i to every point are computed, including to itself.
                tmpD[j] = Distances.euclideanDistance(data[i], data[j]);
                order[j] = j;
            }
            final double[] dist = tmpD.clone();
            Arrays.sort(order, (a, b) -> Double.compare(dist[a], dist[b]));
            int slot = 0;
            for (int idx = 0; idx < n && slot < k; idx++) {
                // Only point i itself is skipped, so an exact duplicate row still counts as a
                // neighbour at distance 0.
                if (order[idx] == i) continue;
                knnIdx[i][slot] = order[idx];
                knnDist[i][slot] = dist[order[idx]];
                slot++;
            }
        }

        // 2) ρ (nächster Nachbar) und σ (Bisektion auf log2(k) Einheiten).
        final double target = Math.log(k) / Math.log(2.0);
        final double[] rho = new double[n];
        final double[] sigma = new double[n];
        for (int i = 0; i < n; i++) {
            // rho is the nearest-neighbour distance, so the nearest neighbour always has weight
            // exp(0)=1.
            rho[i] = knnDist[i][0];
            double lo = 1e-3;
            double hi = 1e4;
            double mid = 1.0;
            // The sum grows with sigma, so an overshoot lowers hi. Runs up to 64 halvings in
            // [1e-3, 1e4]; if the target cannot be reached, sigma ends near a bound.
            for (int iter = 0; iter < 64; iter++) {
                mid = (lo + hi) / 2.0;
                double sum = 0.0;
                for (int m = 0; m < k; m++) {
                    sum += Math.exp(-Math.max(0.0, knnDist[i][m] - rho[i]) / mid);
                }
                if (Math.abs(sum - target) < 1e-5) break;
                if (sum > target) hi = mid; else lo = mid;
            }
            sigma[i] = mid;
        }

        // 3) Symmetrischer Fuzzy-Union-Graph (dicht).
        final double[][] graph = new double[n][n];
        // At this stage graph[i][j] holds only i's directed view of j.
        for (int i = 0; i < n; i++) {
            for (int m = 0; m < k; m++) {
                final int j = knnIdx[i][m];
                final double w = Math.exp(-Math.max(0.0, knnDist[i][m] - rho[i]) / sigma[i]);
                graph[i][j] = Math.max(graph[i][j], w);
            }
        }
        int edgeCount = 0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Probabilistic union a+b−ab: 0.6 and 0.5 give 0.8, and a one-sided 0.6 stays 0.6.
                // Each unordered pair with positive weight counts once.
                final double union = graph[i][j] + graph[j][i] - graph[i][j] * graph[j][i];
                graph[i][j] = union;
                graph[j][i] = union;
                if (union > 0) edgeCount++;
            }
        }

        // 4) Kurvenparameter a, b aus min_dist ableiten (Grid-least-squares).
        final double[] ab = fitCurveParams(minDistance);
        final double a = ab[0];
        final double b = ab[1];

        // 5) Init: PCA → skalieren (max|x| = 10), kleines Rauschen.
        final double[][] y = initEmbedding(data, outDims, seed);

        // 6) Kanten-Sampling mit episodischer Optimierung (Cross-Entropy + Negative Sampling).
        final int[] edgeI = new int[edgeCount];
        // Edges are listed in upper-triangle order, matching the count from the union step.
        final int[] edgeJ = new int[edgeCount];
        final double[] edgeW = new double[edgeCount];
        double maxW = 0.0;
        int e = 0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (graph[i][j] > 0) {
                    edgeI[e] = i;
                    edgeJ[e] = j;
                    edgeW[e] = graph[i][j];
                    maxW = Math.max(maxW, graph[i][j]);
                    e++;
                }
            }
        }
        final double[] epochsPerSample = new double[edgeCount];
        final double[] epochNext = new double[edgeCount];
        for (int i = 0; i < edgeCount; i++) {
            // The heaviest edge is sampled every epoch; an edge with half that weight is sampled
            // every second epoch.
            epochsPerSample[i] = maxW / edgeW[i];
            epochNext[i] = epochsPerSample[i];
        }

        final Random random = new Random(seed);
        final int negativeRate = 5;
        final double lr0 = 1.0;
        // alpha falls linearly from 1−1/epochs to 0 in the final epoch.
        for (int epoch = 1; epoch <= epochs; epoch++) {
            progress.throwIfCancelled();
            final double alpha = lr0 * (1.0 - (double) epoch / epochs);
            for (int s = 0; s < edgeCount; s++) {
                // An edge is skipped until its scheduled epoch arrives, then rescheduled one
                // period later.
                if (epochNext[s] > epoch) continue;
                epochNext[s] += epochsPerSample[s];
                final int i = edgeI[s];
                final int j = edgeJ[s];
                // Positive Anziehung.
                attract(y, i, j, a, b, alpha, outDims);
                // Negative Abstossung.
                for (int r = 0; r < negativeRate; r++) {
                    // Negative samples are drawn uniformly; only i itself is skipped, so j or
                    // another neighbour can be repelled.
                    final int neg = random.nextInt(n);
                    if (neg == i) continue;
                    repel(y, i, neg, a, b, alpha, outDims);
                }
            }
            if (epoch % 25 == 0 || epoch == epochs) {
                progress.onProgress(epoch, epochs, "UMAP epoch " + epoch + "/" + epochs);
            }
        }
        return new UmapResult(y, epochs, a, b);
    }

    /**
     * Pulls both endpoints toward each other by equal and opposite clipped steps. Coincident
     * points are left alone, since the coefficient uses d2 raised to the power b−1.
     */
    private static void attract(final double[][] y, final int i, final int j, final double a, final double b,
                                final double alpha, final int dims) {
        double d2 = 0.0;
        for (int d = 0; d < dims; d++) {
            final double diff = y[i][d] - y[j][d];
            d2 += diff * diff;
        }
        if (d2 <= 0.0) return;
        final double coeff = -2.0 * a * b * Math.pow(d2, b - 1.0) / (1.0 + a * Math.pow(d2, b));
        for (int d = 0; d < dims; d++) {
            final double grad = clip(coeff * (y[i][d] - y[j][d]));
            y[i][d] += alpha * grad;
            y[j][d] -= alpha * grad;
        }
    }

    /**
     * Only i moves. The 1e-3 term keeps the coefficient finite, and coincident points get a fixed
     * +4 step in every dimension.
     */
    private static void repel(final double[][] y, final int i, final int neg, final double a, final double b,
                              final double alpha, final int dims) {
        double d2 = 0.0;
        for (int d = 0; d < dims; d++) {
            final double diff = y[i][d] - y[neg][d];
            d2 += diff * diff;
        }
        final double coeff = 2.0 * b / ((1e-3 + d2) * (1.0 + a * Math.pow(d2, b)));
        for (int d = 0; d < dims; d++) {
            final double grad = d2 > 0.0 ? clip(coeff * (y[i][d] - y[neg][d])) : 4.0;
            y[i][d] += alpha * grad;
        }
    }

    /**
     * Limits each gradient component to [−4, 4].
     */
    private static double clip(final double v) {
        return Math.max(-4.0, Math.min(4.0, v));
    }

    /**
     * Fittet a, b der Niederdimensions-Kurve an den gewünschten Verlauf
     * (1 für d ≤ min_dist, exp(−(d−min_dist)) sonst). Simple Grid-least-squares.
     */
    static double[] fitCurveParams(final double minDistance) {
        // Runs three grid passes of about 41×41 candidates, each narrowed to one step around the
        // best so far. The error is measured at x=0.05, 0.10, …, 3.0. With minDistance 0.1, the
        // first two samples have target 1.
        double bestA = 1.5;
        double bestB = 0.9;
        double bestErr = Double.POSITIVE_INFINITY;
        double lo = 0.1;
        double hi = 10.0;
        double lb = 0.3;
        double hb = 2.0;
        for (int pass = 0; pass < 3; pass++) {
            final double stepA = (hi - lo) / 40.0;
            final double stepB = (hb - lb) / 40.0;
            for (double a = lo; a <= hi; a += stepA) {
                for (double b = lb; b <= hb; b += stepB) {
                    double err = 0.0;
                    for (int d = 1; d <= 60; d++) {
                        final double x = d * 3.0 / 60.0;
                        final double target = x <= minDistance ? 1.0 : Math.exp(-(x - minDistance));
                        final double fit = 1.0 / (1.0 + a * Math.pow(x * x, b));
                        err += (target - fit) * (target - fit);
                    }
                    if (err < bestErr) {
                        bestErr = err;
                        bestA = a;
                        bestB = b;
                    }
                }
            }
            // The next grid spans ±one step around the best pair, with floors keeping a and b
            // positive.
            lo = Math.max(0.01, bestA - stepA);
            hi = bestA + stepA;
            lb = Math.max(0.05, bestB - stepB);
            hb = bestB + stepB;
        }
        return new double[] {bestA, bestB};
    }

    /** PCA-Init (erste Hauptkomponenten, auf max|x| = 10 skaliert) plus kleines Rauschen. */
    private static double[][] initEmbedding(final double[][] data, final int dims, final long seed) {
        // Scales PCA scores so the largest absolute value is 10. maxAbs starts at 1e-12 to avoid
        // dividing by zero, and Gaussian noise of 1e-4 separates rows whose scores coincide.
        final int n = data.length;
        final String[] featureNames = new String[data[0].length];
        final String[] sampleNames = new String[n];
        for (int i = 0; i < featureNames.length; i++) featureNames[i] = "f" + i;
        for (int i = 0; i < n; i++) sampleNames[i] = "s" + i;
        final Dataset dataset = new Dataset(data, featureNames, sampleNames, null);
        final Projector pca = PcaEngine.fitPca(dataset, Scaling.MEAN_CENTER, dims);
        final double[][] y = new double[n][dims];
        double maxAbs = 1e-12;
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < Math.min(dims, pca.componentCount()); c++) {
                y[i][c] = pca.scores[i][c];
                maxAbs = Math.max(maxAbs, Math.abs(y[i][c]));
            }
        }
        final Random random = new Random(seed);
        final double scale = 10.0 / maxAbs;
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < dims; c++) {
                y[i][c] = y[i][c] * scale + random.nextGaussian() * 1e-4;
            }
        }
        return y;
    }
}
