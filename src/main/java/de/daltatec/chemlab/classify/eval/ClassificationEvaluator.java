/*
 * Scores samples with trained classifiers and turns the results into evaluation outputs.
 * buildPredictionSet runs one model over a dataset and remaps its probability columns onto a class
 * list given by the caller. It builds the confusion matrix only from rows with a known label.
 * crossValidate trains one model per split from FoldSplitter, pools the out-of-fold probabilities
 * in the dataset's own label order, and hands those pooled arrays to ClassificationMetrics. The
 * resulting ordered list of output tabs is wrapped in a ClassificationResult. appendMetric extends
 * such a result with one more output.
 */
package de.daltatec.chemlab.classify.eval;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.LatentModel;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.pca.ClassWeights;
import app.pca.ConfusionTable;
import app.pca.CrossValidationResult;
import app.pca.EvaluationReport;
import app.pca.FeatureRanking;
import app.pca.FoldSplitter;
import app.pca.ModelOutput;
import app.pca.SplitConfig;
import app.pca.TrainingData;
import app.pca.TuningResult;
import app.pca.ValidationOutcome;

/**
 * Cross-validation, model construction, and result orchestration.
 *
 */
public final class ClassificationEvaluator {

    /**
     * Builds an {@link EvaluationReport} for prediction samples.
     *
     * @param model       trained model
     * @param predictDs   unknown samples (labels may be null for some rows)
     * @param indices     original indices of {@code predictDs} rows in the raw dataset
     * @param classNames  class labels expected in probability columns
     * @param modelName   human-readable model label
     * @return scored report with confusion metrics
     */
    public static EvaluationReport buildPredictionSet(
            ClassifierModel model,
            Dataset predictDs,
            int[] indices,
            List<String> classNames,
            String modelName) {

        // mapIdx[c] is the column of caller class c in the model's probability vector, or -1 when
        // the model lacks it; e.g. classNames [A,B,C] with model classes [B,A] gives [1,0,-1].
        int M  = classNames.size();
        List<String> modelClasses = model.classNames();
        int[] mapIdx = new int[M];
        for (int c = 0; c < M; c++) {
            mapIdx[c] = modelClasses.indexOf(classNames.get(c));
        }

        int nSamples = predictDs.sampleCount();
        double[][]  values    = predictDs.getValues();
        String[]    rawLabels = predictDs.getLabels();

        double[][]    probaOut         = new double[nSamples][];
        int[]         actualOut        = new int[nSamples];
        int[]         predictedOut     = new int[nSamples];
        List<Integer> validActuals     = new ArrayList<>();
        List<Integer> validPredictions = new ArrayList<>();

        for (int s = 0; s < nSamples; s++) {
            double[] rawProba = model.predictProba(values[s]);
            double[] proba = new double[M];
            for (int c = 0; c < M; c++) {
                // Classes the model does not know, or columns past the returned vector, get
                // probability 0, so in the example above C always scores 0.
                proba[c] = (mapIdx[c] >= 0 && mapIdx[c] < rawProba.length)
                        ? rawProba[mapIdx[c]] : 0;
            }
            probaOut[s] = proba;
            // The prediction is an index into classNames, not into the model's own class order,
            // because argmax runs on the remapped vector.
            predictedOut[s] = ClassifierModel.argmax(proba);
            // Actual is -1 when the dataset has no labels, the row's label is null or the label is
            // not in classNames; such rows are still predicted but kept out of the confusion
            // matrix.
            actualOut[s] = rawLabels != null && rawLabels[s] != null
                    ? classNames.indexOf(rawLabels[s]) : -1;
            if (actualOut[s] >= 0) {
                validActuals.add(actualOut[s]);
                validPredictions.add(predictedOut[s]);
            }
        }

        // Only labelled rows are counted; with none, the result is an all-zero M×M matrix.
        int[][] confusion = ClassificationMetrics.confusionMatrix(
                validActuals.stream().mapToInt(Integer::intValue).toArray(),
                validPredictions.stream().mapToInt(Integer::intValue).toArray(), M);

        // Cloning makes the fill-in below write to a copy instead of the array the dataset
        // returned.
        String[] sampleNames = predictDs.getSampleNames() != null
                ? predictDs.getSampleNames().clone() : new String[nSamples];
        for (int s = 0; s < nSamples; s++) {
            if (sampleNames[s] == null) {
                // Fallback names are 1-based original row numbers, e.g. indices[s] = 4 gives
                // "Sample 5"; indices must have at least nSamples entries.
                sampleNames[s] = "Sample " + (indices[s] + 1);
            }
        }

        return new EvaluationReport(
                indices.clone(), classNames.toArray(new String[0]), predictedOut, actualOut,
                probaOut, List.of(sampleNames), model.probabilistic(), confusion, modelName);
    }

