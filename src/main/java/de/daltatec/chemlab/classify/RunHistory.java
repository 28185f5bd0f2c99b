package de.daltatec.chemlab.classify;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The classifier runs trained so far, together with the currently selected
 * run.
 */
public final class RunHistory {

    private final ObservableList<ClassifierRun> runs = FXCollections.observableArrayList();
    private final ObjectProperty<ClassifierRun> selected = new SimpleObjectProperty<>();

    public ObservableList<ClassifierRun> getRuns() {
        return runs;
    }

    /** The same list as {@link #getRuns()}, under the name the other run holders use. */
    public ObservableList<ClassifierRun> runs() {
        return runs;
    }

    public ObjectProperty<ClassifierRun> selectedProperty() {
        return selected;
    }

    public ClassifierRun getSelectedRun() {
        return selected.get();
    }

    /** Adds a finished run and selects it. */
    public void add(ClassifierRun run) {
        // The selection is set before the run is appended, so selection listeners fire while the
        // list does not yet contain the run.
        selected.set(run);
        runs.add(run);
    }

    /**
     * Removes a run from the history. When the removed run was selected, the
     * last other run in the list inherits the selection. Unknown runs are
     * ignored (no-op).
     */
    public void remove(ClassifierRun run) {
        // ClassifierRun does not override equals, so membership is by identity.
        if (!runs.contains(run)) {
            return;
        }
        if (selected.get() == run) {
            ClassifierRun next = null;
            // Scanning from the end hands the selection to the newest remaining run. It becomes
            // null when the removed run was the only one.
            for (int i = runs.size() - 1; i >= 0; i--) {
                if (runs.get(i) != run) {
                    next = runs.get(i);
                    break;
                }
            }
            selected.set(next);
        }
        runs.remove(run);
    }

    public void clear() {
        // The selection is cleared first, so no listener sees a selected run that the list no
        // longer holds.
        selected.set(null);
        runs.clear();
    }
}
