/*
 * getNextId picks the code of a new position from its siblings' codes. An empty list gives 01, and
 * the highest sibling 10 gives 11. After the selected 02, the free 04 is taken because 03 is used.
 * The width follows the siblings (005 gives 006), and letters continue from a and b to c.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Kodex numbering of new positions follows their siblings. */
class PositionUtilTest {

    @Test
    void nextIdFollowsTheSiblings() {
        assertEquals("01", PositionUtil.getNextId(List.of(), null, 1));
        assertEquals("11", PositionUtil.getNextId(List.of("02", "10", "03"), null, 2));
        assertEquals("04", PositionUtil.getNextId(List.of("01", "02", "03", "05"), "02", 3), "after the selected one, skipping taken ids");
        assertEquals("006", PositionUtil.getNextId(List.of("005"), null, 4));
        assertEquals("c", PositionUtil.getNextId(List.of("a", "b"), null, 5));
    }
}
