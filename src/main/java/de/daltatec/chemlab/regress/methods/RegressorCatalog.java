/*
 * Collects the regression methods into one list of specs, each built by its own private factory
 * method. A spec bundles an id, display name and family with descriptive text. It also holds a run
 * factory that turns a dataset into the editable parameter list, an optional optimizer factory
 * describing a complexity scan over one parameter, and a trainer lambda that reads the chosen
 * values back from a parameter map and calls the fitting routine. Dataset-dependent bounds come
 * from maxComponents and maxNeighbours. The trainer lambdas read values through paramInt,
 * paramDouble, paramString and scalingOf, whose fallbacks match the run-factory defaults when a
 * key is absent or unparsable.
 */
package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.regress.RegressorFamily;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.optimize.ComplexityScanSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registry of the regression algorithms, spanning the chemometric, linear,
 * tree-ensemble, instance, kernel and neural {@link RegressorFamily families}.
 */
public final class RegressorCatalog {

    /**
     * Builds every spec afresh on each call and returns them in a fixed order: chemometric,
     * linear, tree ensemble, instance, kernel, then neural. The list is a new ArrayList each time,
     * so a caller may modify it without affecting later calls.
     */
    public static List<RegressorSpec> allRegressors() {
        List<RegressorSpec> all = new ArrayList<>();
        all.add(buildPlsr());
        all.add(buildPcr());
        all.add(buildLinearRegression());
        all.add(buildRidge());
        all.add(buildLasso());
        all.add(buildElasticNet());
        all.add(buildDecisionTree());
        all.add(buildRandomForest());
        all.add(buildGradientBoosting());
        all.add(buildAdaBoost());
        all.add(buildKnn());
        all.add(buildSvr());
        all.add(buildMlp());
        return all;
    }

