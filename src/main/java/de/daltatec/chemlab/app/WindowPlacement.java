package de.daltatec.chemlab.app;

import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Restores and tracks the main window's bounds and maximized state. A saved
 * rect that overlaps the screen by at least half is restored (clamped inside),
 * otherwise a same-size window is centered. Bounds are tracked through the
 * stage's x/y/width/height properties and saved on window hide when they differ
 * from the last placement set here.
 */
public final class WindowPlacement {

    /**
     * Key in the stage properties under which trackWindow stores its TrackedState.
     */
    private static final String TRACKER_KEY = WindowPlacement.class.getName() + ".tracker";

    private WindowPlacement() {}

    /** (bounds, maximized) to restore on {@code visualBounds}. */
    public record Placement(Rectangle2D bounds, boolean maximized) {}

    /**
     * Initial placement for a visual area: < 1600x900 maximizes; larger
     * screens center an 85% window (rounded to whole pixels).
     */
    public static Placement defaultPlacement(Rectangle2D visualBounds) {
        // Either dimension below the threshold maximizes over the full visual bounds.
        if (visualBounds.getWidth() < 1600 || visualBounds.getHeight() < 900) {
            return new Placement(visualBounds, true);
        }
        // For 1920x1080 at (0,0): 1632x918 at (144, 81).
        double width = Math.round(visualBounds.getWidth() * 0.85);
        double height = Math.round(visualBounds.getHeight() * 0.85);
        double x = visualBounds.getMinX() + Math.round((visualBounds.getWidth() - width) / 2.0);
        double y = visualBounds.getMinY() + Math.round((visualBounds.getHeight() - height) / 2.0);
        return new Placement(new Rectangle2D(x, y, width, height), false);
    }

    /**
     * Validated placement for {@code bounds} derived from a saved state:
     * if >= 50% of the saved rect overlaps the area, restore it (clamped
     * inside); otherwise center a same-size window. Sizes clamped to the
     * area. Null/degenerate saved state falls back to defaultPlacement.
     */
    public static Placement placementFor(Rectangle2D bounds, Rectangle2D saved, boolean savedMaximized) {
        // A missing or degenerate rect ignores the saved maximized flag; the screen size decides
        // instead.
        if (saved == null || !(saved.getWidth() > 0) || !(saved.getHeight() > 0)) {
            return defaultPlacement(bounds);
        }
        // Capping the size keeps the clamp bounds below ordered (max edge minus size is at least
        // the min edge).
        double width = Math.min(saved.getWidth(), bounds.getWidth());
        double height = Math.min(saved.getHeight(), bounds.getHeight());
        double x, y;
        // Overlap is measured on the uncapped saved rect. Screen 1920 wide, saved x=1500 w=800:
        // 420/800 = 0.525, so it is kept and x becomes 1920-800 = 1120.
        if (overlapRatio(saved, List.of(bounds)) >= 0.5) {
            x = Math.max(bounds.getMinX(), Math.min(saved.getMinX(), bounds.getMaxX() - width));
            y = Math.max(bounds.getMinY(), Math.min(saved.getMinY(), bounds.getMaxY() - height));
        } else {
            x = bounds.getMinX() + Math.round((bounds.getWidth() - width) / 2.0);
            y = bounds.getMinY() + Math.round((bounds.getHeight() - height) / 2.0);
        }
        return new Placement(new Rectangle2D(x, y, width, height), savedMaximized);
    }

    /** Fraction of {@code frame}'s area covered by its summed overlaps with {@code against} (clamped to [0,1]). */
    public static double overlapRatio(Rectangle2D frame, List<Rectangle2D> against) {
        double frameArea = frame.getWidth() * frame.getHeight();
        // A zero area returns 0 instead of dividing by zero.
        if (frameArea <= 0) return 0;
        double intersection = 0;
        for (Rectangle2D other : against) {
            double w = Math.min(frame.getMaxX(), other.getMaxX()) - Math.max(frame.getMinX(), other.getMinX());
            double h = Math.min(frame.getMaxY(), other.getMaxY()) - Math.max(frame.getMinY(), other.getMinY());
            if (w > 0 && h > 0) intersection += w * h;
        }
        // Rectangles in against that overlap each other are counted twice, hence the cap at 1.
        return Math.min(1.0, intersection / frameArea);
    }

    /** Restores the persisted window geometry: validated rect + maximized state. */
    public static void restoreWindow(Stage stage) {
        // Uses the screen under the pointer, so a rect saved on another monitor is usually
        // centered here instead.
        Rectangle2D visual = ScreenLocator.currentScreen().getVisualBounds();
        Placement placement = placementFor(visual, LayoutPrefs.getWindowRect(), LayoutPrefs.isWindowMaximized());
        applyPlacement(stage, placement, visual);
        // Listeners are attached after placement, so lastBounds starts as the restored bounds
        // rather than a captured value.
        trackWindow(stage, placement);
    }

