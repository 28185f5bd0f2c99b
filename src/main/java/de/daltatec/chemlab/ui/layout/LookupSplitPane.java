package de.daltatec.chemlab.ui.layout;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.SplitPane;

/**
 * A SplitPane subclass whose {@link Node#lookup(String)} also searches each of
 * its items' content graphs.
 */
public class LookupSplitPane extends SplitPane {

  /** Instantiates a new Lookup split pane. */
  public LookupSplitPane() {
    super();
  }

  /**
   * Instantiates a new Lookup split pane.
   *
   * @param items the items
   */
  public LookupSplitPane(Node... items) {
    super(items);
  }

  @Override
  public Node lookup(String cssSelector) {
    // Items are searched in order and the first match wins, so earlier items shadow later ones.
    Node node = super.lookup(cssSelector);
    if (node == null) {
      for (Node item : getItems()) {
        node = item.lookup(cssSelector);
        if (node != null) {
          break;
        }
      }
    }
    return node;
  }

  @Override
  public Set<Node> lookupAll(String cssSelector) {
    // Insertion order is pane matches, then item matches in item order, with duplicates dropped.
    Set<Node> all = new LinkedHashSet<>(super.lookupAll(cssSelector));
    for (Node item : getItems()) {
      all.addAll(item.lookupAll(cssSelector));
    }
    return all;
  }

}
