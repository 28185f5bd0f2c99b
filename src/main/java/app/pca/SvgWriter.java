/*
 * Builds an SVG text document from a Drawing in one pass over its items. Path, text and image
 * items are written into a body buffer, while clip paths, gradients and image patterns go into a
 * defs buffer as they are met. The header, viewBox, defs, optional white background and body are
 * then joined in that order. The clip-id map and the one-element id counter are shared by
 * writeClipPath and writePaint, so generated ids in a document do not repeat and each clip node is
 * written once. formatNumber, colorToHex and escapeXml keep numbers, colors and strings compact
 * and independent of locale.
 */
package app.pca;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Affine;

import javax.imageio.ImageIO;

/**
 * Serializes a {@link Drawing} to an SVG document.
 *
 * <p>Each clip node becomes a {@code <clipPath>} in {@code <defs>}, chained
 * to its parent's clip path. Items sharing a clip are wrapped in a
 * {@code <g clip-path>} group. LinearGradient/RadialGradient paints become
 * gradient defs. Images are embedded as base64 PNG data URIs.
 */
public final class SvgWriter {

    /**
     * @param width            SVG user-space width (px)
     * @param height           SVG user-space height (px)
     * @param transparentBg    if true, no background rect is drawn
     * @param cropBounds       if non-null with positive width and height, the viewBox is
     *                         set to these bounds; width/height are kept as-is.
     *                         Otherwise viewBox = {@code 0 0 drawing.width() drawing.height()}.
     */
    public static String toSvg(Drawing drawing, double width, double height,
                               boolean transparentBg, Rectangle2D cropBounds) {
        // The body is built first and defs collect as a side effect; both are placed in the output
        // only at the end, so defs come ahead of the elements that use them.
        StringBuilder defs = new StringBuilder();
        StringBuilder body = new StringBuilder();
        // Keyed by object identity, so only the very same ClipNode instance reuses an id, and an
        // equal but separate node gets its own clipPath.
        IdentityHashMap<Drawing.ClipNode, String> clipIds = new IdentityHashMap<>();
        // A one-element array acts as a mutable counter passed to the helpers. Clips, gradients
        // and patterns share it, so ids run in creation order, e.g. clip1, grad2, pat3.
        int[] nextId = {0};

        // openClip is the clip of the group currently open; at most one group is open at a time,
        // so openGroups is 0 or 1.
        Drawing.ClipNode openClip = null;
        int openGroups = 0;
        for (Drawing.DrawingItem item : drawing.items()) {
            // Clips are compared by reference, so a run of consecutive items with the same clip
            // shares one group, and a change of clip closes the group first. Items with no clip
            // are written outside any group.
            if (item.clip() != openClip) {
                while (openGroups > 0) {
                    body.append("</g>\n");
                    openGroups--;
                }
                if (item.clip() != null) {
                    String clipId = writeClipPath(item.clip(), clipIds, defs, nextId);
                    body.append("<g clip-path=\"url(#").append(clipId).append(")\">\n");
                    openGroups = 1;
                }
                openClip = item.clip();
            }
            if (item instanceof Drawing.PathItem pathItem) {
                body.append("<path d=\"").append(toPathData(pathItem.segments())).append('"');
                body.append(" fill=\"").append(writePaint(pathItem.fill(), defs, nextId)).append('"');
                // Color alpha is not part of the hex value, so a translucent solid fill gets a
                // separate fill-opacity; gradients and patterns report 1.0 and carry any alpha in
                // their own defs.
                if (pathItem.fill() != null && paintOpacity(pathItem.fill()) < 1.0) {
                    body.append(" fill-opacity=\"").append(formatNumber(paintOpacity(pathItem.fill()))).append('"');
                }
                // Stroke attributes are written only when there is a stroke paint; without one the
                // path gets no stroke attribute at all.
                if (pathItem.stroke() != null) {
                    body.append(" stroke=\"").append(writePaint(pathItem.stroke(), defs, nextId)).append('"');
                    body.append(" stroke-width=\"").append(formatNumber(pathItem.strokeWidth())).append('"');
                    if (paintOpacity(pathItem.stroke()) < 1.0) {
                        body.append(" stroke-opacity=\"").append(formatNumber(paintOpacity(pathItem.stroke()))).append('"');
                    }
                    if (pathItem.lineCap() != null) {
                        // Enum names are lowercased, e.g. ROUND becomes round, which match the SVG
                        // keywords for caps and joins.
                        body.append(" stroke-linecap=\"").append(pathItem.lineCap().name().toLowerCase(Locale.ROOT)).append('"');
                    }
                    if (pathItem.lineJoin() != null) {
                        body.append(" stroke-linejoin=\"").append(pathItem.lineJoin().name().toLowerCase(Locale.ROOT)).append('"');
                    }
                    // An empty dash array is treated like none, so no stroke-dasharray attribute
                    // appears.
                    if (pathItem.dashArray() != null && pathItem.dashArray().length > 0) {
                        body.append(" stroke-dasharray=\"");
                        for (int i = 0; i < pathItem.dashArray().length; i++) {
                            body.append(i > 0 ? " " : "").append(formatNumber(pathItem.dashArray()[i]));
                        }
                        body.append('"');
                    }
                }
                if (pathItem.opacity() < 1.0) {
                    body.append(" opacity=\"").append(formatNumber(pathItem.opacity())).append('"');
                }
                body.append("/>\n");
            } else if (item instanceof Drawing.TextItem ti) {
                Affine t = ti.transform();
                body.append("<text");
                // Treats the affine's linear part as identity within 1e-9, in which case plain x
                // and y attributes are enough.
                boolean simpleTranslation = Math.abs(t.getMxx() - 1) < 1e-9
                        && Math.abs(t.getMyy() - 1) < 1e-9
                        && Math.abs(t.getMxy()) < 1e-9
                        && Math.abs(t.getMyx()) < 1e-9;
                if (simpleTranslation) {
                    body.append(" x=\"").append(formatNumber(ti.x())).append("\" y=\"")
                            .append(formatNumber(ti.y())).append('"');
                } else {
                    // SVG matrix order is a b c d e f, i.e. mxx, myx, mxy, myy, then translation;
                    // here the translation slots take the text item's x and y rather than the
                    // affine's tx and ty.
                    body.append(" transform=\"matrix(")
                            .append(formatNumber(t.getMxx())).append(' ')
                            .append(formatNumber(t.getMyx())).append(' ')
                            .append(formatNumber(t.getMxy())).append(' ')
                            .append(formatNumber(t.getMyy())).append(' ')
                            .append(formatNumber(ti.x())).append(' ')
                            .append(formatNumber(ti.y())).append(")\"");
                }
                Font font = ti.font();
                // The family is escaped because it sits inside a double-quoted attribute, and
                // sans-serif is appended as a fallback family.
                body.append(" font-family=\"").append(escapeXml(font.getFamily())).append(", sans-serif\"");
                body.append(" font-size=\"").append(formatNumber(font.getSize())).append('"');
                // Weight and posture are parsed from the font's style name; NORMAL is left out
                // because it is the SVG default.
                FontWeight weight = fontWeight(font);
                if (weight != null && weight != FontWeight.NORMAL) {
                    // Written as the numeric CSS weight, e.g. 700 for BOLD.
                    body.append(" font-weight=\"").append(weight.getWeight()).append('"');
                }
                if (fontPosture(font) == FontPosture.ITALIC) {
                    body.append(" font-style=\"italic\"");
                }
                body.append(" fill=\"").append(writePaint(ti.fill(), defs, nextId)).append('"');
                if (paintOpacity(ti.fill()) < 1.0) {
                    body.append(" fill-opacity=\"").append(formatNumber(paintOpacity(ti.fill()))).append('"');
                }
                if (ti.opacity() < 1.0) {
                    body.append(" opacity=\"").append(formatNumber(ti.opacity())).append('"');
                }
                // xml:space preserve keeps runs of spaces in the text as written instead of
                // collapsing them.
                body.append(" xml:space=\"preserve\">")
                        .append(escapeXml(ti.text())).append("</text>\n");
            } else if (item instanceof Drawing.ImageItem imgItem) {
                // An image that cannot be encoded drops the whole item instead of producing an
                // image element without data.
                String dataUri = encodePng(imgItem.image());
                if (dataUri == null) {
                    continue; // skip unencodable images
                }
                Affine t = imgItem.transform();
                // preserveAspectRatio none stretches the bitmap to exactly the given width and
                // height.
                body.append("<image x=\"").append(formatNumber(imgItem.x())).append("\" y=\"")
                        .append(formatNumber(imgItem.y())).append("\" width=\"")
                        .append(formatNumber(imgItem.width())).append("\" height=\"")
                        .append(formatNumber(imgItem.height()))
                        .append("\" preserveAspectRatio=\"none\"");
                // Unlike text, the full affine including tx and ty is written here, and x and y
                // stay as attributes applied inside that transform.
                body.append(" transform=\"matrix(")
                        .append(formatNumber(t.getMxx())).append(' ')
                        .append(formatNumber(t.getMyx())).append(' ')
                        .append(formatNumber(t.getMxy())).append(' ')
                        .append(formatNumber(t.getMyy())).append(' ')
                        .append(formatNumber(t.getTx())).append(' ')
                        .append(formatNumber(t.getTy())).append(")\"");
                if (imgItem.opacity() < 1.0) {
                    body.append(" opacity=\"").append(formatNumber(imgItem.opacity())).append('"');
                }
                // xlink:href relies on the xlink namespace declared on the root svg element.
                body.append(" xlink:href=\"data:image/png;base64,").append(dataUri).append("\"/>\n");
            }
        }
        // Closes the group left open by the last clipped item.
        while (openGroups > 0) {
            body.append("</g>\n");
            openGroups--;
        }

        // The viewBox defaults to the drawing's own size at the origin; crop bounds with zero or
        // negative size are ignored.
        double vbX = 0;
        double vbY = 0;
        double vbW = drawing.width();
        double vbH = drawing.height();
        if (cropBounds != null && cropBounds.getWidth() > 0 && cropBounds.getHeight() > 0) {
            vbX = cropBounds.getMinX();
            vbY = cropBounds.getMinY();
            vbW = cropBounds.getWidth();
            vbH = cropBounds.getHeight();
        }
        StringBuilder svg = new StringBuilder();
        svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"");
        // width and height set the rendered size while the viewBox selects the region shown, so a
        // crop is scaled to fill the same output size.
        svg.append(" width=\"").append(formatNumber(width)).append("\" height=\"").append(formatNumber(height)).append('"');
        svg.append(" viewBox=\"")
                .append(formatNumber(vbX)).append(' ')
                .append(formatNumber(vbY)).append(' ')
                .append(formatNumber(vbW)).append(' ')
                .append(formatNumber(vbH)).append("\">\n");
        // The defs element is left out when no clip, gradient or pattern was created.
        if (defs.length() > 0) {
            svg.append("<defs>\n").append(defs).append("</defs>\n");
        }
        // The white rect covers exactly the viewBox and is written before the body, so it sits
        // beneath every item.
        if (!transparentBg) {
            svg.append("<rect x=\"").append(formatNumber(vbX))
                    .append("\" y=\"").append(formatNumber(vbY))
                    .append("\" width=\"").append(formatNumber(vbW))
                    .append("\" height=\"").append(formatNumber(vbH))
                    .append("\" fill=\"#ffffff\"/>\n");
        }
        svg.append(body);
        svg.append("</svg>\n");
        return svg.toString();
    }

    /**
     * Returns the stored id for a node already written; otherwise it writes the ancestors first
     * and then the node. Each clipPath refers to its parent's clipPath, so the clip applied is the
     * intersection of the whole chain. Example: root A and child B, with nothing written yet, give
     * clip1 for A and clip2 for B, where clip2 carries clip-path url(#clip1).
     */
    private static String writeClipPath(Drawing.ClipNode node,
                                        Map<Drawing.ClipNode, String> ids,
                                        StringBuilder defs, int[] nextId) {
        String existing = ids.get(node);
        if (existing != null) {
            return existing;
        }
        // Emit the parent first so defs reference earlier-defined ids.
        String parentId = node.parent() != null
                ? writeClipPath(node.parent(), ids, defs, nextId) : null;
        String id = "clip" + (++nextId[0]);
        defs.append("<clipPath id=\"").append(id).append('"');
        if (parentId != null) {
            defs.append(" clip-path=\"url(#").append(parentId).append(")\"");
        }
        defs.append("><path d=\"").append(toPathData(node.segments())).append("\"/></clipPath>\n");
        // Registered only after the def is written, so later items with the same node get the
        // stored id back.
        ids.put(node, id);
        return id;
    }

    /**
     * Writes commands back to back without separators, e.g. M0 0L10 5Z, since the letters delimit
     * the numbers. Segment types other than M, L and C are all written as Z, and their coordinates
     * are ignored.
     */
    static String toPathData(List<Drawing.PathSegment> segments) {
        StringBuilder sb = new StringBuilder();
        for (Drawing.PathSegment s : segments) {
            double[] p = s.coords();
            switch (s.type()) {
                case 'M' -> sb.append('M').append(formatNumber(p[0])).append(' ').append(formatNumber(p[1]));
                case 'L' -> sb.append('L').append(formatNumber(p[0])).append(' ').append(formatNumber(p[1]));
                case 'C' -> sb.append('C').append(formatNumber(p[0])).append(' ').append(formatNumber(p[1])).append(' ')
                        .append(formatNumber(p[2])).append(' ').append(formatNumber(p[3])).append(' ')
                        .append(formatNumber(p[4])).append(' ').append(formatNumber(p[5]));
                default -> sb.append('Z');
            }
        }
        return sb.toString();
    }

    /** Writes a fill/stroke paint, creating gradient defs as needed. */
    private static String writePaint(Paint paint, StringBuilder defs, int[] nextId) {
        // A null paint means no paint and is written as none.
        if (paint == null) {
            return "none";
        }
        if (paint instanceof Color c) {
            return colorToHex(c);
        }
        // Each gradient call writes a fresh def, so the same gradient used twice produces two defs
        // with different ids.
        if (paint instanceof LinearGradient g) {
            String id = "grad" + (++nextId[0]);
            // Proportional gradients map to objectBoundingBox, where coordinates are fractions of
            // the shape's box; otherwise user-space coordinates are used as given.
            defs.append("<linearGradient id=\"").append(id).append("\" x1=\"")
                    .append(formatNumber(g.getStartX())).append("\" y1=\"").append(formatNumber(g.getStartY()))
                    .append("\" x2=\"").append(formatNumber(g.getEndX())).append("\" y2=\"")
                    .append(formatNumber(g.getEndY())).append("\" gradientUnits=\"")
                    .append(g.isProportional() ? "objectBoundingBox" : "userSpaceOnUse").append("\">\n");
            writeStops(g.getStops(), defs);
            defs.append("</linearGradient>\n");
            return "url(#" + id + ")";
        }
        if (paint instanceof RadialGradient g) {
            String id = "grad" + (++nextId[0]);
            defs.append("<radialGradient id=\"").append(id).append("\" cx=\"").append(formatNumber(g.getCenterX()))
                    .append("\" cy=\"").append(formatNumber(g.getCenterY())).append("\" r=\"")
                    .append(formatNumber(g.getRadius())).append("\" gradientUnits=\"")
                    .append(g.isProportional() ? "objectBoundingBox" : "userSpaceOnUse").append("\">\n");
            writeStops(g.getStops(), defs);
            defs.append("</radialGradient>\n");
            return "url(#" + id + ")";
        }
        // Any other paint is turned into an image by Drawing.paintImage and used as a pattern tile
        // the size of that image, anchored in user space; if encoding fails, the paint is written
        // as none.
        Image img = Drawing.paintImage(paint);
        String data = encodePng(img);
        if (data == null) {
            return "none";
        }
        String id = "pat" + (++nextId[0]);
        defs.append("<pattern id=\"").append(id).append("\" patternUnits=\"userSpaceOnUse\" width=\"")
                .append(formatNumber(img.getWidth())).append("\" height=\"").append(formatNumber(img.getHeight()))
                .append("\"><image width=\"").append(formatNumber(img.getWidth())).append("\" height=\"")
                .append(formatNumber(img.getHeight())).append("\" xlink:href=\"data:image/png;base64,")
                .append(data).append("\"/></pattern>\n");
        return "url(#" + id + ")";
    }

    /**
     * Stop color and stop opacity are written separately because colorToHex drops alpha.
     */
    private static void writeStops(List<Stop> stops, StringBuilder defs) {
        for (Stop stop : stops) {
            defs.append("<stop offset=\"").append(formatNumber(stop.getOffset())).append("\" stop-color=\"")
                    .append(colorToHex(stop.getColor())).append("\" stop-opacity=\"")
                    .append(formatNumber(stop.getColor().getOpacity())).append("\"/>\n");
        }
    }

    /**
     * Only a Color has its own opacity here; null, gradients and other paints give 1.0, so no
     * opacity attribute is written for them.
     */
    private static double paintOpacity(Paint paint) {
        return paint instanceof Color c ? c.getOpacity() : 1.0;
    }

    /**
     * Each 0..1 channel is scaled to 0..255 and rounded; e.g. 0.5 gives 127.5, which rounds to 128
     * and is written as 80. Alpha is not included.
     */
    static String colorToHex(Color color) {
        return String.format(Locale.ROOT, "#%02x%02x%02x",
                (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255),
                (int) Math.round(color.getBlue() * 255));
    }

    /** Derives the CSS weight from the (lowercased) font style string. */
    static FontWeight fontWeight(Font font) {
        // Checks run from most to least specific: extra bold comes before semi and bold so
        // ExtraBold is not taken as BOLD, and SemiBold matches semi before bold. A null style
        // counts as empty and yields NORMAL.
        String style = font.getStyle() == null ? "" : font.getStyle().toLowerCase(Locale.ROOT);
        if (style.contains("extra bold") || style.contains("extrabold")) return FontWeight.EXTRA_BOLD;
        if (style.contains("semi") || style.contains("demi")) return FontWeight.SEMI_BOLD;
        if (style.contains("bold")) return FontWeight.BOLD;
        if (style.contains("medium")) return FontWeight.MEDIUM;
        if (style.contains("light")) return FontWeight.LIGHT;
        if (style.contains("thin")) return FontWeight.THIN;
        return FontWeight.NORMAL;
    }

    /** Italic if the (lowercased) font style string names italic or oblique. */
    static FontPosture fontPosture(Font font) {
        // Only the style name is consulted; oblique is reported as ITALIC because FontPosture has
        // no oblique value.
        String style = font.getStyle() == null ? "" : font.getStyle().toLowerCase(Locale.ROOT);
        if (style.contains("italic") || style.contains("oblique")) {
            return FontPosture.ITALIC;
        }
        return FontPosture.REGULAR;
    }

    private static String encodePng(Image image) {
        try {
            // Any IOException or runtime failure during conversion or PNG writing yields null,
            // which callers treat as nothing to embed.
            BufferedImage bmi = SwingFXUtils.fromFXImage(image, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(bmi, "png", out);
            // The basic Base64 encoder emits no line breaks, so the result fits in a single
            // attribute value.
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static String escapeXml(String text) {
        // Escapes the four characters that break text content or double-quoted attributes. Every
        // attribute in this writer uses double quotes, so apostrophes are left as they are.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    static String formatNumber(double value) {
        // Whole values under 1e9 in magnitude print without a decimal point, e.g. 5.0 gives 5.
        if (value == Math.rint(value) && Math.abs(value) < 1e9) {
            return Long.toString((long) value);
        }
        // Otherwise the value is rounded to three decimals with a dot separator regardless of
        // locale, then trailing zeros and a bare dot are trimmed: 2.5 gives 2.500 and then 2.5,
        // and 0.0004 gives 0.000 and then 0.
        String s = String.format(Locale.ROOT, "%.3f", value);
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') {
            end--;
        }
        if (end > 0 && s.charAt(end - 1) == '.') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Only static methods are provided, so no instances are made.
     */
    private SvgWriter() {
    }
}
