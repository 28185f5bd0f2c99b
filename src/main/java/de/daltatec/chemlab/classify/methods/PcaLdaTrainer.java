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

import java.util.List;

/**
 * Factory for the PCA-LDA {@link Classifier} — compression of the feature
 * matrix onto the leading unit-variance principal components, followed by
 * Linear Discriminant Analysis on those scores. The single optimizable
 * hyperparameter is the component count.
 */
public final class PcaLdaTrainer {

    /** Builds the PCA-LDA classifier descriptor (spec + factory + optimizer + trainer). */
    public static Classifier createClassifier() {
        Trainer trainer = (dataset, parameters, progress) -> fit(
                dataset,
                ClassifierSupport.getInt(parameters, "components", 10));
        // The optimizer sweeps from 2 up to the same cap that paramSpecs computes for the given
        // dataset.
        return Classifier.builder("pcalda", "PCA-LDA", ClassifierFamily.CHEMOMETRIC)
                .describe("Principal-component compression followed by Linear Discriminant "
                        + "Analysis on the scores — the classic pipeline for wide spectral data.")
                .setUsage("Wide (m ≫ n) tables where LDA alone is unstable: PCA removes the "
                        + "collinearity first, then LDA classifies in the reduced space.")
                .setCitation("Two or more classes. Pick enough components to keep the "
                        + "class-separating variance without chasing noise.")
                .tags("Barker & Rayens (2003)", "Ståhle & Wold (1987)")
                .runFactory(PcaLdaTrainer::paramSpecs)
                .optimizer(dataset -> new ParameterSweep("components", "PCA components",
                        2, Math.max(2, Math.min(30, Math.min(dataset.sampleCount() - 2, dataset.featureCount()))), 1,
                        "Principal components retained before LDA.", true))
                .trainer(trainer)
                .build();
    }

    /**
     * Exposes the component-count range of the current {@code dataset} as a
     * parameter. The upper bound is capped at 30, at two less than the sample
     * count and at the feature count, and is at least 2 (without a dataset,
     * 30 samples and 10 features are assumed); the default is the smaller of
     * 10 and this cap.
     */
    private static List<ParamSpec> paramSpecs(final Dataset dataset) {
        // For example, 20 samples and 500 features give min(30, 18, 500) = 18. With 3 samples the
        // cap falls to 1 and is raised to 2.
        int max = Math.max(2, Math.min(30, Math.min((dataset != null ? dataset.sampleCount() : 30) - 2,
                dataset != null ? dataset.featureCount() : 10)));
        return List.of(ParamSpec.intParam("components", "PCA components",
                "Principal components retained before LDA (capped at what the data supports).",
                Math.min(10, max), 2, max, 1));
    }

    /** Estimates unit-variance principal components of the training data, then runs LDA on the scores. */
    static PcaLdaModel fit(final Dataset dataset, final int components) {
        List<String> labels = dataset.distinctLabels();
        // Counts below 1 become 1, although the parameter's minimum is 2.
        int max = Math.max(1, components);
        Projector projector = PcaEngine.fitPca(dataset, Scaling.UNIT_VARIANCE, max);
        // The projector may return fewer components than requested, so every array below is sized
        // by k, not by the request.
        int k = projector.componentCount();
        double[][] scores = projector.scores;
        String[] scoreNames = new String[k];
        for (int i = 0; i < k; i++) {
            scoreNames[i] = "PC" + (i + 1);
        }
        // The score table reuses the original sample names and labels in the same row order, so
        // row i of scores must be sample i.
        LdaModel lda = LdaFactory.fit(
                new Dataset(scores, scoreNames, dataset.getSampleNames(), dataset.getLabels()),
                0.0);

        // One row is kept per original feature, holding only the first k columns of its weights.
        double[][] scoreWeights = new double[projector.means.length][k];
        for (int j = 0; j < projector.means.length; j++) {
            System.arraycopy(projector.weights[j], 0, scoreWeights[j], 0, k);
        }
        // Means and scales are cloned so the model does not share these arrays with the projector.
        return new PcaLdaModel(labels, projector.means.clone(), projector.scales.clone(),
                scoreWeights, lda);
    }

}
