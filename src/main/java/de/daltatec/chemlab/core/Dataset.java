/*
 * Holds a samples-by-features matrix with parallel feature names, sample names and optional
 * per-sample labels, and builds new datasets from it by picking rows or columns. The constructor
 * checks these array sizes against each other, and both subset methods build their result through
 * it, so every derived dataset passes the same size checks. Selected cells are copied into fresh
 * row arrays.
 */
package de.daltatec.chemlab.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An immutable data matrix with sample and feature annotations and optional class labels.
 */
public final class Dataset {

    /** {@code values[sample][feature]}. */
    private final double[][] values;
    private final String[] featureNames;
    private final String[] sampleNames;
    /** Class label per sample, or {@code null} for unlabelled data. */
    private final String[] labels;


    /**
     * A null values, featureNames or sampleNames array fails with a NullPointerException before
     * any size check can report it; only labels may be null.
     */
    public Dataset(final double[][] values, final String[] featureNames,
                   final String[] sampleNames, final String[] labels) {
        // Rejecting zero rows is what lets featureCount read values[0] without first checking for
        // emptiness.
        if (values.length == 0) throw new IllegalArgumentException("Dataset has no samples.");
        if (values[0].length != featureNames.length)
            throw new IllegalArgumentException("Feature-name count (" + featureNames.length
                    + ") does not match the number of columns (" + values[0].length + ").");
        if (values.length != sampleNames.length)
            throw new IllegalArgumentException("Sample-name count does not match the number of rows.");
        if (labels != null && values.length != labels.length)
            throw new IllegalArgumentException("Class-label count does not match the number of rows.");
        // The arrays are kept as passed in, and the getters below return these same references.
        this.values = values;
        this.featureNames = featureNames;
        this.sampleNames = sampleNames;
        this.labels = labels;
    }

    public double[][] getValues() {
        return values;
    }

    public String[] getFeatureNames() {
        return featureNames;
    }

    public String[] getSampleNames() {
        return sampleNames;
    }

    public String[] getLabels() {
        return labels;
    }

    public int sampleCount() {
        return values.length;
    }

    /**
     * Reads the width of row 0, the row the constructor compared against featureNames.
     */
    public int featureCount() {
        return values[0].length;
    }

    /**
     * Distinct class labels in order of first appearance.
     *
     * @return the distinct labels, or an empty list if the data is unlabelled
     */
    public List<String> distinctLabels() {
        // A LinkedHashSet keeps first-appearance order, so labels {"b", "a", "b"} give ["b", "a"].
        // Unlabelled data gives an empty list, so classCount is then 0.
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        if (this.labels != null)
            for (String label : this.labels) distinct.add(label);
        return new ArrayList<>(distinct);
    }

    public int classCount() {
        return distinctLabels().size();
    }


    /**
     * A new dataset containing only the given rows.
     */
    public Dataset subsetRows(final int[] rows) {
        // Rows are taken in the given order and repeats are allowed, so {2, 0, 2} yields three
        // rows. An out-of-range index throws ArrayIndexOutOfBoundsException, and an empty array
        // reaches the constructor and is rejected there as having no samples.
        double[][] v = new double[rows.length][];
        String[] sn = new String[rows.length];
        String[] lb = (this.labels != null) ? new String[rows.length] : null;
        for (int index = 0; index < rows.length; index++) {
            v[index] = this.values[rows[index]].clone();
            sn[index] = this.sampleNames[rows[index]];
            if (lb != null) lb[index] = this.labels[rows[index]];
        }
        return new Dataset(v, this.featureNames.clone(), sn, lb);
    }

    /**
     * A new dataset keeping only the given columns.
     *
     * @param columns strictly ascending column indices to keep
     */
    public Dataset subsetColumns(final int[] columns) {
        if (columns == null || columns.length == 0)
            throw new IllegalArgumentException("subsetColumns needs at least one column.");

        int featureCount = featureCount();

        for (int i = 0; i < columns.length; i++) {
            if (columns[i] < 0 || columns[i] >= featureCount)
                throw new IllegalArgumentException("Column " + columns[i]
                        + " is outside 0.." + (featureCount - 1) + ".");
            // Strict ordering also rules out duplicates: {1, 1} fails at i = 1, and {2, 0} fails
            // because 0 is not above 2.
            if (i > 0 && columns[i] <= columns[i - 1])
                throw new IllegalArgumentException("Columns must be strictly ascending; got "
                        + columns[i - 1] + " then " + columns[i] + ".");
        }

        double[][] subsetValues = new double[values.length][columns.length];

        for (int sample = 0; sample < values.length; sample++) {
            double[] source = values[sample];
            double[] target = subsetValues[sample];

            // With three features and columns {0, 2}, a row {5, 6, 7} becomes {5, 7}, and the
            // names are picked by the same indices.
            for (int i = 0; i < columns.length; i++) {
                target[i] = source[columns[i]];
            }
        }

        String[] subsetNames = new String[columns.length];

        for (int i = 0; i < columns.length; i++) {
            subsetNames[i] = featureNames[columns[i]];
        }

        return new Dataset(subsetValues, subsetNames, sampleNames.clone(),
                labels != null ? labels.clone() : null);
    }

}
