/*
 * A folder-path property editor built from a text field and a "..." button in an HBox. The button
 * opens a directory chooser starting at the typed folder when it exists and writes the choice back
 * into the field. getValue and setValue read and write that same field, so typed text counts as
 * the value too.
 */
package eu.beltelix.myava.javafx;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;

import org.controlsfx.property.editor.PropertyEditor;

/**
 * Property editor for a folder path: a text field with a button that opens a folder chooser.
 */
public class FolderChooserPropertyEditor implements PropertyEditor<String> {

    private final TextField textField = new TextField();
    private final HBox editor;

    public FolderChooserPropertyEditor() {
        Button button = new Button("...");
        button.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            File current = new File(textField.getText());
            // A path that is not an existing folder leaves the chooser at its default start.
            if (current.isDirectory()) {
                chooser.setInitialDirectory(current);
            }
            // Before the editor is in a scene there is no window, so the dialog opens without an
            // owner.
            File dir = chooser.showDialog(button.getScene() == null ? null : button.getScene().getWindow());
            // A cancelled dialog returns null and the text is kept.
            if (dir != null) {
                textField.setText(dir.getAbsolutePath());
            }
        });
        HBox.setHgrow(textField, Priority.ALWAYS);
        editor = new HBox(5, textField, button);
    }

    @Override
    public Node getEditor() {
        return editor;
    }

    @Override
    public String getValue() {
        return textField.getText();
    }

    @Override
    public void setValue(String value) {
        textField.setText(value);
    }
}
