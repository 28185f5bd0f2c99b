/*
 * Table cell that shows a number with three decimals in US format, or an en dash when it is
 * missing.
 */
package de.daltatec.chemlab.ui.steps;

import java.util.Locale;

import javafx.scene.control.TableCell;

class ThreeDecimalsCell extends TableCell<String[], Number> {
  @Override
  protected void updateItem(Number value, boolean empty) {
    super.updateItem(value, empty);
    if (!empty && value != null && !Double.isNaN(value.doubleValue())) {
      this.setText(String.format(Locale.US, "%.3f", value.doubleValue()));
    } else {
      // Null and NaN both show the dash, while empty rows show nothing. For example, 0.12345
      // appears as 0.123.
      this.setText(empty ? null : "–");
    }

  }
}
