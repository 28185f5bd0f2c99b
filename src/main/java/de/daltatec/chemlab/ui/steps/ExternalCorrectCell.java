/*
 * Table cell that shows a text value and tags it tl-good when it is exactly "Yes" and tl-critical
 * for any other non-null text.
 */
package de.daltatec.chemlab.ui.steps;

import javafx.scene.control.TableCell;

class ExternalCorrectCell extends TableCell<String[], String> {
  ExternalCorrectCell(ClassifyStep step) {
  }

  @Override
  protected void updateItem(String value, boolean empty) {
    super.updateItem(value, empty);
    // Cells are reused across rows, so both classes are cleared before one is added again.
    this.getStyleClass().removeAll(new String[]{"tl-good", "tl-critical"});
    if (!empty && value != null) {
      this.setText(value);
      this.getStyleClass().add("Yes".equals(value) ? "tl-good" : "tl-critical");
    } else {
      this.setText(null);
    }

  }
}
