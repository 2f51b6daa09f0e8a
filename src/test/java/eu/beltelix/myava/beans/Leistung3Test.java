/*
 * Builds a group that holds one position, wraps both in Leistung3 nodes under a root and checks
 * that the quantity and the amounts are derived as soon as the nodes are linked. No separate
 * recalculation call is made.
 */
package eu.beltelix.myava.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class Leistung3Test {

    @Test
    void aRowAddedByAnImportIsTotalledWithItsAncestors() {
        LeistungPosition gruppe = new LeistungPosition();
        gruppe.setId("7");
        LeistungPosition position = new LeistungPosition();
        position.setId("1");
        position.setEinheitspreis(new BigDecimal("10"));
        Masse m = new Masse();
        m.setA("2");
        m.setB("3");
        position.getMasse().add(m);
        gruppe.getLeistung().add(position);

        // The root has neither a parent nor a position. The third constructor argument is null for
        // every node.
        Leistung3 root = new Leistung3(null, null, null);
        Leistung3 g3 = new Leistung3(root, gruppe, null);
        root.getSubLeistungen().add(g3);
        Leistung3 p3 = new Leistung3(g3, position, null);
        g3.getSubLeistungen().add(p3);

        // The quantity is A × B = 2 × 3 = 6. The amount is 6 × 10 = 60, and it passes unchanged up
        // to the group and the root.
        assertEquals(0, new BigDecimal("6").compareTo(p3.getMasse()));
        assertEquals(0, new BigDecimal("60").compareTo(g3.getBetrag()));
        assertEquals(0, new BigDecimal("60").compareTo(root.getBetrag()));
    }
}
