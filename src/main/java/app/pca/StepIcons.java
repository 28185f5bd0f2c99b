/*
 * Builds small vector icons for named steps from a fixed table of path data, plus a separate check
 * mark. Each step id maps to an ordered list of paths, and stepIcon turns each path into an
 * SVGPath, drawn as an outline or as a solid shape, inside a fixed-size square pane. Style classes
 * on the pane and on each path let stylesheets address one step or one kind of stroke.
 */
package app.pca;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Inline SVG path data for step icons.
 */
public final class StepIcons {

    /**
     * The filled flag decides whether the path becomes a solid shape or a rounded outline when the
     * icon is built.
     */
    private record IconPath(boolean filled, String path) {
    }

    /**
     * A LinkedHashMap keeps the step ids in insertion order; within each list, later paths are
     * added later and so draw over earlier ones.
     */
    private static final Map<String, List<IconPath>> ICONS = new LinkedHashMap<>();

    static {
        ICONS.put("import", List.of(
                filledIcon("M3.5 3H14.5A1.5 1.5 0 0 1 16 4.5V7H2V4.5A1.5 1.5 0 0 1 3.5 3Z"),
                strokedIcon("M3.5 3H14.5A1.5 1.5 0 0 1 16 4.5V13.5A1.5 1.5 0 0 1 14.5 15H3.5A1.5 1.5 0 0 1 2 13.5V4.5A1.5 1.5 0 0 1 3.5 3Z"),
                strokedIcon("M2 11H16M6.7 7V15M11.3 7V15")));
        ICONS.put("quality", List.of(
                strokedIcon(circlePath(7.5, 7.5, 5.0)),
                strokedIcon("M11.1 11.1L15.8 15.8"),
                strokedIcon("M5 7.7L6.8 9.4L10 5.9")));
        ICONS.put("preprocess", List.of(
                strokedIcon("M2.5 4.5H15.5M2.5 9H15.5M2.5 13.5H15.5"),
                filledIcon(circlePath(6.0, 4.5, 2.0)),
                filledIcon(circlePath(11.5, 9.0, 2.0)),
                filledIcon(circlePath(8.0, 13.5, 2.0))));
        ICONS.put("explore", List.of(
                filledIcon(circlePath(4.3, 12.4, 1.6)),
                filledIcon(circlePath(7.6, 14.3, 1.6)),
                filledIcon(circlePath(7.0, 10.3, 1.6)),
                filledIcon(circlePath(11.0, 4.0, 1.6)),
                filledIcon(circlePath(14.3, 5.6, 1.6)),
                filledIcon(circlePath(11.6, 7.9, 1.6))));
        ICONS.put("statistics", List.of(
                strokedIcon("M2 15.5H16"),
                filledIcon("M3.5 9H6.3V15.5H3.5Z"),
                filledIcon("M7.6 4H10.4V15.5H7.6Z"),
                filledIcon("M11.7 7H14.5V15.5H11.7Z")));
        ICONS.put("classify", List.of(
                strokedIcon("M2.5 9H6L9.3 4.5H11.4M6 9L9.3 13.5H11.5"),
                strokedIcon(circlePath(13.6, 4.5, 2.2)),
                filledIcon("M11.5 11.4H15.7V15.6H11.5Z")));
        ICONS.put("regress", List.of(
                strokedIcon("M2.5 2.5V15.5H15.5"),
                strokedIcon("M5 13.2L15.5 4"),
                filledIcon(circlePath(6.2, 9.4, 1.3)),
                filledIcon(circlePath(11.6, 10.9, 1.3)),
                filledIcon(circlePath(11.4, 4.2, 1.3))));
        ICONS.put("report", List.of(
                strokedIcon("M4 2.5H10.5L14.5 6.5V15.5H4Z"),
                strokedIcon("M10.5 2.5V6.5H14.5"),
                strokedIcon("M6.5 6.5H8.5M6.5 9.5H12M6.5 12.5H12")));
    }

    private static IconPath strokedIcon(String path) {
        return new IconPath(false, path);
    }

    private static IconPath filledIcon(String path) {
        return new IconPath(true, path);
    }

    /**
     * One arc cannot draw a full circle because its start and end would be the same point, so two
     * half arcs run from the right edge to the left edge and back. Example: centre 7.5, 7.5 and
     * radius 5 give "M12.50 7.50 A5.00 5.00 0 1 1 2.50 7.50 A5.00 5.00 0 1 1 12.50 7.50Z".
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
     */
    private static String circlePath(double cx, double cy, double r) {
        return String.format(Locale.ROOT,
                "M%.2f %.2f A%.2f %.2f 0 1 1 %.2f %.2f A%.2f %.2f 0 1 1 %.2f %.2fZ",
                cx + r, cy, r, r, cx - r, cy, r, r, cx + r, cy);
    }

    public static Node stepIcon(String id) {
        // A null or unknown id returns null, so callers must handle a missing icon.
        List<IconPath> paths = id == null ? null : ICONS.get(id);
        if (paths == null) {
            return null;
        }
        Pane glyph = squarePane(18);
        // The per-step class lets a stylesheet style one step's icon apart from the rest.
        glyph.getStyleClass().addAll("step-icon", "step-icon-" + id);
        for (IconPath shape : paths) {
            String className = shape.filled() ? "step-icon-fill" : "step-icon-line";
            Node node = shape.filled()
                    ? filledPath(shape.path(), className)
                    : strokedPath(shape.path(), className);
            glyph.getChildren().add(node);
        }
        return glyph;
    }

    public static Node railCheckMark() {
        Pane glyph = squarePane(13);
        glyph.getStyleClass().add("rail-check-mark");
        SVGPath check = strokedPath("M4 6.7L5.8 8.5L9.2 4.8", "rail-check-mark-line");
        // Replaces the default stroke width that strokedPath sets, so it has to come after that
        // call.
        check.setStrokeWidth(1.7);
        glyph.getChildren().add(check);
        return glyph;
    }

    private static Pane squarePane(double size) {
        Pane pane = new Pane();
        // Equal minimum, preferred and maximum sizes stop layouts from stretching or shrinking the
        // glyph.
        pane.setMinSize(size, size);
        pane.setPrefSize(size, size);
        pane.setMaxSize(size, size);
        return pane;
    }

    private static SVGPath strokedPath(String content, String styleClass) {
        SVGPath path = new SVGPath();
        path.setContent(content);
        path.getStyleClass().add(styleClass);
        // A null fill keeps the path an outline, and round caps and joins soften its line ends and
        // corners.
        path.setFill(null);
        path.setStroke(Color.web("#64748B"));
        path.setStrokeWidth(1.6);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        return path;
    }

    private static SVGPath filledPath(String content, String styleClass) {
        SVGPath path = new SVGPath();
        path.setContent(content);
        path.getStyleClass().add(styleClass);
        path.setFill(Color.web("#64748B"));
        path.setStroke(null);
        return path;
    }
}
