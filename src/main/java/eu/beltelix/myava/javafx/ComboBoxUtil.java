package eu.beltelix.myava.javafx;

import java.util.List;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Property editors built on combo boxes.
 */
public class ComboBoxUtil {

    /** A CheckComboBox editor offering the choices; its value is the list of checked ones. */
    public static <T> PropertyEditor<?> createCheckComboBoxEditor(PropertySheet.Item item, List<T> choices) {
        throw new UnsupportedOperationException("not written yet");
    }
}
