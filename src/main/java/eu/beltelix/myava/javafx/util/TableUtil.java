package eu.beltelix.myava.javafx.util;

import java.util.List;
import java.util.Properties;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Helpers for TableViews: scrolling, column widths, persisted column layout, header tooltips.
 */
public class TableUtil {

    /** Where moved rows went: one row up (BEFORE) or one row down (AFTER). */
    public enum Direction {
        BEFORE, AFTER
    }

    public static void scrollTo(TableView<?> table, int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void scrollToAndSelect(TableView<?> table, int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Selects the rows at oldIndices moved one step in the given direction. */
    public static void scrollToAndSelect(TableView<?> table, List<Integer> oldIndices, Direction direction) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lets growColumns share the table width left over by the other columns. */
    public static void adjustColumnsToGrow(TableView<?> table, Number tableWidth, double minWidth,
            TableColumn<?, ?>... growColumns) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setColumnVisibility(TableColumn<?, ?> column, boolean visible, Properties props,
            String keyPrefix) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Applies the column widths, visibility and order stored in props under keyPrefix. */
    public static void restoreTableWidthVisibilityPosition(TableView<?> table, Properties props, String keyPrefix) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Keeps the column widths, visibility and order stored in props under keyPrefix. */
    public static void listenTableWidthVisibilityPosition(TableView<?> table, Properties props, String keyPrefix) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Gives each column header a tooltip with its text. */
    public static void updateHeaderToolTip(TableView<?> table) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void autoResizeColumns(TableView<?> table, TableColumn<?, ?> column) {
        throw new UnsupportedOperationException("not written yet");
    }
}
