package de.daltatec.chemlab.export;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import app.pca.PdfExporter;
import app.pca.SvgWriter;
import app.pca.Drawing;

/**
 * Figure writer for any JavaFX node.
 *
 * <p>Raster formats are rendered at the requested DPI by a scaled snapshot;
 * SVG and PDF are vectors, produced from a recording of the scene graph.
 * Both use the node's layout, reflowed to the requested frame.</p>
 *
 * <p>The DPI is written into the raster output's metadata.</p>
 */
public final class FigureExporter {

    /** Raster formats offered for images. */
    public static final String[] RASTER_FORMATS = {"PNG", "JPEG", "TIFF", "BMP"};

    /** All export formats. */
    public static final String[] ALL_FORMATS = {"PNG", "JPEG", "TIFF", "BMP", "PDF", "SVG"};

    /** Default DPI (CSS pixels per inch). */
    private static final double DEFAULT_DPI = 96.0;

    /**
     * Renders the node to an image at the given resolution.
     *
     * <p>The scale factor equals the resolution in dpi divided by the 96
     * pixels per inch of CSS pixels, so 96 dpi yields a snapshot whose
     * pixel dimensions match the on-screen node.</p>
     */
    public static WritableImage snapshotScaled(final Node node,
                                               final double dpi,
                                               final boolean transparent) {
        // 300 dpi gives scale 3.125. The 0.1 floor also covers a zero or negative dpi, which would
        // otherwise give an empty or mirrored snapshot.
        final double scale = Math.max(0.1, dpi / DEFAULT_DPI);
        final SnapshotParameters params = new SnapshotParameters();
        params.setTransform(new Scale(scale, scale));
        params.setFill(transparent ? Color.TRANSPARENT : Color.WHITE);
        return node.snapshot(params, null);
    }

    /**
     * Renders the node at the spec's pixel size, filling the frame: the node
     * is reflowed to the frame's aspect ratio and cut to it.
     */
    public static WritableImage snapshot(final Node node, final ExportSpec spec) {
        return snapshotAtScale(node, spec, 1.0);
    }

    /**
     * Renders the node like {@link #snapshot}, scaled so that the spec's
     * frame fits into the given width and height.
     */
    public static WritableImage snapshotFitted(final Node node, final ExportSpec spec,
                                               final double width, final double height) {
        // The smaller ratio keeps the whole frame inside the box. A 2000 x 1000 frame in a 400 x
        // 400 box gives 0.2 and 0.4, so the result is 0.2 and the image is 400 x 200.
        final double byWidth = width / spec.pixelWidth();
        final double byHeight = height / spec.pixelHeight();
        // The 0.001 floor keeps the output positive when the box has zero or negative size.
        return snapshotAtScale(node, spec, Math.max(0.001, Math.min(byWidth, byHeight)));
    }

    /**
     * How the node fills the frame: the reflow whose scale is uniform and
     * whose aspect ratio is the frame's.
     *
     * @param fitWidth   the resized width, px (source coordinates)
     * @param fitHeight  the resized height
     * @param scale      output pixels per source pixel
     * @param offsetX    horizontal margin that centers the node in the
     *                   frame, in output pixels (0 when the node fills the
     *                   frame)
     * @param offsetY    likewise vertically
     */
    record FitLayout(double fitWidth, double fitHeight, double scale, double offsetX, double offsetY) {
    }

