package eu.beltelix.myava.filelock;

import java.io.File;

/**
 * Locks of opened files, kept in ".lock" files (XML Properties with the keys licenseUsername and
 * time) so that other users see who has a file open.
 */
public class FileLock {

    /** isLocked: the file is locked by another user, lockUsername. */
    public record LockInformation(boolean isLocked, File file, String lockUsername) {
    }

    public static FileLock getInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    public LockInformation isFileLocked(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void acquireLock(File file) throws LockException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void releaseLock(File file) {
        throw new UnsupportedOperationException("not written yet");
    }
}
