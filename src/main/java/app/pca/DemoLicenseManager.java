package app.pca;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * The licence check of the demo build: it needs a demo licence issued for this computer whose
 * period has not ended on the trial clock.
 */
public final class DemoLicenseManager {

    /** Outcome of the demo check. */
    public enum Status { VALID, MISSING, WRONG_MACHINE, EXPIRED, CLOCK_BEHIND, NOT_PERSISTABLE }

    /**
     * Result of the demo check.
     *
     * @param expiresOn first day the demo licence no longer covers, or {@code null} without one
     * @param daysLeft  days from the trial clock's day to {@code expiresOn}; 0 when not valid
     */
    public record Result(Status status, LocalDate expiresOn, long daysLeft) {

        public boolean isValid() {
            return status == Status.VALID;
        }
    }

    private DemoLicenseManager() {}

    /** Checks the installed licence as a demo licence for this computer. */
    public static Result current() {
        License license = LicenseManager.installed();
        if (license == null || !license.isTrialActive()) {
            return new Result(Status.MISSING, null, 0);
        }
        LocalDate expiresOn = license.expiresOn();
        if (!license.matchesMachine(MachineIdentity.id())) {
            return new Result(Status.WRONG_MACHINE, expiresOn, 0);
        }
        TrialClock clock = TrialClock.current();
        if (clock.isClockBehind()) {
            return new Result(Status.CLOCK_BEHIND, expiresOn, 0);
        }
        if (!clock.record()) {
            return new Result(Status.NOT_PERSISTABLE, expiresOn, 0);
        }
        LocalDate day = clock.observedDay();
        if (license.isExpiredOn(day)) {
            return new Result(Status.EXPIRED, expiresOn, 0);
        }
        return new Result(Status.VALID, expiresOn, ChronoUnit.DAYS.between(day, expiresOn));
    }
}
