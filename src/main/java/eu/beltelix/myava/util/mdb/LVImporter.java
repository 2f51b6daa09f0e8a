/*
 * Opens an Access database with Jackcess and turns each row of one table into a flat
 * LeistungPosition. Each position gets German and Italian texts and units, one Masse line from
 * Menge and a unit price. The result is sorted by Kodex after the whole table is read.
 */
package eu.beltelix.myava.util.mdb;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.StringUtil;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Import of Leistungen from an LV file.
 */
public class LVImporter {

    /** An LV file is an Access database with the table "LV" (columns as README describes). */
    public static List<LeistungPosition> getLeistungen(File f) throws IOException {
        return read(f, "LV");
    }

    /**
     * Reads the positions of the table, opened read-only, as a flat list with dotted ids (parents first): Kodex,
     * KurztextDe/It, LangtextDe/It, EinheitDe/It, Menge and Einheitspreis.
     */
    static List<LeistungPosition> read(File f, String tableName) throws IOException {
        List<LeistungPosition> result = new ArrayList<>();
        // The database is opened read-only and closed by try-with-resources, including when the
        // missing-table error below is thrown.
        try (Database db = new DatabaseBuilder(f).setReadOnly(true).open()) {
            Table table = db.getTable(tableName);
            // A missing table is reported as an IOException naming the table and file.
            if (table == null) {
                throw new IOException("Tabelle/tabella " + tableName + " fehlt/mancante: " + f.getName());
            }
            for (Row row : table) {
                Object kodex = row.get("Kodex");
                // Rows without a usable Kodex, null or blank, are skipped rather than reported.
                if (kodex == null || kodex.toString().isBlank()) {
                    continue;
                }
                LeistungPosition lp = new LeistungPosition();
                lp.setId(kodex.toString().trim());
                // The column suffixes "De" and "It" are lowercased to "de" and "it" for the
                // language codes of texts and units.
                for (String lang : List.of("De", "It")) {
                    String kurz = row.getString("Kurztext" + lang);
                    String langtext = row.getString("Langtext" + lang);
                    // A description in a language is created only when that language has a short
                    // or long text, so no empty entries are added.
                    if (kurz != null || langtext != null) {
                        Position.Beschreibung b = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), lang.toLowerCase());
                        b.setKurztext(kurz);
                        b.setLangtext(langtext);
                    }
                    String einheit = row.getString("Einheit" + lang);
                    if (einheit != null) {
                        // Both languages share one Masseinheit, made on the first unit found.
                        if (lp.getMasseinheit() == null) {
                            lp.setMasseinheit(new Masseinheit());
                        }
                        LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), lang.toLowerCase()).setValue(einheit);
                    }
                }
                // Menge must be a Number; null or text values add no quantity line.
                if (row.get("Menge") instanceof Number menge) {
                    Masse m = new Masse();
                    // The number goes through its string form, and trailing zeros are dropped
                    // without exponent notation; for example, Double 10.0 becomes "10" and 12.50
                    // becomes "12.5".
                    m.setA(new BigDecimal(menge.toString()).stripTrailingZeros().toPlainString());
                    lp.getMasse().add(m);
                }
                if (row.get("Einheitspreis") instanceof Number ep) {
                    // Building the BigDecimal from the string form gives the printed decimal value
                    // of a double, not its binary expansion.
                    lp.setEinheitspreis(new BigDecimal(ep.toString()));
                }
                result.add(lp);
            }
        }
        // Sorting happens only after all rows are read, so the order of rows in the table does not
        // affect the result.
        result.sort((a, b) -> StringUtil.compare(a.getId(), b.getId(), true));
        return result;
    }
}
