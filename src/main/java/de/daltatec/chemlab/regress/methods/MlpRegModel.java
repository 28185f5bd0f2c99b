package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.regress.RegressorModel;

/**
 * MLP regressor with a linear output.
 *
 * <p>Inputs are z-standardised; hidden layers use ReLU; the linear output
 * is un-standardised at the end ({@code y = yMean + yStd * f}).</p>
 */
public final class MlpRegModel implements RegressorModel {

    /** Serial UID for serialization. */
    private static final long serialVersionUID = 1L;

    /** Neural network weight matrices. */
    private final double[][][] w;

    /** Neural network bias vectors. */
    private final double[][] b;

    /** Feature mean values. */
    private final double[] xMean;

    /** Feature standard deviation values. */
    private final double[] xStd;

    /** Mean of the training target values. */
    private final double yMean;

    /** Standard deviation of the training target values. */
    private final double yStd;

    /** Training loss curve. */
    private final double[] lossCurve;

    /**
     * Creates an MlpRegModel.
     *
     * @param w neural network weight matrices
     * @param b neural network bias vectors
     * @param xMean feature mean values
     * @param xStd feature standard deviation values
     * @param yMean mean of the training target values
     * @param yStd standard deviation of the training target values
     * @param lossCurve training loss curve
     */
    MlpRegModel(double[][][] w, double[][] b,
            double[] xMean, double[] xStd,
            double yMean, double yStd, double[] lossCurve) {
        // The weight and bias arrays are stored by reference, not copied.
        this.w = w;
        this.b = b;
        this.xMean = xMean;
        this.xStd = xStd;
        this.yMean = yMean;
        this.yStd = yStd;
        this.lossCurve = lossCurve;
    }

    /**
     * @see RegressorModel#featureCount()
     */
    @Override
    public int featureCount() {
        return xMean.length;
    }

    /**
     * Forward pass: ReLU hidden layers, linear scalar output, un-standardised.
     *
     * @see RegressorModel#predict(double[])
     */
    @Override
    public double predict(double[] features) {
        double[] activation = new double[xMean.length];
        for (int i = 0; i < activation.length; i++) {
            // Inputs are standardised with the training feature mean and deviation before the
            // first layer.
            activation[i] = (features[i] - xMean[i]) / xStd[i];
        }
        int layers = w.length;
        for (int i = 0; i < layers; i++) {
            // w[i][j] holds the weights of unit j in layer i. Its length must equal the width of
            // the previous layer's activation.
            double[] next = new double[w[i].length];
            for (int j = 0; j < w[i].length; j++) {
                double sum = b[i][j];
                double[] row = w[i][j];
                for (int k = 0; k < row.length; k++) {
                    sum += row[k] * activation[k];
                }
                next[j] = sum;
            }
            // ReLU is applied to every layer except the last, so the output can be negative.
            if (i < layers - 1) {
                for (int j = 0; j < next.length; j++) {
                    next[j] = Math.max(0.0, next[j]);
                }
            }
            activation = next;
        }
        // Only the first output unit is read. It is mapped back to the target scale. Example: f =
        // 0.5, yStd 2 and yMean 10 give 11.
        return activation[0] * yStd + yMean;
    }

    /**
     * Training loss curve recorded during fitting.
     *
     * @return a copy of the loss curve
     */
    public double[] lossCurve() {
        // A copy is returned so callers cannot change the recorded curve.
        return lossCurve.clone();
    }
}
