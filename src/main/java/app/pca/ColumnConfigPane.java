/*
 * Shows one table row per dataset column and lets the user edit each column's settings through
 * cell classes that call back into this pane. setDataset copies the dataset's columns into a
 * filtered list and applies whatever filter was set earlier, and cells find their row through
 * rowItem. Cells that reorder the dataset call setDataset again to rebuild the list, then
 * notifyChange to tell the listener. Role changes go through assignRole, which keeps TARGET and
 * SAMPLE_ID unique, and showOrdinalDialog edits a column's ordinal levels in a modal dialog.
 */
package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnRole;
import de.daltatec.chemlab.data.ColumnType;
import de.daltatec.chemlab.data.DataTable;

import java.util.function.Predicate;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Per-column configuration table: name, type, role, encoding, missing values,
 * quality badges and column order.
 */
public final class ColumnConfigPane extends VBox {

    /**
     * Package-private so the cell classes can reach it; its items are the filtered view, so cell
     * indexes count visible rows only.
     */
    final TableView<ColumnInfo> table = new TableView<>();
    /**
     * Dataset currently shown, or null after setDataset(null); cells read it directly to move
     * columns or reassign roles.
     */
    DataTable dataset;
    /**
     * Filtered view over a copy of the dataset's columns, rebuilt on every setDataset and null
     * while there is no dataset.
     */
    private FilteredList<ColumnInfo> visibleColumns;
    /**
     * Stored so that a filter set before any dataset arrives is still applied when setDataset
     * builds the list; null lets every column through.
     */
    private Predicate<ColumnInfo> columnFilter;
    /**
     * Run by notifyChange; while it is null, changes are not reported.
     */
    private Runnable changeListener;
    private java.util.function.Function<ColumnInfo, java.util.List<String>> orderProvider;

    /**
     * All seven columns are made unsortable, so the row order always matches the dataset's column
     * order, which the order buttons depend on.
     */
    public ColumnConfigPane() {
        getStyleClass().add("card");
        setSpacing(12);

        Label title = new Label("Columns");
        title.getStyleClass().add("card-title");

        this.table.setEditable(false);
        // The unconstrained policy keeps each column at its fixed width instead of squeezing all
        // columns into the table's width.
        this.table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        this.table.setPlaceholder(new Label("No columns to configure yet."));
        this.table.getColumns().add(fixColumnWidth(nameColumn(), 160));
        this.table.getColumns().add(fixColumnWidth(typeColumn(), 150));
        this.table.getColumns().add(fixColumnWidth(roleColumn(), 150));
        this.table.getColumns().add(fixColumnWidth(encodingColumn(), 150));
        this.table.getColumns().add(fixColumnWidth(missingColumn(), 90));
        this.table.getColumns().add(fixColumnWidth(qualityColumn(), 190));
        this.table.getColumns().add(fixColumnWidth(orderColumn(), 92));

        VBox.setVgrow(this.table, Priority.ALWAYS);
        getChildren().addAll(title, this.table);
    }

