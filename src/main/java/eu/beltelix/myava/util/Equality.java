/*
 * Tells whether a project in memory still matches its saved file by serialising the project and
 * comparing the bytes; failures are logged, to the program's log file as well when its handler
 * exists.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.Logging;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Comparison of a project with its file.
 */
public class Equality {

    private static final Logger LOGGER = Logger.getLogger(Equality.class.getName());

    static {
        // The file handler is attached only when Logging has created one.
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    /**
     * True when the project serialises to the same XML as the file holds (the bytes
     * ProjectSerDes.saveProject writes); false when either cannot be read or written.
     */
    public static boolean checkXMLProjectEquality(Project project, File file) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ProjectSerDes.marshalProject(project, bytes, true);
            // An exact byte comparison, so any difference in formatting, encoding or order counts
            // as a change. A missing file makes readAllBytes fail, and the result is false.
            return Arrays.equals(bytes.toByteArray(), Files.readAllBytes(file.toPath()));
        } catch (JAXBException | IOException e) {
            LOGGER.warning("Project not compared with " + file + ": " + e);
            return false;
        }
    }
}
