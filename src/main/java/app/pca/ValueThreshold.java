/*
 * Analysis output with a values array and a single threshold; the default method marks a position
 * true only when its value is strictly greater, so an equal value gives false.
 */
package app.pca;

import de.daltatec.chemlab.explore.AnalysisOutput;

public interface ValueThreshold extends AnalysisOutput {
    double[] getValues();

    double getThreshold();

    default boolean[] getAboveThreshold() {
        double[] vals = getValues();
        boolean[] result = new boolean[vals.length];
        for (int i = 0; i < vals.length; i++) {
            result[i] = vals[i] > getThreshold();
        }
        return result;
    }
}
