package de.daltatec.chemlab.ui.plot;

import java.util.List;
import java.util.Locale;

import javafx.scene.paint.Color;

/**
 * Colour palettes for plots.
 *
 * <ul>
 *   <li><b>Categorical</b> — fixed, easily-distinguishable colours used to tell
 *       the classes of a scatter plot apart. A class's colour is picked by its
 *       index in the class list; the palette cycles if there are more classes
 *       than colours.</li>
 *   <li><b>Sequential</b> — colormaps (Viridis, Magma, Grayscale) used to map a
 *       continuous value onto colour.</li>
 * </ul>
 */
public final class ColorPalettes {

    /**
     * Ten colours that cycle: colorAt(12) uses 12 % 10 = 2, the third colour.
     */
    private static final Color[] CATEGORICAL_COLORS = {
            Color.web("#4F46E5"), Color.web("#E11D48"), Color.web("#059669"),
            Color.web("#D97706"), Color.web("#0891B2"), Color.web("#7C3AED"),
            Color.web("#DB2777"), Color.web("#65A30D"), Color.web("#2563EB"),
            Color.web("#DC2626")};

    // Viridis and magma colour stops (low -> high).
    private static final Color[] VIRIDIS_COLORS = {
            Color.web("#440154"), Color.web("#3B528B"), Color.web("#21908C"),
            Color.web("#5DC863"), Color.web("#FDE725")};

    private static final Color[] MAGMA_COLORS = {
            Color.web("#000004"), Color.web("#51127C"), Color.web("#B63679"),
            Color.web("#FB8861"), Color.web("#FCFDBF")};

    /** The categorical colour for an index; cycles past the palette length, grey for a negative index. */
    public static Color colorAt(int index) {
        // A negative index, such as the -1 indexOf returns for an unlisted class, gives this
        // neutral grey instead of an array error.
        if (index < 0) return Color.web("#64748B");
        return CATEGORICAL_COLORS[index % CATEGORICAL_COLORS.length];
    }

    /** The colour for a class, picked by its position in {@code series}. */
    public static Color colorFor(String seriesName, List<String> series) {
        // A null list or a name not in it both end up grey.
        return colorAt(series == null ? -1 : series.indexOf(seriesName));
    }

    /**
     * The colour for a class, honouring a per-class style override (see
     * {@link PlotStyle#findStyle}). Falls back to the categorical palette when no
     * override is set.
     */
    public static Color colorForWithStyle(String seriesName, List<String> series,
                                          PlotStyle style, int fallbackIndex) {
        if (style != null && seriesName != null) {
            PlotStyle.SeriesStyle ss = style.findStyle(seriesName);
            // An override wins only when it sets fillColor. A per-class style with a null fill
            // falls through to the palette.
            if (ss != null && ss.fillColor != null) return ss.fillColor;
        }
        int idx = (series == null || seriesName == null) ? -1 : series.indexOf(seriesName);
        // fallbackIndex is used only when the name is not in the list. A negative fallback also
        // gives grey.
        return colorAt(idx >= 0 ? idx : fallbackIndex);
    }

    /**
     * Maps {@code t} in [0,1] onto a sequential colormap.
     *
     * @param palette one of "Viridis", "Magma" or "Grayscale"
     * @param t       normalised value, clamped to [0,1]
     */
    public static Color sequentialColor(String palette, double t) {
        // Example: t = -0.2 becomes 0 and t = 1.3 becomes 1.
        double clamped = t < 0 ? 0 : (t > 1 ? 1 : t);
        // Both null and unrecognised palette names use Viridis.
        String p = palette == null ? "Viridis" : palette;
        return switch (p) {
            case "Magma" -> interpolateColormap(MAGMA_COLORS, clamped);
            // Grayscale runs light to dark: t = 0 gives gray 0.85 and t = 1 gives gray 0.15.
            case "Grayscale" -> Color.gray(0.15 + 0.7 * (1 - clamped));
            default -> interpolateColormap(VIRIDIS_COLORS, clamped);
        };
    }

    /** The sequential colormap names offered to the user. */
    public static String[] colormapNames() {
        // These names must match the cases in sequentialColor, or they fall back to Viridis. Each
        // call returns a new array, so callers cannot alter the list.
        return new String[] {"Viridis", "Magma", "Grayscale"};
    }

    private static Color interpolateColormap(Color[] stops, double t) {
        // Example with five stops: t = 0.6 gives scaled 2.4, which blends stops 2 and 3 at
        // fraction 0.4.
        double scaled = t * (stops.length - 1);
        int idx = (int) Math.floor(scaled);
        // At t = 1, scaled equals the last index. This return keeps idx + 1 from reading past the
        // array.
        if (idx >= stops.length - 1) return stops[stops.length - 1];
        double frac = scaled - idx;
        return stops[idx].interpolate(stops[idx + 1], frac);
    }

    /**
     * Formats a colour as a CSS {@code rgba(r,g,b,a)} string. Locale-independent
     * (no decimal comma).
     */
    public static String toRgbaString(Color c, double alpha) {
        // Locale.ROOT keeps the alpha as "0.500" rather than "0,500", which CSS would not parse.
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255),
                alpha);
    }

    /** Formats a colour as an uppercase {@code #RRGGBB} hex string. */
    public static String toHexString(Color c) {
        return String.format("#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
    }
}
