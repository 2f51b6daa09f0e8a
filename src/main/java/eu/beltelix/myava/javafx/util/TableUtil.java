/*
 * Static helpers that act on a JavaFX TableView and its columns: scrolling to and selecting rows
 * by index, sharing spare width among chosen columns, sizing a column to its content, header
 * tooltips, and saving column width, visibility and order in a Properties object. The saving part
 * works in pairs. restoreTableWidthVisibilityPosition applies what is stored under a key prefix,
 * and listenTableWidthVisibilityPosition keeps the same keys current as the user changes columns.
 * Both walk nested columns recursively. Every stored key is built by getKey, so a column with
 * neither id nor header text is never stored or restored.
 */
package eu.beltelix.myava.javafx.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.text.Text;

/**
 * Helpers for TableViews: scrolling, column widths, persisted column layout, header tooltips.
 */
public class TableUtil {

    /** Where moved rows went: one row up (BEFORE) or one row down (AFTER). */
    public enum Direction {
        BEFORE, AFTER
    }

    /**
     * A negative index, such as the -1 a selection model reports when nothing is selected, leaves
     * the table untouched.
     */
    public static void scrollTo(TableView<?> table, int index) {
        if (index >= 0) {
            table.scrollTo(index);
        }
    }

    /**
     * Replaces any existing selection with this single row and moves focus there as well, so
     * keyboard navigation goes on from that row.
     */
    public static void scrollToAndSelect(TableView<?> table, int index) {
        if (index >= 0) {
            table.scrollTo(index);
            table.getSelectionModel().clearAndSelect(index);
            table.getFocusModel().focus(index);
        }
    }

    /** Selects the rows at oldIndices moved one step in the given direction. */
    public static void scrollToAndSelect(TableView<?> table, List<Integer> oldIndices, Direction direction) {
        // Each old index moves one row up or down, and results outside the items are dropped. For
        // example, old [0, 3, 4] moved BEFORE in a 5-row table gives [-1, 2, 3], which is filtered
        // to [2, 3].
        int step = direction == Direction.BEFORE ? -1 : 1;
        int[] indices = oldIndices.stream().mapToInt(i -> i + step).filter(i -> i >= 0 && i < table.getItems().size()).toArray();
        // The selection is cleared even when no index survives, so in that case the table ends
        // with nothing selected.
        table.getSelectionModel().clearSelection();
        if (indices.length > 0) {
            // selectIndices takes the first index on its own and then the whole array, which
            // repeats it; selecting it twice does no harm.
            table.getSelectionModel().selectIndices(indices[0], indices);
            table.scrollTo(indices[0]);
        }
    }

    /** Lets growColumns share the table width left over by the other columns. */
    public static void adjustColumnsToGrow(TableView<?> table, Number tableWidth, double minWidth,
            TableColumn<?, ?>... growColumns) {
        // Null and hidden columns are dropped; with none left, no width changes.
        List<TableColumn<?, ?>> grow = Arrays.stream(growColumns).filter(c -> c != null && c.isVisible()).collect(Collectors.toList());
        if (grow.isEmpty()) {
            return;
        }
        double others = 0;
        // Only visible leaf columns take up width, so hidden columns and group headers are not
        // counted.
        for (TableColumn<?, ?> c : table.getVisibleLeafColumns()) {
            if (!grow.contains(c)) {
                others += c.getWidth();
            }
        }
        // room for the vertical scroll bar and the borders
        double width = Math.max(minWidth, (tableWidth.doubleValue() - others - 20) / grow.size());
        // For example, a table width of 1000, other columns totalling 500 and two grow columns
        // give (1000 - 500 - 20) / 2 = 240 each. That value is raised to minWidth if minWidth is
        // larger, and every grow column gets the same preferred width.
        grow.forEach(c -> c.setPrefWidth(width));
    }

    /**
     * When props is given and the column has a key, the visibility is recorded as keyPrefix + key
     * + "_VISIBLE", the same key restoreColumns reads and listenColumns writes.
     */
    public static void setColumnVisibility(TableColumn<?, ?> column, boolean visible, Properties props,
            String keyPrefix) {
        column.setVisible(visible);
        String key = getKey(column);
        if (props != null && key != null) {
            props.setProperty(keyPrefix + key + "_VISIBLE", String.valueOf(visible));
        }
    }

    /** Applies the column widths, visibility and order stored in props under keyPrefix. */
    public static void restoreTableWidthVisibilityPosition(TableView<?> table, Properties props, String keyPrefix) {
        restoreColumns(table.getColumns(), props, keyPrefix);
    }

