/*
 * Checks MyBigDecimalStringConverter in both directions: a decimal comma with a dot for grouping,
 * an optional suffix, and null for text it cannot parse.
 */
package eu.beltelix.myava.javafx.util.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class MyBigDecimalStringConverterTest {

    @Test
    void decimalCommaAndSuffix() {
        // The suffix " €" and 2 decimals turn 1234.5 into "1.234,50 €". Parsing strips the suffix
        // again.
        MyBigDecimalStringConverter euro = new MyBigDecimalStringConverter(" €", 2);
        assertEquals("1.234,50 €", euro.toString(new BigDecimal("1234.5")));
        assertEquals(0, new BigDecimal("1234.5").compareTo(euro.fromString("1.234,50 €")));
        assertEquals(0, new BigDecimal("-10").compareTo(new MyBigDecimalStringConverter().fromString("-10,0")));
    }

    @Test
    void unparsableTextGivesNull() {
        // Both unreadable and empty text give null instead of throwing.
        assertNull(new MyBigDecimalStringConverter().fromString("abc"));
        assertNull(new MyBigDecimalStringConverter().fromString(""));
    }
}
