/*
 * Keeps one signed licence state in a fixed JSON file and refuses to load it when the signature no
 * longer matches. `save` turns a `LicenseState` into a map, signs the sorted JSON text of that map
 * with HMAC-SHA256 and writes `{state, sig}` through a temporary file. `load` reverses this: it
 * parses the file, recomputes the signature over the stored state map and only then builds a
 * `LicenseState`. `configDirectory` chooses a per-user location by operating system, independent
 * of any instance.
 */
package app.pca;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Persistent, tamper-evident storage of the activation state in
 * {@code license.json} inside the given directory, usually the user config
 * directory ({@link #configDirectory}).
 *
 * <p>Integrity: the stored state is signed with an HMAC-SHA256 over its
 * canonical JSON form, keyed with a value derived from the secret passed to
 * the constructor. A state whose signature does not match is not loaded.</p>
 */
public final class LicenseStore {

    /** Licence state as stored locally. */
    public static final class LicenseState {
        /**
         * String fields default to empty rather than null, so callers can read them without null
         * checks.
         */
        public String key = "";
        public String email = "";
        public String licenseId = "";
        public String machineId = "";
        public String tier = "";
        public List<String> entitlements = new ArrayList<>();
        /**
         * Null here and in `maxMachines` means the value is absent; `toMap` still writes the key
         * with a null value.
         */
        public String expiry = null;
        public Long maxMachines = null;
        public String lastValidated = "";
        public String lastHeartbeat = "";
        public String updatesUntil = "";
        /**
         * Nested map kept as a whole; `toMap` writes it only when it is non-null.
         */
        public Map<String, Object> signed = null;

        /** Map form of the state, as stored and signed. */
        Map<String, Object> toMap() {
            // Insertion order only affects how the file reads; signing uses the key-sorted form,
            // so order has no effect on the signature.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key);
            m.put("email", email);
            m.put("license_id", licenseId);
            m.put("machine_id", machineId);
            m.put("tier", tier);
            // Entitlements and the signed map are copied, so the returned map does not share lists
            // with this state.
            m.put("entitlements", new ArrayList<>(entitlements));
            m.put("expiry", expiry);
            m.put("max_machines", maxMachines);
            m.put("last_validated", lastValidated);
            m.put("last_heartbeat", lastHeartbeat);
            m.put("updates_until", updatesUntil);
            if (signed != null) m.put("signed", new LinkedHashMap<>(signed));
            return m;
        }

        /** Reads a state from the parsed JSON representation. */
        @SuppressWarnings("unchecked")
        static LicenseState fromMap(Map<String, Object> m) {
            LicenseState s = new LicenseState();
            // A missing key or JSON null becomes an empty string through `str`, not null.
            s.key = str(m.get("key"));
            s.email = str(m.get("email"));
            s.licenseId = str(m.get("license_id"));
            s.machineId = str(m.get("machine_id"));
            s.tier = str(m.get("tier"));
            Object ent = m.get("entitlements");
            // Entitlements are replaced only when the value is a list; null elements are dropped
            // and others are turned into strings, so a non-list keeps the empty default.
            if (ent instanceof List<?> list) {
                s.entitlements = new ArrayList<>();
                for (Object o : list) if (o != null) s.entitlements.add(o.toString());
            }
            Object exp = m.get("expiry");
            s.expiry = exp == null ? null : exp.toString();
            Object mm = m.get("max_machines");
            // Any JSON number is accepted and truncated by `longValue`, for example 3.0 becomes 3;
            // a non-number gives null.
            s.maxMachines = mm instanceof Number n ? n.longValue() : null;
            s.lastValidated = str(m.get("last_validated"));
            s.lastHeartbeat = str(m.get("last_heartbeat"));
            s.updatesUntil = str(m.get("updates_until"));
            Object sig = m.get("signed");
            // Only a map-valued entry is kept, as a shallow copy; anything else gives null.
            s.signed = sig instanceof Map<?, ?> sm ? new LinkedHashMap<>((Map<String, Object>) sm) : null;
            return s;
        }

        private static String str(Object o) {
            return o == null ? "" : o.toString();
        }
    }

    private final Path directory;
    private final Path licenseFile;
    private final String secret;

    public LicenseStore(Path directory, String secret) {
        this.directory = directory;
        // The constructor performs no file access; the directory is created only by `save`.
        this.licenseFile = directory.resolve("license.json");
        this.secret = secret;
    }

    /** Per-user config directory for the given application and vendor. */
    public static Path configDirectory(String appName, String vendor) {
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home", ".");
        Path base;
        // The Windows path nests the vendor and then the app name, and uses `home/AppData/Local`
        // when `LOCALAPPDATA` is unset or empty.
        if (os.contains("win")) {
            String appdata = System.getenv("LOCALAPPDATA");
            base = (appdata != null && !appdata.isEmpty())
                    ? Path.of(appdata) : Path.of(home, "AppData", "Local");
            return base.resolve(vendor).resolve(appName);
        }
        if (os.contains("mac") || os.contains("darwin")) {
            base = Path.of(home, "Library", "Application Support");
            // On this branch the vendor argument is not used.
            return base.resolve(appName);
        }
        // Linux & other Unix: XDG config dir.
        String xdg = System.getenv("XDG_CONFIG_HOME");
        base = (xdg != null && !xdg.isEmpty()) ? Path.of(xdg) : Path.of(home, ".config");
        // The app name is lowercased and spaces become hyphens, so "My App" is stored under
        // `~/.config/my-app` when `XDG_CONFIG_HOME` is unset.
        return base.resolve(appName.toLowerCase().replace(" ", "-"));
    }

    /** Loads the stored state; null when there is none, it is unreadable or the HMAC is wrong. */
    public LicenseState load() {
        byte[] raw;
        try {
            raw = Files.readAllBytes(licenseFile);
        } catch (IOException noFile) {
            // Any read failure returns null, not only a missing file.
            return null; // no stored state
        }
        try {
            Map<String, Object> doc = Json.parseObject(new String(raw, StandardCharsets.UTF_8));
            Object stateObj = doc.get("state");
            Object sigObj = doc.get("sig");
            if (!(stateObj instanceof Map<?, ?>) || !(sigObj instanceof String sig)) return null;
            @SuppressWarnings("unchecked")
            Map<String, Object> state = (Map<String, Object>) stateObj;
            // The signature is recomputed over the stored map exactly as parsed, not over `toMap`
            // of the rebuilt state. Keys that `fromMap` ignores are still covered by the
            // signature.
            String expected = sign(Json.stringifySorted(state).getBytes(StandardCharsets.UTF_8));
            if (!constantTimeEquals(expected, sig)) return null; // signature mismatch
            return LicenseState.fromMap(state);
        } catch (RuntimeException damaged) {
            return null; // damaged file
        }
    }

    /** Persists the state (atomic write when possible). */
    public void save(LicenseState state) {
        Map<String, Object> stateMap = state.toMap();
        // The signature covers the sorted text, while the file is written with plain `stringify`.
        // `load` sorts again before verifying, so key order in the file does not matter.
        String canonical = Json.stringifySorted(stateMap);
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("state", stateMap);
        doc.put("sig", sign(canonical.getBytes(StandardCharsets.UTF_8)));
        try {
            Files.createDirectories(directory);
            Path tmp = directory.resolve("license.json.tmp");
            // Writing to a side file first means an interrupted write leaves the previous
            // `license.json` in place.
            Files.write(tmp, Json.stringify(doc).getBytes(StandardCharsets.UTF_8));
            FingerprintReader.restrictAccess(tmp);
            try {
                Files.move(tmp, licenseFile,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicNotSupported) {
                // Atomic move not possible — move without the atomic guarantee
                Files.move(tmp, licenseFile,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new IllegalStateException(
                    "License state could not be saved: " + e, e);
        }
    }

    /** Deletes the local activation (the local side of a deactivation). */
    public void delete() {
        try {
            // IO errors are swallowed, so a failed delete goes unnoticed and a later `load` can
            // still return the old state.
            Files.deleteIfExists(licenseFile);
        } catch (IOException ignored) {
            // ignored
        }
    }

    private String sign(byte[] data) {
        // The key is derived again on every call by prefixing the constructor's secret with a
        // fixed tag; the same secret must be passed to verify a saved file.
        byte[] kb = FingerprintReader.deriveKey("applicense/v1" + secret);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(kb, "HmacSHA256"));
            byte[] sig = mac.doFinal(data);
            StringBuilder hex = new StringBuilder(sig.length * 2);
            for (byte b : sig) {
                // Each byte becomes two lowercase hex digits, high nibble first. Byte -1 masks to
                // 0xF and 0xF, giving "ff", so the 32-byte MAC yields 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("HMAC could not be computed", e);
        }
    }

    private static boolean constantTimeEquals(String a, String b) {
        // Strings of different length fail at once; for equal lengths every character is compared
        // with no early exit.
        if (a == null || b == null || a.length() != b.length()) return false;
        int diff = 0;
        // XOR is zero only for equal characters, so `diff` stays 0 only if all pairs match. For
        // example, "ab" against "ac" sets bits and returns false.
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }
}
