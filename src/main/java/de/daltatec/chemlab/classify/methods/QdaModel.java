/*
 * Classifies with one quadratic discriminant per class. The raw vector is z-standardized, then
 * each class's squared Mahalanobis distance under that class's own inverse covariance is combined
 * with the stored log-determinant and log-prior. decisionFunction returns these discriminants and
 * predictProba their softmax. noveltyScore reuses the same distance and keeps the smallest over
 * all classes, reported alongside noveltyLimit. mu, sinv, logdet and logPrior share the class
 * index k.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.ClassifierModel;

import java.util.List;

/**
 * Quadratic Discriminant Analysis mit <b>individueller</b> inverser Kovarianz
 * pro Klasse auf z-standardisierten Merkmalen. Entscheidung:
 * <i>δ<sub>k</sub>(x) = −½ln|Σ<sub>k</sub>| − ½(x−μ<sub>k</sub>)'Σ<sub>k</sub>⁻¹(x−μ<sub>k</sub>) + ln π<sub>k</sub></i>.
 * Scores = <i>δ<sub>k</sub></i>, Wahrscheinlichkeiten = Softmax, Novelty = min.
 * Mahalanobis-<i>D²</i> zum nächsten Schwerpunkt (mit klasseneigenem Σ<sub>k</sub>).
 *
 * @see LdaModel
 */
public final class QdaModel implements ClassifierModel {

	private static final long serialVersionUID = 1L;

	private final List<String> classNames;
	private final double[] mean;
	private final double[] sd;
	/**
	 * Class centroids on the standardized scale, one row per class; mu.length fixes how many
	 * discriminants are computed.
	 */
	private final double[][] mu;
	/// Pro Klasse die inverse Kovarianz Σ<sub>k</sub>⁻¹.
	private final double[][][] sinv;
	/// ln|Σ<sub>k</sub>| (log-Determinante).
	private final double[] logdet;
	/// ln π<sub>k</sub> (Prior).
	private final double[] logPrior;
	private final double noveltyLimit;

	QdaModel(final List<String> classNames, final double[] mean, final double[] sd,
			final double[][] mu, final double[][][] sinv, final double[] logdet,
			final double[] logPrior, final double noveltyLimit) {
		this.classNames = List.copyOf(classNames);
		this.mean = mean;
		this.sd = sd;
		this.mu = mu;
		this.sinv = sinv;
		this.logdet = logdet;
		this.logPrior = logPrior;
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
			z[j] = (x[j] - mean[j]) / sd[j];
		}
		return z;
	}

	/// (x−μ)'Σ<sub>k</sub>⁻¹(x−μ).
	private double mahalanobis(final double[] z, final int k) {
		// Returns diffᵀ·Σₖ⁻¹·diff; with an identity inverse and diff = (1, 2) the result is 5.
		final var p = z.length;
		final var m = mu[k];
		final var s = sinv[k];
		final var diff = new double[p];
		for (var j = 0; j < p; j++) {
			diff[j] = z[j] - m[j];
		}
		var q = 0.0;
		for (var j = 0; j < p; j++) {
			var t = 0.0;
			final var row = s[j];
			for (var l = 0; l < p; l++) {
				t += row[l] * diff[l];
			}
			q += diff[j] * t;
		}
		return q;
	}

	@Override
	public double[] decisionFunction(final double[] x) {
		final var z = standardize(x);
		final var delta = new double[mu.length];
		for (var k = 0; k < delta.length; k++) {
			// Example: logdet = 2, distance = 4 and logPrior = −0.69 give −1 − 2 − 0.69 = −3.69; a
			// larger value means a better-fitting class.
			delta[k] = -0.5 * logdet[k] - 0.5 * mahalanobis(z, k) + logPrior[k];
		}
		return delta;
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
		// Starting at +∞ lets any class distance replace it; with no classes +∞ is returned.
		var min = Double.POSITIVE_INFINITY;
		for (var k = 0; k < mu.length; k++) {
			min = Math.min(min, mahalanobis(z, k));
		}
		return min;
	}

	@Override
	public double noveltyLimit() {
		return noveltyLimit;
	}
}
