/*
 * Shows the badges that Badges.badgesFor returns for the row's column and builds a new badge row
 * on every update; the owner argument is accepted but not kept.
 */
package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;

import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/** Quality badges for a column. */
class QualityCell extends TableCell<ColumnInfo, ColumnInfo> {

    QualityCell(ColumnConfigPane owner) {
    }

    protected void refreshCell(ColumnInfo item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            HBox b = new HBox(4);
            b.getChildren().addAll(Badges.badgesFor(item));
            setGraphic(b);
        }
    }

    @Override
    protected void updateItem(ColumnInfo item, boolean empty) {
        refreshCell(item, empty);
    }
}
