package de.daltatec.chemlab.preprocessing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Bounded undo/redo history for the pipeline-step list.
 *
 * <p>Snapshots are keyed by state: a snapshot request carrying the same key as
 * the previous one is skipped, so repeated notifications for one change are
 * recorded only once. {@link #undo} and {@link #redo} return deep copies of
 * the stored step lists.
 */
public final class UndoHistory {

    private final Deque<List<PipelineStep>> undo = new ArrayDeque<>();
    private final Deque<List<PipelineStep>> redo = new ArrayDeque<>();
    private final int limit;
    private String lastKey;

    public UndoHistory() {
        this(100);
    }

    public UndoHistory(int limit) {
        // A limit of zero or below is raised to one, so at least one snapshot is always kept.
        this.limit = Math.max(1, limit);
    }

    /**
     * Snapshot the current state before a change. No-op when the state key is
     * unchanged. A real change invalidates the redo branch.
     */
    public void saveState(List<PipelineStep> steps, String key) {
        // A null key never matches, so a caller passing null records a snapshot on every call.
        if (key != null && key.equals(lastKey)) {
            return;
        }
        // Stored as a copy, so later edits to the caller's steps leave the snapshot as it was.
        pushBounded(undo, copyCells(steps));
        redo.clear();
        lastKey = key;
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    /** Restore the most recent snapshot, pushing the current state onto redo. */
    public List<PipelineStep> undo(List<PipelineStep> current) {
        lastKey = null; // the next saveState must snapshot whatever it sees
        redo.push(copyCells(current));
        // pop throws NoSuchElementException when the undo stack is empty, so callers check canUndo
        // first.
        return copyCells(undo.pop());
    }

    public List<PipelineStep> redo(List<PipelineStep> current) {
        lastKey = null;
        pushBounded(undo, copyCells(current));
        // As with undo, pop throws when the redo stack is empty, so callers check canRedo first.
        return copyCells(redo.pop());
    }

    /**
     * Drop the key memo so the next saveState always snapshots, even when its
     * key equals the previous one.
     */
    public void resetKey() {
        lastKey = null;
    }

    private void pushBounded(Deque<List<PipelineStep>> stack, List<PipelineStep> snapshot) {
        stack.push(snapshot);
        // The oldest snapshots sit at the tail, so trimming there keeps the newest limit entries.
        while (stack.size() > limit) {
            stack.removeLast();
        }
    }

    private static List<PipelineStep> copyCells(List<PipelineStep> steps) {
        List<PipelineStep> copy = new ArrayList<>(steps.size());
        for (PipelineStep step : steps) {
            copy.add(step.copy());
        }
        return copy;
    }
}
