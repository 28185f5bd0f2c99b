/*
 * Fits discriminant models on a dataset, either one class against all others or one chosen pair of
 * classes, and reports per-variable diagnostics with fit quality. Both entry points can restrict
 * the columns to selectedVariables. They build options through configureModel, fit and evaluate
 * with PlsDaEngine, and then map per-variable vectors back to the full scene width with
 * expandToSamples, so results line up with the scene's columns. One-vs-rest relabels every sample
 * as its own class or as a synthetic rest label from restLabel. The pair analysis keeps only rows
 * of the two classes and orients loading signs toward classB. Undersized classes get a placeholder
 * in one-vs-rest but raise an exception in the pair analysis.
 */
package de.daltatec.chemlab.engine;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.ModelType;
import de.daltatec.chemlab.core.PlsFitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Gezielte DA-Verfahren.
 *
 * <p><b>„Eins gegen den Rest":</b> je Klasse eine PLS-DA/OPLS-DA der
 * Variante „diese Klasse gegen alle anderen" – ergibt fuer jede Klasse ihren
 * eigenen Diagnostik-Satz.</p>
 *
 * <p><b>Klassenpaar-Fokus:</b> ein OPLS-DA-Modell zwischen genau zwei Klassen.</p>
 */
public final class PairwiseDa {

    /** Beschreibt eine Klasse innerhalb eines One-vs-Rest-Vergleichs. */
    public record ClassScores(String className,
                              int positiveCount,
                              int negativeCount,
                              double[] importance,
                              double q2,
                              double r2) { }

    /** Ergebnis der One-vs-Rest-Analyse. */
    public record OneVsRestResult(List<ClassScores> classes,
                                  boolean oplsDa,
                                  int latentVariables,
                                  int maxComponents) { }

    /** Ergebnis eines Klassenpaar-Modells. */
    public record PairResult(String classA,
                             String classB,
                             int countA,
                             int countB,
                             int orthogonalComponents,
                             double[] pCov,
                             double[] pCorr,
                             double[] importance,
                             double q2,
                             double r2) { }

    // ==================================================================================
    // One vs Rest
    // ==================================================================================

    /**
     * Fuehrt fuer jede Klasse (gegen den Rest) ein eigenes PLS-DA/OPLS-DA-Modell
     * aus und liefert deren Diagnostik auf den Szenen-Variablen.
     */
    public static OneVsRestResult analyzeOneVsRest(Dataset scene,
                                                   ModelOptions settings,
                                                   boolean oplsDa,
                                                   int latentVariables,
                                                   int orthogonalComponents,
                                                   int[] selectedVariables) {
        // Column subsetting happens once before the loop, so every class model trains on the same
        // reduced matrix, while sceneFeatures keeps the full width needed to expand results back.
        Dataset train = selectedVariables == null ? scene : scene.subsetColumns(selectedVariables);
        int sceneFeatures = scene.featureCount();
        List<String> classes = scene.distinctLabels();
        // The rest label is picked so it never equals a real class name, which keeps the rest
        // group from merging with a genuine class after relabelling.
        String rest = restLabel(classes);
        String[] originalLabels = train.getLabels();

        // Ein festes Komponentenmass fuer alle One-vs-Rest-Modelle.
        ModelOptions modelSettings = configureModel(settings, oplsDa, oplsDa ? 1 : latentVariables,
                oplsDa ? orthogonalComponents : 0);

        List<ClassScores> out = new ArrayList<>();
        // For each class, builds a binary label array. For example, labels A,B,A,C with class A
        // become A,rest,A,rest, giving positives 2 and negatives 2.
        for (String className : classes) {
            String[] labels = new String[originalLabels.length];
            int positives = 0;
            for (int i = 0; i < labels.length; i++) {
                boolean isClass = className.equals(originalLabels[i]);
                labels[i] = isClass ? className : rest;
                positives += isClass ? 1 : 0;
            }
            int negatives = originalLabels.length - positives;
            // Each side needs at least two samples; otherwise the entry gets null importance and
            // NaN scores, so the list still has one entry per class in distinctLabels order.
            if (positives < 2 || negatives < 2) {
                // zu klein – Platzhalter ohne Diagnostik
                out.add(new ClassScores(className, positives, negatives, null, Double.NaN, Double.NaN));
                continue;
            }
            // A new Dataset reuses the training values, feature names and sample names with the
            // binary labels; train itself is not relabelled.
            Dataset relabelled = new Dataset(train.getValues(), train.getFeatureNames(),
                    train.getSampleNames(), labels);
            // Evaluation runs on the same relabelled data the model was fitted on, using the same
            // options.
            PlsFitResult fit = PlsDaEngine.evaluate(PlsDaEngine.fit(relabelled, modelSettings), relabelled, modelSettings);
            // VIP is expanded to scene width, so columns outside the selection read as 0.
            out.add(new ClassScores(className, positives, negatives,
                    expandToSamples(fit.vip, selectedVariables, sceneFeatures),
                    fit.q2, fit.r2Y));
        }
        // Reports the component counts actually used, which can differ from the arguments: OPLS-DA
        // forces one predictive component, and a latentVariables value below 1 becomes 1.
        return new OneVsRestResult(List.copyOf(out), oplsDa, modelSettings.getComponents(),
                modelSettings.getOrthogonalComponents());
    }

