/*
 * Text-field table cell that shows an em-dash for missing values whenever it is not being edited.
 */
package app.pca;

import de.daltatec.chemlab.data.DataTable;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

/**
 * A preview cell that is both editable and shows readable missing-value
 * markers: a missing value renders as an em-dash with the {@code cell-missing}
 * style class instead of being a blank gap.
 */
class EditableValueCell extends TextFieldTableCell<Integer, String> {
    EditableValueCell(DataPreviewPane pane, StringConverter<String> converter) {
        super(converter);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Cleared on every update because cells are reused for other rows and would otherwise keep
        // a stale style.
        getStyleClass().remove("cell-missing");
        // Skipped while editing, so the text field shows the raw value.
        if (!empty && !isEditing() && DataTable.isMissing(item)) {
            setText("\u2014");                       // em-dash
            getStyleClass().add("cell-missing");
        }
    }
}
