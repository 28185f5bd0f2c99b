/*
 * Wraps an XYChart with numeric axes in a toolbar and a stack of layers: the chart, a
 * mouse-transparent annotation overlay, and a selection layer for rubber-band zoom. Mouse handlers
 * on the stack drive panning, Ctrl+scroll zoom and rectangle zoom. They convert scene coordinates
 * to axis values and write explicit bounds after auto-ranging is switched off; Reset View switches
 * it back on. Callers register redraw tasks that run again whenever axis bounds or the stack
 * layout change, so overlays placed through dataToLocal stay aligned with the data. reset runs the
 * reset tasks and then forgets both task lists. Copy, save and full screen capture the BorderPane
 * holding the chart and any side node, and copy and full screen use the toolbar's DPI value.
 */
package de.daltatec.chemlab.ui.plot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;

import app.pca.DemoDialog;
import de.daltatec.chemlab.export.FigureExporter;
import de.daltatec.chemlab.export.Table;

/**
 * Interactive chart container with a toolbar:
 * zoom in/out, pan, rectangle zoom, reset view, fit-to-window,
 * copy to clipboard, save figure, export data, and a full-screen view.
 */
public final class PlotPane {

    /**
     * The chart must have NumberAxis axes on both sides; the constructor casts them.
     */
    private final XYChart<Number, Number> chart;
    private final NumberAxis xAxis;
    private final NumberAxis yAxis;
    /**
     * Holds, bottom to top, the chart, overlayPane and selectionLayer. All mouse handlers are
     * installed here.
     */
    private final StackPane chartStack = new StackPane();
    private final BorderPane borderPane = new BorderPane();
    /** Overlay drawn on top of the plot area. */
    private final Pane overlayPane = new Pane();
    /** Transparent layer that shows the rubber-band zoom rectangle. */
    private final Pane selectionLayer = new Pane();
    private final Rectangle selectionRect = new Rectangle();
    private final VBox container = new VBox(8);

    /**
     * Run in order on every axis-bound or layout change. Cleared by reset.
     */
    private final List<Runnable> redrawTasks = new ArrayList<>();
    /**
     * Run once each by reset, in registration order, and then discarded.
     */
    private final List<Runnable> resetTasks = new ArrayList<>();
    /**
     * Current drag tool. At most one of the two is true, and pan is the default.
     */
    private boolean rectZoomMode;
    private boolean panMode = true;
    /**
     * Scene position of the previous pan event, updated on every drag so each step moves only by
     * the increment since the last one.
     */
    private double dragStartX;
    private double dragStartY;
    /**
     * Rubber-band anchor, in selectionLayer's local coordinates.
     */
    private double selectionStartX;
    private double selectionStartY;

    /**
     * Resolution used by Copy and Full Screen. It starts at the spinner's initial value and
     * follows it.
     */
    private double dpi = 300.0;
    /**
     * When null, getData derives the table from the chart itself.
     */
    private Supplier<Table> dataSupplier;

    public PlotPane(XYChart<Number, Number> chart) {
        this.chart = chart;
        this.xAxis = (NumberAxis) chart.getXAxis();
        this.yAxis = (NumberAxis) chart.getYAxis();

        // Both layers ignore the mouse, so presses, drags and hovers reach the chart beneath and
        // the handlers on chartStack.
        overlayPane.setMouseTransparent(true);
        selectionLayer.setMouseTransparent(true);
        selectionRect.setFill(Color.web("#4F46E5", 0.12));
        selectionRect.setStroke(Color.web("#4F46E5"));
        selectionRect.setStrokeWidth(1.0);
        selectionRect.setVisible(false);
        selectionLayer.getChildren().add(selectionRect);

        chartStack.getChildren().addAll(chart, overlayPane, selectionLayer);
        // Let the chart shrink below its preferred size.
        chart.setMinSize(200, 200);
        borderPane.setCenter(chartStack);
        VBox.setVgrow(borderPane, Priority.ALWAYS);

        attachMouseHandlers();

        // Re-run redraw tasks whenever the axis range or the layout changes,
        // so overlays stay aligned.
        Runnable redraw = this::runRedrawTasks;
        // Any bound change from pan, zoom or auto-ranging re-runs the redraw tasks.
        xAxis.lowerBoundProperty().addListener((o, a, b) -> redraw.run());
        xAxis.upperBoundProperty().addListener((o, a, b) -> redraw.run());
        yAxis.lowerBoundProperty().addListener((o, a, b) -> redraw.run());
        yAxis.upperBoundProperty().addListener((o, a, b) -> redraw.run());
        chartStack.layoutBoundsProperty().addListener((o, a, b) -> redraw.run());

        container.getChildren().addAll(createToolbar(), borderPane);
        container.setFillWidth(true);
    }

