/*
 * Opens the shared log file handler once, when the class loads. Every logger that adds
 * LOGGER_FILE_HANDLER writes to the same file.
 */
package eu.beltelix.myava;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;

/**
 * Shared logging setup: the log file myava.log in the user folder of the program. The handler is
 * null when the file cannot be opened; callers skip it then.
 */
public final class Logging {

    public static final File LOGGER_FILE = new File(Constants.USER_FOLDER, "myava.log");
    public static final Handler LOGGER_FILE_HANDLER = createFileHandler();

    private Logging() {
    }

    private static Handler createFileHandler() {
        try {
            // The folder is created first because FileHandler does not create missing folders;
            // with append set to true, earlier entries are kept.
            Constants.USER_FOLDER.mkdirs();
            FileHandler fileHandler = new FileHandler(LOGGER_FILE.getPath(), true);
            fileHandler.setFormatter(new SimpleFormatter());
            return fileHandler;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
