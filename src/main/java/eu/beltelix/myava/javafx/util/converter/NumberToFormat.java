/*
 * Formats BigDecimals with German grouping and decimal symbols through DecimalFormat patterns with
 * a fixed number of decimals; each call builds its own DecimalFormat.
 */
package eu.beltelix.myava.javafx.util.converter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * German-style number formatting (1.234,56) with a fixed number of decimals.
 */
public class NumberToFormat {

    public static String format2(BigDecimal value) {
        return format(value, "#,##0.00");
    }

    public static String format4(BigDecimal value) {
        return format(value, "#,##0.0000");
    }

    public static String format8(BigDecimal value) {
        return format(value, "#,##0.00000000");
    }

    static String format(BigDecimal value, String pattern) {
        // DecimalFormat rounds HALF_EVEN by default, so format2 turns 0.125 into "0,12" and 1234.5
        // into "1.234,50".
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.GERMANY)).format(value);
    }
}
