package app.pca;

/**
 * How a classifier is validated. The strategy ids {@link FoldSplitter} knows are "stratkfold" and
 * "kfold" (k-fold, repeated {@code repeats} times), "loo" (leave-one-out), "holdout" (one split
 * testing {@code testRatio} of the samples) and "montecarlo" ({@code splits} random hold-out
 * splits). Random splits keep the class proportions when {@code stratify} is set.
 */
public final class SplitConfig {

    private final String strategy;
    private final int folds;
    private final double testRatio;
    private final boolean stratify;
    private final int repeats;
    private final int splits;
    private final long seed;

    public SplitConfig(String strategy, int folds, double testRatio, boolean stratify,
                       int repeats, int splits, long seed) {
        this.strategy = strategy;
        this.folds = folds;
        this.testRatio = testRatio;
        this.stratify = stratify;
        this.repeats = repeats;
        this.splits = splits;
        this.seed = seed;
    }

    /** The strategy id. */
    public String getStrategy() {
        return strategy;
    }

    public int getFolds() {
        return folds;
    }

    public double getTestRatio() {
        return testRatio;
    }

    public boolean isStratify() {
        return stratify;
    }

    public int getRepeats() {
        return repeats;
    }

    public int getSplits() {
        return splits;
    }

    public long getSeed() {
        return seed;
    }
}
