package app.pca;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.LinkedHashSet;

/**
 * Reads and verifies a signed license file. The file holds two lines of
 * URL-safe Base64:
 * <pre>{@code
 * BASE64URL(JSON-BYTES)
 * BASE64URL(ED25519SIG)
 * }</pre>
 * If the signature or the content is invalid, an exception is thrown.
 */
public final class LicenseLoader {

    /**
     * One shared mapper. Jackson's ObjectMapper can be used from several threads for reading once
     * configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Loads and verifies the license file.
     *
     * @param path      path of the license file
     * @param publicKey public key for the verification
     * @return the verified grant
     * @throws Exception if the Base64, signature, or JSON block is invalid
     */
    public static License loadLicense(final Path path, final PublicKey publicKey)
            throws Exception {
        return parseLicense(Files.readString(path, StandardCharsets.UTF_8), publicKey);
    }

    /**
     * Decodes, verifies, and maps a license text (two URL-safe Base64 lines).
     *
     * @param licenseText content of the license file (payload line, then signature line)
     * @param publicKey   public key for the verification
     * @return the verified grant
     * @throws Exception if the Base64, signature, or JSON block is invalid
     */
    public static License parseLicense(final String licenseText, final PublicKey publicKey)
            throws Exception {
        // Stripping first keeps a trailing newline from producing a third line. \R splits on CRLF,
        // LF and other line breaks alike.
        final String[] lines = licenseText.strip().split("\\R");
        if (lines.length != 2) {
            throw new IllegalArgumentException("A license file has exactly two lines.");
        }
        // URL-safe alphabet: lines that use '+' or '/' fail with IllegalArgumentException.
        final Base64.Decoder base64 = Base64.getUrlDecoder();
        final byte[] block = base64.decode(lines[0].strip());
        final byte[] signature = base64.decode(lines[1].strip());

        final Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey);
        // The signature covers the decoded JSON bytes, not the Base64 text, so re-encoding the
        // same bytes still verifies.
        verifier.update(block);
        if (!verifier.verify(signature)) {
            throw new IllegalArgumentException("License signature is invalid.");
        }

        // Parsing starts only after verification succeeded, and it uses exactly the bytes that
        // were verified.
        final JsonNode payload = mapper.readTree(block);
        final java.util.LinkedHashSet<String> extra = new java.util.LinkedHashSet<>();
        if (payload.hasNonNull("extraFeatures")) {
            payload.get("extraFeatures").forEach(n -> extra.add(n.asText()));
        }
        // Prefer 'updatesUntil'; otherwise use the 'expiry' field.
        LocalDate updatesUntil = null;
        if (payload.hasNonNull("updatesUntil")) {
            // Dates must be ISO yyyy-MM-dd, otherwise DateTimeParseException is thrown.
            updatesUntil = LocalDate.parse(payload.get("updatesUntil").asText());
        } else if (payload.hasNonNull("expiry")) {
            updatesUntil = LocalDate.parse(payload.get("expiry").asText());
        }
        final String machineId = payload.hasNonNull("machineId") ? payload.get("machineId").asText() : null;
        // path() yields a missing node rather than null, so an absent "demo" becomes false.
        final boolean demo = payload.path("demo").asBoolean(false);
        final LocalDate issuedOn = payload.hasNonNull("issuedOn")
                ? LocalDate.parse(payload.get("issuedOn").asText()) : null;
        final LocalDate expiresOn = payload.hasNonNull("expiresOn")
                ? LocalDate.parse(payload.get("expiresOn").asText()) : null;
        // A missing licensee becomes "?" and a missing edition becomes BASIC. Edition.valueOf is
        // case-sensitive and throws IllegalArgumentException on any other name.
        return new License(
                payload.path("licensee").asText("?"),
                Edition.valueOf(payload.path("edition").asText("BASIC")),
                extra,
                updatesUntil,
                machineId,
                demo,
                issuedOn,
                expiresOn);
    }

    /**
     * Decodes a public key from its Base64 X.509 form.
     *
     * @param base64x509 Base64 of the X.509 subject public-key info
     * @return the loaded Ed25519 key
     * @throws Exception if the Base64 or key structure is invalid
     */
    public static PublicKey parsePublicKey(final String base64x509) throws Exception {
        // The key uses the standard Base64 alphabet, unlike the URL-safe license lines.
        final byte[] der = Base64.getDecoder().decode(base64x509);
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
    }
}
