package app.pca;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/** The application facade over the license activation.
 *  A signed, verified server answer is relied on for {@code offlineHours};
 *  after that the server is challenged. While the server is unreachable the
 *  last signed answer still counts for {@code gracePeriodDays}, and without
 *  limit for perpetual licenses. */
public final class LicenseClient {

    private static final Logger LOG = Logger.getLogger(LicenseClient.class.getName());

    /** Validation codes meaning this computer is not registered for the key
     *  yet; activation registers it in that case. */
    private static final Set<String> MACHINE_SCOPE_CODES = new HashSet<>(Arrays.asList(
            "NO_MACHINE", "NO_MACHINES", "FINGERPRINT_SCOPE_MISMATCH",
            "FINGERPRINT_SCOPE_EMPTY", "FINGERPRINT_SCOPE_REQUIRED"));

    private final String productName;
    private final String publisher;
    private final int gracePeriodDays;
    private final int offlineHours;
    private final Path stateDir;
    private final String machineId;
    /**
     * True when the id reader reported a per-process id; activate refuses to run in that case.
     */
    private final boolean usingFallbackId;
    private final LicenseStore store;
    private final LicenseApiClient client;
    private final SignedResponseVerifier keySource;
    private final Clock clock;

    /**
     * The last status handed out. Every successful check sets it, and release clears it.
     */
    private License2 currentLicense;
    /**
     * Extra attributes sent when registering this computer, kept in insertion order.
     * registerMachine reads each value's length, so no value may be null.
     */
    private final Map<String, String> extraFields = new LinkedHashMap<>();

    /** Creates a client with the default settings. */
    public LicenseClient() {
        // Nulls and negative numbers select the defaults in the full constructor.
        this(null, null, null, -1, -1, -1.0);
    }

    public LicenseClient(String baseUrl, String productName, String publisher,
                         int gracePeriodDays, int offlineHours, double timeout) {
        this(baseUrl, productName, publisher, gracePeriodDays, offlineHours, timeout, null);
    }

    public LicenseClient(String baseUrl, String productName, String publisher,
                         int gracePeriodDays, int offlineHours, double timeout,
                         SignedResponseVerifier keySource) {
        this(baseUrl, productName, publisher, gracePeriodDays, offlineHours,
                timeout, keySource, null);
    }

    /**
     * Null or negative arguments pick the defaults: 7 grace days, 20 offline hours and a timeout
     * of 8.0. Zero is kept as given; only negative values are replaced.
     */
    public LicenseClient(String baseUrl, String productName, String publisher,
                         int gracePeriodDays, int offlineHours, double timeout,
                         SignedResponseVerifier keySource, Clock clock) {
        this.clock = clock != null ? clock : Clock.systemUTC();
        this.productName = productName != null ? productName : "Mosaic for VOCal";
        this.publisher = publisher != null ? publisher : "publisher.example";
        this.gracePeriodDays = gracePeriodDays >= 0 ? gracePeriodDays : 7;
        this.offlineHours = offlineHours >= 0 ? offlineHours : 20;
        // The state directory depends on the resolved product name and publisher, so both must be
        // set before this line.
        this.stateDir = LicenseStore.configDirectory(this.productName, this.publisher);
        // ids[0] is the id and ids[1] its source. Every stored signed answer must name this id in
        // its fingerprint scope, so a changed id invalidates the stored answer.
        String[] ids = FingerprintReader.loadOrCreateId(this.stateDir, this.productName);
        this.machineId = ids[0];
        this.usingFallbackId = "fallback-session".equals(ids[1]);
        if (usingFallbackId) {
            LOG.warning("The machine id could not be read; this start uses a "
                    + "per-process id that matches no activation");
        }
        this.store = new LicenseStore(stateDir, machineId);
        this.keySource = keySource != null ? keySource
                : SignedResponseVerifier.getInstance();
        // The same verifier checks fresh server answers here and stored answers in checkLicense.
        this.client = new LicenseApiClient(
                baseUrl != null ? baseUrl : Constants.SERVER_URL,
                timeout >= 0 ? timeout : 8.0,
                this.keySource);
    }

    /** The id this computer activates with. */
    public String getMachineId() {
        return machineId;
    }

    /** The license status without forcing a server challenge (see
     *  {@link #checkLicense}). */
    public License2 getLicense() {
        return checkLicense(false);
    }

