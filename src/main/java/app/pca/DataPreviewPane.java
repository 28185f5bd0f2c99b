/*
 * Renders a DataTable as a TableView whose items are plain Integer row indices, and each column's
 * cell value factory looks up the cell text for that index, so no row objects are built.
 * rebuildTable is the single rendering path: setData, setEditable and both "show all" checkboxes
 * call it, and it recreates every column from the current dataset, editable flag and limits. Edits
 * flow back through commitEdit, which writes into the DataTable and then runs the change handler.
 * Removals from the button, context menu, Delete key or drag selection all end in notifySelection.
 * The row and key handlers read the multiSelect flag when each event arrives, so toggling it needs
 * no rebuild.
 */
package app.pca;

import java.util.function.Consumer;

import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.DataTable;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.converter.DefaultStringConverter;

/**
 * Preview of the loaded {@link DataTable}: shows every column so the user can
 * verify the data was read correctly, with a type badge in each header. Large
 * sheets are render-limited to keep the UI responsive — the first
 * {@value #PREVIEW_ROWS} rows and {@value #PREVIEW_COLUMNS} columns by default,
 * with opt-in checkboxes to show the full extent.
 *
 * <p>In editable mode the sample-ID and target columns can be edited in place
 * (commits route back through the {@link #setChangeHandler handler}). Missing
 * values render readably as {@code —}. In multi-selection mode rows are
 * selectable (Shift/Ctrl-click, drag, or the "Remove selected" button / context
 * menu / Delete key) and removals notify the registered
 * {@link #setSelectionHandler selection handler}. The summary metrics live in
 * the separate {@link DataSummaryPane}.
 */
public final class DataPreviewPane extends VBox {

    /** Default number of data rows rendered before the render-limit kicks in. */
    private static final int PREVIEW_ROWS = 100;
    /** Default number of columns rendered before the render-limit kicks in. */
    private static final int PREVIEW_COLUMNS = 50;

    /**
     * Items are dataset row indices 0..rowLimit-1, so a selected item also serves as the sample
     * index passed to the selection handler.
     */
    private final TableView<Integer> table = new TableView<>();
    private final Label statusLabel = new Label();
    private final CheckBox allRowsBox = new CheckBox("Show all rows");
    private final CheckBox allColumnsBox = new CheckBox("Show all columns");
    private final Button removeButton = new Button("Remove selected");

    /**
     * Read by rebuildTable and commitEdit; null means nothing is loaded, and the table then shows
     * an empty item list.
     */
    private DataTable dataset;
    /** Whether the sample-ID and target columns can be edited in place. */
    private boolean editable;
    /** Whether the multi-selection / "Remove selected" surface is enabled. */
    private boolean multiSelect;
    /** Invoked after a cell edit is committed into the dataset. */
    private Runnable changeHandler;
    /** Invoked with the removed sample row indices from the multi-selection UI. */
    private Consumer<int[]> selectionHandler;
    /** Anchor row of an in-progress drag selection, or -1. */
    private int pressedRow = -1;