    /**
     * Appends one computed output to an existing {@link ClassificationResult},
     * returning a new result with the extended list.
     *
     * @param existing previous result (not modified)
     * @param output   new output tab
     * @return new result containing all outputs from {@code existing} followed by {@code output}
     */
    public static ClassificationResult appendMetric(ClassificationResult existing, ModelOutput output) {
        // The constructor copies both lists, so existing keeps its own outputs unchanged.
        List<ModelOutput> merged = new ArrayList<>(existing.getResults());
        merged.add(output);
        return new ClassificationResult(merged, existing.getLabels());
    }

    /**
     * Trains and evaluates a classifier via cross-validation.
     *
     * @param algorithm selected classification algorithm
     * @param hyperparams resolved hyperparameters for training
     * @param ds preprocessed full labelled dataset
     * @param strategy cross-validation strategy
     * @param sessionModel optional session model for stable score axes
     * @return multi-tab classification result
     */
    public static ClassificationResult crossValidate(
            Classifier algorithm,
            Map<String, Object> hyperparams,
            Dataset ds,
            SplitConfig strategy,
            ClassifierModel sessionModel) {

        // The dataset's distinct labels fix the column order for every fold, so all pooled
        // probability rows have exactly M columns even when a fold's training subset misses a
        // class.
        List<String> labels = ds.distinctLabels();
        int M = labels.size();
        String[] rawLabels = ds.getLabels();

        List<double[]> valProba = new ArrayList<>();
        List<Integer>  valActual = new ArrayList<>();
        List<Integer>  valPred = new ArrayList<>();
        List<Integer>  allSampleId = new ArrayList<>();
        List<Integer>  allFoldId = new ArrayList<>();

        // Each split is a pair {trainIdx, valIdx} of row indices into ds.
        List<int[][]> splits = FoldSplitter.createSplits(ds, strategy);
        for (int fold = 0; fold < splits.size(); fold++) {
            int[][] split = splits.get(fold);
            int[] trainIdx = split[0];
            int[] valIdx = split[1];
            // A fold with an empty side adds no predictions, but it is still counted in
            // splits.size() passed to ValidationOutcome.
            if (trainIdx.length == 0 || valIdx.length == 0) continue;

            Dataset trainDs = ds.subsetRows(trainIdx);
            ClassifierModel foldModel;
            try {
                // Any trainer exception is rethrown unchecked with the algorithm id, so one
                // failing fold aborts the whole cross-validation.
                foldModel = algorithm.getTrainer().train(trainDs, hyperparams, CancellableProgress.NONE);
            } catch (Exception e) {
                throw new RuntimeException("fold training failed for " + algorithm.getId(), e);
            }

            List<String> foldClasses = foldModel.classNames();
            // Same remapping as in buildPredictionSet; without it, a fold model with a different
            // class order would put probabilities under the wrong labels.
            int[] mapIdx = new int[M];
            for (int c = 0; c < M; c++) {
                mapIdx[c] = foldClasses.indexOf(labels.get(c));
            }

            // The loop pairs valValues[v] with valIdx[v], so it relies on subsetRows keeping the
            // order of valIdx.
            double[][] valValues = ds.subsetRows(valIdx).getValues();
            for (int v = 0; v < valIdx.length; v++) {
                double[] rawProba = foldModel.predictProba(valValues[v]);
                double[] proba = new double[M];
                for (int c = 0; c < M; c++) {
                    proba[c] = mapIdx[c] >= 0 ? rawProba[mapIdx[c]] : 0;
                }
                int pred = ClassifierModel.argmax(proba);
                // The label is looked up by original row index; -1 marks a sample with no usable
                // label, which the metrics skip.
                int actual = rawLabels == null ? -1 : labels.indexOf(rawLabels[valIdx[v]]);

                // The five lists grow in step, one entry per validation prediction, so a sample
                // validated in several folds appears once per fold.
                valProba.add(proba);
                valPred.add(pred);
                valActual.add(actual);
                allSampleId.add(valIdx[v]);
                allFoldId.add(fold);
            }
        }

        int nSamples = valProba.size();
        double[][] probaArr = new double[nSamples][];
        int[] actualArr = new int[nSamples];
        int[] predArr = new int[nSamples];
        for (int i = 0; i < nSamples; i++) {
            probaArr[i] = valProba.get(i);
            actualArr[i] = valActual.get(i);
            predArr[i] = valPred.get(i);
        }
        // Probabilistic outputs depend only on sessionModel; with a null session model,
        // calibration, log-loss and Brier are omitted whatever the fold models are.
        boolean prob = sessionModel != null && sessionModel.probabilistic();

        List<ModelOutput> results = new ArrayList<>();

        int[][] confusion = ClassificationMetrics.confusionMatrix(actualArr, predArr, M);
        results.add(new ConfusionTable(confusion, labels));

        int[] valSampleIdx = new int[nSamples];
        int[] valFoldIdx = new int[nSamples];
        for (int i = 0; i < nSamples; i++) {
            valSampleIdx[i] = allSampleId.get(i);
            valFoldIdx[i] = allFoldId.get(i);
        }
        // splits.size() and ds.sampleCount() are totals for the whole run, not counts of the
        // pooled rows.
        results.add(new ValidationOutcome(valSampleIdx, valFoldIdx, predArr, actualArr,
                probaArr, labels, prob, splits.size(), ds.sampleCount()));

        FeatureRanking report = ClassificationMetrics.perClassReport(confusion, labels);
        results.add(report);

        CrossValidationResult roc = ClassificationMetrics.rocAnalysis(probaArr, actualArr, labels);
        results.add(roc);

        if (prob) {
            // Ten equal-width bins of top-class confidence.
            TuningResult calibration = ClassificationMetrics.calibrationBins(probaArr, actualArr, 10);
            results.add(calibration);
        }

        // A LinkedHashMap keeps the metrics in insertion order; ClassificationResult.getAccuracy
        // reads the "Accuracy" key.
        Map<String, Double> weightMap = new LinkedHashMap<>();
        weightMap.put("Accuracy",          ClassificationMetrics.accuracy(confusion));
        weightMap.put("Balanced Accuracy", ClassificationMetrics.balancedAccuracy(confusion));
        weightMap.put("F1 (macro)",        ClassificationMetrics.macroF1(confusion));
        weightMap.put("MCC",               ClassificationMetrics.matthewsCorrelation(confusion));
        weightMap.put("Cohen κ",   ClassificationMetrics.cohenKappa(confusion));
        // Mean of the finite per-class one-vs-rest AUCs.
        weightMap.put("ROC-AUC",           roc.meanAuc());
        if (prob) {
            weightMap.put("Log-loss",      ClassificationMetrics.logLoss(probaArr, actualArr));
            weightMap.put("Brier",     ClassificationMetrics.brierScore(probaArr, actualArr));
        }
        results.add(new ClassWeights(weightMap));

        // Scores come from the session model applied to the whole dataset, not from any fold
        // model, so every sample gets a point.
        if (sessionModel instanceof LatentModel lm) {
            double[][] scores = lm.scores(ds.getValues());
            int nAll = ds.sampleCount();
            int[] labelIdx = new int[nAll];
            for (int s = 0; s < nAll; s++) {
                labelIdx[s] = rawLabels == null ? -1 : labels.indexOf(rawLabels[s]);
            }
            results.add(new TrainingData(scores, null, labels, labelIdx, lm.scoreLabels()));
        }

        // Tabs are in the order confusion, per-sample outcome, per-class report, ROC, optional
        // calibration, summary metrics, optional scores.
        return new ClassificationResult(results, labels);
    }

}
