/*
 * TextField tied one way to a BigDecimal property: its initial text comes from the property, and
 * every later text change is parsed back into it.
 */
package eu.beltelix.myava.javafx.util.converter;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.TextField;

/**
 * Text field for a BigDecimal that keeps the given property updated from its text.
 */
public class MyBigDecimalTextField extends TextField {

    public MyBigDecimalTextField(ObjectProperty<BigDecimal> property) {
        this(property, -1);
    }

    public MyBigDecimalTextField(ObjectProperty<BigDecimal> property, int decimals) {
        MyBigDecimalStringConverter converter = new MyBigDecimalStringConverter("", decimals);
        setText(converter.toString(property.get()));
        // Every keystroke parses the whole text. Text that does not parse, including empty text,
        // sets the property to null.
        textProperty().addListener((obs, o, n) -> property.set(converter.fromString(n)));
    }
}
