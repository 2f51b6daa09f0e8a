/*
 * Feeds XCA XML documents into XCAImporter and applies them to the XMLPweTest sample project. The
 * first test imports twice: the second file is first run dry and then applied. It must update W1,
 * delete W2, and create a new position for B1 from the given price list. The second test asks for
 * a position per line and checks that the copy gets text and unit objects of its own, so editing
 * the copy leaves the original unchanged.
 */
package eu.beltelix.myava.util.bim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.bim.xca.XCAImporter;
import eu.beltelix.myava.util.bim.xca.XCALine;
import eu.beltelix.myava.util.rpv.XMLPweTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class XCAImporterTest {

    /**
     * Wraps the line elements in an xca root before parsing; importMassen rejects any other root
     * with an IOException, as the end of the first test shows.
     */
    private static List<XCALine> xca(String lines) throws IOException {
        return XCAImporter.importMassen(new ByteArrayInputStream(("<xca>" + lines + "</xca>").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void aReimportUpdatesOneLineDeletesOneAndAddsANewPositionFromThePriceList() throws IOException {
        Project project = XMLPweTest.project();
        RichtpreisVerzeichnis rpv = new RichtpreisVerzeichnis();
        RichtpreisPosition rp3 = new RichtpreisPosition();
        rp3.setId("3");
        RichtpreisPosition rp31 = new RichtpreisPosition();
        rp31.setId("1");
        LanguageStringUtil.retrieveOrInitBeschreibung(rp31.getBeschreibung(), "de").setKurztext("Estrich");
        rp3.getRichtpreis().add(rp31);
        rpv.getRichtpreis().add(rp3);

        List<XCALine> first = xca("""
                <line codetext="1.1" allrightCompId="W1" nomeOggetto="Wand 1" quantita="2,5*3"/>
                <line codetext="1.1" allrightCompId="W2" nomeOggetto="Wand 2" quantita="4"/>""");
        // Applied at once: both lines land as Masse rows on position 1.1, next to its existing row
        // "1", and the comma in 2,5*3 is turned into a dot.
        XCAImporter.updateProject(project, first, List.of(), false, Set.of("MASSE_NOME_OGGETTO"), true);
        List<Masse> lines = project.getLeistung().getFirst().getLeistung().getFirst().getMasse();
        assertEquals(List.of("1", "2.5*3", "4"), lines.stream().map(Masse::getA).toList());

        List<XCALine> second = xca("""
                <line codetext="1.1" allrightCompId="W1" nomeOggetto="Wand 1" quantita="2,5*3.2"/>
                <line codetext="3.1" allrightCompId="B1" nomeOggetto="Boden" quantita="20"/>""");
        // Dry run: W2 is absent from the new file and so is reported deleted, W1 has changed and
        // its update holds the old row 2.5*3 as m1, and B1 on 3.1 is new. The project still has
        // three rows.
        XCAImporter.XCAUpdateResult dry = XCAImporter.updateProject(project, second, List.of(rpv), false, Set.of("MASSE_NOME_OGGETTO"), false);
        assertEquals(List.of("W2"), List.copyOf(dry.allrightCompIdsDeleted.keySet()));
        assertEquals("2.5*3", dry.allrightCompIdsUpdated.get("W1").getFirst().m1.getA());
        assertEquals("B1", dry.allrightCompIdsNew.getFirst().allrightCompId);
        assertEquals(3, lines.size());

        XCAImporter.updateProject(project, second, List.of(rpv), false, Set.of("MASSE_NOME_OGGETTO"), true);
        // Applying removes the row of W2 and replaces the formula of W1 in place, which leaves "1"
        // and "2.5*3.2".
        assertEquals(List.of("1", "2.5*3.2"), lines.stream().map(Masse::getA).toList());
        // Code 3.1 has no position in the project, so a third category is added whose position
        // takes the price-list text Estrich. The object name Boden becomes the description of its
        // row.
        LeistungPosition estrich = project.getLeistung().get(2).getLeistung().getFirst();
        assertEquals("Estrich", XMLPweTest.text(estrich, "de", false));
        assertEquals("Boden", estrich.getMasse().getFirst().getBeschreibung().getFirst().getValue());
        assertThrows(IOException.class, () -> XCAImporter.importMassen(new ByteArrayInputStream("<pwe/>".getBytes())));
    }

    @Test
    void aPositionPerLineGetsTextsAndUnitOfItsOwn() throws IOException {
        Project project = XMLPweTest.project();
        // The fourth argument true puts the line on a new position of its own, 1-1 beside 1.1,
        // with the quantity 4.
        XCAImporter.updateProject(project, xca("<line codetext=\"1.1\" allrightCompId=\"W1\" quantita=\"4\"/>"), List.of(), true, Set.of(), true);
        LeistungPosition original = project.getLeistung().getFirst().getLeistung().getFirst();
        LeistungPosition copy = project.getLeistung().getFirst().getLeistung().getLast();
        assertEquals(List.of("1.1-1", "Position 1.1", "4"), List.of("1." + copy.getId(), XMLPweTest.text(copy, "de", false), copy.getMasse().getFirst().getA()));
        // Changing the copy's text and unit must not reach the original, which keeps "Position
        // 1.1" and m2.
        LanguageStringUtil.retrieveOrInitBeschreibung(copy.getBeschreibung(), "de").setKurztext("Wand");
        LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(copy.getMasseinheit().getBeschreibung(), "de").setValue("m");
        assertEquals(List.of("Position 1.1", "m2"), List.of(XMLPweTest.text(original, "de", false),
                LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(original.getMasseinheit().getBeschreibung(), "de").getValue()));
    }
}
