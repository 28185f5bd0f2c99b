package app.pca;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the verifier of the licence server's signed answers. The server and its signing
 * key cannot be had, so this stand-in trusts no answer: {@link #signedAt} always refuses.
 * It keeps the real interface, so {@link LicenseClient} and {@code SignedAnswer} run through it.
 */
public final class SignedResponseVerifier {

    private static final SignedResponseVerifier INSTANCE = new SignedResponseVerifier();

    private SignedResponseVerifier() {}

    public static SignedResponseVerifier getInstance() {
        return INSTANCE;
    }

    /**
     * Would check the answer's signature with the server's key and return the signed time.
     * Without that key no signature can be checked, so every answer is refused.
     *
     * @throws SecurityException always
     */
    public Instant signedAt(SignedAnswer answer) {
        throw new SecurityException("the server's signature cannot be checked in this build");
    }

    /** A raw signed HTTP answer: request method and path, body, signature and signed date. */
    public static final class SignedAnswer {
        public final String method;
        public final String path;
        private final byte[] body;
        public final String signature;
        public final String date;

        public SignedAnswer(String method, String path, byte[] body, String signature, String date) {
            this.method = method == null ? "" : method;
            this.path = path == null ? "" : path;
            this.body = body == null ? new byte[0] : body.clone();
            this.signature = signature == null ? "" : signature;
            this.date = date == null ? "" : date;
        }

        public byte[] getBody() {
            return body.clone();
        }

        /** Map form, as kept in the licence state (the body in Base64). */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("method", method);
            map.put("path", path);
            map.put("body", Base64.getEncoder().encodeToString(body));
            map.put("signature", signature);
            map.put("date", date);
            return map;
        }

        /** Reads the map form; {@code null} for no map, SecurityException for a damaged one. */
        public static SignedAnswer fromMap(Map<String, Object> map) {
            if (map == null) {
                return null;
            }
            try {
                return new SignedAnswer(str(map.get("method")), str(map.get("path")),
                        Base64.getDecoder().decode(str(map.get("body")).getBytes(StandardCharsets.US_ASCII)),
                        str(map.get("signature")), str(map.get("date")));
            } catch (IllegalArgumentException damaged) {
                throw new SecurityException("stored answer is damaged");
            }
        }

        private static String str(Object value) {
            return value == null ? "" : value.toString();
        }
    }
}
