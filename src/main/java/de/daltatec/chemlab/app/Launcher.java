package de.daltatec.chemlab.app;

/**
 * Plain entry point (not an Application subclass) that hands over to
 * {@link MosaicPlsdaApp}.
 */
public final class Launcher {

    /**
     * Holds only the static entry point and is never instantiated.
     */
    private Launcher() {}

    /**
     * The main class is not an Application subclass, so the JavaFX launcher check is skipped when
     * started from a plain classpath jar.
     */
    public static void main(String[] args) {
        MosaicPlsdaApp.main(args);
    }
}
