/*
 * Non-editable table cell that shows the cell text, or an em-dash with a style class for missing
 * values.
 */
package app.pca;

import de.daltatec.chemlab.data.DataTable;
import javafx.scene.control.TableCell;

/** A read-only preview cell that makes missing values readable (em-dash). */
class ReadOnlyValueCell extends TableCell<Integer, String> {
    ReadOnlyValueCell(DataPreviewPane pane) {
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Removed on each update because cells are reused across rows.
        getStyleClass().remove("cell-missing");
        if (empty) {
            // Empty filler rows show no text.
            setText(null);
        } else if (DataTable.isMissing(item)) {
            setText("\u2014");
            getStyleClass().add("cell-missing");
        } else {
            setText(item);
        }
    }
}
