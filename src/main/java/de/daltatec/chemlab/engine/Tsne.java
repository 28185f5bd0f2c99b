/*
 * Computes a two- or three-dimensional t-SNE embedding with exact pairwise terms, so time and
 * memory grow with n². run clamps the parameters and gets the symmetric affinity matrix P from
 * computeAffinities. It starts the layout from scaled PCA scores or from seeded Gaussian noise,
 * then runs gradient descent. Each iteration fills the kernel matrix Q once and reuses it for the
 * gradient and for the periodic KL divergence. Cancellation is checked at the start of every
 * iteration, and progress is reported every 25 iterations.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Student-t Stochastic Neighborhood Embedding (t-SNE)
 * ohne externe Bibliothek.
 *
 * <p>Ablauf: (1) pro Zeile wird per Bisektion die Bandbreite so bestimmt, dass die
 * effektive Nachbarschaftsgroesse ({@code perplexity}) traegt; daraus folgt die
 * symmetrische hochdimensionale Affinitaet P. (2) Gradientenabstieg auf die
 * KL-Divergenz zwischen P und der niederdimensionalen Student-t-Verteilung Q mit
 * Momentum, frueher Uebertreibung und adaptiven Gains.
 * Init optional per PCA (skalierte Hauptkomponenten) oder Zufall.</p>
 */
public final class Tsne {

    /**
     * Embedding rows follow the input rows. klHistory holds one value every 25 iterations plus the
     * last one, and finalKl stays NaN when iterations is 0.
     */
    public record TsneResult(double[][] embedding, double[] klHistory, double finalKl, int iterations) { }

    /**
     * @param perplexity Effektive Nachbarzahl (wird auf [1, (n-1)/3] begrenzt).
     * @param iterations Optimierungsschritte.
     * @param learningRate Lernrate; {@code <= 0} = adaptiv max(50, n/12).
     * @param pcaInit PCA-Init statt Zufall.
     * @param seed Zufallsseed.
     */
    public static TsneResult run(final double[][] data, final int dimensions, final double perplexity,
                                 final int iterations, final double learningRate, final boolean pcaInit,
                                 final long seed, final CancellableProgress progress) {
        final int n = data.length;
        if (n < 4) throw new IllegalArgumentException("t-SNE needs at least 4 samples.");
        // Output dimensions are clamped to 2..3, so a request for 5 gives 3 and a request for 1
        // gives 2.
        final int outDims = Math.max(2, Math.min(3, dimensions));
        // The upper bound depends on n. With n=31 it is 10, so a perplexity of 30 becomes 10; with
        // n=4 the perplexity is always 1.
        final double perp = Math.max(1.0, Math.min(perplexity, (n - 1) / 3.0));
        // The adaptive rate is n/12 with a floor of 50: n=1200 gives 100 and n=300 gives 50.
        final double eta = learningRate > 0 ? learningRate : Math.max(50.0, n / 12.0);

        // 1) Hochdimensionale Affinitaeten P (symmetrisch, normiert).
        final double[][] P = computeAffinities(data, perp);

        // 2) Start.
        final double[][] y = new double[n][outDims];
        // PCA scores are rescaled so each column has a standard deviation of 1e-4, matching the
        // spread of the random start. A zero-variance column is just multiplied by 1e-4.
        if (pcaInit) {
            final double[][] init = reduceDimensions(data, outDims);
            for (int c = 0; c < outDims; c++) {
                final double sd = columnStdDev(init, c);
                final double scale = sd > 0 ? 1e-4 / sd : 1e-4;
                for (int i = 0; i < n; i++) y[i][c] = init[i][c] * scale;
            }
        } else {
            // The random start is reproducible for a given seed.
            final Random random = new Random(seed);
            for (int i = 0; i < n; i++) for (int c = 0; c < outDims; c++) y[i][c] = random.nextGaussian() * 1e-4;
        }

        final double[][] gradient = new double[n][outDims];
        final double[][] velocity = new double[n][outDims];
        final double[][] gains = new double[n][outDims];
        for (double[] row : gains) Arrays.fill(row, 1.0);
        // Q holds unnormalised kernel values 1/(1+d²). The diagonal is never written and stays 0.
        final double[][] Q = new double[n][n];
        final List<Double> klHistory = new ArrayList<>();
        double klCurrent = Double.NaN;

        // 3) Gradientenabstieg.
        for (int iter = 0; iter < iterations; iter++) {
            progress.throwIfCancelled();
            // For the first 250 iterations P is multiplied by 12 and momentum is 0.5; after that
            // they are 1 and 0.8.
            final boolean exaggerating = iter < 250;
            final double exaggeration = exaggerating ? 12.0 : 1.0;
            final double momentum = exaggerating ? 0.5 : 0.8;

            // q_ij (student-t) und normierende Summe Z.
            double sumQ = 0.0;
            // Only the upper triangle is computed and then mirrored, so sumQ adds each pair twice
            // to cover both orders.
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double d2 = 0.0;
                    for (int c = 0; c < outDims; c++) {
                        final double diff = y[i][c] - y[j][c];
                        d2 += diff * diff;
                    }
                    final double qij = 1.0 / (1.0 + d2);
                    Q[i][j] = qij;
                    Q[j][i] = qij;
                    sumQ += 2.0 * qij;
                }
            }
            // The floor keeps the normalisation away from division by zero.
            sumQ = Math.max(sumQ, 1e-12);

