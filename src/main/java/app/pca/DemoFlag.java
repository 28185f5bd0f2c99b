package app.pca;

/**
 * Build constant telling whether this is the demo (evaluation) build of the module.
 * This is the full build: the demo paths stay off.
 */
public final class DemoFlag {

    /** Set per build; {@code false} in the full build. */
    private static final boolean DEMO_BUILD = false;

    private DemoFlag() {}

    /** Whether this is the demo build. */
    public static boolean isDemo() {
        return DEMO_BUILD;
    }

    /** Watermark written into exported files of the demo build. */
    public static String banner() {
        return "DEMO VERSION \u2014 NOT FOR COMMERCIAL USE";
    }
}
