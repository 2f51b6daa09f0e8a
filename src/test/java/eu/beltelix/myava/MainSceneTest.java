/*
 * Opens full main windows through FxTest and drives the controller's save, open and close handlers
 * as the menus would. Model changes run inside onFx on the FX thread. Handlers that may show a
 * confirmation or error dialog are queued with Platform.runLater instead, so the test thread stays
 * free to answer the dialog with answerDialog. That call also returns the dialog, so its header or
 * content can be checked.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.answerDialog;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main windows built through MainScene, as a started program builds them (after the licence
 * logon), driven through the controller's own file and close handlers.
 */
class MainSceneTest {

    /**
     * JUnit supplies a fresh temporary directory for each test, so saved projects and lock files
     * never carry over between tests.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void projectIsSavedAndOpenedAgainInAnotherWindow() throws Exception {
        File file = dir.resolve("projekt.avax").toFile();
        MainScene saved = openWindow();
        onFx(() -> {
            saved.getProject().getBauteil().add(new Bauteil());
            // The file chooser result is preset, so the save handler writes to this path without
            // showing a chooser.
            saved.getController().setFileChooserFile(file);
            saved.getController().handleSaveMenuAction();
            return null;
        });
        // Saving also puts the file at the head of the recent-file list.
        assertEquals(file, onFx(() -> saved.getController().getRecentFiles().getFirst()));

        MainScene opened = openWindow();
        onFx(() -> {
            opened.getController().open(file);
            return null;
        });
        assertEquals(1, opened.getProject().getBauteil().size());
        assertEquals(file, opened.getProjectFile());

        // saved and unchanged: the window closes without asking
        onFx(() -> {
            // Nothing has changed since the save, so no unsaved-changes dialog appears and the
            // stage hides at once.
            saved.getController().handleCloseMenuAction();
            return null;
        });
        assertFalse(saved.getStage().isShowing());
    }

    @Test
    void closingAnUnsavedProjectAsksAndOnlyNoCloses() throws Exception {
        // This second window stays open beside the one that is closed.
        openWindow();
        MainScene changed = openWindow();
        onFx(() -> changed.getProject().getBauteil().add(new Bauteil()));
        String header = ResourceBundle.getBundle("eu/beltelix/myava/MainLayout", LanguageResourceBundle.getLocalee())
                .getString("dialog.nichtGesicherteAenderungen");

        // Answering Cancel must leave the window showing. Only the later No closes it without
        // saving.
        Platform.runLater(() -> changed.getController().handleCloseMenuAction());
        assertEquals(header, answerDialog(ButtonType.CANCEL).getHeaderText());
        assertTrue(onFx(() -> changed.getStage().isShowing()));

        Platform.runLater(() -> changed.getController().handleCloseMenuAction());
        answerDialog(ButtonType.NO);
        assertFalse(onFx(() -> changed.getStage().isShowing()));
    }

    @Test
    void fileLockedByAnotherUserIsNotLoaded() throws Exception {
        File file = dir.resolve("gesperrt.avax").toFile();
        Project project = new Project();
        project.getBauteil().add(new Bauteil());
        ProjectSerDes.saveProject(project, file);
        Properties lock = new Properties();
        lock.setProperty("licenseUsername", "jemand-anderes");
        lock.setProperty("time", "2026-12-15T08:00");
        // The lock sits beside the project file under the same name plus ".lock". It is an XML
        // properties file that names another licence user and a time.
        try (OutputStream os = new FileOutputStream(file.getPath() + ".lock")) {
            lock.storeToXML(os, null);
        }

        MainScene window = openWindow();
        Platform.runLater(() -> {
            try {
                window.getController().open(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The refusal dialog names the locking user. The window keeps its empty project and has no
        // project file.
        assertTrue(answerDialog(ButtonType.OK).getContentText().contains("jemand-anderes"));
        assertTrue(window.getProject().getBauteil().isEmpty());
        assertNull(window.getProjectFile());
    }
}
