/*
 * Table cell that shows its text and marks exactly "Yes" as tl-good and anything else non-null as
 * tl-critical.
 */
package de.daltatec.chemlab.ui.steps;

import javafx.scene.control.TableCell;

class OutcomeCorrectCell extends TableCell<String[], String> {
  OutcomeCorrectCell(ClassifyStep step) {
  }

  @Override
  protected void updateItem(String value, boolean empty) {
    super.updateItem(value, empty);
    // Reused cells would otherwise keep the previous row's class.
    this.getStyleClass().removeAll(new String[]{"tl-good", "tl-critical"});
    this.setText(empty ? null : value);
    if (!empty && value != null) {
      this.getStyleClass().add("Yes".equals(value) ? "tl-good" : "tl-critical");
    }

  }
}
