package app.pca;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.PlsDaEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Turns a validation strategy into train/test index splits, each {@code {train, test}}. Every
 * split is fixed by the seed, so the same settings give the same splits.
 */
public final class FoldSplitter {

    private FoldSplitter() { }

    /** The splits of a classification validation (see {@link SplitConfig} for the strategy ids). */
    public static List<int[][]> createSplits(Dataset ds, SplitConfig config) {
        String[] strata = config.isStratify() ? ds.getLabels() : null;
        return splits(ds.sampleCount(), strata, config.getStrategy(), config.getFolds(),
                config.getTestRatio(), config.getRepeats(), config.getSplits(), 1, config.getSeed());
    }

    /** The splits of a regression validation (see {@link CrossValidation} for the strategy ids). */
    public static List<int[][]> split(Dataset ds, EvalOptions options) {
        // Regression targets are continuous, so no split is stratified.
        return splits(ds.sampleCount(), null, options.strategyId(), options.folds(),
                options.testRatio(), options.repeats(), options.splits(), options.p(), options.seed());
    }

    /**
     * Assigns every sample a fold in {@code [0, folds)} so that each class is spread evenly over
     * the folds; samples whose label is not in {@code classes} fall into fold 0.
     */
    public static int[] stratifiedKFoldSplits(String[] labels, List<String> classes, int folds, long seed) {
        return PlsDaEngine.stratifiedFolds(labels, classes, folds, seed);
    }

    private static List<int[][]> splits(int n, String[] strata, String strategy, int folds,
                                        double testRatio, int repeats, int count, int p, long seed) {
        List<int[][]> out = new ArrayList<>();
        switch (strategy) {
            case "kfold", "stratkfold", "repeatedkfold" -> {
                int k = Math.max(2, Math.min(folds, n));
                for (int r = 0; r < Math.max(1, repeats); r++) {
                    // Each repeat reshuffles with its own seed, so repeats differ but stay fixed.
                    int[] fold = foldAssignment(n, strata, k, seed + r);
                    for (int f = 0; f < k; f++) out.add(partition(fold, f));
                }
            }
            case "loo" -> {
                int[] fold = new int[n];
                for (int i = 0; i < n; i++) fold[i] = i;
                for (int i = 0; i < n; i++) out.add(partition(fold, i));
            }
            case "lpo" -> leavePOut(n, Math.max(1, Math.min(p, n - 1)), out);
            case "holdout" -> out.add(holdout(n, strata, testRatio, new Random(seed)));
            case "montecarlo" -> {
                Random random = new Random(seed);
                for (int s = 0; s < Math.max(1, count); s++) out.add(holdout(n, strata, testRatio, random));
            }
            default -> throw new IllegalArgumentException("Unknown validation strategy: " + strategy);
        }
        return out;
    }

    private static int[] foldAssignment(int n, String[] strata, int k, long seed) {
        if (strata != null) {
            List<String> classes = new ArrayList<>();
            for (String label : strata) if (label != null && !classes.contains(label)) classes.add(label);
            return stratifiedKFoldSplits(strata, classes, k, seed);
        }
        List<Integer> order = shuffled(n, new Random(seed));
        int[] fold = new int[n];
        for (int i = 0; i < n; i++) fold[order.get(i)] = i % k;
        return fold;
    }

    /** One random split testing {@code testRatio} of the samples (of each class when stratified). */
    private static int[][] holdout(int n, String[] strata, double testRatio, Random random) {
        boolean[] test = new boolean[n];
        List<List<Integer>> groups = new ArrayList<>();
        if (strata == null) {
            groups.add(shuffled(n, random));
        } else {
            List<String> classes = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                int c = classes.indexOf(strata[i]);
                if (c < 0) {
                    classes.add(strata[i]);
                    groups.add(new ArrayList<>());
                    c = classes.size() - 1;
                }
                groups.get(c).add(i);
            }
            for (List<Integer> group : groups) Collections.shuffle(group, random);
        }
        for (List<Integer> group : groups) {
            // At least one sample of each group is tested and at least one is kept for training.
            int take = (int) Math.round(group.size() * testRatio);
            take = Math.min(Math.max(take, 1), group.size() - 1);
            for (int i = 0; i < take; i++) test[group.get(i)] = true;
        }
        int[] fold = new int[n];
        for (int i = 0; i < n; i++) fold[i] = test[i] ? 1 : 0;
        return partition(fold, 1);
    }

    private static void leavePOut(int n, int p, List<int[][]> out) {
        int[] chosen = new int[p];
        for (int i = 0; i < p; i++) chosen[i] = i;
        while (true) {
            int[] fold = new int[n];
            for (int c : chosen) fold[c] = 1;
            out.add(partition(fold, 1));
            // Advance to the next p-subset in lexicographic order.
            int i = p - 1;
            while (i >= 0 && chosen[i] == n - p + i) i--;
            if (i < 0) return;
            chosen[i]++;
            for (int j = i + 1; j < p; j++) chosen[j] = chosen[j - 1] + 1;
        }
    }

    private static List<Integer> shuffled(int n, Random random) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) order.add(i);
        Collections.shuffle(order, random);
        return order;
    }

    /** Samples whose fold is {@code testFold} are tested, all others train. */
    private static int[][] partition(int[] fold, int testFold) {
        int tests = 0;
        for (int f : fold) if (f == testFold) tests++;
        int[] train = new int[fold.length - tests];
        int[] test = new int[tests];
        int a = 0, b = 0;
        for (int i = 0; i < fold.length; i++) {
            if (fold[i] == testFold) test[b++] = i;
            else train[a++] = i;
        }
        return new int[][] {train, test};
    }
}