    public DataPreviewPane() {
        getStyleClass().add("card");
        setSpacing(10);

        Label title = new Label("Data Preview");
        title.getStyleClass().add("card-title");

        allRowsBox.setTooltip(new Tooltip("Render every row instead of the first "
                + PREVIEW_ROWS + "."));
        allColumnsBox.setTooltip(new Tooltip("Render every column instead of the first "
                + PREVIEW_COLUMNS + ". Very wide tables may take a moment to build."));
        // Either checkbox change re-renders with the new limits; rebuildTable disables a checkbox
        // when the sheet already fits within its default limit.
        allRowsBox.selectedProperty().addListener((o, was, now) -> rebuildTable());
        allColumnsBox.selectedProperty().addListener((o, was, now) -> rebuildTable());

        removeButton.setTooltip(new Tooltip("Remove the selected sample(s) from the "
                + "analysis. Select rows by clicking, Shift/Ctrl-clicking, or dragging."));
        removeButton.setVisible(false);
        // Binding managed to visible means the hidden button takes no room in the header, so
        // read-only mode leaves no gap.
        removeButton.managedProperty().bind(removeButton.visibleProperty());
        // Starts disabled because nothing is selected yet; the selection listener below and
        // setMultiSelect keep it in step afterwards.
        removeButton.setDisable(true);
        removeButton.setOnAction(e -> removeSelected());

        Region header1Spacer = new Region();
        HBox.setHgrow(header1Spacer, Priority.ALWAYS);
        HBox header = new HBox(16, title, header1Spacer, removeButton, allRowsBox, allColumnsBox);
        header.setAlignment(Pos.CENTER_LEFT);

        statusLabel.getStyleClass().add("text-muted");
        statusLabel.setText("No data loaded.");

        table.setPlaceholder(new Label("No data to display."));
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setFixedCellSize(30);
        table.setPrefHeight(420);
        // Re-evaluated on every selection change: the button is enabled only when multi-selection
        // is on and at least one row is selected. The cast picks the ListChangeListener overload
        // of addListener.
        table.getSelectionModel().getSelectedItems().addListener(
                (javafx.collections.ListChangeListener<Object>) c -> removeButton.setDisable(
                        !multiSelect || table.getSelectionModel().getSelectedItems().isEmpty()));
        // Delete key → remove the selected samples (multi-selection UI only;
        // no-op while a cell editor is open).
        table.setOnKeyPressed(e -> {
            // The editing-cell check keeps Delete or Backspace typed inside an open text editor
            // from removing samples; consuming the event stops further handling of the key.
            if (multiSelect && table.getEditingCell() == null
                    && (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE)) {
                removeSelected();
                e.consume();
            }
        });
        // Drag-to-select: pressing on a row anchors the drag; while the drag
        // passes over further rows the whole [anchor..current] range is
        // (re)selected. Applied in the multi-selection UI only and never while
        // Shift/Ctrl is held (those extend/toggle the selection via the default
        // table behaviour).
        table.setRowFactory(tv -> createRow());
        // These bounds limit how far VGrow may stretch the table; setTableMaxHeight can later
        // replace the 500 limit.
        table.setMinHeight(220);
        table.setMaxHeight(500);
        VBox.setVgrow(table, Priority.ALWAYS);

        getChildren().addAll(header, table, statusLabel);
    }

    /** Load the table for preview. */
    public void setData(DataTable data) {
        // The reference is stored as given, so later setCell edits act on the caller's table;
        // passing null clears the view.
        this.dataset = data;
        rebuildTable();
    }

    /**
     * Switch between read-only preview and in-place editing of the sample-ID and
     * target columns. Re-renders so the change applies immediately.
     */
    public void setEditable(boolean editable) {
        // A cell enters edit mode only when both the table-level flag and the per-column flag from
        // buildColumn are set. The per-column flag is computed only during a rebuild, which is why
        // one follows here.
        this.editable = editable;
        table.setEditable(editable);
        rebuildTable();
    }

    /** @param handler run after the user commits a cell edit. */
    public void setChangeHandler(Runnable handler) {
        // May stay null; commitEdit checks before running it.
        this.changeHandler = handler;
    }

    /**
     * Enable or disable the multi-selection UI: multiple row selection plus a
     * "Remove selected" button and a right-click → "Remove selected sample(s)"
     * context menu. Disabling clears any context menu installed by a previous
     * mode. The removal <em>target</em> is delivered through the registered
     * {@link #setSelectionHandler handler}, which keeps this class
     * mode-agnostic.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        // The drag handlers and the Delete key also check multiSelect, so they stop at once when
        // this switches back to SINGLE.
        table.getSelectionModel().setSelectionMode(
                multiSelect ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
        removeButton.setVisible(multiSelect);
        if (multiSelect) {
            MenuItem removeItem = new MenuItem("Remove selected sample(s)");
            removeItem.setOnAction(e -> removeSelected());
            // A fresh menu is installed each time multi-selection is switched on; its item goes
            // through the same removeSelected path as the button.
            table.setContextMenu(new ContextMenu(removeItem));
        } else {
            table.setContextMenu(null);
        }
        // Set directly because changing the mode fires no selection change, so the listener in the
        // constructor would not update the button.
        removeButton.setDisable(!multiSelect
                || table.getSelectionModel().getSelectedItems().isEmpty());
    }

    /**
     * Register the removal target of the multi-selection UI. Receives the
     * selected row indices (ascending, non-empty) for any of the three removal
     * gestures (button, context menu, Delete key).
     */
    public void setSelectionHandler(Consumer<int[]> handler) {
        // May stay null, in which case notifySelection drops every removal.
        this.selectionHandler = handler;
    }

    /** Fire the selection handler with the currently selected sample indices. */
    private void removeSelected() {
        // Copies the selected items, drops null entries, then unboxes and sorts them, so a
        // selection made in the order 7, 2, 5 is delivered as [2, 5, 7]. The values are dataset
        // row indices because the items are row numbers.
        int[] indices = new java.util.ArrayList<Integer>(
                table.getSelectionModel().getSelectedItems()).stream()
                .filter(java.util.Objects::nonNull)
                .mapToInt(record -> record)
                .sorted()
                .toArray();
        notifySelection(indices);
    }

