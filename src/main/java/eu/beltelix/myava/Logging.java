package eu.beltelix.myava;

import java.io.File;
import java.util.logging.Handler;

/**
 * Shared logging setup. No log file is set up yet, so both fields are null; callers skip them then.
 */
public final class Logging {

    public static final File LOGGER_FILE = null;
    public static final Handler LOGGER_FILE_HANDLER = null;

    private Logging() {
    }
}
