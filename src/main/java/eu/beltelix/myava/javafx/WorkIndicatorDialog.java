package eu.beltelix.myava.javafx;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.stage.Window;

/**
 * Dialog with a progress indicator shown while work runs on a worker thread.
 */
public class WorkIndicatorDialog<P> {

    public WorkIndicatorDialog(Window owner, String message) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The consumer receives the work's result when the work has ended. */
    public void addTaskEndNotification(Consumer<Integer> onTaskEnd) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Runs work with input on a worker thread while the dialog is shown. */
    public void exec(P input, Function<P, Integer> work) {
        throw new UnsupportedOperationException("not written yet");
    }
}
