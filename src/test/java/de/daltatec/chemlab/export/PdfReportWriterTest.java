/*
 * Writes a mixed report through PdfReportWriter and checks the output with PDFBox. The parts are a
 * titled key-value block, a heading, an 80-row table, a page break, a note with characters outside
 * Helvetica's set, and a picture. The returned ReportBuilder summary counts the tables and
 * figures. The PDF is then checked for its page count, extracted text, the repeated table header
 * and the embedded image on the last page.
 */
package de.daltatec.chemlab.export;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PdfReportWriterTest {

    @TempDir
    Path dir;

    @Test
    void reportWithTableAndImageOpensWithPdfBox() throws Exception {
        // 80 rows hold the values 0.125·i, so row 80 holds 10.0.
        Table metrics = new Table("Model metrics", "Metric", "Value");
        for (int i = 1; i <= 80; i++) {
            metrics.addRow("RMSE fold " + i, 0.125 * i);
        }
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(50, 50, 300, 200);
        g.dispose();
        // Order matters: the page break places the note and the picture after the table pages.
        List<ExportPart> parts = new ArrayList<>(List.of(
                new ExportPart.KeyValue("Chemometrics report", "Samples: 72"),
                new ExportPart.Heading("Validation"),
                new ExportPart.Chart2(metrics, 0),
                new ExportPart.PageBreak(),
                new ExportPart.Note("Correlation ρ ≥ 0.9 and χ² test"),
                new ExportPart.Picture("Figure 1: scores", image)));

        File file = dir.resolve("report.pdf").toFile();
        ReportBuilder summary = PdfReportWriter.writeReport(file, parts);
        // Chart2 counts as the one table and Picture as the one figure.
        assertTrue(summary.toText().contains("1 table(s), 1 figure(s)"), summary.toText());

        try (PDDocument pdf = Loader.loadPDF(file)) {
            // 80 table rows do not fit on one A4 page, and the page break starts another.
            assertTrue(pdf.getNumberOfPages() >= 3, "pages: " + pdf.getNumberOfPages());
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Chemometrics report"), text);
            // The trailing space keeps "RMSE fold 1" from matching fold 10 and above; row 1 holds
            // 0.125.
            assertTrue(text.contains("RMSE fold 1 "), text);
            // Row 80's value of 10.0 is printed starting with 10.
            assertTrue(text.contains("RMSE fold 80 10"), text);
            assertTrue(text.contains("Figure 1: scores"), text);
            // Characters Helvetica cannot encode are replaced, not dropped with the line.
            assertTrue(text.contains("0.9 and"), text);
            // None of the parts contain this line, so the writer adds it itself.
            assertTrue(text.contains("For Research Use Only"), text);
            // The table header repeats on the page the table continues on.
            String secondPage = pageText(pdf, 2);
            assertTrue(secondPage.contains("Metric"), secondPage);

            // The picture follows the page break, so its image is found among the last page's
            // resources.
            PDPage last = pdf.getPage(pdf.getNumberOfPages() - 1);
            int images = 0;
            for (COSName name : last.getResources().getXObjectNames()) {
                if (last.getResources().getXObject(name) instanceof PDImageXObject img) {
                    // The embedded image keeps its 400-pixel width.
                    assertEquals(400, img.getWidth());
                    images++;
                }
            }
            assertEquals(1, images);
        }
    }

    /**
     * PDFTextStripper pages are 1-based and the end page is inclusive, so exactly one page is
     * extracted.
     */
    private static String pageText(PDDocument pdf, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(pdf);
    }
}
