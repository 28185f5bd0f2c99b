/*
 * Builds regression tree ensembles from a dataset's value matrix and regression targets, with
 * RegressionTreeBuilder fitting each tree and a model object wrapping the trees. Every method
 * hands one gain array, with one entry per column, to all of its fit calls and then to the model.
 * Each method draws its randomness from a single Random seeded by the caller; trainSingleTree uses
 * a fixed seed instead. The forest resamples rows with replacement. Gradient boosting fits each
 * tree to the residuals of the running prediction. AdaBoost resamples rows by weights it updates
 * after every tree, using sampleIndices and findCumulativeBin for its draws.
 */
package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.classify.methods.tree.RegressionTreeBuilder;
import de.daltatec.chemlab.classify.methods.tree.TreeNode;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.RegressionTargets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Trains the four tree-based regressors from one dataset: a single tree,
 * a random forest (bagged trees, bootstrap ≤ 6000 rows), gradient boosting
 * (trees fit to residuals), and AdaBoost (AdaBoost.R2 weighting).
 */
public final class EnsembleTrainer {

    /**
     * Upper bound on the rows drawn per tree in the forest and on the rows per round in both
     * boosting methods; smaller datasets use n rows.
     */
    private static final int BOOTSTRAP_CAP = 6000;

    public static ForestRegModel trainSingleTree(Dataset ds, int maxDepth, int minLeaf) {
        double[][] x = ds.getValues();
        double[] y = RegressionTargets.targetValues(ds);
        // The column count is read from the first row, so an empty dataset fails here.
        int p = x[0].length;
        double[] gain = new double[p];
        // Passes a fixed seed of 42 and a feature count of 0, where trainForest passes its seeded
        // generator and mtry.
        TreeNode root = RegressionTreeBuilder.fit(x, y, maxDepth, minLeaf, 0,
                new Random(42), gain, 0);
        return new ForestRegModel(List.of(root), gain, p);
    }

    public static ForestRegModel trainForest(Dataset ds, int nTrees, int maxDepth, int minLeaf,
                                             double maxFeatureFraction, long seed) {
        double[][] x = ds.getValues();
        double[] y = RegressionTargets.targetValues(ds);
        int n = x.length;
        int p = x[0].length;
        // Example: fraction 0.33 with p = 10 rounds 3.3 to 3; fraction 0.01 rounds 0.1 to 0, which
        // the max lifts to 1.
        int mtry = Math.max(1, (int) Math.round(maxFeatureFraction * p));
        int bootstrapSize = Math.min(n, BOOTSTRAP_CAP);
        Random rng = new Random(seed);
        double[] gain = new double[p];
        List<TreeNode> trees = new ArrayList<>(nTrees);

        // Math.max makes at least one tree even when nTrees is zero or negative.
        for (int t = 0; t < Math.max(1, nTrees); t++) {
            double[][] bx = new double[bootstrapSize][];
            double[] by = new double[bootstrapSize];
            for (int i = 0; i < bootstrapSize; i++) {
                // Draws with replacement, so a row may appear several times or not at all; row
                // arrays are shared by reference, not copied.
                int idx = rng.nextInt(n);
                bx[i] = x[idx];
                by[i] = y[idx];
            }
            // The same rng continues into the builder, so each tree's randomness depends on all
            // earlier draws.
            trees.add(RegressionTreeBuilder.fit(
                    bx, by, maxDepth, minLeaf, mtry, rng, gain, 0));
        }
        return new ForestRegModel(trees, gain, p);
    }

    /**
     * Gradient boosting for regression with a squared-error loss: constant base
     * value (target mean), then every round fits a tree on the current
     * residuals, using a subsample without replacement when there are more
     * than 6000 rows. Each tree's prediction is added scaled by learningRate.
     */
    public static BoostedRegModel trainGradientBoost(Dataset ds, int nRounds, double learningRate,
                                                     int maxDepth, int minLeaf, long seed) {
        double[][] x = ds.getValues();
        double[] y = RegressionTargets.targetValues(ds);
        int n = x.length;
        int p = x[0].length;

        double base = VectorMath.mean(y);
        double[] pred = new double[n];
        Arrays.fill(pred, base);

        double[] gain = new double[p];
        Random rng = new Random(seed);
        int sampleSize = Math.min(n, BOOTSTRAP_CAP);
        List<TreeNode> trees = new ArrayList<>();

        for (int round = 0; round < Math.max(1, nRounds); round++) {
            double[][] subX;
            double[] residual;
            // A subsample without replacement is used only above 6000 rows; otherwise the full
            // matrix is reused and only the residuals are rebuilt.
            if (sampleSize < n) {
                int[] idx = sampleIndices(n, sampleSize, rng);
                subX = new double[sampleSize][];
                residual = new double[sampleSize];
                for (int i = 0; i < sampleSize; i++) {
                    subX[i] = x[idx[i]];
                    // Example: target 5 with running prediction 3 gives residual 2.
                    residual[i] = y[idx[i]] - pred[idx[i]];
                }
            } else {
                subX = x;
                residual = new double[n];
                for (int i = 0; i < n; i++) residual[i] = y[i] - pred[i];
            }
            TreeNode tree = RegressionTreeBuilder.fit(
                    subX, residual, maxDepth, minLeaf, 0, rng, gain, 0);
            // All n predictions are updated, not only the subsampled rows, so any row drawn next
            // round has a current residual. Example: tree output 2 with learningRate 0.1 moves 3
            // to 3.2.
            for (int i = 0; i < n; i++) {
                pred[i] += learningRate * tree.predictValue(x[i]);
            }
            trees.add(tree);
        }
        return new BoostedRegModel(base, trees, learningRate, gain, p);
    }

