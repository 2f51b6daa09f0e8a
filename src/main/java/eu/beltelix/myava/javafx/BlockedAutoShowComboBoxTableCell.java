package eu.beltelix.myava.javafx;

import java.util.function.Function;

import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.util.StringConverter;

/**
 * Auto-opening combo box cell that can be edited only while editableForRow yields true for its
 * row index.
 */
public class BlockedAutoShowComboBoxTableCell<S, T> extends ComboBoxTableCell<S, T> {

    public BlockedAutoShowComboBoxTableCell(Function<Integer, ObservableBooleanValue> editableForRow,
            StringConverter<T> converter, ObservableList<T> items) {
        throw new UnsupportedOperationException("not written yet");
    }
}
