/*
 * Checks StringUtil.compare. With true, number segments compare by value, so 01.2 sorts before
 * 01.10; the two-argument form compares as plain text. Null sorts first, and two nulls are equal.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void kodexCompareIsNumericAwareAndNullSafe() {
        assertTrue(StringUtil.compare("01.2", "01.10", true) < 0);
        assertTrue(StringUtil.compare("01.2", "01.10") > 0);
        assertTrue(StringUtil.compare("A.9.1", "A.10", true) < 0);
        assertEquals(0, StringUtil.compare("01.02", "01.02", true));
        assertTrue(StringUtil.compare(null, "01", true) < 0);
        assertEquals(0, StringUtil.compare(null, null));
    }
}
