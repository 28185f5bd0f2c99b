package app.pca;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.function.Function;

/**
 * Online activation and validation of a licence key, over {@link LicenseClient}. Each call ends
 * in a {@link Result} whose licence, when valid, is the online status turned into a
 * {@link License} for {@link LicenseManager}.
 */
public final class OnlineActivation {

    /** Outcome of an online call; all but OK and NOT_ACTIVATED follow the licence errors. */
    public enum Status {
        OK, NOT_ACTIVATED, UNKNOWN_KEY, EMAIL_MISMATCH, EXPIRED, SUSPENDED, SEATS_IN_USE,
        MACHINE_NOT_ACTIVATED, OFFLINE_GRACE_EXPIRED, OFFLINE_CONFIRMATION, ACTIVATION,
        ENTITLEMENT_MISSING,
        /** The server could not be reached (or its time is far from this computer's). */
        NETWORK,
        /** Any other failure. */
        FAILED
    }

    /** Result of an online call: a licence when OK, otherwise the user's message. */
    public static final class Result {
        private final Status status;
        private final String message;
        private final License license;

        public Result(Status status, String message, License license) {
            this.status = status;
            this.message = message;
            this.license = license;
        }

        public boolean isOk() {
            return status == Status.OK;
        }

        public Status getStatus() {
            return status;
        }

        /** The plain-language sentence for the user ({@code ""} when OK). */
        public String getMessage() {
            return message;
        }

        /** The licence when OK, otherwise {@code null}. */
        public License getLicense() {
            return license;
        }
    }

    private static LicenseClient client;

    private OnlineActivation() {}

    /** Whether this build activates online: a licence server is configured. */
    public static boolean isLicensed() {
        return !Constants.SERVER_URL.isBlank();
    }

    /** Whether an online activation (a stored key) is kept on this computer. */
    public static boolean hasLocalLicense() {
        LicenseStore.LicenseState state = new LicenseStore(
                LicenseStore.configDirectory(Constants.PRODUCT_NAME, Constants.PUBLISHER),
                MachineIdentity.id()).load();
        return state != null && !state.key.isEmpty();
    }

    /** Validates the stored activation, from the cached signed answer where it is recent. */
    public static Result validate() {
        return call(c -> c.checkLicense(false));
    }

    /** Validates the stored activation with the server, whatever the cache holds. */
    public static Result validateFresh() {
        return call(c -> c.checkLicense(true));
    }

    /** Activates this computer for a licence key. */
    public static Result activate(String email, String key) {
        return call(c -> c.activate(email, key));
    }

    /** Releases this computer's seat and removes the local activation. */
    public static Result release() {
        return call(c -> {
            c.release();
            return null;
        });
    }

    /** A short title for a status. */
    public static String describeStatus(Status status) {
        return switch (status) {
            case OK -> "License valid";
            case NOT_ACTIVATED -> "Not activated";
            case UNKNOWN_KEY -> "License key not recognised";
            case EMAIL_MISMATCH -> "E-mail address does not match";
            case EXPIRED -> "License expired";
            case SUSPENDED -> "License suspended";
            case SEATS_IN_USE -> "All seats in use";
            case MACHINE_NOT_ACTIVATED -> "This computer is not activated";
            case OFFLINE_GRACE_EXPIRED, OFFLINE_CONFIRMATION -> "License must be confirmed online";
            case ACTIVATION -> "Activation failed";
            case ENTITLEMENT_MISSING -> "Module not included in your license";
            case NETWORK -> "License server not reachable";
            case FAILED -> "License check failed";
        };
    }

    /** The full text for a failed call: what happened and what to do next. */
    public static String messageFor(Result result, boolean activating, String contactEmail) {
        String next = switch (result.getStatus()) {
            case UNKNOWN_KEY, EMAIL_MISMATCH -> "Check the license key and e-mail address in your "
                    + "purchase e-mail and try again.";
            case NETWORK, OFFLINE_GRACE_EXPIRED, OFFLINE_CONFIRMATION -> "Connect this computer to "
                    + "the internet and try again.";
            case SEATS_IN_USE -> "Release the license on a computer you no longer use, or ask for "
                    + "more seats.";
            default -> activating ? "Try the activation again later." : "Activate again, or import a "
                    + "license file (.lic).";
        };
        return result.getMessage() + "\n\n" + next + "\n\nIf this persists, contact " + contactEmail
                + " and quote this computer's Installation ID.";
    }

    private static synchronized LicenseClient client() {
        if (client == null) {
            client = new LicenseClient();
        }
        return client;
    }

    /** Runs a client call and turns its status or error into a Result. */
    private static Result call(Function<LicenseClient, License2> request) {
        try {
            LicenseClient licenseClient = client();
            License2 status = request.apply(licenseClient);
            return new Result(Status.OK, "", status == null ? null : toLicense(status, licenseClient.getMachineId()));
        } catch (LicenseException e) {
            return new Result(statusOf(e), e.getHint(), null);
        } catch (RuntimeException e) {
            return new Result(Status.FAILED, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), null);
        }
    }

    private static Status statusOf(LicenseException e) {
        if (e instanceof LicenseException.ServerUnreachableException) {
            return Status.NETWORK;   // ClockSkewException included
        }
        if (e instanceof LicenseException.NotActivatedException) return Status.NOT_ACTIVATED;
        if (e instanceof LicenseException.UnknownKeyException) return Status.UNKNOWN_KEY;
        if (e instanceof LicenseException.EmailMismatchException) return Status.EMAIL_MISMATCH;
        if (e instanceof LicenseException.ExpiredException) return Status.EXPIRED;
        if (e instanceof LicenseException.SuspendedException) return Status.SUSPENDED;
        if (e instanceof LicenseException.SeatsInUseException) return Status.SEATS_IN_USE;
        if (e instanceof LicenseException.MachineNotActivatedException) return Status.MACHINE_NOT_ACTIVATED;
        if (e instanceof LicenseException.OfflineGraceExpiredException) return Status.OFFLINE_GRACE_EXPIRED;
        if (e instanceof LicenseException.OfflineConfirmationException) return Status.OFFLINE_CONFIRMATION;
        if (e instanceof LicenseException.ActivationException) return Status.ACTIVATION;
        if (e instanceof LicenseException.EntitlementMissingException) return Status.ENTITLEMENT_MISSING;
        return Status.FAILED;
    }

    /**
     * The online status as a licence bound to this computer: the tier names the edition
     * (BASIC when unknown), entitlements become feature grants, and the expiry day is the first
     * day no longer covered.
     */
    static License toLicense(License2 status, String machineId) {
        Edition edition = Edition.BASIC;
        for (Edition candidate : Edition.values()) {
            if (candidate.name().equalsIgnoreCase(status.getTier())) {
                edition = candidate;
            }
        }
        LocalDate updatesUntil = null;
        String until = status.getUpdatesUntil();
        if (!until.isEmpty()) {
            try {
                updatesUntil = LocalDate.parse(until.length() > 10 ? until.substring(0, 10) : until);
            } catch (DateTimeParseException unreadable) {
                // an unreadable cap counts as none, as an absent one does
            }
        }
        LocalDate expiresOn = status.getExpiry() == null ? null
                : LocalDate.ofInstant(status.getExpiry(), ZoneOffset.UTC);
        return new License(status.getUser(), edition, status.getEntitlements(), updatesUntil,
                machineId, false, null, expiresOn);
    }
}
