package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.Trainer;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.List;
import java.util.Random;

import app.pca.MatrixUtils;

/** SGD-trained logistic regression (softmax + L2): the same softmax model as the batch logistic regression,
 *  fitted by mini-batch stochastic gradient descent. */
public final class SgdLogisticMethods {

    public static Classifier create() {
        // The classic SGD (stochastic gradient descent) logistic regression. Features are standardized inside the
        // fit so the gradient steps are comparable across features.
        Trainer T = (ds, p, prog) -> fit(ds,
                ClassifierSupport.getDouble(p, "alpha", 0.0001),
                ClassifierSupport.getInt(p, "epochs", 100),
                ClassifierSupport.getDouble(p, "learningRate", 0.01),
                ClassifierSupport.getInt(p, "batch", 8),
                ClassifierSupport.getInt(p, "seed", 42), prog);

        return Classifier.builder("sgd", "SGD (Logistic)", ClassifierFamily.LINEAR)
                .describe("Softmax logistic regression trained by mini-batch stochastic gradient descent with L2 regularization "
                        + "— a linear, probabilistic model.")
                .setUsage("The fast, large-data variant of logistic regression: when the sample count makes the "
                        + "full-batch solver slow, SGD streams through mini-batches. For small tables prefer the "
                        + "plain Logistic Regression.")
                .setCitation("Two or more classes; features are standardized internally. Tune the learning "
                        + "rate / epochs if it under- or over-shoots.")
                .tags("Bottou (2010)", "Hastie, Tibshirani & Friedman (2009), ch. 4.4")
                .runFactory(SgdLogisticMethods::parameterSpecs)
                // Log₁₀ scan over α (its default range spans six decades).
                .optimizer(ds -> ClassifierSupport.logScanParameter(parameterSpecs(ds),
                        "alpha", "L2 penalty (α)",
                        "The weight-decay strength, one fit per power of ten: the scanned value is log\u2081\u2080 "
                                + "α, so \u22124 means α = 0.0001."))
                .trainer(T)
                .build();
    }

    /** Tunable SGD-logistic settings. */
    private static List<ParamSpec> parameterSpecs(Dataset ds) {
        return List.of(
                ParamSpec.doubleParam("alpha", "L2 penalty (α)",
                        "Weight-decay strength applied to every coefficient except the intercept.",
                        1.0e-4, 1.0e-6, 1.0, 1.0e-4),
                ParamSpec.intParam("epochs", "Epochs",
                        "Number of full passes over the training data.", 100, 10, 2000, 10),
                ParamSpec.doubleParam("learningRate", "Learning rate",
                        "Step size for each mini-batch gradient update.", 0.01, 0.0001, 1.0, 0.001),
                ParamSpec.intParam("batch", "Batch size",
                        "Samples per gradient step (1 = pure SGD).", 8, 1, 128, 1),
                ParamSpec.intParam("seed", "Random seed",
                        "Seed for the per-epoch shuffle; fix it for reproducible fits.", 42, 0, 999999, 1));
    }

    /**
     * Fits softmax logistic regression by mini-batch stochastic gradient descent (cross-entropy gradient plus an
     * L2 penalty of weight {@code alpha} on every coefficient except the intercept).
     *
     * @param alpha        L2 penalty on the coefficients
     * @param epochs       passes over the (shuffled) training data
     * @param learningRate gradient step size
     * @param batchSize    samples per mini-batch
     * @param seed         seed for the per-epoch shuffle (deterministic)
     * @param progress     optional cancel callback checked once per epoch
     */
    static LogisticRegressionModel fit(Dataset train, double alpha, int epochs,
                                       double learningRate, int batchSize, long seed, CancellableProgress progress) {
        // The order of this list fixes the class index of each coefficient row and each target,
        // and the model receives the same list.
        List<String> classes = train.distinctLabels();
        int k = classes.size();
        int n = train.sampleCount();
        int d = train.featureCount();
        int[] targets = ClassifierSupport.classIndices(train, classes);

        // Train-set column means and scales are handed to the model as well, so predictions can
        // apply the same standardization as the fit.
        double[] mean = MatrixUtils.columnMeans(train.getValues());
        double[] scale = MatrixUtils.columnScales(train.getValues(), true);
        double[][] xs = new double[n][d];
        for (int i = 0; i < n; i++) {
            for (int f = 0; f < d; f++) {
                xs[i][f] = (train.getValues()[i][f] - mean[f]) / scale[f];
            }
        }

        // One row per class, with d weights plus the intercept in the last column. All rows start
        // at zero, so every first-batch sample scores 1/k for each class.
        double[][] coef = new double[k][d + 1];
        Random rng = new Random(seed);
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Clamps the batch size to [1, n]. With n = 5 and batchSize = 8 each epoch is one 5-sample
        // step, and batchSize 0 becomes 1.
        int batch = Math.max(1, Math.min(batchSize, n));
        // Zero or negative epochs still run one pass.
        int passes = Math.max(1, epochs);

        for (int epoch = 0; epoch < passes; epoch++) {
            // Cancellation is checked only between epochs, so a cancel request waits for the
            // current pass to finish.
            if (progress != null) {
                progress.throwIfCancelled();
            }
            // The rng is seeded once and advances across epochs. Each epoch gets a different
            // order, but the whole sequence is fixed by the seed.
            shuffle(order, rng);
            for (int start = 0; start < n; start += batch) {
                int end = Math.min(start + batch, n);
                double[][] gradient = new double[k][d + 1];
                for (int b = start; b < end; b++) {
                    int s = order[b];
                    double[] prob = score(xs[s], coef, d);
                    for (int c = 0; c < k; c++) {
                        // Softmax cross-entropy gradient with respect to a class logit is p −
                        // onehot. With k = 3 and zero coefficients, the true class gets −2/3 and
                        // the others +1/3.
                        double error = prob[c] - (targets[s] == c ? 1.0 : 0.0);
                        for (int f = 0; f < d; f++) {
                            gradient[c][f] += error * xs[s][f];
                        }
                        gradient[c][d] += error; // intercept gradient (unregularized)
                    }
                }
                // The last batch can be shorter. With n = 10 and batch = 8 the batches are 8 and
                // 2, and dividing by count keeps each step a mean gradient.
                int count = end - start;
                for (int c = 0; c < k; c++) {
                    for (int f = 0; f < d; f++) {
                        // The L2 term is added after averaging, so its strength does not depend on
                        // batch size. The intercept column is updated separately below, without
                        // it.
                        double g = gradient[c][f] / count + alpha * coef[c][f];
                        coef[c][f] -= learningRate * g;
                    }
                    coef[c][d] -= learningRate * (gradient[c][d] / count);
                }
            }
        }
        return new LogisticRegressionModel(classes, mean, scale, coef);
    }

    /** In-place Fisher-Yates shuffle using the given {@link Random}. */
    private static void shuffle(int[] array, Random rng) {
        for (int i = array.length - 1; i > 0; i--) {
            // The bound i + 1 lets an element stay in place, which a uniform permutation requires.
            int j = rng.nextInt(i + 1);
            int tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /** Softmax class probabilities for one standardized sample; the intercept sits at index {@code d}. */
    private static double[] score(double[] x, double[][] coef, int d) {
        double[] s = new double[coef.length];
        for (int c = 0; c < coef.length; c++) {
            // Starts from the intercept at index d, matching the coefficient layout used in fit.
            double v = coef[c][d];
            for (int f = 0; f < d; f++) {
                v += coef[c][f] * x[f];
            }
            s[c] = v;
        }
        return ClassifierSupport.softmax(s);
    }
}
