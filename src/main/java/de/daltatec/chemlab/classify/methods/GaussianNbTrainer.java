package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.Trainer;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;

import java.util.List;

/**
 * Factory for the Gaussian Naive Bayes {@link Classifier} — per-class
 * feature-wise Gaussians with independent features and a numerical variance
 * floor of {@code varSmoothing × max-variance}. A single parameter, scanned on
 * a log scale by the optimizer.
 */
public final class GaussianNbTrainer {

    /** Builds the Gaussian Naive Bayes classifier descriptor (spec + factory + optimizer + trainer). */
    public static Classifier createClassifier() {
        // A missing varSmoothing falls back to 1e-9, the default that paramSpecs declares.
        Trainer trainer = (dataset, parameters, progress) -> fit(
                dataset,
                ClassifierSupport.getDouble(parameters, "varSmoothing", 1.0e-9));
        return Classifier.builder("gnb", "Gaussian Naive Bayes", ClassifierFamily.PROBABILISTIC)
                .describe("Per-class Gaussian likelihoods with independent features — extremely "
                        + "fast, surprisingly strong baseline.")
                .setUsage("Quick probabilistic baseline, small sample counts, or as a reference "
                        + "against more flexible models.")
                .setCitation("Two or more classes; roughly unimodal feature distributions per "
                        + "class work best.")
                .tags("Hand & Yu (2001)")
                .runFactory(GaussianNbTrainer::paramSpecs)
                .optimizer(data -> ClassifierSupport.logScanParameter(
                        paramSpecs(data),
                        "varSmoothing",
                        "Variance smoothing",
                        "The floor added to every per-class variance, as a fraction of the "
                                + "largest feature variance, one fit per power of ten: "
                                + "the scanned value is log₁₀ of that fraction."))
                .trainer(trainer)
                .build();
    }

    /** Exposes the single magnitude parameter of this method. */
    private static List<ParamSpec> paramSpecs(final Dataset dataset) {
        return List.of(ParamSpec.doubleParam("varSmoothing", "Variance smoothing",
                "Fraction of the largest feature variance added to all variances for numerical stability",
                1.0e-9, 1.0e-12, 1.0e-3, 1.0e-9));
    }

    /**
     * Fits per-class feature means and variances (population variances), one
     * common variance floor of
     * {@code max(varSmoothing × largestGlobalFeatureVariance, 1e-12)}, and
     * class priors from the label frequencies.
     *
     * @param dataset      the training data
     * @param varSmoothing variance floor as a fraction of the largest feature variance
     * @return the fitted model
     */
    static GaussianNbModel fit(final Dataset dataset, final double varSmoothing) {
        List<String> labels = dataset.distinctLabels();
        int nClasses = labels.size();
        int n = dataset.sampleCount();
        int p = dataset.featureCount();
        int[] classIdx = ClassifierSupport.classIndices(dataset, labels);
        double[][] values = dataset.getValues();

        double[][] means = new double[nClasses][p];
        double[][] variances = new double[nClasses][p];
        int[] classCounts = new int[nClasses];
        for (int i = 0; i < n; i++) {
            classCounts[classIdx[i]]++;
            for (int j = 0; j < p; j++) {
                means[classIdx[i]][j] += values[i][j];
            }
        }
        for (int c = 0; c < nClasses; c++) {
            for (int j = 0; j < p; j++) {
                // A class without samples keeps zero means instead of dividing by zero. The same
                // guard is applied to variances and priors.
                means[c][j] /= Math.max(1, classCounts[c]);
            }
        }
        // This second pass takes deviations from the finished class means, so it must run after
        // the division above.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < p; j++) {
                double d = values[i][j] - means[classIdx[i]][j];
                variances[classIdx[i]][j] += d * d;
            }
        }
        for (int c = 0; c < nClasses; c++) {
            for (int j = 0; j < p; j++) {
                // These are population variances (divided by count, not count − 1), so a class
                // with one sample has variance 0 until the floor is added.
                variances[c][j] /= Math.max(1, classCounts[c]);
            }
        }

        // one common variance floor, relative to the largest global feature variance
        double[] globalMean = new double[p];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < p; j++) {
                globalMean[j] += values[i][j];
            }
        }
        double largestVariance = 0.0;
        for (int j = 0; j < p; j++) {
            // This is the global population variance over all samples, ignoring class.
            globalMean[j] /= n;
            double variance = 0.0;
            for (int i = 0; i < n; i++) {
                double d = values[i][j] - globalMean[j];
                variance += d * d;
            }
            largestVariance = Math.max(largestVariance, variance / n);
        }
        // For example, varSmoothing 1e-9 and a largest variance of 400 give a floor of 4e-7, added
        // to every class and feature. If all features are constant, the floor is 1e-12.
        double epsilon = Math.max(varSmoothing * largestVariance, 1e-12);
        for (int c = 0; c < nClasses; c++) {
            for (int j = 0; j < p; j++) {
                variances[c][j] += epsilon;
                if (variances[c][j] < 1e-12) {
                    variances[c][j] = 1e-12;
                }
            }
        }

        double[] logPriors = new double[nClasses];
        for (int c = 0; c < nClasses; c++) {
            // Priors are label frequencies: 30 of 120 samples give log 0.25 ≈ −1.386.
            logPriors[c] = Math.log(Math.max(1, classCounts[c]) / (double) n);
        }

        return new GaussianNbModel(labels, means, variances, logPriors);
    }

}
