package de.daltatec.chemlab.app;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.robot.Robot;
import javafx.stage.Screen;
import javafx.stage.Stage;

/** Finds the screen under the mouse pointer and centers stages on it. */
public final class ScreenLocator {

    /** Centers an already-sized stage on the current screen. */
    public static void centerStage(Stage stage, double width, double height) {
        Rectangle2D bounds = currentScreen().getVisualBounds();
        // max(0, ...) pins a stage larger than the area to its top-left corner; the size comes
        // from the arguments, not from the stage.
        double x = bounds.getMinX() + Math.max(0, (bounds.getWidth() - width) / 2.0);
        double y = bounds.getMinY() + Math.max(0, (bounds.getHeight() - height) / 2.0);
        stage.setX(x);
        stage.setY(y);
    }

    /**
     * Screen where the mouse cursor currently is, falling back to the
     * primary screen.
     */
    public static Screen currentScreen() {
        try {
            // Robot fails off the FX thread or without a toolkit; Error is caught as well, so any
            // failure falls back to the primary screen.
            Point2D pointer = new Robot().getMousePosition();
            List<Screen> screens = Screen.getScreensForRectangle(pointer.getX(), pointer.getY(), 1, 1);
            // A pointer outside every screen gives an empty list and also falls back to the
            // primary screen.
            if (!screens.isEmpty()) {
                return screens.get(0);
            }
        } catch (Exception | Error ignored) {
            // No pointer access: primary screen
        }
        return Screen.getPrimary();
    }
}
