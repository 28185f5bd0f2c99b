/*
 * Records a laid-out JavaFX node tree as vector items that SvgWriter and PdfExporter can render.
 * capture starts walk at the root with an identity transform; walk descends the tree, composing
 * each child's local-to-parent transform into a cloned Affine, multiplying opacity and chaining a
 * ClipNode for every node with a clip. Each kind of node is dispatched to its recorder: text
 * lines, shape outlines, image views, snapshots of canvases and 3-D sub-scenes, and region
 * backgrounds and borders, drawn before the region's children. All geometry is reduced to M, L, C
 * and Z segments, with quadratics, ellipses and arcs rewritten as cubics. Items are appended in
 * traversal order, which is back-to-front painting order.
 */
package app.pca;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.SubScene;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.VLineTo;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Scale;

/**
 * A vector recording of a laid-out scene graph: paths, texts and images in the root node's layout
 * coordinates, each with its clip chain and effective opacity. {@link SvgWriter} and
 * {@link PdfExporter} turn it into vector figures.
 *
 * @param width  width of the recorded node's layout bounds
 * @param height height of the recorded node's layout bounds
 * @param items  the drawn items in painting order (back to front)
 */
public record Drawing(double width, double height, List<DrawingItem> items) {

    /** Bezier constant for a quarter ellipse. */
    private static final double KAPPA = 0.5522847498307936;
    /** Canvas and 3-D scenes are snapshotted at this multiple of their layout size. */
    private static final double SNAPSHOT_SCALE = 2.0;

    /** One drawn item; items share {@link ClipNode}s by identity. */
    public sealed interface DrawingItem permits PathItem, TextItem, ImageItem {
        /** Innermost clip of the item, or {@code null} when unclipped. */
        ClipNode clip();

        /** Opacity multiplied down the scene graph, in 0..1. */
        double opacity();
    }

    /**
     * One path command in drawing coordinates: 'M' and 'L' hold two coordinates, 'C' six (two
     * control points and the end point), 'Z' none.
     */
    public record PathSegment(char type, double[] coords) {
        /**
         * Each factory fixes the coordinate count that the type letter promises, which transform
         * relies on when it walks coordinates in x/y pairs.
         */
        public static PathSegment moveTo(double x, double y) {
            return new PathSegment('M', new double[]{x, y});
        }

        public static PathSegment lineTo(double x, double y) {
            return new PathSegment('L', new double[]{x, y});
        }

        public static PathSegment cubicTo(double x1, double y1, double x2, double y2, double x, double y) {
            return new PathSegment('C', new double[]{x1, y1, x2, y2, x, y});
        }

        public static PathSegment close() {
            return new PathSegment('Z', new double[0]);
        }
    }

    /** A clip outline in drawing coordinates, nested inside its parent's clip. */
    public record ClipNode(ClipNode parent, List<PathSegment> segments) {
    }

    /** A filled and/or stroked outline; {@code fill} or {@code stroke} may be null. */
    public record PathItem(List<PathSegment> segments, Paint fill, Paint stroke, double strokeWidth,
                           StrokeLineCap lineCap, StrokeLineJoin lineJoin, double[] dashArray,
                           ClipNode clip, double opacity) implements DrawingItem {
    }

    /**
     * One line of text: {@code x}/{@code y} is the baseline origin in drawing coordinates and
     * {@code transform} the linear part (rotation, scale) of the node's transform.
     */
    public record TextItem(String text, Font font, Paint fill, Affine transform, double x, double y,
                           ClipNode clip, double opacity) implements DrawingItem {
    }

    /** An image drawn into the local box {@code x, y, width, height}, mapped by {@code transform}. */
    public record ImageItem(Image image, double x, double y, double width, double height,
                            Affine transform, ClipNode clip, double opacity) implements DrawingItem {
    }

    /** The cubic segment equal to the quadratic curve from (x0,y0) over (qx,qy) to (x,y). */
    public static PathSegment quadratic(double x0, double y0, double qx, double qy, double x, double y) {
        // A quadratic becomes an exact cubic by placing both cubic controls two thirds of the way
        // from each end toward the quadratic control: (0,0) over (3,3) to (6,0) gives C 2,2 4,2
        // 6,0.
        return PathSegment.cubicTo(x0 + 2.0 / 3.0 * (qx - x0), y0 + 2.0 / 3.0 * (qy - y0),
                x + 2.0 / 3.0 * (qx - x), y + 2.0 / 3.0 * (qy - y), x, y);
    }

