package app.pca;

import de.daltatec.chemlab.app.BuildStamp;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Set;

/**
 * Runtime view of a verified license: edition plus a per-feature
 * grant set (exception grants), an optional cap on covered release dates,
 * an optional machine binding and optional trial dates.
 */
public record License(String licensee, Edition edition, Set<String> features,
                      LocalDate updatesUntil, String machineId,
                      boolean demo, LocalDate issuedOn, LocalDate expiresOn) {

    public License {
        // Set.copyOf gives an immutable copy and throws on null elements. A blank binding becomes
        // null, meaning unbound, and a non-blank one is trimmed.
        features = (features == null) ? Set.of() : Set.copyOf(features);
        // empty binding = not bound
        machineId = (machineId != null && !machineId.isBlank()) ? machineId.trim() : null;
    }

    /**
     * Convenience constructor for the non-trial case.
     *
     * @param licensee     licensee
     * @param edition      license edition
     * @param features     exception grants
     * @param updatesUntil last covered release date, or {@code null}
     * @param machineId    machine binding, or {@code null} for unbound
     */
    public License(final String licensee, final Edition edition, final Set<String> features,
                   final LocalDate updatesUntil, final String machineId) {
        // Non-trial: demo is false, and the issue and expiry dates are null.
        this(licensee, edition, features, updatesUntil, machineId, false, null, null);
    }

    /**
     * Whether the key is granted: via the edition (inherited from lower tiers)
     * or an exception grant from {@link #features}.
     *
     * @param featureKey key of the feature
     * @return {@code true}, if usable
     */
    public boolean hasFeature(final String featureKey) {
        // Exception grants can only add to what the edition allows, never remove.
        return this.edition.allows(featureKey) || this.features.contains(featureKey);
    }

    /**
     * Whether a release date is covered by this license. {@code null}
     * {@code updatesUntil} or {@code releaseDate} means uncapped (covered).
     */
    public boolean coversDate(final LocalDate releaseDate) {
        final LocalDate caps = this.updatesUntil;
        // The cap is inclusive: a release dated on updatesUntil itself is covered.
        return caps == null || releaseDate == null || !releaseDate.isAfter(caps);
    }

    /**
     * Whether the license is unbound or its binding matches the given
     * machine ID (comparison independent of formatting).
     */
    public boolean matchesMachine(final String currentMachineId) {
        // normalize drops everything but ASCII letters and digits and upper-cases the rest, so
        // "ab-12:cd" matches "AB12CD".
        return this.machineId == null || normalize(this.machineId).equals(normalize(currentMachineId));
    }

    /** Whether this is a machine-bound trial with an expiry date. */
    public boolean isTrialActive() {
        // Demo flag, expiry date and machine binding must all be present.
        return this.demo && this.expiresOn != null && this.machineId != null;
    }

    /** Whether {@code today} is on or after the trial expiry. */
    public boolean isExpiredOn(final LocalDate today) {
        // The expiry day itself already counts as expired. With no expiry date this is always
        // false. When an expiry is set, today must not be null.
        return this.expiresOn != null && !today.isBefore(this.expiresOn);
    }

    private static String normalize(final String id) {
        return id == null ? "" : id.replaceAll("[^A-Za-z0-9]", "").toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Standard-Lizenz, solange keine gültige Lizenz installiert ist; hängt vom Build-Zustand
     * {@link BuildStamp#LICENSED} ab.
     */
    public static License defaultLicense() {
        return fallbackLicense(BuildStamp.LICENSED);
    }

    /**
     * Fallback-Entscheidung hinter {@link #defaultLicense()}: lizenziert ⇒ leere BASIC-Lizenz
     * (nur Basic-Funktionen); unlizenziert ⇒ alles erlaubende ENTERPRISE-Entwicklungslizenz.
     *
     * @param licensed Build-Zustand ({@code true} = lizenzierter Build, {@code false} = unlizenziert)
     */
    static License fallbackLicense(final boolean licensed) {
        // A licensed build falls back to BASIC with no extra grants. Otherwise it falls back to
        // ENTERPRISE, which allows every key.
        return licensed
                ? new License("No license installed", Edition.BASIC, Set.of(), null, null)
                : new License("Unlicensed development build", Edition.ENTERPRISE, Set.of(), null, null);
    }
}
