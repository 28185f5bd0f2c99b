package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnRole;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;

/**
 * Role of a column, chosen from a combo box. The pane's assignRole keeps the target and the
 * sample ID unique.
 */
class RoleCell extends TableCell<ColumnInfo, ColumnRole> {

    private final ComboBox<ColumnRole> combo =
            new ComboBox<>(FXCollections.observableArrayList(ColumnRole.values()));
    final ColumnConfigPane owner;
    /** Set while the cell shows a new item, so filling the combo is not taken as a user choice. */
    private boolean updating;

    RoleCell(ColumnConfigPane owner) {
        this.owner = owner;
        this.combo.setButtonCell(labelCell());
        this.combo.setCellFactory(list -> labelCell());
        this.combo.setMaxWidth(Double.MAX_VALUE);
        this.combo.setOnAction(e -> {
            ColumnInfo c = this.owner.rowItem(this);
            ColumnRole chosen = this.combo.getValue();
            if (this.updating || c == null || chosen == null || chosen == c.role) return;
            this.owner.assignRole(c, chosen);
            this.owner.notifyChange();
        });
    }

    private static ListCell<ColumnRole> labelCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(ColumnRole r, boolean empty) {
                super.updateItem(r, empty);
                setText(empty || r == null ? null : r.label());
            }
        };
    }

    protected void refreshCell(ColumnRole item, boolean empty) {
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
    protected void updateItem(ColumnRole item, boolean empty) {
        refreshCell(item, empty);
    }
}
