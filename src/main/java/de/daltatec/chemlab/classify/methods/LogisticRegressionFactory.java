package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;

import java.util.List;

/**
 * Multinomial logistic regression with an L2 penalty, fitted by full-batch gradient descent on
 * standardised features; the same softmax model {@link SgdLogisticMethods} fits in mini-batches.
 */
public final class LogisticRegressionFactory {

    private LogisticRegressionFactory() { }

    /** The logistic regression classifier; stacking also uses it as its meta-learner. */
    public static Classifier create() {
        return Classifier.builder("logreg", "Logistic Regression", ClassifierFamily.LINEAR)
                .describe("Multinomial (softmax) logistic regression with an L2 penalty — a linear, "
                        + "probabilistic model with one coefficient per feature and class.")
                .setUsage("A calibrated linear baseline for two or more classes; for wide tables keep "
                        + "the penalty high enough to avoid overfitting.")
                .setCitation("Two or more classes; features are standardized internally.")
                .tags("Hastie, Tibshirani & Friedman (2009), ch. 4.4")
                .runFactory(LogisticRegressionFactory::parameters)
                .optimizer(ds -> ClassifierSupport.logScanParameter(parameters(ds), "alpha", "L2 penalty (α)",
                        "The penalty strength, one fit per power of ten: the scanned value is log\u2081\u2080 α."))
                .trainer((data, options, progress) -> fit(data,
                        ClassifierSupport.getDouble(options, "alpha", 0.01),
                        ClassifierSupport.getInt(options, "maxIter", 500), progress))
                .build();
    }

    private static List<ParamSpec> parameters(Dataset dataset) {
        return List.of(
                ParamSpec.doubleParam("alpha", "L2 penalty (α)",
                        "Penalty on every coefficient except the intercepts", 0.01, 1.0e-4, 100.0, 0.01),
                ParamSpec.intParam("maxIter", "Iterations",
                        "Full-batch gradient steps", 500, 50, 5000, 50));
    }

    private static LogisticRegressionModel fit(Dataset data, double alpha, int iterations,
                                               CancellableProgress progress) {
        // On standardised features the loss curvature is at most about (p + 1) / 2 + α, so a step
        // of its inverse always descends; one batch holding every sample makes each epoch one step.
        double step = 1.0 / (0.5 * (data.featureCount() + 1) + alpha);
        return SgdLogisticMethods.fit(data, alpha, iterations, step, Integer.MAX_VALUE, 0L, progress);
    }
}