    /** The license status, deduced from the last signed and verified server
     *  answer, which is bound to this computer's machine id:
     *  <ul>
     *  <li>no activation stored -&gt;
     *      {@link LicenseException.NotActivatedException}</li>
     *  <li>no usable signed answer, or the clock more than a day behind it
     *      -&gt; the server is asked</li>
     *  <li>inside {@code offlineHours} of the signed answer and not
     *      {@code force} -&gt; the cached, signed status, no network
     *      request</li>
     *  <li>otherwise the server is challenged.</li>
     *  </ul>
     *  If that challenge cannot reach the server, a perpetual license stays
     *  valid, any other one for {@code gracePeriodDays} after the last signed
     *  answer. */
    public License2 checkLicense(boolean force) {
        LicenseStore.LicenseState state = store.load();
        // An empty key counts as not activated, the same as a missing file.
        if (state == null || state.key == null || state.key.isEmpty()) {
            throw new LicenseException.NotActivatedException("");
        }

        SignedAnswer signed;
        try {
            // The stored answer is verified again on every call against this computer's id and the
            // stored license id. A license file from another computer fails here.
            signed = SignedAnswer.verify(keySource, SignedResponseVerifier.SignedAnswer.fromMap(state.signed),
                    machineId, state.licenseId);
        } catch (SecurityException missingOrTampered) {
            // Without a verifiable signed answer only the server can decide.
            String code = state.signed == null ? "NO_SIGNED_ANSWER" : "SIGNED_ANSWER_INVALID";
            LOG.info("No signed license answer to rely on ("
                    + missingOrTampered.getMessage() + "), asking the server");
            try {
                return validateOnline(state);
            } catch (LicenseException.ServerUnreachableException unreachable) {
                // Only unreachability becomes OfflineConfirmationException with the reason code; a
                // rejection from the server propagates from validateOnline.
                throw new LicenseException.OfflineConfirmationException(code);
            }
        }
        Instant now = signed.expiry != null ? clock.instant() : Instant.now();
        // A clock up to a day behind still passes. For an answer signed at noon, 13:00 the day
        // before continues, while 11:00 the day before asks the server. After a pass the age is
        // negative, so it counts as inside offlineHours.
        if (now.isBefore(signed.signedAt.minus(Duration.ofDays(1)))) {
            // The clock is far behind the signature time; only the server
            // can decide.
            LOG.info("Clock is behind the last signed answer ("
                    + signed.signedAt + "), asking the server");
            try {
                return validateOnline(state);
            } catch (LicenseException.ServerUnreachableException unreachable) {
                throw new LicenseException.OfflineConfirmationException("CLOCK_BEHIND");
            }
        }

        // With 20 offline hours and an answer signed at 08:00, a check at 03:59 the next day uses
        // the cache and one at 04:00 challenges the server. force skips the cache even inside the
        // window.
        if (!force && Duration.between(signed.signedAt, now)
                .compareTo(Duration.ofHours(offlineHours)) < 0) {
            // The expiry is checked locally only on the cached path; on the server path the
            // server's code decides.
            if (signed.expiry != null && !signed.expiry.isAfter(now)) {
                // The signed expiry has passed.
                throw new LicenseException.ExpiredException("");
            }
            currentLicense = toLicense(signed, state, false);
            return currentLicense;
        }

        try {
            return validateOnline(state);
        } catch (LicenseException.ServerUnreachableException unreachable) {
            // A perpetual license stays valid while the server is unreachable.
            if (signed.expiry == null) {
                LOG.info("Perpetual license, still valid offline: "
                        + unreachable.getMessage());
                currentLicense = toLicense(signed, state, true);
                return currentLicense;
            }
            // The bound is inclusive: with 7 grace days, an answer signed at 10:00 still counts at
            // exactly 10:00 seven days later. ClockSkewException extends
            // ServerUnreachableException, so it lands in this branch too.
            if (Duration.between(signed.signedAt, now)
                    .compareTo(Duration.ofDays(gracePeriodDays)) <= 0) {
                LOG.info("License server unreachable, grace period applies: "
                        + unreachable.getMessage());
                currentLicense = toLicense(signed, state, true);
                return currentLicense;
            }
            // Past the grace period the cached answer is not used, but the stored state stays
            // untouched.
            throw new LicenseException.OfflineGraceExpiredException(
                    unreachable.getMessage());
        }
    }

