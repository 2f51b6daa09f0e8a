package eu.beltelix.myava.javafx.util.converter;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.TextField;

/**
 * Text field for a BigDecimal that keeps the given property updated from its text.
 */
public class MyBigDecimalTextField extends TextField {

    public MyBigDecimalTextField(ObjectProperty<BigDecimal> property) {
        throw new UnsupportedOperationException("not written yet");
    }

    public MyBigDecimalTextField(ObjectProperty<BigDecimal> property, int decimals) {
        throw new UnsupportedOperationException("not written yet");
    }
}
