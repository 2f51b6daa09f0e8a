package eu.beltelix.myava.javafx;

import javafx.collections.ObservableList;
import javafx.scene.control.cell.ComboBoxTableCell;

/**
 * Combo box cell that opens its popup as soon as editing starts.
 */
public class AutoShowComboBoxTableCell<S, T> extends ComboBoxTableCell<S, T> {

    public AutoShowComboBoxTableCell(ObservableList<T> items) {
        throw new UnsupportedOperationException("not written yet");
    }
}
