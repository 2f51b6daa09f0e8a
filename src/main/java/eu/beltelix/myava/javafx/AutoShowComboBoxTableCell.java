/*
 * A combo box table cell that focuses its combo box and opens the popup as soon as an edit starts,
 * with Tab and Shift+Tab committing and moving to the neighbouring cell. Its two static helpers
 * are also used by BlockedAutoShowComboBoxTableCell: traverseOnTab is installed once per cell in
 * its constructor, and showPopup has to run after super.startEdit, which is what puts the combo
 * box in as the graphic.
 */
package eu.beltelix.myava.javafx;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Combo box cell that opens its popup as soon as editing starts; Tab moves on as in {@link EditCell}.
 */
public class AutoShowComboBoxTableCell<S, T> extends ComboBoxTableCell<S, T> {

    public AutoShowComboBoxTableCell(ObservableList<T> items) {
        super(items);
        traverseOnTab(this);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        showPopup(this);
    }

    /** Tab (Shift+Tab) commits what Return commits (an editable box's typed text) and edits the next (previous) cell. */
    @SuppressWarnings("unchecked")
    static <S, T> void traverseOnTab(ComboBoxTableCell<S, T> cell) {
        cell.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // The filter sees Tab before the combo box and the default focus traversal do, and
            // consuming it keeps focus from leaving the table.
            if (e.getCode() == KeyCode.TAB && cell.isEditing() && cell.getGraphic() instanceof ComboBox<?> comboBox) {
                // In an editable box the typed text may not yet be its value, so the text is
                // parsed with the cell's converter instead.
                cell.commitEdit(comboBox.isEditable() ? cell.getConverter().fromString(comboBox.getEditor().getText())
                        : (T) comboBox.getValue());
                EditCell.moveSideways(cell, !e.isShiftDown());
                e.consume();
            }
        });
    }

    /** Opens the popup of the cell's combo box once the cell is editing. */
    static void showPopup(ComboBoxTableCell<?, ?> cell) {
        // Both checks are needed because startEdit may decline the edit, and the combo box is the
        // graphic only while editing.
        if (cell.isEditing() && cell.getGraphic() instanceof ComboBox<?> comboBox) {
            comboBox.requestFocus();
            comboBox.show();
        }
    }
}
