package eu.beltelix.myava.javafx;

import javafx.scene.Node;

import org.controlsfx.property.editor.PropertyEditor;

/**
 * Property editor for a folder path: a text field with a button that opens a folder chooser.
 */
public class FolderChooserPropertyEditor implements PropertyEditor<String> {

    public FolderChooserPropertyEditor() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Node getEditor() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public String getValue() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void setValue(String value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
