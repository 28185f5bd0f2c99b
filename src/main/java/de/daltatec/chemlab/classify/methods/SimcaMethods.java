package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.Trainer;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.engine.PcaEngine;
import de.daltatec.chemlab.engine.PlsDiagnostics;

import java.util.ArrayList;
import java.util.List;

import app.pca.StatDistributions;

/**
 * SIMCA class modelling (Wold 1976; Bylesjö et al. 2006) as a {@link Classifier}: one PCA sub-model
 * per class, each with its own Hotelling-T²/SPE envelopes. That gives it a NATIVE applicability domain —
 * it can reject a sample that fits no class model, where every other classifier must force a label.
 */
public final class SimcaMethods {

    public static Classifier create() {
        Trainer T = (ds, p, prog) -> fit(ds,
                ClassifierSupport.getInt(p, "components", 2),
                parseConfidence(ClassifierSupport.getString(p, "confidence", "95%")));

        return Classifier.builder("simca", "SIMCA class modelling (Wold 1976)", ClassifierFamily.CHEMOMETRIC)
                .describe("Soft Independent Modelling of Class Analogy — one PCA model per class, scored by combined "
                        + "T²/Q distance. The one classifier with a NATIVE applicability domain: it can reject a "
                        + "sample from every class as out-of-domain instead of forcing a label.")
                .setUsage("Authentication / one-class-per-analyte problems, and any task where flagging unknown "
                        + "or adulterated samples matters as much as labelling them.")
                .setCitation("Enough samples per class to fit its PCA sub-model; choose components no larger "
                        + "than the smallest class allows.")
                .tags("Wold (1976)", "Bylesjö et al. (2006)")
                .runFactory(SimcaMethods::parameterSpecs)
                .optimizer(ds -> new ParameterSweep("components", "Components per class",
                        1, Math.max(1, Math.min(10, Math.min(minClassSize(ds) - 1, ds.featureCount()))), 1,
                        "Latent variables in each class's PCA model.", true))
                .trainer(T)
                .build();
    }

    /** Size of the smallest class (the sample count when there are no labels, 1 for no dataset). */
    private static int minClassSize(Dataset ds) {
        // With no dataset this returns 1, and with no labels the whole sample count.
        if (ds == null || ds.getLabels() == null) {
            return ds == null ? 1 : ds.sampleCount();
        }
        int min = Integer.MAX_VALUE;
        for (String cls : ds.distinctLabels()) {
            int size = 0;
            for (String l : ds.getLabels()) {
                if (cls.equals(l)) {
                    size++;
                }
            }
            min = Math.min(min, size);
        }
        // No distinct labels leaves min untouched, so this falls back to the sample count.
        return min == Integer.MAX_VALUE ? ds.sampleCount() : min;
    }

    private static List<ParamSpec> parameterSpecs(Dataset ds) {
        // Without a dataset or labels the cap stays at 10.
        int maxComp = 10;
        if (ds != null && ds.getLabels() != null) {
            int minClass = Integer.MAX_VALUE;
            for (String cls : ds.distinctLabels()) {
                int size = 0;
                for (String l : ds.getLabels()) {
                    if (cls.equals(l)) {
                        size++;
                    }
                }
                minClass = Math.min(minClass, size);
            }
            if (minClass != Integer.MAX_VALUE) {
                // Same cap as the optimizer bound in create(); the two must agree or the sweep and
                // the spinner ranges diverge.
                maxComp = Math.max(1, Math.min(10, Math.min(minClass - 1, ds.featureCount())));
            }
        }
        // The default min(2, maxComp) never exceeds the cap, so a one-component cap defaults to 1.
        return List.of(
                ParamSpec.intParam("components", "PCA components per class",
                        "Latent variables in each class's PCA model "
                                + "(capped at what the smallest class supports).",
                        Math.min(2, maxComp), 1, maxComp, 1),
                ParamSpec.enumParam("confidence", "Confidence level",
                        "Control-limit percentile for the T²/Q envelopes.",
                        "95%", List.of("90%", "95%", "99%")));
    }

    private static double parseConfidence(String s) {
        // "99%" becomes 0.99. Null, unparseable text, or anything outside (0, 1) such as "100%"
        // falls back to 0.95.
        String t = s == null ? "95" : s.replace("%", "").trim();
        try {
            double c = Double.parseDouble(t) / 100.0;
            return (c <= 0.0 || c >= 1.0) ? 0.95 : c;
        } catch (NumberFormatException e) {
            return 0.95;
        }
    }

