package eu.beltelix.myava.javafx.util;

import java.io.File;

import javafx.scene.layout.HBox;
import javafx.stage.Window;

/**
 * Text field with a browse button for choosing an Excel file.
 */
public class ExcelFileSelector extends HBox {

    private Window owner;
    private File selectedFile;

    /** start: the file whose folder the chooser opens in. */
    public ExcelFileSelector(File start) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /** The chosen file; null until one is chosen. */
    public File getSelectedFile() {
        return selectedFile;
    }
}
