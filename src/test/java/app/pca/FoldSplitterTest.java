/*
 * Checks FoldSplitter's split lists for classification configs and regression options, and that
 * stratified cross-validation yields consistent pooled metrics. Each split is a pair of row-index
 * arrays, training rows first and test rows second; the sample dataset has three classes of 24
 * samples, which fixes every expected count.
 */
package app.pca;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.eval.ClassificationEvaluator;
import de.daltatec.chemlab.classify.eval.ClassificationResult;
import de.daltatec.chemlab.classify.methods.LdaFactory;
import de.daltatec.chemlab.core.Dataset;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Validation splits and the cross-validated metrics they feed. */
class FoldSplitterTest {

    private static final Dataset DATA = SampleData.createSampleDataset();

    private static SplitConfig config(String strategy, int folds, double testRatio, boolean stratify, int repeats) {
        // Strategy, folds, test ratio, stratification and repeats vary; the last two arguments
        // stay fixed, and an identical config must give identical splits.
        return new SplitConfig(strategy, folds, testRatio, stratify, repeats, 10, 42);
    }

    private static long countOfClass(int[] rows, String label) {
        return Arrays.stream(rows).filter(r -> label.equals(DATA.getLabels()[r])).count();
    }

    @Test
    void stratifiedFoldsTestEverySampleOnceWithTheClassProportions() {
        // In each of the four splits training plus test covers all 72 samples, and over the folds
        // each sample is tested exactly once.
        List<int[][]> splits = FoldSplitter.createSplits(DATA, config("stratkfold", 4, 0.2, true, 1));
        assertEquals(4, splits.size());
        int[] tested = new int[DATA.sampleCount()];
        for (int[][] split : splits) {
            assertEquals(DATA.sampleCount(), split[0].length + split[1].length);
            for (int r : split[1]) tested[r]++;
            // 24 samples per class over 4 folds: 6 of each class in every test fold.
            for (String label : DATA.distinctLabels()) assertEquals(6, countOfClass(split[1], label));
        }
        assertTrue(Arrays.stream(tested).allMatch(t -> t == 1));
    }

    @Test
    void holdoutTestsTheRatioOfEachClassAndRepeatsReshuffle() {
        // Holdout gives a single split whatever the fold count; with stratification a ratio of
        // 0.25 tests 24 · 0.25 = 6 samples of each class.
        List<int[][]> holdout = FoldSplitter.createSplits(DATA, config("holdout", 5, 0.25, true, 1));
        assertEquals(1, holdout.size());
        for (String label : DATA.distinctLabels()) assertEquals(6, countOfClass(holdout.get(0)[1], label));

        // Three folds times two repeats gives six splits; splits 0 and 3 are the first fold of
        // each repeat, and a second identical call must reproduce all six test sets.
        List<int[][]> repeated = FoldSplitter.createSplits(DATA, config("kfold", 3, 0.2, false, 2));
        assertEquals(6, repeated.size());
        assertFalse(Arrays.equals(repeated.get(0)[1], repeated.get(3)[1]), "each repeat reshuffles");
        List<int[][]> again = FoldSplitter.createSplits(DATA, config("kfold", 3, 0.2, false, 2));
        for (int i = 0; i < repeated.size(); i++) assertArrayEquals(repeated.get(i)[1], again.get(i)[1]);

        // For montecarlo the sixth argument, 20, is the number of splits returned.
        assertEquals(20, FoldSplitter.createSplits(DATA, new SplitConfig("montecarlo", 5, 0.2, true, 1, 20, 1)).size());
        assertThrows(IllegalArgumentException.class,
                () -> FoldSplitter.createSplits(DATA, config("bogus", 5, 0.2, true, 1)));
    }

    @Test
    void regressionStrategiesLeaveOutOneOrP() {
        // Six samples: leave-one-out gives six splits, and leaving out p = 2 (the sixth option)
        // gives every pair, 6 · 5 / 2 = 15, each with 4 training and 2 test rows.
        Dataset small = DATA.subsetRows(new int[] {0, 1, 2, 3, 4, 5});
        assertEquals(6, FoldSplitter.split(small, new EvalOptions("loo", 5, 0.2, 1, 1, 2, 0)).size());
        List<int[][]> lpo = FoldSplitter.split(small, new EvalOptions("lpo", 5, 0.2, 1, 1, 2, 0));
        assertEquals(15, lpo.size());
        assertTrue(lpo.stream().allMatch(s -> s[1].length == 2 && s[0].length == 4));
        // A parameter map of three folds repeated twice becomes options giving six splits, and
        // describe reports that same count.
        EvalOptions options = CrossValidation.buildConfig("repeatedkfold", Map.of("folds", 3, "repeats", 2));
        assertEquals(6, FoldSplitter.split(small, options).size());
        assertTrue(CrossValidation.describe(options, small).contains("6 models"));
    }

    @Test
    void crossValidationFeedsConsistentMetrics() {
        // Every fifth sample carries the next class's label, so the model makes errors.
        String[] labels = DATA.getLabels().clone();
        List<String> classes = DATA.distinctLabels();
        // Samples 0, 5, 10 … 70 take the next class cyclically, 15 of 72 labels, so
        // cross-validation has errors to count.
        for (int i = 0; i < labels.length; i += 5) labels[i] = classes.get((classes.indexOf(labels[i]) + 1) % 3);
        Dataset noisy = new Dataset(DATA.getValues(), DATA.getFeatureNames(), DATA.getSampleNames(), labels);
        Classifier lda = LdaFactory.create();
        ClassificationResult result = ClassificationEvaluator.crossValidate(
                lda, new HashMap<>(), noisy, config("stratkfold", 4, 0.2, true, 1), null);
        ConfusionTable confusion = result.findResult(ConfusionTable.class);
        ValidationOutcome outcome = result.findResult(ValidationOutcome.class);
        int correct = 0;
        for (int c = 0; c < 3; c++) correct += confusion.matrix()[c][c];
        // Each sample is predicted once over the four folds, so the matrix sums to 72 and both the
        // error count and the accuracy follow from its diagonal.
        assertEquals(DATA.sampleCount(), Arrays.stream(confusion.matrix()).flatMapToInt(Arrays::stream).sum());
        assertTrue(outcome.errorCount() > 0);
        assertEquals(DATA.sampleCount() - correct, outcome.errorCount());
        assertEquals((double) correct / DATA.sampleCount(), result.getAccuracy(), 1e-12);
        // Each pooled prediction is the one the outcome records for its sample.
        for (int i = 0; i < outcome.sampleCount(); i++) {
            // sampleIndices maps each pooled position back to its dataset row, whose noisy label
            // must be the recorded actual class.
            String actual = labels[outcome.sampleIndices()[i]];
            assertEquals(actual, outcome.classNames().get(outcome.actualLabels()[i]));
        }
    }
}
