/*
 * Trains and serves a stacked ensemble. train assigns samples to stratified folds. For each fold,
 * every base is trained on the other folds and predicts the held-out rows, filling an n ×
 * (bases·k) probability matrix. A logistic-regression meta-model is fitted on that matrix against
 * the true labels, and then each base is retrained on the full data. StackingModel predicts by
 * running a sample through every final base, laying the probability vectors side by side, and
 * passing the result to the meta-model. Progress spans numFolds + 1 steps, and cancellation is
 * checked before each fold and each retraining.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import app.pca.FoldSplitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacking ensemble (Wolpert 1992, "stacked generalization"): the out-of-fold
 * probabilities of the diverse base classifiers become the feature space of a
 * meta-learner (multinomial logistic regression), which learns how much to
 * trust each base for each class.
 *
 * <p>Leakage-free stacking: for the meta-training every sample is predicted
 * by base models that never saw it (stratified internal k-fold). The bases
 * are then retrained on all data for serving, while the meta-learner keeps
 * the weights learned from out-of-fold probabilities. The installed model is
 * the combination of both, its coefficients weight the single models.
 */
public final class StackingEnsembleClassifier {

    public static Classifier create() {
        // The bases are built from the options before train runs, so fewer than two enabled bases
        // throws before any fold work; folds and seed fall back to their declared defaults 5 and
        // 42.
        return Classifier.builder("stacking", "Stacking Ensemble",
                        ClassifierFamily.META_ENSEMBLE)
                .describe("Stacked generalization: base classifiers produce "
                        + "out-of-fold probabilities, and a logistic-regression "
                        + "meta-learner learns how much to trust each base for "
                        + "each class.")
                .setUsage("When the bases have complementary strengths; the "
                        + "meta-learner usually edges out plain probability "
                        + "averaging.")
                .setCitation("At least two enabled base models and enough "
                        + "samples per class for the internal k-fold.")
                .tags("Wolpert (1992)")
                .runFactory(StackingEnsembleClassifier::stackingParameters)
                .trainer((data, options, progress) -> train(data,
                        BaseClassifierCatalog.baseClassifiers(options),
                        ClassifierSupport.getInt(options, "folds", 5),
                        ClassifierSupport.getInt(options, "seed", 42),
                        progress))
                .build();
    }

    private static List<ParamSpec> stackingParameters(Dataset data) {
        // baseParameters returns an immutable List.of, so it is copied into an ArrayList before
        // the stacking-specific specs are appended.
        List<ParamSpec> params = new ArrayList<>(
                BaseClassifierCatalog.baseParameters());
        params.add(ParamSpec.intParam("folds", "Stacking folds",
                "Internal stratified folds that generate the out-of-fold "
                        + "base probabilities", 5, 3, 10, 1));
        params.add(ParamSpec.intParam("seed", "Random seed",
                "Seed for the internal fold assignment, for reproducible "
                        + "models", 42, 0, 999999, 1));
        return params;
    }

    static StackingModel train(Dataset data, List<Classifier> bases,
                               int folds, long seed, CancellableProgress progress)
            throws Exception {
        List<String> classNames = data.distinctLabels();
        int k = classNames.size();
        int n = data.sampleCount();
        int baseCount = bases.size();
        // Clamped into [2, n]: folds = 10 with n = 6 gives 6, and a single sample still gives 2.
        int numFolds = Math.max(2, Math.min(folds, n));

        // build the meta-problem: column (baseIndex * k + classIndex) holds
        // the base classifier's probability for that class
        double[][] metaValues = new double[n][baseCount * k];
        // splits[i] holds the fold number of sample i; rows with that number form the held-out set
        // of that fold.
        int[] splits = FoldSplitter.stratifiedKFoldSplits(
                data.getLabels(), classNames, numFolds, seed);
        for (int fold = 0; fold < numFolds; fold++) {
            List<Integer> testList = new ArrayList<>();
            List<Integer> trainList = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (splits[i] == fold) testList.add(i);
                else trainList.add(i);
            }
            // A fold with no held-out rows or no training rows is skipped; any of its samples keep
            // all-zero meta-features.
            if (testList.isEmpty() || trainList.isEmpty()) continue;
            if (progress != null) {
                progress.throwIfCancelled();
                // One step per fold out of numFolds + 1, which leaves the last step for retraining
                // on all data.
                progress.onProgress(fold, numFolds + 1,
                        "Stacking fold " + (fold + 1) + " of " + numFolds);
            }
            Dataset foldTrain = data.subsetRows(toIntArray(trainList));
            for (int b = 0; b < baseCount; b++) {
                Classifier base = bases.get(b);
                // Options are derived from foldTrain rather than the full data, so data-dependent
                // defaults follow the fold's size.
                ClassifierModel baseModel = base.getTrainer().train(foldTrain,
                        BaseClassifierCatalog.defaultOptions(base, foldTrain),
                        progress);
                // map base classes onto the global class order
                int[] mapping = new int[baseModel.classNames().size()];
                // A fold may lack a class, or order classes differently, so each base class is
                // looked up in the global list. Example: global [A, B, C] with a base that saw
                // only [A, C] gives mapping [0, 2]; for base b = 1 and k = 3, columns 3 and 5 are
                // written and column 4 stays 0.
                for (int c = 0; c < mapping.length; c++) {
                    mapping[c] = classNames.indexOf(baseModel.classNames().get(c));
                }
                for (int sampleIdx : testList) {
                    double[] proba = baseModel.predictProba(
                            data.getValues()[sampleIdx]);
                    for (int c = 0; c < proba.length; c++) {
                        // indexOf returns −1 for a class unknown to the global list, and such
                        // probabilities are dropped.
                        if (mapping[c] >= 0) {
                            metaValues[sampleIdx][b * k + mapping[c]] = proba[c];
                        }
                    }
                }
            }
        }

