package de.daltatec.chemlab.explore;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The ordered list of method runs plus the currently selected one. Adding a run appends it to
 * the list and makes it the selection.
 */
public final class RunHistory {

    private final ObservableList<RunRecord> items = FXCollections.observableArrayList();
    private final ObjectProperty<RunRecord> selected = new SimpleObjectProperty<>();

    public ObservableList<RunRecord> runs() {
        return items;
    }

    public ObjectProperty<RunRecord> selectedRunProperty() {
        return selected;
    }

    public RunRecord selectedRun() {
        return selected.get();
    }

    /**
     * Appends a run to the history and makes it the selection.
     */
    public void addRun(RunRecord run) {
        selected.set(run);
        items.add(run);
    }

    /** Selects a run for display without adding one. */
    public void selectRun(RunRecord run) {
        selected.set(run);
    }

    /**
     * Removes a run. If it was selected, the selection falls to the last other run in the list,
     * or empty when there is none.
     */
    public void removeRun(RunRecord run) {
        // Removing a run that is not in the list changes neither the list nor the selection.
        if (!items.contains(run)) {
            return;
        }
        if (selected.get() == run) {
            RunRecord previous = null;
            // Scanning from the end selects the most recently added run that remains.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i) != run) {
                    previous = items.get(i);
                    break;
                }
            }
            selected.set(previous);
        }
        // The selection moves before the run leaves the list, so selection listeners still see the
        // removed run in items.
        items.remove(run);
    }

    /** Removes all runs and clears the selection. */
    public void clearRuns() {
        // The selection is cleared before the list is emptied, so it never points at a run that
        // has already been removed.
        selected.set(null);
        items.clear();
    }
}
