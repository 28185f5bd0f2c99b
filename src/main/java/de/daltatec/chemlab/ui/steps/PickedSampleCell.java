/*
 * List cell that shows a sample name and disables it when the owner already lists it among its
 * picked samples.
 */
package de.daltatec.chemlab.ui.steps;

import javafx.scene.control.ListCell;

class PickedSampleCell extends ListCell<String> {
  final ClassifyStep owner;

  PickedSampleCell(ClassifyStep step) {
    this.owner = step;
  }

  @Override
  protected void updateItem(String value, boolean empty) {
    super.updateItem(value, empty);
    this.setText(empty ? null : value);
    // Empty and null rows always stay enabled.
    this.setDisable(!empty && value != null && this.owner.pickedSamples.contains(value));
  }
}