    public Node getNode() {
        return container;
    }

    public XYChart<Number, Number> getChart() {
        return chart;
    }

    /** The full plot region (chart + optional side node) — used for export/snapshot. */
    public Node getPlotArea() {
        return borderPane;
    }

    /** Provides the source data for "Export Data" (defaults to the chart's series). */
    public void setDataSupplier(Supplier<Table> supplier) {
        this.dataSupplier = supplier;
    }

    /** The source data behind this plot. */
    public Table getData() {
        return dataSupplier != null ? dataSupplier.get() : FigureExport.toDataTable(chart);
    }

    /** Transparent overlay above the plot area for annotations. */
    public Pane getOverlay() {
        return overlayPane;
    }

    /** Attach or remove a side panel next to the chart. */
    public void setSideNode(Node node, Side side) {
        // All four sides are cleared first, so at most one side node is shown at a time. A null
        // node just removes the current one.
        borderPane.setTop(null);
        borderPane.setBottom(null);
        borderPane.setLeft(null);
        borderPane.setRight(null);
        if (node == null) {
            return;
        }
        // A null side places the node on the right.
        switch (side == null ? Side.RIGHT : side) {
            case TOP -> borderPane.setTop(node);
            case BOTTOM -> borderPane.setBottom(node);
            case LEFT -> borderPane.setLeft(node);
            default -> borderPane.setRight(node);
        }
    }

    public void addRedrawTask(Runnable task) {
        if (task != null) {
            redrawTasks.add(task);
            // The task is also queued once on the FX thread, so it draws before any axis or layout
            // change has happened.
            Platform.runLater(task);
        }
    }

    public void addResetTask(Runnable task) {
        if (task != null) {
            resetTasks.add(task);
        }
    }

    public void reset() {
        // Tasks run before the lists are cleared, so a reset task can still rely on its
        // registration being present.
        for (Runnable task : resetTasks) {
            task.run();
        }
        resetTasks.clear();
        redrawTasks.clear();
    }

    private void runRedrawTasks() {
        // Iterating a copy lets a task add further redraw tasks without a
        // ConcurrentModificationException.
        for (Runnable task : new ArrayList<>(redrawTasks)) {
            task.run();
        }
    }

    /** Convert data coordinates to the local space of {@link #overlayPane}. */
    public Point2D dataToLocal(double x, double y) {
        // Each axis gives a display position in its own local space. Going through scene
        // coordinates maps it into the overlay, which may be offset from the axes.
        double sceneX = xAxis.localToScene(xAxis.getDisplayPosition(x), 0).getX();
        double sceneY = yAxis.localToScene(0, yAxis.getDisplayPosition(y)).getY();
        return overlayPane.sceneToLocal(sceneX, sceneY);
    }

    public boolean isPlotReady() {
        // True only once the chart has been laid out with a nonzero size.
        return chart.getWidth() > 0 && chart.getHeight() > 0;
    }

