/*
 * Puts up and down buttons in each row that shift that row's column one place in the dataset.
 * After each shift the owning pane rebuilds its table from the dataset and reports the change. The
 * cell uses its owner's dataset field and needs setDataset to run after every move, because the
 * table shows a copy of the column list.
 */
package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;

import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * Up/down buttons that move the column within the dataset.
 */
class OrderCell extends TableCell<ColumnInfo, ColumnInfo> {

    private final javafx.scene.control.Button up = new javafx.scene.control.Button("▲");
    private final javafx.scene.control.Button down = new javafx.scene.control.Button("▼");
    /**
     * One button bar per cell, built once and reused on each update.
     */
    private final HBox bar = new HBox(4, this.up, this.down);
    final ColumnConfigPane owner;

    OrderCell(ColumnConfigPane owner) {
        this.owner = owner;
        this.up.getStyleClass().add("btn-ghost");
        this.down.getStyleClass().add("btn-ghost");
        this.up.setStyle("-fx-font-size: 9px; -fx-padding: 2 6 2 6;");
        this.down.setStyle("-fx-font-size: 9px; -fx-padding: 2 6 2 6;");
        this.up.setOnAction(e -> move(-1));
        this.down.setOnAction(e -> move(1));
    }

    private void move(int delta) {
        ColumnInfo c = getItem();
        if (c == null || this.owner.dataset == null) {
            return;
        }
        // The index comes from the dataset's full column list, not the filtered table rows, so a
        // move acts on the real position even while a filter hides columns.
        int from = this.owner.dataset.getColumns().indexOf(c);
        if (from < 0) {
            return;
        }
        this.owner.dataset.moveColumn(from, from + delta);
        this.owner.setDataset(this.owner.dataset);
        this.owner.notifyChange();
    }

    protected void refreshCell(ColumnInfo item, boolean empty) {
        super.updateItem(item, empty);
        setGraphic((empty || item == null) ? null : this.bar);
    }

    @Override
    protected void updateItem(ColumnInfo item, boolean empty) {
        refreshCell(item, empty);
    }
}
