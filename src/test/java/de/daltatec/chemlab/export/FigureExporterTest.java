/*
 * Exports one scatter chart to PNG, SVG and PDF and reads each file back with ImageIO, the DOM
 * parser and PDFBox. The chart is built and shown once in @BeforeAll and shared by all tests
 * through static fields. Each export runs on the JavaFX thread through onFx, and the stage is
 * closed after the last test. The checks cover pixel size and DPI metadata for raster output,
 * physical size derived from DPI for vector output, the title and axis labels as real text, and at
 * least one filled shape per data point.
 */
package de.daltatec.chemlab.export;

import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.ScatterPlotFactory;
import de.daltatec.chemlab.ui.steps.FxSteps;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.nio.file.Path;

import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Figure export of a scatter chart shown in a stage: raster with DPI, SVG and PDF vectors. */
class FigureExporterTest {

    /**
     * Seven points at (i, i²); the count also serves as the lower bound for filled marks.
     */
    private static final int POINTS = 7;
    private static Stage stage;
    private static StackPane figure;

    @TempDir
    Path dir;

    @BeforeAll
    static void showChart() throws Exception {
        // The JavaFX toolkit must be running before any stage or node is created on its thread.
        FxSteps.startToolkit();
        onFx(() -> {
            ScatterPlotFactory.PlotData data = new ScatterPlotFactory.PlotData();
            data.xValues = new double[POINTS];
            data.yValues = new double[POINTS];
            for (int i = 0; i < POINTS; i++) {
                data.xValues[i] = i;
                data.yValues[i] = i * i;
            }
            PlotPane plot = ScatterPlotFactory.createScatterChart(new PlotModel(), "Quadratic title",
                    "Dose axis", "Response axis", data, null);
            // The chart node is wrapped in a StackPane, and that pane is what gets exported.
            figure = new StackPane(plot.getChart());
            stage = new Stage();
            // 600×400 is the on-screen size; the export specs ask for other pixel sizes.
            stage.setScene(new Scene(figure, 600, 400));
            stage.show();
            return null;
        });
        // A second turn lets a pulse lay out and render the shown chart.
        onFx(() -> null);
    }

    @AfterAll
    static void close() throws Exception {
        onFx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void pngCarriesItsSizeAndDpi() throws Exception {
        File file = dir.resolve("f.png").toFile();
        // ExportSpec carries the format, pixel width and height, and DPI; the export itself runs
        // on the FX thread.
        onFx(() -> FigureExporter.export(figure, file,
                new FigureExporter.ExportSpec("PNG", 900, 600, 300, false)));
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            assertEquals(900, reader.getWidth(0));
            assertEquals(600, reader.getHeight(0));
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
            // pHYs holds the physical pixel density; worked: 300 dpi / 0.0254 m per inch ≈
            // 11811.02 per metre.
            IIOMetadataNode phys = (IIOMetadataNode) root.getElementsByTagName("pHYs").item(0);
            assertEquals("meter", phys.getAttribute("unitSpecifier"));
            // 300 dpi = 11811 pixels per metre.
            assertEquals(11811, Integer.parseInt(phys.getAttribute("pixelsPerUnitXAxis")), 1);
        }
    }

    @Test
    void svgHoldsTheChartTextsAndMarkers() throws Exception {
        File file = dir.resolve("f.svg").toFile();
        onFx(() -> FigureExporter.export(figure, file,
                new FigureExporter.ExportSpec("SVG", 1200, 800, 200, false)));
        // The SVG output is parsed as plain XML.
        Document svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // 1200 px at 200 dpi are 6 in, i.e. 576 CSS pixels.
        assertEquals("576", svg.getDocumentElement().getAttribute("width"));
        StringBuilder texts = new StringBuilder();
        NodeList textNodes = svg.getElementsByTagName("text");
        for (int i = 0; i < textNodes.getLength(); i++) {
            texts.append(textNodes.item(i).getTextContent()).append('|');
        }
        // The title and both axis labels must appear as text elements, not as drawn outlines.
        assertTrue(texts.toString().contains("Quadratic title"), texts.toString());
        assertTrue(texts.toString().contains("Dose axis"), texts.toString());
        assertTrue(texts.toString().contains("Response axis"), texts.toString());
        // Every marker is a filled path; axes, ticks and grid add more.
        NodeList paths = svg.getElementsByTagName("path");
        int filled = 0;
        for (int i = 0; i < paths.getLength(); i++) {
            String fill = ((Element) paths.item(i)).getAttribute("fill");
            // A missing fill attribute reads as the empty string and counts as unfilled, just like
            // fill="none".
            if (!fill.isEmpty() && !"none".equals(fill)) {
                filled++;
            }
        }
        assertTrue(filled >= POINTS, "filled paths: " + filled);
    }

    @Test
    void pdfHoldsTheChartTextsAndVectorMarks() throws Exception {
        File file = dir.resolve("f.pdf").toFile();
        onFx(() -> FigureExporter.export(figure, file,
                new FigureExporter.ExportSpec("PDF", 1200, 800, 300, false)));
        try (PDDocument pdf = Loader.loadPDF(file)) {
            PDPage page = pdf.getPage(0);
            // 1200 px at 300 dpi are 4 in, i.e. 288 pt.
            assertEquals(288f, page.getMediaBox().getWidth(), 0.5f);
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Quadratic title"), text);
            assertTrue(text.contains("Dose axis"), text);
            PDFStreamParser parser = new PDFStreamParser(page);
            int fills = 0;
            int images = 0;
            // The tokens come from the page's content stream, and only operators are counted.
            for (Object token : parser.parse()) {
                if (token instanceof Operator op) {
                    // f fills a path, and B fills and strokes one; either counts as a filled mark.
                    fills += op.getName().equals("f") || op.getName().equals("B") ? 1 : 0;
                    // Do paints an XObject such as an image, so none should occur.
                    images += op.getName().equals("Do") ? 1 : 0;
                }
            }
            assertTrue(fills >= POINTS, "fill operators: " + fills);
            assertEquals(0, images, "a chart without canvas is drawn without images");
        }
    }
}