    /**
     * Widths are set only on leaf columns, while visibility applies to any keyed column. Children
     * are restored before the order of this level. A stored width that is not a number makes
     * Double.parseDouble throw.
     */
    private static <S> void restoreColumns(ObservableList<TableColumn<S, ?>> columns, Properties props, String keyPrefix) {
        for (TableColumn<S, ?> c : columns) {
            String key = getKey(c);
            if (key != null) {
                String width = props.getProperty(keyPrefix + key + "_WIDTH");
                if (width != null && c.getColumns().isEmpty()) {
                    c.setPrefWidth(Double.parseDouble(width));
                }
                String visible = props.getProperty(keyPrefix + key + "_VISIBLE");
                if (visible != null) {
                    c.setVisible(Boolean.parseBoolean(visible));
                }
            }
            if (!c.getColumns().isEmpty()) {
                restoreColumns(c.getColumns(), props, keyPrefix);
            }
        }
        // The order is a comma-joined list of the keys of this level's columns, stored under the
        // key from orderKey.
        String order = props.getProperty(keyPrefix + orderKey(columns));
        if (order != null) {
            List<String> keys = Arrays.asList(order.split(","));
            // the stored columns take the places of the stored columns in their stored order; the others stay where they are
            List<TableColumn<S, ?>> stored = columns.stream().filter(c -> keys.contains(getKey(c))).sorted((a, b) ->
                    Integer.compare(keys.indexOf(getKey(a)), keys.indexOf(getKey(b)))).collect(Collectors.toList());
            // For example, columns [A, B, C, D] with the stored order "C,A" give stored = [C, A].
            // The slots of A and C (0 and 2) are refilled in that order, giving [C, B, A, D].
            // Stored keys with no matching column are ignored.
            List<TableColumn<S, ?>> sorted = new ArrayList<>(columns);
            for (int i = 0, j = 0; i < sorted.size(); i++) {
                if (keys.contains(getKey(sorted.get(i)))) {
                    sorted.set(i, stored.get(j++));
                }
            }
            // setAll runs only on a real change, so an unchanged order fires no list change and
            // the order listener does not rewrite props.
            if (!sorted.equals(columns)) {
                columns.setAll(sorted);
            }
        }
    }

    /** Keeps the column widths, visibility and order stored in props under keyPrefix. */
    public static void listenTableWidthVisibilityPosition(TableView<?> table, Properties props, String keyPrefix) {
        listenColumns(table.getColumns(), props, keyPrefix);
    }

    /**
     * Each call adds one more set of listeners, so one call per table is enough. Widths are
     * written as the double's text, for example "120.0".
     */
    private static <S> void listenColumns(ObservableList<TableColumn<S, ?>> columns, Properties props, String keyPrefix) {
        for (TableColumn<S, ?> c : columns) {
            String key = getKey(c);
            if (key != null) {
                if (c.getColumns().isEmpty()) {
                    c.widthProperty().addListener((obs, o, n) -> props.setProperty(keyPrefix + key + "_WIDTH", String.valueOf(n.doubleValue())));
                }
                c.visibleProperty().addListener((obs, o, n) -> props.setProperty(keyPrefix + key + "_VISIBLE", String.valueOf(n)));
            }
            if (!c.getColumns().isEmpty()) {
                listenColumns(c.getColumns(), props, keyPrefix);
            }
        }
        // The order key is worked out once, here, from the first column's parent. The listener
        // always writes the whole current order of this level and skips columns without a key.
        String orderKey = keyPrefix + orderKey(columns);
        columns.addListener((ListChangeListener<TableColumn<S, ?>>) ch -> props.setProperty(orderKey,
                columns.stream().map(TableUtil::getKey).filter(k -> k != null).collect(Collectors.joining(","))));
    }

    /** The order of the top-level columns is stored under ORDER, that of nested ones under the parent's key. */
    private static String orderKey(List<? extends TableColumn<?, ?>> columns) {
        // An empty list or top-level columns give "ORDER". Nested columns use their parent's key
        // plus "_ORDER", so a group keyed "Preis" keeps its children's order under "Preis_ORDER".
        TableColumnBase<?, ?> parent = columns.isEmpty() ? null : columns.get(0).getParentColumn();
        return parent == null ? "ORDER" : getKey(parent) + "_ORDER";
    }

    /** A column is known by its id, else by its header text. */
    private static String getKey(TableColumnBase<?, ?> column) {
        // Commas become spaces because keys are joined with commas in the order lists; for
        // example, "Menge, netto" becomes "Menge  netto". A missing or blank id and text give
        // null, which keeps the column out of storage.
        String key = column.getId() != null ? column.getId() : column.getText();
        return key == null || key.isBlank() ? null : key.replace(',', ' ');
    }

    /** Gives each column header a tooltip with its text. */
    public static void updateHeaderToolTip(TableView<?> table) {
        // Without a skin, the header nodes do not exist yet. A one-shot listener therefore waits
        // for the skin, removes itself so it fires only once, and retries later on the FX thread.
        if (table.getSkin() == null) {
            table.skinProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable observable) {
                    table.skinProperty().removeListener(this);
                    Platform.runLater(() -> updateHeaderToolTip(table));
                }
            });
            return;
        }
        // lookupAll also finds the headers of nested columns. Headers without a column or with
        // blank text get no tooltip.
        for (Node node : table.lookupAll(".column-header")) {
            if (node instanceof TableColumnHeader header && header.getTableColumn() != null) {
                String text = header.getTableColumn().getText();
                if (text != null && !text.isBlank()) {
                    Tooltip.install(header, new Tooltip(text));
                }
            }
        }
    }

    /** Widens the column to its widest cell text or its header. */
    public static void autoResizeColumns(TableView<?> table, TableColumn<?, ?> column) {
        // Widths are measured on new Text nodes in their default font, starting from the header
        // text; an empty table leaves only the header width.
        double max = new Text(column.getText() == null ? "" : column.getText()).getLayoutBounds().getWidth();
        // Rows are read by index from the table's current items, so under a TableFilter2 only the
        // rows shown are measured.
        for (int i = 0; i < table.getItems().size(); i++) {
            Object data = column.getCellData(i);
            if (data != null) {
                max = Math.max(max, new Text(data.toString()).getLayoutBounds().getWidth());
            }
        }
        // For example, a widest text of 85 gives a preferred width of 105.
        column.setPrefWidth(max + 20);
    }
}
