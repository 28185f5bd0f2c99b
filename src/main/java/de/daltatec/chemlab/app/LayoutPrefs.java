package de.daltatec.chemlab.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.geometry.Rectangle2D;

/**
 * Saved layout settings: window rect, maximized flag, density and sidebar mode.
 * With {@code -Dchemlab.layout.ephemeral=true} they are kept in memory only.
 */
public final class LayoutPrefs {

    /** Sidebar-page density: auto-compact below 900px screen height. */
    public enum Density { AUTO, COMPACT, COMFORTABLE }
    /** Navigation-rail mode: icons-only below 1300px screen width. */
    public enum Sidebar { AUTO, ICONS, FULL }

    private static final int LAYOUT_VERSION = 1;
    /**
     * The system property is read once, at class initialization; changing it later has no effect.
     */
    private static final LayoutBackend backend = Boolean.getBoolean("chemlab.layout.ephemeral")
            ? new MemoryBackend() : new PreferencesBackend();

    // On a layout version change, wipe the node but keep the known keys.
    static {
        // An absent version key reads as 1 (the current version), so a fresh node is not wiped. An
        // unparsable value reads as -1, which forces the wipe.
        if (backend.getInt("layout.version", 1) != LAYOUT_VERSION) {
            String d = backend.get("view.density", null);
            String s = backend.get("view.sidebar", null);
            String r = backend.get("window.rect", null);
            String m = backend.get("window.maximized", null);
            // Clears every key in this node, including unknown ones; only the four values read
            // above are written back.
            backend.clear();
            putIfPresent("view.density", d);
            putIfPresent("view.sidebar", s);
            putIfPresent("window.rect", r);
            putIfPresent("window.maximized", m);
        }
        // Always written, so the next start sees the current version.
        backend.put("layout.version", Integer.toString(LAYOUT_VERSION));
    }

    private LayoutPrefs() {}

    /** Sidebar-page CSS density. AUTO follows the current screen's real size. */
    public static Density getDensity() {
        return parseOrDefault(Density.class, backend.get("view.density", null), Density.AUTO);
    }

    public static void setDensity(Density d) {
        backend.put("view.density", (d == null ? Density.AUTO : d).name());
    }

    /** Navigation-rail width mode. AUTO collapses below 1300px screen width. */
    public static Sidebar getSidebar() {
        return parseOrDefault(Sidebar.class, backend.get("view.sidebar", null), Sidebar.AUTO);
    }

    public static void setSidebar(Sidebar s) {
        backend.put("view.sidebar", (s == null ? Sidebar.AUTO : s).name());
    }

    /** Whether {@code density} resolves to compact on {@code screen} (AUTO: < 900px). */
    public static boolean isCompactFor(Rectangle2D screen, Density density) {
        // A null density counts as AUTO. A null screen counts as small, so AUTO then resolves to
        // compact.
        return switch (density == null ? Density.AUTO : density) {
            case COMPACT -> true;
            case COMFORTABLE -> false;
            case AUTO -> screen == null || screen.getHeight() < 900;
        };
    }

    /** Whether {@code sidebar} resolves to icons-only on {@code screen} (AUTO: < 1300px). */
    public static boolean isIconsFor(Rectangle2D screen, Sidebar sidebar) {
        // A null sidebar counts as AUTO. A null screen resolves AUTO to icons-only.
        return switch (sidebar == null ? Sidebar.AUTO : sidebar) {
            case ICONS -> true;
            case FULL -> false;
            case AUTO -> screen == null || screen.getWidth() < 1300;
        };
    }

    /**
     * Sanitized saved window rect as (x, y, w, h), or null when nothing is saved
     * or the stored value is corrupt/non-positive/non-finite.
     */
    public static Rectangle2D getWindowRect() {
        String v = backend.get("window.rect", null);
        if (v == null) return null;
        try {
            // Fewer than four parts throws an index exception, which is caught below and yields
            // null; extra parts are ignored.
            String[] parts = v.split(",");
            double x = Double.parseDouble(parts[0]);
            double y = Double.parseDouble(parts[1]);
            double w = Double.parseDouble(parts[2]);
            double h = Double.parseDouble(parts[3]);
            // NaN and non-positive sizes fail the "> 0" tests.
            if (!(w > 0) || !(h > 0) || !Double.isFinite(x) || !Double.isFinite(y)) return null;
            return new Rectangle2D(x, y, w, h);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isWindowMaximized() {
        return Boolean.parseBoolean(backend.get("window.maximized", "false"));
    }

    /**
     * Persist the last known window geometry and maximized state. A non-null
     * bounds stores it as "x,y,w,h"; null keeps the previously saved rect
     * (only the maximized flag is updated). Locale-invariant.
     */
    public static void saveWindow(Rectangle2D bounds, boolean maximized) {
        // A zero or negative size leaves the stored rect unchanged but still updates the flag.
        // %.0f rounds to whole pixels (100.6 -> "101"), and Locale.ROOT keeps the digits readable
        // by Double.parseDouble.
        if (bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0)
            backend.put("window.rect", String.format(Locale.ROOT, "%.0f,%.0f,%.0f,%.0f",
                    bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight()));
        backend.put("window.maximized", Boolean.toString(maximized));
    }

    /** Clear all saved layout keys; defaults apply on next start. */
    public static void reset() {
        // Removes only keys of the "layout" child node; the theme key stored on the package node
        // survives.
        backend.clear();
        backend.put("layout.version", Integer.toString(LAYOUT_VERSION));
    }

    private static void putIfPresent(String key, String value) {
        if (value != null) backend.put(key, value);
    }

    /**
     * Enum.valueOf is case-sensitive, so a stored name that does not match a constant exactly
     * falls back.
     */
    private static <E extends Enum<E>> E parseOrDefault(Class<E> type, String stored, E fallback) {
        if (stored == null) return fallback;
        try {
            return Enum.valueOf(type, stored);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private interface LayoutBackend {
        String get(String key, String fallback);
        void put(String key, String value);
        void clear();

        /**
         * Any non-numeric value returns -1, not the fallback, so a corrupt version never equals a
         * real one.
         */
        default int getInt(String key, int fallback) {
            try {
                String v = get(key, null);
                return v == null ? fallback : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    private static final class PreferencesBackend implements LayoutBackend {
        /**
         * A child node of the package node, kept apart from the theme key in the same package.
         */
        private final Preferences prefs = Preferences.userNodeForPackage(LayoutPrefs.class).node("layout");

        /**
         * Backing-store runtime errors fall back instead of propagating.
         */
        @Override
        public String get(String key, String fallback) {
            try {
                return prefs.get(key, fallback);
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /**
         * Write failures are dropped silently; the value is simply not persisted.
         */
        @Override
        public void put(String key, String value) {
            try {
                prefs.put(key, value);
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * Catches Exception because Preferences.clear declares the checked BackingStoreException.
         */
        @Override
        public void clear() {
            try {
                prefs.clear();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Values live only for this JVM run and are lost on exit.
     */
    private static final class MemoryBackend implements LayoutBackend {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public synchronized String get(String key, String fallback) {
            return values.getOrDefault(key, fallback);
        }

        @Override
        public synchronized void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public synchronized void clear() {
            values.clear();
        }
    }
}
