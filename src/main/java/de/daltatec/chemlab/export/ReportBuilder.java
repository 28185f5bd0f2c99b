/*
 * Accumulates report text lines and the files written alongside them, dropping null entries;
 * toText joins the lines in insertion order with newline separators and yields an empty string
 * when none were added.
 */
package de.daltatec.chemlab.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Collects report lines and the files written alongside them. */
public final class ReportBuilder {

    public final List<String> lines = new ArrayList<>();
    public final List<File> files = new ArrayList<>();

    public void addLine(final String line) {
        if (line != null) {
            lines.add(line);
        }
    }

    public void addFile(final File file) {
        if (file != null) {
            files.add(file);
        }
    }

    public String toText() {
        return String.join("\n", lines);
    }
}
