/*
 * Renders and styles JavaFX table cells of the position tables: the level column with an optional
 * fold marker, a tooltip holding the full text while it is cut off, and CSS style classes that
 * flag descriptions that are valid expressions and A–F values that are not. Both flagging methods
 * first remove their class and add it back only when the check holds, because table cells are
 * reused for other rows and would otherwise keep a stale mark. The check itself is a trial
 * evaluation by MassenUtil.evaluate.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.beans.PositionAbstract3;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;

/**
 * Rendering helpers for the cells of the position tables.
 */
public class Position3CellUtil {

    private static final String WARNING_CELL = "warningCell";
    private static final String INPUT_CELL = "inputCell";

    /**
     * Same as the four-argument form with foldable false, so no marker is ever shown.
     */
    public static void updateItemCellLevel(String item, boolean empty, TableCell<?, ?> cell) {
        updateItemCellLevel(item, empty, cell, false);
    }

    /**
     * Shows the level; with {@code foldable} a position with children gets a marker telling
     * whether its children are shown ("▾") or folded away ("▸").
     */
    public static void updateItemCellLevel(String item, boolean empty, TableCell<?, ?> cell, boolean foldable) {
        if (empty || item == null) {
            cell.setText(null);
            return;
        }
        String marker = "";
        TableRow<?> row = cell.getTableRow();
        // Without a row, or without a PositionAbstract3 item, the level is shown without a marker;
        // leaves never get one.
        if (foldable && row != null && row.getItem() instanceof PositionAbstract3 pa && !pa.isLeaf()) {
            marker = pa.isShowingChildren() ? "▾ " : "▸ ";
        }
        cell.setText(marker + item);
    }

    /** The full text as tooltip while the text is cut off. */
    public static void updateTooltip(TableCell<?, ?> cell) {
        if (cell.isTextTruncated() && cell.getText() != null) {
            // The existing Tooltip is reused and only its text is replaced on each update.
            if (cell.getTooltip() == null) {
                cell.setTooltip(new Tooltip());
            }
            cell.getTooltip().setText(cell.getText());
        } else {
            cell.setTooltip(null);
        }
    }

    /** Marks a description that is a plain number or expression: its value would belong into A–F. */
    public static void informAbout(TableCell<?, ?> cell) {
        cell.getStyleClass().remove(INPUT_CELL);
        if (!cell.isEmpty() && cell.getText() != null && !cell.getText().isBlank() && isExpression(cell.getText())) {
            cell.getStyleClass().add(INPUT_CELL);
        }
    }

    /** Marks an A–F value that is no valid expression. */
    public static void informAboutPossibleError(TableCell<?, String> cell) {
        cell.getStyleClass().remove(WARNING_CELL);
        String item = cell.getItem();
        if (!cell.isEmpty() && item != null && !item.isBlank() && !isExpression(item)) {
            cell.getStyleClass().add(WARNING_CELL);
        }
    }

    /**
     * True when MassenUtil.evaluate accepts the text; only IllegalArgumentException counts as
     * invalid, and any other exception reaches the caller.
     */
    private static boolean isExpression(String text) {
        try {
            MassenUtil.evaluate(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