    /**
     * Deliver a selection — through the registered handler exactly like a
     * "Remove selected" gesture, but from code. A no-op when multi-selection is
     * off, nothing is registered or the selection is empty.
     */
    public void notifySelection(int[] sampleIndices) {
        // All guards live here, so removeSelected with an empty selection, or while
        // multi-selection is off, never reaches the handler.
        if (multiSelect && selectionHandler != null
                && sampleIndices != null && sampleIndices.length > 0) {
            selectionHandler.accept(sampleIndices);
        }
    }

    /** Row with pressed + drag → range-select handlers (multi-selection only). */
    private TableRow<Integer> createRow() {
        TableRow<Integer> row = new TableRow<>();
        // Only a plain primary press anchors a drag. Presses on empty filler rows, or with Shift
        // or Ctrl held, leave pressedRow untouched so the table's default extend and toggle
        // behaviour applies.
        row.setOnMousePressed(e -> {
            if (multiSelect && !row.isEmpty()
                    && e.getButton() == MouseButton.PRIMARY
                    && !e.isShiftDown() && !e.isControlDown()) {
                pressedRow = row.getIndex();
            }
        });
        row.setOnDragDetected(e -> {
            if (multiSelect && !row.isEmpty()) {
                // startFullDrag begins a full press-drag-release gesture, which is what delivers
                // MouseDragEntered events to the other rows the pointer crosses; without it those
                // rows would see no drag events.
                row.startFullDrag();
            }
        });
        row.setOnMouseDragEntered(e -> {
            if (multiSelect && pressedRow >= 0 && !row.isEmpty()
                    && !e.isShiftDown() && !e.isControlDown()) {
                // Example: anchor 8 with the pointer now on row 3 gives from 3 and to 8, and
                // selectRange(3, 9) selects rows 3 through 8 because its end is exclusive.
                // Clearing first lets the range shrink when the drag turns back.
                int from = Math.min(pressedRow, row.getIndex());
                int to = Math.max(pressedRow, row.getIndex());
                table.getSelectionModel().clearSelection();
                table.getSelectionModel().selectRange(from, to + 1);
            }
        });
        // Any release clears the anchor, so a later drag-enter cannot extend an old range without
        // a new press.
        row.setOnMouseReleased(e -> pressedRow = -1);
        return row;
    }

    /**
     * Apply an inline edit to an identity column and write it through to the
     * backing {@link DataTable}. Only the sample-ID and target columns are
     * editable; other columns are read-only. Returns whether the edit was
     * accepted (a blank or missing value is rejected and the cell reverts).
     */
    public boolean commitEdit(ColumnInfo column, int dataRow, String newValue) {
        DataTable data = dataset;
        // dataRow is the Integer item of the edited row. An out-of-range row, a missing dataset or
        // a null column is rejected without touching the view.
        if (data == null || column == null || dataRow < 0 || dataRow >= data.rowCount()) {
            return false;
        }
        // This is a reference comparison: the column must be the very ColumnInfo object the
        // dataset reports as sample-ID or target column.
        if (column != data.sampleIdColumn() && column != data.targetColumn()) {
            return false;                     // not an editable identity column
        }
        // Surrounding whitespace is dropped before storing, so "  A7 " is written as "A7". A null
        // value becomes empty and is rejected below.
        String value = newValue == null ? "" : newValue.trim();
        if (value.isEmpty() || DataTable.isMissing(value)) {
            // Refreshing makes the cell re-read the unchanged dataset value, so the rejected text
            // disappears from the display.
            table.refresh();                  // reject blank/missing; cell reverts
            return false;
        }
        // column.index is the same index the cell value factory reads, so the refresh below shows
        // the stored value.
        data.setCell(dataRow, column.index, value);
        table.refresh();
        // Runs only after the write, so the handler sees the updated cell.
        if (changeHandler != null) {
            changeHandler.run();
        }
        return true;
    }

