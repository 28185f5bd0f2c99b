package app.pca;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.Node;

/**
 * A single step in the guided PCA workflow.
 *
 * <p>Each step owns its own UI and exposes a {@link #completeProperty() complete} flag.
 *
 * <p>A step may also be taken out of the flow at runtime through its
 * {@link #applicableProperty() applicable} flag — the {@link Wizard} skips over it while it is
 * not applicable.
 */
public interface WizardStep {

    /** The shared, permanently-applicable value — {@link #applicableProperty()}'s default. */
    ReadOnlyBooleanProperty alwaysApplicable = new ReadOnlyBooleanWrapper(true).getReadOnlyProperty();

    /** Identifier of the step. */
    String getId();

    /** User-facing title of the step. */
    String getTitle();

    /** The step's primary content. */
    Node getView();

    /** Whether skipping this step is allowed before it has been completed. Defaults to {@code false}. */
    default boolean isSkippable() {
        return false;
    }

    /**
     * Whether this step belongs in the flow right now. Defaults to {@link #alwaysApplicable}.
     */
    default ReadOnlyBooleanProperty applicableProperty() { return alwaysApplicable; }

    /**
     * Reads the current value once, so watch applicableProperty to react to changes. The default
     * property is one shared instance that stays true.
     */
    default boolean isApplicable() { return applicableProperty().get(); }

    /** Hint text for this step. Empty by default. */
    default String getHint() { return ""; }

    /**
     * An optional side panel for this step's content. Defaults to {@code null} (no side panel).
     */
    default Node getSidePanel() {
        // Callers must handle null, which means the step has no side panel.
        return null;
    }

    /**
     * Called with whether this step is active. Defaults to a no-op.
     */
    default void onActiveChanged(boolean active) {
        // No-op.
    }

    /**
     * Whether the step's requirements are currently satisfied.
     *
     * <p>The default implementation returns the current value of {@link #completeProperty()}.
     */
    default boolean isComplete() {
        // completeProperty must never return null, because this reads it directly.
        return completeProperty().get();
    }

    /**
     * Whether this step currently counts as complete. Bindable, so it updates automatically as
     * the step's inputs change.
     */
    ReadOnlyBooleanProperty completeProperty();

    /**
     * Hook for entering this step. Default is a no-op.
     */
    default void onEntered() {
        // No-op by default.
    }

    /**
     * Hook for leaving this step. Default is a no-op.
     */
    default void onExited() {
        // No-op by default.
    }
}
