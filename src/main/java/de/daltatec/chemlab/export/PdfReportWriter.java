/*
 * Renders a list of export parts into one paged PDF and returns a builder holding the written file
 * and a summary line. writeReport opens an A4 PdfReport, adds a header and notice when
 * DemoFlag.isDemo() is true, then picks a text, table, image or page-break call for each part by
 * its record type, counting tables and figures. renderTable turns a table's cells into strings
 * before calling writeTable. Saving happens inside the try-with-resources block, so the builder is
 * filled only after the file is saved and the report closed without an exception.
 */
package de.daltatec.chemlab.export;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.pca.DemoFlag;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public final class PdfReportWriter {

    /**
     * Parts of any type not matched below are skipped without output; an IOException from
     * rendering or saving propagates and no builder is returned.
     */
    public static ReportBuilder writeReport(File file, List<ExportPart> parts) throws IOException {
        ReportBuilder builder = new ReportBuilder();
        int tableCount = 0;
        int figureCount = 0;
        try (PdfReport report = new PdfReport(PDRectangle.A4, 52f, 56f, 56f)) {
            report.setFooter("For Research Use Only. Not for use in diagnostic procedures.");
            if (DemoFlag.isDemo()) {
                report.setHeader("DEMO VERSION \u2014 NOT FOR COMMERCIAL USE");
                report.addText("DEMO VERSION \u2014 NOT FOR COMMERCIAL USE", PdfReport.boldFont, 11f, 0f, 2f);
                report.addText("This report was generated with a time-limited ezIMS PLS-DA demo version and is not for commercial use.",
                        PdfReport.regularFont, 9f, 0f, 12f);
            }
            for (ExportPart part : parts) {
                // The key is printed at size 20; a null or blank value prints nothing after it.
                if (part instanceof ExportPart.KeyValue value) {
                    report.addText(value.key(), PdfReport.boldFont, 20f, 0f, 4f);
                    if (value.value() != null && !value.value().isBlank()) {
                        report.addText(value.value(), PdfReport.regularFont, 11f, 0f, 14f);
                    }
                } else if (part instanceof ExportPart.Heading heading) {
                    // Headings, paragraphs and table titles go through queueText, while all other
                    // text uses addText.
                    report.queueText(heading.text(), PdfReport.boldFont, 13.5f, 16f, 6f);
                } else if (part instanceof ExportPart.Paragraph paragraph) {
                    report.queueText(paragraph.text(), PdfReport.boldFont, 11.5f, 10f, 4f);
                } else if (part instanceof ExportPart.Note note) {
                    report.addText(note.text(), PdfReport.regularFont, 10.5f, 0f, 4f);
                } else if (part instanceof ExportPart.Title title) {
                    report.addText("\u2022  " + title.text(), PdfReport.regularFont, 10.5f, 0f, 2f);
                } else if (part instanceof ExportPart.LabeledValue labeledValue) {
                    report.addText(labeledValue.label() + ":  " + labeledValue.value(), PdfReport.regularFont, 10.5f, 0f, 2f);
                } else if (part instanceof ExportPart.Chart2 table) {
                    renderTable(report, table);
                    // Counts every Chart2 part, including one whose table is null or has no
                    // columns and so prints nothing.
                    tableCount++;
                } else if (part instanceof ExportPart.Picture picture) {
                    // The caption height is measured with the same font, size and spacing it is
                    // later printed with, so the height passed to drawImage matches the caption
                    // text; a null or blank caption reserves 0.
                    float reservedHeight = picture.caption() == null || picture.caption().isBlank()
                            ? 0f
                            : report.measureTextHeight(picture.caption(), PdfReport.regularFont, 9f, 0f, 10f);
                    report.drawImage(picture.image(), 0f, 8f, 4f, reservedHeight);
                    if (picture.caption() != null && !picture.caption().isBlank()) {
                        report.addText(picture.caption(), PdfReport.regularFont, 9f, 0f, 10f);
                    }
                    figureCount++;
                } else if (part instanceof ExportPart.Link link) {
                    // The link target is not embedded; a bracketed placeholder with its name and
                    // URL is printed instead.
                    report.addText("[ " + link.name() + " not included: " + link.url() + " ]", PdfReport.regularFont, 10.5f, 0f, 4f);
                } else if (part instanceof ExportPart.PageBreak) {
                    report.breakPage();
                }
            }
            // In demo mode the document is written through saveRasterized with 150 rather than
            // plain save.
            if (DemoFlag.isDemo()) {
                report.saveRasterized(file, 150);
            } else {
                report.save(file);
            }
        }
        builder.addFile(file);
        // For example, report.pdf with two tables and one figure gives "Wrote report.pdf (2
        // table(s), 1 figure(s))."
        builder.addLine("Wrote " + file.getName() + " (" + tableCount + " table(s), " + figureCount + " figure(s)).");
        return builder;
    }

    private static void renderTable(PdfReport report, ExportPart.Chart2 table) throws IOException {
        Table data = table.chart();
        // A null table or one with zero columns prints nothing, not even its title.
        if (data == null || data.columns.length == 0) {
            return;
        }
        if (data.title != null && !data.title.isBlank()) {
            report.queueText(data.title, PdfReport.boldFont, 11.5f, 10f, 2f);
        }
        List<String[]> rows = new java.util.ArrayList<>(data.rows.size());
        for (Object[] row : data.rows) {
            String[] values = new String[data.columns.length];
            for (int i = 0; i < values.length; i++) {
                // Each row is fitted to the column count: with 3 columns, the row [1.5, "x"]
                // becomes [formatted 1.5, "x", ""], extra cells are dropped and a null row becomes
                // all empty strings.
                Object value = row != null && i < row.length ? row[i] : null;
                values[i] = value == null ? "" : value instanceof Number number ? ReportFormat.formatNumber(number) : String.valueOf(value);
            }
            rows.add(values);
        }
        report.writeTable(data.columns, rows, null, 9.5f, 2f, 10f);
    }
}
