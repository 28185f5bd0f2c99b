package de.daltatec.chemlab.export;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.pca.PdfExporter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A flowing multi-page PDF report: wrapped paragraphs, headings kept with the block after them,
 * images, tables, a header and footer on every page, and page breaks.
 */
public final class PdfReport implements AutoCloseable {

    /** Standard-14 Helvetica Bold; not bound to a document, so it can be shared. */
    public static final PDFont boldFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    /** Standard-14 Helvetica. */
    public static final PDFont regularFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    private static final float LEADING = 1.25f;
    private static final float CELL_PAD = 3f;

    private final PDDocument document = new PDDocument();
    private final PdfExporter.FontCache fonts = new PdfExporter.FontCache(document);
    private final PDRectangle pageSize;
    private final float margin;
    private final float topMargin;
    private final float bottomMargin;
    /** Text blocks waiting for the next block, so a heading never ends a page. */
    private final List<QueuedText> queued = new ArrayList<>();
    private PDPageContentStream content;
    private float y;
    private boolean pageEmpty;
    private String header;
    private String footer;
    private boolean finished;

    /**
     * @param pageSize     page size, e.g. {@link PDRectangle#A4}
     * @param margin       left and right margin in points
     * @param topMargin    top margin in points (the header sits inside it)
     * @param bottomMargin bottom margin in points (the footer sits inside it)
     */
    public PdfReport(PDRectangle pageSize, float margin, float topMargin, float bottomMargin) throws IOException {
        this.pageSize = pageSize;
        this.margin = margin;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
        newPage();
    }

    /** Text centred in the top margin of every page; null for none. */
    public void setHeader(String header) {
        this.header = header;
    }

    /** Text centred in the bottom margin of every page; null for none. */
    public void setFooter(String footer) {
        this.footer = footer;
    }

    /** Writes a wrapped paragraph, breaking pages as needed. Lines split at '\n'. */
    public void addText(String text, PDFont font, float size, float spaceBefore, float spaceAfter) throws IOException {
        List<String> lines = wrap(text, font, size, contentWidth());
        flushQueue(spaceBefore + size * LEADING);
        write(lines, font, size, spaceBefore, spaceAfter);
    }

    /**
     * Holds a text (a heading) until the next block is written, then writes both on one page when
     * the heading and the block's first line do not fit on the current one.
     */
    public void queueText(String text, PDFont font, float size, float spaceBefore, float spaceAfter) {
        queued.add(new QueuedText(text, font, size, spaceBefore, spaceAfter));
    }

    /** Height a text would take: spacing plus one leading per wrapped line. */
    public float measureTextHeight(String text, PDFont font, float size, float spaceBefore, float spaceAfter)
            throws IOException {
        return spaceBefore + wrap(text, font, size, contentWidth()).size() * size * LEADING + spaceAfter;
    }

    /**
     * Draws an image at the content width (or its natural size at 96 dpi when smaller).
     *
     * @param indent        left indent in points
     * @param reservedBelow height kept free below the image on the same page (its caption)
     */
    public void drawImage(BufferedImage image, float indent, float spaceBefore, float spaceAfter,
                          float reservedBelow) throws IOException {
        float maxWidth = contentWidth() - indent;
        float width = Math.min(maxWidth, image.getWidth() * 0.75f);
        float height = width * image.getHeight() / image.getWidth();
        float maxHeight = contentTop() - bottomMargin - spaceBefore - spaceAfter - reservedBelow;
        if (height > maxHeight && maxHeight > 0) {
            width *= maxHeight / height;
            height = maxHeight;
        }
        float needed = spaceBefore + height + reservedBelow;
        flushQueue(needed);
        if (y - needed < bottomMargin && !pageEmpty) {
            newPage();
        }
        PDImageXObject xobject = LosslessFactory.createFromImage(document, image);
        y -= spaceBefore;
        content.drawImage(xobject, margin + indent, y - height, width, height);
        y -= height + spaceAfter;
        pageEmpty = false;
    }