            // Gradient.
            for (int i = 0; i < n; i++) {
                Arrays.fill(gradient[i], 0.0);
                for (int j = 0; j < n; j++) {
                    if (j == i) continue;
                    final double qij = Q[i][j] / sumQ;
                    // The per-pair gradient weight is 4·(exaggerated p − normalised q)·kernel,
                    // applied to the offset y_i − y_j.
                    final double mult = 4.0 * (exaggeration * P[i][j] - qij) * Q[i][j];
                    for (int c = 0; c < outDims; c++) {
                        gradient[i][c] += mult * (y[i][c] - y[j][c]);
                    }
                }
            }

            // Adaptive Gains + Momentum-Update, dann Zentrierung.
            for (int i = 0; i < n; i++) {
                for (int c = 0; c < outDims; c++) {
                    // When gradient and velocity share a sign the gain is multiplied by 0.8 with a
                    // floor of 0.01, otherwise 0.2 is added; a gain of 1 becomes 0.8 or 1.2.
                    final boolean sameSign = Math.signum(gradient[i][c]) == Math.signum(velocity[i][c]);
                    gains[i][c] = sameSign ? Math.max(0.01, gains[i][c] * 0.8) : gains[i][c] + 0.2;
                    velocity[i][c] = momentum * velocity[i][c] - eta * gains[i][c] * gradient[i][c];
                    y[i][c] += velocity[i][c];
                }
            }
            // Centering removes drift; the embedding is shifted in place after every update.
            centerColumns(y);

