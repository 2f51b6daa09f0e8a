/*
 * Builds JavaFX alerts through createAlert and shows them with showAndWait. Each method blocks
 * until the dialog closes and must therefore run on the JavaFX application thread. The error
 * dialog also logs the throwable and puts its stack trace in an expandable text area. The
 * confirmation variants differ only in their buttons and return the button chosen.
 */
package eu.beltelix.myava;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

/**
 * Standard dialogs; every owner may be null.
 */
public final class DialogUtil {

    private static final Logger LOGGER = Logger.getLogger(DialogUtil.class.getName());

    static {
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    private DialogUtil() {
    }

    public static void showAlertDialog(Throwable throwable, Window owner) {
        showAlertDialog(throwable, null, owner);
    }

    /** The header is the message, else the throwable's message; the stack trace is expandable. */
    public static void showAlertDialog(Throwable throwable, String message, Window owner) {
        // Without a message, the header is the throwable's message, or, when that is null, its
        // toString.
        String header = message != null ? message : Objects.toString(throwable.getMessage(), throwable.toString());
        // Logged at WARNING before the dialog is shown, so the log has it even if the dialog
        // fails.
        LOGGER.log(Level.WARNING, header, throwable);
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        TextArea textArea = new TextArea(stackTrace.toString());
        textArea.setEditable(false);
        // The error alert has a null title, so it keeps the default alert title.
        Alert alert = createAlert(Alert.AlertType.ERROR, null, header, null, owner, ButtonType.OK);
        alert.getDialogPane().setExpandableContent(textArea);
        alert.showAndWait();
    }

    public static void showInformationDialog(String title, String header, String content, Window owner) {
        createAlert(Alert.AlertType.INFORMATION, title, header, content, owner, ButtonType.OK).showAndWait();
    }

    /** Buttons YES, NO and CANCEL. */
    public static Optional<ButtonType> showYesNoCancelDialog(String title, String header, String content, Window owner) {
        // Returns the button the user chose.
        return createAlert(Alert.AlertType.CONFIRMATION, title, header, content, owner,
                ButtonType.YES, ButtonType.NO, ButtonType.CANCEL).showAndWait();
    }

    /** Buttons YES and NO. */
    public static Optional<ButtonType> showYesNoDialog(String title, String header, String content, Window owner) {
        return createAlert(Alert.AlertType.CONFIRMATION, title, header, content, owner,
                ButtonType.YES, ButtonType.NO).showAndWait();
    }

    /** Buttons OK and CANCEL. */
    public static Optional<ButtonType> showConfirmationDialog(String title, String header, String content, Window owner) {
        return createAlert(Alert.AlertType.CONFIRMATION, title, header, content, owner,
                ButtonType.OK, ButtonType.CANCEL).showAndWait();
    }

    /** A null title keeps the alert's default title. */
    private static Alert createAlert(Alert.AlertType type, String title, String header, String content, Window owner,
            ButtonType... buttons) {
        // A null content leaves the alert with no content text.
        Alert alert = new Alert(type, content, buttons);
        if (title != null) {
            alert.setTitle(title);
        }
        alert.setHeaderText(header);
        if (owner != null) {
            // The owner is set only when given.
            alert.initOwner(owner);
        }
        return alert;
    }
}
