package eu.beltelix.myava.util;

import java.math.BigDecimal;

import javafx.util.Pair;

/**
 * Arithmetic helpers for BigDecimal values.
 */
public class BigDecimalUtil {

    public static final BigDecimal BIG_DECIMAL_100 = new BigDecimal(100);

    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Null-safe compare. */
    public static int compare(BigDecimal a, BigDecimal b) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Parses a percentage with decimal comma, e.g. "-10,0"; the key tells whether it parsed. */
    public static Pair<Boolean, BigDecimal> parsePercentage(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BigDecimal round2(BigDecimal bd) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Percent points as a fraction for an Excel percentage cell (20 gives 0.2). */
    public static BigDecimal getPercentage(BigDecimal percent) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Deviation of {@code ist} from {@code soll} in percent; may be null. */
    public static BigDecimal getDelta(BigDecimal soll, BigDecimal ist) {
        throw new UnsupportedOperationException("not written yet");
    }
}
