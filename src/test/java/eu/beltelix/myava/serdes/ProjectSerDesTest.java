/*
 * Builds a small project and checks two ProjectSerDes operations on it. The project has an
 * information group, a nested position with a quantity line and a subtotal, and an Abrechnung with
 * a Massbuch. The first test saves the project to a file, reads it back, and compares both the
 * full marshalled XML and a set of single fields. The second test deep-copies a position tree,
 * changes the copy and checks that the source is unchanged. The helpers build new objects on every
 * call, so the tests share no state.
 */
package eu.beltelix.myava.serdes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectSerDesTest {

    /**
     * JUnit injects a new directory for each test and deletes it afterwards; saveProject writes
     * test.avax into it.
     */
    @TempDir
    Path dir;

    /**
     * Gives the position one German description whose langtext holds a newline and the characters
     * <, & and >, so the round trip proves these survive escaping on write and unescaping on read.
     */
    private static LeistungPosition position(String id, String kurztext) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        Position.Beschreibung b = new Position.Beschreibung();
        b.setLang("de");
        b.setKurztext(kurztext);
        b.setLangtext("Zeile 1\nZeile 2 <&>");
        lp.getBeschreibung().add(b);
        return lp;
    }

    /**
     * Generic over Masse, so MasseBaufortschritt and MasseVariante come back with their own type
     * and the caller can still set subclass fields such as datum or variante on the result.
     */
    private static <M extends Masse> M masse(M m, String a, String b) {
        m.setA(a);
        m.setB(b);
        LanguageString text = new LanguageString();
        text.setLang("de");
        text.setValue("Wand Nord");
        m.getBeschreibung().add(text);
        return m;
    }

    /**
     * The tree is a Gruppe g1 with value w1, and a category 01 holding leaf 01 with a 2,5 × 3
     * line, a subtotal line and a reference to g1/w1. It also has an Abrechnung with one final
     * Baufortschritt and one Massbuch line that holds a dated progress quantity and a variant
     * quantity.
     */
    private static Project sampleProject() throws Exception {
        Project p = new Project();
        Information info = new Information();
        info.setLang("de");
        Gruppe gruppe = new Gruppe();
        gruppe.setId("g1");
        gruppe.setName("Geschoss");
        Gruppe.Wert wert = new Gruppe.Wert();
        wert.setId("w1");
        wert.setName("EG");
        gruppe.getWert().add(wert);
        info.getGruppe().add(gruppe);
        p.setInformation(info);

        LeistungPosition leaf = position("01", "Mauerwerk");
        leaf.setTyp(LeistungTyp.NACH_MASS);
        leaf.getMasse().add(masse(new Masse(), "2,5", "3"));
        Masse summe = new Masse();
        summe.setZwischensumme(true);
        leaf.getMasse().add(summe);
        PositionGruppe pg = new PositionGruppe();
        pg.setRef("g1");
        pg.setWertRef("w1");
        leaf.getGruppe().add(pg);
        // Parent and leaf both use the id 01, so the leaf's full code is 01.01, the code the
        // Massbuch line below refers to.
        LeistungPosition parent = position("01", "Rohbau");
        parent.getLeistung().add(leaf);
        p.getLeistung().add(parent);

        Project.Abrechnung abrechnung = new Project.Abrechnung();
        Baufortschritt bf = new Baufortschritt();
        bf.setId("1");
        bf.setEndstand(true);
        abrechnung.getBaufortschritt().add(bf);
        MassbuchPosition mp = new MassbuchPosition();
        mp.setLeistungId("01.01");
        mp.setTyp(LeistungTyp.NACH_MASS);
        MasseBaufortschritt mbf = masse(new MasseBaufortschritt(), "4", null);
        mbf.setDatum(DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-05-17"));
        mp.getMasseBaufortschritt().add(mbf);
        MasseVariante mv = masse(new MasseVariante(), "1", "2");
        mv.setVariante(2);
        mp.getMasseVariante().add(mv);
        abrechnung.getMassbuch().add(mp);
        p.setAbrechnung(abrechnung);
        return p;
    }

    /**
     * Marshals into an in-memory buffer and decodes it as UTF-8. Original and copy go through the
     * same call with the same flag, so the two strings are comparable.
     */
    private static String xml(Project p) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProjectSerDes.marshalProject(p, out, true);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void savedProjectReadsBackWithTheSameContent() throws Exception {
        Project p = sampleProject();
        File f = dir.resolve("test.avax").toFile();
        ProjectSerDes.saveProject(p, f);

        Project read;
        try (InputStream is = new FileInputStream(f)) {
            read = ProjectSerDes.unmarshalProject(is);
        }
        // Comparing the whole XML text catches any field that is lost or changed in the round
        // trip, not only the fields asserted below.
        assertEquals(xml(p), xml(read));

        LeistungPosition leaf = read.getLeistung().getFirst().getLeistung().getFirst();
        assertEquals("Mauerwerk", leaf.getBeschreibung().getFirst().getKurztext());
        assertEquals("Zeile 1\nZeile 2 <&>", leaf.getBeschreibung().getFirst().getLangtext());
        assertEquals("2,5", leaf.getMasse().getFirst().getA());
        assertTrue(leaf.getMasse().getLast().isZwischensumme());
        // Neupreis is never set in sampleProject, so this checks that an unset flag reads back as
        // false.
        assertFalse(leaf.isNeupreis());
        assertEquals("w1", read.getInformation().getGruppe().getFirst().getWert().getFirst().getId());
        assertTrue(read.getAbrechnung().getBaufortschritt().getFirst().isEndstand());
        MassbuchPosition mp = read.getAbrechnung().getMassbuch().getFirst();
        // Only the day is checked; the date was written from the string 2024-05-17.
        assertEquals(17, mp.getMasseBaufortschritt().getFirst().getDatum().getDay());
        // The line must come back as MasseVariante, not as plain Masse, and keep its variant 2.
        assertInstanceOf(MasseVariante.class, mp.getMasseVariante().getFirst());
        assertEquals(2, mp.getMasseVariante().getFirst().getVariante());
    }

    @Test
    void deepCopyIsIndependentOfItsSource() throws Exception {
        LeistungPosition source = sampleProject().getLeistung().getFirst();
        LeistungPosition copy = ProjectSerDes.deepCopyJAXB(source);
        assertEquals("Mauerwerk", copy.getLeistung().getFirst().getBeschreibung().getFirst().getKurztext());

        // Changes the copy's text and empties its quantity list. If the copy shared objects with
        // the source, the source would read "geändert" and have 0 lines instead of its 2 (the
        // quantity line and the subtotal).
        copy.getLeistung().getFirst().getBeschreibung().getFirst().setKurztext("geändert");
        copy.getLeistung().getFirst().getMasse().clear();
        assertEquals("Mauerwerk", source.getLeistung().getFirst().getBeschreibung().getFirst().getKurztext());
        assertEquals(2, source.getLeistung().getFirst().getMasse().size());
    }
}
