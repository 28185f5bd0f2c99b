/*
 * Separates centred, whitened data into statistically independent components with the symmetric
 * fixed-point FastICA iteration. fastIca centres the input, takes an SVD, keeps the strongest d
 * directions as unit-variance scores, and refines a square unmixing matrix W until its rows stop
 * turning. After every update, symmetricDecorrelate re-orthonormalises W using the eigenpairs that
 * jacobiEigen computes for W·Wᵀ. At the end the method maps W back to feature space as a mixing
 * matrix and scores each component by its excess kurtosis. All methods are static and share no
 * state.
 */
package de.daltatec.chemlab.engine;

import java.util.Arrays;
import java.util.Random;

import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

/**
 * Independent component analysis in the FastICA family: recovering statistically
 * independent source signals from linear mixtures.
 *
 * <p>Where PCA targets uncorrelated components of maximal variance, ICA targets
 * statistically <em>independent</em> components via higher-order structure. The
 * pipeline follows the classic FastICA of Hyvärinen and Oja:
 *
 * <ol>
 * <li>centre each feature and reduce the data to its principal subspace by SVD
 *     (whitening follows automatically since the SVD scores are uncorrelated
 *     with unit variance), discarding numerically negligible directions;</li>
 * <li>iterate the symmetric fixed-point algorithm {@code W ← E{g(WX) X} −
 *     E{g'(WX)} W} with re-orthogonalisation
 *     {@code W ← (W Wᵀ)^(−1/2) W} after every step;</li>
 * <li>recover the mixing matrix {@code A = V_r · diag(σ/√(n−1)) · Wᵀ} and the
 *     independent components {@code S_ica = Z · Wᵀ}.</li>
 * </ol>
 *
 * <p>The whitening matrix is realised through the SVD of the centred data.
 */
public final class IcaEngine {

    /** FastICA non-linearity (contrast) function. */
    public enum Contrast {
        /** {@code g(u) = tanh u} — the default. */
        LOGCOSH,
        /** {@code g(u) = u · exp(−u²/2)}. */
        EXP,
        /** {@code g(u) = u³}. */
        CUBE
    }

    /** Outcome of one FastICA fit. */
    public record IcaResult(
            double[][] sources,
            double[][] mixing,
            double[] kurtosisValues,
            boolean converged,
            int iterations) {}