        // Names follow the same b·k + c layout as the matrix columns, for example
        // "<baseId>_<class>".
        String[] metaNames = new String[baseCount * k];
        for (int b = 0; b < baseCount; b++) {
            for (int c = 0; c < k; c++) {
                metaNames[b * k + c] = bases.get(b).getId() + "_"
                        + classNames.get(c);
            }
        }
        // Sample names and labels come from the original data, so the meta-model learns the true
        // label from the base probabilities only.
        Dataset meta = new Dataset(metaValues, metaNames,
                data.getSampleNames(), data.getLabels());
        Classifier logreg = LogisticRegressionFactory.create();
        // The cast requires LogisticRegressionFactory's trainer to return a
        // LogisticRegressionModel; any other model type raises ClassCastException.
        LogisticRegressionModel metaModel =
                (LogisticRegressionModel) logreg.getTrainer().train(meta,
                        BaseClassifierCatalog.defaultOptions(logreg, meta),
                        progress);

        // final base models, trained on all data
        List<ClassifierModel> finalBases = new ArrayList<>();
        for (Classifier base : bases) {
            if (progress != null) {
                progress.throwIfCancelled();
                progress.onProgress(numFolds, numFolds + 1,
                        "Retraining " + base.getName() + " on all data");
            }
            // The serving bases are new models fitted on all rows. They are not the fold models
            // whose outputs trained the meta-learner.
            finalBases.add(base.getTrainer().train(data,
                    BaseClassifierCatalog.defaultOptions(base, data), progress));
        }
        // featureCount is the original input width, not the bases·k width the meta-model sees.
        return new StackingModel(classNames, data.featureCount(),
                finalBases, metaModel);
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    /** Trained stacking ensemble: bases on all data + weighted meta-learner. */
    static final class StackingModel implements ClassifierModel {

        private static final long serialVersionUID = 1L;

        private final List<String> classNames;
        private final int featureCount;
        private final List<ClassifierModel> bases;
        private final LogisticRegressionModel meta;

        StackingModel(List<String> classNames, int featureCount,
                      List<ClassifierModel> bases, LogisticRegressionModel meta) {
            this.classNames = List.copyOf(classNames);
            this.featureCount = featureCount;
            this.bases = List.copyOf(bases);
            this.meta = meta;
        }

        @Override
        public List<String> classNames() {
            return classNames;
        }

        @Override
        public int featureCount() {
            return featureCount;
        }

        /**
         * The layout matches training's b·k + classIndex columns only if each final base returns
         * its probabilities in the global class order; vectors are copied as returned, with no
         * remapping.
         */
        private double[] stackedFeatures(double[] features) {
            int k = classNames.size();
            double[] meta = new double[bases.size() * k];
            for (int b = 0; b < bases.size(); b++) {
                double[] proba = bases.get(b).predictProba(features);
                System.arraycopy(proba, 0, meta, b * k, proba.length);
            }
            return meta;
        }

        @Override
        public double[] decisionFunction(double[] features) {
            // Scores come from the meta-model on stacked probabilities, not from the bases
            // directly.
            return meta.decisionFunction(stackedFeatures(features));
        }

        @Override
        public double[] predictProba(double[] features) {
            return meta.predictProba(stackedFeatures(features));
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
