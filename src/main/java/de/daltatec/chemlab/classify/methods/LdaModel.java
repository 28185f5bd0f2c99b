/*
 * Classifies a raw feature vector by z-standardizing it with the stored mean and sd and then
 * scoring each class with a linear function of the result. decisionFunction, predictProba and
 * noveltyScore all standardize first. coefficients and intercepts instead fold the standardization
 * into raw-space weights, so coef·x + intercept gives the same score. Novelty is the smallest
 * squared Mahalanobis distance to a class centroid under the shared inverse covariance, and
 * noveltyLimit is reported alongside it.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.LinearModel;

import java.util.List;

/**
 * Linear Discriminant Analysis mit <b>geteilter</b> inverser Kovarianz auf den
 * z-standardisierten Merkmalen. Entscheidung
 * <i>δ<sub>k</sub>(z) = a<sub>k</sub>·z + b<sub>k</sub></i>; Scores = <i>δ<sub>k</sub></i>,
 * Wahrscheinlichkeiten = Softmax der <i>δ<sub>k</sub></i>. Novelty = Mahalanobis-D²
 * zum nächsten Schwerpunkt (geteiltes Σ).
 *
 * @see QdaModel
 */
public final class LdaModel implements LinearModel {

	private static final long serialVersionUID = 1L;

	private final List<String> classNames;
	private final double[] mean;
	private final double[] sd;
	/// Klassenschwerpunkte (auf standardisierten Daten).
	private final double[][] mu;
	/// Geteilte inverse Kovarianz Σ⁻¹ (p×p).
	private final double[][] sinv;
	/// Diskriminanzgewichte je Klasse (auf standardisierten Daten) und zugehörige Achsenabschnitte.
	private final double[][] a;
	private final double[] b;
	private final double noveltyLimit;

	LdaModel(final List<String> classNames, final double[] mean, final double[] sd,
			final double[][] mu, final double[][] sinv,
			final double[][] a, final double[] b, final double noveltyLimit) {
		// List.copyOf yields an unmodifiable copy, so classNames() can hand it out directly; a
		// null name throws NullPointerException.
		this.classNames = List.copyOf(classNames);
		this.mean = mean;
		this.sd = sd;
		this.mu = mu;
		this.sinv = sinv;
		this.a = a;
		this.b = b;
		this.noveltyLimit = noveltyLimit;
	}

	@Override
	public List<String> classNames() {
		return classNames;
	}

	@Override
	public int featureCount() {
		return mean.length;
	}

	private double[] standardize(final double[] x) {
		final var z = new double[mean.length];
		for (var j = 0; j < z.length; j++) {
			// Example: x = 12, mean = 10 and sd = 2 give z = 1. An sd of zero yields an infinite
			// or NaN value.
			z[j] = (x[j] - mean[j]) / sd[j];
		}
		return z;
	}

	@Override
	public double[] decisionFunction(final double[] x) {
		final var z = standardize(x);
		final var scores = new double[a.length];
		for (var k = 0; k < scores.length; k++) {
			// Each score starts at the intercept: b = 0.5, a = (2, −1) and z = (1, 3) give 0.5 + 2
			// − 3 = −0.5.
			var s = b[k];
			for (var j = 0; j < z.length; j++) {
				s += a[k][j] * z[j];
			}
			scores[k] = s;
		}
		return scores;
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
	public double noveltyScore(final double[] x) {
		final var z = standardize(x);
		final var p = z.length;
		// With no centroids the loop never runs and +∞ is returned.
		var min = Double.POSITIVE_INFINITY;
		for (final var m : mu) {
			final var resid = new double[p];
			for (var j = 0; j < p; j++) {
				resid[j] = z[j] - m[j];
			}
			var q = 0.0;
			for (var j = 0; j < p; j++) {
				var t = 0.0;
				for (var l = 0; l < p; l++) {
					// q = residᵀ·Σ⁻¹·resid is accumulated row by row; with Σ⁻¹ = identity and
					// resid = (1, 2), q = 5.
					t += sinv[j][l] * resid[l];
				}
				q += resid[j] * t;
			}
			min = Math.min(min, q);
		}
		return min;
	}

	@Override
	public double noveltyLimit() {
		return noveltyLimit;
	}

	@Override
	public double[][] coefficients() {
		final var p = mean.length;
		final var coef = new double[a.length][p];
		for (var k = 0; k < a.length; k++) {
			for (var j = 0; j < p; j++) {
				coef[k][j] = a[k][j] / sd[j];
			}
		}
		return coef;
	}

	@Override
	public double[] intercepts() {
		final var p = mean.length;
		final var b0 = new double[a.length];
		for (var k = 0; k < a.length; k++) {
			var s = b[k];
			for (var j = 0; j < p; j++) {
				// This moves the centering into the intercept: b = 0.5, a = 2, mean = 10 and sd =
				// 4 give coefficient 0.5 and intercept −4.5, so x = 10 scores 0.5, the same as z =
				// 0.
				s -= a[k][j] * mean[j] / sd[j];
			}
			b0[k] = s;
		}
		return b0;
	}
}
