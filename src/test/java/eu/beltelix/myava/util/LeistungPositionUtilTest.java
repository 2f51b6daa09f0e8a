/*
 * Builds a fixed two-category project and checks the filters and group totals of
 * LeistungPositionUtil, and group removal through AvaxUtil.updateProject. kodexe flattens a tree,
 * depth first, into full codes, so results compare as plain lists. Some filters change the list
 * they are given, so every use calls project() again for a new tree.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The filter steps of the Zusammenfassung and the group totals by type.
 */
public class LeistungPositionUtilTest {

    /** 01 with 01.01 (NACH_MASS, OG1, group value g1) and 01.02 (PAUSCHAL, OS3); 02 with 02.01 (SICHERHEIT, OG1). */
    public static Project project() {
        Project p = new Project();
        LeistungPosition k1 = position("01", null, null, null, null);
        k1.getLeistung().add(position("01", LeistungTyp.NACH_MASS, "OG1", "10", "2"));
        k1.getLeistung().get(0).getGruppe().add(positionGruppe("g", "g1"));
        k1.getLeistung().add(position("02", LeistungTyp.PAUSCHAL, "OS3", "100", "1"));
        LeistungPosition k2 = position("02", null, null, null, null);
        k2.getLeistung().add(position("01", LeistungTyp.SICHERHEIT, "OG1", "5", "3"));
        p.getLeistung().add(k1);
        p.getLeistung().add(k2);
        Gruppe g = new Gruppe();
        g.setId("g");
        Gruppe.Wert w = new Gruppe.Wert();
        w.setId("g1");
        g.getWert().add(w);
        ProjectUtil.getInformation(p).getGruppe().add(g);
        return p;
    }

    /**
     * Categories pass null for type, category and price and get no line. Other positions get one
     * line with A = masse, so their amount is ep × masse: 01.01 gives 10 × 2 = 20, 01.02 gives
     * 100, and 02.01 gives 15.
     */
    static LeistungPosition position(String id, LeistungTyp typ, String ak, String ep, String masse) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        lp.setTyp(typ);
        lp.setArbeitskategorie(ak);
        if (ep != null) {
            lp.setEinheitspreis(new BigDecimal(ep));
            Masse m = new Masse();
            m.setA(masse);
            lp.getMasse().add(m);
        }
        return lp;
    }

    private static PositionGruppe positionGruppe(String ref, String wertRef) {
        PositionGruppe pg = new PositionGruppe();
        pg.setRef(ref);
        pg.setWertRef(wertRef);
        return pg;
    }

    /**
     * Joins each id to its parent's code with a dot; child 02 of category 01 gives 01.02.
     */
    private static List<String> kodexe(List<LeistungPosition> leistungen, String parent) {
        List<String> result = new ArrayList<>();
        for (LeistungPosition lp : leistungen) {
            String k = parent == null ? lp.getId() : parent + "." + lp.getId();
            result.add(k);
            result.addAll(kodexe(lp.getLeistung(), k));
        }
        return result;
    }

    @Test
    void eachFilterStepKeepsExactlyTheMatchingPositions() {
        List<LeistungPosition> typ = project().getLeistung();
        // filterTyp prunes the list in place: only the PAUSCHAL position 01.02 stays, with its
        // category 01, and category 02 has no match and is dropped.
        LeistungPositionUtil.filterTyp(typ, new LeistungTyp[] {LeistungTyp.PAUSCHAL});
        assertEquals(List.of("01", "01.02"), kodexe(typ, null));

        // Selecting 01.01 keeps it with its category; selecting the category 02 keeps it with its
        // child 02.01.
        assertEquals(List.of("01", "01.01", "02", "02.01"), kodexe(LeistungPositionUtil.filterKodexe(project().getLeistung(), List.of("01.01", "02")), null));

        List<LeistungPosition> ak = project().getLeistung();
        List<LeistungPosition> kept = LeistungPositionUtil.filterArbeitskategorie(ak, List.of("OG1"));
        assertEquals(List.of("01", "01.01", "02", "02.01"), kodexe(kept, null));
        // Clearing the input after filtering leaves the four codes of the result, so
        // filterArbeitskategorie returns a list of its own.
        ak.clear();
        assertEquals(4, kodexe(kept, null).size());
    }

    @Test
    void aGroupValueNotChosenRemovesItsPositions() {
        Project p = project();
        Gruppe g = p.getInformation().getGruppe().get(0);
        // Removing value g1 drops only 01.01, the one position that refers to it. A container with
        // no value then removes every position, categories included.
        AvaxUtil.updateProject(p, AvaxUtil.MODIFICATION_TYPE.REMOVE, new AvaxUtil.GruppeWertContainer(g, g.getWert().get(0), false), false);
        assertEquals(List.of("01", "01.02", "02", "02.01"), kodexe(p.getLeistung(), null));
        AvaxUtil.updateProject(p, AvaxUtil.MODIFICATION_TYPE.REMOVE, new AvaxUtil.GruppeWertContainer(g, null, false), false);
        assertEquals(List.of(), kodexe(p.getLeistung(), null));
    }

    @Test
    void groupTotalsAreSplitByType() {
        Project p = project();
        // Groups are formed per Arbeitskategorie across categories. OG1 holds 01.01 (NACH_MASS 20)
        // and 02.01 (SICHERHEIT 15), and OS3 holds the PAUSCHAL 100. getLeistungenTyp then adds
        // these up by type.
        List<LeistungsverzeichnisGruppe> gruppen = LeistungPositionUtil.getLeistungsbeschreibungenSOA(p.getLeistung(), new ProjectCache(p));
        assertEquals(List.of("OG1", "OS3"), gruppen.stream().map(LeistungsverzeichnisGruppe::getBeschreibungDe).toList());
        assertEquals(0, new BigDecimal("20").compareTo(gruppen.get(0).getAufMassPreis()));
        assertEquals(0, new BigDecimal("15").compareTo(gruppen.get(0).getSicherheitsPreis()));
        LeistungPositionUtil.LeistungenTyp summe = LeistungPositionUtil.getLeistungenTyp(gruppen);
        assertEquals(List.of(0, 0, 0), List.of(summe.nachMass.compareTo(new BigDecimal("20")),
                summe.pauschal.compareTo(new BigDecimal("100")), summe.sicherheit.compareTo(new BigDecimal("15"))));
    }
}