            // With 100 iterations, KL is recorded at iterations 0, 25, 50, 75 and 99, giving five
            // entries. The value uses the Q computed before this iteration's position update.
            if (iter % 25 == 0 || iter == iterations - 1) {
                klCurrent = klDivergence(P, Q, sumQ);
                klHistory.add(klCurrent);
                progress.onProgress(iter + 1, iterations,
                        String.format("t-SNE iteration %d/%d — KL divergence %.3f", iter + 1, iterations, klCurrent));
            }
        }

        final double[] historyArray = new double[klHistory.size()];
        for (int i = 0; i < historyArray.length; i++) historyArray[i] = klHistory.get(i);
        // The reported count is the requested count; cancellation leaves through throwIfCancelled
        // instead of returning.
        return new TsneResult(y, historyArray, klCurrent, iterations);
    }

    /**
     * Hochdimensionale Affinitaeten: pro Zeile Bandbreiten-Bisektion auf die Ziel-
     * perplexity, daraus die konditionale Verteilung; symmetrisiert und normiert.
     */
    static double[][] computeAffinities(final double[][] data, final double perplexity) {
        final int n = data.length;
        // Pairwise squared distances are computed once, symmetrically, and reused across all
        // bisection steps.
        final double[][] distSq = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                final double d = Distances.squaredDistance(data[i], data[j]);
                distSq[i][j] = d;
                distSq[j][i] = d;
            }
        }

        // The target entropy is ln(perplexity) in nats; a perplexity of 10 gives about 2.303.
        final double targetEntropy = Math.log(perplexity);
        final double[][] conditional = new double[n][n];
        final double[] row = new double[n];
        for (int i = 0; i < n; i++) {
            double beta = 1.0;          // beta = 1 / (2 sigma^2)
            double betaMin = Double.NEGATIVE_INFINITY;
            double betaMax = Double.POSITIVE_INFINITY;
            // Runs up to 60 bisection steps per row and stops once the entropy is within 1e-5 of
            // the target.
            for (int attempt = 0; attempt < 60; attempt++) {
                double sum = 0.0;
                for (int j = 0; j < n; j++) {
                    row[j] = j == i ? 0.0 : Math.exp(-distSq[i][j] * beta);
                    sum += row[j];
                }
                sum = Math.max(sum, 1e-12);
                // Shannon-Entropie der konditionalen Verteilung (nats).
                double entropy = 0.0;
                for (int j = 0; j < n; j++) {
                    if (row[j] > 1e-12) {
                        final double pj = row[j] / sum;
                        entropy -= pj * Math.log(pj);
                    }
                }
                final double diff = entropy - targetEntropy;
                if (Math.abs(diff) < 1e-5) break;
                // An entropy that is too high means the row is too flat, so beta rises: it doubles
                // until an upper bound exists, then halves the bracket. The opposite case halves
                // beta or bisects toward betaMin.
                if (diff > 0) {
                    betaMin = beta;
                    beta = betaMax == Double.POSITIVE_INFINITY ? beta * 2.0 : (beta + betaMax) / 2.0;
                } else {
                    betaMax = beta;
                    beta = betaMin == Double.NEGATIVE_INFINITY ? beta / 2.0 : (beta + betaMin) / 2.0;
                }
            }
            // Finale konditionale Verteilung fuer diese Bandbreite.
            double sum = 0.0;
            // The row is recomputed because the loop may have changed beta after its last
            // evaluation.
            for (int j = 0; j < n; j++) {
                row[j] = j == i ? 0.0 : Math.exp(-distSq[i][j] * beta);
                sum += row[j];
            }
            // If every kernel underflows, the floor leaves the row as zeros instead of NaN.
            sum = Math.max(sum, 1e-12);
            for (int j = 0; j < n; j++) conditional[i][j] = row[j] / sum;
        }

        // Symmetrisieren und normieren.
        final double[][] P = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Averaging both directions and dividing by 2n makes P symmetric with entries
                // summing to about 1. The 1e-12 floor keeps every off-diagonal entry positive.
                P[i][j] = Math.max((conditional[i][j] + conditional[j][i]) / (2.0 * n), 1e-12);
            }
            P[i][i] = 0.0;
        }
        return P;
    }

    /**
     * Sums P·ln(P/q) over off-diagonal pairs, with q normalised by sumQ and floored at 1e-12 to
     * avoid log of zero.
     */
    private static double klDivergence(final double[][] P, final double[][] Q, final double sumQ) {
        double kl = 0.0;
        final int n = P.length;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i == j) continue;
                if (P[i][j] > 1e-12) {
                    kl += P[i][j] * Math.log(P[i][j] / Math.max(Q[i][j] / sumQ, 1e-12));
                }
            }
        }
        return kl;
    }

    /** Lineare PCA-Reduktion (Mittelung entfernt, dann Hauptkomponentenprojektion). */
    private static double[][] reduceDimensions(final double[][] data, final int dims) {
        // Daten in eine Dataset-Huelle packen und die vorhandene PCA-Routine nutzen.
        final String[] featureNames = new String[data[0].length];
        final String[] sampleNames = new String[data.length];
        for (int i = 0; i < featureNames.length; i++) featureNames[i] = "f" + i;
        for (int i = 0; i < sampleNames.length; i++) sampleNames[i] = "s" + i;
        // Wraps the matrix with generated names and null labels so the PCA routine can run with
        // mean centering. If PCA yields fewer components than dims, the remaining columns stay 0.
        final Dataset dataset = new Dataset(data, featureNames, sampleNames, null);
        final Projector pca = PcaEngine.fitPca(dataset, Scaling.MEAN_CENTER, dims);
        final double[][] out = new double[data.length][dims];
        for (int i = 0; i < data.length; i++) {
            for (int c = 0; c < Math.min(dims, pca.componentCount()); c++) {
                out[i][c] = pca.scores[i][c];
            }
        }
        return out;
    }

    /**
     * Subtracts each column's mean in place.
     */
    private static void centerColumns(final double[][] matrix) {
        final int n = matrix.length;
        final int dims = matrix[0].length;
        for (int c = 0; c < dims; c++) {
            double mean = 0.0;
            for (double[] row : matrix) mean += row[c];
            mean /= n;
            for (double[] row : matrix) row[c] -= mean;
        }
    }

    /**
     * Sample standard deviation with n−1; max(1, …) avoids dividing by zero when n is 1.
     */
    private static double columnStdDev(final double[][] matrix, final int c) {
        final int n = matrix.length;
        double mean = 0.0;
        for (double[] row : matrix) mean += row[c];
        mean /= n;
        double ss = 0.0;
        for (double[] row : matrix) {
            final double diff = row[c] - mean;
            ss += diff * diff;
        }
        return Math.sqrt(ss / Math.max(1, n - 1));
    }
}
