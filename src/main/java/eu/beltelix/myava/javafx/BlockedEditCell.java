/*
 * An EditCell whose editable property follows a per-row observable flag. The flag is rebound on
 * every index change, so a reused cell takes on its new row's editability, while all editing and
 * traversal stay with EditCell.
 */
package eu.beltelix.myava.javafx;

import java.util.concurrent.Callable;
import java.util.function.Function;

import javafx.beans.value.ObservableBooleanValue;
import javafx.util.StringConverter;

/**
 * Edit cell that can be edited only while editableForRow yields true for its row index.
 */
public class BlockedEditCell<S, T> extends EditCell<S, T> {

    private final Function<Integer, ObservableBooleanValue> editableForRow;

    /** onAddRow (nullable) is called to add a new row. */
    public BlockedEditCell(Function<Integer, ObservableBooleanValue> editableForRow, StringConverter<T> converter,
            boolean enterMovesDown, Callable<Void> onAddRow) {
        super(converter, enterMovesDown, onAddRow);
        this.editableForRow = editableForRow;
    }

    @Override
    public void updateIndex(int i) {
        super.updateIndex(i);
        // Unbinding first drops the previous row's flag. A negative index, meaning no row, leaves
        // the property unbound.
        editableProperty().unbind();
        if (i >= 0) {
            editableProperty().bind(editableForRow.apply(i));
        }
    }
}
