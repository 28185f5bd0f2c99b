package app.pca;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.Projector;
import de.daltatec.chemlab.ui.plot.PlotModel;

/**
 * Model for the PCA views: holds the current {@link Projector} result and, through
 * {@link PlotModel}, the dataset.
 */
public final class PcaModel extends PlotModel {

    private Projector result;
    /**
     * load clamps this to at least 1, so a count of 0 is stored as 1.
     */
    private int activeComponents = 1;
    private int limit = 5;

    /** The current result, {@code null} if none was loaded. */
    public Projector getEffectiveResult() {
        return result;
    }

    public void setLimit(int max) {
        this.limit = max;
    }

    /** Number of available components of the current run, 0 if there is no result. */
    public int getComponentCount() {
        return result == null ? 0 : result.componentCount();
    }

    /** Whether a computation with at least one component exists. */
    public boolean hasResult() {
        // Requires non-null loadings as well as at least one component.
        return result != null && result.loadings != null && result.componentCount() >= 1;
    }

    /** Stores a new computation result and the active component count, then sets the dataset. */
    public void load(Projector result, Dataset dataset, int activeComponents) {
        // The result and count are stored before setDataset, so anything setDataset triggers
        // already sees the new result.
        this.result = result;
        this.activeComponents = Math.max(1, activeComponents);
        setDataset(dataset);
    }
}
