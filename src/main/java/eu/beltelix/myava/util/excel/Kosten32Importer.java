/*
 * Reads a Kosten32 Excel sheet twice through ExcelRpv: once for the positions and once for their
 * quantity lines keyed by Kodex. It then attaches each position's quantity lines and replaces each
 * Teilabschnitt name with the id of a new group value. Names are gathered in first-seen order.
 */
package eu.beltelix.myava.util.excel;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.rpv.ExcelRpv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Import of Leistungen from a Kosten32 Excel file, with its Teilabschnitte as group values.
 */
public class Kosten32Importer {

    /** The imported positions and the group values found, keyed by their name. */
    public record LeitungenWithGruppen(Map<String, Gruppe.Wert> gruppen, List<LeistungPosition> leistungen) {}

    /**
     * The first sheet, a header row, then one row per quantity line: A Kodex, B/C Kurztext de/it, D/E Langtext
     * de/it, F/G Einheit de/it, H Einheitspreis, I Teilabschnitt, J Menge; a repeated Kodex adds a quantity line.
     * Each Teilabschnitt name becomes a new group value.
     */
    public static LeitungenWithGruppen getLeistungen(File f) throws IOException {
        // The numbers are zero-based column indexes that match the layout in the Javadoc: 0 for
        // Kodex, 1 to 6 for the texts and units, and 7 for the unit price. A value of -1 marks a
        // field not read. Sheet 0 is used and one header row is skipped.
        List<LeistungPosition> leistungen = ExcelRpv.importLeistungenComposed(new FileInputStream(f), 0, 1, 0,
                ExcelRpv.PositionSortierung.KODEX, -1, -1, 1, 2, 3, 4, 5, 6, 7, -1, -1, List.of(), -1, -1, -1, -1, -1, -1);
        // This second pass reads the quantity lines, with the Teilabschnitt in column 8 and the
        // Menge in column 9, grouped by Kodex.
        Map<String, List<Masse>> massen = ExcelRpv.importMassen(new FileInputStream(f), 0, 1, 0, 8, -1, -1, 9, -1, -1, -1, -1, -1);
        Map<String, Gruppe.Wert> gruppen = new LinkedHashMap<>();
        for (LeistungPosition lp : leistungen) {
            for (Masse m : massen.getOrDefault(lp.getId(), List.of())) {
                if (m.getTeilabschnitt() != null) {
                    // Every quantity line with the same Teilabschnitt name shares one group value,
                    // created on first sight. The name stored on the line is then overwritten by
                    // that value's id.
                    m.setTeilabschnitt(gruppen.computeIfAbsent(m.getTeilabschnitt(), name -> {
                        Gruppe.Wert w = ProjectUtil.createGruppeWert();
                        w.setName(name);
                        return w;
                    }).getId());
                }
                // Quantity lines whose Kodex matches no imported position are never attached,
                // because only the Kodexes in leistungen are looked up.
                lp.getMasse().add(m);
            }
        }
        return new LeitungenWithGruppen(gruppen, leistungen);
    }
}
