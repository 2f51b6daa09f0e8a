/*
 * Builds JavaFX file choosers that each offer one file extension, and shows save dialogs whose
 * chosen folder is remembered. Every public getter delegates to getFileChooser with a label and a
 * glob. The static initialDirectory is shared by all choosers: showSaveDialog and
 * setInitialDirectory write it, and getFileChooser reads it. It is only a fallback, used when the
 * file passed in has no parent that is an existing directory. A dialog opened outside this class
 * can feed the shared folder by handing its result to setInitialDirectory.
 */
package eu.beltelix.myava.util;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * File choosers of the file formats; the initial directory comes from the given file (null allowed).
 */
public class FileChooserUtil {

    /** Directory of the file last chosen; see setInitialDirectory. */
    private static File initialDirectory;

    /** Project files (.avax). */
    public static FileChooser getFileChooserAVAX(File file) {
        return getFileChooser(file, "AVAX", "*.avax");
    }

    /**
     * Offers the same "*.avax" filter and folder rule as getFileChooserAVAX.
     */
    public static FileChooser getFileChooserAVAXExport(File file) {
        return getFileChooser(file, "AVAX", "*.avax");
    }

    /** Price lists (.rpvx). */
    public static FileChooser getFileChooserRPVX() {
        // No file is passed, so this chooser can only start in the remembered directory, or in the
        // platform default when none is remembered.
        return getFileChooser(null, "RPVX", "*.rpvx");
    }

    public static FileChooser getFileChooserExcel(File file) {
        return getFileChooser(file, "Excel", "*.xlsx");
    }

    public static FileChooser getFileChooserONRE(File file) {
        return getFileChooser(file, "ONRE", "*.onre");
    }

    public static FileChooser getFileChooserONLV(File file) {
        return getFileChooser(file, "ONLV", "*.onlv");
    }

    public static FileChooser getFileChooserXML(File file) {
        return getFileChooser(file, "XML", "*.xml");
    }

    public static FileChooser getFileChooserX81(File file) {
        return getFileChooser(file, "X81", "*.x81");
    }

    public static FileChooser getFileChooserX82(File file) {
        return getFileChooser(file, "X82", "*.x82");
    }

    public static FileChooser getFileChooserPDF(File file) {
        return getFileChooser(file, "PDF", "*.pdf");
    }

    public static FileChooser getFileChooserLV(File file) {
        return getFileChooser(file, "LV", "*.lv");
    }

    public static FileChooser getFileChooserMDB(File file) {
        return getFileChooser(file, "MDB", "*.mdb");
    }

    public static FileChooser getFileChooserXCA(File file) {
        return getFileChooser(file, "XCA", "*.xca");
    }

    /**
     * Shows the save dialog on the FX thread, also when called from a worker thread, and waits for
     * the choice; null when cancelled. The chosen directory is remembered.
     */
    public static File showSaveDialog(FileChooser fileChooser, Window owner) {
        // On the FX thread the dialog is modal and blocks here until the user chooses or cancels;
        // a null result leaves the remembered directory unchanged.
        if (Platform.isFxApplicationThread()) {
            File file = fileChooser.showSaveDialog(owner);
            setInitialDirectory(file);
            return file;
        }
        // Off the FX thread, the dialog is posted to the FX thread and the caller blocks on this
        // future until it completes.
        CompletableFuture<File> chosen = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // The recursive call now runs on the FX thread, so it takes the first branch and
                // the directory is remembered exactly once.
                chosen.complete(showSaveDialog(fileChooser, owner));
            } catch (Throwable t) {
                // Any failure, not only exceptions, completes the future, so the waiting thread is
                // never left blocked; it resurfaces below as an IllegalStateException.
                chosen.completeExceptionally(t);
            }
        });
        try {
            return chosen.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the result is null, the same as a
            // cancelled dialog.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Remembers the directory of the chosen file for the next chooser. */
    public static void setInitialDirectory(File chosen) {
        // A file with no parent, such as a bare relative name, keeps the previous directory.
        if (chosen != null && chosen.getParentFile() != null) {
            initialDirectory = chosen.getParentFile();
        }
    }

    /** Starts in the directory of the file, else in the one remembered, when it still exists. */
    private static FileChooser getFileChooser(File file, String description, String extension) {
        FileChooser fileChooser = new FileChooser();
        // For example, ("PDF", "*.pdf") gives one filter labelled "PDF (*.pdf)".
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description + " (" + extension + ")", extension));
        File dir = file != null ? file.getParentFile() : null;
        // The given file's folder wins only if it still exists as a directory; otherwise the
        // remembered one is tried, and if neither exists the chooser's default is kept.
        if (dir != null && dir.isDirectory()) {
            fileChooser.setInitialDirectory(dir);
        } else if (initialDirectory != null && initialDirectory.isDirectory()) {
            fileChooser.setInitialDirectory(initialDirectory);
        }
        return fileChooser;
    }
}
