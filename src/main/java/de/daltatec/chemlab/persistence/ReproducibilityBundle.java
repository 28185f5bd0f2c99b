package de.daltatec.chemlab.persistence;

import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.core.ModelType;
import de.daltatec.chemlab.core.Scaling;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Reproduktions-Bundle für PLS-Läufe.
 */
public final class ReproducibilityBundle {

    /** Softwareversion, die {@link #capture} einträgt. */
    public static final String SOFTWARE_VERSION = "0.1.0-SNAPSHOT";

    /** Softwareversion, mit der das Bundle erstellt wurde. */
    public String softwareVersion;
    /** Zeitstempel dieses Laufs. */
    public String timestamp;
    /** Anzeigebeschriftung der Vorverarbeitung. */
    public String preprocessing;
    /** Anzahl der Zeilen. */
    public int sampleCount;
    /** Anzahl der Merkmale. */
    public int featureCount;
    /** Klassennamen. */
    public List<String> classNames;

    /** Name des Modelltyps ({@link ModelType}). */
    public String modelType;
    /** Anzahl der prädiktiven Komponenten. */
    public int predictiveComponents;
    /** Anzahl der orthogonalen Komponenten. */
    public int orthogonalComponents;
    /** Name der Skalierung ({@link Scaling}). */
    public String scaling;
    /** Anzahl der Folds der Kreuzvalidierung. */
    public int cvFolds;
    /** Anteil der Zeilen im Holdout-Test. */
    public double testRatio;

    /** Aktiviert Stratifikation bei Trennung. */
    public boolean stratify;
    /** Nutzt einen Holdout-Test. */
    public boolean useHoldout;
    /** Aktiviert den Permutationstest. */
    public boolean enablePermutation;
    /** Anzahl der Permutationen. */
    public int permutations;
    /** Seed des Zufallszahlengenerators. */
    public long seed;

    /**
     * Berechnet ein Bundle aus den Parametern und Datensatz-Snapshot des ausgeführten
     * Modells.
     *
     * @param params die Modellparameter des Laufs
     * @param preprocessingName die Anzeigebeschriftung der Vorverarbeitung
     * @param sampleCount Zeilenanzahl des Datensatzes
     * @param featureCount Spaltenanzahl des Datensatzes
     * @param classNames Klassennamen (kann null sein)
     * @return das erfasste Bundle
     */
    public static ReproducibilityBundle of(ModelOptions params, String preprocessingName,
                                           int sampleCount, int featureCount,
                                           List<String> classNames,
                                           String softwareVersion, String timestamp) {
        ReproducibilityBundle b = new ReproducibilityBundle();
        b.softwareVersion = softwareVersion;
        b.timestamp = timestamp;
        b.preprocessing = preprocessingName;
        b.sampleCount = sampleCount;
        b.featureCount = featureCount;
        b.classNames = classNames == null ? new ArrayList<>() : new ArrayList<>(classNames);
        b.modelType = params.getModelType() == null ? null : params.getModelType().name();
        b.predictiveComponents = params.getComponents();
        b.orthogonalComponents = params.getOrthogonalComponents();
        b.scaling = params.getScaling() == null ? null : params.getScaling().name();
        b.cvFolds = params.getCvFolds();
        b.testRatio = params.getTestFraction();
        b.stratify = params.isShuffleSamples();
        b.useHoldout = params.isCenterResponse();
        b.enablePermutation = params.isValidate();
        b.permutations = params.getPermutationCount();
        b.seed = params.getRandomSeed();
        return b;
    }

    public static ReproducibilityBundle capture(ModelOptions params, String preprocessingName,
                                           int sampleCount, int featureCount,
                                           List<String> classNames) {
        return of(params, preprocessingName, sampleCount, featureCount, classNames,
                SOFTWARE_VERSION, Instant.now().toString());
    }

    /**
     * Erzeugt ein frisches {@link ModelOptions} aus diesem Bundle. Modelltyp und
     * Skalierung werden nur gesetzt, wenn sie angegeben sind.
     */
    public ModelOptions toModelParameters() {
        ModelOptions p = new ModelOptions();
        if (modelType != null && !modelType.isBlank()) {
            p.setModelType(ModelType.valueOf(modelType));
        }
        p.setComponents(predictiveComponents)
                .setOrthogonalComponents(orthogonalComponents)
                .setCvFolds(cvFolds)
                .setTestFraction(testRatio)
                .setShuffleSamples(stratify)
                .setCenterResponse(useHoldout)
                .setValidate(enablePermutation)
                .setPermutationCount(permutations)
                .setRandomSeed(seed);
        if (scaling != null && !scaling.isBlank()) {
            p.setScaling(Scaling.valueOf(scaling));
        }
        return p;
    }
}
