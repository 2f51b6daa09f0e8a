/*
 * Adapts a BigDecimal ObjectProperty to the ControlsFX PropertyEditor contract. Reads and writes
 * go straight to the property. The node is a MyBigDecimalTextField built over that property with
 * the given scale, and a converter made with the same scale supplies the text for values passed to
 * setValue.
 */
package eu.beltelix.myava.javafx.util.converter;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;

import org.controlsfx.property.editor.PropertyEditor;

/**
 * Property editor for a BigDecimal property, editing it in a MyBigDecimalTextField.
 */
public class BigDecimalPropertyEditor implements PropertyEditor<BigDecimal> {

    private final ObjectProperty<BigDecimal> property;
    private final MyBigDecimalTextField editor;
    private final MyBigDecimalStringConverter converter;

    public BigDecimalPropertyEditor(ObjectProperty<BigDecimal> property, int scale) {
        this.property = property;
        this.editor = new MyBigDecimalTextField(property, scale);
        this.converter = new MyBigDecimalStringConverter("", scale);
    }

    @Override
    public Node getEditor() {
        return editor;
    }

    @Override
    public BigDecimal getValue() {
        return property.get();
    }

    @Override
    public void setValue(BigDecimal value) {
        property.set(value);
        // The text is also set from the converter, so a value that arrives through setValue shows
        // in the field at the scale the field was built with.
        editor.setText(converter.toString(value));
    }
}
