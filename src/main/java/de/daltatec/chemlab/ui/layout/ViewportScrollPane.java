package de.daltatec.chemlab.ui.layout;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;

/**
 * Edge-to-edge viewport: horizontal scrollbar never, content fit to the
 * viewport width. The content's minHeight is bound to the viewport height:
 * short content stretches to fill, tall content overflows and scrolls.
 */
public class ViewportScrollPane extends LookupScrollPane {

  /** @param content the content */
  public ViewportScrollPane(Region content) {
    super(content);
    setFitToWidth(true);
    setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    // Null viewport bounds (before the skin exists) give 0. With this binding, the content's
    // minHeight cannot be set directly while the binding holds.
    content.minHeightProperty().bind(Bindings.createDoubleBinding(
      () -> viewportBoundsProperty().get() == null ? 0
        : Math.max(0, viewportBoundsProperty().get().getHeight()),
      viewportBoundsProperty()));
  }

  /** Return the viewport to the top of the content. */
  public void scrollToTop() {
    setVvalue(0);
  }

  /**
   * The viewport owning {@code from}, walking up the graph.
   *
   * @param from the leaf node
   * @return the enclosing viewport, or null outside one
   */
  public static ViewportScrollPane findEnclosing(Node from) {
    // The walk starts at from itself, and with nested viewports the nearest one wins.
    for (Node at = from; at != null; at = at.getParent()) {
      if (at instanceof ViewportScrollPane viewport) {
        return viewport;
      }
    }
    return null;
  }

}
