package eu.beltelix.myava.util.excel;

import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Import of Leistungen from a PriMus Excel export.
 */
public class PriMusImporter {

    /** languageOrder "IT§DE" or "DE§IT" names the language of the first and second text. */
    public static List<LeistungPosition> getLeistungen(File f, String languageOrder) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
