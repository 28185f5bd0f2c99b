package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnRole;
import de.daltatec.chemlab.data.ColumnType;
import de.daltatec.chemlab.data.FeatureEncoding;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Encoding of a categorical or text column used as a feature, plus an "Order…" button that opens
 * the ordinal-order dialog for the ordinal encoding. Numeric columns are used as they are and
 * show no control.
 */
class EncodingCell extends TableCell<ColumnInfo, ColumnInfo> {

    private final ComboBox<FeatureEncoding> combo =
            new ComboBox<>(FXCollections.observableArrayList(FeatureEncoding.values()));
    private final Button order = new Button("Order…");
    private final HBox bar = new HBox(4, this.combo, this.order);
    final ColumnConfigPane owner;
    /** Set while the cell shows a new item, so filling the combo is not taken as a user choice. */
    private boolean updating;

    EncodingCell(ColumnConfigPane owner) {
        this.owner = owner;
        this.bar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(this.combo, Priority.ALWAYS);
        this.combo.setMaxWidth(Double.MAX_VALUE);
        this.combo.setButtonCell(labelCell());
        this.combo.setCellFactory(list -> labelCell());
        this.order.getStyleClass().add("btn-ghost");
        // Only the ordinal encoding has an order to set; the hidden button takes no room.
        this.order.managedProperty().bind(this.order.visibleProperty());
        this.order.setTooltip(new Tooltip("Order the categories from lowest to highest rank."));
        this.combo.setOnAction(e -> {
            ColumnInfo c = this.owner.rowItem(this);
            FeatureEncoding chosen = this.combo.getValue();
            if (this.updating || c == null || chosen == null || chosen == c.encoding) return;
            c.encoding = chosen;
            this.order.setVisible(chosen == FeatureEncoding.ORDINAL);
            this.owner.notifyChange();
        });
        this.order.setOnAction(e -> {
            ColumnInfo c = this.owner.rowItem(this);
            if (c == null) return;
            this.owner.showOrdinalDialog(c);
            this.owner.notifyChange();
        });
    }

    /** Shows ONE_HOT as "One-hot", LABEL as "Label", ORDINAL as "Ordinal". */
    private static ListCell<FeatureEncoding> labelCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(FeatureEncoding e, boolean empty) {
                super.updateItem(e, empty);
                setText(empty || e == null ? null
                        : e.name().charAt(0) + e.name().substring(1).toLowerCase().replace('_', '-'));
            }
        };
    }

    protected void refreshCell(ColumnInfo item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        // DatasetBuilder encodes categorical and text feature columns; numbers pass through
        // unencoded and the other roles are not model input.
        if (empty || item == null || item.role != ColumnRole.FEATURE
                || (item.type != ColumnType.CATEGORICAL && item.type != ColumnType.TEXT)) {
            setGraphic(null);
        } else {
            this.updating = true;
            this.combo.setValue(item.encoding);
            this.updating = false;
            this.order.setVisible(item.encoding == FeatureEncoding.ORDINAL);
            setGraphic(this.bar);
        }
    }

    @Override
    protected void updateItem(ColumnInfo item, boolean empty) {
        refreshCell(item, empty);
    }
}
