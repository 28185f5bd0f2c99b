package de.daltatec.chemlab.explore;

import java.util.List;

import javafx.scene.Node;

/**
 * Builds and renders a method-specific result presenter, returning its content as labelled sections.
 * Each {@link AnalysisMethod} supplies a view that shows its own {@link #render(RunRecord)} output.
 *
 * <p>A view returns one or more {@link Section}s. A single-section view simply returns
 * {@code List.of(new Section("", node))}.
 */
public interface ResultView {

    /**
     * One piece of a view's content: a title and the node it displays. The title may be empty for a
     * single-section view.
     *
     * @param title the section title, or {@code ""} for a single-section view
     * @param node the node that displays this section
     */
    record Section(String title, Node node) {
    }

    /**
     * The content sections of this view.
     *
     * @return the sections, in display order
     */
    List<Section> sections();

    /**
     * Builds this view's content in a single node. Views that build their UI as one {@code Node}
     * override this instead of relying on {@link #sections()}.
     *
     * @return the view's content, or {@code null} by default
     */
    default Node buildNode() {
        // Null signals that the view provides its content only through sections().
        return null;
    }

    /**
     * Updates the view's content from the record.
     *
     * @param run the run record to display
     */
    void render(RunRecord run);

    /**
     * Applies a view option to the already-rendered content. Views without such options ignore it.
     *
     * @param key   the option key
     * @param value the option value
     */
    default void setOption(String key, Object value) {
    }
}
