/*
 * An auto-opening combo box cell whose editable property follows a per-row observable flag.
 * updateIndex rebinds that flag whenever the cell is reused for another row, while Tab traversal
 * and popup opening come from the helpers of AutoShowComboBoxTableCell.
 */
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

    private final Function<Integer, ObservableBooleanValue> editableForRow;

    public BlockedAutoShowComboBoxTableCell(Function<Integer, ObservableBooleanValue> editableForRow,
            StringConverter<T> converter, ObservableList<T> items) {
        super(converter, items);
        this.editableForRow = editableForRow;
        AutoShowComboBoxTableCell.traverseOnTab(this);
    }

    @Override
    public void updateIndex(int i) {
        super.updateIndex(i);
        // Cells are reused for other rows, so the old row's binding is dropped. An index below
        // zero, meaning no row, leaves editable unbound at its last value.
        editableProperty().unbind();
        if (i >= 0) {
            editableProperty().bind(editableForRow.apply(i));
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // Opens the popup only if super.startEdit actually began an edit.
        AutoShowComboBoxTableCell.showPopup(this);
    }
}
