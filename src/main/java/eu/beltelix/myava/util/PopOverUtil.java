package eu.beltelix.myava.util;

import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.TableCell;

import org.controlsfx.control.PopOver;

/**
 * Pop-overs on table cells.
 */
public class PopOverUtil {

    public static void initPopOverCopy(TableCell<?, ?> cell, AtomicReference<PopOver> currentPopOver) {
        throw new UnsupportedOperationException("not written yet");
    }
}
