/*
 * Adds value filters to a TableView by placing a FilteredList and a SortedList between the table
 * and its original items, and by creating a ColumnFilter2 for each leaf column. A ColumnFilter2's
 * Apply changes its own hidden values and calls executeFilter, which replaces the FilteredList's
 * predicate with one combining every filter that hides something. resetAllFilters clears them all.
 * From construction on, the table shows the sorted list, so rows are added to or removed from
 * getBackingList, and exportAsXLS and selectAll act only on the rows shown.
 */
package eu.beltelix.myava.javafx.util.table;

import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.Logging;
import eu.beltelix.myava.forms.FormsManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;

/**
 * Column-value filter over a TableView (after ControlsFX's TableFilter): the table shows a filtered
 * list of its items, with one ColumnFilter2 per (nested) column.
 */
public class TableFilter2<T> {

    private static final Logger LOGGER = Logger.getLogger(TableFilter2.class.getName());

    static {
        // Log records also go to the application's file handler when one is set up.
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    protected final TableView<T> tableView;
    protected final ObservableList<ColumnFilter2<T, ?>> columnFilters = FXCollections.observableArrayList();

    /**
     * The table's original item list, kept as the source of the filtered list.
     */
    private final ObservableList<T> backingList;
    private final FilteredList<T> filteredList;
    /**
     * By default, "bet" matches "Beton", since both sides are compared in lower case.
     */
    private BiPredicate<String, String> searchStrategy = (input, value) -> value.toLowerCase().contains(input.toLowerCase());
    /**
     * One callable per column; setting another for the same column replaces the first.
     */
    private final Map<TableColumn<T, ?>, Callable<?>> resetCallables = new HashMap<>();

    /** The value lists are built when a column's filter menu opens, so isLazy changes nothing here. */
    public TableFilter2(TableView<T> tableView, boolean isLazy) {
        this.tableView = tableView;
        // The items are read before setItems replaces them, so the original list becomes the
        // source of the chain.
        backingList = tableView.getItems();
        filteredList = new FilteredList<>(backingList, item -> true);
        SortedList<T> sortedList = new SortedList<>(filteredList);
        // Binding to the table's comparator lets header clicks reorder the wrapped list, since the
        // table itself now holds a SortedList.
        sortedList.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedList);
        applyForAllColumns();
    }

    /** Creates one ColumnFilter2 for each (nested) column. */
    public void applyForAllColumns() {
        // Only leaf columns get filters. Calling this again creates fresh filters and context
        // menus, and the earlier filter state is lost.
        columnFilters.setAll(tableView.getColumns().stream().flatMap(this::extractNestedColumns)
                .map(c -> new ColumnFilter2<>(this, c)).collect(Collectors.toList()));
    }

    protected Stream<TableColumn<T, ?>> extractNestedColumns(TableColumn<T, ?> tableColumn) {
        if (tableColumn.getColumns().isEmpty()) {
            return Stream.of(tableColumn);
        }
        return tableColumn.getColumns().stream().flatMap(this::extractNestedColumns);
    }

    /** All rows, filtered or not. */
    public ObservableList<T> getBackingList() {
        return backingList;
    }

    public FilteredList<T> getFilteredList() {
        return filteredList;
    }

    /**
     * Filters are found by column identity, and a column without one is a no-op; changes show only
     * after executeFilter.
     */
    public void selectValue(TableColumn<?, ?> column, Object value) {
        getColumnFilters(column).forEach(cf -> cf.selectValue(value));
    }

    public void unselectValue(TableColumn<?, ?> column, Object value) {
        getColumnFilters(column).forEach(cf -> cf.unselectValue(value));
    }

    public void selectAllValues(TableColumn<?, ?> column) {
        getColumnFilters(column).forEach(ColumnFilter2::selectAllValues);
    }

    public void unSelectAllValues(TableColumn<?, ?> column) {
        getColumnFilters(column).forEach(ColumnFilter2::unSelectAllValues);
    }