    /**
     * Needs at least one row, all rows the same length, since the feature count is read from
     * input[0]. The seed alone fixes the random start, so equal arguments give equal results.
     */
    public static IcaResult fastIca(
            double[][] input,
            int requested,
            Contrast contrast,
            int maxIterations,
            double tolerance,
            long seed) {
        int samples = input.length;
        int features = input[0].length;

        // center each feature
        final double[] mean = new double[features];
        for (final double[] row : input) {
            for (int j = 0; j < features; j++) {
                mean[j] += row[j];
            }
        }
        for (int j = 0; j < features; j++) {
            mean[j] /= (double) samples;
        }
        final double[][] centered = new double[samples][features];
        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < features; j++) {
                centered[i][j] = input[i][j] - mean[j];
            }
        }

        // principal subspace via SVD: centered = U · S · Vᵀ
        final SimpleSVD<SimpleMatrix> svd = new SimpleMatrix(centered).svd(true);
        final SimpleMatrix u = svd.getU();
        final SimpleMatrix v = svd.getV();
        final SimpleMatrix singularMatrix = svd.getW();
        // The singular values sit on the diagonal of the SVD's W matrix, so only its first
        // min(rows, cols) diagonal entries are read.
        final int diag = Math.min(singularMatrix.getNumRows(), singularMatrix.getNumCols());
        final double[] singular = new double[diag];
        double maxSingular = 0.0d;
        for (int k = 0; k < diag; k++) {
            singular[k] = singularMatrix.get(k, k);
            maxSingular = Math.max(maxSingular, singular[k]);
        }
        final Integer[] order = new Integer[diag];
        for (int k = 0; k < diag; k++) {
            order[k] = k;
        }
        // Sorts indices by descending singular value so order[0] is the strongest direction,
        // whatever order the SVD returned.
        Arrays.sort(order, (a, b) -> Double.compare(singular[b], singular[a]));

        // numerically non-negligible directions define the effective rank
        final double tinySv = maxSingular * Math.max(samples, features) * 1.0e-12d;
        int effectiveRank = 0;
        for (int k = 0; k < diag; k++) {
            if (singular[k] > tinySv) {
                effectiveRank++;
            }
        }
        // Clamps d to the request, to samples−1 (centring removes one degree of freedom), to
        // features and to the effective rank, with a floor of 1. Example: requested 5, samples 4,
        // features 10, rank 3 gives min(5, 3, 3) = 3; requested 0 still yields 1.
        final int d = Math.max(1, Math.min(Math.min(requested, Math.min(samples - 1, features)),
                Math.max(1, effectiveRank)));

        // Whitened score matrix Z (samples × d): unit variance, uncorrelated
        final double root = Math.sqrt(Math.max(1, samples - 1));
        final double[][] z = new double[samples][d];
        for (int k = 0; k < d; k++) {
            final int idx = order[k];
            for (int i = 0; i < samples; i++) {
                z[i][k] = u.get(i, idx) * root;
            }
        }

        // symmetric FastICA on the whitened data
        final Random rnd = new Random(seed);
        double[][] w = new double[d][d];
        for (int r = 0; r < d; r++) {
            for (int c = 0; c < d; c++) {
                w[r][c] = rnd.nextGaussian();
            }
        }
        w = symmetricDecorrelate(w);

        boolean converged = false;
        int iterations = 0;
        final double[] proj = new double[d];
        // iterations counts completed updates. If maxIterations ≤ 0 the loop never runs, so
        // converged stays false and W is the random orthonormal start.
        while (iterations < maxIterations) {
            iterations++;
            // accumulate E{g(w·z) z} and E{g'(w·z)} for every row of W
            final double[][] accumulateGradient = new double[d][d];
            final double[] derivativeSum = new double[d];
            // One pass over the samples builds both expectations: proj holds W·z_i, reused per
            // sample.
            for (int i = 0; i < samples; i++) {
                final double[] zi = z[i];
                for (int a = 0; a < d; a++) {
                    double t = 0.0d;
                    for (int b = 0; b < d; b++) {
                        t += w[a][b] * zi[b];
                    }
                    proj[a] = t;
                }
                for (int a = 0; a < d; a++) {
                    double g;
                    double gp;
                    // Any contrast other than EXP or CUBE takes the tanh branch. Each gp is the
                    // derivative of its g, e.g. d/du(u·e^(−u²/2)) = (1−u²)·e^(−u²/2).
                    switch (contrast) {
                        case EXP -> {
                            final double exp = Math.exp(-proj[a] * proj[a] / 2.0d);
                            g = proj[a] * exp;
                            gp = (1.0d - proj[a] * proj[a]) * exp;
                        }
                        case CUBE -> {
                            g = proj[a] * proj[a] * proj[a];
                            gp = 3.0d * proj[a] * proj[a];
                        }
                        default -> {
                            final double th = Math.tanh(proj[a]);
                            g = th;
                            gp = 1.0d - th * th;
                        }
                    }
                    derivativeSum[a] += gp;
                    for (int b = 0; b < d; b++) {
                        accumulateGradient[a][b] += g * zi[b];
                    }
                }
            }
            double[][] wNew = new double[d][d];
            for (int a = 0; a < d; a++) {
                // Completes the update E{g(Wz) z} − E{g'(Wz)} w row by row, dividing both sums by
                // the sample count.
                final double eGp = derivativeSum[a] / (double) samples;
                for (int b = 0; b < d; b++) {
                    wNew[a][b] = accumulateGradient[a][b] / (double) samples - eGp * w[a][b];
                }
            }
            // Without this step every row would drift toward the same strongest component.
            // Decorrelation keeps the rows orthonormal and therefore distinct.
            wNew = symmetricDecorrelate(wNew);
            double maxChange = 0.0d;
            for (int a = 0; a < d; a++) {
                double dot = 0.0d;
                for (int b = 0; b < d; b++) {
                    dot += wNew[a][b] * w[a][b];
                }
                // Rows are unit length, so |dot| is the cosine between the old and new row. The
                // abs treats a sign flip as no change. Example: a dot of −0.99999 gives a change
                // of 1e-5.
                maxChange = Math.max(maxChange, Math.abs(1.0d - Math.abs(dot)));
            }
            // W is replaced before the test, so the returned W is always the latest update,
            // converged or not.
            w = wNew;
            if (maxChange < tolerance) {
                converged = true;
                break;
            }
        }

        // independent components S = Z · Wᵀ
        final double[][] sources = new double[samples][d];
        for (int i = 0; i < samples; i++) {
            for (int a = 0; a < d; a++) {
                double t = 0.0d;
                for (int b = 0; b < d; b++) {
                    t += z[i][b] * w[a][b];
                }
                sources[i][a] = t;
            }
        }
        // mixing matrix A (features × d): A = V_r · diag(σ/√(n−1)) · Wᵀ
        final double[][] mixing = new double[features][d];
        // Since centred X = Z·diag(σ/√(n−1))·V_rᵀ and S = Z·Wᵀ, X ≈ S·W·diag(σ/√(n−1))·V_rᵀ. Each
        // column a of the mixing matrix therefore sums V's column order[b] weighted by
        // σ_b/√(n−1)·W[a][b].
        for (int a = 0; a < d; a++) {
            for (int b = 0; b < d; b++) {
                final double vw = (singular[order[b]] / root) * w[a][b];
                for (int j = 0; j < features; j++) {
                    mixing[j][a] += v.get(j, order[b]) * vw;
                }
            }
        }

        final double[] kurtosisValues = new double[d];
        for (int a = 0; a < d; a++) {
            kurtosisValues[a] = kurtosis(sources, a);
        }
        return new IcaResult(sources, mixing, kurtosisValues, converged, iterations);
    }

    /**
     * Returns the excess kurtosis m4/m2² − 3 using population moments that divide by n. Example:
     * values {−1, 1} have mean 0, m2 = 1 and m4 = 1, giving −2.
     */
    private static double kurtosis(double[][] sources, int component) {
        final int n = sources.length;
        double mean = 0.0d;
        for (final double[] row : sources) {
            mean += row[component];
        }
        mean /= (double) n;
        double variance = 0.0d;
        double fourthMoment = 0.0d;
        for (final double[] row : sources) {
            final double dv = row[component] - mean;
            final double sq = dv * dv;
            variance += sq;
            fourthMoment += sq * sq;
        }
        variance /= (double) n;
        // A constant component has no defined kurtosis, so it reports 0 instead of dividing by
        // nearly zero.
        if (variance < 1.0e-24d) {
            return 0.0d;
        }
        return fourthMoment / (double) n / (variance * variance) - 3.0d;
    }

    /** Symmetric decorrelation {@code W ← (W Wᵀ)^(−1/2) W} via a Jacobi eigendecomposition. */
    private static double[][] symmetricDecorrelate(double[][] base) {
        final int dd = base.length;
        final double[][] wwt = new double[dd][dd];
        for (int a = 0; a < dd; a++) {
            // W·Wᵀ is symmetric, so only the upper triangle is computed and then mirrored.
            for (int b = a; b < dd; b++) {
                double sum = 0.0d;
                for (int c = 0; c < dd; c++) {
                    sum += base[a][c] * base[b][c];
                }
                wwt[a][b] = sum;
                wwt[b][a] = sum;
            }
        }
        final double[][] eigVecs = new double[dd][dd];
        final double[] eigVals = new double[dd];
        // jacobiEigen rotates wwt in place. That is harmless because wwt is a local scratch
        // matrix.
        jacobiEigen(wwt, eigVecs, eigVals);
        final double[] invSqrt = new double[dd];
        for (int r = 0; r < dd; r++) {
            // Floors eigenvalues at 1e-12 so a rank-deficient W neither divides by zero nor takes
            // the root of a tiny negative rounding error. Example: λ = 4 gives 0.5.
            invSqrt[r] = 1.0d / Math.sqrt(Math.max(eigVals[r], 1.0e-12d));
        }
        // M = Q · diag(1/√λ) · Qᵀ
        final double[][] stored = new double[dd][dd];
        for (int r = 0; r < dd; r++) {
            for (int c = 0; c < dd; c++) {
                double sum = 0.0d;
                for (int k = 0; k < dd; k++) {
                    // Eigenvectors are stored as columns, so eigVecs[r][k] is component r of
                    // vector k.
                    sum += eigVecs[r][k] * invSqrt[k] * eigVecs[c][k];
                }
                stored[r][c] = sum;
            }
        }
        // result = M · W
        final double[][] result = new double[dd][dd];
        for (int r = 0; r < dd; r++) {
            for (int c = 0; c < dd; c++) {
                double sum = 0.0d;
                for (int k = 0; k < dd; k++) {
                    sum += stored[r][k] * base[k][c];
                }
                result[r][c] = sum;
            }
        }
        return result;
    }

    /** Jacobi eigendecomposition of a symmetric matrix; eigenvectors in columns. */
    private static void jacobiEigen(double[][] symmetric, double[][] vectors, double[] values) {
        // Rotations accumulate in vectors, starting from the identity. The values come back
        // unsorted but in the same order as the vector columns.
        final int dd = symmetric.length;
        for (int r = 0; r < dd; r++) {
            Arrays.fill(vectors[r], 0.0d);
            vectors[r][r] = 1.0d;
        }
        double frob = 0.0d;
        for (int r = 0; r < dd; r++) {
            for (int c = 0; c < dd; c++) {
                frob += symmetric[r][c] * symmetric[r][c];
            }
        }
        // The stopping threshold is relative to the squared Frobenius norm, with a floor of 1, so
        // small matrices are not held to an unreachably tiny absolute bound.
        final double eps = Math.max(frob, 1.0d) * 1.0e-28d;
        // Runs at most 100 sweeps. Each sweep first checks whether the off-diagonal mass is
        // already negligible.
        for (int sweep = 0; sweep < 100; sweep++) {
            double offDiagonal = 0.0d;
            for (int p = 0; p < dd; p++) {
                for (int q = p + 1; q < dd; q++) {
                    offDiagonal += symmetric[p][q] * symmetric[p][q];
                }
            }
            if (offDiagonal < eps) {
                break;
            }
            for (int p = 0; p < dd; p++) {
                for (int q = p + 1; q < dd; q++) {
                    final double a = symmetric[p][q];
                    if (Math.abs(a) < 1.0e-300d) {
                        continue;
                    }
                    // mu is the tangent of the rotation angle that zeroes entry (p,q), taken as
                    // the smaller root for stability. When theta is 0, signum makes mu 0, so mu is
                    // forced to 1, a 45° rotation.
                    final double theta = (symmetric[q][q] - symmetric[p][p]) / (2.0d * a);
                    double mu = Math.signum(theta)
                            / (Math.abs(theta) + Math.sqrt(1.0d + theta * theta));
                    if (theta == 0.0d) {
                        mu = 1.0d;
                    }
                    final double cosine = 1.0d / Math.sqrt(1.0d + mu * mu);
                    final double sine = mu * cosine;
                    final double app = symmetric[p][p];
                    final double aqq = symmetric[q][q];
                    // The diagonal updates use the standard tangent form, which is valid because
                    // entry (p,q) becomes exactly 0.
                    symmetric[p][p] = app - mu * a;
                    symmetric[q][q] = aqq + mu * a;
                    symmetric[p][q] = 0.0d;
                    symmetric[q][p] = 0.0d;
                    // The loop rotates rows and columns p and q of every other row r, keeping the
                    // matrix symmetric. For every r, including p and q, it also applies the same
                    // rotation to columns p and q of the eigenvector matrix.
                    for (int r = 0; r < dd; r++) {
                        if (r != p && r != q) {
                            final double arp = symmetric[r][p];
                            final double arq = symmetric[r][q];
                            symmetric[r][p] = cosine * arp - sine * arq;
                            symmetric[p][r] = symmetric[r][p];
                            symmetric[r][q] = sine * arp + cosine * arq;
                            symmetric[q][r] = symmetric[r][q];
                        }
                        final double vrp = vectors[r][p];
                        final double vrq = vectors[r][q];
                        vectors[r][p] = cosine * vrp - sine * vrq;
                        vectors[r][q] = sine * vrp + cosine * vrq;
                    }
                }
            }
        }
        for (int r = 0; r < dd; r++) {
            values[r] = symmetric[r][r];
        }
    }
}