    /**
     * The columns are copied into a new observable list, so a change to the dataset's column order
     * only shows after this is called again, as OrderCell does. A null dataset clears the table
     * with an empty list rather than a null one.
     */
    public void setDataset(DataTable dataset) {
        this.dataset = dataset;
        if (dataset == null) {
            this.visibleColumns = null;
            this.table.setItems(FXCollections.observableArrayList());
            return;
        }
        ObservableList<ColumnInfo> items =
                FXCollections.observableArrayList(dataset.getColumns());
        this.visibleColumns = new FilteredList<>(items);
        // Reapplies the stored filter to the fresh list; a null predicate shows every column.
        this.visibleColumns.setPredicate(this.columnFilter);
        this.table.setItems(this.visibleColumns);
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    /** The column selected in the table (null when none). */
    public javafx.beans.property.ReadOnlyObjectProperty<ColumnInfo> selectedColumnProperty() {
        return this.table.getSelectionModel().selectedItemProperty();
    }

    /**
     * Narrows the visible columns without deleting their config or data.
     */
    public void setColumnFilter(Predicate<ColumnInfo> filter) {
        this.columnFilter = filter;
        // Before any dataset exists the filter is only stored, and setDataset applies it later.
        if (this.visibleColumns != null) {
            this.visibleColumns.setPredicate(filter);
        }
    }

    private TableColumn<ColumnInfo, String> nameColumn() {
        TableColumn<ColumnInfo, String> col = new TableColumn<>("Name");
        col.setSortable(false);
        col.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().label));
        col.setCellFactory(column -> new NameCell(this));
        return col;
    }

    private TableColumn<ColumnInfo, ColumnType> typeColumn() {
        TableColumn<ColumnInfo, ColumnType> col = new TableColumn<>("Type");
        col.setSortable(false);
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().type));
        col.setCellFactory(column -> new TypeCell(this));
        return col;
    }

    private TableColumn<ColumnInfo, ColumnRole> roleColumn() {
        TableColumn<ColumnInfo, ColumnRole> col = new TableColumn<>("Role");
        col.setSortable(false);
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().role));
        col.setCellFactory(column -> new RoleCell(this));
        return col;
    }

    private TableColumn<ColumnInfo, ColumnInfo> encodingColumn() {
        TableColumn<ColumnInfo, ColumnInfo> col = new TableColumn<>("Encoding");
        col.setSortable(false);
        // The whole ColumnInfo is the cell value, so the cell can read and edit several fields of
        // the same column.
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        col.setCellFactory(column -> new EncodingCell(this));
        return col;
    }

    /** Fallback source of a column's category order for the ordinal dialog. */
    public void setOrderProvider(java.util.function.Function<ColumnInfo, java.util.List<String>> provider) {
        this.orderProvider = provider;
    }

    /**
     * Ordinal-order dialog: the column's categories, reorderable with up/down
     * buttons, top = lowest rank. Falls back to the order provider when the
     * column has no categories.
     */
    void showOrdinalDialog(ColumnInfo c) {
        // The saved order goes in first so an earlier ranking is kept, then categories from the
        // stats that it lacks are appended; the contains checks keep each value once.
        java.util.List<String> items = new java.util.ArrayList<>();
        if (c.ordinalLevels != null) items.addAll(c.ordinalLevels);
        // Categories not yet in the order are appended below it.
        for (String value : c.stats.categoryCounts().keySet()) {
            if (!items.contains(value)) items.add(value);
        }
        // The provider is asked only when both the saved order and the category counts are empty,
        // and a null answer leaves the list empty.
        if (items.isEmpty() && orderProvider != null) {
            java.util.List<String> decided = orderProvider.apply(c);
            if (decided != null) {
                for (String value : decided) {
                    if (!items.contains(value)) items.add(value);
                }
            }
        }
        // With nothing to order, no dialog opens.
        if (items.isEmpty()) return;
        // Numeric sorting happens only when no order was saved, so an edited ranking is never
        // re-sorted. Example: categories "10", "2", "5" become 2, 5, 10 instead of keeping the
        // order they came in.
        if (c.ordinalLevels == null) {
            sortNumeric(items); // numeric-strings default: ascending by value
        }

        javafx.scene.control.ListView<String> list =
                new javafx.scene.control.ListView<>(FXCollections.observableArrayList(items));
        list.setPrefSize(240, 220);

        javafx.scene.control.Button up = new javafx.scene.control.Button("▲");
        javafx.scene.control.Button down = new javafx.scene.control.Button("▼");
        // Each button moves the selected entry one place; moveSelection ignores presses at either
        // end or with nothing selected.
        up.setOnAction(e -> moveSelection(list, -1));
        down.setOnAction(e -> moveSelection(list, 1));
        javafx.scene.layout.VBox buttons = new javafx.scene.layout.VBox(6, up, down);
        buttons.setAlignment(javafx.geometry.Pos.CENTER);

        javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog =
                new javafx.scene.control.Dialog<>();
        dialog.setTitle("Ordinal order — " + c.label);
        dialog.setHeaderText("Order the categories from lowest (top) to highest (bottom).");
        dialog.getDialogPane().getButtonTypes().addAll(
                javafx.scene.control.ButtonType.OK, javafx.scene.control.ButtonType.CANCEL);
        dialog.getDialogPane().setContent(new javafx.scene.layout.HBox(10, list, buttons));
        // The owner is set only when the pane is in a scene, so the dialog can still open from a
        // pane that is not shown.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // Only OK writes back, as a fresh copy of the list items; any other result leaves
        // ordinalLevels unchanged.
        dialog.showAndWait().ifPresent(btn -> {
            if (btn == javafx.scene.control.ButtonType.OK) {
                c.ordinalLevels = new java.util.ArrayList<>(list.getItems());
            }
        });
    }

    /** Sorts the items ascending by numeric value — only when EVERY item parses as a number. */
    private static void sortNumeric(java.util.List<String> items) {
        // Each item is parsed once into a map so the comparator does no parsing. The first item
        // that fails returns before sorting and leaves the list in its incoming order. Example:
        // "3", " 1", "low" stays as it is, while "3", " 1" becomes " 1", "3" because values are
        // trimmed before parsing.
        java.util.Map<String, Double> numbers = new java.util.HashMap<>();
        for (String item : items) {
            try {
                numbers.put(item, Double.parseDouble(item.trim()));
            } catch (NumberFormatException nan) {
                return;
            }
        }
        items.sort(java.util.Comparator.comparingDouble(numbers::get));
    }

    private static void moveSelection(javafx.scene.control.ListView<String> list, int delta) {
        // With no selection the index is -1 and nothing moves; a target outside the list, such as
        // moving the first item up, is skipped too. Removing and then inserting at the target
        // swaps the item with its neighbour, and selecting it again lets repeated presses keep
        // moving the same item.
        int index = list.getSelectionModel().getSelectedIndex();
        int target = index + delta;
        if (index < 0 || target < 0 || target >= list.getItems().size()) return;
        String item = list.getItems().remove(index);
        list.getItems().add(target, item);
        list.getSelectionModel().select(target);
    }

    private TableColumn<ColumnInfo, String> missingColumn() {
        TableColumn<ColumnInfo, String> col = new TableColumn<>("Missing");
        col.setSortable(false);
        col.setCellValueFactory(cd -> {
            ColumnInfo c = cd.getValue();
            // Example: 3 missing with a ratio of 0.125 shows "3 (13%)", since Math.round rounds
            // 12.5 up; when hasMissing is false only the count is shown.
            String m = String.valueOf(c.stats.missingCount);
            if (c.stats.hasMissing) {
                m += " (" + (int) Math.round(c.stats.missingRatio * 100) + "%)";
            }
            return new SimpleStringProperty(m);
        });
        return col;
    }

    private TableColumn<ColumnInfo, ColumnInfo> qualityColumn() {
        TableColumn<ColumnInfo, ColumnInfo> col = new TableColumn<>("Quality");
        col.setSortable(false);
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        col.setCellFactory(column -> new QualityCell(this));
        return col;
    }

    private TableColumn<ColumnInfo, ColumnInfo> orderColumn() {
        TableColumn<ColumnInfo, ColumnInfo> col = new TableColumn<>("Order");
        col.setSortable(false);
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        col.setCellFactory(column -> new OrderCell(this));
        return col;
    }

    ColumnInfo rowItem(TableCell<ColumnInfo, ?> cell) {
        // Reads from the table's current items, which are the filtered view, so the index counts
        // visible rows; an index outside the list, as in empty cells, returns null.
        int i = cell.getIndex();
        ObservableList<ColumnInfo> items = this.table.getItems();
        return (i >= 0 && i < items.size()) ? items.get(i) : null;
    }

    /**
     * Assigns a role, clearing it from any other column — exactly one TARGET
     * and one SAMPLE_ID allowed.
     */
    void assignRole(ColumnInfo target, ColumnRole role) {
        // Only TARGET and SAMPLE_ID are exclusive: any other column that holds the same role is
        // reset to FEATURE, while other roles may be shared. With no dataset, nothing is reset.
        if (this.dataset != null
                && (role == ColumnRole.TARGET || role == ColumnRole.SAMPLE_ID)) {
            for (ColumnInfo c : this.dataset.getColumns()) {
                if (c != target && c.role == role) {
                    c.role = ColumnRole.FEATURE;
                }
            }
        }
        // A numeric target with few distinct values is treated as a class
        // variable.
        if (role == ColumnRole.TARGET && target.type == ColumnType.NUMERIC
                && target.stats.distinctCount <= 20) {
            // Example: a numeric target with 3 distinct values becomes CATEGORICAL, while one with
            // 21 stays NUMERIC; the type is not changed back if the role changes later.
            target.type = ColumnType.CATEGORICAL;
        }
        target.role = role;
        // Every row is redrawn because other columns may have lost their role.
        this.table.refresh();
    }

    final void notifyChange() {
        // Cells report their edits through this one method; it does nothing while no listener is
        // set.
        if (this.changeListener != null) {
            this.changeListener.run();
        }
    }

    /** Sets the preferred width and a minimum width of 70% of it. */
    private static <S, T> TableColumn<S, T> fixColumnWidth(TableColumn<S, T> col, double width) {
        // Example: a width of 160 gives a minimum of 112, so a column can shrink by at most 30
        // percent.
        col.setPrefWidth(width);
        col.setMinWidth(width * 0.7);
        return col;
    }

}
