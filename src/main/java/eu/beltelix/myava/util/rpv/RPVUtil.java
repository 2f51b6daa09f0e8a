package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;

import java.io.File;
import java.io.IOException;

import jakarta.xml.bind.JAXBException;

/**
 * Helpers for price lists (RPV) kept as folders of files.
 */
public class RPVUtil {

    /** Merges all price-list files of a folder into one RichtpreisVerzeichnis. */
    public static RichtpreisVerzeichnis createRpvFromFolder(File dir) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }
}