    static FitLayout computeLayout(final Node node, final ExportSpec spec) {
        // Bounds are read right after this, so the layout pass must come first.
        applyLayoutPass(node);
        final Bounds bounds = node.getLayoutBounds();
        // The floor of 1 avoids division by zero for an empty node.
        final double sourceW = Math.max(1, bounds.getWidth());
        final double sourceH = Math.max(1, bounds.getHeight());
        // The larger ratio makes the node cover the frame, so the ideal size has the frame's
        // aspect ratio. An 800 x 600 node in a 1600 x 1600 frame gives scale 2.667 and an ideal
        // size of 600 x 600.
        final double scale = Math.max(spec.pixelWidth() / sourceW, spec.pixelHeight() / sourceH);
        final double idealW = spec.pixelWidth() / scale;
        final double idealH = spec.pixelHeight() / scale;
        double minW = 0;
        double minH = 0;
        if (Boolean.TRUE.equals(node.getProperties().get("figure.fixedShape"))) {
            // A node marked as fixed shape keeps its layout size.
            minW = sourceW;
            minH = sourceH;
        } else if (node instanceof Region region) {
            // Passing -1 asks for the computed minimum with no dependent size; negative results
            // count as no minimum.
            minW = Math.max(0, region.minWidth(-1));
            minH = Math.max(0, region.minHeight(-1));
        }
        // The half-pixel tolerance absorbs rounding so a node at exactly its minimum still fills
        // the frame.
        if (idealW >= minW - 0.5 && idealH >= minH - 0.5) {
            return new FitLayout(idealW, idealH, scale, 0, 0);
        }
        // The minimum size forbids shrinking the node to the frame: keep the
        // minimum, scale down further and center the result in the frame.
        final double finalW = Math.max(idealW, minW);
        final double finalH = Math.max(idealH, minH);
        // Example: a 400 x 400 node in a 1000 x 500 frame has an ideal size of 400 x 200. With a
        // minimum height of 300 it stays 400 x 300, shrink is min(2.5, 1.667) = 1.667, and it is
        // centered with offsetX 166.7 and offsetY 0.
        final double shrink = Math.min(spec.pixelWidth() / finalW, spec.pixelHeight() / finalH);
        return new FitLayout(finalW, finalH, shrink,
                (spec.pixelWidth() - finalW * shrink) / 2.0,
                (spec.pixelHeight() - finalH * shrink) / 2.0);
    }

