/*
 * Maps the two-language columns of a PriMus Excel export onto ExcelRpv's positional arguments, so
 * that German and Italian texts land in the right fields whichever language comes first.
 */
package eu.beltelix.myava.util.excel;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.util.rpv.ExcelRpv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Import of Leistungen from a PriMus Excel export.
 */
public class PriMusImporter {

    /**
     * languageOrder "IT§DE" or "DE§IT" names the language of the first and second text. The first sheet, a header
     * row, then A Kodex, B/C short text 1/2, D/E long text 1/2, F/G unit 1/2, H quantity, I unit price.
     */
    public static List<LeistungPosition> getLeistungen(File f, String languageOrder) throws IOException {
        // Any value not starting with "DE" counts as Italian first. "DE§IT" gives de=0 and it=1,
        // so German comes from columns 1, 3 and 5. "IT§DE" gives de=1, so German comes from
        // columns 2, 4 and 6.
        int de = languageOrder.startsWith("DE") ? 0 : 1;
        int it = 1 - de;
        return ExcelRpv.importLeistungenComposed(new FileInputStream(f), 0, 1, 0, ExcelRpv.PositionSortierung.KODEX, -1, -1,
                1 + de, 1 + it, 3 + de, 3 + it, 5 + de, 5 + it, 8, -1, -1, List.of(), 7, -1, -1, -1, -1, -1);
    }
}
