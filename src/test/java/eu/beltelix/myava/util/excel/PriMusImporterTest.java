/*
 * Reads a one-row PriMus workbook with two numbered text and unit columns. The language argument,
 * split at §, says which language each numbered column holds.
 */
package eu.beltelix.myava.util.excel;

import static eu.beltelix.myava.util.rpv.ExcelRpvTest.bytes;
import static eu.beltelix.myava.util.rpv.ExcelRpvTest.workbook;
import static eu.beltelix.myava.util.rpv.XMLPweTest.text;
import static eu.beltelix.myava.util.rpv.XMLPweTest.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriMusImporterTest {

    @TempDir
    Path dir;

    @Test
    void theLanguageOrderNamesTheFirstAndSecondText() throws IOException {
        File f = dir.resolve("primus.xlsx").toFile();
        Files.write(f.toPath(), bytes(workbook(new Object[] {"Codice", "Testo 1", "Testo 2", "Esteso 1", "Esteso 2", "U.M. 1", "U.M. 2",
            "Quantità", "Prezzo"}, new Object[] {"A.1", "Scavo", "Aushub", null, null, "mc", "m3", 12, 9.5})));
        // With IT§DE, Testo 1 is read as Italian and U.M. 2 as German, so the German unit is m3.
        // Quantità becomes the Masse and Prezzo the unit price.
        LeistungPosition it = PriMusImporter.getLeistungen(f, "IT§DE").getFirst();
        assertEquals("Scavo", text(it, "it", false));
        assertEquals("m3", unit(it, "de"));
        assertEquals("12", it.getMasse().getFirst().getA());
        assertEquals(0, new BigDecimal("9.5").compareTo(it.getEinheitspreis()));
        // Reversing the order to DE§IT makes the same first text German.
        assertEquals("Scavo", text(PriMusImporter.getLeistungen(f, "DE§IT").getFirst(), "de", false));
    }
}
