package app.pca;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;

/** A snapshot of the current license state. Build this only from a verified signed
 *  answer (or its integrity-checked cache). */
public final class License2 {
    private final String tier;
    private final Set<String> entitlements;
    private final String user;
    private final Instant expiry; // null for perpetual licenses
    /**
     * Null when the answer carried no numeric maxMachines.
     */
    private final Long maxMachines;
    private final boolean offline;
    private final String updatesUntil;

    /**
     * Package-private, so only this package builds a snapshot. Null tier, user and updatesUntil
     * become empty strings. entitlements must not be null and is wrapped read-only, not copied.
     */
    License2(String tier, Set<String> entitlements, String user,
                     Instant expiry, Long maxMachines, boolean offline, String updatesUntil) {
        this.tier = tier == null ? "" : tier;
        this.entitlements = Collections.unmodifiableSet(entitlements);
        this.user = user == null ? "" : user;
        this.expiry = expiry;
        this.maxMachines = maxMachines;
        this.offline = offline;
        this.updatesUntil = updatesUntil == null ? "" : updatesUntil.trim();
    }

    /** The licence tier named by the server (e.g. an edition name); empty if none. */
    public String getTier() {
        return tier;
    }

    public Set<String> getEntitlements() {
        return entitlements;
    }

    public String getUser() {
        return user;
    }

    /** The moment the license runs out; {@code null} for perpetual licenses. */
    public Instant getExpiry() {
        return expiry;
    }

    /** Whether this status was accepted from the last signed answer while
     *  the license server could not be reached. */
    public boolean isOffline() {
        return offline;
    }

    /** The update cutoff from the license metadata; empty if none is set. */
    public String getUpdatesUntil() {
        return updatesUntil;
    }
}