    /**
     * A single colour for a paint, for formats without gradients: gradients give the mean of
     * their stops, image patterns the mean of their pixels, null is transparent.
     */
    public static Color toColor(Paint paint) {
        if (paint == null) {
            return Color.TRANSPARENT;
        }
        if (paint instanceof Color c) {
            return c;
        }
        // Only linear and radial gradients are averaged by stops; any other non-colour paint falls
        // through to the image-pattern check or to transparent.
        List<Stop> stops = paint instanceof LinearGradient g ? g.getStops()
                : paint instanceof RadialGradient g ? g.getStops() : null;
        if (stops != null && !stops.isEmpty()) {
            double r = 0, g = 0, b = 0, a = 0;
            for (Stop s : stops) {
                r += s.getColor().getRed();
                g += s.getColor().getGreen();
                b += s.getColor().getBlue();
                a += s.getColor().getOpacity();
            }
            int n = stops.size();
            // The mean ignores stop offsets: an opaque red stop and a fully transparent blue stop
            // average to (0.5, 0, 0.5) at opacity 0.5.
            return new Color(r / n, g / n, b / n, a / n);
        }
        if (paint instanceof ImagePattern pattern && pattern.getImage() != null
                && pattern.getImage().getPixelReader() != null) {
            Image image = pattern.getImage();
            PixelReader reader = image.getPixelReader();
            int w = (int) image.getWidth();
            int h = (int) image.getHeight();
            // A sparse grid of samples is enough for an average colour.
            int step = Math.max(1, Math.max(w, h) / 32);
            double r = 0, g = 0, b = 0, a = 0;
            int n = 0;
            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    Color c = reader.getColor(x, y);
                    r += c.getRed();
                    g += c.getGreen();
                    b += c.getBlue();
                    a += c.getOpacity();
                    n++;
                }
            }
            // A zero-width or zero-height image reads no pixels, so n stays 0 and the paint counts
            // as transparent.
            if (n > 0) {
                return new Color(r / n, g / n, b / n, a / n);
            }
        }
        return Color.TRANSPARENT;
    }

    /** An image for a non-colour paint: an image pattern's image, else one pixel of its colour. */
    public static Image paintImage(Paint paint) {
        // Image patterns keep their own image; every other paint is flattened by toColor into a
        // one-pixel image that can be stretched over an area.
        if (paint instanceof ImagePattern pattern && pattern.getImage() != null) {
            return pattern.getImage();
        }
        WritableImage image = new WritableImage(1, 1);
        image.getPixelWriter().setColor(0, 0, toColor(paint));
        return image;
    }

    /**
     * Records the visible content of a laid-out node. Must run on the FX thread: canvases and
     * 3-D sub-scenes are snapshotted.
     */
    public static Drawing capture(Node node) {
        Bounds bounds = node.getLayoutBounds();
        List<DrawingItem> items = new ArrayList<>();
        // The root's own transform is left out: the drawing is in its layout coordinates.
        walk(node, new Affine(), null, 1.0, items);
        // The items are copied into an immutable list, so the record cannot change after capture
        // returns.
        return new Drawing(bounds.getWidth(), bounds.getHeight(), List.copyOf(items));
    }

    private static void walk(Node node, Affine toDrawing, ClipNode clip, double opacity,
                               List<DrawingItem> items) {
        // A hidden node hides its whole subtree, so nothing below it is recorded.
        if (!node.isVisible()) {
            return;
        }
        // Opacity multiplies down the tree: a 0.5 child under a 0.5 parent records 0.25, and a
        // fully transparent node ends its subtree.
        double alpha = opacity * node.getOpacity();
        if (alpha <= 0) {
            return;
        }
        ClipNode nodeClip = clip;
        if (node.getClip() != null) {
            Node clipNode = node.getClip();
            // The clip node lives in this node's local coordinates, so its own local-to-parent
            // transform is appended to a clone; toDrawing must not change because it is also used
            // for the node itself.
            Affine clipTransform = toDrawing.clone();
            clipTransform.append(clipNode.getLocalToParentTransform());
            // Text clips and clips that are not shapes are reduced to their layout-bounds
            // rectangle.
            List<PathSegment> outline = clipNode instanceof Shape shape && !(shape instanceof Text)
                    ? outline(shape) : rectangle(clipNode.getLayoutBounds());
            // The new clip points to the outer one, so the chain intersects every ancestor clip;
            // all items under this node share this one ClipNode by identity.
            nodeClip = new ClipNode(clip, transform(outline, clipTransform));
        }

        // Text is tested before Shape because Text is itself a Shape; Canvas and SubScene are
        // drawn only as snapshots and their children are never walked.
        if (node instanceof Text text) {
            recordText(text, toDrawing, nodeClip, alpha, items);
        } else if (node instanceof Shape shape) {
            items.add(pathItem(transform(outline(shape), toDrawing), shape.getFill(), shape,
                    toDrawing, nodeClip, alpha));
        } else if (node instanceof ImageView view) {
            recordImageView(view, toDrawing, nodeClip, alpha, items);
        } else if (node instanceof Canvas || node instanceof SubScene) {
            recordSnapshot(node, toDrawing, nodeClip, alpha, items);
        } else {
            // A region's background and border are recorded before its children so they paint
            // underneath.
            if (node instanceof Region region) {
                recordRegion(region, toDrawing, nodeClip, alpha, items);
            }
            if (node instanceof Parent parent) {
                for (Node child : parent.getChildrenUnmodifiable()) {
                    // Each child gets its own clone, so one sibling's transform never leaks into
                    // the next.
                    Affine childTransform = toDrawing.clone();
                    childTransform.append(child.getLocalToParentTransform());
                    walk(child, childTransform, nodeClip, alpha, items);
                }
            }
        }
    }

    // ----- shapes -----

    private static PathItem pathItem(List<PathSegment> segments, Paint fill, Shape strokeSource,
                                     Affine toDrawing, ClipNode clip, double opacity) {
        // Stroke width and dash lengths are multiplied by the transform's scale, so a 1-pixel
        // stroke on a node scaled by 2 records width 2 in drawing coordinates.
        Paint stroke = strokeSource.getStroke();
        double[] dashes = null;
        if (!strokeSource.getStrokeDashArray().isEmpty()) {
            dashes = new double[strokeSource.getStrokeDashArray().size()];
            for (int i = 0; i < dashes.length; i++) {
                dashes[i] = strokeSource.getStrokeDashArray().get(i) * scaleOf(toDrawing);
            }
        }
        return new PathItem(segments, fill, stroke, strokeSource.getStrokeWidth() * scaleOf(toDrawing),
                strokeSource.getStrokeLineCap(), strokeSource.getStrokeLineJoin(), dashes, clip, opacity);
    }

    /** The outline of a shape in its local coordinates. */
    static List<PathSegment> outline(Shape shape) {
        List<PathSegment> out = new ArrayList<>();
        if (shape instanceof Rectangle r) {
            // Arc sizes are diameters, so they are halved and clamped to half the side: a 10-wide
            // rectangle with arcWidth 30 gets rx = 5.
            double rx = Math.min(r.getArcWidth() / 2, r.getWidth() / 2);
            double ry = Math.min(r.getArcHeight() / 2, r.getHeight() / 2);
            roundedRect(out, r.getX(), r.getY(), r.getWidth(), r.getHeight(), rx, ry, rx, ry, rx, ry, rx, ry);
        } else if (shape instanceof Circle c) {
            ellipse(out, c.getCenterX(), c.getCenterY(), c.getRadius(), c.getRadius());
        } else if (shape instanceof Ellipse e) {
            ellipse(out, e.getCenterX(), e.getCenterY(), e.getRadiusX(), e.getRadiusY());
        } else if (shape instanceof Line l) {
            out.add(PathSegment.moveTo(l.getStartX(), l.getStartY()));
            out.add(PathSegment.lineTo(l.getEndX(), l.getEndY()));
        } else if (shape instanceof Polygon p) {
            points(out, p.getPoints());
            // The polygon is closed only when it produced at least one point.
            if (!out.isEmpty()) {
                out.add(PathSegment.close());
            }
        } else if (shape instanceof Polyline p) {
            points(out, p.getPoints());
        } else if (shape instanceof Arc a) {
            arc(out, a);
        } else if (shape instanceof QuadCurve q) {
            out.add(PathSegment.moveTo(q.getStartX(), q.getStartY()));
            out.add(quadratic(q.getStartX(), q.getStartY(), q.getControlX(), q.getControlY(),
                    q.getEndX(), q.getEndY()));
        } else if (shape instanceof CubicCurve c) {
            out.add(PathSegment.moveTo(c.getStartX(), c.getStartY()));
            out.add(PathSegment.cubicTo(c.getControlX1(), c.getControlY1(), c.getControlX2(),
                    c.getControlY2(), c.getEndX(), c.getEndY()));
        } else if (shape instanceof SVGPath svg) {
            out.addAll(SvgPathParser.parsePath(svg.getContent()));
        } else if (shape instanceof Path path) {
            pathElements(out, path.getElements());
        } else {
            // Any other shape (e.g. a boolean combination) is recorded by its bounds.
            out.addAll(rectangle(shape.getLayoutBounds()));
        }
        return out;
    }

    private static void points(List<PathSegment> out, List<Double> coords) {
        // Coordinates are read in pairs; an odd trailing value is ignored, and the first pair
        // starts the path with a move.
        for (int i = 0; i + 1 < coords.size(); i += 2) {
            out.add(i == 0 ? PathSegment.moveTo(coords.get(i), coords.get(i + 1))
                    : PathSegment.lineTo(coords.get(i), coords.get(i + 1)));
        }
    }

    private static void pathElements(List<PathSegment> out, List<PathElement> elements) {
        // The current point and the subpath start are tracked because relative elements offset
        // from the current point and ClosePath returns to the start.
        double x = 0, y = 0, startX = 0, startY = 0;
        for (PathElement e : elements) {
            double ox = e.isAbsolute() ? 0 : x;
            double oy = e.isAbsolute() ? 0 : y;
            if (e instanceof MoveTo m) {
                x = ox + m.getX();
                y = oy + m.getY();
                startX = x;
                startY = y;
                out.add(PathSegment.moveTo(x, y));
            } else if (e instanceof LineTo l) {
                x = ox + l.getX();
                y = oy + l.getY();
                out.add(PathSegment.lineTo(x, y));
            } else if (e instanceof HLineTo h) {
                // A horizontal line keeps the current y; the vertical case below keeps the current
                // x.
                x = ox + h.getX();
                out.add(PathSegment.lineTo(x, y));
            } else if (e instanceof VLineTo v) {
                y = oy + v.getY();
                out.add(PathSegment.lineTo(x, y));
            } else if (e instanceof CubicCurveTo c) {
                out.add(PathSegment.cubicTo(ox + c.getControlX1(), oy + c.getControlY1(),
                        ox + c.getControlX2(), oy + c.getControlY2(), ox + c.getX(), oy + c.getY()));
                x = ox + c.getX();
                y = oy + c.getY();
            } else if (e instanceof QuadCurveTo q) {
                // The quadratic needs the current point as its start, so x and y are updated only
                // after the segment is added.
                out.add(quadratic(x, y, ox + q.getControlX(), oy + q.getControlY(), ox + q.getX(), oy + q.getY()));
                x = ox + q.getX();
                y = oy + q.getY();
            } else if (e instanceof ArcTo a) {
                double ex = ox + a.getX();
                double ey = oy + a.getY();
                // The arc runs from the current point to the resolved end point; appendArc appends
                // its segments directly to out.
                SvgPathParser.appendArc(out, x, y, a.getRadiusX(), a.getRadiusY(), a.getXAxisRotation(),
                        a.isLargeArcFlag(), a.isSweepFlag(), ex, ey);
                x = ex;
                y = ey;
            } else if (e instanceof ClosePath) {
                out.add(PathSegment.close());
                // After a close the current point returns to the subpath start, which the next
                // relative element offsets from.
                x = startX;
                y = startY;
            }
        }
    }

    private static void ellipse(List<PathSegment> out, double cx, double cy, double rx, double ry) {
        // Four quarter-ellipse cubics start at the rightmost point and pass through the bottom (y
        // grows down), the left and the top, then back to the right.
        double kx = rx * KAPPA, ky = ry * KAPPA;
        out.add(PathSegment.moveTo(cx + rx, cy));
        out.add(PathSegment.cubicTo(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry));
        out.add(PathSegment.cubicTo(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy));
        out.add(PathSegment.cubicTo(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry));
        out.add(PathSegment.cubicTo(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy));
        out.add(PathSegment.close());
    }

    /** A JavaFX arc: angles in degrees, counter-clockwise on screen (y grows downwards). */
    private static void arc(List<PathSegment> out, Arc a) {
        double cx = a.getCenterX(), cy = a.getCenterY(), rx = a.getRadiusX(), ry = a.getRadiusY();
        double start = Math.toRadians(a.getStartAngle());
        double extent = Math.toRadians(a.getLength());
        double sx = cx + rx * Math.cos(start);
        // Sine is subtracted because JavaFX angles run counter-clockwise on screen while y grows
        // downwards.
        double sy = cy - ry * Math.sin(start);
        // A ROUND arc starts at the centre and runs a line out to the rim; CHORD and OPEN start on
        // the rim. All but OPEN are closed at the end.
        if (a.getType() == ArcType.ROUND) {
            out.add(PathSegment.moveTo(cx, cy));
            out.add(PathSegment.lineTo(sx, sy));
        } else {
            out.add(PathSegment.moveTo(sx, sy));
        }
        // At most a quarter turn per cubic keeps the approximation close.
        int pieces = Math.max(1, (int) Math.ceil(Math.abs(extent) / (Math.PI / 2)));
        double step = extent / pieces;
        // The standard handle length for a circular arc of angle step; for a quarter turn it
        // equals KAPPA, about 0.5523.
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        double t0 = start;
        for (int i = 0; i < pieces; i++) {
            double t1 = t0 + step;
            double x0 = Math.cos(t0), y0 = Math.sin(t0), x1 = Math.cos(t1), y1 = Math.sin(t1);
            // Handles run along the tangent at each end, (−sin t, cos t) scaled by k, with the
            // same downward y flip as the start point.
            out.add(PathSegment.cubicTo(
                    cx + rx * (x0 - k * y0), cy - ry * (y0 + k * x0),
                    cx + rx * (x1 + k * y1), cy - ry * (y1 - k * x1),
                    cx + rx * x1, cy - ry * y1));
            t0 = t1;
        }
        if (a.getType() != ArcType.OPEN) {
            out.add(PathSegment.close());
        }
    }

    /** A rectangle with separate horizontal/vertical radii per corner (tl, tr, br, bl). */
    private static void roundedRect(List<PathSegment> out, double x, double y, double w, double h,
                                    double tlx, double tly, double trx, double try_,
                                    double brx, double bry, double blx, double bly) {
        // The outline runs clockwise from the end of the top-left corner; a corner whose two radii
        // are both zero adds no cubic.
        double r = x + w, b = y + h;
        out.add(PathSegment.moveTo(x + tlx, y));
        out.add(PathSegment.lineTo(r - trx, y));
        if (trx > 0 || try_ > 0) {
            out.add(PathSegment.cubicTo(r - trx + trx * KAPPA, y, r, y + try_ - try_ * KAPPA, r, y + try_));
        }
        out.add(PathSegment.lineTo(r, b - bry));
        if (brx > 0 || bry > 0) {
            out.add(PathSegment.cubicTo(r, b - bry + bry * KAPPA, r - brx + brx * KAPPA, b, r - brx, b));
        }
        out.add(PathSegment.lineTo(x + blx, b));
        if (blx > 0 || bly > 0) {
            out.add(PathSegment.cubicTo(x + blx - blx * KAPPA, b, x, b - bly + bly * KAPPA, x, b - bly));
        }
        out.add(PathSegment.lineTo(x, y + tly));
        if (tlx > 0 || tly > 0) {
            out.add(PathSegment.cubicTo(x, y + tly - tly * KAPPA, x + tlx - tlx * KAPPA, y, x + tlx, y));
        }
        out.add(PathSegment.close());
    }

    private static List<PathSegment> rectangle(Bounds b) {
        List<PathSegment> out = new ArrayList<>();
        roundedRect(out, b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight(), 0, 0, 0, 0, 0, 0, 0, 0);
        return out;
    }

    private static List<PathSegment> transform(List<PathSegment> segments, Affine t) {
        List<PathSegment> out = new ArrayList<>(segments.size());
        for (PathSegment s : segments) {
            double[] c = s.coords().clone();
            for (int i = 0; i + 1 < c.length; i += 2) {
                Point2D p = t.transform(c[i], c[i + 1]);
                c[i] = p.getX();
                c[i + 1] = p.getY();
            }
            out.add(new PathSegment(s.type(), c));
        }
        return out;
    }

    /** Mean linear scale of a transform, for stroke widths. */
    private static double scaleOf(Affine t) {
        // The square root of the absolute determinant: a uniform scale of 2 gives det 4 and scale
        // 2, while scaling x by 2 and y by 1 gives about 1.41.
        return Math.sqrt(Math.abs(t.getMxx() * t.getMyy() - t.getMxy() * t.getMyx()));
    }

    // ----- regions: CSS backgrounds, borders and -fx-shape -----

    private static void recordRegion(Region region, Affine toDrawing, ClipNode clip, double opacity,
                                     List<DrawingItem> items) {
        double w = region.getWidth(), h = region.getHeight();
        // An empty region records no background or border, but walk still visits its children.
        if (w <= 0 || h <= 0) {
            return;
        }
        Shape shape = region.getShape();
        Background background = region.getBackground();
        if (background != null) {
            for (BackgroundFill fill : background.getFills()) {
                // Null and transparent fills are skipped, so no invisible items are recorded.
                if (fill.getFill() == null || Color.TRANSPARENT.equals(fill.getFill())) {
                    continue;
                }
                // A region shape replaces the rectangle and ignores the fill's corner radii.
                List<PathSegment> outline = shape != null
                        ? regionShape(region, shape, fill.getInsets())
                        : insetRect(w, h, fill.getInsets(), fill.getRadii());
                items.add(new PathItem(transform(outline, toDrawing), fill.getFill(), null, 0,
                        null, null, null, clip, opacity));
            }
        }
        Border border = region.getBorder();
        if (border != null) {
            for (BorderStroke stroke : border.getStrokes()) {
                recordBorder(region, shape, stroke, toDrawing, clip, opacity, items);
            }
        }
    }

    private static List<PathSegment> insetRect(double w, double h, Insets in, CornerRadii radii) {
        double x = in.getLeft(), y = in.getTop();
        double rw = w - in.getLeft() - in.getRight(), rh = h - in.getTop() - in.getBottom();
        List<PathSegment> out = new ArrayList<>();
        // Insets that use up the width or height leave an empty outline.
        if (rw <= 0 || rh <= 0) {
            return out;
        }
        CornerRadii r = radii == null ? CornerRadii.EMPTY : radii;
        roundedRect(out, x, y, rw, rh,
                radius(r.getTopLeftHorizontalRadius(), r.isTopLeftHorizontalRadiusAsPercentage(), rw),
                radius(r.getTopLeftVerticalRadius(), r.isTopLeftVerticalRadiusAsPercentage(), rh),
                radius(r.getTopRightHorizontalRadius(), r.isTopRightHorizontalRadiusAsPercentage(), rw),
                radius(r.getTopRightVerticalRadius(), r.isTopRightVerticalRadiusAsPercentage(), rh),
                radius(r.getBottomRightHorizontalRadius(), r.isBottomRightHorizontalRadiusAsPercentage(), rw),
                radius(r.getBottomRightVerticalRadius(), r.isBottomRightVerticalRadiusAsPercentage(), rh),
                radius(r.getBottomLeftHorizontalRadius(), r.isBottomLeftHorizontalRadiusAsPercentage(), rw),
                radius(r.getBottomLeftVerticalRadius(), r.isBottomLeftVerticalRadiusAsPercentage(), rh));
        return out;
    }

    private static double radius(double value, boolean percentage, double extent) {
        // A radius can never exceed half the side it rounds.
        return Math.min(percentage ? value * extent : value, extent / 2);
    }

    /** A region's {@code -fx-shape}, scaled and/or centred into its box as the region paints it. */
    private static List<PathSegment> regionShape(Region region, Shape shape, Insets in) {
        List<PathSegment> local = outline(shape);
        Bounds b = shape.getLayoutBounds();
        double left = in.getLeft(), top = in.getTop();
        double aw = region.getWidth() - left - in.getRight();
        double ah = region.getHeight() - top - in.getBottom();
        Affine t = new Affine();
        // With scaleShape the shape's bounds are stretched to fill the inset box; otherwise
        // centreShape centres it unscaled; with neither, the shape keeps its own coordinates.
        if (region.isScaleShape() && b.getWidth() > 0 && b.getHeight() > 0) {
            t.appendTranslation(left, top);
            t.appendScale(aw / b.getWidth(), ah / b.getHeight());
            t.appendTranslation(-b.getMinX(), -b.getMinY());
        } else if (region.isCenterShape()) {
            t.appendTranslation(left + (aw - b.getWidth()) / 2 - b.getMinX(),
                    top + (ah - b.getHeight()) / 2 - b.getMinY());
        }
        return transform(local, t);
    }

    private static void recordBorder(Region region, Shape shape, BorderStroke stroke, Affine toDrawing,
                                     ClipNode clip, double opacity, List<DrawingItem> items) {
        double w = region.getWidth(), h = region.getHeight();
        BorderWidths bw = stroke.getWidths();
        // Percentage widths resolve against the region size, and negative widths become 0.
        double top = side(bw.getTop(), bw.isTopAsPercentage(), h);
        double right = side(bw.getRight(), bw.isRightAsPercentage(), w);
        double bottom = side(bw.getBottom(), bw.isBottomAsPercentage(), h);
        double left = side(bw.getLeft(), bw.isLeftAsPercentage(), w);
        Insets in = stroke.getInsets();
        double scale = scaleOf(toDrawing);
        // One stroked path is enough only when all four sides match in width, paint and style; a
        // null top paint never counts as uniform.
        boolean uniform = top == right && top == bottom && top == left
                && same(stroke.getTopStroke(), stroke.getRightStroke(), stroke.getBottomStroke(), stroke.getLeftStroke())
                && stroke.getTopStyle().equals(stroke.getRightStyle())
                && stroke.getTopStyle().equals(stroke.getBottomStyle())
                && stroke.getTopStyle().equals(stroke.getLeftStyle());
        // With a region shape only the top side's width, paint and style are used for the whole
        // outline.
        if (uniform || shape != null) {
            BorderStrokeStyle style = stroke.getTopStyle();
            if (top <= 0 || style == BorderStrokeStyle.NONE || invisible(stroke.getTopStroke())) {
                return;
            }
            // Border strokes lie inside their insets: the path runs half a width further in.
            double half = top / 2;
            // With width 2 and zero insets the path runs 1 unit in, so the stroke covers 0..2
            // inside the region's edge.
            Insets centre = new Insets(in.getTop() + half, in.getRight() + half,
                    in.getBottom() + half, in.getLeft() + half);
            List<PathSegment> outline = shape != null ? regionShape(region, shape, centre)
                    : insetRect(w, h, centre, stroke.getRadii());
            double[] dashes = null;
            if (!style.getDashArray().isEmpty()) {
                dashes = new double[style.getDashArray().size()];
                for (int i = 0; i < dashes.length; i++) {
                    // Dash lengths are scaled by the border width as well as by the transform, so
                    // a dash of 1 with width 2 under scale 1 becomes 2.
                    dashes[i] = style.getDashArray().get(i) * top * scale;
                }
            }
            items.add(new PathItem(transform(outline, toDrawing), null, stroke.getTopStroke(), top * scale,
                    style.getLineCap(), style.getLineJoin(), dashes, clip, opacity));
            return;
        }
        // Sides differing in colour, width or style become filled strips.
        double x0 = in.getLeft(), y0 = in.getTop(), x1 = w - in.getRight(), y1 = h - in.getBottom();
        strip(items, toDrawing, clip, opacity, stroke.getTopStroke(), stroke.getTopStyle(), x0, y0, x1, y0 + top);
        strip(items, toDrawing, clip, opacity, stroke.getRightStroke(), stroke.getRightStyle(), x1 - right, y0, x1, y1);
        strip(items, toDrawing, clip, opacity, stroke.getBottomStroke(), stroke.getBottomStyle(), x0, y1 - bottom, x1, y1);
        strip(items, toDrawing, clip, opacity, stroke.getLeftStroke(), stroke.getLeftStyle(), x0, y0, x0 + left, y1);
    }

    private static void strip(List<DrawingItem> items, Affine toDrawing, ClipNode clip, double opacity,
                              Paint paint, BorderStrokeStyle style, double x0, double y0, double x1, double y1) {
        // Empty strips and sides with no style or no visible paint add nothing.
        if (x1 <= x0 || y1 <= y0 || style == BorderStrokeStyle.NONE || invisible(paint)) {
            return;
        }
        List<PathSegment> out = new ArrayList<>();
        roundedRect(out, x0, y0, x1 - x0, y1 - y0, 0, 0, 0, 0, 0, 0, 0, 0);
        items.add(new PathItem(transform(out, toDrawing), paint, null, 0, null, null, null, clip, opacity));
    }

    private static double side(double value, boolean percentage, double extent) {
        // AUTO widths (negative) draw nothing.
        return value < 0 ? 0 : percentage ? value * extent : value;
    }

    private static boolean same(Paint a, Paint b, Paint c, Paint d) {
        // Paints are compared with equals, so equal colours from different instances count as the
        // same.
        return a != null && a.equals(b) && a.equals(c) && a.equals(d);
    }

    private static boolean invisible(Paint paint) {
        return paint == null || Color.TRANSPARENT.equals(paint);
    }

    // ----- text and images -----

    private static void recordText(Text text, Affine toDrawing, ClipNode clip, double opacity,
                                   List<DrawingItem> items) {
        String content = text.getText();
        if (content == null || content.isEmpty() || text.getFill() == null) {
            return;
        }
        Bounds b = text.getLayoutBounds();
        // The -1 limit keeps trailing empty lines, so "a\n" gives two lines and the line height
        // matches the laid-out bounds; lines are assumed evenly spaced.
        String[] lines = content.split("\n", -1);
        double lineHeight = b.getHeight() / lines.length;
        double baseline = b.getMinY() + text.getBaselineOffset();
        // Only the linear part is kept because each line's origin is already mapped into drawing
        // coordinates separately.
        Affine linear = new Affine(toDrawing.getMxx(), toDrawing.getMxy(), 0,
                toDrawing.getMyx(), toDrawing.getMyy(), 0);
        for (int i = 0; i < lines.length; i++) {
            // Blank lines emit nothing but keep their slot through i, so later lines stay on their
            // own baselines.
            if (lines[i].isBlank()) {
                continue;
            }
            Point2D origin = toDrawing.transform(b.getMinX(), baseline + i * lineHeight);
            items.add(new TextItem(lines[i], text.getFont(), text.getFill(), linear,
                    origin.getX(), origin.getY(), clip, opacity));
        }
    }

    private static void recordImageView(ImageView view, Affine toDrawing, ClipNode clip, double opacity,
                                        List<DrawingItem> items) {
        Image image = view.getImage();
        if (image == null) {
            return;
        }
        Rectangle2D port = view.getViewport();
        // A viewport is applied by copying that pixel area into a new image, at least 1×1 pixel;
        // images without a pixel reader keep the whole image.
        if (port != null && image.getPixelReader() != null) {
            image = new WritableImage(image.getPixelReader(), (int) port.getMinX(), (int) port.getMinY(),
                    (int) Math.max(1, port.getWidth()), (int) Math.max(1, port.getHeight()));
        }
        Bounds b = view.getLayoutBounds();
        // The transform is cloned so the item owns it, apart from the Affine that walk passed in.
        items.add(new ImageItem(image, b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight(),
                toDrawing.clone(), clip, opacity));
    }

    /** Canvas and 3-D content have no vector form: they are embedded as a snapshot. */
    private static void recordSnapshot(Node node, Affine toDrawing, ClipNode clip, double opacity,
                                       List<DrawingItem> items) {
        Bounds b = node.getLayoutBounds();
        if (b.getWidth() <= 0 || b.getHeight() <= 0) {
            return;
        }
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        // A snapshot is taken in parent coordinates; undoing the node's own transform gives its
        // local box, which the item's transform then places.
        Affine local = new Affine(new Scale(SNAPSHOT_SCALE, SNAPSHOT_SCALE));
        try {
            local.append(node.getLocalToParentTransform().createInverse());
        } catch (NonInvertibleTransformException collapsed) {
            // A transform that cannot be inverted, such as a zero scale, records nothing.
            return;
        }
        params.setTransform(local);
        // The viewport is given in the scaled space, so only the node's own box is taken.
        params.setViewport(new Rectangle2D(b.getMinX() * SNAPSHOT_SCALE, b.getMinY() * SNAPSHOT_SCALE,
                b.getWidth() * SNAPSHOT_SCALE, b.getHeight() * SNAPSHOT_SCALE));
        // node.snapshot needs the FX thread, which is why capture must run there.
        Image image = node.snapshot(params, null);
        // The item box stays in layout units, so the double-resolution image is drawn into a box
        // of the node's original size.
        items.add(new ImageItem(image, b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight(),
                toDrawing.clone(), clip, opacity));
    }
}
