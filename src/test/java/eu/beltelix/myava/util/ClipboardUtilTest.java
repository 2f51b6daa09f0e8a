/*
 * Checks copy and paste through the system clipboard, which needs the JavaFX toolkit. The toolkit
 * is started once per class, and every clipboard access runs inside onFx. Positions travel as flat
 * ParentIdLeistung entries sorted parents first and keep their hierarchy through parentId.
 * Quantity lines travel with their source Teilabschnitt group and are remapped into the target
 * group on paste. The clipboard can hold positions and quantity lines at the same time.
 */
package eu.beltelix.myava.util;

import static eu.beltelix.myava.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Preisanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Copy and paste of positions and quantity lines through the system clipboard. */
class ClipboardUtilTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    /**
     * Gives each position one quantity line, one Preisanalyse and a reference id, so the tests can
     * see which of these survive export.
     */
    private static LeistungPosition position(String id) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        Masse m = new Masse();
        m.setA("3");
        lp.getMasse().add(m);
        lp.getPreisanalyse().add(new Preisanalyse());
        lp.setMassenReferenzId("ref");
        return lp;
    }

    @Test
    void positionsRoundTripParentsFirstWithAndWithoutMassen() throws Exception {
        LeistungPosition category = position("01");
        LeistungPosition p10 = position("10");
        LeistungPosition p2 = position("2");
        category.getLeistung().addAll(List.of(p10, p2));
        // getParentId strips the last code segment: 01.10 gives 01, and 01 gives null. Sorting
        // puts the null parent first, then 2 before 10, so ids are ordered as numbers; as strings,
        // 10 would come first.
        List<ClipboardUtil.ParentIdLeistung> export = new ArrayList<>(List.of(
                new ClipboardUtil.ParentIdLeistung(ClipboardUtil.getParentId("01.10"), p10),
                new ClipboardUtil.ParentIdLeistung(ClipboardUtil.getParentId("01.2"), p2),
                new ClipboardUtil.ParentIdLeistung(ClipboardUtil.getParentId("01"), category)));
        Collections.sort(export);
        assertEquals(List.of("01", "2", "10"), export.stream().map(p -> p.leistung.getId()).toList());

        List<ClipboardUtil.ParentIdLeistung> withMassen = onFx(() -> {
            ClipboardUtil.exportLeistungen(export, true);
            return ClipboardUtil.importLeistungen();
        });
        assertEquals(3, withMassen.size());
        assertNull(withMassen.getFirst().parentId);
        assertEquals("01", withMassen.get(1).parentId);
        // Entries carry no children; each child is its own entry that points to its parent through
        // parentId.
        assertTrue(withMassen.getFirst().leistung.getLeistung().isEmpty(), "children travel as entries of their own");
        assertEquals("3", withMassen.get(2).leistung.getMasse().getFirst().getA());
        // Even with quantities the reference id is not carried over.
        assertNull(withMassen.get(2).leistung.getMassenReferenzId());

        List<ClipboardUtil.ParentIdLeistung> withoutMassen = onFx(() -> {
            // With false, quantity lines and price analyses are both left out.
            ClipboardUtil.exportLeistungen(export, false);
            return ClipboardUtil.importLeistungen();
        });
        assertTrue(withoutMassen.get(2).leistung.getMasse().isEmpty());
        assertTrue(withoutMassen.get(2).leistung.getPreisanalyse().isEmpty());
        // The export works on copies: p10 still has its 1 line and 1 analysis.
        assertEquals(2, p10.getMasse().size() + p10.getPreisanalyse().size(), "the copied position is left as it was");
    }

    @Test
    void massenRoundTripMapsTheTeilabschnittByName() throws Exception {
        Gruppe from = new Gruppe();
        Gruppe.Wert nord = new Gruppe.Wert();
        nord.setId("n1");
        nord.setName("Nord");
        from.getWert().add(nord);
        Gruppe to = new Gruppe();
        Gruppe.Wert nordTo = new Gruppe.Wert();
        nordTo.setId("x7");
        nordTo.setName("Nord");
        to.getWert().add(nordTo);

        // The line is in Teilabschnitt n1, which is Nord in the source group, and has variant 3.
        MasseVariante line = new MasseVariante();
        line.setA("2");
        line.setB("4,5");
        line.setTeilabschnitt("n1");
        line.setVariante(3);
        Masse zwischensumme = new Masse();
        zwischensumme.setZwischensumme(Boolean.TRUE);

        List<List<Masse>> imported = onFx(() -> {
            ClipboardUtil.exportLeistungen(List.of(new ClipboardUtil.ParentIdLeistung(null, position("01"))), true);
            ClipboardUtil.exportMassen(List.of(line, zwischensumme), from);
            assertEquals(1, ClipboardUtil.importLeistungen().size(), "copied positions stay beside copied lines");
            // importMassen(to) maps n1 to Nord by name and then to Nord's id x7 in the target
            // group. importMassenWithoutZwischensummen(null) drops the subtotal and, with no
            // group, clears the Teilabschnitt.
            return List.of(ClipboardUtil.importMassen(to), ClipboardUtil.importMassenWithoutZwischensummen(null));
        });
        Masse pasted = imported.getFirst().getFirst();
        // Pasted as plain Masse: the variant type is not kept, but the values are.
        assertEquals(Masse.class, pasted.getClass());
        assertEquals("4,5", pasted.getB());
        assertEquals("x7", pasted.getTeilabschnitt());
        assertEquals(2, imported.getFirst().size());
        assertEquals(1, imported.get(1).size());
        assertNull(imported.get(1).getFirst().getTeilabschnitt());
    }
}
