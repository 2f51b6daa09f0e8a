/*
 * Checks that a user price-list menu built while no configuration file exists fills itself later,
 * once a configuration naming a folder has been written and the parent menu fires ON_SHOWING. The
 * test writes to the real ConfigurationUtil.CONFIGURATION_FILE location. That file is therefore
 * deleted before the test and after each test, so other tests never read it.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.configuration._2017.Configuration;

import jakarta.xml.bind.JAXB;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javafx.event.Event;
import javafx.scene.control.Menu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user price-list menu of an open window follows a price-list folder configured later. */
class RichtpreisUtilMenuTest {

    @TempDir
    Path dir;

    @AfterEach
    void noConfiguration() throws Exception {
        Files.deleteIfExists(ConfigurationUtil.CONFIGURATION_FILE.toPath());
    }

    @Test
    void emptyMenuListsTheConfiguredFolderWhenItsParentOpens() throws Exception {
        // Deleting first ensures the initial refresh sees no configured folder, so the menu starts
        // empty.
        Files.deleteIfExists(ConfigurationUtil.CONFIGURATION_FILE.toPath());
        Menu parent = new Menu();
        Menu menu = new Menu();
        parent.getItems().add(menu);
        RichtpreisUtil.refreshMenuBenutzerRichtpreise(menu, info -> null,
                ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout"), false, null);
        assertTrue(menu.getItems().isEmpty());

        Files.createFile(dir.resolve("eigene.rpvx"));
        Configuration configuration = new Configuration();
        configuration.getRpvsFolder().add(dir.toString());
        Files.createDirectories(ConfigurationUtil.CONFIGURATION_FILE.getParentFile().toPath());
        JAXB.marshal(configuration, ConfigurationUtil.CONFIGURATION_FILE);
        // Firing ON_SHOWING on the parent, not on the menu itself, is what makes the menu list
        // eigene.rpvx from the newly configured folder.
        Event.fireEvent(parent, new Event(Menu.ON_SHOWING));
        assertEquals("eigene.rpvx", menu.getItems().getFirst().getText());
    }
}
