/*
 * Defines the closed set of immutable record types that make up a report body, so a switch over an
 * ExportPart can cover every permitted case without a default branch.
 */
package de.daltatec.chemlab.export;

import java.awt.image.BufferedImage;

/**
 * One body element of an export report. Ingredients are pure data.
 */
public sealed interface ExportPart
        permits
                ExportPart.KeyValue,
                ExportPart.Heading,
                ExportPart.Paragraph,
                ExportPart.Note,
                ExportPart.Title,
                ExportPart.LabeledValue,
                ExportPart.Chart2,
                ExportPart.Picture,
                ExportPart.Link,
                ExportPart.PageBreak {

    record KeyValue(String key, String value) implements ExportPart {}
    record Heading (String text)              implements ExportPart {}
    record Paragraph(String text)             implements ExportPart {}
    record Note    (String text)              implements ExportPart {}
    record Title              (String text)              implements ExportPart {}
    record LabeledValue       (String label, String value)implements ExportPart {}
    record Chart2  (Table chart, int size) implements ExportPart {}
    /**
     * The record keeps the image reference it is given, so later drawing on that image changes
     * what this part holds.
     */
    record Picture(String caption, BufferedImage image) implements ExportPart {}
    record Link    (String name, String url)  implements ExportPart {}
    /**
     * Carries no data; an empty record is enough to mark its position in the body.
     */
    record PageBreak()                         implements ExportPart {}
}
