package de.daltatec.chemlab.classify.methods;

import app.pca.MatrixUtils;
import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.Trainer;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Factory for the multi-layer perceptron {@link Classifier} — ReLU hidden
 * layers (one or two), softmax output, mini-batch SGD with momentum, He
 * initialization, seeded shuffling, and a recorded training-loss curve for
 * convergence inspection. Divergence (a non-finite epoch loss) is detected per
 * epoch: the learning rate is halved and the net is restored from the last
 * stable weights (or re-initialized), up to a retry cap.
 */
public final class MlpTrainer {

    /** Builds the MLP classifier descriptor (spec + factory + optimizer + trainer). */
    public static Classifier createClassifier() {
        // Missing parameters fall back to the same defaults that paramSpecs declares. The int seed
        // widens to the long parameter of train.
        Trainer trainer = (dataset, parameters, progress) -> train(
                dataset,
                ClassifierSupport.getInt(parameters, "hidden1", 32),
                ClassifierSupport.getInt(parameters, "hidden2", 0),
                ClassifierSupport.getInt(parameters, "epochs", 300),
                ClassifierSupport.getDouble(parameters, "learningRate", 0.01),
                ClassifierSupport.getDouble(parameters, "l2", 0.0001),
                ClassifierSupport.getInt(parameters, "batch", 16),
                ClassifierSupport.getInt(parameters, "seed", 42),
                progress);
        return Classifier.builder("mlp", "Neural Network (MLP)", ClassifierFamily.NEURAL)
                .describe("Multi-layer perceptron — ReLU hidden layer(s), softmax output, "
                        + "mini-batch SGD with momentum on the cross-entropy loss; records its "
                        + "training-loss curve for inspection.")
                .setUsage("Complex non-linear boundaries with enough samples to feed them; "
                        + "check the training-loss curve to judge convergence.")
                .setCitation("Two or more classes; features are standardized internally. "
                        + "Needs more samples than the classical baselines to shine.")
                .tags("Rumelhart, Hinton & Williams (1986)", "He et al. (2015)")
                .runFactory(MlpTrainer::paramSpecs)
                .optimizer(data -> new ParameterSweep(
                        "hidden1", "Hidden units", 4, 128, 8,
                        "Neurons in the first hidden layer.", false))
                .trainer(trainer)
                .build();
    }

    /**
     * Tunable parameters of this method with their defaults and ranges. A
     * {@code hidden2} value of 0 means a single hidden layer.
     */
    private static List<ParamSpec> paramSpecs(final Dataset dataset) {
        return List.of(
                ParamSpec.intParam("hidden1", "Hidden layer 1",
                        "Neurons in the first hidden layer", 32, 4, 256, 4),
                ParamSpec.intParam("hidden2", "Hidden layer 2",
                        "Neurons in the second hidden layer; 0 = single hidden layer",
                        0, 0, 128, 4),
                ParamSpec.intParam("epochs", "Epochs",
                        "Full passes over the training data", 300, 50, 5000, 50),
                ParamSpec.doubleParam("learningRate", "Learning rate",
                        "SGD step size (halved automatically when the loss explodes)",
                        0.01, 1e-4, 1.0, 1e-3),
                ParamSpec.doubleParam("l2", "L2 weight decay",
                        "Penalty shrinking the weights; guards against overfitting",
                        1e-4, 0.0, 1.0, 1e-4),
                ParamSpec.intParam("batch", "Batch size",
                        "Samples per SGD mini-batch", 16, 1, 256, 1),
                ParamSpec.intParam("seed", "Random seed",
                        "Seed for weight init and batch shuffling, for reproducible models",
                        42, 0, 999_999, 1));
    }

