package app.pca;

import de.daltatec.chemlab.data.ColumnInfo;
import de.daltatec.chemlab.data.ColumnStats;
import de.daltatec.chemlab.data.ColumnType;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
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

    /**
     * The quality badges of a profiled column: mostly or partly missing, constant, high variance,
     * or a single "OK" when none of these applies.
     */
    public static List<Node> badgesFor(ColumnInfo column) {
        List<Node> badges = new ArrayList<>();
        ColumnStats stats = column.stats;
        if (stats == null) {
            return badges;
        }
        // "Mostly missing" already says there are gaps, so the plain missing badge is left out.
        if (stats.mostlyMissing) {
            badges.add(createBadge("Mostly missing", "badge-critical"));
        } else if (stats.hasMissing) {
            badges.add(createBadge(stats.missingCount + " missing", "badge-warning"));
        }
        if (stats.constant) {
            badges.add(createBadge("Constant", "badge-warning"));
        }
        if (stats.highVariance) {
            badges.add(createBadge("High variance", "badge-info"));
        }
        if (badges.isEmpty()) {
            badges.add(createBadge("OK", "badge-good"));
        }
        return badges;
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
