/*
 * Reads Leistungen from an Architext Access file by delegating to LVImporter with a different
 * table name.
 */
package eu.beltelix.myava.util.mdb;

import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Import of Leistungen from an Architext MS Access (.mdb) file.
 */
public class ArchitextImporter {

    /** The table "Positionen", with the columns of an LV file. */
    public static List<LeistungPosition> getLeistungen(File f) throws IOException {
        // Rows are read exactly as for an LV file, with the same column names and sorting.
        return LVImporter.read(f, "Positionen");
    }
}
