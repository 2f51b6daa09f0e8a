/*
 * Gives the X82 phase, whose files also carry unit prices and totals, the same public entry points
 * as Gaeb32x81 by passing GAEB32_TYP.X82 to its shared methods.
 */
package eu.beltelix.myava.util.gaeb;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Import and export of Leistungen as GAEB DA XML 3.2, exchange phase X82.
 */
public class Gaeb32x82 {

    public static List<LeistungPosition> importLeistungen(InputStream is) throws IOException {
        // Import rejects any file whose DP is not 82.
        return Gaeb32x81.importLeistungen(is, GAEB32_TYP.X82);
    }

    public static void exportLeistungen(Project project, OutputStream os) throws IOException {
        Gaeb32x81.exportLeistungen(project, os, GAEB32_TYP.X82);
    }
}
