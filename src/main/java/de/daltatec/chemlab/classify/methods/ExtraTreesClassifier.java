/*
 * Registers the Extra Trees classifier by reusing RandomForestMethods.fit with the
 * random-threshold flag fixed to true. Bootstrap resampling is off unless the user enables it. The
 * parameter list borrows the forest's features-per-split and seed specs. The trainer reads each
 * option with a fallback, so an absent key still trains. The optimizer tunes only the tree count,
 * from 10 to 500 in steps of 30.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;

/**
 * Extremely Randomized Trees (Geurts et al. 2006): like a random forest but
 * with random split thresholds instead of exhaustive threshold scans and, by
 * default, no bootstrap — each tree sees the full training set. Shares the
 * tree machinery of the random forest.
 */
public final class ExtraTreesClassifier {

    public static Classifier create() {
        // The fallback values for trees, maxDepth and minSamplesLeaf (200, 12, 1) and bootstrap
        // false match the declared defaults. mtry falls back to 0, and its spec comes from
        // RandomForestMethods.featuresPerSplit, so the option key must match the name used there.
        return Classifier.builder("extratrees", "Extra Trees",
                        ClassifierFamily.TREE_ENSEMBLE)
                .describe("Extremely randomized trees — random split thresholds "
                        + "instead of exhaustive scans, grown on the whole "
                        + "sample by default; probabilities are averaged leaf "
                        + "distributions.")
                .setUsage("Random-Forest alternative when training speed "
                        + "matters or the forest overfits; the extra "
                        + "randomization trades a little bias for lower "
                        + "variance.")
                .setCitation("No scaling needed; same practical requirements "
                        + "as a Random Forest.")
                .tags("Geurts, Ernst & Wehenkel (2006)")
                .runFactory(ExtraTreesClassifier::parameters)
                .optimizer(dataset -> new ParameterSweep("trees",
                        "Number of trees", 10, 500, 30,
                        "Trees in the ensemble.", false))
                .trainer((data, options, progress) -> RandomForestMethods.fit(
                        data,
                        ClassifierSupport.getInt(options, "trees", 200),
                        ClassifierSupport.getInt(options, "maxDepth", 12),
                        ClassifierSupport.getInt(options, "minSamplesLeaf", 1),
                        ClassifierSupport.getInt(options, "mtry", 0),
                        ClassifierSupport.getBoolean(options, "bootstrap", false),
                        true,   // random thresholds
                        ClassifierSupport.getInt(options, "seed", 42)))
                .build();
    }

    private static List<ParamSpec> parameters(Dataset dataset) {
        // The dataset only matters through featuresPerSplit; every other spec has fixed ranges.
        return List.of(
                ParamSpec.intParam("trees", "Trees",
                        "Number of trees in the ensemble", 200, 10, 1000, 10),
                ParamSpec.intParam("maxDepth", "Max depth",
                        "Maximum depth of each tree", 12, 1, 30, 1),
                ParamSpec.intParam("minSamplesLeaf", "Min samples per leaf",
                        "Smallest number of training samples allowed in a leaf",
                        1, 1, 20, 1),
                RandomForestMethods.featuresPerSplit(dataset),
                ParamSpec.booleanParam("bootstrap", "Bootstrap sampling",
                        "Grow each tree on a bootstrap resample instead of "
                                + "the full training set (classic Extra Trees "
                                + "uses the full set)", false),
                RandomForestMethods.seedParam());
    }
}
