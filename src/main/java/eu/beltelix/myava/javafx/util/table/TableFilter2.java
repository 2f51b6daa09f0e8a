package eu.beltelix.myava.javafx.util.table;

import java.util.concurrent.Callable;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;

/**
 * Column-value filter over a TableView (after ControlsFX's TableFilter): the table shows a filtered
 * list of its items, with one ColumnFilter2 per (nested) column.
 */
public class TableFilter2<T> {

    protected final TableView<T> tableView;
    protected final ObservableList<ColumnFilter2<T, ?>> columnFilters = FXCollections.observableArrayList();

    public TableFilter2(TableView<T> tableView, boolean isLazy) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Creates one ColumnFilter2 for each (nested) column. */
    public void applyForAllColumns() {
        throw new UnsupportedOperationException("not written yet");
    }

    protected Stream<TableColumn<T, ?>> extractNestedColumns(TableColumn<T, ?> tableColumn) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** All rows, filtered or not. */
    public ObservableList<T> getBackingList() {
        throw new UnsupportedOperationException("not written yet");
    }

    public FilteredList<T> getFilteredList() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void selectValue(TableColumn<?, ?> column, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void unselectValue(TableColumn<?, ?> column, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void selectAllValues(TableColumn<?, ?> column) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void unSelectAllValues(TableColumn<?, ?> column) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void executeFilter() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetAllFilters() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSearchStrategy(BiPredicate<String, String> searchStrategy) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** callable runs when the filter of column is reset. */
    public void setResetFilterCallable(Callable<?> callable, TableColumn<T, ?> column) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Exports the filtered rows to an Excel file. */
    public void exportAsXLS(Window owner, String title) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sets the apply flag of all rows. */
    public void selectAll(boolean selected) {
        throw new UnsupportedOperationException("not written yet");
    }
}
