/*
 * A window-modal progress dialog that runs one Function on a daemon worker thread. exec shows the
 * stage and starts the task. When the task succeeds or fails, the Task handlers call end on the
 * JavaFX thread, which closes the stage and passes the Integer result, or null, to each registered
 * consumer in the order they were added. Register consumers before exec, and call exec from the
 * JavaFX thread because it shows the stage.
 */
package eu.beltelix.myava.javafx;

import eu.beltelix.myava.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Dialog with a progress indicator shown while work runs on a worker thread.
 */
public class WorkIndicatorDialog<P> {

    private static final Logger LOGGER = Logger.getLogger(WorkIndicatorDialog.class.getName());

    static {
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    /**
     * A single stage for the dialog's lifetime, shown by each exec and closed by end.
     */
    private final Stage stage = new Stage(StageStyle.UTILITY);
    private final List<Consumer<Integer>> endNotifications = new ArrayList<>();

    public WorkIndicatorDialog(Window owner, String message) {
        stage.initOwner(owner);
        // Window-modal blocks input only to the owner window, not to other windows.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);
        // The close request is consumed, so the user cannot dismiss the dialog; only end closes
        // it.
        stage.setOnCloseRequest(e -> e.consume());
        VBox box = new VBox(10, new Label(message), new ProgressIndicator());
        box.setPadding(new Insets(20));
        stage.setScene(new Scene(box));
    }

    /** The consumer receives the work's result when the work has ended. */
    public void addTaskEndNotification(Consumer<Integer> onTaskEnd) {
        endNotifications.add(onTaskEnd);
    }

    /** Runs work with input on a worker thread while the dialog is shown; a failed work ends with null. */
    public void exec(P input, Function<P, Integer> work) {
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() {
                // A work that throws fails the task, which the failed handler turns into a null
                // result.
                return work.apply(input);
            }
        };
        // Task handlers run on the JavaFX thread, so end and the consumers may touch the UI.
        task.setOnSucceeded(e -> end(task.getValue()));
        task.setOnFailed(e -> {
            LOGGER.log(Level.SEVERE, "work failed", task.getException());
            end(null);
        });
        // The stage is shown before the thread starts; the end events are queued on the JavaFX
        // thread, so even fast work closes a dialog that is already shown.
        stage.show();
        Thread thread = new Thread(task, "WorkIndicatorDialog");
        // As a daemon, the worker does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void end(Integer result) {
        // Closes before notifying, so consumers run with the dialog already gone.
        stage.close();
        endNotifications.forEach(n -> n.accept(result));
    }
}
