/*
 * A text-field table cell that commits on Enter, Tab, focus loss and Escape-free exits, and moves
 * the edit with the keyboard. Enter can move down a row, calling the add-row callback past the
 * last row, and Tab moves across editable, traversable columns, wrapping between rows. Every move
 * goes through editLater, which defers the new edit with Platform.runLater until the current key
 * event and commit have finished. commitEdit also fires the column's commit event when the table
 * has already ended the edit, so text typed before clicking another cell is not lost.
 */
package eu.beltelix.myava.javafx;

import eu.beltelix.myava.Logging;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * Editable text cell with keyboard traversal between cells. Columns whose user data is
 * NOT_TRAVERSABLE are skipped.
 */
public class EditCell<S, T> extends TableCell<S, T> {

    private static final Logger LOGGER = Logger.getLogger(EditCell.class.getName());

    static {
        // The shared file handler is added only when Logging has created one.
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    public static final StringConverter<String> IDENTITY_CONVERTER = new DefaultStringConverter();

    /** Marker for a column's user data: traversal skips that column. */
    public static final Object NOT_TRAVERSABLE = new Object();

    /**
     * One field per cell, reused for every edit and row the cell shows.
     */
    private final TextField textField = new TextField();
    private final StringConverter<T> converter;
    /** Enter moves the edit to the next row. */
    private final boolean enterMovesDown;
    private final Callable<Void> addRow;

    public EditCell(StringConverter<T> converter) {
        this(converter, false);
    }

    public EditCell(StringConverter<T> converter, boolean enterMovesDown) {
        this(converter, enterMovesDown, null);
    }

    /** addRow (nullable) is called to add a new row. */
    public EditCell(StringConverter<T> converter, boolean enterMovesDown, Callable<Void> addRow) {
        this.converter = converter;
        this.enterMovesDown = enterMovesDown;
        this.addRow = addRow;
        // Enter commits first, then moves down only when enterMovesDown is set.
        textField.setOnAction(e -> {
            commitEdit(converter.fromString(textField.getText()));
            if (enterMovesDown) {
                moveDown();
            }
            e.consume();
        });
        // Leaving the field keeps its text, also when the table has already ended the edit
        // because another cell was clicked.
        textField.focusedProperty().addListener((obs, was, is) -> {
            if (!is) {
                commitEdit(converter.fromString(textField.getText()));
            }
        });
        textField.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                // the old text, so that losing the focus commits nothing
                textField.setText(converter.toString(getItem()));
                cancelEdit();
                e.consume();
            } else if (e.getCode() == KeyCode.TAB) {
                // The commit comes before the move because the next edit starts later, in
                // editLater's runnable.
                commitEdit(converter.fromString(textField.getText()));
                moveSideways(this, !e.isShiftDown());
                e.consume();
            }
        });
    }

    /**
     * A cell for String columns whose text is committed as typed.
     */
    public static <S> TableCell<S, String> createStringEditCell(boolean enterMovesDown, Callable<Void> addRow) {
        return new EditCell<>(IDENTITY_CONVERTER, enterMovesDown, addRow);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // super.startEdit may decline, e.g. for a non-editable or empty cell, and then the display
        // is left alone.
        if (isEditing()) {
            textField.setText(converter.toString(getItem()));
            setText(null);
            setGraphic(textField);
            textField.requestFocus();
            // Selecting all lets typing replace the old value at once.
            textField.selectAll();
        }
    }

    /** Outside an edit the commit event is fired here, as TableCell only commits while editing. */
    @Override
    public void commitEdit(T item) {
        // The new item is compared with the current item after a round trip through the converter.
        // For an Integer column showing 5, committing 5 fires nothing, so a second commit of
        // unchanged text, such as focus loss after Enter has committed and the item has been
        // updated, does not fire twice.
        if (!isEditing() && !Objects.equals(item, converter.fromString(converter.toString(getItem())))
                && getTableView() != null && getTableColumn() != null) {
            TableView<S> table = getTableView();
            Event.fireEvent(getTableColumn(), new TableColumn.CellEditEvent<>(table,
                    new TablePosition<>(table, getIndex(), getTableColumn()), TableColumn.editCommitEvent(), item));
        }
        // While editing, super fires the commit event itself.
        super.commitEdit(item);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Shows the item as text again in place of the field.
        setText(converter.toString(getItem()));
        setGraphic(null);
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            textField.setText(converter.toString(item));
            setText(null);
            setGraphic(textField);
        } else {
            setText(converter.toString(item));
            setGraphic(null);
        }
    }

    /** Same column, next row; past the last row the add-row callback adds one first. */
    private void moveDown() {
        TableView<S> table = getTableView();
        TableColumn<S, T> column = getTableColumn();
        // Computed before the null checks only as the target index; it is one past the last row
        // when the cell is on the final row.
        int row = getIndex() + 1;
        if (table == null || column == null) {
            return;
        }
        if (row >= table.getItems().size()) {
            // Without a callback the edit stays in the last row.
            if (addRow == null) {
                return;
            }
            try {
                addRow.call();
            } catch (Exception ex) {
                // A failed add is logged and the move is dropped, so no edit is attempted on a row
                // that may not exist.
                LOGGER.log(Level.SEVERE, "adding a row failed", ex);
                return;
            }
        }
        // Targets the same index even after addRow, so the callback must have grown the items list
        // for the edit to land.
        editLater(table, row, column);
    }

    /** Edits the cell's next (or previous) editable, traversable column, wrapping to the next (previous) row. */
    static <S> void moveSideways(TableCell<S, ?> cell, boolean forward) {
        TableView<S> table = cell.getTableView();
        if (table == null) {
            return;
        }
        // Visible leaf columns give the on-screen order, so hidden and grouping columns are never
        // targets.
        List<TableColumn<S, ?>> columns = table.getVisibleLeafColumns();
        int col = columns.indexOf(cell.getTableColumn());
        int row = cell.getIndex();
        // At most one full round of columns is tried, so a table with no editable, traversable
        // column does nothing. For example, with 3 columns and the cell at column 2 of row 4,
        // moving forward gives column 0 of row 5.
        for (int i = 0; i < columns.size(); i++) {
            col += forward ? 1 : -1;
            if (col >= columns.size()) {
                col = 0;
                row++;
            } else if (col < 0) {
                col = columns.size() - 1;
                row--;
            }
            // Moving before the first row or past the last ends traversal; unlike moveDown, no row
            // is added.
            if (row < 0 || row >= table.getItems().size()) {
                return;
            }
            TableColumn<S, ?> c = columns.get(col);
            if (c.isEditable() && c.getUserData() != NOT_TRAVERSABLE) {
                editLater(table, row, c);
                return;
            }
        }
    }

    private static <S> void editLater(TableView<S> table, int row, TableColumn<S, ?> column) {
        // Deferring lets the current edit and key event finish first. Selecting and scrolling
        // before table.edit makes sure the target row's cell is shown when the edit starts.
        Platform.runLater(() -> {
            table.getSelectionModel().clearAndSelect(row, column);
            table.scrollTo(row);
            table.edit(row, column);
        });
    }
}