    private Stream<ColumnFilter2<T, ?>> getColumnFilters(TableColumn<?, ?> column) {
        return columnFilters.stream().filter(cf -> cf.getTableColumn() == column);
    }

    /** Shows the rows that pass the filters of all columns. */
    public void executeFilter() {
        // Only filters that hide something are checked. They are collected once, now, so later
        // changes need another call. With none active, allMatch over an empty stream is true and
        // every row shows.
        List<ColumnFilter2<T, ?>> active = columnFilters.stream().filter(ColumnFilter2::isFiltered).collect(Collectors.toList());
        // A new predicate instance makes the FilteredList test every row again, even when the
        // filters are the same objects.
        filteredList.setPredicate(item -> active.stream().allMatch(cf -> cf.evaluate(item)));
    }

    /** Clears the filters of all columns, runs the reset callables of the columns and shows all rows. */
    public void resetAllFilters() {
        columnFilters.forEach(ColumnFilter2::selectAllValues);
        // The callables run after the filters are cleared, in HashMap order. A failing callable is
        // logged and the others still run.
        resetCallables.values().forEach(callable -> {
            try {
                callable.call();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "reset of a column filter failed", e);
            }
        });
        executeFilter();
    }

    public void setSearchStrategy(BiPredicate<String, String> searchStrategy) {
        this.searchStrategy = searchStrategy;
    }

    BiPredicate<String, String> getSearchStrategy() {
        return searchStrategy;
    }

    /** callable runs when the filter of column is reset. */
    public void setResetFilterCallable(Callable<?> callable, TableColumn<T, ?> column) {
        resetCallables.put(column, callable);
    }

    /** Exports the rows shown, in their order, with the visible columns to an Excel file. */
    public void exportAsXLS(Window owner, String title) {
        try {
            // Columns and rows come from the table as shown: visible leaf columns in display
            // order, and the sorted, filtered items.
            List<TableColumn<T, ?>> columns = tableView.getVisibleLeafColumns();
            List<String> headers = new ArrayList<>();
            List<FormsManager.ExcelDataFormat> formats = new ArrayList<>();
            for (TableColumn<T, ?> column : columns) {
                headers.add(column.getText());
                // A column is typed NUMBER if any row shown holds a BigDecimal in it, even when
                // other cells are empty.
                boolean number = tableView.getItems().stream().map(column::getCellData).anyMatch(v -> v instanceof BigDecimal);
                formats.add(number ? FormsManager.ExcelDataFormat.NUMBER : FormsManager.ExcelDataFormat.DEFAULT);
            }
            List<List<FormsManager.ExcelDataCell>> rows = new ArrayList<>();
            for (T item : tableView.getItems()) {
                List<FormsManager.ExcelDataCell> row = new ArrayList<>();
                for (TableColumn<T, ?> column : columns) {
                    Object value = column.getCellData(item);
                    // Numbers, booleans and null go into the cell unchanged; anything else is
                    // written as its toString text.
                    row.add(new FormsManager.ExcelDataCell(value instanceof Number || value instanceof Boolean || value == null ? value : value.toString()));
                }
                rows.add(row);
            }
            FormsManager.exportTable(title, headers, formats, rows);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "export failed", e);
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /** Sets the flag in the editable Boolean columns of all rows shown. */
    @SuppressWarnings("unchecked")
    public void selectAll(boolean selected) {
        // Only editable visible leaf columns are touched, and only in rows the filter shows.
        for (TableColumn<T, ?> column : tableView.getVisibleLeafColumns()) {
            if (column.isEditable()) {
                for (T item : filteredList) {
                    ObservableValue<?> value = column.getCellObservableValue(item);
                    // Cells whose observable cannot be written, or whose current value is not a
                    // Boolean (null included), are skipped.
                    if (value instanceof WritableValue<?> writable && value.getValue() instanceof Boolean) {
                        ((WritableValue<Boolean>) writable).setValue(selected);
                    }
                }
            }
        }
    }
}