    /**
     * AdaBoost.R2: each round draws a weighted bootstrap, fits a tree,
     * computes linear losses (worst error = 1), and scales each sample's
     * weight by beta^(1 - loss), so well-fit samples lose weight.
     */
    public static AdaBoostRegModel trainAdaBoost(Dataset ds, int nRounds, int maxDepth, int minLeaf,
                                                 long seed) {
        double[][] x = ds.getValues();
        double[] y = RegressionTargets.targetValues(ds);
        int n = x.length;
        int p = x[0].length;

        double[] w = new double[n];
        Arrays.fill(w, 1.0 / n);
        Random rng = new Random(seed);
        double[] gain = new double[p];
        int sampleSize = Math.min(n, BOOTSTRAP_CAP);
        List<TreeNode> trees = new ArrayList<>();
        List<Double> weights = new ArrayList<>();

        for (int round = 0; round < Math.max(1, nRounds); round++) {
            // Rebuilt each round from the current weights; scaling the uniform draw by acc keeps
            // picks proportional even if the weights do not sum exactly to 1.
            double[] cdf = new double[n];
            double acc = 0;
            for (int i = 0; i < n; i++) {
                acc += w[i];
                cdf[i] = acc;
            }
            double[][] sampleX = new double[sampleSize][];
            double[] sampleY = new double[sampleSize];
            for (int i = 0; i < sampleSize; i++) {
                int pick = findCumulativeBin(cdf, rng.nextDouble() * acc);
                sampleX[i] = x[pick];
                sampleY[i] = y[pick];
            }
            TreeNode tree = RegressionTreeBuilder.fit(
                    sampleX, sampleY, maxDepth, minLeaf, 0, rng, gain, 0);

            double[] loss = new double[n];
            double maxLoss = 0;
            for (int i = 0; i < n; i++) {
                // The loss is the absolute error on every row, not only on the sampled ones.
                loss[i] = Math.abs(y[i] - tree.predictValue(x[i]));
                maxLoss = Math.max(maxLoss, loss[i]);
            }
            // This check also keeps the divisions by maxLoss below away from zero.
            if (maxLoss < 1e-12) {
                // Perfect fit: keep this tree and stop.
                trees.add(tree);
                weights.add(1.0);
                break;
            }
            double weighted = 0;
            // Weighted mean of the losses, each scaled into 0..1 by the largest loss.
            for (int i = 0; i < n; i++) weighted += w[i] * (loss[i] / maxLoss);
            // At 0.5 or above, beta would reach 1 or more and the tree weight would be zero or
            // negative, so boosting stops.
            if (weighted >= 0.5) {
                if (trees.isEmpty()) {
                    // Error too large; keep this tree only if the ensemble is still empty.
                    trees.add(tree);
                    weights.add(1.0);
                }
                break;
            }
            // Example: weighted 0.2 gives beta 0.25 and tree weight ln 4 ≈ 1.386; a row with loss
            // 0 has its weight multiplied by 0.25, while a row at maxLoss keeps its weight.
            double beta = weighted / (1 - weighted);
            trees.add(tree);
            // The 1e-12 floor caps the tree weight near 27.6 when weighted is 0.
            weights.add(Math.log(1.0 / Math.max(beta, 1e-12)));

            double sum = 0;
            for (int i = 0; i < n; i++) {
                w[i] *= Math.pow(beta, 1 - loss[i] / maxLoss);
                sum += w[i];
            }
            // Stops rather than dividing by a zero sum.
            if (sum <= 0) break;
            for (int i = 0; i < n; i++) w[i] /= sum;
        }
        double[] wArr = new double[weights.size()];
        for (int i = 0; i < wArr.length; i++) wArr[i] = weights.get(i);
        return new AdaBoostRegModel(trees, wArr, gain, p);
    }

    /**
     * Partial Fisher–Yates shuffle: slot i swaps with a random slot in i..n-1, so the first size
     * entries are distinct indices. Example: n = 5, size = 2 returns two different indices from
     * 0..4.
     */
    private static int[] sampleIndices(int n, int size, Random rng) {
        int[] all = new int[n];
        for (int i = 0; i < n; i++) all[i] = i;
        for (int i = 0; i < size; i++) {
            int j = i + rng.nextInt(n - i);
            int t = all[i];
            all[i] = all[j];
            all[j] = t;
        }
        return java.util.Arrays.copyOf(all, size);
    }

    /**
     * Binary search for the smallest index whose cumulative value is at least u. Example: cdf 0.2,
     * 0.7, 1.0 with u = 0.65 returns 1.
     */
    private static int findCumulativeBin(double[] cdf, double u) {
        int lo = 0, hi = cdf.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (cdf[mid] < u) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }
}
