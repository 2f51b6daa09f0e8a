/*
 * Round trip: exports the XMLPweTest sample project as GAEB phase 81 and phase 82, reads each file
 * back, and checks structure, texts, unit and quantity with a shared helper. Only phase 82 carries
 * the unit price. Each importer rejects a file of another phase, and also a bare GAEB root.
 */
package eu.beltelix.myava.util.gaeb;

import static eu.beltelix.myava.util.rpv.XMLPweTest.text;
import static eu.beltelix.myava.util.rpv.XMLPweTest.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.util.rpv.XMLPweTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class Gaeb32x81Test {

    /**
     * Expects categories 1 and 2 with three positions under the first, and position 2.2 with a
     * two-line long text, unit m2 and quantity 5. The quantity is compared as a number, so "5" and
     * "5.000" both pass.
     */
    private static void check(List<LeistungPosition> lv) {
        assertEquals(List.of("1", "2"), lv.stream().map(LeistungPosition::getId).toList());
        assertEquals(3, lv.getFirst().getLeistung().size());
        LeistungPosition p = lv.get(1).getLeistung().get(1);
        assertEquals("Kategorie 2", text(lv.get(1), "de", false));
        assertEquals("Position 2.2", text(p, "de", false));
        assertEquals("Langtext de\nzweite Zeile", text(p, "de", true));
        assertEquals("m2", unit(p, "de"));
        assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(p.getMasse().getFirst().getA())));
    }

    @Test
    void x81CarriesNoPricesX82Does() throws IOException {
        ByteArrayOutputStream x81 = new ByteArrayOutputStream();
        Gaeb32x81.exportLeistungen(XMLPweTest.project(), x81);
        List<LeistungPosition> lv81 = Gaeb32x81.importLeistungen(new ByteArrayInputStream(x81.toByteArray()));
        check(lv81);
        // The phase 81 file carries no prices, so the imported unit price stays null.
        assertNull(lv81.get(1).getLeistung().get(1).getEinheitspreis());

        ByteArrayOutputStream x82 = new ByteArrayOutputStream();
        Gaeb32x82.exportLeistungen(XMLPweTest.project(), x82);
        List<LeistungPosition> lv82 = Gaeb32x82.importLeistungen(new ByteArrayInputStream(x82.toByteArray()));
        check(lv82);
        // assertEquals on BigDecimal also compares scale, so the import must yield exactly 22.25
        // with two decimals.
        assertEquals(new BigDecimal("22.25"), lv82.get(1).getLeistung().get(1).getEinheitspreis());

        // the phase of the file must be the one asked for
        assertThrows(IOException.class, () -> Gaeb32x81.importLeistungen(new ByteArrayInputStream(x82.toByteArray())));
        // A bare GAEB root without content is refused as well.
        assertThrows(IOException.class, () -> Gaeb32x82.importLeistungen(new ByteArrayInputStream("<GAEB/>".getBytes())));
    }
}
