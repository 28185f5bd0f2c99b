/*
 * Holds the shared base-model switches for the meta-ensembles. It turns an option map into the
 * list of base classifiers to combine and builds a default option map for any classifier.
 * baseClassifiers reads each switch with the same default that baseParameters declares, so an
 * absent key acts like the UI default. defaultOptions lets the ensembles train every base without
 * options of its own.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pool of base classifiers the meta-ensembles (voting and stacking)
 * combine.
 */
final class BaseClassifierCatalog {

    /** Parameter list for the base-model selection, shared by both meta ensembles. */
    static List<ParamSpec> baseParameters() {
        return List.of(
                ParamSpec.booleanParam("useLda", "Use LDA",
                        "Include shrinkage Linear Discriminant Analysis as "
                                + "a base model", true),
                ParamSpec.booleanParam("useKnn", "Use k-NN",
                        "Include k-nearest neighbours as a base model", true),
                ParamSpec.booleanParam("useRf", "Use Random Forest",
                        "Include a random forest as a base model", true),
                ParamSpec.booleanParam("useGnb", "Use Naive Bayes",
                        "Include Gaussian Naive Bayes as a base model", false),
                ParamSpec.booleanParam("useLogreg", "Use Logistic Regression",
                        "Include multinomial logistic regression as a base model",
                        false));
    }

    /**
     * Instantiates the enabled base models. Requires at least two so the
     * combination is meaningful; defaults enable LDA, k-NN and a random
     * forest.
     */
    static List<Classifier> baseClassifiers(Map<String, Object> options) {
        // Bases are added in a fixed order (LDA, k-NN, forest, naive Bayes, logistic regression),
        // and stacking lays out its meta-feature columns in this order.
        List<Classifier> bases = new ArrayList<>();
        if (ClassifierSupport.getBoolean(options, "useLda", true)) {
            bases.add(LdaFactory.create());
        }
        if (ClassifierSupport.getBoolean(options, "useKnn", true)) {
            bases.add(KnnFactory.create());
        }
        if (ClassifierSupport.getBoolean(options, "useRf", true)) {
            bases.add(RandomForestMethods.create());
        }
        if (ClassifierSupport.getBoolean(options, "useGnb", false)) {
            bases.add(GaussianNbTrainer.createClassifier());
        }
        if (ClassifierSupport.getBoolean(options, "useLogreg", false)) {
            bases.add(LogisticRegressionFactory.create());
        }
        // Fewer than two enabled bases fails before any training: enabling only "useLda", or
        // switching all five off, throws here.
        if (bases.size() < 2) {
            throw new IllegalArgumentException("An ensemble needs at least two "
                    + "base classifiers — enable one more base model to combine.");
        }
        return bases;
    }

    /** Default option map for a base model's own run-factory. */
    static Map<String, Object> defaultOptions(Classifier base, Dataset data) {
        // Asks the classifier for the parameter specs it lists for this particular dataset, so
        // data-dependent defaults are computed on the rows passed in (a fold subset or the full
        // table); the LinkedHashMap keeps the spec order.
        Map<String, Object> options = new LinkedHashMap<>();
        for (ParamSpec param : base.run(data)) {
            options.put(param.getName(), param.getDefaultValue());
        }
        return options;
    }
}
