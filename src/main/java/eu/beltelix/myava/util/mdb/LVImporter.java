package eu.beltelix.myava.util.mdb;

import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Import of Leistungen from an LV file.
 */
public class LVImporter {

    public static List<LeistungPosition> getLeistungen(File f) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
