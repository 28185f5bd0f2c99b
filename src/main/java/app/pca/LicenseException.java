package app.pca;

/**
 * Base for all licensing-related errors.
 *
 * <p>Every subclass carries a {@code hint} - a plain-language sentence the
 * caller can show the user verbatim. Subclasses add type-specific fields.
 */
public class LicenseException extends RuntimeException {

    private final String hint;

    /**
     * A null or empty message falls back to the hint, so getMessage is not empty as long as the
     * hint is set.
     */
    public LicenseException(String message, String hint) {
        super(message != null && !message.isEmpty() ? message : hint);
        this.hint = hint;
    }

    /** Plain-language sentence for the user. */
    public String getHint() {
        return hint;
    }

    // -- error families

    /** No license has been accepted for this installation yet. */
    public static final class NotActivatedException extends LicenseException {
        /**
         * checkLicense passes an empty message, so getMessage returns this hint.
         */
        public NotActivatedException(String message) {
            super(message, "This installation has not been activated yet.");
        }
    }

    /** The key is unknown, not for this product, or otherwise invalid. */
    public static final class UnknownKeyException extends LicenseException {
        public UnknownKeyException(String message) {
            super(message, "The license key is unknown. Please check what you entered.");
        }
    }

    /** The recorded e-mail does not match the one the license was issued to. */
    public static final class EmailMismatchException extends LicenseException {
        public EmailMismatchException(String message) {
            super(message, "The e-mail address does not match this license key. "
                    + "Please use the address the key was sent to.");
        }
    }

    /** The license existed but has expired. */
    public static final class ExpiredException extends LicenseException {
        public ExpiredException(String message) {
            super(message, "The license has expired. Renewing it unlocks it again.");
        }
    }

    /** The license is suspended. */
    public static final class SuspendedException extends LicenseException {
        public SuspendedException(String message) {
            super(message, "The license is suspended. Please contact us.");
        }
    }

    /** All seats of the license are in use. */
    public static final class SeatsInUseException extends LicenseException {
        public SeatsInUseException(String message) {
            super(message, "All seats of this license are in use. Release a seat on another "
                    + "computer or extend the license.");
        }
    }

    /** This computer is not activated for the license. */
    public static final class MachineNotActivatedException extends LicenseException {
        public MachineNotActivatedException(String message) {
            super(message, "This computer is not activated for the license.");
        }
    }

    /** The license server could not be reached. */
    public static class ServerUnreachableException extends LicenseException {
        public ServerUnreachableException(String message) {
            super(message, "The license server cannot be reached.");
        }
    }

    /** The server's signed time is far from this computer's clock. */
    public static final class ClockSkewException extends ServerUnreachableException {
        /**
         * Shares the unreachable hint.
         */
        public ClockSkewException(String message) {
            super(message);
        }
    }

    /** The grace period for offline check has run out. */
    public static final class OfflineGraceExpiredException extends LicenseException {
        public OfflineGraceExpiredException(String message) {
            super(message, "The license could not be checked for too long. "
                    + "Please connect to the internet once.");
        }
    }

    /** There is no usable signed answer to rely on and the server cannot be
     *  reached now: this computer's license must be confirmed online once. */
    public static final class OfflineConfirmationException extends LicenseException {
        /**
         * The message carries the reason code: NO_SIGNED_ANSWER, SIGNED_ANSWER_INVALID or
         * CLOCK_BEHIND.
         */
        public OfflineConfirmationException(String message) {
            super(message, "This computer's license must be confirmed online once. "
                    + "Please connect to the internet and try again.");
        }
    }

    /** The activation failed. */
    public static final class ActivationException extends LicenseException {
        public ActivationException(String message) {
            super(message, "The activation failed.");
        }

        /**
         * Lets the caller replace the generic hint with a specific instruction.
         */
        public ActivationException(String message, String hint) {
            super(message, hint);
        }
    }

    /** A required entitlement is missing from the license. */
    public static final class EntitlementMissingException extends LicenseException {
        private final String entitlement;

        /**
         * The message is built from the entitlement name; LicenseClient always passes CORE.
         */
        public EntitlementMissingException(String entitlement) {
            super("entitlement " + entitlement + " missing",
                    "This feature is not included in your plan.");
            this.entitlement = entitlement;
        }

        public String getEntitlement() {
            return entitlement;
        }
    }
}
