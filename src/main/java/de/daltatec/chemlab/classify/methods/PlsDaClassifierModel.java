/*
 * Wraps a PlsModel as a classifier. Decision values are the PLS predictions for a single row,
 * probabilities are their softmax, and novelty is Hotelling's T² of the projected PLS scores, with
 * a chi-square quantile as its limit. Each single sample is wrapped in a one-row matrix before the
 * batch methods of PlsModel are called.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.LatentModel;
import de.daltatec.chemlab.core.PlsModel;

import java.util.Arrays;
import java.util.List;

import app.pca.StatDistributions;

/**
 * PLS-DA: reine Delegation an den bestehenden {@link PlsModel}. Wahrscheinlichkeiten
 * = Softmax der PLS-Vorhersagen; Novelty über die varianznormierte Summe der
 * quadrierten PLS-Scores (T²), Limit = χ²-Quantil (0,95).
 *
 * @see PlsModel
 */
public final class PlsDaClassifierModel implements LatentModel {

	private static final long serialVersionUID = 1L;

	private final PlsModel model;

	public PlsDaClassifierModel(final PlsModel model) {
		this.model = model;
	}

	public PlsModel plsModel() {
		return model;
	}

	@Override
	public List<String> classNames() {
		return model.classNames;
	}

	@Override
	public int featureCount() {
		return model.featureCount();
	}

	@Override
	public double[] decisionFunction(final double[] x) {
		return model.predict(new double[][] { x })[0];
	}

	@Override
	public double[] predictProba(final double[] x) {
		return softmax(decisionFunction(x));
	}

	@Override
	public double[][] scores(final double[][] x) {
		return model.projectScores(x);
	}

	@Override
	public double[] vip() {
		return null;
	}

	@Override
	public double[][] loadings() {
		return null;
	}

	@Override
	public double noveltyScore(final double[] x) {
		final var s = model.projectScores(new double[][] { x })[0];
		var t2 = 0.0;
		for (var c = 0; c < s.length; c++) {
			final var var = model.scoreVar[c];
			// Each squared score is divided by its variance; a variance of zero or less divides by
			// 1 instead.
			t2 += s[c] * s[c] / (var > 0 ? var : 1.0);
		}
		return t2;
	}

	@Override
	public double noveltyLimit() {
		// This is the 0.95 quantile with at least one degree of freedom, even if nPredictive is
		// zero.
		return StatDistributions.chiSquareQuantile(0.95, Math.max(1, model.nPredictive));
	}

	private static double[] softmax(final double[] scores) {
		var max = Double.NEGATIVE_INFINITY;
		for (final var s : scores) {
			if (s > max) {
				max = s;
			}
		}
		var sum = 0.0;
		final var out = new double[scores.length];
		for (var k = 0; k < scores.length; k++) {
			// Subtracting the maximum keeps exp from overflowing: scores (1000, 999) become (1,
			// e⁻¹) before normalizing.
			out[k] = Math.exp(scores[k] - max);
			sum += out[k];
		}
		// A NaN or +∞ score makes the sum non-finite, and then every class gets equal probability.
		if (sum <= 0 || !Double.isFinite(sum)) {
			Arrays.fill(out, 1.0 / scores.length);
		} else {
			for (var k = 0; k < scores.length; k++) {
				out[k] /= sum;
			}
		}
		return out;
	}
}
