package de.daltatec.chemlab.vocal;

import java.util.List;

/**
 * Holds the id of the VOCal area set (the evaluation areas the feature table was made from)
 * for this run, so that reports sent back to VOCal can name it.
 */
public final class AreaSetIds {

    /** Set once at start from the launch arguments; read when a report is built. */
    private static volatile String areaSetId;

    private AreaSetIds() {}

    /**
     * The area-set id from the launch arguments: VOCal passes it as the optional second
     * argument, after the path of the feature table. {@code null} when it is not given.
     */
    public static String idFromList(List<String> args) {
        return args == null || args.size() < 2 ? null : normalizeId(args.get(1));
    }

    public static void setAreaSetId(String id) {
        areaSetId = normalizeId(id);
    }

    /** The area-set id of this run, or {@code null} when VOCal passed none. */
    public static String getAreaSetId() {
        return areaSetId;
    }

    /** Trims an id; a blank or missing id becomes {@code null}. */
    public static String normalizeId(String id) {
        if (id == null) {
            return null;
        }
        String trimmed = id.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
