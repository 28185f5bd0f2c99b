/*
 * Table cell that shows its text and repeats it in a tooltip.
 */
package de.daltatec.chemlab.ui.steps;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

class TooltipTextCell extends TableCell<String[], String> {
  TooltipTextCell(ClassifyStep step) {
  }

  @Override
  protected void updateItem(String value, boolean empty) {
    super.updateItem(value, empty);
    setText(empty ? null : value);
    // Empty or null rows drop the tooltip, so a reused cell does not keep the previous row's
    // tooltip.
    setTooltip(empty || value == null ? null : new Tooltip(value));
  }
}