    /**
     * Trains the network with momentum SGD and records the epoch loss curve,
     * reporting progress every 25 epochs and honoring cancellation.
     *
     * @param dataset      the training data
     * @param hidden1      first hidden layer width (at least 1)
     * @param hidden2      second hidden layer width ({@code 0} for a single hidden layer)
     * @param epochs       number of passes over the data
     * @param learningRate SGD step size
     * @param l2           L2 weight-decay strength
     * @param batchSize    mini-batch size (clamped to {@code [1, samples]})
     * @param seed         seed for weight initialization and batch shuffling
     * @param progress     optional progress/cancellation; may be null
     * @return the trained model
     */
    static MlpModel train(final Dataset dataset,
                          final int hidden1,
                          final int hidden2,
                          final int epochs,
                          final double learningRate,
                          final double l2,
                          final int batchSize,
                          final long seed,
                          final CancellableProgress progress) {
        List<String> labels = dataset.distinctLabels();
        int nClasses = labels.size();
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        int[] classIdx = ClassifierSupport.classIndices(dataset, labels);
        // Widths are clamped rather than rejected. A hidden1 below 1 becomes 1, and a negative
        // hidden2 becomes 0, which selects the single-layer net.
        int h1 = Math.max(1, hidden1);
        int h2 = Math.max(0, hidden2);
        // Batch is clamped to [1, n]. With batchSize 16 and 10 samples, every epoch is one batch
        // of 10; with no samples the batch size is still 1.
        int batch = Math.max(1, Math.min(batchSize, n));

        double[] means = MatrixUtils.columnMeans(dataset.getValues());
        double[] stds = MatrixUtils.columnScales(dataset.getValues(), true);
        double[][] z = new double[n][p];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < p; j++) {
                // Each feature is standardized with the training means and scales. The same arrays
                // go into the model, so prediction applies the identical transform.
                z[i][j] = (dataset.getValues()[i][j] - means[j]) / stds[j];
            }
        }

        // One generator feeds initialization, every shuffle and any re-initialization after
        // divergence. A seed therefore reproduces the whole run, retries included, and reordering
        // those calls changes the trained model.
        Random rng = new Random(seed);
        MlpParameters params = MlpParameters.create(p, h1, h2, nClasses, rng);
        // This snapshot is taken before the first epoch, so a run that stops before any finite
        // epoch still returns the initial weights.
        MlpParameters lastStable = params.copy();
        List<Double> lossCurve = new ArrayList<>();
        // The permutation is kept between epochs; each epoch reshuffles the previous order.
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }

        double lr = learningRate;
        int badRetries = 0;
        epoch:
        for (int epoch = 0; epoch < epochs; ) {
            if (progress != null) {
                // Cancellation is checked at the start of every attempt, retries included. A
                // retried epoch that is divisible by 25 reports its progress again.
                progress.throwIfCancelled();
                if (epoch % 25 == 0) {
                    progress.onProgress(epoch, epochs, "MLP epoch " + epoch + " of " + epochs);
                }
            }
            shuffle(order, rng);
            double epochLoss = 0.0;
            for (int start = 0; start < n; start += batch) {
                int end = Math.min(n, start + batch);
                epochLoss += params.trainBatch(z, classIdx, order, start, end, lr, l2);
            }
            // This is the mean per-sample cross-entropy, without the L2 penalty. With no samples
            // it is 0/0, which is NaN, so every attempt counts as diverged.
            epochLoss /= n;
            if (!Double.isFinite(epochLoss)) {
                // Retries are counted over the whole run and never reset. The fourth non-finite
                // epoch ends training even if stable epochs came between.
                badRetries++;
                if (badRetries > 3) {
                    // No copy is needed because training stops here. If no epoch was finite, these
                    // are the weights snapshotted before the first epoch.
                    params = lastStable; // keep the last stable weights
                    break epoch;         // the curve ends before the divergence
                }
                // After three halvings, a starting rate of 0.01 is down to 0.00125.
                lr *= 0.5; // diverging -> step size halvieren mid-run
                // Before any finite epoch there are no trained weights to restore, so fresh ones
                // are drawn from the same generator. Otherwise the copy restores the last stable
                // weights with zeroed momentum buffers.
                params = lossCurve.isEmpty()
                        ? MlpParameters.create(p, h1, h2, nClasses, rng)
                        : lastStable.copy();
                continue;
            }
            lossCurve.add(epochLoss);
            // A full weight copy is made after every finite epoch; it is the restore point for the
            // next divergence.
            lastStable = params.copy();
            epoch++;
        }

        double[] loss = new double[lossCurve.size()];
        for (int i = 0; i < loss.length; i++) {
            loss[i] = lossCurve.get(i);
        }
        // The curve holds one value per completed epoch, so it is shorter than epochs when the
        // retry cap ended training.
        return new MlpModel(labels, means, stds,
                params.hiddenWeights, params.hiddenBias,
                params.hidden2Weights, params.hidden2Bias,
                params.outputWeights, params.outputBias, loss);
    }

    /** In-place Fisher–Yates shuffle of the batch-order indices. */
    private static void shuffle(final int[] order, final Random rng) {
        // Fisher–Yates: j is drawn from [0, i], so every permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int tmp = order[i];
            order[i] = order[j];
            order[j] = tmp;
        }
    }

    /** Mutable MLP weights with their momentum velocity buffers. */
    private static final class MlpParameters {

        /**
         * Rows are output units and columns are inputs. affine computes one row per unit, and
         * backpropagate sums over rows.
         */
        double[][] hiddenWeights;   // h1 x inDim
        double[] hiddenBias;
        double[][] hidden2Weights;  // h2 x h1, or null for a single hidden layer
        double[] hidden2Bias;
        double[][] outputWeights;   // classes x lastHidden
        double[] outputBias;

        double[][] hiddenWeightVelocity;
        double[] hiddenBiasVelocity;
        double[][] hidden2WeightVelocity;
        double[] hidden2BiasVelocity;
        double[][] outputWeightVelocity;
        double[] outputBiasVelocity;

        /** Draws He-initialized weights for the given layer widths. */
        static MlpParameters create(final int inDim,
                                    final int h1,
                                    final int h2,
                                    final int classes,
                                    final Random rng) {
            MlpParameters params = new MlpParameters();
            // He initialization uses a standard deviation of sqrt(2 / fan-in), e.g. 0.2 for 50
            // input features, and biases start at zero. The draw order (hidden, second hidden,
            // output) fixes which weights a seed produces.
            params.hiddenWeights = gaussianMatrix(h1, inDim, Math.sqrt(2.0 / inDim), rng);
            params.hiddenBias = new double[h1];
            if (h2 > 0) {
                params.hidden2Weights = gaussianMatrix(h2, h1, Math.sqrt(2.0 / h1), rng);
                params.hidden2Bias = new double[h2];
            }
            int lastHidden = h2 > 0 ? h2 : h1;
            params.outputWeights = gaussianMatrix(classes, lastHidden, Math.sqrt(2.0 / lastHidden), rng);
            params.outputBias = new double[classes];
            params.allocateVelocities();
            return params;
        }

        /** Deep copy of the weights (velocities reallocated zero). */
        MlpParameters copy() {
            // Velocities are not carried over, so a snapshot or restored net always starts with
            // zero momentum.
            MlpParameters copy = new MlpParameters();
            copy.hiddenWeights = cloneMatrix(hiddenWeights);
            copy.hiddenBias = hiddenBias.clone();
            copy.hidden2Weights = hidden2Weights != null ? cloneMatrix(hidden2Weights) : null;
            copy.hidden2Bias = hidden2Bias != null ? hidden2Bias.clone() : null;
            copy.outputWeights = cloneMatrix(outputWeights);
            copy.outputBias = outputBias.clone();
            copy.allocateVelocities();
            return copy;
        }

        /** Allocates zeroed momentum buffers matching the weight shapes. */
        void allocateVelocities() {
            // Reading row 0 requires at least one hidden unit, one input feature and one class.
            // The clamps in train guarantee only the first.
            hiddenWeightVelocity = new double[hiddenWeights.length][hiddenWeights[0].length];
            hiddenBiasVelocity = new double[hiddenBias.length];
            if (hidden2Weights != null) {
                hidden2WeightVelocity = new double[hidden2Weights.length][hidden2Weights[0].length];
                hidden2BiasVelocity = new double[hidden2Bias.length];
            }
            outputWeightVelocity = new double[outputWeights.length][outputWeights[0].length];
            outputBiasVelocity = new double[outputBias.length];
        }

        /**
         * Accumulates the softmax cross-entropy gradients of the slice
         * {@code [start, end)} (indices via {@code order}) and applies one
         * momentum-SGD step scaled by the batch size.
         *
         * @return the slice's summed cross-entropy loss
         */
        double trainBatch(final double[][] z,
                          final int[] classIdx,
                          final int[] order,
                          final int start,
                          final int end,
                          final double lr,
                          final double l2) {
            // Gradients are summed over the slice and divided by count in the updates, so each
            // step uses the mean gradient. The last batch of an epoch may be smaller than the
            // rest.
            int count = end - start;
            int inDim = hiddenWeights[0].length;
            int h1 = hiddenWeights.length;
            int h2 = hidden2Weights != null ? hidden2Weights.length : 0;
            int classes = outputWeights.length;

            double[][] gHiddenW = new double[h1][inDim];
            double[] gHiddenB = new double[h1];
            double[][] gHidden2W = h2 > 0 ? new double[h2][h1] : null;
            double[] gHidden2B = h2 > 0 ? new double[h2] : null;
            double[][] gOutW = new double[classes][h2 > 0 ? h2 : h1];
            double[] gOutB = new double[classes];
            double batchLoss = 0.0;

            for (int s = start; s < end; s++) {
                // Samples are read through the shuffled order, while z and classIdx stay in
                // dataset order.
                double[] x = z[order[s]];
                int c = classIdx[order[s]];

                // forward pass with cached pre-activations for the backward pass
                double[] a1 = affine(hiddenWeights, hiddenBias, x);
                double[] h1Act = relu(a1);
                double[] a2 = null;
                double[] h2Act = null;
                double[] lastAct = h1Act;
                if (h2 > 0) {
                    a2 = affine(hidden2Weights, hidden2Bias, h1Act);
                    h2Act = relu(a2);
                    lastAct = h2Act;
                }
                double[] probs = ClassifierSupport.softmax(affine(outputWeights, outputBias, lastAct));
                // The probability is clamped at 1e-300, so an underflowed class probability adds a
                // loss of about 690.8 instead of infinity.
                batchLoss -= Math.log(Math.max(probs[c], 1e-300));

                // softmax + cross-entropy gradient w.r.t. the logits
                double[] dOut = probs.clone();
                // For softmax with cross-entropy, the logit gradient is probs minus the one-hot
                // target. For example, probs [0.7, 0.2, 0.1] with c = 0 give [-0.3, 0.2, 0.1].
                dOut[c] -= 1.0;
                for (int k = 0; k < classes; k++) {
                    double g = dOut[k];
                    for (int j = 0; j < lastAct.length; j++) {
                        gOutW[k][j] += g * lastAct[j];
                    }
                    gOutB[k] += g;
                }

                // backpropagate through the output layer
                double[] d = backpropagate(outputWeights, dOut, lastAct.length);
                // Weights change only after the loop, so every sample in the batch is
                // backpropagated through the same pre-step weights.
                if (h2 > 0) {
                    // The gate uses the cached pre-activation, so a unit at exactly 0 passes no
                    // gradient.
                    double[] dA2 = reluGradient(d, a2);
                    for (int k = 0; k < h2; k++) {
                        double g = dA2[k];
                        for (int j = 0; j < h1; j++) {
                            gHidden2W[k][j] += g * h1Act[j];
                        }
                        gHidden2B[k] += g;
                    }
                    d = backpropagate(hidden2Weights, dA2, h1);
                }
                double[] dA1 = reluGradient(d, a1);
                for (int k = 0; k < h1; k++) {
                    double g = dA1[k];
                    for (int j = 0; j < inDim; j++) {
                        gHiddenW[k][j] += g * x[j];
                    }
                    gHiddenB[k] += g;
                }
            }

            // momentum-SGD step; L2 applied to weights, not biases
            updateMatrix(hiddenWeights, hiddenWeightVelocity, gHiddenW, count, lr, l2);
            updateVector(hiddenBias, hiddenBiasVelocity, gHiddenB, count, lr);
            if (h2 > 0) {
                updateMatrix(hidden2Weights, hidden2WeightVelocity, gHidden2W, count, lr, l2);
                updateVector(hidden2Bias, hidden2BiasVelocity, gHidden2B, count, lr);
            }
            updateMatrix(outputWeights, outputWeightVelocity, gOutW, count, lr, l2);
            updateVector(outputBias, outputBiasVelocity, gOutB, count, lr);
            return batchLoss;
        }

        /** Momentum update for one weight matrix (L2 term in the gradient). */
        private static void updateMatrix(final double[][] weights,
                                         final double[][] velocity,
                                         final double[][] gradient,
                                         final int count,
                                         final double lr,
                                         final double l2) {
            // Each step adds 0.9 of the previous velocity, so under a constant gradient the step
            // grows to about ten times the plain lr step.
            double momentum = 0.9;
            for (int i = 0; i < weights.length; i++) {
                for (int j = 0; j < weights[i].length; j++) {
                    // The L2 term is added to the mean gradient without dividing by count, so
                    // decay strength does not depend on batch size.
                    double grad = gradient[i][j] / count + l2 * weights[i][j];
                    velocity[i][j] = momentum * velocity[i][j] - lr * grad;
                    weights[i][j] += velocity[i][j];
                }
            }
        }

        /** Momentum update for one bias vector (no L2). */
        private static void updateVector(final double[] bias,
                                         final double[] velocity,
                                         final double[] gradient,
                                         final int count,
                                         final double lr) {
            double momentum = 0.9;
            for (int i = 0; i < bias.length; i++) {
                velocity[i] = momentum * velocity[i] - lr * gradient[i] / count;
                bias[i] += velocity[i];
            }
        }

        /** Computes {@code weights · x + bias} per output row. */
        private static double[] affine(final double[][] weights,
                                       final double[] bias,
                                       final double[] x) {
            double[] out = new double[weights.length];
            for (int k = 0; k < out.length; k++) {
                double sum = bias[k];
                double[] row = weights[k];
                for (int j = 0; j < row.length; j++) {
                    sum += row[j] * x[j];
                }
                out[k] = sum;
            }
            return out;
        }

        /** Propagates a gradient back through one layer: {@code weightsᵀ · d}. */
        private static double[] backpropagate(final double[][] weights,
                                              final double[] d,
                                              final int width) {
            double[] out = new double[width];
            // The result is the gradient with respect to the layer's input activations, with width
            // equal to that input size.
            for (int k = 0; k < weights.length; k++) {
                double g = d[k];
                for (int j = 0; j < width; j++) {
                    out[j] += weights[k][j] * g;
                }
            }
            return out;
        }

        /** ReLU applied element-wise to the pre-activations. */
        private static double[] relu(final double[] a) {
            double[] out = new double[a.length];
            for (int i = 0; i < a.length; i++) {
                out[i] = a[i] > 0.0 ? a[i] : 0.0;
            }
            return out;
        }

        /** Gradient gating through ReLU: passes {@code grad} where the pre-activation was positive. */
        private static double[] reluGradient(final double[] grad, final double[] pre) {
            double[] out = new double[grad.length];
            for (int i = 0; i < grad.length; i++) {
                out[i] = pre[i] > 0.0 ? grad[i] : 0.0;
            }
            return out;
        }

        /** Gaussian-initialized weight matrix with standard deviation {@code std}. */
        private static double[][] gaussianMatrix(final int rows,
                                                 final int cols,
                                                 final double std,
                                                 final Random rng) {
            double[][] matrix = new double[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    matrix[i][j] = rng.nextGaussian() * std;
                }
            }
            return matrix;
        }

        /** Row-wise deep copy of a matrix. */
        private static double[][] cloneMatrix(final double[][] source) {
            double[][] copy = new double[source.length][];
            for (int i = 0; i < source.length; i++) {
                copy[i] = source[i].clone();
            }
            return copy;
        }
    }

}
