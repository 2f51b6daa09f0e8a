/*
 * Checks BigDecimalUtil's arithmetic helpers. getDelta(80, 100) is 25, the percent by which 100
 * exceeds 80, and a zero base gives null instead of a division error. getPercentage(20) gives the
 * factor 0.2. parsePercentage accepts a sign and a decimal comma, and its key is false for text
 * that is not a number.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BigDecimalUtilTest {

    @Test
    void deltaAndPercentage() {
        // compareTo rather than equals, so the result's scale does not matter.
        assertEquals(0, new BigDecimal("25").compareTo(BigDecimalUtil.getDelta(new BigDecimal("80"), new BigDecimal("100"))));
        assertNull(BigDecimalUtil.getDelta(BigDecimal.ZERO, new BigDecimal("5")));
        assertEquals(0, new BigDecimal("0.2").compareTo(BigDecimalUtil.getPercentage(new BigDecimal("20"))));
    }

    @Test
    void percentageWithDecimalComma() {
        assertEquals(0, new BigDecimal("-10.5").compareTo(BigDecimalUtil.parsePercentage("-10,5").getValue()));
        assertFalse(BigDecimalUtil.parsePercentage("zehn").getKey());
    }
}
