/*
 * Table cell that marks a "Yes" value tl-good and any other value tl-critical, except the em-dash
 * placeholder.
 */
package de.daltatec.chemlab.ui.steps;

import javafx.scene.control.TableCell;

class InDomainCell extends TableCell<String[], String> {
  InDomainCell(ClassifyStep step) {
  }

  @Override
  protected void updateItem(String value, boolean empty) {
    super.updateItem(value, empty);
    this.getStyleClass().removeAll(new String[]{"tl-good", "tl-critical"});
    this.setText(empty ? null : value);
    // The em dash is shown as text but gets neither class, and null stays unstyled too.
    if (!empty && value != null && !"—".equals(value)) {
      this.getStyleClass().add("Yes".equals(value) ? "tl-good" : "tl-critical");
    }

  }
}
