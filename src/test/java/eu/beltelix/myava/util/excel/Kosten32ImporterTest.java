/*
 * Writes a small Kosten32 workbook to a temporary file and reads it with Kosten32Importer. The
 * repeated code 1.1 adds a second Masse to the same position instead of creating a new one. Each
 * Teilabschnitt name becomes a group, and the Masse references that group's id.
 */
package eu.beltelix.myava.util.excel;

import static eu.beltelix.myava.util.rpv.ExcelRpvTest.bytes;
import static eu.beltelix.myava.util.rpv.ExcelRpvTest.workbook;
import static eu.beltelix.myava.util.rpv.XMLPweTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Kosten32ImporterTest {

    @TempDir
    Path dir;

    @Test
    void positionsWithTeilabschnitteAsGroupValues() throws IOException {
        File f = dir.resolve("k32.xlsx").toFile();
        Files.write(f.toPath(), bytes(workbook(new Object[] {"Kodex", "Kurztext DE", "Kurztext IT", "Langtext DE", "Langtext IT",
            "Einheit DE", "Einheit IT", "EP", "Teilabschnitt", "Menge"},
                new Object[] {"1", "Rohbau", "Grezzo"},
                new Object[] {"1.1", "Mauerwerk", "Muratura", null, null, "m2", "mq", 55, "Haus A", 10},
                new Object[] {"1.1", null, null, null, null, null, null, null, "Haus B", 4})));
        // The groups keep the order in which they first appear, Haus A then Haus B, and leistungen
        // holds 1 before 1.1.
        Kosten32Importer.LeitungenWithGruppen result = Kosten32Importer.getLeistungen(f);
        assertEquals(List.of("Haus A", "Haus B"), List.copyOf(result.gruppen().keySet()));
        LeistungPosition p = result.leistungen().get(1);
        assertEquals("Muratura", text(p, "it", false));
        assertEquals(List.of("10", "4"), p.getMasse().stream().map(m -> m.getA()).toList());
        // The second row of 1.1 has only Teilabschnitt and Menge, so its Masse must point to the
        // Haus B group.
        assertEquals(result.gruppen().get("Haus B").getId(), p.getMasse().get(1).getTeilabschnitt());
    }
}
