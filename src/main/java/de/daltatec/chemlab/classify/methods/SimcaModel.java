package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.LatentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * SIMCA (Soft Independent Modeling of Class Analogy).
 *
 * Pro Klasse ein eigenes PCA-Modell. Distanz pro Klasse =
 * sqrt((T²/T²-Limit)² + (Q/Q-Limit)²); Scores = Distanzen zu allen Klassen,
 * Entscheidung = negierte Distanz, Wahrscheinlichkeiten = Softmax darüber.
 * Novelty = kleinste Distanz, Limit 1.0.
 */
public final class SimcaModel implements LatentModel {

	private static final long serialVersionUID = 1L;

	private final List<String> classNames;
	private final int featureCount;
	/// Pro Klasse Zentrum je Merkmal.
	private final double[][] center;
	/// Pro Klasse Skalierung je Merkmal.
	private final double[][] scale;
	/// Pro Klasse Hauptkomponenten-Loadings <b>P</b><sub>k</sub> (p × Komponenten).
	private final double[][][] loadings;
	/// Pro Klasse Eigenwerte (Score-Varianzen) je Komponente — Kehrwert für Hotelling's T².
	private final double[][] eigen;
	/// Pro Klasse Hotelling's-T²-Limit.
	private final double[] t2Limit;
	/// Pro Klasse Q-Residual-Limit.
	private final double[] qLimit;

	SimcaModel(final List<String> classNames, final int featureCount, final double[][] center,
			final double[][] scale, final double[][][] loadings, final double[][] eigen,
			final double[] t2Limit, final double[] qLimit) {
		this.classNames = List.copyOf(classNames);
		this.featureCount = featureCount;
		this.center = center;
		this.scale = scale;
		this.loadings = loadings;
		this.eigen = eigen;
		this.t2Limit = t2Limit;
		this.qLimit = qLimit;
	}

	@Override
	public List<String> classNames() {
		return classNames;
	}

	@Override
	public int featureCount() {
		return featureCount;
	}

	/** SIMCA-Distanz eines (unverarbeiteten) Spektrums <i>x</i> zur Klasse <i>k</i>. */
	private double distance(final double[] x, final int k) {
		final var p = featureCount;
		final var loadingMatrix = loadings[k];
		// The component count comes from eigen[k], so loadings[k] needs at least that many
		// columns.
		final var count = eigen[k].length;
		// z-standardisieren.
		final var z = new double[p];
		for (var j = 0; j < p; j++) {
			// Each class standardizes with its own center and scale, so the same x yields a
			// different z for every class.
			z[j] = (x[j] - center[k][j]) / scale[k][j];
		}
		// Scores t = zᵀ P (count Komponenten).
		final var t = new double[count];
		for (var a = 0; a < count; a++) {
			var s = 0.0;
			for (var j = 0; j < p; j++) {
				s += z[j] * loadingMatrix[j][a];
			}
			t[a] = s;
		}
		// Hotelling's T² = Σ_a t_a² / λ_a.
		var t2 = 0.0;
		for (var a = 0; a < count; a++) {
			// The eigenvalue is floored at 1e-12, so a zero-variance component gives a very large
			// T² instead of a division by zero.
			t2 += t[a] * t[a] / Math.max(eigen[k][a], 1e-12);
		}
		// Squared Reconstruction Residual Q = ||z − P·t||².
		var residual = 0.0;
		for (var j = 0; j < p; j++) {
			var rec = 0.0;
			for (var a = 0; a < count; a++) {
				rec += t[a] * loadingMatrix[j][a];
			}
			final var e = z[j] - rec;
			residual += e * e;
		}
		// Auf die Klassenlimits normierte, euklidisch kombinierte Distanz.
		final var t2Norm = t2 / Math.max(t2Limit[k], 1e-12);
		final var qNorm = residual / Math.max(qLimit[k], 1e-12);
		// Since both ratios are at least 0, the distance exceeds 1 whenever either ratio alone
		// exceeds 1.
		return Math.sqrt(t2Norm * t2Norm + qNorm * qNorm);
	}

	@Override
	public double[][] scores(final double[][] x) {
		final var k = classNames.size();
		final var out = new double[x.length][k];
		for (var i = 0; i < x.length; i++) {
			for (var c = 0; c < k; c++) {
				// Each cell recomputes the full projection; nothing is shared between classes.
				out[i][c] = distance(x[i], c);
			}
		}
		return out;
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
	public List<String> scoreLabels() {
		final var labels = new ArrayList<String>();
		for (final var c : classNames) {
			labels.add("Distance to " + c + " (d)");
		}
		return labels;
	}

	@Override
	public double[] decisionFunction(final double[] x) {
		// Negierte Distanz: die nächste Klasse erhält den höchsten Score.
		final var scores = new double[classNames.size()];
		for (var c = 0; c < scores.length; c++) {
			scores[c] = -distance(x, c);
		}
		return scores;
	}

	@Override
	public double[] predictProba(final double[] x) {
		// Softmax über die negierten Distanzen.
		return ClassifierSupport.softmax(decisionFunction(x));
	}

	@Override
	public double noveltyScore(final double[] x) {
		// With no classes, this stays +infinity and is therefore above the limit of 1.0.
		var zugewiesen = Double.POSITIVE_INFINITY;
		for (var c = 0; c < classNames.size(); c++) {
			zugewiesen = Math.min(zugewiesen, distance(x, c));
		}
		return zugewiesen;
	}

	@Override
	public double noveltyLimit() {
		// Distanzen sind auf die Klassenlimits normiert.
		return 1.0;
	}
}
