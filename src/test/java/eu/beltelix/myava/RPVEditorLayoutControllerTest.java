/*
 * Drives a user price list through the main window's editor handler. A temporary copy of a bundled
 * list is opened for editing and is then locked. A second request for the same file must be
 * answered in the lock dialog and opens the read-only browser instead. An entry is added and
 * saved, the file on disk is checked, and closing every window must release the lock.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.answerDialog;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.RichtpreiseLayout3ControllerTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.serdes.RPVSerDes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user price list opened for editing from the main window: it is locked while open, a second
 * window is offered the read-only browser, and saving writes the file.
 */
class RPVEditorLayoutControllerTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    /**
     * Finds a showing stage whose title ends with the given text, looked up on the FX thread;
     * empty if none matches yet.
     */
    private static Optional<Stage> stage(String titleEnd) throws Exception {
        return onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && s.isShowing() && s.getTitle() != null && s.getTitle().endsWith(titleEnd))
                .map(w -> (Stage) w).findFirst());
    }

    @Test
    void listOpenForEditingIsOfferedReadOnlyElsewhereAndSaved() throws Exception {
        // The list is copied into the temporary directory, so saving and locking work on a file
        // the test owns and the bundled resource stays unchanged.
        File file = dir.resolve("meine.rpvx").toFile();
        try (InputStream is = Resources.RICHTPREISE_PROVINZ_TN.getFirst().url().openStream()) {
            Files.copy(is, file.toPath());
        }
        MainScene main = onFx(() -> {
            MainScene mainScene = FxTest.showWindow();
            // With the flag false, the file opens in the editor: the read-only label checked below
            // stays hidden.
            mainScene.getController().handleRPVEditor(file.toURI().toURL(), false, file.getName());
            return mainScene;
        });
        Stage editor = stage("meine.rpvx").orElseThrow();
        assertFalse(editor.getScene().lookup("#labelLesemodus").isVisible());
        // The lock is taken as soon as the editor opens, before any edit or save.
        assertTrue(RPVEditorLayoutController.isLocked(file.toURI().toURL()).isLocked());

        java.net.URL url = file.toURI().toURL();
        // Posted with runLater instead of onFx, so the test thread need not wait for the call and
        // can answer the dialog it raises.
        Platform.runLater(() -> main.getController().handleRPVEditor(url, false, file.getName()));
        // the lock dialog names the file
        answerDialog(ButtonType.YES, "meine.rpvx");
        // The browser's title is the localized price-list title plus the file name, matched by its
        // ending because other text may come before it.
        String browserTitle = RichtpreiseLayout3Controller.getResourceBundle().getString("title.richtpreise") + " meine.rpvx";
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && s.getTitle() != null && s.getTitle().endsWith(browserTitle)));
        Stage browser = stage(browserTitle).orElseThrow();

        // a new entry after the last one, shown in the position details, and saved
        onFx(() -> {
            ((Button) editor.getScene().lookup("#buttonAdd")).fire();
            ((Button) editor.getScene().lookup("#buttonSave")).fire();
            return null;
        });
        assertEquals(2, ((javafx.scene.layout.VBox) editor.getScene().lookup("#detailsBox")).getChildren().size());
        var saved = RPVSerDes.unmarshal(new FileInputStream(file)).getRichtpreis();
        // The copied list has the single entry A, so the added entry gets id 02 and is flagged as
        // a new price.
        assertEquals(List.of("A", "02"), saved.stream().map(rp -> rp.getId()).toList());
        assertTrue(saved.getLast().isNeupreis());
        // No file with the .new suffix may be left next to the list once saving has finished.
        assertFalse(new File(file.getPath() + ".new").exists());

        onFx(() -> {
            editor.close();
            browser.close();
            main.getStage().close();
            return null;
        });
        // The lock is released only after every window showing the list is closed, and its .lock
        // file is then gone too.
        assertFalse(RPVEditorLayoutController.isLocked(file.toURI().toURL()).isLocked());
        assertFalse(new File(file.getPath() + ".lock").exists());
    }
}
