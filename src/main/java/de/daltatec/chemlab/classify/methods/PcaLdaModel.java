/*
 * Classifies by first projecting a raw vector onto principal components and then handing the
 * component scores to an LdaModel. scores(double[]) centers and scales x and multiplies it by the
 * loading matrix. Every prediction and novelty method passes that score vector to the wrapped
 * model, which standardizes it again with its own statistics. The latent-model accessors expose
 * the same projection: scores for batches, copies of the loadings, and one label per component.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.LatentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * PCA→LDA: die Merkmale werden zentriert und skaliert, auf die
 * Hauptkomponenten-Loadings projiziert, und die Scores dienen als Merkmale für
 * ein gewöhnliches LDA-Modell. Scores = PCA-Scores, Loadings =
 * Hauptkomponenten-Loadings; Entscheidung, Wahrscheinlichkeiten und Novelty
 * liefert das LDA-Modell auf den Scores.
 *
 * @see LdaModel
 */
public final class PcaLdaModel implements LatentModel {

	private static final long serialVersionUID = 1L;

	private final List<String> classNames;
	private final double[] center;
	private final double[] scale;
	/// [p][nPC] Hauptkomponenten-Loadings P.
	private final double[][] loadings;
	/// LDA auf den Scores T.
	private final LdaModel lda;

	PcaLdaModel(final List<String> classNames, final double[] center, final double[] scale,
			final double[][] loadings, final LdaModel lda) {
		this.classNames = List.copyOf(classNames);
		this.center = center;
		this.scale = scale;
		this.loadings = loadings;
		this.lda = lda;
	}

	@Override
	public List<String> classNames() {
		return classNames;
	}

	@Override
	public int featureCount() {
		return center.length;
	}

	private double[] scores(final double[] x) {
		final var p = center.length;
		// The component count is read from the first loadings row, so loadings must have at least
		// one row, and every row needs that many columns.
		final var nPc = loadings[0].length;
		final var z = new double[p];
		for (var j = 0; j < p; j++) {
			z[j] = (x[j] - center[j]) / scale[j];
		}
		final var score = new double[nPc];
		for (var a = 0; a < nPc; a++) {
			var s = 0.0;
			for (var j = 0; j < p; j++) {
				// Score a is the dot product of z with column a of the [p][nPC] loadings.
				s += z[j] * loadings[j][a];
			}
			score[a] = s;
		}
		return score;
	}

	@Override
	public double[][] scores(final double[][] x) {
		final var out = new double[x.length][];
		for (var i = 0; i < x.length; i++) {
			out[i] = scores(x[i]);
		}
		return out;
	}

	@Override
	public double[] vip() {
		// No VIP values are defined for this model, so callers get null.
		return null;
	}

	@Override
	public double[][] loadings() {
		final var out = new double[loadings.length][];
		for (var j = 0; j < loadings.length; j++) {
			out[j] = loadings[j].clone();
		}
		return out;
	}

	@Override
	public java.util.List<String> scoreLabels() {
		final var labels = new ArrayList<String>();
		for (var a = 0; a < loadings[0].length; a++) {
			// Labels number components from 1; the first is "PC1 (t[1])".
			labels.add("PC" + (a + 1) + " (t[" + (a + 1) + "])");
		}
		return labels;
	}

	@Override
	public double[] decisionFunction(final double[] x) {
		return lda.decisionFunction(scores(x));
	}

	@Override
	public double[] predictProba(final double[] x) {
		return lda.predictProba(scores(x));
	}

	@Override
	public boolean probabilistic() {
		return true;
	}

	@Override
	public double noveltyScore(final double[] x) {
		return lda.noveltyScore(scores(x));
	}

	@Override
	public double noveltyLimit() {
		return lda.noveltyLimit();
	}
}
