/*
 * Adds a double-click handler to a table cell that shows the row's visible column values,
 * tab-separated and preselected for copying, in a ControlsFX PopOver; cells that share one
 * AtomicReference keep at most one pop-over open.
 */
package eu.beltelix.myava.util;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.PopOver;

/**
 * Pop-overs on table cells.
 */
public class PopOverUtil {

    /**
     * A double click on the cell opens a pop-over with the texts of the row's visible columns in a
     * selectable field; the pop-over open before in the same reference is closed first.
     */
    public static void initPopOverCopy(TableCell<?, ?> cell, AtomicReference<PopOver> currentPopOver) {
        cell.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            // Only a primary-button double click on a filled cell that belongs to a table opens
            // the pop-over.
            if (e.getButton() != MouseButton.PRIMARY || e.getClickCount() != 2 || cell.isEmpty() || cell.getTableView() == null) {
                return;
            }
            int index = cell.getIndex();
            // Values are read by row index; null and blank values are dropped, so "01.02", "" and
            // "12" give "01.02\t12".
            String text = cell.getTableView().getVisibleLeafColumns().stream()
                    .map(c -> c.getCellData(index)).filter(Objects::nonNull).map(String::valueOf)
                    .filter(s -> !s.isBlank()).collect(Collectors.joining("\t"));
            TextField textField = new TextField(text);
            textField.setEditable(false);
            // The field is sized to the text but kept between 10 and 60 columns.
            textField.setPrefColumnCount(Math.min(60, Math.max(10, text.length())));
            // getAndSet clears the shared reference before the old pop-over is hidden, so it is
            // never hidden twice.
            PopOver old = currentPopOver.getAndSet(null);
            if (old != null) {
                old.hide();
            }
            PopOver popOver = new PopOver(textField);
            popOver.setDetachable(false);
            currentPopOver.set(popOver);
            popOver.show(cell);
            // The text is selected after show, so it can be copied straight away.
            textField.selectAll();
        });
    }
}
