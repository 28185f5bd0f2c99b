package de.daltatec.chemlab.app;

import java.time.LocalDate;

/**
 * Build-time constants: release date and licence state.
 */
public final class BuildStamp {

    /** Release date as a {@link LocalDate}, or {@code LocalDate.MIN} when unparsable. */
    public static final LocalDate RELEASE_DATE = parseReleaseDate("2026-11-23");

    static LocalDate parseReleaseDate(String raw) {
        String s = (raw == null) ? "" : raw.trim();
        // Null or blank input gives LocalDate.MIN without logging.
        if (s.isEmpty()) return LocalDate.MIN;
        try {
            // Expects ISO yyyy-MM-dd; anything else is logged and mapped to LocalDate.MIN.
            return LocalDate.parse(s);
        } catch (Exception e) {
            System.err.println("Build: invalid release.date '" + s
                    + "' in BuildStamp — update window disabled for this build.");
            return LocalDate.MIN;
        }
    }

    /** The vendor's Ed25519 public key (Base64 X.509) that licence files are verified with. */
    public static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAtgpAKtL9JVFUBnJ468VvOQXgXH/BQZDnK9jr4IvsWxE=";

    /** Licensed when stamped, marked, or when a public key is present. */
    public static final boolean LICENSED = isLicensed(
            true, false, PUBLIC_KEY);

    public static boolean isLicensed(boolean stamped, boolean marker, String publicKeyPem) {
        // With the constant arguments above, stamped is true, so LICENSED is always true.
        if (stamped || marker) return true;
        // Only the presence of a non-blank key string counts; its content is not examined here.
        return publicKeyPem != null && !publicKeyPem.isBlank();
    }
}
