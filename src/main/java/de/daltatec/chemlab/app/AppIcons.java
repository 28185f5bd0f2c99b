/*
 * Loads each listed classpath image in array order and appends it to the stage's icon list, so the
 * stage receives between zero and three icons.
 */
package de.daltatec.chemlab.app;

import java.io.InputStream;

import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Adds the bundled branding icons to a stage; missing icons are skipped.
 */
public final class AppIcons {

    private static final String[] iconPaths = {
            "/branding/app-icon-16.png",
            "/branding/app-icon-32.png",
            "/branding/app-icon.png"
    };

    private AppIcons() {}

    public static void loadIcons(Stage stage) {
        for (String path : iconPaths) {
            // Try-with-resources closes each stream after the Image has read it, and an exception
            // on one path is swallowed so the remaining paths are still tried.
            try (InputStream stream = AppIcons.class.getResourceAsStream(path)) {
                if (stream != null) {
                    stage.getIcons().add(new Image(stream));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
