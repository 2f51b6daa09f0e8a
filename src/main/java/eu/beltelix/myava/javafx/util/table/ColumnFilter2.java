/*
 * Holds the filter state of one table column for TableFilter2 as a set of cell values whose rows
 * are hidden. The column's context menu is rebuilt each time it opens, from the current distinct
 * values of all rows. Its Apply button copies the check boxes into that set and calls
 * TableFilter2.executeFilter, whose predicate then asks evaluate about every row.
 */
package eu.beltelix.myava.javafx.util.table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The filter of one column of a TableFilter2 (after ControlsFX's ColumnFilter): the column's
 * context menu lists the column's values with a check box each; unchecked values are hidden.
 */
public class ColumnFilter2<T, R> {

    private final TableFilter2<T> tableFilter;
    private final TableColumn<T, R> tableColumn;
    /** The values whose rows the filter hides. */
    private final Set<Object> unselectedValues = new HashSet<>();

    public ColumnFilter2(TableFilter2<T> tableFilter, TableColumn<T, R> tableColumn) {
        this.tableFilter = tableFilter;
        this.tableColumn = tableColumn;
        ContextMenu menu = new ContextMenu();
        // The panel is rebuilt on every showing, so the value list and check states match the rows
        // and the filter at that moment.
        menu.setOnShowing(e -> menu.getItems().setAll(createPanel(menu)));
        // A ContextMenu with no items does not show, so this empty placeholder lets the first
        // showing happen and then be replaced.
        menu.getItems().add(new CustomMenuItem());
        tableColumn.setContextMenu(menu);
    }

    /** Whether item passes this column's filter. */
    public boolean evaluate(T item) {
        // A row passes unless its cell value is in the unselected set; a missing observable counts
        // as a null value.
        return !unselectedValues.contains(getValue(item));
    }

    public TableColumn<T, R> getTableColumn() {
        return tableColumn;
    }

    void selectValue(Object value) {
        unselectedValues.remove(value);
    }

    void unselectValue(Object value) {
        unselectedValues.add(value);
    }

    void selectAllValues() {
        unselectedValues.clear();
    }

    void unSelectAllValues() {
        // Hides every value present in the rows now; values that appear later stay visible.
        unselectedValues.addAll(getValues());
    }

    boolean isFiltered() {
        return !unselectedValues.isEmpty();
    }

    private Object getValue(T item) {
        ObservableValue<R> value = tableColumn.getCellObservableValue(item);
        return value == null ? null : value.getValue();
    }

    /** The distinct values of the column over all rows, in text order. */
    private List<Object> getValues() {
        // Reads all rows of the backing list, filtered or not, so values hidden by other columns
        // still appear. Sorting is by String.valueOf, so null sorts as "null".
        return tableFilter.getBackingList().stream().map(this::getValue).distinct()
                .sorted((a, b) -> String.valueOf(a).compareTo(String.valueOf(b))).collect(Collectors.toList());
    }

    /** Search field, the values with check boxes, and the buttons all / none / apply / reset all. */
    private CustomMenuItem createPanel(ContextMenu menu) {
        // Each value gets its own BooleanProperty, checked unless it is currently hidden. These
        // hold the pending choice until Apply.
        Map<Object, BooleanProperty> checked = new HashMap<>();
        List<Object> values = getValues();
        values.forEach(v -> checked.put(v, new SimpleBooleanProperty(!unselectedValues.contains(v))));
        // The FilteredList only narrows what the ListView shows; the checked map still covers
        // every value.
        FilteredList<Object> shown = new FilteredList<>(FXCollections.observableArrayList(values));
        ListView<Object> listView = new ListView<>(shown);
        listView.setPrefHeight(250);
        listView.setCellFactory(CheckBoxListCell.forListView(checked::get, new javafx.util.StringConverter<>() {
            @Override
            public String toString(Object value) {
                return value == null ? "" : value.toString();
            }

            @Override
            public Object fromString(String text) {
                return text;
            }
        }));
        TextField search = new TextField();
        search.setPromptText(FilterPanel2.getString("filterpanel.search.field"));
        // An empty search shows all values. Otherwise the table filter's search strategy receives
        // the typed text and the value's text, which by default is a case-insensitive contains
        // test.
        search.textProperty().addListener((obs, o, n) -> shown.setPredicate(v -> n == null || n.isEmpty()
                || tableFilter.getSearchStrategy().test(n, Objects.toString(v, ""))));
        Button all = new Button(FilterPanel2.getString("filterpanel.all.button"));
        // All and None change only the values the search currently shows.
        all.setOnAction(e -> shown.forEach(v -> checked.get(v).set(true)));
        Button none = new Button(FilterPanel2.getString("filterpanel.none.button"));
        none.setOnAction(e -> shown.forEach(v -> checked.get(v).set(false)));
        Button apply = new Button(FilterPanel2.getString("filterpanel.apply.button"));
        apply.setOnAction(e -> {
            // Apply goes over every value, including those hidden by the search, so their earlier
            // check states carry over.
            checked.forEach((v, p) -> {
                if (p.get()) {
                    selectValue(v);
                } else {
                    unselectValue(v);
                }
            });
            // The new set takes effect only through executeFilter, which rebuilds the table's
            // predicate.
            tableFilter.executeFilter();
            menu.hide();
        });
        Button resetAll = new Button(FilterPanel2.getString("filterpanel.resetall.button"));
        resetAll.setOnAction(e -> {
            tableFilter.resetAllFilters();
            menu.hide();
        });
        VBox box = new VBox(5, search, listView, new HBox(5, all, none, apply, resetAll));
        CustomMenuItem item = new CustomMenuItem(box);
        // Stops clicks inside the panel from closing the menu; from code, only Apply and Reset all
        // hide it.
        item.setHideOnClick(false);
        return item;
    }
}
