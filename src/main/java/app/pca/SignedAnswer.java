/*
 * Turns a signed server answer into license facts this client may rely on. The static verify
 * method is the only way to build one: it checks in turn the request kind, the body's VALID
 * result, the fingerprint and product scope, the CORE entitlement and the license id, then reads
 * user, tier, expiry, seat cap and update cutoff. Every failed check throws a SecurityException,
 * which LicenseClient answers by asking the server instead. asMap turns a missing or non-object
 * field into an empty map, so a malformed body fails one of the checks rather than a cast.
 */
package app.pca;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The checked content of a signed license answer: what the server states
 * about this computer's license, obtainable only from a verified signed
 * answer that is bound to this computer and the expected license.
 */
final class SignedAnswer {
    /**
     * LicenseClient measures both the offlineHours window and the grace period from this time.
     */
    final Instant signedAt;
    final String licenseId;
    final String user;
    final String tier;
    final Instant expiry;            // null = perpetual
    final Long maxMachines;
    final String updatesUntil;
    final List<String> entitlements;

    private SignedAnswer(Instant signedAt, String licenseId, String user, String tier,
                         Instant expiry, Long maxMachines, String updatesUntil,
                         List<String> entitlements) {
        this.signedAt = signedAt;
        this.licenseId = licenseId;
        this.user = user;
        this.tier = tier;
        this.expiry = expiry;
        this.maxMachines = maxMachines;
        this.updatesUntil = updatesUntil;
        // The list is wrapped read-only; toLicense copies it into a set for License2.
        this.entitlements = Collections.unmodifiableList(entitlements);
    }

    /**
     * Verifies the answer: it must be the signed answer of a key validation,
     * its body must report VALID, name this computer in the fingerprint
     * scope and this product in the product scope, include CORE among the
     * entitlements and carry the expected license id. Any failure is a
     * SecurityException.
     */
    static SignedAnswer verify(SignedResponseVerifier keys,
                               SignedResponseVerifier.SignedAnswer signedAnswer,
                               String machineId, String expectedLicenseId) {
        if (signedAnswer == null) {
            throw new SecurityException("no signed answer");
        }
        // Only the answer of a key validation counts.
        if (!"POST".equalsIgnoreCase(signedAnswer.method)
                || !signedAnswer.path.endsWith("/licenses/actions/validate-key")) {
            throw new SecurityException("not a validate-key answer: "
                    + signedAnswer.method + " " + signedAnswer.path);
        }
        Instant signedAt = keys.signedAt(signedAnswer);
        Map<String, Object> body;
        try {
            // Any parse failure is rethrown as a SecurityException, so callers only ever have to
            // handle that one type.
            body = Json.parseObject(new String(signedAnswer.getBody(), StandardCharsets.UTF_8));
        } catch (RuntimeException unusable) {
            throw new SecurityException("body is no JSON object");
        }
        Map<String, Object> meta = asMap(body.get("meta"));
        if (!Boolean.TRUE.equals(meta.get("valid")) || !"VALID".equals(meta.get("code"))) {
            throw new SecurityException("not VALID: " + meta.get("code"));
        }
        Map<String, Object> scope = asMap(meta.get("scope"));
        // A scope without a fingerprint reads as null and never equals this computer's id, so the
        // answer is rejected.
        if (machineId == null || !machineId.equals(scope.get("fingerprint"))) {
            throw new SecurityException("fingerprint scope is another computer's");
        }
        if (!Constants.PRODUCT_ID.equals(scope.get("product"))) {
            throw new SecurityException("product scope " + scope.get("product"));
        }
        // Non-string entries are dropped without error; for example ["CORE", 5, "PRO"] yields CORE
        // and PRO.
        List<String> entitlements = new ArrayList<>();
        Object scopeEntitlements = scope.get("entitlements");
        if (scopeEntitlements instanceof List) {
            for (Object entry : (List<Object>) scopeEntitlements) {
                if (entry instanceof String) {
                    entitlements.add((String) entry);
                }
            }
        }
        if (!entitlements.contains("CORE")) {
            throw new SecurityException("CORE not in the entitlements scope");
        }
        Map<String, Object> data = asMap(body.get("data"));
        Object licenseId = data.get("id");
        // A null expected id always fails, so a stored state without a license id can never be
        // verified offline.
        if (!(licenseId instanceof String) || ((String) licenseId).isEmpty()
                || expectedLicenseId == null
                || !expectedLicenseId.equals(licenseId)) {
            throw new SecurityException("licence id "
                    + licenseId + " is not " + expectedLicenseId);
        }
        Map<String, Object> attributes = asMap(data.get("attributes"));
        Map<String, Object> metadata = asMap(attributes.get("metadata"));
        Object expiry = attributes.get("expiry");
        Instant expiryTime = null;
        // A missing expiry means perpetual, which LicenseClient keeps valid offline without limit.
        // An unparseable one rejects the whole answer rather than being read as perpetual:
        // "2030-01-01T00:00:00Z" parses, while "2030-01-01" has no offset and throws.
        if (expiry != null) {
            try {
                expiryTime = OffsetDateTime.parse(expiry.toString()).toInstant();
            } catch (RuntimeException unparseable) {
                throw new SecurityException("expiry " + expiry);
            }
        }
        Object maxMachines = attributes.get("maxMachines");
        Object user = scope.get("user");
        Object tier = metadata.get("tier");      // arbitrary string, unvalidated
        Object updatesUntil = metadata.get("updatesUntil");
        // Absent or mistyped optional fields fall back: a non-string user becomes empty, a
        // non-numeric seat cap becomes null, and the update cutoff is trimmed.
        return new SignedAnswer(
                signedAt,
                (String) licenseId,
                user instanceof String ? (String) user : "",
                tier == null ? "" : tier.toString(),
                expiryTime,                        // null = perpetual
                maxMachines instanceof Number ? ((Number) maxMachines).longValue() : null,
                updatesUntil == null ? "" : updatesUntil.toString().trim(),
                entitlements);
    }

    private static Map<String, Object> asMap(Object value) {
        // The empty map is read-only, which is enough because these maps are only read.
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }
}
