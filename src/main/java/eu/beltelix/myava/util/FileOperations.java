package eu.beltelix.myava.util;

import java.io.IOException;
import java.nio.file.Path;

/**
 * File system helpers.
 */
public class FileOperations {

    /** Number of files in the folder and its subfolders. */
    public static long fileCount(Path folder) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
