package app.pca;

import java.util.List;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;

/**
 * Model of the end-to-end analysis flow: a fixed, ordered list of {@link WizardStep}s, the
 * current index, and which step is "furthest reached". Steps that are not applicable are
 * skipped.
 *
 * <p>Navigation rules:
 * <ul>
 *   <li>{@link #next()} moves to the next applicable step, and is only allowed when the
 *       current step {@link WizardStep#isComplete() is complete}.</li>
 *   <li>{@link #previous()} moves to the previous applicable step, if there is one.</li>
 *   <li>{@link #goTo(int)} may jump to any applicable step up to and including
 *       {@link #furthestIndexProperty() furthest reached}, or to the next applicable step
 *       after it. Jumping further forward is not allowed.</li>
 * </ul>
 */
public final class Wizard {

    private final List<WizardStep> steps;
    private final ReadOnlyIntegerWrapper currentIndex = new ReadOnlyIntegerWrapper(0);
    private final ReadOnlyIntegerWrapper furthestIndex = new ReadOnlyIntegerWrapper(0);

    public Wizard(List<WizardStep> steps) {
        // Checked before copying, so index 0 always exists for getCurrentStep.
        if (steps.isEmpty()) {
            throw new IllegalArgumentException("A wizard needs at least one step.");
        }
        // The list is copied into an immutable list, so later changes to the caller's list do not
        // affect navigation. Null steps are rejected.
        this.steps = List.copyOf(steps);
    }

    public List<WizardStep> getSteps() { return steps; }
    public int getStepCount() { return steps.size(); }
    public WizardStep getCurrentStep() { return steps.get(currentIndex.get()); }

    public ReadOnlyIntegerProperty currentIndexProperty() { return currentIndex.getReadOnlyProperty(); }
    public ReadOnlyIntegerProperty furthestIndexProperty() { return furthestIndex.getReadOnlyProperty(); }

    public boolean hasPrevious() { return findPreviousApplicable(currentIndex.get()) >= 0; }

    public boolean canAdvance() {
        // Both a later applicable step and completion are needed. On the last applicable step this
        // is false even when the step is complete.
        return findNextApplicable(currentIndex.get()) >= 0 && getCurrentStep().isComplete();
    }

    public void next() {
        if (canAdvance()) {
            goTo(findNextApplicable(currentIndex.get()));
        }
    }

    public void previous() {
        if (hasPrevious()) {
            goTo(findPreviousApplicable(currentIndex.get()));
        }
    }

    /**
     * Next applicable step index after {@code from}, or -1 if none.
     */
    public int findNextApplicable(int from) {
        for (int i = from + 1; i < steps.size(); i++) {
            if (steps.get(i).isApplicable()) return i;
        }
        return -1;
    }

    private int findPreviousApplicable(int from) {
        for (int i = from - 1; i >= 0; i--) {
            if (steps.get(i).isApplicable()) return i;
        }
        return -1;
    }

    /** Whether {@link #goTo(int)} is allowed to jump to this step right now. */
    public boolean isReachable(int index) {
        if (index < 0 || index >= steps.size() || !steps.get(index).isApplicable()) return false;
        // Example: with furthest at 2, step 3 not applicable and step 4 applicable, steps 0 to 2
        // and step 4 are reachable, but step 5 is not.
        return index <= furthestIndex.get() || index == findNextApplicable(furthestIndex.get());
    }

    public void goTo(int index) {
        if (!isReachable(index)) {
            // Unreachable targets are ignored without an error.
            return;
        }
        currentIndex.set(index);
        // Furthest only grows here. clampFurthest is the only way to lower it.
        if (index > furthestIndex.get()) {
            furthestIndex.set(index);
        }
    }

    /** Caps {@link #furthestIndexProperty()} so a later step can no longer be jumped to. It is
     * never lowered below the current step. */
    public void clampFurthest(int maxReachableIndex) {
        // Example: with current at 3, clampFurthest(1) lowers furthest to 3 at most. An argument
        // at or above furthest changes nothing.
        int clamped = Math.max(maxReachableIndex, currentIndex.get());
        if (clamped < furthestIndex.get()) {
            furthestIndex.set(clamped);
        }
    }

    public double getProgress() {
        // Skipped steps are counted too: index 1 of 4 steps gives 0.5.
        return (currentIndex.get() + 1.0) / steps.size();
    }
}