    /** Challenges the server and stores a fresh, verified answer. Any code
     *  other than {@code VALID} becomes the matching exception. */
    private License2 validateOnline(LicenseStore.LicenseState state) {
        // Sends the stored key, the stored e-mail and this computer's id.
        Map<String, Object> response = client.validateKey(state.key, machineId, state.email);
        Map<String, Object> meta = asMap(response.get("meta"));
        String code = asString(meta.get("code"));
        if (Boolean.TRUE.equals(meta.get("valid")) && "VALID".equals(code)) {
            // readSignedAnswer below compares against state.licenseId as updated here from the
            // response data.
            applyAttributes(state, asMap(response.get("data")));
            // An unsigned or unverifiable answer is thrown as ServerUnreachableException.
            // checkLicense then treats it like a network failure and may grant the grace period.
            SignedAnswer signed = readSignedAnswer(response, state.licenseId);
            // Optional enrichments: a failing call keeps the stored value.
            List<String> entitlements = tryOrSkip("entitlements",
                    () -> client.listEntitlements(state.key, state.licenseId));
            // An empty list keeps the stored entitlements, while activate stores any non-null
            // list.
            if (entitlements != null && !entitlements.isEmpty()) {
                state.entitlements = entitlements;
            }
            // The seat id is looked up only while none is stored; release uses it.
            if (state.machineId == null || state.machineId.isEmpty()) {
                Map<String, Object> seat = tryOrSkip("machine lookup",
                        () -> client.lookupMachine(state.key, state.licenseId, machineId));
                if (seat != null) {
                    state.machineId = asString(seat.get("id"));
                }
            }
            // Nothing is written unless the answer verified. A failed check leaves the previous
            // signed answer in place.
            storeSignedAnswer(state, response, signed);
            store.save(state);
            currentLicense = toLicense(signed, state, false);
            return currentLicense;
        }
        String detail = asString(meta.get("detail"));
        // An empty detail repeats the code, giving a message like "EXPIRED: EXPIRED".
        if (detail.isEmpty()) {
            detail = code;
        }
        LOG.info("License check failed: " + code + " (" + detail + ")");
        // Here unknown codes become ServerUnreachableException, so checkLicense grants them the
        // offline grace.
        throw toException(code, code + ": " + detail, false);
    }

    /**
     * Activates the computer for the key in one step; an unregistered
     * computer is registered for the license first.
     *
     * @param email e-mail entered in the registration dialog (trimmed and
     *              lowercased here); obligatory.
     * @param key   the license key.
     */
    public License2 activate(String email, String key) {
        // The e-mail is trimmed and lowercased, and it is stored in this form.
        String mail = email == null ? "" : email.trim().toLowerCase();
        String activationKey = key == null ? "" : key.trim();
        if (activationKey.isEmpty()) {
            throw new LicenseException.UnknownKeyException("empty key");
        }
        // Only the presence of an @ is checked.
        if (!mail.contains("@")) {
            throw new LicenseException.EmailMismatchException(
                    "no e-mail address given");
        }
        if (usingFallbackId) {
            // No activation against the per-process fallback id: it would
            // match no registered machine again on the next start.
            throw new LicenseException.ActivationException(
                    "MACHINE_ID_UNAVAILABLE: the machine id could not be read; "
                            + "restart and try again",
                    "This computer's ID could not be read. Restart the computer "
                            + "and try again.");
        }

        // This first validation only finds out whether the key exists and whether this computer is
        // registered. A 404 status, NOT_FOUND or an answer without data means an unknown key.
        Map<String, Object> check = client.validateKey(activationKey, machineId, mail);
        Map<String, Object> meta = asMap(check.get("meta"));
        String code = asString(meta.get("code"));
        Map<String, Object> data = asMap(check.get("data"));
        if (LicenseApiClient.intOrDefault(check.get("status"), 0) == 404
                || "NOT_FOUND".equals(code) || data.isEmpty()) {
            throw new LicenseException.UnknownKeyException(
                    code.isEmpty() ? asString(check.get("status")) : code);
        }

        // From here on the key is known.
        LicenseStore.LicenseState state = new LicenseStore.LicenseState();
        state.key = activationKey;
        state.email = mail;
        applyAttributes(state, data);
        // A valid first answer skips registration. A machine-scope code registers this computer,
        // and any other code ends the activation.
        boolean activated = Boolean.TRUE.equals(meta.get("valid"));
        if (!activated) {
            if (MACHINE_SCOPE_CODES.contains(code)) {
                registerMachine(activationKey, state.licenseId);
            } else {
                // Any other code ends the activation.
                throw toException(code, code + ": " + asString(meta.get("detail")), true);
            }
        }
        // A second validation follows registration, because only a VALID answer naming this
        // computer in its fingerprint scope can be stored.
        Map<String, Object> verify = client.validateKey(activationKey, machineId, mail);
        Map<String, Object> verifyMeta = asMap(verify.get("meta"));
        if (Boolean.TRUE.equals(verifyMeta.get("valid"))
                && "VALID".equals(asString(verifyMeta.get("code")))) {
            Map<String, Object> verifyData = asMap(verify.get("data"));
            // Falls back to the first answer's data when the second has none.
            applyAttributes(state, verifyData.isEmpty() ? data : verifyData);
            SignedAnswer signed = readSignedAnswer(verify, state.licenseId);
            // These effectively final copies are what the lambdas below capture.
            String licenseId = state.licenseId;
            String licenseKey = activationKey;
            List<String> entitlements = tryOrSkip("entitlements",
                    () -> client.listEntitlements(licenseKey, licenseId));
            if (entitlements != null) {
                state.entitlements = entitlements;
            }
            Map<String, Object> seat = tryOrSkip("machine lookup",
                    () -> client.lookupMachine(licenseKey, licenseId, machineId));
            if (seat != null) {
                state.machineId = asString(seat.get("id"));
            }
            if (state.lastHeartbeat == null || state.lastHeartbeat.isEmpty()) {
                state.lastHeartbeat = Instant.now().toString();
            }
            storeSignedAnswer(state, verify, signed);
            store.save(state);
            currentLicense = toLicense(signed, state, false);
            LOG.info("License activated: tier " + signed.tier);
            return currentLicense;
        }
        String failCode = asString(verifyMeta.get("code"));
        throw toException(failCode, failCode + ": " + asString(verifyMeta.get("detail")), true);
    }

