package de.daltatec.chemlab.ui.layout;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * {@link ScrollPane} whose {@link Node#lookup(String)} also searches the
 * wrapped content graph.
 */
public class LookupScrollPane extends ScrollPane {

  public LookupScrollPane() {
    getStyleClass().add("edge-to-edge");
    // Inline transparency so the viewport's opaque backdrop does not show.
    setStyle("-fx-background-color: transparent;");
  }

  public LookupScrollPane(Node content) {
    this();
    setContent(content);
  }

  @Override
  public Node lookup(String cssSelector) {
    // The pane's own graph is searched first; the content graph is consulted only when that finds
    // nothing, so a match in the pane itself wins.
    Node node = super.lookup(cssSelector);
    if (node == null && getContent() != null) {
      node = getContent().lookup(cssSelector);
    }
    return node;
  }

  @Override
  public Set<Node> lookupAll(String cssSelector) {
    // LinkedHashSet keeps the pane's own matches first and drops nodes found by both searches.
    Set<Node> all = new LinkedHashSet<>(super.lookupAll(cssSelector));
    if (getContent() != null) {
      all.addAll(getContent().lookupAll(cssSelector));
    }
    return all;
  }

}
