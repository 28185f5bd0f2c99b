/*
 * Renders a Drawing's items into a one-page PDF with PDFBox, keeping paths and text as vector
 * operators and images as embedded pictures. export sizes the page, optionally paints a white
 * background and sets a y-flipping transform that maps the logical area onto the page, then walks
 * the items in order. Before each item, applyClipChain brings the stack of clip saves in line with
 * that item's clip chain, so consecutive items sharing clip nodes by identity share one clip. Each
 * item is then drawn inside its own save and restore by drawShape, drawText or drawImage. A
 * FontCache lives for one export and supplies embedded fonts by weight, plus text filtered to what
 * each font can encode.
 */
package app.pca;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.transform.Affine;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import app.pca.Drawing.ClipNode;
import app.pca.Drawing.DrawingItem;
import app.pca.Drawing.ImageItem;
import app.pca.Drawing.PathItem;
import app.pca.Drawing.PathSegment;
import app.pca.Drawing.TextItem;

/**
 * Writes a {@link Drawing} to a single-page vector PDF.
 */
public final class PdfExporter {

    private PdfExporter() {
    }

    /**
     * Width and height give the page size; the scale comes from width alone, so height never
     * stretches the drawing vertically.
     */
    public static void export(Drawing drawing, File target,
                              double width, double height, boolean transparent,
                              Rectangle2D logicalBounds) throws IOException {
        double originX = 0;
        double originY = 0;
        double logicalWidth = drawing.width();
        // Bounds of zero or negative size are ignored here, so the origin stays at 0,0 and the
        // logical width stays at the drawing's own width.
        if (logicalBounds != null
                && logicalBounds.getWidth() > 0 && logicalBounds.getHeight() > 0) {
            originX = logicalBounds.getMinX();
            originY = logicalBounds.getMinY();
            logicalWidth = logicalBounds.getWidth();
        }
        // Example with page width 600, logical width 300, origin (10,20) and page height 400:
        // scale is 2, and the page transform below maps logical (10,20) to page (0,400), the
        // top-left corner, and logical (110,70) to (200,300).
        float scale = (float) (width / logicalWidth);

        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle((float) width, (float) height));
            document.addPage(page);
            FontCache fonts = new FontCache(document);

