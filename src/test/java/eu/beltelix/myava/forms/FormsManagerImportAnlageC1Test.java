/*
 * Writes small Anlage C1 workbooks, each with a header row, a group row "1" and a position row
 * "1.1", then imports them with importAnlageC1. It checks how the texts, units and quantity are
 * spread over German and Italian, for one file and for two.
 */
package eu.beltelix.myava.forms;

import static eu.beltelix.myava.util.rpv.ExcelRpvTest.bytes;
import static eu.beltelix.myava.util.rpv.ExcelRpvTest.workbook;
import static eu.beltelix.myava.util.rpv.XMLPweTest.text;
import static eu.beltelix.myava.util.rpv.XMLPweTest.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormsManagerImportAnlageC1Test {

    @TempDir
    Path dir;

    /**
     * The position row leaves the long text null and carries the unit, the quantity 3 and the
     * price 12. The short texts are the given word followed by the row number.
     */
    private File file(String name, String kurz, String einheit) throws IOException {
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), bytes(workbook(new Object[] {"Nr", "Text", "Langtext", "Einheit", "Menge", "Preis"},
                new Object[] {"1", kurz + " 1"}, new Object[] {"1.1", kurz + " 1.1", null, einheit, 3, 12})));
        return f;
    }

    @Test
    void oneFileServesBothLanguagesTwoFilesAreJoinedByKodex() throws IOException {
        // With a single file, the same short text fills both de and it.
        List<LeistungPosition> one = FormsManager.importAnlageC1(file("de.xlsx", "Mauer", "m2"));
        assertEquals(List.of("Mauer 1.1", "Mauer 1.1"), List.of(text(one.get(1), "de", false), text(one.get(1), "it", false)));
        // The quantity 3 from the sheet becomes A of the position's first quantity line.
        assertEquals("3", one.get(1).getMasse().getFirst().getA());

        // With two files, the first gives the de texts and the second the it texts, joined row by
        // row on the Kodex 1.1. Each language also keeps its own unit.
        List<LeistungPosition> two = FormsManager.importAnlageC1(file("de.xlsx", "Mauer", "m2"), file("it.xlsx", "Muro", "mq"));
        assertEquals(List.of("Mauer 1.1", "Muro 1.1"), List.of(text(two.get(1), "de", false), text(two.get(1), "it", false)));
        assertEquals(List.of("m2", "mq"), List.of(unit(two.get(1), "de"), unit(two.get(1), "it")));
    }
}
