package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

/**
 * Editable display name of a column. The table itself is not editable, so the text field is the
 * cell's permanent graphic and commits on Enter or when it loses focus.
 */
class NameCell extends TableCell<ColumnInfo, String> {

    private final TextField field = new TextField();
    final ColumnConfigPane owner;

    NameCell(ColumnConfigPane owner) {
        this.owner = owner;
        this.field.setOnAction(e -> commit());
        this.field.focusedProperty().addListener((o, was, now) -> {
            if (!now) commit();
        });
    }

    /** Writes the typed name into the column's label; a blank name reverts to the old one. */
    private void commit() {
        ColumnInfo c = this.owner.rowItem(this);
        if (c == null) return;
        String text = this.field.getText() == null ? "" : this.field.getText().trim();
        if (text.isEmpty()) {
            this.field.setText(c.label);
            return;
        }
        if (text.equals(c.label)) return;
        c.label = text;
        this.owner.notifyChange();
    }

    protected void refreshCell(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            this.field.setText(item);
            setGraphic(this.field);
        }
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        refreshCell(item, empty);
    }
}
