package de.daltatec.chemlab.legal;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Shows a legal document written in simple Markdown (headings, paragraphs, bullet lists) as
 * wrapped labels. The raw text stays available, since the text accepted is hashed as written.
 */
public final class AgreementTextView extends VBox {

    private final StringProperty documentText = new SimpleStringProperty(this, "documentText", "");

    public AgreementTextView() {
        super(8);
        getStyleClass().add("agreement-text");
        setStyle("-fx-padding: 4 12 12 4;");
        documentText.addListener((obs, old, text) -> render(text));
    }

    /** The raw Markdown text shown. */
    public String getDocumentText() {
        return documentText.get();
    }

    public void setDocumentText(String text) {
        documentText.set(text == null ? "" : text);
    }

    /** Rebuilds the labels: one per heading, paragraph or bullet item. */
    private void render(String text) {
        getChildren().clear();
        StringBuilder paragraph = new StringBuilder();
        for (String line : text.split("\\R", -1)) {
            String trimmed = line.strip();
            boolean block = trimmed.startsWith("#") || trimmed.startsWith("- ") || trimmed.startsWith("* ");
            // A blank line or the start of a heading or bullet ends the running paragraph.
            if (trimmed.isEmpty() || block) {
                flush(paragraph);
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            if (trimmed.startsWith("#")) {
                int level = trimmed.indexOf(' ') < 0 ? trimmed.length() : trimmed.indexOf(' ');
                Label heading = label(trimmed.substring(level).strip());
                heading.setStyle("-fx-font-weight: bold; -fx-font-size: " + (level <= 1 ? "1.35em" : "1.1em") + ";");
                getChildren().add(heading);
            } else if (block) {
                // The item stays open: its indented continuation lines join it below.
                paragraph.append("\u2022  ").append(trimmed.substring(2).strip());
            } else {
                if (paragraph.length() > 0) {
                    paragraph.append(' ');
                }
                paragraph.append(trimmed);
            }
        }
        flush(paragraph);
    }

    private void flush(StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            getChildren().add(label(paragraph.toString()));
            paragraph.setLength(0);
        }
    }

    private static Label label(String markdown) {
        // Inline emphasis markers are dropped; the words stay.
        Label label = new Label(markdown.replace("**", "").replace("__", ""));
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }
}
