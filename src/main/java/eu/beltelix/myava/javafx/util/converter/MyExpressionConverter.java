package eu.beltelix.myava.javafx.util.converter;

import javafx.util.StringConverter;

/**
 * Converter for the arithmetic expressions entered in the quantity columns A to F.
 */
public class MyExpressionConverter extends StringConverter<String> {

    @Override
    public String toString(String expression) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public String fromString(String text) {
        throw new UnsupportedOperationException("not written yet");
    }
}
