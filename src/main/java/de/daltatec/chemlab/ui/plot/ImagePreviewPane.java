/*
 * Shows an image scaled down to fit the pane and lets the user drag a crop rectangle over it,
 * stored as fractions of the displayed image size. A mouse press records a clamped start point,
 * and each drag lays out the dashed border and four dimming masks live. On release, both corners
 * go to selectRegion, which clamps them, rejects small regions, converts the region to fractions
 * and notifies the selection listener. Resizes refit the image and re-lay the overlay from the
 * stored fractions, so the crop keeps its relative position. With no valid image the canvas is
 * hidden and unmanaged, the placeholder shows, and presses are ignored because imageWidth is zero.
 */
package de.daltatec.chemlab.ui.plot;

import de.daltatec.chemlab.export.FigureExporter.Crop;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/** Draw-pane with drag-to-crop overlay. Selection is normalized (0..1) to stay image-size independent. */
final class ImagePreviewPane extends StackPane {

    /**
     * Holds the image and the overlay in one coordinate space; its size is pinned to the displayed
     * image size, so mouse coordinates are pixels of the displayed image.
     */
    private final Pane canvas = new Pane();
    private final ImageView imageView = new ImageView();
    /**
     * Dims everything outside the selection; the masks are made mouse-transparent in the
     * constructor so presses pass through to the canvas handlers.
     */
    private final javafx.scene.shape.Rectangle topMask = createMask();
    private final javafx.scene.shape.Rectangle bottomMask = createMask();
    private final javafx.scene.shape.Rectangle leftMask = createMask();
    private final javafx.scene.shape.Rectangle rightMask = createMask();
    private final javafx.scene.shape.Rectangle selectionBorder = new javafx.scene.shape.Rectangle();
    private final Label placeholder = new Label("No preview");

    /**
     * Null whenever no usable image is set; imageWidth and imageHeight then hold 0, which the
     * mouse and selection methods use as their "no image" guard.
     */
    private Image image;
    /**
     * Fractions of the displayed image (left, top, width, height in 0..1); null means no crop.
     */
    private Crop selection;
    private boolean dragging;
    private double dragStartX;
    private double dragStartY;
    private double imageWidth;
    private double imageHeight;
    private Runnable selectionListener;

    ImagePreviewPane(double width, double height) {
        setMinSize(300, 220);
        setPrefSize(width, height);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        setStyle("-fx-background-color: #3b3f4a; -fx-background-radius: 4;");
        setAlignment(Pos.CENTER);
        widthProperty().addListener((o, a, b) -> handleResize());
        heightProperty().addListener((o, a, b) -> handleResize());

        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        selectionBorder.setFill(Color.TRANSPARENT);
        selectionBorder.setStroke(Color.WHITE);
        selectionBorder.setStrokeWidth(1.5);
        selectionBorder.getStrokeDashArray().setAll(6d, 4d);
        selectionBorder.setMouseTransparent(true);

        for (javafx.scene.shape.Rectangle mask : new javafx.scene.shape.Rectangle[]{topMask, bottomMask, leftMask, rightMask}) {
            mask.setMouseTransparent(true);
        }

        // Child order sets drawing order: the image first, then the masks, then the border on top.
        canvas.getChildren().addAll(imageView, topMask, bottomMask, leftMask, rightMask, selectionBorder);
        canvas.setCursor(Cursor.CROSSHAIR);
        canvas.setOnMousePressed(this::onMousePressed);
        canvas.setOnMouseDragged(this::onMouseDragged);
        canvas.setOnMouseReleased(this::onMouseReleased);

        placeholder.setStyle("-fx-text-fill: #cbd5e1;");
        getChildren().addAll(canvas, placeholder);
        // Starts in the empty state, with the placeholder visible and the canvas taking no layout
        // space.
        setImage(null);
    }

    private static javafx.scene.shape.Rectangle createMask() {
        javafx.scene.shape.Rectangle rectangle = new javafx.scene.shape.Rectangle();
        rectangle.setFill(Color.rgb(0, 0, 0, 0.45));
        return rectangle;
    }

    void setSelectionListener(Runnable selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Runs after every width or height change, after the image has been refitted.
     */
    private Runnable resizeListener;

    void setResizeListener(Runnable l) { this.resizeListener = l; }

    double contentWidth() {
        // Before the first layout pass the width is 0, so the preferred width is used instead; 16
        // pixels are reserved and the floor of 1 keeps the scale division positive, e.g. a
        // preferred width of 640 gives 624.
        return Math.max(1, (getWidth() > 0 ? getWidth() : getPrefWidth()) - 16);
    }

    double contentHeight() {
        return Math.max(1, (getHeight() > 0 ? getHeight() : getPrefHeight()) - 16);
    }

    private void handleResize() {
        if (image != null) {
            fitImageToBounds();
        }
        if (resizeListener != null) {
            resizeListener.run();
        }
    }

    void setImage(Image img) {
        // Images with a zero or negative dimension are handled like null, which also keeps
        // fitImageToBounds from dividing by zero.
        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) {
            this.image = null;
            imageView.setImage(null);
            imageWidth = 0;
            imageHeight = 0;
            canvas.setVisible(false);
            canvas.setManaged(false);
            placeholder.setVisible(true);
            return;
        }
        this.image = img;
        imageView.setImage(image);
        canvas.setVisible(true);
        canvas.setManaged(true);
        placeholder.setVisible(false);
        fitImageToBounds();
    }

