package de.daltatec.chemlab.legal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bündelt die rechtlichen Texte und lokalisierten UI-Zeichenketten dieses
 * Moduls (Endbenutzer-Lizenzvertrag, Datenschutzerklärung und Oberflächentexte).
 *
 * <p>Endbenutzer-Lizenzvertrag und Datenschutzerklärung werden als
 * Markdown-Ressourcen unter {@code /legal/} gelesen, die Oberflächentexte aus
 * den Properties-Dateien {@code /legal/legal_<Sprache>.properties}.
 */
public final class LegalTexts {

    /** Eine Property-Map je Sprachcode, einmalig geladen. */
    private static final Map<String, Properties> propertyCache = new ConcurrentHashMap<>();

    private LegalTexts() {}

    /**
     * Normalisiert einen Sprachcode auf die unterstützten Sprachen; unbekannte
     * Werte (und {@code null}) fallen auf Englisch zurück.
     */
    public static String normalizeLanguage(String language) {
        return "de".equalsIgnoreCase(language == null ? "" : language.trim()) ? "de" : "en";
    }

    /** Resourcenpfad der EULA für eine normalisierte Sprache. */
    static String eulaResourcePath(String language) {
        return "/legal/EULA-" + normalizeLanguage(language) + ".md";
    }

    /**
     * Liest die EULA für eine Sprache; {@code null}, falls die Ressource fehlt.
     * Charset UTF-8 (siehe {@link #privacyText()}).
     */
    public static String eulaText(String language) {
        return readResource(eulaResourcePath(language));
    }

    /**
     * Liest die englische Datenschutzerklärung; {@code null}, falls die
     * Ressource fehlt. Das Charset entspricht {@link #eulaText(String)}.
     */
    public static String privacyText() {
        return readResource("/legal/PRIVACY-en.md");
    }

    /** Lädt das Properties-Bündel einer Sprache (gecacht, nie {@code null}). */
    public static Properties loadBundle(String language) {
        String code = normalizeLanguage(language);
        return propertyCache.computeIfAbsent(code, c -> {
            Properties p = new Properties();
            String path = "/legal/legal_" + c + ".properties";
            try (InputStream in = LegalTexts.class.getResourceAsStream(path)) {
                if (in != null) {
                    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        p.load(r);
                    }
                }
            } catch (IOException ex) {
                // leeres Bündel liefert an der Nutzungsstelle den Fallback auf Englisch
            }
            return p;
        });
    }

    /** Lokalisierte Zeichenkette; Fallback auf Englisch, andernfalls der Schlüssel selbst. */
    public static String getMessage(String language, String key, Object... args) {
        String pattern = loadBundle(language).getProperty(key);
        if (pattern == null) {
            pattern = loadBundle("en").getProperty(key, key);
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, Locale.ROOT).format(args);
    }

    /** Anzeigename der Sprache aus dem englischen Bündel. */
    public static String languageNameKey(String language) {
        return getMessage("en", "de".equals(normalizeLanguage(language)) ? "legal.lang.de" : "legal.lang.en");
    }

    /** Englische Anzeigebezeichnung der Sprache für die Lizenzbestätigung. */
    public static String languageName(String language) {
        return "de".equals(normalizeLanguage(language)) ? "German" : "English";
    }

    /** SHA-256 als hexadezimale Zeichenkette (für Bestätigungsbelege). */
    public static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Liest eine UTF-8-Ressource; {@code null}, falls sie fehlt oder nicht
     * lesbar ist.
     */
    private static String readResource(String path) {
        try (InputStream in = LegalTexts.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }
}
