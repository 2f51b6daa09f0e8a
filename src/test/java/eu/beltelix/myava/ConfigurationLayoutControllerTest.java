/*
 * Opens Extras > Konfiguration from a main window, edits it and closes it through a close request.
 * It then checks that the configuration was written to the configuration file, kept in
 * ConfigurationTask.configuration, shown again on reopening, and used to list price-list files in
 * the user price menu. The dialog writes the real configuration file and sets a static field, so
 * the cleanup after each test removes both.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import eu.beltelix.myava.task.ConfigurationTask;
import eu.beltelix.myava.util.ConfigurationUtil;
import eu.beltelix.myava.util.InfosConfigurationUtil;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Extras > Konfiguration through the main window's handleMenuConfiguration. */
class ConfigurationLayoutControllerTest {

    @TempDir
    Path dir;

    @AfterEach
    void noConfiguration() throws Exception {
        // This cleanup runs even when the test fails, since a leftover file or static value would
        // reach every later test that reads the configuration.
        Files.deleteIfExists(ConfigurationUtil.CONFIGURATION_FILE.toPath());
        ConfigurationTask.configuration = null;
    }

    @Test
    void configurationWrittenOnCloseIsReadBackAndListsThePriceLists() throws Exception {
        // An empty file with the rpvx extension in the temporary folder is enough for the menu
        // check at the end, which lists it by file name.
        Files.createFile(dir.resolve("eigene.rpvx"));
        MainScene window = openWindow();
        Stage stage = openConfiguration(window);
        onFx(() -> {
            ((ListView<String>) stage.getScene().lookup("#listViewRpvsFolder")).getItems().add(dir.toString());
            ((TextField) stage.getScene().lookup("#textFieldProjPerson1")).setText("Statiker");
            // Firing a close request, rather than calling close(), goes through the window's close
            // handler, which saves the configuration and hides the window.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertFalse(stage.isShowing());
        // This reads the configuration back from disk, so it checks what was written; the next
        // line checks the in-memory configuration.
        assertEquals(List.of(dir.toString()), ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues().getRpvsFolder());
        assertEquals("Statiker", InfosConfigurationUtil.getString(ConfigurationTask.configuration.getReportOptions(), "projPerson1"));

        // Opening the dialog again must fill its folder list from the saved configuration.
        Stage again = openConfiguration(window);
        assertEquals(List.of(dir.toString()), onFx(() -> {
            again.close();
            return ((ListView<?>) again.getScene().lookup("#listViewRpvsFolder")).getItems();
        }));
        Menu menu = onFx(() -> {
            Menu m = new Menu();
            // Refreshing the menu adds one item per price-list file found in the configured
            // folder.
            RichtpreisUtil.refreshMenuBenutzerRichtpreise(m, info -> null,
                    ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout"), false, window.getWindow());
            return m;
        });
        assertEquals(List.of("eigene.rpvx"), menu.getItems().stream().map(MenuItem::getText).toList());
    }

    /**
     * The handler returns no stage, so the configuration window is found among all shown windows
     * by its folder list node.
     */
    private static Stage openConfiguration(MainScene window) throws Exception {
        return onFx(() -> {
            window.getController().handleMenuConfiguration();
            return (Stage) Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene().lookup("#listViewRpvsFolder") != null).findFirst().orElseThrow();
        });
    }
}
