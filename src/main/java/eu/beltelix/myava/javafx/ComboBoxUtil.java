/*
 * Builds a ControlsFX property editor around a CheckComboBox. The checked items are mirrored into
 * an object property that the editor exposes as its value, and setValue writes back by re-checking
 * items.
 */
package eu.beltelix.myava.javafx;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Property editors built on combo boxes.
 */
public class ComboBoxUtil {

    /** A CheckComboBox editor offering the choices; its value is the list of checked ones. */
    public static <T> PropertyEditor<?> createCheckComboBoxEditor(PropertySheet.Item item, List<T> choices) {
        CheckComboBox<T> checkComboBox = new CheckComboBox<>(FXCollections.observableArrayList(choices));
        // Starts as an empty list, so the editor's value is never null before the first check.
        ObjectProperty<List<T>> checked = new SimpleObjectProperty<>(new ArrayList<>());
        // Each change stores a fresh copy, so the property gets a new object and its listeners
        // fire, and the stored list does not change with later checks.
        checkComboBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<T>) c ->
                checked.set(new ArrayList<>(checkComboBox.getCheckModel().getCheckedItems())));
        return new AbstractPropertyEditor<List<T>, CheckComboBox<T>>(item, checkComboBox) {
            @Override
            protected ObservableValue<List<T>> getObservableValue() {
                return checked;
            }

            @Override
            public void setValue(List<T> value) {
                // Checks from an earlier value are cleared first, so a null value ends with
                // nothing checked.
                checkComboBox.getCheckModel().clearChecks();
                if (value != null) {
                    value.forEach(checkComboBox.getCheckModel()::check);
                }
            }
        };
    }
}
