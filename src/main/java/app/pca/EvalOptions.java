package app.pca;

/**
 * How a regression model is validated: the {@link CrossValidation} strategy id and the settings
 * the strategies read (not every strategy uses every field).
 *
 * @param strategyId one of the ids of {@link CrossValidation#strategies()}
 * @param folds      folds of k-fold strategies
 * @param testRatio  share of samples tested by hold-out and Monte-Carlo splits
 * @param repeats    repetitions of repeated k-fold
 * @param splits     number of Monte-Carlo splits
 * @param p          samples left out together by leave-p-out
 * @param seed       seed of the random shuffles
 */
public record EvalOptions(String strategyId, int folds, double testRatio, int repeats,
                          int splits, int p, long seed) {

    /** Shuffled k-fold cross-validation with the other settings at their defaults. */
    public static EvalOptions of(int folds, long seed) {
        return new EvalOptions("kfold", folds, 0.2, 1, 1, 2, seed);
    }
}
