/*
 * Reads an ArchVision sheet built in memory with the ExcelRpvTest helpers and applies it to the
 * shared sample project from XMLPweTest in three steps. A dry run reports the new object without
 * changing the project. A real run adds a copied position for it. A repeated dry run with the same
 * lines then reports nothing at all.
 */
package eu.beltelix.myava.util.bim;

import static eu.beltelix.myava.util.rpv.ExcelRpvTest.bytes;
import static eu.beltelix.myava.util.rpv.ExcelRpvTest.workbook;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.bim.archvision.ArchVisionImporter;
import eu.beltelix.myava.util.bim.archvision.ArchVisionLine;
import eu.beltelix.myava.util.rpv.XMLPweTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArchVisionImporterTest {

    @Test
    void aSheetOfObjectsIsComparedThenApplied() throws IOException {
        // The row without an ID is dropped on import, leaving one line: ID 17 on tariff 2.1.
        List<ArchVisionLine> lines = ArchVisionImporter.importMassen(new ByteArrayInputStream(bytes(workbook(
                new Object[] {"ID", "Tariffa", "Descrizione", "A", "B", "C"},
                new Object[] {"17", "2.1", "Solaio", 5, 4.5}, new Object[] {null, "2.1", "senza id", 1}))));
        assertEquals(1, lines.size());
        Project project = XMLPweTest.project();
        // The last flag false makes this a dry run, so category 2 still holds its two positions
        // afterwards.
        ArchVisionImporter.ArchVisionUpdateResult dry = ArchVisionImporter.updateProject(project, lines, List.of(), true, false);
        assertEquals("17", dry.archvisionIdsNew.getFirst().id);
        assertEquals(2, project.getLeistung().get(1).getLeistung().size());

        // The same call with the last flag true writes the changes into the project.
        ArchVisionImporter.updateProject(project, lines, List.of(), true, true);
        // a position of its own beside 2.1, a copy of it
        var copy = project.getLeistung().get(1).getLeistung().getLast();
        // The copy gets the id 1-1 and the text of 2.1. Its Masse takes A and B from the sheet and
        // the Descrizione as its description.
        assertEquals("1-1", copy.getId());
        assertEquals("Position 2.1", XMLPweTest.text(copy, "de", false));
        Masse m = copy.getMasse().getFirst();
        assertEquals(List.of("5", "4.5", "Solaio"), List.of(m.getA(), m.getB(), m.getBeschreibung().getFirst().getValue()));
        // the same file again changes nothing
        ArchVisionImporter.ArchVisionUpdateResult again = ArchVisionImporter.updateProject(project, lines, List.of(), true, false);
        assertEquals(0, again.archvisionIdsUpdated.size() + again.archvisionIdsNew.size() + again.archvisionIdsDeleted.size());
    }
}
