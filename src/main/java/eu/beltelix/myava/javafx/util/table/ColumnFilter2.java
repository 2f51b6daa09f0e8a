package eu.beltelix.myava.javafx.util.table;

import javafx.scene.control.TableColumn;

/**
 * The filter of one column of a TableFilter2 (after ControlsFX's ColumnFilter).
 */
public class ColumnFilter2<T, R> {

    private final TableColumn<T, R> tableColumn;

    public ColumnFilter2(TableFilter2<T> tableFilter, TableColumn<T, R> tableColumn) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether item passes this column's filter. */
    public boolean evaluate(T item) {
        throw new UnsupportedOperationException("not written yet");
    }

    public TableColumn<T, R> getTableColumn() {
        return tableColumn;
    }
}