    private Node createToolbar() {
        ToggleGroup toolGroup = new ToggleGroup();
        ToggleButton panButton = createToggleButton("✥", "Pan — drag to move the view", toolGroup);
        ToggleButton rectZoomButton = createToggleButton("▭", "Rectangle Zoom — drag a box to zoom into it", toolGroup);
        panButton.setSelected(true);
        toolGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            rectZoomMode = newToggle == rectZoomButton;
            // A ToggleGroup allows deselecting the active button, which gives null. Pan then stays
            // active and its button is reselected, which fires this listener again with panButton.
            panMode = newToggle == panButton || newToggle == null;
            if (newToggle == null) {
                panButton.setSelected(true);
            }
        });

        Button zoomInButton = createToolButton("＋", "Zoom In");
        // Zooming scales the visible span around the current centre: 0.8 zooms in, and 1.25 (its
        // inverse) zooms out by the same step.
        zoomInButton.setOnAction(e -> zoomCenter(0.8));

        Button zoomOutButton = createToolButton("－", "Zoom Out");
        zoomOutButton.setOnAction(e -> zoomCenter(1.25));

        Button resetButton = createToolButton("⌂", "Reset View — restore the original axes");
        resetButton.setOnAction(e -> resetView());

        Button fitButton = createToolButton("⤢", "Fit to Window — auto-range to all data");
        // Fit does the same as Reset View: both hand the axes back to auto-ranging.
        fitButton.setOnAction(e -> resetView());

        Button saveButton = createToolButton("💾", "Save Figure — PNG, JPEG, TIFF, BMP, vector PDF or SVG at a chosen size and resolution");
        saveButton.setOnAction(e -> saveFigure());

        Button exportDataButton = createToolButton("📄", "Export Data — the plotted values as a CSV / Excel table");
        exportDataButton.getStyleClass().add("plot-tool-data");
        exportDataButton.setOnAction(e -> FigureExport.exportData(container, chart.getTitle(), this::getData));

        Button copyButton = createToolButton("⧉", "Copy Figure to the clipboard");
        copyButton.setOnAction(e -> {
            // When DemoDialog.showDemoNotice() returns true, copying is skipped.
            if (DemoDialog.showDemoNotice()) {
                return;
            }
            try {
                FigureExporter.copyToClipboard(getPlotArea(), dpi);
            } catch (RuntimeException ex) {
                // Copy failures are reported in a dialog instead of propagating out of the button
                // handler.
                showError("Copy failed", ex.getMessage());
            }
        });

        // In demo mode, all three output buttons start disabled.
        if (DemoDialog.isDemo()) {
            saveButton.setDisable(true);
            copyButton.setDisable(true);
            exportDataButton.setDisable(true);
        }

        Button fullScreenButton = createToolButton("⛶", "Full Screen");
        fullScreenButton.setOnAction(e -> openFullScreen());

        Label dpiLabel = new Label("DPI");
        // The DPI range is 72 to 1200, starting at 300 in steps of 50.
        Spinner<Integer> dpiSpinner = new Spinner<>(72, 1200, 300, 50);
        dpiSpinner.setPrefWidth(88);
        dpiLabel.setMinWidth(Region.USE_PREF_SIZE);
        dpiSpinner.setMinWidth(Region.USE_PREF_SIZE);
        dpiSpinner.setEditable(true);
        dpiSpinner.valueProperty().addListener((obs, o, n) -> dpi = n);
        dpiSpinner.setTooltip(new Tooltip("Resolution for Copy and Full-screen (Save has its own size and resolution dialog)"));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(4, zoomInButton, zoomOutButton, panButton, rectZoomButton,
                resetButton, fitButton, spacer, dpiLabel, dpiSpinner,
                copyButton, exportDataButton, saveButton, fullScreenButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().add("plot-toolbar");
        return toolbar;
    }

    private Button createToolButton(String icon, String tooltip) {
        Button b = new Button(icon);
        b.getStyleClass().add("plot-tool");
        b.setTooltip(new Tooltip(tooltip));
        b.setMinWidth(34);
        return b;
    }

    private ToggleButton createToggleButton(String icon, String tooltip, ToggleGroup toolGroup) {
        ToggleButton b = new ToggleButton(icon);
        b.getStyleClass().add("plot-tool");
        b.setTooltip(new Tooltip(tooltip));
        b.setToggleGroup(toolGroup);
        b.setMinWidth(34);
        return b;
    }

    // ------------------------------------------------------------------
    // Mouse interaction: scroll zoom, drag pan, rectangle zoom
    // ------------------------------------------------------------------

    private void attachMouseHandlers() {
        chartStack.setOnScroll(e -> {
            // Without Ctrl the event is left unconsumed, so an enclosing scroll container still
            // scrolls normally.
            if (!e.isControlDown()) {
                return;
            }
            // Scrolling up zooms in by 0.85. Scrolling down zooms out by 1/0.85, about 1.18, so
            // one step each way cancels out.
            double factor = e.getDeltaY() > 0 ? 0.85 : 1 / 0.85;
            disableAutoRanging();
            // Zooming about the value under the pointer keeps that point fixed. For an x range of
            // [0, 10], pointer at 8 and factor 0.85, the range becomes [1.2, 9.7].
            zoomAxis(xAxis, sceneXToValue(e.getSceneX(), e.getSceneY()), factor);
            zoomAxis(yAxis, sceneYToValue(e.getSceneX(), e.getSceneY()), factor);
            e.consume();
        });

        chartStack.setOnMousePressed(e -> {
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            if (rectZoomMode) {
                // The anchor is stored in the selection layer's own space, because that is where
                // selectionRect is drawn.
                Point2D p = selectionLayer.sceneToLocal(e.getSceneX(), e.getSceneY());
                selectionStartX = p.getX();
                selectionStartY = p.getY();
                selectionRect.setX(p.getX());
                selectionRect.setY(p.getY());
                selectionRect.setWidth(0);
                selectionRect.setHeight(0);
                selectionRect.setVisible(true);
            } else {
                dragStartX = e.getSceneX();
                dragStartY = e.getSceneY();
            }
        });

        chartStack.setOnMouseDragged(e -> {
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            if (rectZoomMode) {
                Point2D p = selectionLayer.sceneToLocal(e.getSceneX(), e.getSceneY());
                // Taking the minimum corner and absolute sizes keeps the rectangle valid when
                // dragging left or up from the anchor.
                double x = Math.min(selectionStartX, p.getX());
                double y = Math.min(selectionStartY, p.getY());
                selectionRect.setX(x);
                selectionRect.setY(y);
                selectionRect.setWidth(Math.abs(p.getX() - selectionStartX));
                selectionRect.setHeight(Math.abs(p.getY() - selectionStartY));
            } else if (panMode) {
                disableAutoRanging();
                // The delta is the value at the previous pointer position minus the value at the
                // current one, so the data follows the pointer. Dragging right lowers the x
                // bounds, and dragging down raises the y bounds, because screen y grows downward
                // while values grow upward.
                panAxis(xAxis, sceneXToValue(dragStartX, dragStartY) - sceneXToValue(e.getSceneX(), e.getSceneY()));
                panAxis(yAxis, sceneYToValue(dragStartX, dragStartY) - sceneYToValue(e.getSceneX(), e.getSceneY()));
                dragStartX = e.getSceneX();
                dragStartY = e.getSceneY();
            }
        });

        chartStack.setOnMouseReleased(e -> {
            // Fires for any mouse button, but acts only while a rubber band is showing.
            if (rectZoomMode && selectionRect.isVisible()) {
                applyZoomRectangle();
                selectionRect.setVisible(false);
            }
        });
    }

    private void zoomCenter(double factor) {
        disableAutoRanging();
        // The zoom center is the midpoint of the current bounds.
        zoomAxis(xAxis, (xAxis.getLowerBound() + xAxis.getUpperBound()) / 2, factor);
        zoomAxis(yAxis, (yAxis.getLowerBound() + yAxis.getUpperBound()) / 2, factor);
    }

    private void applyZoomRectangle() {
        // Rectangles under 3 px in either direction are treated as clicks and do not zoom. The
        // caller still hides them.
        if (selectionRect.getWidth() < 3 || selectionRect.getHeight() < 3) {
            return;
        }
        // selectionRect lives in selectionLayer's local space; convert to value coordinates.
        double lx = selectionRect.getX();
        double ly = selectionRect.getY();
        double rx = lx + selectionRect.getWidth();
        double ry = ly + selectionRect.getHeight();
        // The top edge of the rectangle maps to the larger y value, so min and max restore the
        // order before setting the range.
        double x1 = localXToValue(lx);
        double x2 = localXToValue(rx);
        double y1 = localYToValue(ly);
        double y2 = localYToValue(ry);
        disableAutoRanging();
        setAxisRange(xAxis, Math.min(x1, x2), Math.max(x1, x2));
        setAxisRange(yAxis, Math.min(y1, y2), Math.max(y1, y2));
    }

    private double localXToValue(double localX) {
        // The point goes through scene space into the axis's local space. Only the coordinate
        // along that axis is used.
        Point2D scene = selectionLayer.localToScene(localX, 0);
        return sceneXToValue(scene.getX(), scene.getY());
    }

    private double localYToValue(double localY) {
        Point2D scene = selectionLayer.localToScene(0, localY);
        return sceneYToValue(scene.getX(), scene.getY());
    }

    private double sceneXToValue(double sceneX, double sceneY) {
        Point2D p = xAxis.sceneToLocal(sceneX, sceneY);
        return xAxis.getValueForDisplay(p.getX()).doubleValue();
    }

    private double sceneYToValue(double sceneX, double sceneY) {
        Point2D p = yAxis.sceneToLocal(sceneX, sceneY);
        return yAxis.getValueForDisplay(p.getY()).doubleValue();
    }

    private void disableAutoRanging() {
        // Auto-ranging must be off first, or the axis would recompute and overwrite the manual
        // bounds on its next layout.
        if (xAxis.isAutoRanging()) {
            xAxis.setAutoRanging(false);
        }
        if (yAxis.isAutoRanging()) {
            yAxis.setAutoRanging(false);
        }
    }

    private void zoomAxis(NumberAxis axis, double center, double factor) {
        double lo = axis.getLowerBound();
        double hi = axis.getUpperBound();
        // Each bound's distance from the center is scaled by the factor, so the center value stays
        // in place.
        setAxisRange(axis, center - (center - lo) * factor, center + (hi - center) * factor);
    }

    private void panAxis(NumberAxis axis, double delta) {
        setAxisRange(axis, axis.getLowerBound() + delta, axis.getUpperBound() + delta);
    }

    private void setAxisRange(NumberAxis axis, double lo, double hi) {
        // Non-finite bounds and spans below 1e-9 are ignored. This stops zooming in at that span
        // and keeps the range from inverting.
        if (!Double.isFinite(lo) || !Double.isFinite(hi) || (hi - lo) < 1e-9) {
            return;
        }
        axis.setLowerBound(lo);
        axis.setUpperBound(hi);
        // Aims for about ten ticks: a range of [0, 50] gets a tick unit of 5.
        axis.setTickUnit(Math.max((hi - lo) / 10, 1e-9));
    }

    public void resetView() {
        // Handing the bounds back to auto-ranging refits the axes to the data, undoing every pan
        // and zoom.
        xAxis.setAutoRanging(true);
        yAxis.setAutoRanging(true);
    }

    // ------------------------------------------------------------------
    // Export & full screen
    // ------------------------------------------------------------------

    private void saveFigure() {
        // When DemoDialog.showDemoNotice() returns true, saving is skipped.
        if (DemoDialog.showDemoNotice()) {
            return;
        }
        FigureExport.saveFigure(getPlotArea(), chart.getTitle());
    }

    private void openFullScreen() {
        // Show a scaled snapshot of the figure on a white background.
        ImageView view = new ImageView(
                FigureExporter.snapshotScaled(getPlotArea(), Math.max(dpi, 150), false));
        view.setPreserveRatio(true);

        StackPane root = new StackPane(view);
        root.setStyle("-fx-background-color: white;");
        // Binding the fit size to the window, with the ratio preserved, rescales the image to fill
        // the window without distortion.
        view.fitWidthProperty().bind(root.widthProperty());
        view.fitHeightProperty().bind(root.heightProperty());

        Stage stage = new Stage();
        // The stage is non-modal, so the main window stays usable while the full-screen view is
        // open.
        stage.initModality(Modality.NONE);
        stage.setTitle(chart.getTitle() == null ? "Figure" : chart.getTitle());
        // The scene starts at 1000 × 720 before the stage is maximized.
        stage.setScene(new Scene(root, 1000, 720));
        stage.setMaximized(true);
        stage.show();
    }

    private void showError(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(header);
        // A null exception message is shown as "Unknown error." instead.
        alert.setContentText(content == null ? "Unknown error." : content);
        alert.showAndWait();
    }
}