    private static WritableImage snapshotAtScale(final Node node, final ExportSpec spec,
                                                 final double userScale) {
        // The limit is checked on the uncropped spec size before any resizing or rendering.
        if (!spec.isWithinLimit()) {
            throw new IllegalArgumentException("The figure would be "
                    + spec.pixelWidth() + " \u00d7 " + spec.pixelHeight()
                    + " px; at most " + ExportSpec.MAX_SIDE_PX
                    + " px a side can be rendered.");
        }
        // computeLayout also runs a layout pass, so the bounds read next are current.
        final FitLayout layout = computeLayout(node, spec);
        final Bounds bounds = node.getLayoutBounds();
        // A node with no size cannot be reflowed. It falls back to a plain scaled snapshot whose
        // pixel size follows the node, not the spec.
        if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
            return snapshotScaled(node, spec.dpi() * userScale, spec.transparent() && spec.supportsAlpha());
        }
        // userScale changes only the output size and scale, never the reflowed layout. Each side
        // stays at least 1 px.
        final int width = Math.max(1, (int) Math.round(spec.pixelWidth() * userScale));
        final int height = Math.max(1, (int) Math.round(spec.pixelHeight() * userScale));
        final double scale = layout.scale() * userScale;
        // Everything after the resize sits in try/finally, so the node's constraints come back
        // even if the snapshot throws.
        final Runnable restore = resizeWithRestore(node, layout.fitWidth(), layout.fitHeight());
        try {
            final SnapshotParameters params = new SnapshotParameters();
            params.setTransform(new Scale(scale, scale));
            params.setFill(spec.transparent() && spec.supportsAlpha() ? Color.TRANSPARENT : Color.WHITE);
            // A layout pass from the scene root after the resize makes getBoundsInParent reflect
            // the new size.
            applyLayoutPass(node);
            // Viewport coordinates are in scaled output pixels. Subtracting the offset moves the
            // frame's origin up and left, so the node shows shifted right and down by the
            // centering margin.
            final Bounds region = node.getBoundsInParent();
            // The viewport is shifted by the centering margin.
            params.setViewport(new Rectangle2D(
                    region.getMinX() * scale - layout.offsetX() * userScale,
                    region.getMinY() * scale - layout.offsetY() * userScale,
                    width, height));
            // A preallocated image of width x height fixes the output size whatever the node's
            // bounds are.
            return node.snapshot(params, new WritableImage(width, height));
        } finally {
            restore.run();
        }
    }

    /** Applies CSS and one layout pass from the scene root down, so bounds are current outside a pulse. */
    private static void applyLayoutPass(final Node node) {
        if (node.getScene() != null && node.getScene().getRoot() != null) {
            node.getScene().getRoot().applyCss();
            node.getScene().getRoot().layout();
        } else {
            node.applyCss();
            if (node instanceof Parent parent) {
                parent.layout();
            }
        }
    }

    /**
     * Resizes a resizable node to the fit-scaled target size and returns a
     * restorer. Min/pref/max constraints are set to the target so that a
     * layout-managed node accepts the new size. The resize ends with a
     * layout pass, so the node's bounds are current when the snapshot runs.
     */
    private static Runnable resizeWithRestore(final Node node, final double width, final double height) {
        // Only Regions are resized. Other nodes keep their size, and the no-op restorer leaves
        // nothing to undo.
        if (!(node instanceof Region region)) {
            return () -> {
            };
        }
        final Bounds current = node.getLayoutBounds();
        // Within half a pixel of the target the constraints are left alone, so the snapshot does
        // not disturb the node.
        if (Math.abs(current.getWidth() - width) < 0.5
                && Math.abs(current.getHeight() - height) < 0.5) {
            return () -> {
            };
        }
        // All six constraints are captured before any change; the restorer sets them back and asks
        // the parent to lay out again.
        final double minW = region.getMinWidth();
        final double minH = region.getMinHeight();
        final double prefW = region.getPrefWidth();
        final double prefH = region.getPrefHeight();
        final double maxW = region.getMaxWidth();
        final double maxH = region.getMaxHeight();
        final Runnable restore = () -> {
            region.setMinSize(minW, minH);
            region.setPrefSize(prefW, prefH);
            region.setMaxSize(maxW, maxH);
            if (region.getParent() != null) {
                region.getParent().requestLayout();
            }
        };
        try {
            // Pinning min, pref and max to the target keeps a parent's layout pass from giving the
            // node another size.
            region.setMinSize(width, height);
            region.setPrefSize(width, height);
            region.setMaxSize(width, height);
            if (region.getParent() != null) {
                region.getParent().requestLayout();
            }
            region.resize(width, height);
            // Lay out the subtree now so its bounds are current for the snapshot.
            region.applyCss();
            region.layout();
            return restore;
        } catch (RuntimeException e) {
            // A failure partway through the resize is undone before the exception propagates,
            // because the caller's finally never gets the restorer.
            restore.run();
            throw e;
        }
    }

    /**
     * Writes the node to a file.
     *
     * <p>SVG and PDF export a vector rendering at the spec's physical size;
     * every other format exports a raster snapshot at the spec's resolution.</p>
     */
    public static File export(final Node node, final File file, final ExportSpec spec) throws IOException {
        // This path reports the limit as an IOException, while the snapshot path throws
        // IllegalArgumentException.
        if (!spec.isWithinLimit()) {
            throw new IOException("The figure would be " + spec.pixelWidth() + " \u00d7 "
                    + spec.pixelHeight() + " px; at most " + ExportSpec.MAX_SIDE_PX
                    + " px a side can be written. Reduce the size or the resolution.");
        }
        switch (spec.format()) {
            case "SVG", "PDF" -> {
                // The same reflowed node (and therefore the same layout
                // bounds) as raster.
                final FitLayout layout = computeLayout(node, spec);
                final Runnable restore = resizeWithRestore(node, layout.fitWidth(), layout.fitHeight());
                try {
                    // The recording happens while the node is still resized to the fit layout.
                    final Drawing drawing = Drawing.capture(node);
                    // Layout coordinates of the filled node: the frame's
                    // top-left content shows at (-offset / scale).
                    double viewX = -layout.offsetX() / layout.scale();
                    // The crop is relative to this full-frame viewport: left 0.25 on a 1000-unit
                    // view moves x by 250 and multiplies the width by crop.width().
                    double viewY = -layout.offsetY() / layout.scale();
                    double viewW = spec.pixelWidth() / layout.scale();
                    double viewH = spec.pixelHeight() / layout.scale();
                    final Crop crop = spec.crop();
                    if (crop != null) {
                        viewX += crop.left() * viewW;
                        viewY += crop.top() * viewH;
                        viewW *= crop.width();
                        viewH *= crop.height();
                    }
                    final Rectangle2D viewport = new Rectangle2D(viewX, viewY, viewW, viewH);
                    // PDF uses 72 points per inch and SVG 96 CSS pixels per inch. widthInches
                    // already includes the crop, so 1200 px at 300 dpi with no crop gives 4 in,
                    // which is 288 pt or 384 SVG px.
                    final double wPt = spec.widthInches() * 72.0;
                    final double hPt = spec.heightInches() * 72.0;
                    if ("SVG".equals(spec.format())) {
                        final String svg = SvgWriter.toSvg(drawing,
                                spec.widthInches() * 96.0, spec.heightInches() * 96.0,
                                spec.transparent(), viewport);
                        Files.writeString(file.toPath(), svg, StandardCharsets.UTF_8);
                    } else {
                        PdfExporter.export(drawing, file, wPt, hPt, spec.transparent(), viewport);
                    }
                } finally {
                    restore.run();
                }
                return file;
            }
            default -> {
                // Raster output is rendered at the full spec size and cut afterwards, so the
                // figure is not reflowed to the cropped frame.
                final java.awt.image.BufferedImage image =
                        SwingFXUtils.fromFXImage(snapshot(node, spec), null);
                final Crop crop = spec.crop();
                final java.awt.image.BufferedImage out =
                        crop == null ? image : cropImage(image, crop);
                writeRaster(out, file, spec.format(), spec.dpi());
                return file;
            }
        }
    }

    /**
     * Cuts the rendered image to the crop rectangle, in pixels. Images of
     * custom type are copied onto an ARGB canvas.
     */
    static java.awt.image.BufferedImage cropImage(final java.awt.image.BufferedImage image,
                                                  final Crop crop) {
        final int srcW = image.getWidth();
        final int srcH = image.getHeight();
        // The start uses the same rounding as cropPixels, so the result matches outputWidth and
        // outputHeight when the image has the spec's size.
        final int left = Math.max(0, Math.min(srcW - 1, (int) Math.round(crop.left() * srcW)));
        final int top = Math.max(0, Math.min(srcH - 1, (int) Math.round(crop.top() * srcH)));
        final int w = ExportSpec.cropPixels(crop.left(), crop.width(), srcW);
        final int h = ExportSpec.cropPixels(crop.top(), crop.height(), srcH);
        // BufferedImage cannot be constructed with TYPE_CUSTOM, so such images are copied onto
        // ARGB.
        final int type = image.getType() == java.awt.image.BufferedImage.TYPE_CUSTOM
                ? java.awt.image.BufferedImage.TYPE_INT_ARGB : image.getType();
        final java.awt.image.BufferedImage out =
                new java.awt.image.BufferedImage(w, h, type);
        final java.awt.Graphics2D g = out.createGraphics();
        // Src copies pixels, alpha included, instead of blending them over the empty canvas.
        g.setComposite(java.awt.AlphaComposite.Src);
        // The negative offset puts the crop origin at (0, 0); everything outside the canvas is
        // clipped.
        g.drawImage(image, -left, -top, null);
        g.dispose();
        return out;
    }

    /**
     * Writes an image as PNG, JPEG, TIFF or BMP at the requested resolution
     * by setting the matching dpi metadata keys.
     *
     * @param image  the rendered figure (its pixel size is already final)
     * @param file   target file, overwritten if present
     * @param format format name understood by {@link ImageIO} (e.g. "PNG", "JPEG", "TIFF")
     * @param dpi    resolution written into the metadata
     */
    public static void writeRaster(final java.awt.image.BufferedImage image,
                                   final File file,
                                   final String format,
                                   final double dpi) throws IOException {
        // Format names are matched case-insensitively from here on.
        final String formatName = format.toUpperCase(Locale.ROOT);

        // JPEG and BMP are written without alpha: composite onto white.
        final java.awt.image.BufferedImage output;
        if ("JPEG".equals(formatName) || "BMP".equals(formatName)) {
            final java.awt.image.BufferedImage flat = new java.awt.image.BufferedImage(
                    image.getWidth(), image.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            final java.awt.Graphics2D g = flat.createGraphics();
            // Transparent pixels become white through the background colour given to drawImage.
            g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
            output = flat;
        } else {
            output = image;
        }

        // ImageIO registers the JPEG writer under "jpeg". Other names are looked up in lower case,
        // so an unknown format fails below with a message.
        final java.util.Iterator<ImageWriter> writers =
                ImageIO.getImageWritersByFormatName("JPEG".equals(formatName) ? "jpeg" : formatName.toLowerCase(Locale.ROOT));
        if (!writers.hasNext()) {
            throw new IOException("No image writer available for format '" + format + "'. Try PNG.");
        }
        final ImageWriter writer = writers.next();
        try {
            final ImageWriteParam param = writer.getDefaultWriteParam();
            // The quality is set only when the writer supports explicit compression; otherwise the
            // defaults apply.
            if ("JPEG".equals(formatName) && param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(0.95f);
            }

            // The metadata is built for the flattened or original image that is actually written,
            // so its type matches the pixels.
            final IIOMetadata metadata = writer.getDefaultImageMetadata(
                    javax.imageio.ImageTypeSpecifier.createFromRenderedImage(output), param);
            // With null or read-only metadata the image is written without a resolution.
            if (metadata != null && !metadata.isReadOnly()) {
                try {
                    if ("JPEG".equals(formatName)) {
                        setJpegDpi(metadata, dpi);
                    } else if ("PNG".equals(formatName)) {
                        setPngDpi(metadata, dpi);
                    } else {
                        setDimensionMetadata(metadata, dpi);
                    }
                } catch (Exception dpiException) {
                    // Metadata is best-effort: a writer without native dpi
                    // support still produces a correct image.
                }
            }

            // The old file is deleted first so that a shorter new image cannot leave old bytes at
            // the end of the stream.
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot overwrite " + file);
            }
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(file)) {
                // createImageOutputStream returns null when no stream provider handles the target.
                if (stream == null) {
                    throw new IOException("Cannot open " + file + " for writing.");
                }
                writer.setOutput(stream);
                writer.write(null, new javax.imageio.IIOImage(output, null, metadata), param);
            }
        } finally {
            // The writer is disposed even when writing fails.
            writer.dispose();
        }
    }

    /** Generic dimension metadata (formats other than PNG and JPEG): physical pixel size in millimetres. */
    private static void setDimensionMetadata(final IIOMetadata metadata, final double dpi) throws Exception {
        // At 300 dpi this gives 25.4 / 300, about 0.0847 mm per pixel.
        final double mmPerPixel = 25.4 / dpi;
        final IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
        final IIOMetadataNode horizontal = new IIOMetadataNode("HorizontalPixelSize");
        horizontal.setAttribute("value", String.valueOf(mmPerPixel));
        final IIOMetadataNode vertical = new IIOMetadataNode("VerticalPixelSize");
        vertical.setAttribute("value", String.valueOf(mmPerPixel));
        dimension.appendChild(horizontal);
        dimension.appendChild(vertical);
        final IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dimension);
        metadata.mergeTree("javax_imageio_1.0", root);
    }

    private static void setPngDpi(final IIOMetadata metadata, final double dpi) throws Exception {
        final String nativeFormat = "javax_imageio_png_1.0";
        final org.w3c.dom.Node tree = metadata.getAsTree(nativeFormat);
        // An existing pHYs chunk is reused; a new one is added to the root only when none is
        // found.
        org.w3c.dom.Node physNode = findNode(tree, "pHYs");
        if (!(physNode instanceof IIOMetadataNode)) {
            physNode = new IIOMetadataNode("pHYs");
            tree.appendChild(physNode);
        }
        // pHYs stores pixels per metre: 300 dpi / 0.0254 gives 11811.
        final String pixelsPerMeter = String.valueOf((int) Math.round(dpi / 0.0254));
        final IIOMetadataNode phys = (IIOMetadataNode) physNode;
        phys.setAttribute("pixelsPerUnitXAxis", pixelsPerMeter);
        phys.setAttribute("pixelsPerUnitYAxis", pixelsPerMeter);
        phys.setAttribute("unitSpecifier", "meter");
        metadata.setFromTree(nativeFormat, tree);
    }

    private static void setJpegDpi(final IIOMetadata metadata, final double dpi) throws Exception {
        final String nativeFormat = "javax_imageio_jpeg_image_1.0";
        final org.w3c.dom.Node tree = metadata.getAsTree(nativeFormat);
        org.w3c.dom.Node app0 = findNode(tree, "app0JFIF");
        // The JFIF marker is added under JPEGvariety when that node exists. Without it the method
        // returns and no dpi is written.
        if (app0 == null) {
            // No JFIF marker yet: create one under JPEGvariety.
            final IIOMetadataNode markerSeq = (IIOMetadataNode) findNode(tree, "JPEGvariety");
            if (markerSeq == null) {
                return;
            }
            app0 = new IIOMetadataNode("app0JFIF");
            markerSeq.appendChild(app0);
        }
        final IIOMetadataNode jfif = (IIOMetadataNode) app0;
        jfif.setAttribute("majorVersion", "1");
        jfif.setAttribute("minorVersion", "2");
        jfif.setAttribute("resUnits", "1"); // 1 = dots per inch
        jfif.setAttribute("Xdensity", String.valueOf((int) Math.round(dpi)));
        jfif.setAttribute("Ydensity", String.valueOf((int) Math.round(dpi)));
        // Zero thumbnail size means the JFIF marker carries no thumbnail.
        jfif.setAttribute("thumbWidth", "0");
        jfif.setAttribute("thumbHeight", "0");
        metadata.setFromTree(nativeFormat, tree);
    }

    /**
     * Depth-first, pre-order search that returns the first node with the name, or null.
     */
    private static org.w3c.dom.Node findNode(final org.w3c.dom.Node node, final String name) {
        if (node == null) {
            return null;
        }
        if (name.equals(node.getNodeName())) {
            return node;
        }
        for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            final org.w3c.dom.Node found = findNode(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Copies the rendered node to the system clipboard at the given resolution. */
    public static void copyToClipboard(final Node node, final double dpi) {
        // Unlike file export, the clipboard image is neither reflowed nor cropped. It is always
        // opaque white and follows the node's current size.
        final WritableImage image = snapshotScaled(node, dpi, false);
        final ClipboardContent content = new ClipboardContent();
        content.putImage(image);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * A crop rectangle in relative coordinates of the full figure, origin
     * top left. {@code isNoop} rectangles -- zero-size, or covering the
     * whole figure -- are stored by {@link ExportSpec} as no crop at all.
     */
    public record Crop(double left, double top, double width, double height) {
        public Crop {
            // A NaN start becomes 0, and starts are clamped into [0, 1].
            left = clamp01(left);
            top = clamp01(top);
            // The extent is capped at 1 - start, so the window never runs past the right or bottom
            // edge.
            width = Math.max(0, Math.min(1 - left, width));
            height = Math.max(0, Math.min(1 - top, height));
        }

        private static double clamp01(final double value) {
            return Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
        }

        public boolean isNoop() {
            // A 1e-6 tolerance lets a full-figure window with rounding noise count as no crop.
            return width <= 0 || height <= 0
                    || (left < 1.0e-6 && top < 1.0e-6
                    && width > 0.999999 && height > 0.999999);
        }
    }

    /**
     * Everything that determines an export's geometry, gathered in one value
     * object.
     *
     * @param format resolved format name ("PNG", "JPEG", "TIFF", "BMP", "PDF", "SVG")
     * @param pixelWidth output width in pixels
     * @param pixelHeight output height in pixels
     * @param dpi resolution (raster resolution; for vectors it converts to physical size)
     * @param transparent whether a transparent figure background is requested
     * @param crop an optional margin cut applied to the render-and-cut
     *             result, in relative coordinates; for vectors the cut is
     *             realized as the physical page size and viewport
     */
    public record ExportSpec(String format, int pixelWidth, int pixelHeight,
                             double dpi, boolean transparent, Crop crop) {

        public ExportSpec {
            // A null format means PNG, and JPG and TIF are folded into their canonical names so
            // later string checks see one spelling.
            format = format == null ? "PNG" : format.toUpperCase(Locale.ROOT);
            if ("JPG".equals(format)) {
                format = "JPEG";
            }
            if ("TIF".equals(format)) {
                format = "TIFF";
            }
            pixelWidth = Math.max(1, pixelWidth);
            pixelHeight = Math.max(1, pixelHeight);
            // Any dpi not above zero, NaN included, falls back to 96.
            dpi = dpi > 0 ? dpi : DEFAULT_DPI;
            // A no-op crop is stored as null, so every crop == null check also covers a
            // full-figure window.
            if (crop != null && crop.isNoop()) {
                crop = null;
            }
        }

        /** A spec without a crop. */
        public ExportSpec(final String format, final int pixelWidth, final int pixelHeight,
                          final double dpi, final boolean transparent) {
            this(format, pixelWidth, pixelHeight, dpi, transparent, null);
        }

        public ExportSpec withCrop(final Crop crop) {
            return new ExportSpec(format, pixelWidth, pixelHeight, dpi, transparent, crop);
        }

        /** Output width including the crop. */
        public int outputWidth() {
            return crop == null ? pixelWidth : cropPixels(crop.left(), crop.width(), pixelWidth);
        }

        public int outputHeight() {
            return crop == null ? pixelHeight : cropPixels(crop.top(), crop.height(), pixelHeight);
        }

        /**
         * Pixel span of a crop window on one axis, never smaller than one
         * pixel, so a window that rounds down to nothing still produces a
         * valid image.
         */
        static int cropPixels(final double start, final double extent, final int total) {
            // Example: total 1000, start 0.25 and extent 0.5 give first 250 and last 750, so the
            // span is 500. Extent 0 still gives 1.
            final int first = Math.max(0, Math.min(total - 1, (int) Math.round(start * total)));
            final int last = Math.max(first + 1,
                    Math.min(total, (int) Math.round((start + extent) * total)));
            return last - first;
        }

        /** Largest side in pixels that may be rendered. */
        public static final int MAX_SIDE_PX = 20_000;

        public boolean isWithinLimit() {
            // The limit applies to the uncropped size; the crop and userScale are not considered.
            return pixelWidth <= MAX_SIDE_PX && pixelHeight <= MAX_SIDE_PX;
        }

        public boolean isVector() {
            return "SVG".equals(format) || "PDF".equals(format);
        }

        /** Formats that can carry an alpha channel. */
        public boolean supportsAlpha() {
            return !"JPEG".equals(format) && !"BMP".equals(format);
        }

        public double widthInches() {
            // Physical size follows the cropped pixel count: a crop to 600 px at 300 dpi gives 2
            // in.
            return outputWidth() / dpi;
        }

        public double heightInches() {
            return outputHeight() / dpi;
        }

        public String extension() {
            // JPEG and TIFF map to "jpg" and "tiff"; other formats use their lower-case name.
            return switch (format) {
                case "JPEG" -> "jpg";
                case "TIFF" -> "tiff";
                default -> format.toLowerCase(Locale.ROOT);
            };
        }
    }
}
