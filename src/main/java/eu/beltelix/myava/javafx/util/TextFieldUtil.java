/*
 * Adapts a TextField for display only: editing is off, Tab skips it, and a style class lets CSS
 * restyle it.
 */
package eu.beltelix.myava.javafx.util;

import javafx.scene.control.TextField;

/**
 * Helpers for TextFields.
 */
public class TextFieldUtil {

    /** Makes the field read-only and styled like a label whose text can still be copied. */
    public static void initCopyableLabel(TextField textField) {
        textField.setEditable(false);
        textField.setFocusTraversable(false);
        textField.getStyleClass().add("copyable-label");
    }
}
