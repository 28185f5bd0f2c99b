/*
 * Builds both the PLS-DA and the OPLS-DA classifier entry through one builder path selected by the
 * opls flag. The trainer turns the run's parameter map into ModelOptions and lets
 * PlsDaEngine.selectFeatures fit, possibly on VIP-selected features. It wraps the fitted model in
 * a PlsDaClassifierModel, with a FeatureSubsetModel layer on top when a subset was chosen.
 * Component limits are derived from the sample and feature counts both in the parameter form and
 * in the sweep. modelOptions is public, so other callers build their options from the same
 * defaults the trainer uses.
 */
package de.daltatec.chemlab.classify.methods;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.ClassifierFamily;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.optimize.ParameterSweep;
import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.ModelType;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.engine.PlsDaEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The PLS-DA and OPLS-DA classifiers over {@link PlsDaEngine}, optionally refitted on the
 * features whose VIP passes a threshold ({@link FeatureSubsetModel}).
 */
public final class PlsDaMethods {

    private PlsDaMethods() { }

    /** The PLS-DA classifier (id "plsda"). */
    public static Classifier plsDa() {
        return create(false);
    }

    /** The OPLS-DA classifier (id "oplsda"). */
    public static Classifier oplsDa() {
        return create(true);
    }

    /**
     * The default predictive component count for {@code k} classes: k − 1 for OPLS-DA and
     * max(2, k − 1) for PLS-DA.
     */
    public static int defaultComponents(boolean opls, Dataset dataset) {
        int k = dataset.classCount();
        // Example: 2 classes give 1 component for OPLS-DA and 2 for PLS-DA, while 4 classes give 3
        // for both.
        return opls ? Math.max(1, k - 1) : Math.max(2, k - 1);
    }

    private static Classifier create(boolean opls) {
        // OPLS-DA sweeps the orthogonal count from 0 to min(10, n − 2), and PLS-DA sweeps
        // components from 1 to min(15, n − 2, p). Both upper bounds are floored at 1, so 12
        // samples with 200 features scan PLS components 1..10. The trainer ignores the progress
        // argument.
        return Classifier.builder(opls ? "oplsda" : "plsda", opls ? "OPLS-DA" : "PLS-DA",
                        ClassifierFamily.CHEMOMETRIC)
                .describe(opls
                        ? "Orthogonal PLS discriminant analysis: separates the class-predictive variation from "
                                + "orthogonal (class-unrelated) variation, which keeps the scores easy to read."
                        : "Partial least squares discriminant analysis: latent components that maximise the "
                                + "covariance between the features and the class indicators.")
                .setUsage("The chemometric standard for wide, collinear tables (spectra, GC-IMS areas); "
                        + "VIP scores show which features separate the classes.")
                .setCitation("Two or more classes; choose the scaling to suit the data and keep the "
                        + "component count as small as still predicts well (highest Q²).")
                .tags(opls ? "Trygg & Wold (2002)" : "Barker & Rayens (2003)")
                .runFactory(ds -> parameters(opls, ds))
                .optimizer(ds -> opls
                        ? new ParameterSweep("orthogonal", "Orthogonal components", 0,
                                Math.max(1, Math.min(10, ds.sampleCount() - 2)), 1, "Orthogonal components.", true)
                        : new ParameterSweep("components", "Components", 1,
                                Math.max(1, Math.min(15, Math.min(ds.sampleCount() - 2, ds.featureCount()))), 1,
                                "Latent components.", true))
                .trainer((data, options, progress) -> fit(opls, data, options))
                .build();
    }

    private static List<ParamSpec> parameters(boolean opls, Dataset dataset) {
        // The cap is the smallest of 15, n − 2 and p, but at least 1: 5 samples with 100 features
        // allow 3 components.
        int maxComponents = Math.max(1, Math.min(15, Math.min(dataset.sampleCount() - 2, dataset.featureCount())));
        List<String> scalings = new ArrayList<>();
        // The scaling choices are the enum labels in declaration order; scalingOf maps a chosen
        // label back to its constant.
        for (Scaling s : Scaling.values()) scalings.add(s.label());
        List<ParamSpec> specs = new ArrayList<>();
        // The default is clamped to the cap, so 20 classes, whose default would be 19, start at
        // 15.
        specs.add(ParamSpec.intParam("components", opls ? "Predictive components" : "Components",
                "Number of predictive latent components",
                Math.min(defaultComponents(opls, dataset), maxComponents), 1, maxComponents, 1));
        if (opls) {
            // Unlike the sweep, the form's orthogonal range is a fixed 0 to 10, independent of the
            // dataset.
            specs.add(ParamSpec.intParam("orthogonal", "Orthogonal components",
                    "Number of orthogonal (class-unrelated) components", 1, 0, 10, 1));
        }
        specs.add(ParamSpec.enumParam("scaling", "Scaling", "Column scaling before the fit",
                Scaling.UNIT_VARIANCE.label(), scalings));
        // The default 0 keeps every feature.
        specs.add(ParamSpec.doubleParam("vipThreshold", "VIP threshold",
                "Refit on the features whose VIP exceeds this value (0 = use every feature)", 0.0, 0.0, 3.0, 0.1));
        specs.add(ParamSpec.booleanParam("permutation", "Permutation test",
                "Test the model against models fitted on permuted class labels", false));
        return specs;
    }

    /**
     * The model options a run's parameters ask for; the complexity search adds its validation
     * settings to them.
     */
    public static ModelOptions modelOptions(boolean opls, Dataset data, Map<String, Object> p) {
        // Missing keys fall back to defaultComponents (not clamped to the form's cap here), 1
        // orthogonal component, unit-variance scaling and a VIP threshold of 0.
        return new ModelOptions()
                .setModelType(opls ? ModelType.OPLS_DA : ModelType.PLS_DA)
                .setComponents(ClassifierSupport.getInt(p, "components", defaultComponents(opls, data)))
                .setOrthogonalComponents(ClassifierSupport.getInt(p, "orthogonal", 1))
                .setScaling(scalingOf(p.get("scaling")))
                .setVipThreshold(ClassifierSupport.getDouble(p, "vipThreshold", 0.0));
    }

    private static ClassifierModel fit(boolean opls, Dataset data, Map<String, Object> p) {
        ModelOptions options = modelOptions(opls, data, p);
        // selectFeatures performs the fit and any VIP-based selection; the options decide whether
        // a subset is taken.
        PlsDaEngine.Selected selected = PlsDaEngine.selectFeatures(data, options);
        PlsDaClassifierModel inner = new PlsDaClassifierModel(selected.model());
        // A null index array means no subset was taken, so the plain model is returned without a
        // wrapper.
        if (selected.selectedIndices() == null) {
            return inner;
        }
        // The wrapper gets the selected indices together with the full feature count. It also gets
        // the VIP threshold, the scores from the full and the selected fit, and the engine's
        // sufficiency flag.
        return new FeatureSubsetModel(inner, selected.selectedIndices(), data.featureCount(),
                options.getVipThreshold(), selected.allScores(), selected.selectedScores(),
                selected.sufficientSelection());
    }

    /** The scaling named by its label or constant name; unit variance otherwise. */
    private static Scaling scalingOf(Object value) {
        if (value != null) {
            for (Scaling s : Scaling.values()) {
                // The comparison goes through toString, so a String holding either the label or
                // the constant name matches; within each constant the label is tested first.
                if (s.label().equals(value.toString()) || s.name().equals(value.toString())) return s;
            }
        }
        // A null or unrecognised value gives unit variance, the same default the form offers.
        return Scaling.UNIT_VARIANCE;
    }
}
