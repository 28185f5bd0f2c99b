package de.daltatec.chemlab.persistence;

/**
 * A model, pipeline or runs file could not be written or read: an I/O failure, a damaged or
 * tampered file, or content of the wrong kind. Unchecked, so callers catch it where they report.
 */
public class PersistenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
