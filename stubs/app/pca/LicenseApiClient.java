package app.pca;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the licence server's REST client. The server cannot be had, so this stand-in
 * makes no network call: every request is answered as a server that knows no licence key
 * would answer it (status 404, code {@code NOT_FOUND}). Activation through it therefore ends
 * in {@link LicenseException.UnknownKeyException}, and nothing is ever activated.
 */
public final class LicenseApiClient {

    private final String baseUrl;

    /** The arguments of the real client; the stand-in keeps only the address for its messages. */
    public LicenseApiClient(String baseUrl, double timeoutSeconds, SignedResponseVerifier verifier) {
        this.baseUrl = baseUrl;
    }

    /** Validates a key for a fingerprint: the key is unknown. */
    public Map<String, Object> validateKey(String key, String fingerprint, String email) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("valid", false);
        meta.put("code", "NOT_FOUND");
        meta.put("detail", "license key is unknown to " + baseUrl);
        Map<String, Object> answer = notFound();
        answer.put("meta", meta);
        return answer;
    }

    /** Entitlements of a licence: none, since no licence is known. */
    public List<String> listEntitlements(String key, String licenseId) {
        return new ArrayList<>();
    }

    /** The seat registered for a fingerprint: none. */
    public Map<String, Object> lookupMachine(String key, String licenseId, String fingerprint) {
        return null;
    }

    /** The seat registered for a fingerprint: none. */
    public Map<String, Object> findMachine(String key, String licenseId, String fingerprint, boolean retry) {
        return null;
    }

    /** Registers a computer for a licence: the licence is unknown. */
    public Map<String, Object> activateMachine(String key, String licenseId, String fingerprint,
                                               String hostname, String platform, Map<String, String> attrs) {
        return notFound();
    }

    /** Removes a seat: the seat is unknown. */
    public Map<String, Object> deactivateMachine(String key, String seatId) {
        return notFound();
    }

    /** No server time was ever learned. */
    public boolean hasClockOffset() {
        return false;
    }

    /** A number in an answer as int; anything else gives the default. */
    public static int intOrDefault(Object value, int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException notNumeric) {
            return fallback;
        }
    }

    /** The {@code code} of each entry in an answer's {@code errors} list. */
    public static List<String> errorCodes(Map<String, Object> answer) {
        List<String> codes = new ArrayList<>();
        if (answer != null && answer.get("errors") instanceof List<?> errors) {
            for (Object error : errors) {
                if (error instanceof Map<?, ?> entry && entry.get("code") != null) {
                    codes.add(entry.get("code").toString());
                }
            }
        }
        return codes;
    }

    private static Map<String, Object> notFound() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 404);
        answer.put("errors", List.of(Map.of("code", "NOT_FOUND")));
        return answer;
    }
}
