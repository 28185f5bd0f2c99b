package de.daltatec.chemlab.classify.predict;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aligns a prediction input to a saved model's feature set by column NAME, not
 * position: reordered columns are matched correctly, and a missing model
 * feature is rejected instead of silently mapped onto the wrong column.
 * Names are matched exactly first, then on a trimmed fallback.
 */
public final class FeatureAligner {

    /**
     * @param input               the dataset to align
     * @param expectedFeatureNames the model's feature names in their original order
     * @return a dataset restricted and reordered to the model's feature set
     * @throws IllegalArgumentException if any expected feature is absent from the input
     */
    public static Dataset align(Dataset input, String[] expectedFeatureNames) {
        // The list of dropped columns is collected into a scratch list and discarded.
        return align(input, expectedFeatureNames, new ArrayList<>());
    }

    /**
     * As {@link #align(Dataset, String[])}, and additionally reports the input
     * columns the model does not use in {@code droppedFeatures}.
     */
    public static Dataset align(Dataset input, String[] expectedFeatureNames,
                                List<String> droppedFeatures) {
        String[] inputNames = input.getFeatureNames();

        // Index input columns by exact name first, then by a trimmed fallback;
        // first occurrence wins on duplicates.
        Map<String, Integer> exact = new HashMap<>();
        Map<String, Integer> trimmed = new HashMap<>();
        for (int i = 0; i < inputNames.length; i++) {
            // Null names are indexed as "" so the maps never hold null keys. A null expected name
            // matches a null or empty input name.
            String name = inputNames[i] == null ? "" : inputNames[i];
            exact.putIfAbsent(name, i);
            // The trimmed key lets "  Fe " in the input match "Fe" in the model. putIfAbsent keeps
            // the first column with a given key.
            trimmed.putIfAbsent(name.trim(), i);
        }

        // columnMap[i] is the input column for model feature i. For example, expected [b, a]
        // against input [a, b, c] gives {1, 0}, and c is dropped.
        int[] columnMap = new int[expectedFeatureNames.length];
        List<String> missing = new ArrayList<>();
        boolean[] used = new boolean[inputNames.length];
        for (int i = 0; i < expectedFeatureNames.length; i++) {
            String name = expectedFeatureNames[i] == null ? "" : expectedFeatureNames[i];
            Integer column = exact.get(name);
            // The trimmed lookup is tried only after an exact miss, so an exact match always wins
            // over a trimmed one.
            if (column == null) column = trimmed.get(name.trim());
            if (column == null) {
                missing.add(name);
            } else {
                columnMap[i] = column;
                // Two expected names can resolve to the same input column. used only records that
                // a column is read at least once.
                used[column] = true;
            }
        }
        if (!missing.isEmpty()) {
            StringBuilder message = new StringBuilder("The unknown-sample table is missing ")
                    .append(missing.size()).append(missing.size() == 1
                            ? " feature the model needs: " : " features the model needs: ");
            // At most 10 missing names are listed. For example, 13 missing features print 10 names
            // plus ", … (3 more)".
            int preview = Math.min(10, missing.size());
            for (int i = 0; i < preview; i++) {
                if (i > 0) message.append(", ");
                message.append(missing.get(i));
            }
            if (missing.size() > preview) {
                message.append(", … (").append(missing.size() - preview).append(" more)");
            }
            // A '=' in a missing name is treated as a one-hot column, and the message explains how
            // to supply it.
            if (missing.stream().anyMatch(n -> n.indexOf('=') >= 0)) {
                message.append(". This model was trained with one-hot-encoded categorical "
                        + "features; re-encoding raw text columns at prediction time is not "
                        + "supported yet — provide these \"name=category\" columns as 0/1 "
                        + "values in the unknown file.");
            }
            // The method throws before droppedFeatures is touched or any values are copied.
            throw new IllegalArgumentException(message.toString());
        }

        // Columns the model never uses are dropped — reported, not hidden.
        if (droppedFeatures != null) {
            for (int i = 0; i < inputNames.length; i++) {
                // Unused names are appended to the caller's list, not replacing it. Names are
                // added as they are, null included.
                if (!used[i]) droppedFeatures.add(inputNames[i]);
            }
        }

        double[][] inputValues = input.getValues();
        double[][] aligned = new double[inputValues.length][expectedFeatureNames.length];
        for (int row = 0; row < inputValues.length; row++) {
            for (int col = 0; col < expectedFeatureNames.length; col++) {
                aligned[row][col] = inputValues[row][columnMap[col]];
            }
        }
        String[] labels = input.getLabels();
        // The result is built from fresh arrays, so changes to it do not reach the input dataset's
        // arrays.
        return new Dataset(aligned, expectedFeatureNames.clone(), input.getSampleNames().clone(),
                labels == null ? null : labels.clone());
    }
}
