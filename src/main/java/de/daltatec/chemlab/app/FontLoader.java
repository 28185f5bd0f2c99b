/*
 * Registers the bundled font files with JavaFX once per process so that stylesheets can use the
 * font families by name; any call after the first returns at once.
 */
package de.daltatec.chemlab.app;

import java.io.InputStream;

import javafx.scene.text.Font;

public final class FontLoader {

    private static final String[] fontPaths = {
            "/fonts/Montserrat-Light.ttf",
            "/fonts/Montserrat-Regular.ttf",
            "/fonts/Montserrat-Medium.ttf",
            "/fonts/Montserrat-SemiBold.ttf",
            "/fonts/Montserrat-Bold.ttf"
    };

    private static boolean fontsLoaded = false;

    private FontLoader() {}

    public static synchronized void loadFonts() {
        if (fontsLoaded) {
            return;
        }
        // The flag is set before loading, so a file that fails is not retried on later calls; the
        // synchronized method keeps two threads from both starting the load.
        fontsLoaded = true;

        for (String path : fontPaths) {
            try (InputStream stream = FontLoader.class.getResourceAsStream(path)) {
                if (stream != null) {
                    // The size 12 only applies to the returned Font, which is discarded; the
                    // registered family can be used at any size.
                    Font.loadFont(stream, 12);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
