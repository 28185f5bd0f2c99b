package app.pca;

import de.daltatec.chemlab.data.ColumnType;

import javafx.scene.control.Label;

/**
 * Small rounded text badges: a column's type in the import tables, and its quality flags.
 */
public final class Badges {

    private Badges() {
    }

    /** A badge with the given text and style class. */
    public static Label createBadge(String text, String styleClass) {
        Label badge = new Label(text);
        badge.getStyleClass().addAll("badge", styleClass);
        // Badges sit in rows of headers and cells; they keep their text rather than shrink.
        badge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        return badge;
    }

    /** The badge style class for a column type. */
    public static String badgeClass(ColumnType type) {
        return switch (type) {
            case NUMERIC -> "badge-numeric";
            case CATEGORICAL -> "badge-categorical";
            case TEXT -> "badge-text";
        };
    }
}
