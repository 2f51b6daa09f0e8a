/*
 * StringConverter that passes expression text through with only trimming, mapping null and blank
 * text to each other.
 */
package eu.beltelix.myava.javafx.util.converter;

import javafx.util.StringConverter;

/**
 * Converter for the arithmetic expressions entered in the quantity columns A to F.
 */
public class MyExpressionConverter extends StringConverter<String> {

    @Override
    public String toString(String expression) {
        return expression == null ? "" : expression;
    }

    /** Blank text clears the factor. */
    @Override
    public String fromString(String text) {
        // Surrounding whitespace is removed, so "  2*3 " is stored as "2*3".
        return text == null || text.isBlank() ? null : text.trim();
    }
}
