package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.ClassifierModel;

import java.util.List;

/**
 * Mehrschichten-Perzeptron (MLP, <em>Multi-Layer Perceptron</em>) für die Klassifikation:
 * Eingabe = z-standardisierte Spektren, eine oder zwei versteckte Schichten mit ReLU,
 * Ausgabeschicht = Softmax über die Klassen.
 *
 * <p>Vorhersage-Pfad: standardisieren → {@code h1 = ReLU(W1·z+b1)} → optional {@code h2 =
 * ReLU(W2·h1+b2)} → logits → Softmax.
 */
public final class MlpModel implements ClassifierModel {

	private static final long serialVersionUID = 1L;

	private final List<String> classNames;
	private final double[] mean;
	private final double[] sd;
	/// Versteckte Schicht 1: W1[h1][p], b1.
	private final double[][] w1;
	private final double[] b1;
	/// Versteckte Schicht 2 (optional): W2[h2][h1], b2; null bei nur einer Schicht.
	private final double[][] w2;
	private final double[] b2;
	/// Ausgabeschicht: W[K][letzte Schicht], b.
	private final double[][] wOut;
	private final double[] bOut;
	/// Verlust je Trainingsschritt (Diagnose/Plot).
	private final double[] lossCurve;

	MlpModel(final List<String> classNames, final double[] mean, final double[] sd,
			final double[][] w1, final double[] b1,
			final double[][] w2, final double[] b2,
			final double[][] wOut, final double[] bOut, final double[] lossCurve) {
		this.classNames = List.copyOf(classNames);
		this.mean = mean;
		this.sd = sd;
		this.w1 = w1;
		this.b1 = b1;
		this.w2 = w2;
		this.b2 = b2;
		this.wOut = wOut;
		this.bOut = bOut;
		this.lossCurve = lossCurve;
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
		final var z = new double[p];
		for (var j = 0; j < p; j++) {
			z[j] = (x[j] - mean[j]) / sd[j];
		}
		// h1 is reused: after the optional second layer it holds h2. The rows of wOut must then
		// match the width of the second layer.
		var h1 = reluLayer(w1, b1, z);
		// A null w2 means there is only one hidden layer, and b2 is then never read.
		if (w2 != null) {
			h1 = reluLayer(w2, b2, h1);
		}
		final var logits = new double[wOut.length];
		for (var k = 0; k < wOut.length; k++) {
			var s = bOut[k];
			final var w = wOut[k];
			// The bound comes from the length of the wOut row, so no row may be longer than the
			// last hidden layer.
			for (var j = 0; j < w.length; j++) {
				s += w[j] * h1[j];
			}
			logits[k] = s;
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

	/// Verlustkurve des Trainings (Kopie).
	public double[] lossCurve() {
		// A copy is returned, so callers cannot alter the stored curve.
		return lossCurve.clone();
	}

	private static double[] reluLayer(final double[][] weights, final double[] bias, final double[] input) {
		// The output width equals the number of weight rows. Row j's length decides how many input
		// values are read.
		final var out = new double[weights.length];
		for (var j = 0; j < out.length; j++) {
			var s = bias[j];
			final var w = weights[j];
			for (var i = 0; i < w.length; i++) {
				s += w[i] * input[i];
			}
			// Because NaN > 0 is false, a NaN sum becomes 0, just like any sum that is not
			// positive.
			out[j] = s > 0 ? s : 0;
		}
		return out;
	}
}