    /** The verified signed answer of a validation. A missing or
     *  unverifiable signature is reported as an untrustworthy server. */
    private SignedAnswer readSignedAnswer(Map<String, Object> response,
                                          String expectedLicenseId) {
        // Only an already parsed SignedResponseVerifier.SignedAnswer under this key is accepted;
        // any other type counts as missing.
        Object signedAnswer = response.get("mosaic_signed_answer");
        try {
            return SignedAnswer.verify(keySource,
                    signedAnswer instanceof SignedResponseVerifier.SignedAnswer
                            ? (SignedResponseVerifier.SignedAnswer) signedAnswer : null,
                    machineId, expectedLicenseId);
        } catch (SecurityException untrustworthy) {
            throw new LicenseException.ServerUnreachableException(
                    "no trustworthy answer: " + untrustworthy.getMessage());
        }
    }

    /** Calls an optional enrichment and skips it when the server is
     *  unreachable. */
    private static <T> T tryOrSkip(String what, java.util.function.Supplier<T> call) {
        try {
            return call.get();
        } catch (LicenseException.ServerUnreachableException unreachable) {
            LOG.info("License " + what + " skipped: " + unreachable.getMessage());
            return null;
        }
    }

    /** Runs a seat-bound request; on a clock skew the server's time is
     *  learned through one validation and the request is repeated once,
     *  unless a clock offset is already known. */
    private <T> T retryAfterClockSync(LicenseStore.LicenseState state,
                                      java.util.function.Supplier<T> request) {
        try {
            return request.get();
        } catch (LicenseException.ClockSkewException skew) {
            if (client.hasClockOffset()) {
                throw skew;
            }
            LOG.info("Signed Date far from this computer's clock, learning the "
                    + "server's time: " + skew.getMessage());
            client.validateKey(state.key, machineId, state.email);
            return request.get();
        }
    }

    /** Remembers the signed answer of a successful, verified check together
     *  with its signed time for the next start. */
    private static void storeSignedAnswer(LicenseStore.LicenseState state,
                                          Map<String, Object> response,
                                          SignedAnswer signed) {
        // readSignedAnswer has already required this entry to be a
        // SignedResponseVerifier.SignedAnswer, so the cast holds. lastValidated records the
        // server's signed time, not the local clock.
        state.signed = ((SignedResponseVerifier.SignedAnswer) response.get("mosaic_signed_answer")).toMap();
        state.lastValidated = signed.signedAt.toString();
    }

