/*
 * Fits a one-output neural network regressor to a dataset by full-batch gradient descent with
 * momentum and returns the trained weights with the scaling needed to use them. Inputs and target
 * are standardized first, then each epoch runs a forward and backward pass over every sample, sums
 * the gradients, and applies one averaged momentum step. Before each step it keeps a snapshot of
 * the weights whose loss was finite. If an epoch's loss becomes NaN or infinite, the snapshot is
 * restored, momentum is cleared and the learning rate is halved.
 */
package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.regress.RegressionTargets;

import java.util.Arrays;
import java.util.Random;

import app.pca.MatrixUtils;

/**
 * Single-output multi-layer perceptron regressor (ReLU hidden layers, linear
 * output, mean-squared-error loss) trained with full-batch gradient descent
 * plus momentum.
 */
public final class MlpTrainer {

    /**
     * Trains a regressor with the given hidden layer sizes.
     * {@code hidden2 <= 0} yields a single-hidden-layer network.
     */
    public static MlpRegModel train(Dataset dataset, int hidden1, int hidden2, double learningRate,
            int epochs, double weightDecay, long seed, CancellableProgress progress) {
        // A null progress is replaced so the loop can call isCancelled and onProgress without null
        // checks.
        CancellableProgress activeProgress = progress == null ? CancellableProgress.NONE : progress;
        double[][] raw = dataset.getValues();
        double[] targets = RegressionTargets.targetValues(dataset);
        int sampleCount = raw.length;
        int featureCount = raw[0].length;

        // Standardize inputs and the target.
        double[] inputMeans = VectorMath.columnMeans(raw);
        // Training uses the same means and scales that go into the returned model, so predictions
        // must standardize new inputs in the same way.
        double[] inputScales = MatrixUtils.columnScales(raw, true);
        double[][] features = new double[sampleCount][featureCount];
        for (int i = 0; i < sampleCount; i++) {
            for (int j = 0; j < featureCount; j++) {
                features[i][j] = (raw[i][j] - inputMeans[j]) / inputScales[j];
            }
        }
        double targetMean = VectorMath.mean(targets);
        // Flooring the variance at 1e-12 keeps targetScale at least 1e-6, so a constant target
        // does not cause a division by zero.
        double targetScale = Math.sqrt(Math.max(1e-12, VectorMath.variance(targets, true)));
        double[] scaledTargets = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            scaledTargets[i] = (targets[i] - targetMean) / targetScale;
        }

        // For example, 5 features with hidden1 = 8 and hidden2 = 0 gives {5, 8, 1}, which means
        // two weight layers.
        int[] layerSizes = hidden2 > 0
                ? new int[]{featureCount, hidden1, hidden2, 1}
                : new int[]{featureCount, hidden1, 1};
        int layerCount = layerSizes.length - 1;

        Random random = new Random(seed);
        double[][][] weights = new double[layerCount][][];
        double[][] biases = new double[layerCount][];
        double[][][] velocityWeights = new double[layerCount][][];
        double[][] velocityBiases = new double[layerCount][];
        // Snapshot of the last weights that gave a finite loss. Biases start at zero, so
        // goodBiases starts equal to them.
        double[][][] goodWeights = new double[layerCount][][];
        double[][] goodBiases = new double[layerCount][];
        for (int layer = 0; layer < layerCount; layer++) {
            int inSize = layerSizes[layer];
            int outSize = layerSizes[layer + 1];
            weights[layer] = new double[outSize][inSize];
            biases[layer] = new double[outSize];
            velocityWeights[layer] = new double[outSize][inSize];
            velocityBiases[layer] = new double[outSize];
            // For example, inSize = 8 gives a standard deviation of 0.5 for that layer's initial
            // weights.
            double scale = Math.sqrt(2.0 / inSize); // He initialisation for ReLU
            for (int o = 0; o < outSize; o++) {
                for (int i = 0; i < inSize; i++) {
                    weights[layer][o][i] = random.nextGaussian() * scale;
                }
            }
            goodWeights[layer] = new double[outSize][inSize];
            goodBiases[layer] = new double[outSize];
            for (int o = 0; o < outSize; o++) {
                System.arraycopy(weights[layer][o], 0, goodWeights[layer][o], 0, inSize);
            }
        }

        double currentLearningRate = learningRate;
        double momentum = 0.9;
        // The array has at least one slot, so epochs <= 0 still returns a history of length 1.
        double[] lossHistory = new double[Math.max(1, epochs)];
        double lastFiniteLoss = Double.POSITIVE_INFINITY;

