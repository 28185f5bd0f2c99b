package app.pca;

import de.daltatec.chemlab.app.BuildStamp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

/**
 * The installed licence of this computer and the licence check of the full build. A licence
 * comes from a {@code .lic} file verified against the vendor's key ({@link LicenseLoader}),
 * or, for this run, from an online activation ({@link #store(License)}).
 */
public final class LicenseManager {

    /** Outcome of {@link #check}. */
    public enum State {
        /** The licence lets the module run. */
        OK,
        /** No licence is installed (or the installed file does not verify). */
        MISSING,
        /** The installed licence is a demo licence, which does not unlock the full build. */
        DEMO_LICENSE,
        WRONG_MACHINE,
        /** An evaluation licence whose end has come. */
        EXPIRED,
        /** The computer's date is earlier than a day the module already ran on. */
        CLOCK_BEHIND,
        /** An evaluation licence, but the observed day cannot be recorded anywhere. */
        NOT_PERSISTABLE,
        /** The build's release date is past the licence's free-update period. */
        UPDATE_REQUIRED
    }

    /**
     * Result of a check.
     *
     * @param license        the licence checked ({@code null} when none is installed)
     * @param evaluationEnd  first day an evaluation licence no longer covers; {@code null} for a
     *                       permanent licence
     * @param updatesUntil   last release date the licence covers, or {@code null}
     */
    public record Check(State state, License license, LocalDate evaluationEnd, LocalDate updatesUntil) {}

    private static License installed;
    private static boolean read;

    private LicenseManager() {}

    /**
     * Checks the installed licence for this module, build and computer.
     *
     * @param moduleTag  the module asking; the licence files carry no module field, so every
     *                   valid licence of this product covers it
     * @param release    the build's release date
     * @param machineId  this computer's Installation ID
     */
    public static Check check(String moduleTag, LocalDate release, String machineId) {
        License license = installed();
        if (license == null) {
            return new Check(State.MISSING, null, null, null);
        }
        LocalDate updatesUntil = license.updatesUntil();
        if (license.demo()) {
            return new Check(State.DEMO_LICENSE, license, license.expiresOn(), updatesUntil);
        }
        if (!license.matchesMachine(machineId)) {
            return new Check(State.WRONG_MACHINE, license, license.expiresOn(), updatesUntil);
        }
        if (license.expiresOn() != null) {
            TrialClock clock = TrialClock.current();
            if (clock.isClockBehind()) {
                return new Check(State.CLOCK_BEHIND, license, license.expiresOn(), updatesUntil);
            }
            if (!clock.record()) {
                return new Check(State.NOT_PERSISTABLE, license, license.expiresOn(), updatesUntil);
            }
            if (license.isExpiredOn(clock.observedDay())) {
                return new Check(State.EXPIRED, license, license.expiresOn(), updatesUntil);
            }
        }
        if (!license.coversDate(release)) {
            return new Check(State.UPDATE_REQUIRED, license, license.expiresOn(), updatesUntil);
        }
        return new Check(State.OK, license, license.expiresOn(), updatesUntil);
    }

    /** The installed licence, or {@code null} when there is none. */
    public static synchronized License installed() {
        if (!read) {
            installed = readInstalledFile();
            read = true;
        }
        return installed;
    }

    /** The installed licence, else the default one ({@link License#defaultLicense()}). */
    public static License current() {
        License license = installed();
        return license != null ? license : License.defaultLicense();
    }

    /**
     * Installs a licence for this run (e.g. from an online activation, which is kept by its own
     * state); {@code null} removes the installed licence for this run.
     */
    public static synchronized void store(License license) {
        installed = license;
        read = true;
    }

    /**
     * Verifies a licence file against the vendor's key and installs it: the file is copied to
     * the user's licence folder, where the next start finds it.
     *
     * @throws Exception if the file cannot be read, is not signed by the vendor or is malformed
     */
    public static License readLicense(Path file) throws Exception {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        License license = LicenseLoader.parseLicense(text, LicenseLoader.parsePublicKey(BuildStamp.PUBLIC_KEY));
        Path target = installedFile();
        Files.createDirectories(target.getParent());
        Files.writeString(target, text, StandardCharsets.UTF_8);
        store(license);
        return license;
    }

    /** Same as {@link #readLicense(Path)}. */
    public static License load(Path file) throws Exception {
        return readLicense(file);
    }

    /** The edition that introduces a feature. */
    public static Edition editionFor(String featureKey) {
        return Edition.fromKey(featureKey);
    }

    /** Whether the current licence grants a feature. */
    public static boolean isFeatureEnabled(String featureKey) {
        return current().hasFeature(featureKey);
    }

    /** Same as {@link #isFeatureEnabled(String)}. */
    public static boolean isAvailable(String featureKey) {
        return isFeatureEnabled(featureKey);
    }

    /** Where the imported licence file is kept: {@code ~/.chemlab/license.lic}. */
    static Path installedFile() {
        return Path.of(System.getProperty("user.home", "."), ".chemlab", "license.lic");
    }

    /** The licence in the kept file, or {@code null} when there is none or it does not verify. */
    private static License readInstalledFile() {
        Path file = installedFile();
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return LicenseLoader.loadLicense(file, LicenseLoader.parsePublicKey(BuildStamp.PUBLIC_KEY));
        } catch (Exception unverified) {
            return null;
        }
    }
}
