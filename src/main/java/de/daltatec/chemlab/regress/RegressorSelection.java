package de.daltatec.chemlab.regress;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Selection for regression runs: lists all runs and tracks one as "current"; after removal, the
 * selection falls back to the most recent remaining run.
 */
public final class RegressorSelection {

    private final ObservableList<RegressionRun> regressors = FXCollections.observableArrayList();
    private final ObjectProperty<RegressionRun> selected = new SimpleObjectProperty<>();

    public ObservableList<RegressionRun> runs() {
        return regressors;
    }

    public ObjectProperty<RegressionRun> selectedProperty() {
        return selected;
    }

    public RegressionRun selectedRun() {
        return selected.get();
    }

    /** Adds a fresh run and makes it the current one. */
    public void addRun(RegressionRun run) {
        // The selection is set before the list grows, so list listeners already see the new run as
        // selected.
        selected.set(run);
        regressors.add(run);
    }

    /** Removes a run; if it was selected, selection falls back to the most recent remaining one. */
    public void removeRun(RegressionRun run) {
        // A run not in the list is ignored and leaves the selection unchanged.
        if (!regressors.contains(run)) {
            return;
        }
        if (selected.get() == run) {
            RegressionRun next = null;
            // Scans from the end and skips the run being removed, so the newest remaining run
            // wins. The result is null when none remain.
            for (int i = regressors.size() - 1; i >= 0; i--) {
                if (regressors.get(i) != run) {
                    next = regressors.get(i);
                    break;
                }
            }
            // The selection moves before removal, so it never points at a run that has already
            // left the list.
            selected.set(next);
        }
        regressors.remove(run);
    }

    public void clearRuns() {
        // The selection is cleared first, so it never refers to a run no longer listed.
        selected.set(null);
        regressors.clear();
    }
}
