/*
 * Scores each class with a softmax-regression logit computed on z-standardized inputs and turns
 * the logits into probabilities via ClassifierSupport.softmax. Each weights row holds p feature
 * weights followed by the bias in column p. coefficients and intercepts express the same logits in
 * raw feature units, so coef·x + intercept equals decisionFunction(x).
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.LinearModel;

import java.util.List;

/**
 * Multinomiale logistische Regression (Softmax-Regression) auf den
 * z-standardisierten Messwerten. Modell intern:
 * {@code logits<sub>k</sub> = ẑ·w<sub>k</sub> + b<sub>k</sub>}, p(k) =
 * softmax(logits); {@link #coefficients()} liefert die korrespondierenden
 * Rohraum-Koeffizienten, {@link #decisionFunction} die linearen Logits.
 */
public final class LogisticRegressionModel implements LinearModel {

	private static final long serialVersionUID = 1L;

	private final List<String> classNames;
	private final double[] mean;
	private final double[] sd;
	/// [K][p+1]; letzte Spalte = Bias.
	private final double[][] weights;

	LogisticRegressionModel(final List<String> classNames, final double[] mean, final double[] sd,
			final double[][] weights) {
		this.classNames = List.copyOf(classNames);
		this.mean = mean;
		this.sd = sd;
		this.weights = weights;
	}

	@Override
	public List<String> classNames() {
		return classNames;
	}

	@Override
	public int featureCount() {
		return mean.length;
	}

	@Override
	public double[] decisionFunction(final double[] x) {
		final var p = mean.length;
		final var k = weights.length;
		final var logits = new double[k];
		for (var c = 0; c < k; c++) {
			final var w = weights[c];
			// Column p (index mean.length) is the bias, so every row must have p + 1 entries.
			var s = w[p];
			for (var j = 0; j < p; j++) {
				s += w[j] * (x[j] - mean[j]) / sd[j];
			}
			logits[c] = s;
		}
		return logits;
	}

	@Override
	public double[] predictProba(final double[] x) {
		return ClassifierSupport.softmax(decisionFunction(x));
	}

	@Override
	public boolean probabilistic() {
		return true;
	}

	@Override
	public double[][] coefficients() {
		final var p = mean.length;
		final var b = new double[weights.length][p];
		for (var k = 0; k < weights.length; k++) {
			for (var j = 0; j < p; j++) {
				// Dividing by sd turns a weight per standardized unit into a weight per raw unit:
				// w = 3 and sd = 0.5 give 6.
				b[k][j] = weights[k][j] / sd[j];
			}
		}
		return b;
	}

	@Override
	public double[] intercepts() {
		final var p = mean.length;
		final var b0 = new double[weights.length];
		for (var k = 0; k < weights.length; k++) {
			var s = weights[k][p];
			for (var j = 0; j < p; j++) {
				// Subtracting w·mean/sd moves the centering into the intercept: bias 1, w = 3,
				// mean = 2 and sd = 0.5 give 1 − 12 = −11. With coefficient 6, x = 2 then scores
				// 1, the bias at z = 0.
				s -= weights[k][j] * mean[j] / sd[j];
			}
			b0[k] = s;
		}
		return b0;
	}
}