    /**
     * Draws a table with a bold, shaded header row that repeats on each new page; cell text wraps
     * within its column.
     *
     * @param widths column widths in points, or null to size the columns by their content
     */
    public void writeTable(String[] headers, List<String[]> rows, float[] widths, float fontSize,
                           float spaceBefore, float spaceAfter) throws IOException {
        float[] columns = widths != null ? widths : columnWidths(headers, rows, fontSize);
        float headerHeight = rowHeight(headers, columns, boldFont, fontSize);
        float firstRow = rows.isEmpty() ? 0 : rowHeight(rows.get(0), columns, regularFont, fontSize);
        flushQueue(spaceBefore + headerHeight + firstRow);
        if (y - spaceBefore - headerHeight - firstRow < bottomMargin && !pageEmpty) {
            newPage();
        }
        y -= spaceBefore;
        drawRow(headers, columns, boldFont, fontSize, true);
        for (String[] row : rows) {
            float height = rowHeight(row, columns, regularFont, fontSize);
            if (y - height < bottomMargin) {
                newPage();
                drawRow(headers, columns, boldFont, fontSize, true);
            }
            drawRow(row, columns, regularFont, fontSize, false);
        }
        y -= spaceAfter;
    }

    /** Starts a new page; queued headings are written before the break. */
    public void breakPage() throws IOException {
        flushQueue(0);
        newPage();
    }

    public void save(File file) throws IOException {
        finish();
        document.save(file);
    }

