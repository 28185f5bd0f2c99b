/*
 * Builds a learning curve: for each of several training fractions it draws a stratified row
 * subsample, cross-validates the given classifier settings on it for a validation score, and
 * refits on the whole subsample for a resubstitution training score. learningCurve drives the
 * loop, subsample picks the rows with a per-point seed so repeated runs give the same curve, and
 * balancedAccuracy scores the refit model by mapping its predicted index through the model's class
 * names. All results come back as arrays indexed by point.
 */
package de.daltatec.chemlab.classify.tune;

import app.pca.SplitConfig;
import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.eval.ClassificationEvaluator;
import de.daltatec.chemlab.classify.eval.ClassificationResult;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** Learning curves for a classifier configuration. */
public final class LearningCurve {
    /**
     * Learning curve for the chosen configuration: balanced accuracy as a function of
     * the training-sample fraction.
     *
     * <p>Each point cross-validates the configuration on a stratified random subsample
     * at that fraction. The training score is the fit (resubstitution) balanced
     * accuracy on the same subsample. Cancellation is honored between fractions; a
     * cancelled run returns the points computed so far.
     *
     * @param points number of fractions spread over [0.3, 1.0] (clamped to ≥ 2)
     */
    public static CurveResult learningCurve(Classifier classifier,
                                            Map<String, Object> parameters,
                                            Dataset dataset,
                                            SplitConfig splitConfig,
                                            int points, long baseSeed,
                                            CancellableProgress progress) {
        // A null progress is swapped for NONE so the loop can report and check cancellation
        // without null checks.
        CancellableProgress prog = progress != null ? progress : CancellableProgress.NONE;
        int n = Math.max(2, points);
        double[] fractions = new double[n];
        int[] counts = new int[n];
        double[] trainings = new double[n];
        double[] validations = new double[n];
        for (int i = 0; i < n; i++) {
            // Fractions are evenly spaced from 0.3 to 1.0; for example, n = 3 gives 0.3, 0.65 and
            // 1.0.
            fractions[i] = 0.3 + i * 0.7 / (n - 1);
            // Scores start as NaN so that points skipped after cancellation read as missing rather
            // than as a score of 0.
            trainings[i] = Double.NaN;
            validations[i] = Double.NaN;
        }

        for (int i = 0; i < n; i++) {
            if (prog.isCancelled()) {
                break;
            }
            // The seed baseSeed + 31·i gives each point its own reproducible subsample; with
            // baseSeed 7, point 2 uses seed 69.
            Dataset sub = dataset.subsetRows(subsample(dataset, fractions[i], baseSeed + 31L * i));
            counts[i] = sub.sampleCount();
            prog.onProgress(i, n, String.format(Locale.US,
                    "learning curve — point %d/%d (%d samples)", i + 1, n, counts[i]));

            ClassificationResult cv = ClassificationEvaluator.crossValidate(
                    classifier, parameters, sub, splitConfig, null);
            // The scorer yields -Infinity, not NaN, when the metric is absent or NaN.
            validations[i] = Scorer.BALANCED_ACCURACY.score(cv);

            // A failed refit leaves that point's training score as NaN instead of aborting the
            // whole curve.
            try {
                ClassifierModel fit = classifier.getTrainer()
                        .train(sub, parameters, CancellableProgress.NONE);
                trainings[i] = balancedAccuracy(fit, sub);
            } catch (Exception e) {
                trainings[i] = Double.NaN;
            }
            prog.onProgress(i + 1, n, null);
        }
        return new CurveResult(fractions, counts, trainings, validations);
    }

    /** Stratified (label-present) random row subsample at the given fraction; ≥ 2 per label where available. */
    static int[] subsample(Dataset dataset, double fraction, long seed) {
        String[] labels = dataset.getLabels();
        int n = dataset.sampleCount();
        List<Integer> picked = new ArrayList<>();
        Random random = new Random(seed);
        if (labels == null) {
            List<Integer> all = new ArrayList<>();
            for (int i = 0; i < n; i++) all.add(i);
            Collections.shuffle(all, random);
            // Without labels, the rounded fraction of all rows is taken, at least 2 and at most n;
            // 10 rows at 0.3 gives 3.
            picked.addAll(all.subList(0, Math.min(n, Math.max(2, (int) Math.round(fraction * n)))));
        } else {
            for (String label : dataset.distinctLabels()) {
                List<Integer> rows = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    if (label.equals(labels[i])) rows.add(i);
                }
                Collections.shuffle(rows, random);
                // Each label keeps at least 2 rows: a label with 3 rows at 0.3 rounds to 1 and is
                // raised to 2, while a label with a single row keeps 1. Small classes are
                // therefore over-represented at low fractions.
                int take = Math.max(2, (int) Math.round(fraction * rows.size()));
                picked.addAll(rows.subList(0, Math.min(rows.size(), take)));
            }
        }
        // Sorting puts the picked rows back into dataset order, whatever order the shuffles
        // produced.
        Collections.sort(picked);
        int[] rows = new int[picked.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = picked.get(i);
        return rows;
    }

    /** Balanced accuracy (mean per-class recall) of a fit model on a labeled dataset. */
    static double balancedAccuracy(ClassifierModel model, Dataset dataset) {
        String[] labels = dataset.getLabels();
        if (labels == null) {
            return Double.NaN;
        }
        List<String> classes = dataset.distinctLabels();
        List<String> modelClasses = model.classNames();
        int[] correct = new int[classes.size()];
        int[] total = new int[classes.size()];
        double[][] values = dataset.getValues();
        for (int i = 0; i < values.length; i++) {
            // Rows whose label is not among the distinct labels are left out of both counts.
            int cls = classes.indexOf(labels[i]);
            if (cls < 0) {
                continue;
            }
            int predicted = model.predict(values[i]);
            // A predicted index outside the model's class names gives a null prediction, which
            // counts as wrong.
            String pred = modelClasses != null && predicted >= 0 && predicted < modelClasses.size()
                    ? modelClasses.get(predicted) : null;
            total[cls]++;
            if (labels[i].equals(pred)) {
                correct[cls]++;
            }
        }
        double sum = 0;
        int present = 0;
        for (int i = 0; i < classes.size(); i++) {
            if (total[i] > 0) {
                sum += correct[i] / (double) total[i];
                present++;
            }
        }
        // Only classes that have rows are averaged; per-class recalls of 1.0 and 0.5 give 0.75.
        return present == 0 ? Double.NaN : sum / present;
    }

    /** Result of {@link LearningCurve#learningCurve}; arrays are parallel over fractions. */
    public record CurveResult(double[] fractions, int[] sampleCounts,
                              double[] trainingScores, double[] validationScores) {
        public int[] getSampleCounts() { return sampleCounts; }
        public double[] getTrainingScores() { return trainingScores; }
        public double[] getValidationScores() { return validationScores; }
    }
}
