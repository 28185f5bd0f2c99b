package app.pca;

/**
 * Fixed facts of the online licensing: the licence server and this product's id there.
 */
public final class Constants {

    /** Base address of the licence server's API (reached only through {@code LicenseApiClient}). */
    public static final String SERVER_URL = "https://licensing.publisher.example/v1";

    /** This product's id on the licence server; a signed answer must name it in its scope. */
    public static final String PRODUCT_ID = "mosaic-for-vocal";

    /** Product name and publisher under which the licence state is kept on this computer. */
    public static final String PRODUCT_NAME = "Mosaic for VOCal";
    public static final String PUBLISHER = "publisher.example";

    private Constants() {}
}
