package de.daltatec.chemlab.vocal;

/**
 * Plain launcher class that delegates to {@link VocalPlsdaApp#main}.
 */
public final class VocalPlsdaLauncher {

    private VocalPlsdaLauncher() {
    }

    /**
     * Only forwards the arguments unchanged; VocalPlsdaApp.main starts the JavaFX application.
     */
    public static void main(String[] args) {
        VocalPlsdaApp.main(args);
    }
}
