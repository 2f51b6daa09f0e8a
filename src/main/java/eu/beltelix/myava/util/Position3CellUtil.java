package eu.beltelix.myava.util;

import javafx.scene.control.TableCell;

/**
 * Rendering helpers for the cells of the position tables.
 */
public class Position3CellUtil {

    public static void updateItemCellLevel(String item, boolean empty, TableCell<?, ?> cell) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateItemCellLevel(String item, boolean empty, TableCell<?, ?> cell, boolean b) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateTooltip(TableCell<?, ?> cell) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void informAbout(TableCell<?, ?> cell) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void informAboutPossibleError(TableCell<?, String> cell) {
        throw new UnsupportedOperationException("not written yet");
    }
}