            try (PDPageContentStream canvas = new PDPageContentStream(document, page)) {
                // Opaque exports paint a white rectangle over the whole page first; transparent
                // ones leave the page background unpainted.
                if (!transparent) {
                    canvas.setNonStrokingColor(1f, 1f, 1f);
                    canvas.addRect(0, 0, (float) width, (float) height);
                    canvas.fill();
                }
                // Only null is tested here, so bounds of zero size still turn on this clip.
                if (logicalBounds != null) {
                    // clip everything to the page
                    canvas.addRect(0, 0, (float) width, (float) height);
                    canvas.clip();
                }
                // PDF user space is y-up, the scene graph y-down: flip y and
                // place the origin of the logical space at the page origin
                canvas.transform(new Matrix(scale, 0, 0, -scale,
                        (float) (-scale * originX),
                        (float) (height + scale * originY)));

                // Clip chains are compared by identity against the active ones
                List<ClipNode> activeClips = new ArrayList<>();
                // Items are drawn in list order, so later items paint over earlier ones.
                for (DrawingItem item : drawing.items()) {
                    // The clip chain is adjusted outside the item's own save, so clip saves sit
                    // below the item save and can stay open for the next item.
                    applyClipChain(canvas, item.clip(), activeClips);

                    // The per-item save and restore keep opacity, colors, line settings and dash
                    // pattern from leaking into later items.
                    canvas.saveGraphicsState();
                    // Fully opaque items skip the extended graphics state, so no state resource is
                    // added for them.
                    if (item.opacity() < 1.0 && !(item instanceof PathItem)) {
                        // path items apply their opacity inside drawShape
                        PDExtendedGraphicsState egs = new PDExtendedGraphicsState();
                        egs.setNonStrokingAlphaConstant((float) item.opacity());
                        egs.setStrokingAlphaConstant((float) item.opacity());
                        canvas.setGraphicsStateParameters(egs);
                    }

                    // Items of any other type draw nothing but still get their clip chain applied
                    // and an empty save and restore.
                    if (item instanceof PathItem path) {
                        drawShape(canvas, path);
                    } else if (item instanceof TextItem text) {
                        drawText(canvas, text, fonts);
                    } else if (item instanceof ImageItem image) {
                        drawImage(document, canvas, image);
                    }
                    canvas.restoreGraphicsState();
                }
                // Closes the clip saves still open after the last item, so every save in the
                // stream has a matching restore before the stream is closed.
                for (int i = 0; i < activeClips.size(); i++) {
                    canvas.restoreGraphicsState();
                }
            }
            // Saving happens after the content stream's try block has closed it, so the page
            // content is complete when written.
            document.save(target);
        }
    }

    // ----- clip groups: one save/restore per distinct node, shared by identity -----

    private static void applyClipChain(PDPageContentStream canvas, ClipNode leaf,
                                       List<ClipNode> activeClips) throws IOException {
        // Walks from the leaf up through parent links, inserting at the front, so the chain ends
        // up root first; a null leaf gives an empty chain, which closes every active clip.
        List<ClipNode> chain = new ArrayList<>();
        for (ClipNode node = leaf; node != null; node = node.parent()) {
            chain.add(0, node);
        }
        // Counts the leading nodes that are the very same objects in both lists; equal but
        // distinct node objects are not shared.
        int common = 0;
        while (common < activeClips.size() && common < chain.size()
                && activeClips.get(common) == chain.get(common)) {
            common++;
        }
        // Example: active [A, B] and chain [A, C] give common 1, so one restore drops B and one
        // save then clips to C, leaving [A, C].
        while (activeClips.size() > common) {
            canvas.restoreGraphicsState();
            activeClips.remove(activeClips.size() - 1);
        }
        for (int i = common; i < chain.size(); i++) {
            // Each node gets its own save before its path is clipped, so a single restore later
            // undoes exactly that node; nested nodes intersect with their ancestors' clips.
            canvas.saveGraphicsState();
            drawPath(canvas, chain.get(i).segments());
            canvas.clip();
            activeClips.add(chain.get(i));
        }
    }

    /**
     * Segment types M and L read two coordinates and C reads six (two control points, then the end
     * point); any other type closes the subpath and reads none.
     */
    private static void drawPath(PDPageContentStream canvas,
                                 List<PathSegment> segments) throws IOException {
        for (PathSegment segment : segments) {
            double[] data = segment.coords();
            switch (segment.type()) {
                case 'M': canvas.moveTo((float) data[0], (float) data[1]); break;
                case 'L': canvas.lineTo((float) data[0], (float) data[1]); break;
                case 'C': canvas.curveTo((float) data[0], (float) data[1],
                        (float) data[2], (float) data[3],
                        (float) data[4], (float) data[5]); break;
                default: canvas.closePath();
            }
        }
    }

    // ----- canvas items -----

    private static void drawShape(PDPageContentStream canvas, PathItem item) throws IOException {
        // A null fill means no fill; a stroke needs both a color and a positive width, and a shape
        // with neither is skipped.
        boolean filled = item.fill() != null;
        boolean stroked = item.stroke() != null && item.strokeWidth() > 0;
        if (!filled && !stroked) {
            return;
        }
        // Fill and stroke get separate alphas, each the item opacity times that color's opacity.
        // Example: opacity 0.5 with a fill at 0.8 gives a fill alpha of 0.4, while an opaque
        // stroke keeps 0.5.
        double fillAlpha = item.opacity();
        double strokeAlpha = item.opacity();
        if (filled) {
            Color color = Drawing.toColor(item.fill());
            canvas.setNonStrokingColor((float) color.getRed(),
                    (float) color.getGreen(), (float) color.getBlue());
            fillAlpha *= color.getOpacity();
        }
        if (stroked) {
            Color color = Drawing.toColor(item.stroke());
            canvas.setStrokingColor((float) color.getRed(),
                    (float) color.getGreen(), (float) color.getBlue());
            canvas.setLineWidth((float) item.strokeWidth());
            // Maps JavaFX caps to the PDF codes 0 butt, 1 round and 2 projecting square; any other
            // value, null included, becomes butt.
            canvas.setLineCapStyle(
                    item.lineCap() == StrokeLineCap.ROUND ? 1
                            : item.lineCap() == StrokeLineCap.SQUARE ? 2 : 0);
            // Join codes are 0 miter, 1 round and 2 bevel, with miter for any other value.
            canvas.setLineJoinStyle(
                    item.lineJoin() == StrokeLineJoin.ROUND ? 1
                            : item.lineJoin() == StrokeLineJoin.BEVEL ? 2 : 0);
            // Dash lengths are used as given, in logical units, with phase 0; a null or empty
            // array leaves the line solid.
            if (item.dashArray() != null && item.dashArray().length > 0) {
                float[] dash = new float[item.dashArray().length];
                for (int i = 0; i < dash.length; i++) {
                    dash[i] = (float) item.dashArray()[i];
                }
                canvas.setLineDashPattern(dash, 0);
            }
            strokeAlpha *= color.getOpacity();
        }
        // The state is set only when some alpha is below 1, and it sets both alphas together, so a
        // side that is not painted simply carries the item opacity.
        if (fillAlpha < 1.0 || strokeAlpha < 1.0) {
            PDExtendedGraphicsState egs = new PDExtendedGraphicsState();
            egs.setNonStrokingAlphaConstant((float) fillAlpha);
            egs.setStrokingAlphaConstant((float) strokeAlpha);
            canvas.setGraphicsStateParameters(egs);
        }
        drawPath(canvas, item.segments());
        // The outline is built once and painted with a single operator, so fill and stroke follow
        // the same path.
        if (filled && stroked) {
            canvas.fillAndStroke();
        } else if (filled) {
            canvas.fill();
        } else {
            canvas.stroke();
        }
    }

    private static void drawText(PDPageContentStream canvas, TextItem item,
                                 FontCache fonts) throws IOException {
        // The font is chosen by weight only; control characters are removed and unencodable code
        // points replaced before the empty check.
        PDFont font = fonts.fontFor(item.font());
        String text = fonts.encodeText(font, item.text());
        // Returns before any color or text operators are written, so empty text adds nothing to
        // the stream.
        if (text.isEmpty()) {
            return; // nothing to show
        }
        // Sets the non-stroking color, which is what paints glyphs in the default text rendering
        // mode.
        Color color = Drawing.toColor(item.fill());
        canvas.setNonStrokingColor((float) color.getRed(),
                (float) color.getGreen(), (float) color.getBlue());

        // The page is flipped to y-down, so the y axis of the item transform is
        // negated to keep the glyphs upright
        Affine affine = item.transform();
        // The translation comes from item.x and item.y, not from the transform's own translation.
        // With an identity transform the matrix is (1,0,0,-1,x,y), which cancels the page flip so
        // glyphs stand upright with their baseline origin at (x, y).
        Matrix pdf = new Matrix((float) affine.getMxx(), (float) affine.getMyx(), (float) -affine.getMxy(),
                (float) -affine.getMyy(), (float) item.x(), (float) item.y());

        canvas.beginText();
        // Font size is the JavaFX size in logical units, scaled along with the rest of the page.
        canvas.setFont(font, (float) item.font().getSize());
        canvas.setTextMatrix(pdf);
        canvas.showText(text);
        canvas.endText();
    }

    private static void drawImage(PDDocument document, PDPageContentStream canvas,
                                  ImageItem item) throws IOException {
        // Converts the JavaFX image to an AWT image and embeds it with lossless compression; each
        // call adds a new image object to the document.
        BufferedImage buffered = SwingFXUtils.fromFXImage(item.image(), null);
        PDImageXObject pdImage = LosslessFactory.createFromImage(document, buffered);

        // The unit-square image is scaled into the item's box (flipped back to
        // upright) and combined with the item transform
        Affine affine = item.transform();
        Matrix matrix = new Matrix((float) affine.getMxx(), (float) affine.getMyx(), (float) affine.getMxy(),
                (float) affine.getMyy(), (float) affine.getTx(), (float) affine.getTy());
        // PDF draws images into the unit square; this maps it onto the item's box, with unit y 0
        // at the box's bottom edge y + height. Example: x 5, y 10, width 40 and height 20 map
        // (0,0) to (5,30) and (1,1) to (45,10).
        Matrix scaled = new Matrix((float) item.width(), 0, 0,
                (float) -item.height(),
                (float) item.x(), (float) (item.y() + item.height()));
        // The box mapping is applied first and the item transform, translation included, after it.
        canvas.drawImage(pdImage, scaled.multiply(matrix));
    }

    // ----- fonts: the bundled Montserrat faces, embedded as subsets; one instance
    //       per style and document -----

    /** Fonts of one document, and the text encoding with fallbacks that the PDF report reuses. */
    public static final class FontCache {

        private final PDDocument document;
        /**
         * One font per style name, so each face is loaded and embedded at most once per document.
         */
        private final Map<String, PDFont> fontsByStyle = new HashMap<>();
        /**
         * Per font, whether each code point can be encoded; keys are the PDFont objects handed out
         * by fontFor.
         */
        private final Map<PDFont, Map<Integer, Boolean>> glyphSupport = new HashMap<>();

        /**
         * A cache is bound to one document, since its fonts are loaded into that document.
         */
        public FontCache(PDDocument document) {
            this.document = document;
        }

        /**
         * Weights from bold upward share the Bold face, light and lighter share Light, and every
         * other weight falls to Regular.
         */
        PDFont fontFor(Font font) {
            var weight = SvgWriter.fontWeight(font);
            String style = switch (weight) {
                case BOLD, EXTRA_BOLD, BLACK -> "Bold";
                case SEMI_BOLD -> "SemiBold";
                case MEDIUM -> "Medium";
                case LIGHT, EXTRA_LIGHT, THIN -> "Light";
                default -> "Regular";
            };
            return fontsByStyle.computeIfAbsent(style, this::loadFont);
        }

        /**
         * A missing resource and a load error both fall through to Helvetica; only Bold gets
         * Helvetica Bold, so SemiBold and Medium fall back to the plain face. The fallback is
         * cached like a loaded font, so loading is not retried for that style.
         */
        private PDFont loadFont(String style) {
            try (var in = PdfExporter.class.getResourceAsStream(
                    "/fonts/Montserrat-" + style + ".ttf")) {
                if (in != null) {
                    // PDType0Font.load subsets and embeds the program
                    return PDType0Font.load(document, in, true);
                }
            } catch (IOException | RuntimeException ignored) {
                // fall back to a Standard-14 font below
            }
            return new PDType1Font("Bold".equals(style)
                    ? Standard14Fonts.FontName.HELVETICA_BOLD
                    : Standard14Fonts.FontName.HELVETICA);
        }

        /**
         * Drops control characters and replaces code points the font cannot encode; whether a
         * code point can be encoded is cached per font.
         */
        public String encodeText(PDFont font, String text) {
            // Tab and newline are below 0x20 as well, so they are dropped too.
            Map<Integer, Boolean> known = glyphSupport.computeIfAbsent(font, f -> new HashMap<>());
            StringBuilder sb = new StringBuilder(text.length());
            text.codePoints().forEach(cp -> {
                if (cp < 0x20) { // control characters are dropped
                    return;
                }
                // The encode test runs once per font and code point; later texts reuse the cached
                // answer.
                if (known.computeIfAbsent(cp, c -> {
                    try {
                        font.encode(new String(Character.toChars(c)));
                        return true;
                    } catch (IOException | IllegalArgumentException e) {
                        return false;
                    }
                })) {
                    sb.appendCodePoint(cp);
                } else {
                    // Example: with a font that cannot encode chi or superscript two, the text χ²
                    // becomes x2.
                    sb.appendCodePoint(fallbackCodePoint(cp));
                }
            });
            return sb.toString();
        }

        /**
         * Maps a few symbols to ASCII look-alikes; every other code point becomes a question mark.
         */
        private static int fallbackCodePoint(int cp) {
            return switch (cp) {
                case 0x03B7 -> 'n';  // Greek eta
                case 0x03C7 -> 'x';  // Greek chi
                case 0x00B2, 0x00B3 -> cp == 0x00B2 ? '2' : '3'; // superscripts 2/3
                case 0x2013, 0x2014 -> '-';  // en/em dash
                case 0x2264 -> '<';  // ≤
                case 0x2265 -> '>';  // ≥
                case 0x2212 -> '-';  // U+2212 minus -> plain hyphen
                default -> '?';
            };
        }
    }
}
