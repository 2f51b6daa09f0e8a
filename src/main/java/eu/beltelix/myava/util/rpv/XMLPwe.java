package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Import and export of Leistungen in the "XML Pwe" format.
 */
public class XMLPwe {

    /**
     * Reads the positions as a flat list with dotted ids; order "IT§DE" or "DE§IT" names the
     * language of the first and second text.
     */
    public static List<LeistungPosition> importLeistungen(InputStream is, String order) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void exportLeistungen(Project project, OutputStream os) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
