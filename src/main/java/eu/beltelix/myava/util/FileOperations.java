/*
 * Counts regular files anywhere below a folder.
 */
package eu.beltelix.myava.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * File system helpers.
 */
public class FileOperations {

    /** Number of files in the folder and its subfolders. */
    public static long fileCount(Path folder) throws IOException {
        // The stream is closed because Files.walk keeps directories open; directories, including
        // the folder itself, are filtered out.
        try (Stream<Path> paths = Files.walk(folder)) {
            return paths.filter(Files::isRegularFile).count();
        }
    }
}
