/*
 * BigDecimal arithmetic shared by prices, quantities and percentages. Most helpers pass null
 * through or return null instead of throwing.
 */
package eu.beltelix.myava.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.util.Pair;

/**
 * Arithmetic helpers for BigDecimal values.
 */
public class BigDecimalUtil {

    public static final BigDecimal BIG_DECIMAL_100 = new BigDecimal(100);

    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        // Ten decimals with HALF_UP keep quotients like 1/3 from throwing. A zero divisor still
        // throws ArithmeticException.
        return dividend.divide(divisor, 10, RoundingMode.HALF_UP);
    }

    /** Null-safe compare. */
    public static int compare(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            // Null sorts before any value: (null, 5) gives 0 − 1 = -1, and two nulls give 0.
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return a.compareTo(b);
    }

    /** Parses a percentage with decimal comma, e.g. "-10,0"; the key tells whether it parsed. */
    public static Pair<Boolean, BigDecimal> parsePercentage(String s) {
        try {
            // "12,5 %" becomes "12,5" and then 12.5. Null or unparsable input gives (false, null).
            return new Pair<>(true, new BigDecimal(s.replace("%", "").trim().replace(',', '.')));
        } catch (NumberFormatException | NullPointerException e) {
            return new Pair<>(false, null);
        }
    }

    public static BigDecimal round2(BigDecimal bd) {
        return bd == null ? null : bd.setScale(2, RoundingMode.HALF_UP);
    }

    /** Percent points as a fraction for an Excel percentage cell (20 gives 0.2). */
    public static BigDecimal getPercentage(BigDecimal percent) {
        return percent == null ? null : divide(percent, BIG_DECIMAL_100);
    }

    /** Deviation of {@code ist} from {@code soll} in percent; null where soll is null or zero. */
    public static BigDecimal getDelta(BigDecimal soll, BigDecimal ist) {
        if (soll == null || ist == null || soll.signum() == 0) {
            return null;
        }
        // soll 200 and ist 210 give 10 × 100 / 200 = 5.00.
        return ist.subtract(soll).multiply(BIG_DECIMAL_100).divide(soll, 2, RoundingMode.HALF_UP);
    }
}
