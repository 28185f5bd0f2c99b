/*
 * Registers a soft-voting ensemble. Its trainer builds the base list from the enable switches,
 * trains each base on the full dataset with that base's default options, and wraps the results in
 * VotingModel. VotingModel predicts by adding the bases' probability vectors index by index and
 * dividing by the total, so every base carries equal weight. decisionFunction returns those same
 * probabilities. Progress counts the bases already trained, and cancellation is checked before
 * each one.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.ClassifierModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Soft-voting ensemble: several diverse base classifiers are trained with
 * their default settings and their class probabilities are averaged. Errors
 * of individual models cancel out when the models are sufficiently
 * different — the classic result of Kittler et al. (1998).
 */
public final class VotingEnsembleClassifier {

    public static Classifier create() {
        return Classifier.builder("voting", "Voting Ensemble",
                        ClassifierFamily.META_ENSEMBLE)
                .describe("Soft voting: several diverse base classifiers are "
                        + "trained with their default settings and their "
                        + "class probabilities are averaged — errors of "
                        + "individual models cancel out.")
                .setUsage("When single models disagree; averaging diverse, "
                        + "similarly strong models is a quick and robust "
                        + "accuracy boost.")
                .setCitation("At least two enabled base models; bases use "
                        + "their own defaults.")
                .tags("Kittler et al. (1998)")
                .runFactory(data -> BaseClassifierCatalog.baseParameters())
                .trainer((data, options, progress) -> {
                    // Throws here, before any base is trained, if fewer than two bases are
                    // enabled.
                    List<Classifier> bases = BaseClassifierCatalog
                            .baseClassifiers(options);
                    List<ClassifierModel> trained = new ArrayList<>();
                    for (Classifier base : bases) {
                        if (progress != null) {
                            progress.throwIfCancelled();
                            // trained.size() is read before the new model is added, so progress
                            // runs 0 … bases−1 out of bases.size().
                            progress.onProgress(trained.size(), bases.size(),
                                    "Training base model " + base.getName());
                        }
                        trained.add(base.getTrainer().train(data,
                                BaseClassifierCatalog.defaultOptions(base, data),
                                progress));
                    }
                    // The class order comes from the dataset; averaging by index assumes every
                    // base returns probabilities in this same order.
                    return new VotingModel(data.distinctLabels(),
                            data.featureCount(), trained);
                })
                .build();
    }

    /** Fixed-weight soft-voting model. */
    static final class VotingModel implements ClassifierModel {

        private static final long serialVersionUID = 1L;

        private final List<String> classNames;
        private final int featureCount;
        private final List<ClassifierModel> bases;

        VotingModel(List<String> classNames, int featureCount,
                    List<ClassifierModel> bases) {
            this.classNames = List.copyOf(classNames);
            this.featureCount = featureCount;
            this.bases = List.copyOf(bases);
        }

        @Override
        public List<String> classNames() {
            return classNames;
        }

        @Override
        public int featureCount() {
            return featureCount;
        }

        @Override
        public double[] decisionFunction(double[] features) {
            // The decision scores are the averaged probabilities, so they lie in [0, 1] rather
            // than being margins.
            return predictProba(features);
        }

        @Override
        public double[] predictProba(double[] features) {
            // Each base must return at least classNames.size() entries. Example with two bases
            // [0.6, 0.4] and [0.2, 0.8]: the sums are [0.8, 1.2], the total is 2, and the result
            // is [0.4, 0.6].
            double[] sum = new double[classNames.size()];
            for (ClassifierModel base : bases) {
                double[] proba = base.predictProba(features);
                for (int c = 0; c < sum.length; c++) sum[c] += proba[c];
            }
            double total = 0;
            for (double v : sum) total += v;
            // A total that is zero, negative, NaN or infinite falls back to a uniform vector, for
            // example 1/3 each for three classes; otherwise dividing by the total always yields a
            // distribution, even if a base's vector does not sum to 1.
            if (total <= 0 || !Double.isFinite(total)) {
                Arrays.fill(sum, 1.0 / sum.length);
            } else {
                for (int c = 0; c < sum.length; c++) sum[c] /= total;
            }
            return sum;
        }

        @Override
        public boolean probabilistic() {
            return true;
        }

        int baseCount() {
            return bases.size();
        }
    }
}
