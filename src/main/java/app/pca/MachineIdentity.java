package app.pca;

/**
 * This computer's Installation ID: shown to the user, bound in licence files and used for
 * online activation. It is the same ID that {@link LicenseClient} activates with.
 */
public final class MachineIdentity {

    private static String[] idAndSource;

    private MachineIdentity() {}

    /** The Installation ID (read once per run). */
    public static String id() {
        return read()[0];
    }

    /** Whether the ID could not be read and holds for this run only, so no licence can match it. */
    public static boolean isFallback() {
        return "fallback-session".equals(read()[1]);
    }

    private static synchronized String[] read() {
        if (idAndSource == null) {
            idAndSource = FingerprintReader.loadOrCreateId(
                    LicenseStore.configDirectory(Constants.PRODUCT_NAME, Constants.PUBLISHER),
                    Constants.PRODUCT_NAME);
        }
        return idAndSource;
    }
}
