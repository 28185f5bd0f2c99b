package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.Trainer;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.pca.MatrixUtils;

/** A support-vector machine: a soft-margin maximum-margin classifier trained by simplified
 * SMO, with a linear or RBF kernel and one-vs-rest for multiclass — the kernel-method representative. Probabilities
 * come from a softmax over the per-class margins (a monotone surrogate, not Platt calibration). */
public final class SvmMethods {

    public static Classifier create() {
        // Soft-margin SVM via sequential minimal optimization (simplified SMO). Features are standardized in so one
        // kernel scale fits all; multiclass is one-vs-rest.
        Trainer T = (ds, p, prog) -> fit(ds,
                ClassifierSupport.getString(p, "kernel", "RBF"),
                ClassifierSupport.getDouble(p, "c", 1.0),
                ClassifierSupport.getDouble(p, "gamma", 0.0),
                ClassifierSupport.getInt(p, "seed", 42), prog);

        return Classifier.builder("svm", "Support Vector Machine (SVM)", ClassifierFamily.KERNEL)
                .describe("Soft-margin SVM trained by sequential minimal optimization (simplified SMO); RBF or linear kernel, "
                        + "one-vs-rest for multiclass. Probabilities are a softmax over the margins — a monotone "
                        + "surrogate, not Platt calibration.")
                .setUsage("Clear but possibly non-linear class boundaries and moderate sample counts; the RBF "
                        + "kernel handles curved boundaries the linear models miss.")
                .setCitation("Two or more classes; features are standardized internally. Tune C (and gamma for "
                        + "RBF) when classes overlap.")
                .tags("Cortes & Vapnik (1995)", "Platt (1998)")
                .runFactory(SvmMethods::parameterSpecs)
                // Log₁₀ scan over C (its default range spans five decades).
                .optimizer(ds -> ClassifierSupport.logScanParameter(parameterSpecs(ds),
                        "c", "Regularization C",
                        "The soft-margin cost, one fit per power of ten: the scanned value is log\u2081\u2080 C, "
                                + "so \u22121 means C = 0.1. Larger C means a tighter fit."))
                .trainer(T)
                .build();
    }

    /** Tunable SVM settings. */
    private static List<ParamSpec> parameterSpecs(Dataset ds) {
        return List.of(
                ParamSpec.enumParam("kernel", "Kernel", "RBF bends the boundary around the classes; Linear keeps it a hyperplane",
                        "RBF", List.of("RBF", "Linear")),
                ParamSpec.doubleParam("c", "Regularization C", "Soft-margin cost: small C tolerates misclassified points (wide margin), large C fits the training data tightly", 1.0, 0.01, 1000.0, 0.1),
                ParamSpec.doubleParam("gamma", "RBF gamma", "Kernel width; 0 = automatic (1/features)", 0.0, 0.0, 100.0, 0.1),
                ParamSpec.intParam("seed", "Random seed", "Seed for the SMO second-index fallback, for reproducible models", 42, 0, 999999, 1));
    }