    /** Registers the computer for the license. An answer naming this
     *  computer means success; a "taken" conflict means the registration
     *  already existed; a seat limit or any other error ends the
     *  activation. */
    private void registerMachine(String activationKey, String licenseId) {
        Map<String, String> info = FingerprintReader.systemInfo();
        String os = info.get("os");
        // This can be null when neither the lookup nor the environment yields a name.
        String hostname = hostName();
        Map<String, String> attrs = new LinkedHashMap<>();
        // os goes in first, so an extra field named os replaces it.
        attrs.put("os", os);
        // Application fields, each value capped to 200 characters.
        for (Map.Entry<String, String> entry : extraFields.entrySet()) {
            String value = entry.getValue();
            attrs.put(entry.getKey(), value.length() > 200 ? value.substring(0, 200) : value);
        }
        Map<String, Object> registration = client.activateMachine(activationKey, licenseId,
                machineId, hostname, info.get("platform"), attrs);
        Map<String, Object> data = asMap(registration.get("data"));
        // Success needs all four conditions: a 2xx status (a missing status counts as 500), no
        // errors, a machines resource, and this computer's id as its fingerprint.
        if (LicenseApiClient.intOrDefault(registration.get("status"), 500) < 300
                && !registration.containsKey("errors")
                && "machines".equals(data.get("type"))
                && machineId.equals(asMap(data.get("attributes"))
                        .get("fingerprint"))) {
            return;
        }
        // Codes are matched by substring after uppercasing. LIMIT is tested first, so an answer
        // holding both a limit code and a taken code ends as SeatsInUseException.
        String codes = String.join(" ", LicenseApiClient.errorCodes(registration)).toUpperCase();
        if (codes.contains("LIMIT")) {
            throw new LicenseException.SeatsInUseException(codes);
        }
        if (!(codes.contains("TAKEN") || codes.contains("CONFLICT"))) {
            throw new LicenseException.ActivationException(
                    codes.isEmpty() ? "HTTP " + registration.get("status") : codes);
        }
        // A TAKEN or CONFLICT answer returns normally, and the second validation in activate
        // decides.
        LOG.info("Computer was already registered (" + codes + ")");
    }

    /** Ends the activation: releases this computer's seat on the server and
     *  deletes the local license only once the server confirmed. Without a
     *  local license file there is nothing to release; failures end in an
     *  exception and keep the file. */
    public void release() {
        // The file is tested directly so that a missing file, which has nothing to release, is not
        // confused with an unreadable one, which is an error.
        if (!Files.exists(stateDir.resolve("license.json"))) {
            currentLicense = null;
            return;
        }
        LicenseStore.LicenseState state = store.load();
        if (state == null || state.key == null || state.key.isEmpty()) {
            throw new LicenseException("STATE_UNREADABLE",
                    "The local license state could not be read, so the seat "
                            + "cannot be released.");
        }
        String seatId = state.machineId == null ? "" : state.machineId;
        if (seatId.isEmpty()) {
            // Without a stored seat id the seat is looked up by this
            // computer's fingerprint.
            Map<String, Object> found = retryAfterClockSync(state,
                    () -> client.findMachine(state.key, state.licenseId,
                            machineId, true));
            // When no seat matches, no delete request is sent and only the local file is removed.
            seatId = found == null ? "" : asString(found.get("id"));
        }
        if (!seatId.isEmpty()) {
            final String id = seatId;
            Map<String, Object> deleted = retryAfterClockSync(state,
                    () -> client.deactivateMachine(state.key, id));
            int deleteStatus = LicenseApiClient.intOrDefault(deleted.get("status"), 500);
            // && binds tighter than ||. The seat counts as removed on a 2xx status without errors,
            // or on a 404 carrying NOT_FOUND because the seat was already gone.
            boolean removed = deleteStatus < 300 && !deleted.containsKey("errors")
                    || deleteStatus == 404
                    && LicenseApiClient.errorCodes(deleted).contains("NOT_FOUND");
            if (!removed) {
                String codes = String.join(" ",
                        LicenseApiClient.errorCodes(deleted)).trim();
                throw new LicenseException("HTTP " + deleteStatus
                        + (codes.isEmpty() ? "" : ": " + codes),
                        "The license server refused to release this computer.");
            }
        }
        // Reached only once the server released the seat or no seat was found.
        store.delete();
        currentLicense = null;
    }

