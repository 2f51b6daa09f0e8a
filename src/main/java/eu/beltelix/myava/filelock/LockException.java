/*
 * Signals that a file could not be locked, either because another user holds it (the cause is
 * null) or because the lock file could not be written.
 */
package eu.beltelix.myava.filelock;

/**
 * A lock file could not be taken.
 */
public class LockException extends Exception {

    public LockException(String message, Throwable cause) {
        super(message, cause);
    }
}