        for (int epoch = 0; epoch < epochs; epoch++) {
            // Cancelling between epochs returns the weights from the last completed update.
            if (activeProgress.isCancelled()) {
                break;
            }
            // Gradients are rebuilt each epoch and summed over all samples, then divided by
            // sampleCount later.
            double[][][] gradWeights = new double[layerCount][][];
            double[][] gradBiases = new double[layerCount][];
            for (int layer = 0; layer < layerCount; layer++) {
                gradWeights[layer] = new double[weights[layer].length][layerSizes[layer]];
                gradBiases[layer] = new double[weights[layer].length];
            }

            double sumSquaredError = 0.0;
            for (int sample = 0; sample < sampleCount; sample++) {
                // Forward pass, keeping pre-activations for backpropagation.
                double[][] activations = new double[layerCount + 1][];
                double[][] preActivations = new double[layerCount][];
                // The standardized row is shared rather than copied. The forward pass only reads
                // it.
                activations[0] = features[sample];
                for (int layer = 0; layer < layerCount; layer++) {
                    double[] z = new double[weights[layer].length];
                    double[] input = activations[layer];
                    for (int o = 0; o < z.length; o++) {
                        double sum = biases[layer][o];
                        double[] wRow = weights[layer][o];
                        for (int i = 0; i < wRow.length; i++) {
                            sum += wRow[i] * input[i];
                        }
                        z[o] = sum;
                    }
                    preActivations[layer] = z;
                    double[] a = new double[z.length];
                    if (layer < layerCount - 1) {
                        for (int o = 0; o < z.length; o++) {
                            a[o] = Math.max(0.0, z[o]); // ReLU on hidden layers
                        }
                    } else {
                        // The output layer uses z as its activation, with no nonlinearity.
                        a = z; // linear output
                    }
                    activations[layer + 1] = a;
                }

                double prediction = activations[layerCount][0];
                double error = prediction - scaledTargets[sample];
                sumSquaredError += error * error;

                // Backward pass: dL/dz for the single output unit of MSE.
                double[] deltaOutput = new double[]{error};
                double[] delta = deltaOutput;
                for (int layer = layerCount - 1; layer >= 0; layer--) {
                    double[] input = activations[layer];
                    for (int o = 0; o < weights[layer].length; o++) {
                        double d = delta[o];
                        gradBiases[layer][o] += d;
                        double[] gwRow = gradWeights[layer][o];
                        for (int i = 0; i < input.length; i++) {
                            gwRow[i] += d * input[i];
                        }
                    }
                    // Deltas are passed back only to hidden layers. The input layer needs none.
                    if (layer > 0) {
                        double[] previousDelta = new double[layerSizes[layer]];
                        for (int i = 0; i < layerSizes[layer]; i++) {
                            double sum = 0.0;
                            for (int o = 0; o < weights[layer].length; o++) {
                                sum += weights[layer][o][i] * delta[o];
                            }
                            // ReLU derivative of the previous hidden layer's pre-activation.
                            previousDelta[i] = preActivations[layer - 1][i] > 0 ? sum : 0.0;
                        }
                        delta = previousDelta;
                    }
                }
            }

            double meanLoss = sumSquaredError / sampleCount;
            lossHistory[epoch] = meanLoss;
            // This branch handles a NaN or infinite loss from overflowing weights or activations.
            if (!Double.isFinite(meanLoss)) {
                // Diverged: halve the learning rate and keep training from the
                // last weights that gave a finite loss; stop once the rate becomes negligible.
                currentLearningRate *= 0.5;
                // The gradients from the diverged pass are thrown away. Training restarts from the
                // snapshot, with zero velocity so the old momentum cannot push it off again.
                for (int layer = 0; layer < layerCount; layer++) {
                    for (int o = 0; o < weights[layer].length; o++) {
                        System.arraycopy(goodWeights[layer][o], 0, weights[layer][o], 0,
                                layerSizes[layer]);
                        Arrays.fill(velocityWeights[layer][o], 0.0);
                    }
                    System.arraycopy(goodBiases[layer], 0, biases[layer], 0, biases[layer].length);
                    Arrays.fill(velocityBiases[layer], 0.0);
                }
                // The history records the last finite loss instead. This is still +Infinity if the
                // very first epoch diverges.
                lossHistory[epoch] = lastFiniteLoss;
                // For example, starting from 0.01, twenty halvings reach about 9.5e-9, and
                // training stops.
                if (currentLearningRate < 1e-8) {
                    break;
                }
                continue;
            }
            lastFiniteLoss = meanLoss;

            // Dividing by the sample count turns the summed gradients into mean gradients.
            double batchScale = 1.0 / sampleCount;
            for (int layer = 0; layer < layerCount; layer++) {
                for (int o = 0; o < weights[layer].length; o++) {
                    // The snapshot is taken before the update because these are the weights that
                    // just produced the finite loss.
                    System.arraycopy(weights[layer][o], 0, goodWeights[layer][o], 0,
                            layerSizes[layer]);
                    goodBiases[layer][o] = biases[layer][o];
                    for (int i = 0; i < layerSizes[layer]; i++) {
                        double gradient = gradWeights[layer][o][i] * batchScale
                                + weightDecay * weights[layer][o][i];
                        // Velocity keeps 90% of the previous step and then moves against the
                        // current gradient.
                        velocityWeights[layer][o][i] =
                                momentum * velocityWeights[layer][o][i] - currentLearningRate * gradient;
                        weights[layer][o][i] += velocityWeights[layer][o][i];
                    }
                    double gradientBias = gradBiases[layer][o] * batchScale;
                    velocityBiases[layer][o] =
                            momentum * velocityBiases[layer][o] - currentLearningRate * gradientBias;
                    biases[layer][o] += velocityBiases[layer][o];
                }
            }
            // Progress is reported only after epochs that actually updated the weights.
            activeProgress.onProgress(epoch + 1, epochs, null);
        }

        // If the loop ended on divergence, these are the restored snapshot weights.
        return new MlpRegModel(weights, biases, inputMeans, inputScales,
                targetMean, targetScale, lossHistory);
    }
}
