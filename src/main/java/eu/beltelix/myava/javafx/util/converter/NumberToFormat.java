package eu.beltelix.myava.javafx.util.converter;

import java.math.BigDecimal;

/**
 * German-style number formatting (1.234,56) with a fixed number of decimals.
 */
public class NumberToFormat {

    public static String format2(BigDecimal value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String format4(BigDecimal value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String format8(BigDecimal value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
