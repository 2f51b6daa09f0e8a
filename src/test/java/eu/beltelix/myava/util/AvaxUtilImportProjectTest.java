/*
 * Checks the three-step import of one project into another. First updateTeilabschnitt and
 * updateGruppe rewrite the imported project's Teilabschnitt and group references according to
 * chosen mappings. Then importProject merges the imported positions into the target. The order
 * matters: the references must point at target values before importProject copies them. Both
 * projects start from XMLPweTest.project(); the imported one adds position 4, its own group Los
 * and its own Teilabschnitt u.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.rpv.XMLPweTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvaxUtilImportProjectTest {

    /**
     * Each value id is the group id followed by the value name, so gruppe("x", "Los", "A", "B")
     * makes values xA and xB. The test relies on this for references like xA and for the expected
     * g1Süd.
     */
    private static Gruppe gruppe(String id, String name, String... werte) {
        Gruppe g = new Gruppe();
        g.setId(id);
        g.setName(name);
        for (String w : werte) {
            Gruppe.Wert gw = new Gruppe.Wert();
            gw.setId(id + w);
            gw.setName(w);
            g.getWert().add(gw);
        }
        return g;
    }

    @Test
    void groupsAndTeilabschnitteAreMappedThenThePositionsMerged() {
        Project target = XMLPweTest.project();
        Gruppe bau = gruppe("g1", "Bauabschnitt", "Nord", "Süd");
        ProjectUtil.getInformation(target).getGruppe().add(bau);
        ProjectUtil.getInformation(target).setTeilabschnitt(gruppe("t", "TA", "EG"));

        Project imported = XMLPweTest.project();
        LeistungPosition neu = new LeistungPosition();
        neu.setId("4");
        imported.getLeistung().getFirst().getLeistung().add(neu);
        Gruppe other = gruppe("x", "Los", "A", "B");
        ProjectUtil.getInformation(imported).getGruppe().add(other);
        ProjectUtil.getInformation(imported).setTeilabschnitt(gruppe("u", "TA", "OG", "KG"));
        LeistungPosition p11 = imported.getLeistung().getFirst().getLeistung().getFirst();
        // xA goes on the existing position p11 and xB on the new position 4, so both an existing
        // and a new position are remapped.
        for (String wert : List.of("xA", "xB")) {
            PositionGruppe pg = new PositionGruppe();
            pg.setRef("x");
            pg.setWertRef(wert);
            (wert.equals("xA") ? p11 : neu).getGruppe().add(pg);
        }
        // The first line of p11 is put in uOG and a new line with A=7 in uKG, one for each kind of
        // Teilabschnitt choice.
        p11.getMasse().getFirst().setTeilabschnitt("uOG");
        Masse kg = new Masse();
        kg.setA("7");
        kg.setTeilabschnitt("uKG");
        p11.getMasse().add(kg);

        // "Los" goes into "Bauabschnitt": A onto Süd, B new; OG onto EG, KG cleared
        AvaxUtil.updateTeilabschnitt(target.getInformation().getTeilabschnitt().getWert(), imported,
                Map.of(imported.getInformation().getTeilabschnitt().getWert().get(0),
                        new AvaxUtil.GruppeWertWahl(target.getInformation().getTeilabschnitt().getWert().getFirst()),
                        imported.getInformation().getTeilabschnitt().getWert().get(1), AvaxUtil.GruppeWertWahl.NOT_SET));
        // Group Los is mapped onto Bauabschnitt; value A goes to the existing Süd (index 1), and
        // value B is NEW, so a value B is appended to Bauabschnitt.
        AvaxUtil.updateGruppe(target.getInformation().getGruppe(), imported, Map.of(other, new AvaxUtil.GruppeWahl(bau)),
                Map.of(other.getWert().get(0), new AvaxUtil.GruppeWertWahl(bau.getWert().get(1)), other.getWert().get(1), AvaxUtil.GruppeWertWahl.NEW));
        AvaxUtil.importProject(target, imported);

        // The target still has its single group and its single Teilabschnitt value; mapped groups
        // are merged, not added.
        assertEquals(1, target.getInformation().getGruppe().size());
        assertEquals(List.of("Nord", "Süd", "B"), bau.getWert().stream().map(Gruppe.Wert::getName).toList());
        assertEquals(1, target.getInformation().getTeilabschnitt().getWert().size());
        LeistungPosition t11 = target.getLeistung().getFirst().getLeistung().getFirst();
        assertEquals("g1Süd", t11.getGruppe().getFirst().getWertRef());
        // The target's own line comes first, then the two imported lines. The OG line now refers
        // to tEG, and the KG line, mapped to NOT_SET, has its Teilabschnitt cleared.
        assertEquals(List.of("1", "1", "7"), t11.getMasse().stream().map(Masse::getA).toList());
        assertEquals("tEG", t11.getMasse().get(1).getTeilabschnitt());
        assertNull(t11.getMasse().get(2).getTeilabschnitt());
        // Position 4 exists only in the import, so it is added as the fourth child of the first
        // category.
        LeistungPosition t14 = target.getLeistung().getFirst().getLeistung().get(3);
        assertEquals("4", t14.getId());
        // Its former reference xB now points at the value B appended to Bauabschnitt.
        assertEquals(bau.getWert().get(2).getId(), t14.getGruppe().getFirst().getWertRef());
        // toString is the text of a choice: <neu> for NEW, otherwise the name of the chosen value.
        assertEquals("<neu>", AvaxUtil.GruppeWahl.NEW.toString());
        assertEquals("Süd", new AvaxUtil.GruppeWertWahl(bau.getWert().get(1)).toString());
    }
}
