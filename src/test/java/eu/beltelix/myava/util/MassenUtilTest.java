/*
 * Checks MassenUtil on quantity lines: the product of a line's expressions, sums that skip
 * subtotals or select one Teilabschnitt, and quantities taken by reference from another position.
 * The reference tests build the ProjectCache from the project first and pass it to getMasse,
 * getFormel and setupMassenReferenzId, so referenced positions can be found by code.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The quantity rules of the Massen table: A–F expressions, subtotals, references. */
class MassenUtilTest {

    private static Masse masse(String a, String b, String c) {
        Masse m = new Masse();
        m.setA(a);
        m.setB(b);
        m.setC(c);
        return m;
    }

    private static LeistungPosition position(String id, Masse... massen) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        lp.getMasse().addAll(List.of(massen));
        return lp;
    }

    @Test
    void lineQuantityIsTheProductOfItsExpressions() {
        // 2 × 3,5 × ((1+3)/2 = 2) = 14; a decimal comma is accepted, and brackets and division are
        // evaluated.
        assertEquals(0, new BigDecimal("14").compareTo(MassenUtil.getMasse(masse("2", "3,5", "(1+3)/2"), null)));
        // A blank C counts as empty like null: -2*0.75 = -1.5.
        assertEquals(0, new BigDecimal("-1.5").compareTo(MassenUtil.getMasse(masse("-2*0.75", null, " "), null)));
        assertNull(MassenUtil.getMasse(masse("2", "3+", null), null), "an expression that does not parse gives no quantity");
        // Division by zero gives no quantity, and so does a line with no values.
        assertNull(MassenUtil.getMasse(masse("1/0", null, null), null));
        assertNull(MassenUtil.getMasse(new Masse(), null));
    }

    @Test
    void subtotalLinesAreLeftOutOfTheSumAndTeilabschnittSelectsLines() {
        Masse zwischensumme = new Masse();
        zwischensumme.setZwischensumme(Boolean.TRUE);
        Masse inTa = masse("4", null, null);
        inTa.setTeilabschnitt("ta1");
        List<Masse> massen = List.of(masse("2", null, null), masse("3", null, null), zwischensumme, inTa);
        assertNull(MassenUtil.getMasse(zwischensumme, null));
        // All lines: 2 + 3 + 4 = 9, with the subtotal left out. An empty Teilabschnitt selects the
        // lines that have none (2 + 3 = 5). ta1 selects 4, and an unused ta2 gives null.
        assertEquals(0, new BigDecimal("9").compareTo(MassenUtil.getMasse(massen, null)));
        assertEquals(0, new BigDecimal("5").compareTo(MassenUtil.getMasse(massen, Optional.of(""), null)));
        assertEquals(0, new BigDecimal("4").compareTo(MassenUtil.getMasse(massen, Optional.of("ta1"), null)));
        assertNull(MassenUtil.getMasse(massen, Optional.of("ta2"), null));
    }

    @Test
    void referenceTakesTheQuantityOfThePositionAndACircleGivesNone() {
        Project project = new Project();
        LeistungPosition target = position("01", masse("10", null, null), masse("2", "5", null));
        LeistungPosition source = position("02");
        LeistungPosition category = position("01");
        category.getLeistung().addAll(List.of(target, source));
        project.getLeistung().add(category);
        ProjectCache cache = new ProjectCache(project);

        // ref takes 0,5 of target's quantity: 10 + 2 × 5 = 20, times 0,5 = 10, shown as the
        // formula [01.01] * 0,5.
        Masse ref = masse("0,5", null, null);
        MassenUtil.setupMassenReferenzId(cache, target, null, ref);
        source.getMasse().add(ref);
        assertEquals(0, new BigDecimal("10").compareTo(MassenUtil.getMasse(source.getMasse(), cache)));
        assertEquals("[01.01] * 0,5", MassenUtil.getFormel(ref, cache));
        assertEquals(true, ProjectUtil.hasMassenReferenz(project, null));

        // target now refers back to source: the lines of the circle give no quantity instead of looping
        Masse back = new Masse();
        // back makes target refer to source, closing the circle target → source → target.
        MassenUtil.setupMassenReferenzId(cache, source, null, back);
        target.getMasse().add(back);
        assertNull(MassenUtil.getMasse(back, cache));
        assertNull(MassenUtil.getMasse(ref, cache));

        // removing the back reference frees source's reference id, target keeps its own
        target.getMasse().remove(back);
        // Clears the reference ids that no line uses any more.
        ProjectUtil.doCleanUpMassenReferenzen(project);
        assertNull(source.getMassenReferenzId());
        assertEquals(ref.getMassenReferenzId(), target.getMassenReferenzId());
    }
}