    // ==================================================================================
    // Klassenpaar-Modell
    // ==================================================================================

    /**
     * Baut ein OPLS-DA-Modell ausschliesslich zwischen
     * {@code classA} und {@code classB} auf und liefert dessen orientierte
     * Kennwerte auf den Szenen-Variablen.
     */
    public static PairResult analyzePair(Dataset scene,
                                         String classA,
                                         String classB,
                                         ModelOptions settings,
                                         int orthogonalComponents,
                                         int[] selectedVariables) {
        // Null or identical class names are rejected before any data is read.
        if (classA == null || classB == null || classA.equals(classB)) {
            throw new IllegalArgumentException("Choose two different classes.");
        }
        String[] labels = scene.getLabels();
        List<Integer> indices = new ArrayList<>();
        int countA = 0;
        int countB = 0;
        // Row indices of both classes are collected in their original order; rows with any other
        // label are dropped.
        for (int i = 0; i < labels.length; i++) {
            if (classA.equals(labels[i])) {
                indices.add(i);
                countA++;
            } else if (classB.equals(labels[i])) {
                indices.add(i);
                countB++;
            }
        }
        // For example, 3 samples of classA and 1 of classB throws, and the message lists both
        // counts.
        if (countA < 2 || countB < 2) {
            throw new IllegalArgumentException("Each class needs at least two training samples ("
                    + classA + ": " + countA + ", " + classB + ": " + countB + ").");
        }

        // Rows are subset first and columns second, so the indices refer to scene rows.
        Dataset pair = scene.subsetRows(indices.stream().mapToInt(Integer::intValue).toArray());
        if (selectedVariables != null) {
            pair = pair.subsetColumns(selectedVariables);
        }

        // OPLS-DA mit einer praediktiven Komponente.
        ModelOptions modelSettings = configureModel(settings, true, 1,
                Math.max(0, orthogonalComponents));
        // The model is always OPLS-DA with one predictive component, and a negative
        // orthogonalComponents value is clamped to 0.
        PlsFitResult fit = PlsDaEngine.evaluate(PlsDaEngine.fit(pair, modelSettings), pair, modelSettings);

        // Orientieren: Vorzeichen auf classB als Modell-Label beziehen.
        double orientation = classB.equals(fit.referenceClass) ? 1.0 : -1.0;
        // Orientation is +1 when the engine's reference class is classB and -1 otherwise, so the
        // signs of pCov and pCorr always refer to classB whichever class the engine chose. VIP is
        // passed through unchanged.
        double[] pCov = scale(fit.pCov, orientation);
        double[] pCorr = scale(fit.pCorr, orientation);

        int sceneFeatures = scene.featureCount();
        // The orthogonal count comes from the fit result, not from the requested value.
        return new PairResult(classA, classB, countA, countB, fit.orthogonalComponents,
                expandToSamples(pCov, selectedVariables, sceneFeatures),
                expandToSamples(pCorr, selectedVariables, sceneFeatures),
                expandToSamples(fit.vip, selectedVariables, sceneFeatures),
                fit.q2, fit.r2Y);
    }

    // ==================================================================================
    // interne Helfer
    // ==================================================================================

    private static ModelOptions configureModel(ModelOptions settings, boolean oplsDa, int latentVariables,
                                                int orthogonalComponents) {
        // Forces the model type, raises components to at least 1, zeroes orthogonal components for
        // PLS-DA, sets the VIP threshold to 0 and turns validation off.
        return settings.copy()
                .setModelType(oplsDa ? ModelType.OPLS_DA : ModelType.PLS_DA)
                .setComponents(Math.max(1, latentVariables))
                .setOrthogonalComponents(oplsDa ? Math.max(0, orthogonalComponents) : 0)
                .setVipThreshold(0.0)
                .setValidate(false);
    }

    /**
     * Appends apostrophes until the name is unused. If classes already contain "‹rest›", the
     * result is "‹rest›'".
     */
    static String restLabel(List<String> classes) {
        String rest = "‹rest›";
        while (classes.contains(rest)) {
            rest = rest + "'";
        }
        return rest;
    }

    /**
     * A null input passes through as null; a factor of -1 flips every sign.
     */
    private static double[] scale(double[] values, double factor) {
        if (values == null) return null;
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) out[i] = factor * values[i];
        return out;
    }

    /** Verteilt Modellvektoren, die im Trainingsraum liegen, zurueck auf die Szenen-Variablen. */
    private static double[] expandToSamples(double[] values, int[] selectedVariables, int totalVariables) {
        // Without a selection, the vector already has scene width and the same array is returned.
        if (values == null || selectedVariables == null) return values;
        double[] out = new double[totalVariables];
        // Stops at the shorter of the two lengths. For example, selected {2,5}, width 6 and values
        // {0.3,1.1} give [0,0,0.3,0,0,1.1].
        for (int i = 0; i < selectedVariables.length && i < values.length; i++) {
            out[selectedVariables[i]] = values[i];
        }
        return out;
    }
}
