/*
 * Builds Access databases with Jackcess in a temporary folder and reads them with LVImporter and
 * ArchitextImporter. The rows are written out of order, with child 1.1 before parent 1, and the
 * importer must return parents before their children. Each importer looks for its own table name:
 * LV for LVImporter and Positionen for ArchitextImporter. ArchitextImporter refuses a file that
 * holds only an LV table.
 */
package eu.beltelix.myava.util.mdb;

import static eu.beltelix.myava.util.rpv.XMLPweTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.beltelix.myava.project._2017.LeistungPosition;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LVImporterTest {

    @TempDir
    Path dir;

    /**
     * Creates a V2000 database with one table of the given name. The table has a text Kodex, six
     * memo columns for short text, long text and unit in German and Italian, a double quantity and
     * a money unit price. The try block closes the database, so the file is complete before it is
     * read.
     */
    private File database(String name, String table) throws IOException {
        File f = dir.resolve(name).toFile();
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, f)) {
            TableBuilder tb = new TableBuilder(table).addColumn(new ColumnBuilder("Kodex", DataType.TEXT));
            for (String c : List.of("KurztextDe", "KurztextIt", "LangtextDe", "LangtextIt", "EinheitDe", "EinheitIt")) {
                tb.addColumn(new ColumnBuilder(c, DataType.MEMO));
            }
            Table t = tb.addColumn(new ColumnBuilder("Menge", DataType.DOUBLE)).addColumn(new ColumnBuilder("Einheitspreis", DataType.MONEY))
                    .toTable(db);
            t.addRow("1.1", "Fenster", "Finestra", null, null, "St", "pz", 4.0, new BigDecimal("310.5"));
            // Category rows carry nulls for quantity and price.
            t.addRow("1", "Ausbau", "Finiture", null, null, null, null, null, null);
            t.addRow("1.2", "Tür", "Porta", "Innentür", null, "St", "pz", 2.0, new BigDecimal("480"));
            t.addRow("2", "Dach", "Tetto", null, null, null, null, null, null);
        }
        return f;
    }

    @Test
    void lvAndArchitextTablesGiveFourPositionsParentsFirst() throws IOException {
        List<LeistungPosition> lv = LVImporter.getLeistungen(database("a.lv", "LV"));
        // The expected order is 1, 1.1, 1.2, 2, although the rows were written as 1.1, 1, 1.2, 2.
        assertEquals(List.of("1", "1.1", "1.2", "2"), lv.stream().map(LeistungPosition::getId).toList());
        assertEquals("Finestra", text(lv.get(1), "it", false));
        // The quantity 4.0 from the double column comes back as "4".
        assertEquals("4", lv.get(1).getMasse().getFirst().getA());
        assertEquals(0, new BigDecimal("310.5").compareTo(lv.get(1).getEinheitspreis()));

        assertEquals(4, ArchitextImporter.getLeistungen(database("b.mdb", "Positionen")).size());
        assertThrows(IOException.class, () -> ArchitextImporter.getLeistungen(database("c.mdb", "LV")));
    }
}