    /**
     * The upper bound on components and its default, min(5, bound), both follow the dataset
     * through maxComponents, and the same bound caps the optimizer scan, so the scan never
     * proposes more latent variables than the run form allows. The trainer falls back to 5
     * components when the map lacks the key and passes the scaling resolved by scalingOf to the
     * NIPALS fit.
     */
    private static RegressorSpec buildPlsr() {
        return RegressorSpec.builder("plsr", "PLS Regression", RegressorFamily.CHEMOMETRIC)
                .setSummary("Partial least squares regression — projects onto latent variables "
                        + "that co-vary with the response. The workhorse for collinear GC–IMS feature tables.")
                .setNotes("Many correlated features, few samples; you want VIP and scores for interpretation.")
                .setTags("Wold, Sjöström & Eriksson (2001) PLS-regression, Chemom. Intell. Lab. Syst.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.intParam("components", "Latent variables", "Number of PLS latent variables",
                                Math.min(5, maxComponents(ds)), 1, maxComponents(ds), 1)))
                .setOptimizerFactory(ds -> new ComplexityScanSpec("components", "Latent variables (LVs)", 1,
                        maxComponents(ds), 1, "RMSECV vs number of latent variables", true))
                .setTrainer((ds, params, t) -> PlsrNipalsFit.fit(ds, paramInt(params, "components", 5),
                        scalingOf(params)))
                .build();
    }

    /**
     * Mirrors the PLS spec in its parameter and scan but trains through PlsrSvdFit. Like PLS, it
     * is one of only two specs whose scan passes true as the final ComplexityScanSpec argument.
     */
    private static RegressorSpec buildPcr() {
        return RegressorSpec.builder("pcr", "Principal Component Regression", RegressorFamily.CHEMOMETRIC)
                .setSummary("PCA on the features, then OLS on the retained principal-component scores. "
                        + "A well-conditioned baseline for wide, collinear spectra.")
                .setNotes("You want a stable linear model on decorrelated components; compare against PLSR.")
                .setTags("Jolliffe (1982) A note on the use of principal components in regression.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.intParam("components", "Principal components", "Number of retained principal components",
                                Math.min(5, maxComponents(ds)), 1, maxComponents(ds), 1)))
                .setOptimizerFactory(ds -> new ComplexityScanSpec("components", "Principal components", 1,
                        maxComponents(ds), 1, "RMSECV vs number of principal components", true))
                .setTrainer((ds, params, t) -> PlsrSvdFit.fit(ds, paramInt(params, "components", 5),
                        scalingOf(params)))
                .build();
    }

    /**
     * Has no run or optimizer factory, so no parameters are offered and the trainer ignores the
     * map entirely, calling the plain least-squares fit on the dataset.
     */
    private static RegressorSpec buildLinearRegression() {
        return RegressorSpec.builder("linreg", "Linear Regression (OLS)", RegressorFamily.LINEAR)
                .setSummary("Ordinary least squares via a stable SVD pseudo-inverse (min-norm solution "
                        + "when there are more features than samples).")
                .setNotes("Few, well-conditioned features; a transparent baseline.")
                .setReference("Unstable when features are collinear or m ≥ n — prefer Ridge/PLSR then.")
                .setTrainer((ds, params, t) -> LinearRegTrainer.ols(ds))
                .build();
    }

    /**
     * Exposes a single alpha. The trainer's fallback of 1.0 equals the form default, so a missing
     * or non-numeric value trains the same model as an untouched form. No optimizer factory is
     * set.
     */
    private static RegressorSpec buildRidge() {
        return RegressorSpec.builder("ridge", "Ridge Regression", RegressorFamily.LINEAR)
                .setSummary("L2-penalised least squares — shrinks collinear coefficients for a stable, "
                        + "well-conditioned fit.")
                .setNotes("Collinear features; you want all of them retained but shrunk.")
                .setTags("Hoerl & Kennard (1970) Ridge regression.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.doubleParam("alpha", "Alpha (L2)", "L2 regularization strength",
                                1.0, 0.001, 1000.0, 0.1)))
                .setTrainer((ds, params, t) -> LinearRegTrainer.ridge(ds, paramDouble(params, "alpha", 1.0)))
                .build();
    }

    /**
     * Reuses the elastic-net solver with the mixing ratio fixed at 1.0 and the tolerance fixed at
     * 1e-4, so only alpha and the iteration cap are under user control.
     */
    private static RegressorSpec buildLasso() {
        return RegressorSpec.builder("lasso", "Lasso Regression", RegressorFamily.LINEAR)
                .setSummary("L1-penalised least squares via coordinate descent — drives many coefficients "
                        + "to exactly zero, giving built-in feature selection.")
                .setNotes("You want a sparse model that names the few features that matter.")
                .setTags("Tibshirani (1996) Regression shrinkage and selection via the lasso.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.doubleParam("alpha", "Alpha (L1)", "L1 regularization strength",
                                0.1, 0.0001, 10.0, 0.01),
                        ParamSpec.intParam("maxIter", "Max iterations", "Coordinate-descent iterations",
                                1000, 100, 5000, 100)))
                .setTrainer((ds, params, t) -> LinearRegTrainer.elasticNet(ds,
                        paramDouble(params, "alpha", 0.1), 1.0,
                        paramInt(params, "maxIter", 1000), 1e-4))
                .build();
    }

    /**
     * Makes the same solver call as Lasso but reads the mixing ratio from l1Ratio, default 0.5. A
     * ratio of 1.0 makes the call identical to the Lasso spec's.
     */
    private static RegressorSpec buildElasticNet() {
        return RegressorSpec.builder("elasticnet", "Elastic Net", RegressorFamily.LINEAR)
                .setSummary("A blend of L1 and L2 penalties — sparse like Lasso but stable under groups "
                        + "of correlated features. The general regularised-linear workhorse.")
                .setNotes("Correlated feature groups where Lasso alone is unstable.")
                .setTags("Zou & Hastie (2005) Regularization and variable selection via the elastic net.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.doubleParam("alpha", "Alpha", "Overall regularization strength",
                                0.1, 0.0001, 10.0, 0.01),
                        ParamSpec.doubleParam("l1Ratio", "L1 ratio", "0 = Ridge, 1 = Lasso",
                                0.5, 0.0, 1.0, 0.05),
                        ParamSpec.intParam("maxIter", "Max iterations", "Coordinate-descent iterations",
                                1000, 100, 5000, 100)))
                .setTrainer((ds, params, t) -> LinearRegTrainer.elasticNet(ds,
                        paramDouble(params, "alpha", 0.1), paramDouble(params, "l1Ratio", 0.5),
                        paramInt(params, "maxIter", 1000), 1e-4))
                .build();
    }

    /**
     * The depth scan uses fixed bounds of 1 to 20 in steps of 1, the same range as the run form,
     * rather than bounds derived from the dataset.
     */
    private static RegressorSpec buildDecisionTree() {
        return RegressorSpec.builder("dtree_r", "Decision Tree", RegressorFamily.TREE_ENSEMBLE)
                .setSummary("A single CART regression tree (variance-reduction splits). Interpretable "
                        + "but high-variance on its own.")
                .setNotes("A quick, readable nonlinear baseline; inspect the split structure.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.intParam("maxDepth", "Max depth", "Deepest allowed tree", 6, 1, 20, 1),
                        ParamSpec.intParam("minLeaf", "Min samples / leaf", "Minimum rows in a leaf", 2, 1, 20, 1)))
                .setOptimizerFactory(ds -> new ComplexityScanSpec("maxDepth", "Max depth", 1, 20, 1,
                        "RMSECV vs tree depth", false))
                .setTrainer((ds, params, t) -> EnsembleTrainer.trainSingleTree(ds,
                        paramInt(params, "maxDepth", 6), paramInt(params, "minLeaf", 2)))
                .build();
    }

    /**
     * The tree-count scan covers 10 to 500 in steps of 10, matching the run form. The trainer
     * passes the fixed constant 42L as its last argument, as do the boosting, AdaBoost and MLP
     * trainers.
     */
    private static RegressorSpec buildRandomForest() {
        return RegressorSpec.builder("rf_r", "Random Forest", RegressorFamily.TREE_ENSEMBLE)
                .setSummary("Bootstrap-aggregated regression trees with per-node feature subsampling. "
                        + "Robust, low-tuning, and reports feature importance for free.")
                .setNotes("Nonlinear responses; a strong default that rarely overfits.")
                .setReference("On datasets above ~6000 samples each tree is grown on a random subsample "
                        + "of the rows (max-samples subsampling) for speed.")
                .setTags("Breiman (2001) Random Forests.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.intParam("trees", "Trees", "Number of trees in the forest", 200, 10, 500, 10),
                        ParamSpec.intParam("maxDepth", "Max depth", "Deepest allowed tree", 12, 1, 30, 1),
                        ParamSpec.intParam("minLeaf", "Min samples / leaf", "Minimum rows in a leaf", 2, 1, 20, 1),
                        ParamSpec.doubleParam("featureFraction", "Feature fraction",
                                "Fraction of features tried per split", 0.5, 0.1, 1.0, 0.05)))
                .setOptimizerFactory(ds -> new ComplexityScanSpec("trees", "Number of trees", 10, 500, 10,
                        "RMSECV vs number of trees", false))
                .setTrainer((ds, params, t) -> EnsembleTrainer.trainForest(ds,
                        paramInt(params, "trees", 200), paramInt(params, "maxDepth", 12),
                        paramInt(params, "minLeaf", 2), paramDouble(params, "featureFraction", 0.5), 42L))
                .build();
    }

    /**
     * All four parameters fall back to the form defaults (100 stages, rate 0.1, depth 3, leaf 2)
     * when missing or unparsable. The scan varies only the iteration count, from 10 to 500 in
     * steps of 10.
     */
    private static RegressorSpec buildGradientBoosting() {
        return RegressorSpec.builder("gbr", "Gradient Boosting", RegressorFamily.TREE_ENSEMBLE)
                .setSummary("Stage-wise least-squares boosting of shallow regression trees. Often the most "
                        + "accurate tree method when carefully tuned.")
                .setNotes("You can afford to tune learning rate × iterations for top accuracy.")
                .setReference("On datasets above ~6000 samples each stage is fit on a random subsample "
                        + "(stochastic gradient boosting) for speed.")
                .setTags("Friedman (2001) Greedy function approximation: a gradient boosting machine.",
                         "Friedman (2002) Stochastic gradient boosting.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.intParam("iterations", "Iterations", "Number of boosting stages", 100, 10, 500, 10),
                        ParamSpec.doubleParam("learningRate", "Learning rate", "Shrinkage per stage",
                                0.1, 0.01, 1.0, 0.01),
                        ParamSpec.intParam("maxDepth", "Max depth", "Depth of each stage's tree", 3, 1, 8, 1),
                        ParamSpec.intParam("minLeaf", "Min samples / leaf", "Minimum rows in a leaf", 2, 1, 20, 1)))
                .setOptimizerFactory(ds -> new ComplexityScanSpec("iterations", "Boosting iterations", 10, 500, 10,
                        "RMSECV vs number of boosting stages", false))
                .setTrainer((ds, params, t) -> EnsembleTrainer.trainGradientBoost(ds,
                        paramInt(params, "iterations", 100), paramDouble(params, "learningRate", 0.1),
                        paramInt(params, "maxDepth", 3), paramInt(params, "minLeaf", 2), 42L))
                .build();
    }

    /**
     * The estimator scan of 10 to 300 mirrors the form's range. Base-tree depth is limited to 6
     * here, against 8 for gradient boosting.
     */
    private static RegressorSpec buildAdaBoost() {
        return RegressorSpec.builder("adaboost_r", "AdaBoost", RegressorFamily.TREE_ENSEMBLE)
                .setSummary("Drucker's AdaBoost.R2 — reweights hard samples across successive trees, "
                        + "combining them by a weighted median.")
                .setNotes("A boosting alternative to gradient boosting, robust to a few outliers.")
                .setReference("On datasets above ~6000 samples each round samples a capped number of "
                        + "(weighted) rows for speed.")
                .setTags("Drucker (1997) Improving regressors using boosting techniques.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.intParam("estimators", "Estimators", "Number of boosting rounds", 50, 10, 300, 10),
                        ParamSpec.intParam("maxDepth", "Max depth", "Depth of each base tree", 3, 1, 6, 1),
                        ParamSpec.intParam("minLeaf", "Min samples / leaf", "Minimum rows in a leaf", 2, 1, 20, 1)))
                .setOptimizerFactory(ds -> new ComplexityScanSpec("estimators", "Boosting rounds", 10, 300, 10,
                        "RMSECV vs number of rounds", false))
                .setTrainer((ds, params, t) -> EnsembleTrainer.trainAdaBoost(ds,
                        paramInt(params, "estimators", 50), paramInt(params, "maxDepth", 3),
                        paramInt(params, "minLeaf", 2), 42L))
                .build();
    }

    /**
     * The upper bound on k follows maxNeighbours, so a 4-sample dataset allows k from 1 to 3 and
     * defaults to min(5, 3) = 3. The weighting flag is true only for the exact string Distance. A
     * missing value falls back to Distance, while any other string, including a different letter
     * case, selects uniform weighting.
     */
    private static RegressorSpec buildKnn() {
        return RegressorSpec.builder("knn_r", "k-Nearest Neighbours", RegressorFamily.INSTANCE)
                .setSummary("Predicts the (optionally distance-weighted) mean target of the k closest "
                        + "training samples in standardized feature space.")
                .setNotes("Smooth local structure, enough samples to populate the neighbourhood.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.intParam("k", "Neighbours (k)", "Number of neighbours averaged",
                                Math.min(5, maxNeighbours(ds)), 1, maxNeighbours(ds), 1),
                        ParamSpec.enumParam("weighting", "Weighting", "How neighbours are combined",
                                "Distance", List.of("Uniform", "Distance"))))
                .setOptimizerFactory(ds -> new ComplexityScanSpec("k", "Neighbours (k)", 1, maxNeighbours(ds), 1,
                        "RMSECV vs number of neighbours", false))
                .setTrainer((ds, params, t) -> KnnRegModel.train(ds, paramInt(params, "k", 5),
                        "Distance".equals(paramString(params, "weighting", "Distance"))))
                .build();
    }

    /**
     * Passes the kernel name through as text. SvrTrainer treats anything other than Linear
     * (ignoring case) as RBF and replaces a gamma of 0, the default, by one over the feature
     * count. No optimizer factory is set.
     */
    private static RegressorSpec buildSvr() {
        return RegressorSpec.builder("svr", "Support Vector Regression", RegressorFamily.KERNEL)
                .setSummary("ε-insensitive support vector regression with an RBF or linear kernel — "
                        + "captures smooth nonlinear responses with a sparse support set.")
                .setNotes("Nonlinear response, moderate sample count; robust to a few outliers.")
                .setReference("Forms a dense n×n kernel matrix — above ~2500 samples it trains on a "
                        + "seeded random subsample for tractability.")
                .setTags("Drucker et al. (1997) Support vector regression machines.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.doubleParam("C", "C (penalty)", "Trade-off between flatness and error",
                                1.0, 0.01, 1000.0, 0.1),
                        ParamSpec.doubleParam("epsilon", "Epsilon", "Width of the insensitive tube",
                                0.1, 0.0, 5.0, 0.01),
                        ParamSpec.doubleParam("gamma", "Gamma (RBF)", "RBF kernel width (0 = 1/features)",
                                0.0, 0.0, 10.0, 0.01),
                        ParamSpec.enumParam("kernel", "Kernel", "Kernel function", "RBF",
                                List.of("RBF", "Linear"))))
                .setTrainer((ds, params, t) -> SvrTrainer.trainSvr(ds,
                        paramDouble(params, "C", 1.0), paramDouble(params, "epsilon", 0.1),
                        paramDouble(params, "gamma", 0.0), paramString(params, "kernel", "RBF")))
                .build();
    }

    /**
     * The only trainer that forwards the lambda's third argument t. A hidden2 of 0 is the form
     * default. The width scan covers 2 to 64 in steps of 2, narrower than the form's 2 to 128.
     */
    private static RegressorSpec buildMlp() {
        return RegressorSpec.builder("mlp_r", "Neural Network (MLP)", RegressorFamily.NEURAL)
                .setSummary("A multilayer perceptron with one or two ReLU hidden layers and a linear "
                        + "output, trained by momentum SGD on the squared-error loss.")
                .setNotes("Enough samples to fit a flexible nonlinear map; inspect the loss curve.")
                .setRunFactory(ds -> List.of(
                        ParamSpec.intParam("hidden1", "Hidden units (layer 1)", "First hidden-layer width",
                                16, 2, 128, 1),
                        ParamSpec.intParam("hidden2", "Hidden units (layer 2)", "Second layer width (0 = none)",
                                0, 0, 128, 1),
                        ParamSpec.doubleParam("learningRate", "Learning rate", "SGD step size",
                                0.01, 1e-4, 1.0, 0.001),
                        ParamSpec.intParam("epochs", "Epochs", "Training passes over the data",
                                200, 20, 2000, 20),
                        ParamSpec.doubleParam("l2", "L2 penalty", "Weight-decay strength",
                                1e-4, 0.0, 0.1, 0.0001)))
                .setOptimizerFactory(ds -> new ComplexityScanSpec("hidden1", "Hidden units (layer 1)", 2, 64, 2,
                        "RMSECV vs first-layer width", false))
                .setTrainer((ds, params, t) -> MlpTrainer.train(ds,
                        paramInt(params, "hidden1", 16), paramInt(params, "hidden2", 0),
                        paramDouble(params, "learningRate", 0.01), paramInt(params, "epochs", 200),
                        paramDouble(params, "l2", 1e-4), 42L, t))
                .build();
    }

    // Shared helpers ------------------------------------------------------

    private static int maxComponents(Dataset ds) {
        // With no dataset, a fixed bound of 10 is used. Otherwise the bound is the smaller of
        // feature count and samples minus one, capped at 30 and never below 1. For example, 100
        // features and 20 samples give 19, and 8 features with 50 samples give 8. A single sample
        // gives min(f, 0) = 0, which is raised to 1.
        if (ds == null) return 10;
        return Math.max(1, Math.min(30, Math.min(ds.featureCount(), ds.sampleCount() - 1)));
    }

    private static int maxNeighbours(Dataset ds) {
        // With no dataset the bound is 15. Otherwise it is samples minus one, capped at 30 and
        // floored at 1: 100 samples give 99, capped to 30, and 1 sample gives 0, raised to 1.
        if (ds == null) return 15;
        return Math.max(1, Math.min(30, ds.sampleCount() - 1));
    }

    /**
     * Resolves the feature-scaling choice from the parameter map; defaults to
     * unit-variance, accepts either the enum name or its label.
     */
    private static Scaling scalingOf(Map<String, Object> params) {
        // Compares the value's string form against each constant's name and label in declaration
        // order and returns the first match. A null, absent or unmatched value yields
        // UNIT_VARIANCE rather than failing.
        Object value = params.get("scaling");
        if (value != null) {
            String s = value.toString();
            for (Scaling sc : Scaling.values()) {
                // Matching the label as well lets a map filled with display text resolve to the
                // same constant as one filled with enum names.
                if (sc.name().equals(s) || sc.label().equals(s)) return sc;
            }
        }
        return Scaling.UNIT_VARIANCE;
    }

    /**
     * A Number is truncated by intValue, so a Double 2.9 gives 2, whereas a numeric string is
     * rounded, so "2.9" gives 3 and "2.5" gives 3. An unparsable string or any other type,
     * including null, returns the fallback.
     */
    static int paramInt(Map<String, Object> params, String name, int fallback) {
        Object value = params.get(name);
        if (value instanceof Number number) return number.intValue();
        if (value instanceof String text) {
            try { return (int) Math.round(Double.parseDouble(text)); } catch (NumberFormatException e) { return fallback; }
        }
        return fallback;
    }

    /**
     * Accepts a Number or a numeric string; anything else, or a string that fails to parse, yields
     * the fallback. No range check is applied, so values outside the form limits pass through
     * unchanged.
     */
    static double paramDouble(Map<String, Object> params, String name, double fallback) {
        Object value = params.get(name);
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof String text) {
            try { return Double.parseDouble(text); } catch (NumberFormatException e) { return fallback; }
        }
        return fallback;
    }

    /**
     * Any non-null value is converted with toString, so a non-string entry still produces text.
     * Only an absent key or a null value gives the fallback.
     */
    static String paramString(Map<String, Object> params, String name, String fallback) {
        Object value = params.get(name);
        return value != null ? value.toString() : fallback;
    }
}
