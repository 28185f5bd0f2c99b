package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.LinearModel;

import java.util.List;

/**
 * Lineares Ridge-Modell für die Klassifikation: Koeffizienten im
 * standardisierten Raum plus mittlere Zielwerte; score<sub>k</sub> =
 * ȳ<sub>k</sub> + Σ<sub>j</sub> w<sub>jk</sub>·z<sub>j</sub>. Wahrscheinlichkeiten =
 * Softmax der Scores. {@link #coefficients()} und {@link #intercepts()} liefern die
 * Rohraum-Form.
 */
public final class RidgeModel implements LinearModel {

	private static final long serialVersionUID = 1L;

	private final List<String> classNames;
	private final double[] mean;
	private final double[] sd;
	/// [p][K] — Koeffizienten im standardisierten Raum (p × K).
	private final double[][] w;
	/// Mittlere Zielwerte je Klasse (ȳ<sub>k</sub>).
	private final double[] yBar;

	RidgeModel(final List<String> classNames, final double[] mean, final double[] sd,
			final double[][] w, final double[] yBar) {
		this.classNames = List.copyOf(classNames);
		this.mean = mean;
		this.sd = sd;
		this.w = w;
		this.yBar = yBar;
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
		// The class count is taken from yBar, not from classNames, and each row of w needs that
		// many entries.
		final var k = yBar.length;
		final var scores = new double[k];
		for (var c = 0; c < k; c++) {
			// Every score starts at the mean target of its class.
			scores[c] = yBar[c];
		}
		// The loop runs over features on the outside so that each row w[j] is read once per
		// feature.
		for (var j = 0; j < p; j++) {
			final var z = (x[j] - mean[j]) / sd[j];
			final var row = w[j];
			for (var c = 0; c < k; c++) {
				scores[c] += row[c] * z;
			}
		}
		return scores;
	}

	@Override
	public double[] predictProba(final double[] x) {
		return ClassifierSupport.softmax(decisionFunction(x));
	}

	@Override
	public double[][] coefficients() {
		// w[feature][class] → LinearModel-Form [K][p]:
		// coefficients[k][j] = w[j][k] / sd[j]; intercept[k] = ȳ_k − Σ_j coef·mean[j].
		final var p = mean.length;
		final var k = yBar.length;
		final var b = new double[k][p];
		for (var c = 0; c < k; c++) {
			for (var j = 0; j < p; j++) {
				b[c][j] = w[j][c] / sd[j];
			}
		}
		return b;
	}

	@Override
	public double[] intercepts() {
		final var p = mean.length;
		final var k = yBar.length;
		final var b0 = new double[k];
		for (var c = 0; c < k; c++) {
			var s = yBar[c];
			for (var j = 0; j < p; j++) {
				// For example, w = 3, mean = 2 and sd = 1.5 subtract 4 from ȳ.
				s -= w[j][c] * mean[j] / sd[j];
			}
			b0[c] = s;
		}
		return b0;
	}
}