    /** Saves the report as image-only pages rendered at {@code dpi}, so no text can be copied. */
    public void saveRasterized(File file, int dpi) throws IOException {
        finish();
        PDFRenderer renderer = new PDFRenderer(document);
        try (PDDocument raster = new PDDocument()) {
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                BufferedImage image = renderer.renderImageWithDPI(i, dpi, ImageType.RGB);
                PDRectangle box = document.getPage(i).getMediaBox();
                PDPage page = new PDPage(box);
                raster.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(raster, page)) {
                    stream.drawImage(LosslessFactory.createFromImage(raster, image),
                            0, 0, box.getWidth(), box.getHeight());
                }
            }
            raster.save(file);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (content != null) {
                content.close();
                content = null;
            }
        } finally {
            document.close();
        }
    }

    /** A text held by {@link #queueText} until the next block is written. */
    private record QueuedText(String text, PDFont font, float size, float spaceBefore, float spaceAfter) {
    }

    // ----- layout -----

    private float contentWidth() {
        return pageSize.getWidth() - 2 * margin;
    }

    private float contentTop() {
        return pageSize.getHeight() - topMargin;
    }

    private void newPage() throws IOException {
        if (content != null) {
            content.close();
        }
        PDPage page = new PDPage(pageSize);
        document.addPage(page);
        content = new PDPageContentStream(document, page);
        y = contentTop();
        pageEmpty = true;
    }

    /** Writes the queued texts, first breaking the page when they and {@code following} don't fit. */
    private void flushQueue(float following) throws IOException {
        if (queued.isEmpty()) {
            return;
        }
        float needed = following;
        List<List<String>> wrapped = new ArrayList<>();
        for (QueuedText q : queued) {
            List<String> lines = wrap(q.text(), q.font(), q.size(), contentWidth());
            wrapped.add(lines);
            needed += q.spaceBefore() + lines.size() * q.size() * LEADING + q.spaceAfter();
        }
        if (y - needed < bottomMargin && !pageEmpty) {
            newPage();
        }
        for (int i = 0; i < queued.size(); i++) {
            QueuedText q = queued.get(i);
            write(wrapped.get(i), q.font(), q.size(), q.spaceBefore(), q.spaceAfter());
        }
        queued.clear();
    }

    private void write(List<String> lines, PDFont font, float size, float spaceBefore, float spaceAfter)
            throws IOException {
        // Space before a block is dropped at the top of a page.
        if (!pageEmpty) {
            y -= spaceBefore;
        }
        float leading = size * LEADING;
        for (String line : lines) {
            if (y - leading < bottomMargin) {
                newPage();
            }
            showText(line, font, size, margin, y - size);
            y -= leading;
            pageEmpty = false;
        }
        y -= spaceAfter;
    }

    private void showText(String text, PDFont font, float size, float x, float baseline) throws IOException {
        String encoded = fonts.encodeText(font, text);
        if (encoded.isEmpty()) {
            return;
        }
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(x, baseline);
        content.showText(encoded);
        content.endText();
    }

    private float textWidth(String text, PDFont font, float size) throws IOException {
        return font.getStringWidth(fonts.encodeText(font, text)) / 1000f * size;
    }

    /** Greedy word wrap; a word wider than the line is split between characters. */
    private List<String> wrap(String text, PDFont font, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String paragraph : (text == null ? "" : text).split("\r?\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" +")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (textWidth(candidate, font, size) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                String rest = word;
                while (textWidth(rest, font, size) > width && rest.length() > 1) {
                    int cut = rest.length() - 1;
                    while (cut > 1 && textWidth(rest.substring(0, cut), font, size) > width) {
                        cut--;
                    }
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private float[] columnWidths(String[] headers, List<String[]> rows, float size) throws IOException {
        float[] natural = new float[headers.length];
        for (int c = 0; c < headers.length; c++) {
            natural[c] = textWidth(headers[c], boldFont, size);
        }
        for (String[] row : rows) {
            for (int c = 0; c < headers.length && c < row.length; c++) {
                natural[c] = Math.max(natural[c], textWidth(row[c] == null ? "" : row[c], regularFont, size));
            }
        }
        float total = 0;
        for (int c = 0; c < natural.length; c++) {
            // One point of slack keeps rounding from wrapping the widest cell.
            natural[c] += 2 * CELL_PAD + 1;
            total += natural[c];
        }
        // Too wide: columns narrower than an even share keep their width, the wider ones share
        // the rest in proportion, so long texts wrap and short ones don't.
        if (total > contentWidth()) {
            float share = contentWidth() / natural.length;
            float narrow = 0;
            for (float w : natural) {
                narrow += w <= share ? w : 0;
            }
            float scale = (contentWidth() - narrow) / (total - narrow);
            for (int c = 0; c < natural.length; c++) {
                natural[c] = natural[c] <= share ? natural[c] : natural[c] * scale;
            }
        }
        return natural;
    }

    private float rowHeight(String[] cells, float[] columns, PDFont font, float size) throws IOException {
        int lines = 1;
        for (int c = 0; c < columns.length; c++) {
            String cell = c < cells.length && cells[c] != null ? cells[c] : "";
            lines = Math.max(lines, wrap(cell, font, size, columns[c] - 2 * CELL_PAD).size());
        }
        return lines * size * LEADING + 2 * CELL_PAD;
    }

    private void drawRow(String[] cells, float[] columns, PDFont font, float size, boolean shaded)
            throws IOException {
        float height = rowHeight(cells, columns, font, size);
        float width = 0;
        for (float w : columns) {
            width += w;
        }
        if (shaded) {
            content.setNonStrokingColor(0.92f, 0.92f, 0.92f);
            content.addRect(margin, y - height, width, height);
            content.fill();
            content.setNonStrokingColor(0f, 0f, 0f);
        }
        float x = margin;
        for (int c = 0; c < columns.length; c++) {
            String cell = c < cells.length && cells[c] != null ? cells[c] : "";
            float baseline = y - CELL_PAD - size;
            for (String line : wrap(cell, font, size, columns[c] - 2 * CELL_PAD)) {
                showText(line, font, size, x + CELL_PAD, baseline);
                baseline -= size * LEADING;
            }
            x += columns[c];
        }
        content.setStrokingColor(0.7f, 0.7f, 0.7f);
        content.setLineWidth(0.5f);
        content.moveTo(margin, y - height);
        content.lineTo(margin + width, y - height);
        content.stroke();
        content.setStrokingColor(0f, 0f, 0f);
        y -= height;
        pageEmpty = false;
    }

    /** Writes what is queued, closes the last page and adds header and footer to every page. */
    private void finish() throws IOException {
        if (finished) {
            return;
        }
        flushQueue(0);
        if (content != null) {
            content.close();
            content = null;
        }
        for (PDPage page : document.getPages()) {
            try (PDPageContentStream stream = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                PDPageContentStream previous = content;
                content = stream;
                try {
                    if (header != null && !header.isBlank()) {
                        centred(header, pageSize.getHeight() - topMargin / 2);
                    }
                    if (footer != null && !footer.isBlank()) {
                        centred(footer, bottomMargin / 2);
                    }
                } finally {
                    content = previous;
                }
            }
        }
        finished = true;
    }

    private void centred(String text, float baseline) throws IOException {
        float size = 8f;
        float width = textWidth(text, regularFont, size);
        content.setNonStrokingColor(0.35f, 0.35f, 0.35f);
        showText(text, regularFont, size, (pageSize.getWidth() - width) / 2, baseline);
        content.setNonStrokingColor(0f, 0f, 0f);
    }
}
