package eu.beltelix.myava;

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
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main windows built through MainScene, as a started program builds them (after the licence
 * logon), driven through the controller's own file and close handlers.
 */
class MainSceneTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        Platform.setImplicitExit(false);
    }

    @Test
    void projectIsSavedAndOpenedAgainInAnotherWindow() throws Exception {
        File file = dir.resolve("projekt.avax").toFile();
        MainScene saved = openWindow();
        onFx(() -> {
            saved.getProject().getBauteil().add(new Bauteil());
            saved.getController().setFileChooserFile(file);
            saved.getController().handleSaveMenuAction();
            return null;
        });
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
            saved.getController().handleCloseMenuAction();
            return null;
        });
        assertFalse(saved.getStage().isShowing());
    }

    @Test
    void closingAnUnsavedProjectAsksAndOnlyNoCloses() throws Exception {
        openWindow();
        MainScene changed = openWindow();
        onFx(() -> changed.getProject().getBauteil().add(new Bauteil()));
        String header = ResourceBundle.getBundle("eu/beltelix/myava/MainLayout", LanguageResourceBundle.getLocalee())
                .getString("dialog.nichtGesicherteAenderungen");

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
        assertTrue(answerDialog(ButtonType.OK).getContentText().contains("jemand-anderes"));
        assertTrue(window.getProject().getBauteil().isEmpty());
        assertNull(window.getProjectFile());
    }

    private static MainScene openWindow() throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            MainScene mainScene = new MainScene(MyAVAApp.getMainResource(), stage, null);
            stage.setScene(mainScene);
            stage.show();
            return mainScene;
        });
    }

    /** Waits for the open dialog, presses the button and returns the dialog's pane. */
    private static DialogPane answerDialog(ButtonType buttonType) throws Exception {
        for (int i = 0; i < 100; i++) {
            Optional<DialogPane> pane = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst());
            if (pane.isPresent()) {
                onFx(() -> {
                    ((Button) pane.get().lookupButton(buttonType)).fire();
                    return null;
                });
                return pane.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    private static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }
}