    /** Rebuild the table columns from the current dataset. */
    @SuppressWarnings("unchecked")
    private void rebuildTable() {
        // Columns are always rebuilt from scratch, and the items list is replaced below as well.
        table.getColumns().clear();
        DataTable data = dataset;
        // An empty or absent dataset disables both checkboxes, since there is nothing to expand.
        if (data == null || data.columnCount() == 0) {
            table.setItems(FXCollections.observableArrayList());
            allRowsBox.setDisable(true);
            allColumnsBox.setDisable(true);
            statusLabel.setText("No data loaded.");
            return;
        }

        final int totalRows = data.rowCount();
        final int totalCols = data.getColumns().size();
        // A checkbox is enabled only when the sheet exceeds its default limit. For example, 80
        // rows disables "Show all rows", while 250 rows leaves it enabled.
        allRowsBox.setDisable(totalRows <= PREVIEW_ROWS);
        allColumnsBox.setDisable(totalCols <= PREVIEW_COLUMNS);

        // Example: 250 rows with the box unchecked gives rowLimit 100, and with it checked gives
        // 250. Columns follow the same rule with the limit of 50.
        final int rowLimit = allRowsBox.isSelected() ? totalRows : Math.min(PREVIEW_ROWS, totalRows);
        final int colLimit = allColumnsBox.isSelected() ? totalCols : Math.min(PREVIEW_COLUMNS, totalCols);

        ObservableList<Integer> rows = FXCollections.observableArrayList();
        for (int r = 0; r < rowLimit; r++) {
            rows.add(r);
        }
        table.setItems(rows);

        // Only the first colLimit columns get a TableColumn, so wide sheets build fewer columns
        // and cell factories.
        for (ColumnInfo column : data.getColumns().subList(0, colLimit)) {
            table.getColumns().add(buildColumn(data, column));
        }

        // For 250 rows and 12 columns at the default limits this reads "Showing first 100 of 250
        // rows / all 12 columns".
        statusLabel.setText(
                "Showing " + describeCount("row", rowLimit, totalRows)
                        + " / " + describeCount("column", colLimit, totalCols));
    }

    /** Describe how many of {@code total} {@code noun}s are visible. */
    private static String describeCount(String noun, int shown, int total) {
        // When everything is shown, the plural depends on the total, so a single row reads "all 1
        // row". The truncated branch always pluralises, since the total then exceeds the shown
        // count.
        if (shown >= total) {
            return "all " + total + " " + noun + (total == 1 ? "" : "s");
        }
        return "first " + shown + " of " + total + " " + noun + "s";
    }

    /**
     * Build one table column bound to the cell value in the backing table, with the
     * column's header, a type badge, and (for identity columns in editable mode)
     * in-place editing. All cells render missing values readably.
     */
    @SuppressWarnings("unchecked")
    private TableColumn<Integer, String> buildColumn(DataTable data, ColumnInfo column) {
        TableColumn<Integer, String> col = new TableColumn<>();
        // With sorting off, rows always stay in dataset order.
        col.setSortable(false);
        // The width is estimated at 8 px per label character plus 34, then clamped to 100..240. A
        // 10-character label gives 114, a 2-character label 100, and a 30-character label 240.
        col.setPrefWidth(Math.max(100, Math.min(240, column.label.length() * 8 + 34)));
        col.setMinWidth(80);

        Label headerName = new Label(column.label);
        headerName.setStyle("-fx-font-weight: bold;");
        // The tooltip repeats the full label, which a narrow column may cut off.
        headerName.setTooltip(new Tooltip(column.label));
        VBox header = new VBox(2, headerName);
        header.setMaxHeight(Double.NEGATIVE_INFINITY); // Cap header at its preferred height
        // Columns with no detected type get no badge.
        if (column.type != null) {
            String badgeText = column.type.label();
            header.getChildren().add(Badges.createBadge(badgeText, Badges.badgeClass(column.type)));
        }
        col.setGraphic(header);

        col.setCellValueFactory(cellData -> {
            // cellData.getValue() is the Integer row index, so the value is read straight from the
            // dataset whenever the column asks for it; null becomes an empty string.
            String value = data.cellAt(cellData.getValue(), column.index);
            return new SimpleStringProperty(value == null ? "" : value);
        });
        // Only the sample-ID and target columns are editable, and only in
        // editable mode; all other columns stay read-only.
        boolean editableColumn = editable
                && (column == data.sampleIdColumn() || column == data.targetColumn());
        // Uses the same identity rule as commitEdit, so editing is only offered on columns that
        // commitEdit will accept.
        col.setEditable(editableColumn);
        if (editableColumn) {
            col.setCellFactory(tc -> new EditableValueCell(DataPreviewPane.this,
                    new DefaultStringConverter()));
            // The row value is the dataset row index. The boolean result is not used here because
            // commitEdit refreshes the table itself when it rejects a value.
            col.setOnEditCommit(e -> commitEdit(column, e.getRowValue(), e.getNewValue()));
        } else {
            col.setCellFactory(tc -> new ReadOnlyValueCell(DataPreviewPane.this));
        }
        return col;
    }

    /** Constrain the table's maximum height. */
    public void setTableMaxHeight(double maxHeight) {
        // Replaces the 500 limit set in the constructor.
        table.setMaxHeight(maxHeight);
    }
}
