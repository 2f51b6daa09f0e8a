/*
 * Keeps advisory locks beside data files. acquireLock writes a sibling ".lock" properties file
 * naming the current user and the time, isFileLocked reads that file back, and releaseLock deletes
 * it. The current user is the license username, falling back to the operating-system user name. A
 * lock held by the same user never counts as locked, so a user can reopen their own file. All
 * callers share the single instance returned by getInstance.
 */
package eu.beltelix.myava.filelock;

import eu.beltelix.myava.LicenseRuntime;
import eu.beltelix.myava.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Locks of opened files, kept in ".lock" files (XML Properties with the keys licenseUsername and
 * time) so that other users see who has a file open.
 */
public class FileLock {

    private static final Logger LOGGER = Logger.getLogger(FileLock.class.getName());

    static {
        // LOGGER is declared above this block, so it is already initialized when the handler is
        // attached.
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    private static final String KEY_USERNAME = "licenseUsername";
    private static final String KEY_TIME = "time";

    private static final FileLock INSTANCE = new FileLock();

    /** isLocked: the file is locked by another user, lockUsername. */
    public record LockInformation(boolean isLocked, File file, String lockUsername) {
    }

    private FileLock() {
    }

    public static FileLock getInstance() {
        return INSTANCE;
    }

    public LockInformation isFileLocked(File file) {
        String lockUsername = readLockUsername(file);
        // No lock file, an unreadable one, or one naming the current user all give "not locked".
        if (lockUsername != null && !lockUsername.equals(getUsername())) {
            return new LockInformation(true, file, lockUsername);
        }
        return new LockInformation(false, file, null);
    }

    public void acquireLock(File file) throws LockException {
        LockInformation li = isFileLocked(file);
        if (li.isLocked()) {
            throw new LockException(file + " is locked by " + li.lockUsername(), null);
        }
        Properties prop = new Properties();
        // This overwrites any existing lock of the same user, which refreshes its time.
        prop.setProperty(KEY_USERNAME, getUsername());
        prop.setProperty(KEY_TIME, LocalDateTime.now().toString());
        try (OutputStream os = new FileOutputStream(getLockFile(file))) {
            prop.storeToXML(os, null);
        } catch (IOException e) {
            throw new LockException("Lock file of " + file + " cannot be written", e);
        }
    }

    public void releaseLock(File file) {
        File lockFile = getLockFile(file);
        // Only a lock naming the current user is deleted; another user's lock or an unreadable one
        // is left in place. A failed delete is only logged.
        if (getUsername().equals(readLockUsername(file)) && !lockFile.delete()) {
            LOGGER.warning("Lock file cannot be deleted: " + lockFile);
        }
    }

    private static File getLockFile(File file) {
        // Example: "plan.xml" gets "plan.xml.lock" in the same directory.
        return new File(file.getPath() + ".lock");
    }

    private static String getUsername() {
        String username = LicenseRuntime.getLicenseUsername();
        return username != null ? username : System.getProperty("user.name");
    }

    /** The user named in the lock file of the file; null when there is none or it cannot be read. */
    private static String readLockUsername(File file) {
        File lockFile = getLockFile(file);
        if (!lockFile.exists()) {
            return null;
        }
        Properties prop = new Properties();
        try (InputStream is = new FileInputStream(lockFile)) {
            prop.loadFromXML(is);
        } catch (IOException e) {
            // An unreadable lock file is treated as no lock at all.
            LOGGER.warning("Lock file cannot be read: " + lockFile + ": " + e);
            return null;
        }
        return prop.getProperty(KEY_USERNAME);
    }
}