    /**
     * Resets the stage to the default placement of the screen it is on. A
     * maximized stage on a screen whose default is maximized stays as it is;
     * only its minimum size is adjusted.
     */
    public static void resetToDefault(Stage stage) {
        // This never writes preferences; it only places the window and updates the tracker.
        Rectangle2D visual = screenBoundsOf(stage);
        Placement defaultPlacement = defaultPlacement(visual);
        if (stage.isMaximized() && defaultPlacement.maximized()) {
            // Small screen, already maximized: only raise the min size.
            applyMinSize(stage, visual);
        } else {
            // Un-maximize before applying the default bounds.
            if (stage.isMaximized()) stage.setMaximized(false);
            applyPlacement(stage, defaultPlacement, visual);
        }
        // Update the tracker so WINDOW_HIDING does not save this default
        // placement again.
        Object tracked = stage.getProperties().get(TRACKER_KEY);
        if (tracked instanceof TrackedState trackedState) {
            trackedState.resetPlacement = defaultPlacement;
            // Maximized bounds are never captured, so lastBounds keeps the normal-window rect.
            if (!defaultPlacement.maximized()) {
                trackedState.lastBounds = defaultPlacement.bounds();
            }
        }
    }

    /** Minimum 1024x600, at most the visual area. */
    private static void applyMinSize(Stage stage, Rectangle2D visual) {
        // Visual 1366x728 gives a minimum of 1024x600; 800x500 gives 800x500, so the minimum never
        // exceeds the screen.
        stage.setMinWidth(Math.min(1024, visual.getWidth()));
        stage.setMinHeight(Math.min(600, visual.getHeight()));
    }

    private static void applyPlacement(Stage stage, Placement placement, Rectangle2D visual) {
        // The minimum size is set first; maximizing comes last, after the bounds.
        applyMinSize(stage, visual);
        Rectangle2D bounds = placement.bounds();
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
        stage.setMaximized(placement.maximized());
    }

    /** Visual bounds of the screen the window is on, found by a point near the centre of its top edge. */
    private static Rectangle2D screenBoundsOf(Window window) {
        // Hidden windows, or a zero or NaN width, use the pointer's screen instead.
        if (!window.isShowing() || !(window.getWidth() > 0)) {
            return ScreenLocator.currentScreen().getVisualBounds();
        }
        double x = window.getX() + window.getWidth() / 2.0;
        // x=100, w=800 probes (500, y+40), near the title bar; windows shorter than 80px use half
        // their height.
        double y = window.getY() + Math.min(40, window.getHeight() / 2.0);
        List<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);
        return screens.isEmpty()
                ? ScreenLocator.currentScreen().getVisualBounds()
                : screens.get(0).getVisualBounds();
    }

    /**
     * Tracks manual bound changes (listeners) and persists on hide when
     * they differ from the placement last set by this class.
     */
    private static void trackWindow(Stage stage, Placement restored) {
        TrackedState tracked = new TrackedState(restored.bounds());
        stage.getProperties().put(TRACKER_KEY, tracked);

        Runnable captureBounds = () -> {
            // Maximized, iconified and hidden states are skipped so only the normal-window rect is
            // recorded. Each property change updates it separately.
            if (!stage.isMaximized() && !stage.isIconified() && stage.isShowing()) {
                tracked.lastBounds = new Rectangle2D(
                        stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
            }
        };
        stage.xProperty().addListener((obs, o, n) -> captureBounds.run());
        stage.yProperty().addListener((obs, o, n) -> captureBounds.run());
        stage.widthProperty().addListener((obs, o, n) -> captureBounds.run());
        stage.heightProperty().addListener((obs, o, n) -> captureBounds.run());

        stage.addEventHandler(WindowEvent.WINDOW_HIDING, e -> {
            // Skip saving while the geometry still matches the placement set
            // by resetToDefault (within 2px).
            if (!tracked.matchesReset(stage.isMaximized())) {
                // resetPlacement is null until resetToDefault runs, so before that every hide
                // persists.
                LayoutPrefs.saveWindow(tracked.lastBounds, stage.isMaximized());
            }
        });
    }

    private static final class TrackedState {
        Rectangle2D lastBounds;
        Placement resetPlacement;

        TrackedState(Rectangle2D initialBounds) {
            this.lastBounds = initialBounds;
        }

        boolean matchesReset(boolean maximized) {
            // Differing maximized states never match.
            if (resetPlacement == null || maximized != resetPlacement.maximized()) {
                return false;
            }
            if (maximized) {
                // Maximized in both: nothing to compare.
                return true;
            }
            Rectangle2D reset = resetPlacement.bounds();
            // A 2px tolerance each way: widths 1632 and 1634 still match.
            return Math.abs(lastBounds.getMinX() - reset.getMinX()) <= 2
                    && Math.abs(lastBounds.getMinY() - reset.getMinY()) <= 2
                    && Math.abs(lastBounds.getWidth() - reset.getWidth()) <= 2
                    && Math.abs(lastBounds.getHeight() - reset.getHeight()) <= 2;
        }
    }
}
