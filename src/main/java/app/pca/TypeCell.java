package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnType;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;

/** Type of a column (numeric, categorical, text), chosen from a combo box. */
class TypeCell extends TableCell<ColumnInfo, ColumnType> {

    private final ComboBox<ColumnType> combo =
            new ComboBox<>(FXCollections.observableArrayList(ColumnType.values()));
    final ColumnConfigPane owner;
    /** Set while the cell shows a new item, so filling the combo is not taken as a user choice. */
    private boolean updating;

    TypeCell(ColumnConfigPane owner) {
        this.owner = owner;
        this.combo.setButtonCell(labelCell());
        this.combo.setCellFactory(list -> labelCell());
        this.combo.setMaxWidth(Double.MAX_VALUE);
        this.combo.setOnAction(e -> {
            ColumnInfo c = this.owner.rowItem(this);
            ColumnType chosen = this.combo.getValue();
            if (this.updating || c == null || chosen == null || chosen == c.type) return;
            c.type = chosen;
            // The encoding column depends on the type, so every row is redrawn.
            this.owner.table.refresh();
            this.owner.notifyChange();
        });
    }

    private static ListCell<ColumnType> labelCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(ColumnType t, boolean empty) {
                super.updateItem(t, empty);
                setText(empty || t == null ? null : t.label());
            }
        };
    }

    protected void refreshCell(ColumnType item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty || this.owner.rowItem(this) == null) {
            setGraphic(null);
        } else {
            this.updating = true;
            this.combo.setValue(item);
            this.updating = false;
            setGraphic(this.combo);
        }
    }

    @Override
    protected void updateItem(ColumnType item, boolean empty) {
        refreshCell(item, empty);
    }
}