    /**
     * Fits one PCA model per class. The T² limit uses the proper Hotelling F-distribution
     * (f_crit via inverse F-CDF); if a class has too few samples for that, it falls back to a
     * χ² approximation. The SPE limit comes from the diagnostics on the class's own rows.
     */
    static SimcaModel fit(Dataset train, int requestedComp, double confidence) {
        List<String> classes = train.distinctLabels();
        int k = classes.size();
        int d = train.featureCount();
        String[] labels = train.getLabels();
        // Per-class sub-models cannot be built without labels.
        if (labels == null) {
            throw new IllegalArgumentException("SIMCA needs class labels.");
        }

        double[][] cMeans = new double[k][];
        double[][] cScales = new double[k][];
        double[][][] cWeights = new double[k][][];
        double[][] cResidual = new double[k][];
        double[] t2Limits = new double[k];
        double[] speLimits = new double[k];

        for (int c = 0; c < k; c++) {
            String cls = classes.get(c);
            List<Integer> rows = new ArrayList<>();
            // Rows are collected in dataset order, so each sub-dataset keeps the original row
            // order.
            for (int i = 0; i < labels.length; i++) {
                if (cls.equals(labels[i])) {
                    rows.add(i);
                }
            }
            int[] idx = new int[rows.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = rows.get(i);
            }
            Dataset sub = train.subsetRows(idx);
            // Mean-centred PCA sub-model for this class.
            Projector pca = PcaEngine.fitPca(sub, Scaling.MEAN_CENTER, Math.max(1, requestedComp));
            // The arrays below are sized by the component count the projector reports, not by
            // requestedComp.
            int comp = pca.componentCount();
            // Cloned so the model holds its own arrays, independent of the projector's.
            cMeans[c] = pca.means.clone();
            cScales[c] = pca.scales.clone();
            // Takes the first d rows (features) and the first comp columns (components) of the
            // loadings.
            cWeights[c] = copyMatrix(pca.weights, d, comp);
            cResidual[c] = new double[comp];
            System.arraycopy(pca.eigenvalues, 0, cResidual[c], 0, comp);

            // T² limit: Hotelling critical value from the F-distribution.
            t2Limits[c] = hotellingLimit(comp, idx.length, confidence);

            // SPE limit: use the diagnostics pipeline on the class's own calibration rows.
            double lim = PlsDiagnostics.diagnose(pca, sub.getValues(), comp, confidence).speLimit;
            // A non-positive or non-finite SPE limit is replaced by 1e-8, so the stored limit is
            // always a small positive number.
            speLimits[c] = (lim > 0.0 && Double.isFinite(lim)) ? lim : 1e-8;
        }
        return new SimcaModel(classes, d, cMeans, cScales, cWeights, cResidual, t2Limits, speLimits);
    }

    /**
     * Requires source to have at least rows rows, each at least cols long.
     */
    private static double[][] copyMatrix(double[][] source, int rows, int cols) {
        double[][] out = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(source[i], 0, out[i], 0, cols);
        }
        return out;
    }

    private static double hotellingLimit(int comp, int n, double confidence) {
        // f_crit = [comp*(n²-1)] / [n*(n-comp)] * F_{alpha,comp,n-comp}
        // where alpha = 1-confidence. For confidence=0.95, alpha=0.05.
        // When n-comp is very small the F-quantile can be extremely large;
        // fall back to a chi-square approximation in that regime.
        if (n <= comp + 1) {
            // This branch covers n − comp ≤ 1, e.g. comp = 2 with n = 3, where the F denominator
            // would have at most 1 degree of freedom.
            return StatDistributions.chiSquareQuantile(confidence, comp);
        }
        // For comp = 2 and n = 10 this is 2·99 / (10·8) = 2.475, multiplied by F(0.95; 2, 8).
        double coef = (double) comp * ((double) n * n - 1.0) / ((double) n * (n - comp));
        return coef * fQuantile(confidence, comp, n - comp);
    }

    private static double fQuantile(double prob, int d1, int d2) {
        // Inverse F-CDF via bisection on the F upper-tail p-value.
        // F_{1-alpha, d1, d2} = the value xi with fTestPValue(xi, d1, d2) ≈ alpha.
        double alpha = 1.0 - prob;
        // Bisection bracket is [0, 1e6]. 200 halvings shrink it far below double resolution, so a
        // quantile above 1e6 comes back close to 1e6.
        double lo = 0, hi = 1e6, mid = 1;
        for (int iter = 0; iter < 200; iter++) {
            mid = 0.5 * (lo + hi);
            double p = StatDistributions.fTestPValue(mid, d1, d2);
            if (Math.abs(p - alpha) < 1e-10) {
                break;
            }
            // The upper-tail p falls as x grows, so p > alpha means mid is still below the
            // quantile.
            if (p > alpha) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // Returns the last midpoint, whether the 1e-10 tolerance was met or the iterations ran
        // out.
        return mid;
    }

}