    /**
     * Fits a one-vs-rest soft-margin SVM (simplified SMO per machine) on standardized features with the chosen kernel.
     *
     * @param kernelName {@code "Linear"} (case-insensitive) for the linear kernel, anything else for the RBF kernel
     * @param c          soft-margin regularization (larger = narrower margin, fewer violations)
     * @param gammaIn    RBF width; {@code 0} = {@code 1/features}
     * @param seed       seed for SMO's second-index fallback (deterministic)
     * @param progress   optional cancel/progress callback
     */
    static SvmModel fit(Dataset train, String kernelName, double c, double gammaIn, long seed, CancellableProgress progress) {
        List<String> classes = train.distinctLabels();
        int k = classes.size();
        int n = train.sampleCount();
        int d = train.featureCount();
        int[] yIdx = ClassifierSupport.classIndices(train, classes);
        // Any name other than "Linear", case-insensitive and including null, selects RBF.
        boolean rbf = !"Linear".equalsIgnoreCase(kernelName);
        // A gamma ≤ 0 means automatic 1/d; 20 features give 0.05, and zero features give 1.
        double gamma = gammaIn > 0 ? gammaIn : 1.0 / Math.max(1, d);
        // Floors C at 1e-6 so the [0, C] box is never empty.
        double C = Math.max(1e-6, c);

        double[] mean = MatrixUtils.columnMeans(train.getValues());
        double[] std = MatrixUtils.columnScales(train.getValues(), true);
        double[][] xs = new double[n][d];
        for (int i = 0; i < n; i++) {
            for (int f = 0; f < d; f++) {
                xs[i][f] = (train.getValues()[i][f] - mean[f]) / std[f];
            }
        }

        // The full n×n kernel matrix is computed once and shared by all k machines. Memory grows
        // with n², e.g. n = 5000 needs 25 million doubles, about 200 MB.
        double[][] gram = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i; j < n; j++) {
                double kv = rbf ? rbfKernel(xs[i], xs[j], gamma) : dotProduct(xs[i], xs[j]);
                gram[i][j] = kv;
                gram[j][i] = kv;
            }
        }

        double[][] alpha = new double[k][];
        double[] bias = new double[k];
        for (int c2 = 0; c2 < k; c2++) {
            // One binary machine per class: in-class (+1) vs rest (-1) — the one-vs-rest trick.
            if (progress != null) {
                // Cancellable + per-machine progress.
                progress.throwIfCancelled();
                // Reports c2 machines finished out of k, before the next machine starts.
                progress.onProgress(c2, k, "SMO machine " + (c2 + 1) + " of " + k);
            }
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                y[i] = (yIdx[i] == c2) ? 1.0 : -1.0;
            }
            // Each machine gets its own deterministic stream; seed 42 gives 42, 73, 104 for the
            // first three classes.
            SmoResult r = smo(gram, y, C, new Random(seed + 31L * c2), progress);
            alpha[c2] = r.alpha;
            bias[c2] = r.bias;
        }

        // Keep only the union of support vectors (those with a non-zero alpha in any machine).
        boolean[] isSv = new boolean[n];
        for (double[] a : alpha) {
            for (int i = 0; i < n; i++) {
                // Alphas up to 1e-8 count as zero, so such rows are not kept as support vectors.
                if (Math.abs(a[i]) > 1e-8) {
                    isSv[i] = true;
                }
            }
        }
        List<Integer> svList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (isSv[i]) {
                svList.add(i);
            }
        }
        int m = svList.size();
        double[][] supportVectors = new double[m][];
        int[] svIdx = new int[m];
        for (int i = 0; i < m; i++) {
            svIdx[i] = svList.get(i);
            // Support vectors are stored standardized; the model receives mean and std to
            // transform new samples the same way.
            supportVectors[i] = xs[svList.get(i)].clone();
        }
        double[][] coef = new double[k][m];
        for (int c2 = 0; c2 < k; c2++) {
            for (int i = 0; i < m; i++) {
                int sampleIdx = svIdx[i];
                double yi = (yIdx[sampleIdx] == c2) ? 1.0 : -1.0;
                // A row kept for another machine carries this machine's own alpha here, which may
                // be zero.
                coef[c2][i] = alpha[c2][sampleIdx] * yi;
            }
        }
        return new SvmModel(classes, mean, std, supportVectors, svIdx, coef, bias, rbf, gamma);
    }

    /**
     * Simplified SMO (Platt): repeatedly picks a KKT-violating alpha_i, pairs it with a second index, and analytically
     * optimizes the pair within the [0, C] box, until no pair changes across several passes. Returns the alphas + bias.
     */
    private static SmoResult smo(double[][] kernel, double[] y, double C, Random rng,
                                 de.daltatec.chemlab.engine.CancellableProgress progress) {
        int n = y.length;
        double[] alpha = new double[n];
        double b = 0.0;
        int passes = 0;
        // Stops after 10 consecutive outer passes with no change, or after 500 outer passes in
        // total.
        int maxPasses = 10;
        int totalIters = 0;
        int maxTotal = 500;
        while (passes < maxPasses && totalIters < maxTotal) {
            // Cancellable per outer pass.
            if (progress != null) {
                progress.throwIfCancelled();
            }
            int changed = 0;
            for (int i = 0; i < n; i++) {
                // Errors are recomputed from the current alphas on every call, O(n) each, with no
                // error cache.
                double ei = decisionValue(kernel, y, alpha, b, i) - y[i];
                double yi = y[i];
                // KKT violation: pick this alpha only if the sample is within the margin or on the wrong side.
                if ((yi * ei < -1e-3 && alpha[i] < C) || (yi * ei > 1e-3 && alpha[i] > 0)) {
                    int j = selectSecondIndex(alpha, kernel, y, b, C, i, ei, rng);
                    // A negative index only occurs when n < 2.
                    if (j < 0) {
                        continue;
                    }
                    double ej = decisionValue(kernel, y, alpha, b, j) - y[j];
                    double alphaIOld = alpha[i];
                    double alphaJOld = alpha[j];
                    double lo;
                    double hi;
                    // Box [lo, hi] keeps both alphas inside [0, C] after the unconstrained update.
                    if (y[i] != y[j]) {
                        lo = Math.max(0.0, alphaJOld - alphaIOld);
                        hi = Math.min(C, C + alphaJOld - alphaIOld);
                    } else {
                        lo = Math.max(0.0, alphaIOld + alphaJOld - C);
                        hi = Math.min(C, alphaIOld + alphaJOld);
                    }
                    if (lo >= hi) {
                        continue;
                    }
                    // eta is minus the squared feature-space distance between i and j. Identical
                    // rows make it 0 (RBF: 2·1 − 1 − 1), and such pairs are skipped.
                    double eta = 2.0 * kernel[i][j] - kernel[i][i] - kernel[j][j];
                    if (eta >= 0) {
                        continue;
                    }
                    // Jointly optimize the pair along the constraint line (analytic, since eta < 0), then clip to [lo, hi].
                    double alphaJNew = alphaJOld - y[j] * (ei - ej) / eta;
                    alphaJNew = Math.min(hi, Math.max(lo, alphaJNew));
                    // Moves under 1e-5 count as no change, letting the no-change pass counter
                    // reach its limit.
                    if (Math.abs(alphaJNew - alphaJOld) < 1e-5) {
                        continue;
                    }
                    // Recover alphaI that keeps the equality constraint sum(alpha*y) = 0 after the alphaJ move.
                    double alphaINew = alphaIOld + y[i] * y[j] * (alphaJOld - alphaJNew);
                    alpha[i] = alphaINew;
                    alpha[j] = alphaJNew;
                    // Update bias so both moved points sit exactly on the margin (b1 for a free i, b2 for a free j).
                    double b1 = b - ei - y[i] * (alphaINew - alphaIOld) * kernel[i][i]
                            - y[j] * (alphaJNew - alphaJOld) * kernel[i][j];
                    double b2 = b - ej - y[i] * (alphaINew - alphaIOld) * kernel[i][j]
                            - y[j] * (alphaJNew - alphaJOld) * kernel[j][j];
                    if (alphaINew > 0 && alphaINew < C) {
                        b = b1;
                    } else if (alphaJNew > 0 && alphaJNew < C) {
                        b = b2;
                    } else {
                        b = 0.5 * (b1 + b2);
                    }
                    changed++;
                }
            }
            // Any changed pair resets the consecutive no-change counter.
            passes = changed == 0 ? passes + 1 : 0;
            totalIters++;
        }
        return new SmoResult(alpha, b);
    }

    private static int selectSecondIndex(double[] alpha, double[][] kernel, double[] y, double b, double C,
                                          int i, double ei, Random rng) {
        int n = alpha.length;
        int bestIdx = -1;
        double bestDelta = -1;
        for (int j = 0; j < n; j++) {
            // Only alphas strictly inside (0, C) are candidates. Among them, the largest |ei − ej|
            // is chosen as a proxy for the largest step.
            if (j == i || alpha[j] <= 1e-8 || alpha[j] >= C - 1e-8) {
                continue;
            }
            double ej = decisionValue(kernel, y, alpha, b, j) - y[j];
            double delta = Math.abs(ei - ej);
            if (delta > bestDelta) {
                bestDelta = delta;
                bestIdx = j;
            }
        }
        if (bestIdx >= 0) {
            return bestIdx;
        }
        if (n < 2) {
            return -1;
        }
        // Fallback when every alpha is at a bound: pick a random other index so progress is still possible.
        int j = rng.nextInt(n - 1);
        return j >= i ? j + 1 : j;
    }

    private static double decisionValue(double[][] kernel, double[] y, double[] alpha, double b, int row) {
        double s = b;
        double[] krow = kernel[row];
        for (int j = 0; j < alpha.length; j++) {
            // Zero alphas contribute nothing, so they are skipped.
            if (alpha[j] > 0) {
                s += alpha[j] * y[j] * krow[j];
            }
        }
        return s;
    }

    /**
     * Alphas and bias of one binary machine, as returned by smo.
     */
    private static final class SmoResult {
        final double[] alpha;
        final double bias;

        SmoResult(double[] alpha, double bias) {
            this.alpha = alpha;
            this.bias = bias;
        }
    }

    private static double rbfKernel(double[] a, double[] c, double gamma) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            double d = a[i] - c[i];
            s += d * d;
        }
        // exp(−gamma·‖a − c‖²). Identical points give 1, and gamma 0.05 at squared distance 20
        // gives e^−1 ≈ 0.368.
        return Math.exp(-gamma * s);
    }

    private static double dotProduct(double[] a, double[] c) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * c[i];
        }
        return s;
    }

}
