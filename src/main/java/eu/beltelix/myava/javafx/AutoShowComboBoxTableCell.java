package eu.beltelix.myava.javafx;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.cell.ComboBoxTableCell;

/**
 * Combo box cell that opens its popup as soon as editing starts.
 */
public class AutoShowComboBoxTableCell<S, T> extends ComboBoxTableCell<S, T> {

    public AutoShowComboBoxTableCell(ObservableList<T> items) {
        super(items);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        showPopup(this);
    }

    /** Opens the popup of the cell's combo box once the cell is editing. */
    static void showPopup(ComboBoxTableCell<?, ?> cell) {
        if (cell.isEditing() && cell.getGraphic() instanceof ComboBox<?> comboBox) {
            comboBox.requestFocus();
            comboBox.show();
        }
    }
}
