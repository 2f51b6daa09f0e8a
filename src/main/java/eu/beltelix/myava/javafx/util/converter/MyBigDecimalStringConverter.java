package eu.beltelix.myava.javafx.util.converter;

import java.math.BigDecimal;

import javafx.util.StringConverter;

/**
 * Converts BigDecimals to and from text with a decimal comma; unparsable text gives null.
 */
public class MyBigDecimalStringConverter extends StringConverter<BigDecimal> {

    public MyBigDecimalStringConverter() {
        throw new UnsupportedOperationException("not written yet");
    }

    public MyBigDecimalStringConverter(int precision) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** suffix is appended to the text, e.g. " €"; decimals is the number of decimals shown. */
    public MyBigDecimalStringConverter(String suffix, int decimals) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public String toString(BigDecimal value) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public BigDecimal fromString(String text) {
        throw new UnsupportedOperationException("not written yet");
    }
}