    /**
     * Copies server attributes into the state. An empty id or tier keeps the old value, while
     * expiry, maxMachines and updatesUntil are always overwritten, becoming null or empty when
     * absent. A non-numeric maxMachines becomes null.
     */
    private static void applyAttributes(LicenseStore.LicenseState state,
                                        Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        Map<String, Object> attributes = asMap(data.get("attributes"));
        Map<String, Object> metadata = asMap(attributes.get("metadata"));
        String licenseId = asString(data.get("id"));
        if (!licenseId.isEmpty()) {
            state.licenseId = licenseId;
        }
        String tier = asString(metadata.get("tier"));
        if (!tier.isEmpty()) {
            state.tier = tier;
        }
        Object expiry = attributes.get("expiry");
        state.expiry = expiry == null ? null : expiry.toString();
        Object maxMachines = attributes.get("maxMachines");
        state.maxMachines = maxMachines instanceof Number
                ? ((Number) maxMachines).longValue() : null;
        state.updatesUntil = asString(metadata.get("updatesUntil")).trim();
    }

    /**
     * Everything except the user comes from the signed answer, not the state. An empty signed user
     * falls back to the stored e-mail.
     */
    private static License2 toLicense(SignedAnswer signed,
                                      LicenseStore.LicenseState state, boolean offline) {
        return new License2(signed.tier, new LinkedHashSet<>(signed.entitlements),
                signed.user.isEmpty() ? state.email : signed.user, signed.expiry,
                signed.maxMachines, offline, signed.updatesUntil);
    }

    /** The server code as the dedicated exception, so callers can react
     *  specifically; unknown codes mean a failed activation while activating
     *  and unavailability while verifying. */
    private static LicenseException toException(String code, String message,
                                                boolean activating) {
        switch (code) {
            case "NOT_FOUND":
                return new LicenseException.UnknownKeyException(message);
            case "EXPIRED":
                return new LicenseException.ExpiredException(message);
            case "SUSPENDED":
            case "BANNED":
                return new LicenseException.SuspendedException(message);
            case "TOO_MANY_MACHINES":
            case "TOO_MANY_CORES":
            case "TOO_MANY_PROCESSES":
                return new LicenseException.SeatsInUseException(message);
            case "USER_SCOPE_MISMATCH":
                return new LicenseException.EmailMismatchException(message);
            case "PRODUCT_SCOPE_MISMATCH":
            case "PRODUCT_SCOPE_REQUIRED":
            case "PRODUCT_SCOPE_EMPTY":
                // Not a key for this product.
                return new LicenseException.UnknownKeyException(message);
            case "NO_MACHINE":
            case "NO_MACHINES":
            case "FINGERPRINT_SCOPE_MISMATCH":
            case "FINGERPRINT_SCOPE_EMPTY":
            case "FINGERPRINT_SCOPE_REQUIRED":
                return new LicenseException.MachineNotActivatedException(message);
            case "ENTITLEMENTS_MISSING":
            case "ENTITLEMENTS_SCOPE_EMPTY":
                // The server message is dropped and CORE is named, the entitlement every verified
                // answer must carry.
                return new LicenseException.EntitlementMissingException(
                        "CORE");
            default:
                return activating
                        ? new LicenseException.ActivationException(message)
                        : new LicenseException.ServerUnreachableException(message);
        }
    }

    /**
     * Anything that is not a map becomes a new, mutable empty map, so lookups need no null check.
     * The cast is unchecked.
     */
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new LinkedHashMap<>();
    }

    private static String asString(Object value) {
        return value == null ? "" : value.toString();
    }

    /** This computer's name, capped to 100 characters. */
    private static String hostName() {
        try {
            String name = InetAddress.getLocalHost().getHostName();
            if (name != null && !name.isEmpty()) {
                return name.length() > 100 ? name.substring(0, 100) : name;
            }
        } catch (Exception ignored) {
            // Falls back to the environment.
        }
        // COMPUTERNAME is tried first, then HOSTNAME. These values are not capped and may be null.
        String env = System.getenv("COMPUTERNAME");
        if (env == null || env.isEmpty()) {
            env = System.getenv("HOSTNAME");
        }
        return env;
    }
}
