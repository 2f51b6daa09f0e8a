package eu.beltelix.myava;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Standard dialogs; every owner may be null.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    public static void showAlertDialog(Throwable throwable, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void showAlertDialog(Throwable throwable, String message, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void showInformationDialog(String title, String header, String content, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Buttons YES, NO and CANCEL. */
    public static Optional<ButtonType> showYesNoCancelDialog(String title, String header, String content, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Buttons YES and NO. */
    public static Optional<ButtonType> showYesNoDialog(String title, String header, String content, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Buttons OK and CANCEL. */
    public static Optional<ButtonType> showConfirmationDialog(String title, String header, String content, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }
}
