/*
 * Converts between BigDecimal and German-style text, optionally with a unit suffix. toString
 * either prints every decimal with a comma or formats to a fixed count through NumberToFormat, and
 * fromString reads both forms back.
 */
package eu.beltelix.myava.javafx.util.converter;

import java.math.BigDecimal;

import javafx.util.StringConverter;

/**
 * Converts BigDecimals to and from text with a decimal comma; unparsable text gives null.
 */
public class MyBigDecimalStringConverter extends StringConverter<BigDecimal> {

    private final String suffix;
    /** Negative: the value is shown with all its decimals. */
    private final int decimals;

    public MyBigDecimalStringConverter() {
        this("", -1);
    }

    /**
     * precision is used as the number of decimals.
     */
    public MyBigDecimalStringConverter(int precision) {
        this("", precision);
    }

    /** suffix is appended to the text, e.g. " €"; decimals is the number of decimals shown. */
    public MyBigDecimalStringConverter(String suffix, int decimals) {
        this.suffix = suffix;
        this.decimals = decimals;
    }

    @Override
    public String toString(BigDecimal value) {
        if (value == null) {
            return "";
        }
        // For example, 1234.50 gives "1234,50" followed by the suffix, with no grouping.
        if (decimals < 0) {
            return value.toPlainString().replace('.', ',') + suffix;
        }
        // For example, 1234.567 with 2 decimals gives "1.234,57"; with zero decimals the pattern
        // has no decimal separator.
        return NumberToFormat.format(value, decimals == 0 ? "#,##0" : "#,##0." + "0".repeat(decimals)) + suffix;
    }

    /** Accepts "1.234,5", "1234,5" and "1234.5", with or without the suffix. */
    @Override
    public BigDecimal fromString(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // The suffix is compared in trimmed form, so " €" also strips a "€" typed without the
        // space; a blank suffix is never stripped.
        if (!suffix.isBlank() && s.endsWith(suffix.trim())) {
            s = s.substring(0, s.length() - suffix.trim().length()).trim();
        }
        // When a comma is present, dots are grouping marks and the comma is the decimal point.
        // Without a comma, a dot stays the decimal point, so "1.234" reads as 1.234.
        if (s.contains(",")) {
            s = s.replace(".", "").replace(',', '.');
        }
        try {
            // Empty or unparsable text makes BigDecimal throw NumberFormatException, which is
            // turned into null.
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
