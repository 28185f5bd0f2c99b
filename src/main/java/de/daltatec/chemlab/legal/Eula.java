package de.daltatec.chemlab.legal;

import de.daltatec.chemlab.app.BuildStamp;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Persistent user acceptance of the License Agreement.
 *
 * <p>Acceptance is needed as long as the current {@linkplain #VERSION version} has not been
 * accepted; a new version requires a new acceptance.</p>
 *
 * <p>Storage: Java Preferences, or an in-memory store when the system property
 * {@code chemlab.legal.ephemeral} is set.</p>
 */
public final class Eula {

    /** Current License Agreement version; a change of this version forces a new acceptance. */
    public static final String VERSION = "0.9.1-2026-11-12";

    /*
     * Preference keys:
     *   eula.version        accepted version
     *   eula.acceptedAt     time of acceptance (ISO instant)
     *   eula.language       document language at the time of acceptance
     *   eula.build          product version
     *   eula.sha256         hash of the accepted text
     *   eula.viewLanguage   language last chosen for viewing
     */
    private static Storage store = Boolean.getBoolean("chemlab.legal.ephemeral")
            ? new MemoryStorage() : new PreferenceStorage();
    /** Acceptance kept for the current process when it could not be saved. */
    private static volatile Acceptance cachedAcceptance;

    /**
     * Gibt an, ob eine (erneute) Akzeptanz n\u00f6tig ist.
     * True exactly when the current License Agreement version has not been accepted.
     */
    public static boolean needsAcceptance() {
        Acceptance accepted = currentAcceptance();
        // A blank or unreadable stored version yields null here and therefore requires acceptance.
        return isVersionChanged(accepted == null ? null : accepted.version(), VERSION);
    }

    /** Zentraler Entscheid der Versionsb\u00fcrgschaft: eine Akzeptanz gilt nur f\u00fcr genau
     *  die akzeptierte Version — jede Abweichung erzwingt neues Zustimmen. */
    static boolean isVersionChanged(String acceptedVersion, String currentVersion) {
        // Plain string equality with no ordering of versions. An older and a newer stored version
        // are treated alike, and any difference, even whitespace, counts as a change.
        return acceptedVersion == null || !acceptedVersion.equals(currentVersion);
    }

    /**
     * Acceptance currently recorded on this machine, or {@code null} if none.
     */
    public static Acceptance currentAcceptance() {
        // An acceptance that could not be saved overrides the stored values for the rest of the
        // process.
        Acceptance cached = cachedAcceptance;
        if (cached != null) {
            return cached;
        }
        String version = readPreference("eula.version");
        if (version == null || version.isBlank()) {
            return null;
        }
        // An unparsable time leaves acceptedAt null, and acceptedDate then returns an empty
        // string.
        Instant when = null;
        String iso = readPreference("eula.acceptedAt");
        if (iso != null) {
            try { when = Instant.parse(iso); } catch (DateTimeParseException ignored) { }
        }
        return new Acceptance(version, when,
                LegalTexts.normalizeLanguage(readPreference("eula.language")),
                readPreference("eula.build"), readPreference("eula.sha256"));
    }

    /**
     * Version accepted earlier on this machine that differs from the current {@link #VERSION}
     * (e.g. after an update). Used for the option to continue in the decline alert.
     *
     * @return previously accepted version, or {@code null} if none exists
     */
    public static String acceptedVersion() {
        Acceptance accepted = currentAcceptance();
        return versionIfCurrent(accepted == null ? null : accepted.version(), VERSION);
    }

    /**
     * Liefert die gespeicherte Version, wenn sie von der aktuellen Version abweicht und
     * keine Entwurfsfassung ({@code -draft}) ist.
     *
     * @return gespeicherte fr\u00fchere Version, sonst {@code null}
     */
    static String versionIfCurrent(String storedVersion, String currentVersion) {
        // Examples: a stored value equal to the current version yields null; "x-draft" yields
        // null; any other differing value is returned.
        boolean genuine = storedVersion != null && isVersionChanged(storedVersion, currentVersion);
        return genuine && !isDraft(storedVersion) ? storedVersion : null;
    }

    /** Entwurfsfassungen sind an ihrem {@code -draft}-Suffix erkennbar. */
    static boolean isDraft(String version) {
        // Matches the marker anywhere in the string, not only at the end.
        return version != null && version.contains("-draft");
    }

    /**
     * Gespeicherte Ansichtssprache; ohne gespeicherten Wert leitet das Darstellungs-Locale
     * die Sprache ab.
     */
    public static String viewLanguage() {
        String saved = readPreference("eula.viewLanguage");
        if (saved != null && !saved.isBlank()) {
            return LegalTexts.normalizeLanguage(saved);
        }
        // Used only when no view language has been stored yet.
        return languageCode(Locale.getDefault(Locale.Category.DISPLAY));
    }

    /** Ableitung der Standardsprache aus dem Darstellungs-Locale. */
    static String languageCode(Locale locale) {
        // Only a German locale gives "de"; any other locale, or null, gives "en".
        return locale != null && "de".equals(locale.getLanguage()) ? "de" : "en";
    }

    /** {@code true}, if the acceptance dialog should be skipped. */
    public static boolean isSkipAllowed() {
        return skipAllowed(BuildStamp.LICENSED);
    }

    /** Split form of the skip decision: only unlicensed builds with {@code chemlab.legal.skipAgreement}. */
    static boolean skipAllowed(boolean licensed) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. Licensed
        // builds never skip.
        return !licensed && Boolean.getBoolean("chemlab.legal.skipAgreement");
    }

    /**
     * English text describing the acceptance state of the current version.
     */
    public static String aboutText() {
        return describeAcceptance(currentAcceptance());
    }

    /** Kern von {@link #aboutText()} f\u00fcr eine gegebene Akzeptanz. */
    static String describeAcceptance(Acceptance accepted) {
        if (accepted != null && !isVersionChanged(accepted.version(), VERSION)) {
            String date = accepted.acceptedDate().isEmpty() ? "?" : accepted.acceptedDate();
            return LegalTexts.getMessage("en", "legal.about.accepted",
                    accepted.version(), date + " (" + LegalTexts.languageName(accepted.language()) + ")");
        }
        return LegalTexts.getMessage("en", "legal.about.notAccepted", VERSION);
    }

    /**
     * Records an acceptance (version, date, language, product version and hash of the accepted text).
     * @param language the document language currently shown
     * @param text     the text actually accepted (hashed with SHA-256)
     */
    public static Acceptance accept(String language, String text) {
        String lang = LegalTexts.normalizeLanguage(language);
        Acceptance acceptance = new Acceptance(
                VERSION, Instant.now(), lang, "1.11.2", LegalTexts.sha256Hex(text));
        Map<String, String> values = new HashMap<>();
        values.put("eula.version", acceptance.version());
        values.put("eula.acceptedAt", acceptance.acceptedAt().toString());
        values.put("eula.language", lang);
        // Preferences rejects null values, hence the empty string.
        values.put("eula.build", acceptance.build() == null ? "" : acceptance.build());
        values.put("eula.sha256", acceptance.sha256());
        // The accepted language also becomes the view language.
        values.put("eula.viewLanguage", lang);
        try {
            store.write(values);
            // Cleared, so later reads come from the store again.
            cachedAcceptance = null;
        } catch (Exception | LinkageError e) {
            // needsAcceptance stays false for this process even though nothing was stored. The
            // next start asks again.
            cachedAcceptance = acceptance;
            System.err.println("ezIMS_PLSDA: the License Agreement acceptance could not be saved ("
                    + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage())
                    + "); it applies to this session only.");
        }
        // Returned whether or not it was persisted.
        return acceptance;
    }

    /** Merkt sich nur die aktuell angezeigte Ansichtssprache, ohne Nutzungsstatus zu verändern. */
    public static void saveViewLanguage(String language) {
        try {
            // Writes only the view-language key; the acceptance keys stay untouched.
            store.write(Map.of("eula.viewLanguage", LegalTexts.normalizeLanguage(language)));
        } catch (Exception | LinkageError ignored) {
            // View-language preference is only an interface convenience.
        }
    }

    private static String readPreference(String key) {
        try {
            // Read errors count as "no value", which for the version key means acceptance is
            // needed again.
            return store.read(key);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Recorded acceptance. {@code sha256} is the hash of the accepted document text. */
    public record Acceptance(
            String version, Instant acceptedAt, String language, String build, String sha256) {

        /** Accepted on date as ISO local date in the system time zone, or empty if unknown. */
        public String acceptedDate() {
            // Uses the system time zone. Example: 23:30 UTC is shown as the following day on a
            // machine at UTC+2.
            return acceptedAt == null ? "" : DateTimeFormatter.ISO_LOCAL_DATE.format(
                    acceptedAt.atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        }
    }

    interface Storage {
        String read(String key);
        void write(Map<String, String> values) throws Exception;
    }

    private static final class PreferenceStorage implements Storage {
        private static java.util.prefs.Preferences node() {
            return java.util.prefs.Preferences.userRoot().node("de/invari8/ezims/legal");
        }

        @Override
        public String read(String key) {
            try {
                // Checks for existence first, because node() creates the node and a read must not
                // create it. A backing-store failure counts as "no value".
                if (!java.util.prefs.Preferences.userRoot().nodeExists("de/invari8/ezims/legal")) {
                    return null;
                }
            } catch (java.util.prefs.BackingStoreException e) {
                return null;
            }
            return node().get(key, null);
        }

        @Override
        public void write(Map<String, String> values) throws Exception {
            java.util.prefs.Preferences target = node();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                target.put(entry.getKey(), entry.getValue());
            }
            // Flush pushes all entries to the backing store; any failure reaches accept as an
            // exception.
            target.flush();
        }
    }

    /**
     * Lives only as long as the process, so every start requires acceptance again.
     */
    static final class MemoryStorage implements Storage {
        private final Map<String, String> values = new HashMap<>();

        /**
         * Synchronized so reads and writes from different threads see a consistent map.
         */
        @Override public synchronized String read(String key) { return values.get(key); }

        @Override public synchronized void write(Map<String, String> entries) {
            values.putAll(entries);
        }
    }
}