    private void fitImageToBounds() {
        double availableWidth = contentWidth();
        double availableHeight = contentHeight();
        // The scale is capped at 1, so images only shrink and are never enlarged; e.g. a 2000x1000
        // image in 624x404 gives min(0.312, 0.404) = 0.312 and a 624x312 display.
        double scale = Math.min(1.0, Math.min(availableWidth / image.getWidth(), availableHeight / image.getHeight()));
        imageWidth = Math.max(1, Math.round(image.getWidth() * scale));
        imageHeight = Math.max(1, Math.round(image.getHeight() * scale));
        imageView.setFitWidth(imageWidth);
        imageView.setFitHeight(imageHeight);
        // Pinning min, pref and max keeps the StackPane from stretching the canvas, so it stays
        // centred at exactly the image size and clicks cannot land beyond the image.
        canvas.setMinSize(imageWidth, imageHeight);
        canvas.setPrefSize(imageWidth, imageHeight);
        canvas.setMaxSize(imageWidth, imageHeight);
        refreshOverlay();
    }

    Crop getSelection() {
        return selection;
    }

    void clearSelection() {
        // Returning early avoids notifying the listener when nothing changed.
        if (selection == null) {
            return;
        }
        selection = null;
        refreshOverlay();
        notifySelectionChanged();
    }

    /**
     * Selects a region defined by canvas coordinates; regions smaller than 8 pixels in either
     * direction are ignored.
     */
    void selectRegion(double x0, double y0, double x1, double y1) {
        if (imageWidth <= 0 || imageHeight <= 0) return;
        double left = clamp(Math.min(x0, x1), 0, imageWidth);
        double right = clamp(Math.max(x0, x1), 0, imageWidth);
        double top = clamp(Math.min(y0, y1), 0, imageHeight);
        double bottom = clamp(Math.max(y0, y1), 0, imageHeight);
        // The 8-pixel minimum is measured in displayed pixels after clamping; e.g. a drag from
        // (10,10) to (15,100) is only 5 wide, so it is ignored and the previous selection stays.
        if (right - left < 8 || bottom - top < 8) {
            return;
        }
        // Example: on a 624x312 display, corners (62.4, 31.2) and (312, 156) give Crop(0.1, 0.1,
        // 0.4, 0.4).
        Crop candidate = new Crop(
                left / imageWidth,
                top / imageHeight,
                (right - left) / imageWidth,
                (bottom - top) / imageHeight
        );
        // A candidate that Crop reports as a no-op clears the selection instead of being stored.
        selection = candidate.isNoop() ? null : candidate;
        refreshOverlay();
        notifySelectionChanged();
    }

    private void onMousePressed(MouseEvent event) {
        // Only the primary button starts a drag, and only while an image is shown.
        if (event.getButton() != MouseButton.PRIMARY || imageWidth <= 0) {
            return;
        }
        dragging = true;
        dragStartX = clamp(event.getX(), 0, imageWidth);
        dragStartY = clamp(event.getY(), 0, imageHeight);
        event.consume();
    }

    private void onMouseDragged(MouseEvent event) {
        if (!dragging) {
            return;
        }
        double currentX = clamp(event.getX(), 0, imageWidth);
        double currentY = clamp(event.getY(), 0, imageHeight);
        // The live preview is drawn from pixel coordinates; the stored selection is not touched
        // until release.
        layoutOverlay(Math.min(dragStartX, currentX), Math.min(dragStartY, currentY),
                Math.abs(currentX - dragStartX), Math.abs(currentY - dragStartY));
        event.consume();
    }

    private void onMouseReleased(MouseEvent event) {
        if (!dragging) {
            return;
        }
        dragging = false;
        // Release coordinates may lie outside the image; selectRegion clamps them.
        selectRegion(dragStartX, dragStartY, event.getX(), event.getY());
        // When selectRegion rejects a too-small drag, the live preview would remain; this redraws
        // the stored selection or hides the overlay.
        refreshOverlay();
        event.consume();
    }

    private void refreshOverlay() {
        if (selection == null || imageWidth <= 0) {
            selectionBorder.setVisible(false);
            for (javafx.scene.shape.Rectangle mask : new javafx.scene.shape.Rectangle[]{topMask, bottomMask, leftMask, rightMask}) {
                mask.setVisible(false);
            }
            return;
        }
        layoutOverlay(
                selection.left() * imageWidth, selection.top() * imageHeight,
                selection.width() * imageWidth, selection.height() * imageHeight
        );
    }

    private void layoutOverlay(double x, double y, double width, double height) {
        selectionBorder.setX(x);
        selectionBorder.setY(y);
        selectionBorder.setWidth(width);
        selectionBorder.setHeight(height);
        selectionBorder.setVisible(true);

        // The masks form a frame: top and bottom span the full width, while left and right span
        // only the selection's height, so none of them overlap.
        placeRect(topMask, 0, 0, imageWidth, y);
        placeRect(bottomMask, 0, y + height, imageWidth, imageHeight - y - height);
        placeRect(leftMask, 0, y, x, height);
        placeRect(rightMask, x + width, y, imageWidth - x - width, height);
    }

    private static void placeRect(javafx.scene.shape.Rectangle rectangle, double x, double y, double width, double height) {
        rectangle.setX(x);
        rectangle.setY(y);
        // Negative sizes are clamped to 0 and empty masks are hidden; e.g. a selection touching
        // the top edge gives the top mask height 0.
        rectangle.setWidth(Math.max(0, width));
        rectangle.setHeight(Math.max(0, height));
        rectangle.setVisible(width > 0 && height > 0);
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.run();
        }
    }

    private static double clamp(double value, double lo, double hi) {
        return Math.max(lo, Math.min(hi, value));
    }
}
