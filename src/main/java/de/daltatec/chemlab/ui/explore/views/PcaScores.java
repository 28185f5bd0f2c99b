package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.core.Scaling;
import de.daltatec.chemlab.engine.PcaEngine;

import java.util.Locale;

/**
 * A PCA fitted for visual inspection during exploration — scores (samples on their PCs)
 * with variance-explained labels, in at most the requested number of components.
 */
public final class PcaScores {

    /** Score coordinates of the samples plus the per-PC axis labels. */
    public record PcaResult(double[][] scores, String[] labels) {}

    /**
     * Fit a mean-centred PCA and return up to {@code maxPcs} score columns with their
     * variance-explained labels.
     */
    public static PcaResult computePca(Dataset dataset, int maxPcs) {
        // Passes maxPcs through to the fit; the score columns and labels follow the count the fit
        // reports.
        Projector pca = PcaEngine.fitPca(dataset, Scaling.MEAN_CENTER, maxPcs);
        int nPc = pca.componentCount();
        // One label per fitted component, which is not necessarily maxPcs labels.
        String[] labels = new String[nPc];
        for (int i = 0; i < nPc; i++) {
            // Locale.US keeps the decimal point in the label whatever the default locale is.
            labels[i] = String.format(Locale.US, "PC%d (%.1f%%)", i + 1, pca.explainedRatio[i] * 100);
        }
        return new PcaResult(pca.scores, labels);
    }
}
