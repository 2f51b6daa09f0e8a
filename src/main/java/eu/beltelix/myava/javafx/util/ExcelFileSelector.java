/*
 * An HBox with a read-only text field and a "..." button for choosing an Excel file. The button
 * opens a file chooser limited to .xlsx and .xls files, in the folder of the last choice or else
 * near the start file, and owned by the window given through setOwner. The chosen file is kept and
 * shown as its absolute path.
 */
package eu.beltelix.myava.javafx.util;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Text field with a browse button for choosing an Excel file.
 */
public class ExcelFileSelector extends HBox {

    /**
     * Null until setOwner is called; the chooser then opens without an owner.
     */
    private Window owner;
    private File selectedFile;

    /** start: the file whose folder the chooser opens in. */
    public ExcelFileSelector(File start) {
        super(5);
        TextField textField = new TextField();
        // Read-only, so the text only ever shows the chosen file.
        textField.setEditable(false);
        HBox.setHgrow(textField, Priority.ALWAYS);
        Button button = new Button("...");
        button.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel", "*.xlsx", "*.xls"));
            // The last choice's folder comes first; otherwise start itself if it is a folder, else
            // its parent. For example, with no choice yet and a start file sheet.xlsx in folder
            // data, the chooser opens in data, and a null start leaves the chooser at its default.
            File dir = selectedFile != null ? selectedFile.getParentFile()
                    : start == null ? null : start.isDirectory() ? start : start.getParentFile();
            // A parent can be null or no longer exist, and such a folder is not set.
            if (dir != null && dir.isDirectory()) {
                chooser.setInitialDirectory(dir);
            }
            File f = chooser.showOpenDialog(owner);
            // A cancelled dialog returns null and keeps the previous choice.
            if (f != null) {
                selectedFile = f;
                textField.setText(f.getAbsolutePath());
            }
        });
        getChildren().addAll(textField, button);
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /** The chosen file; null until one is chosen. */
    public File getSelectedFile() {
        return selectedFile;
    }
}
