/*
 * Checks the persons screen and the contacts window against one project. Every relation gets a
 * tab, titled "relation: name" once its contact has a name, and a project contact is created for
 * each relation that had none. Names typed on a tab are saved with the project file, and the
 * contacts window lists them. The extra relation Statiker comes from a configuration placed in
 * ConfigurationTask.configuration before the window opens; the cleanup clears it again.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static eu.beltelix.myava.FxTest.tabPane;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.configuration._2017.Configuration;
import eu.beltelix.myava.configuration._2017.Infos;
import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.task.ConfigurationTask;
import eu.beltelix.myava.util.ProjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Allgemein > Personen and Extras > Kontakte, through the main window's handlers. */
class Contact2LayoutControllerTest {

    @TempDir
    Path dir;

    @AfterEach
    void noConfiguration() {
        ConfigurationTask.configuration = null;
    }

    @Test
    void personsGetATabPerRelationAndAreSavedAndListed() throws Exception {
        // The report option projPerson1 names an extra person relation; with "Statiker" it is
        // expected as the last tab, after the fixed relations.
        Configuration configuration = new Configuration();
        configuration.setReportOptions(new Infos());
        Infos.Info info = new Infos.Info();
        info.setKey("projPerson1");
        info.setString("Statiker");
        configuration.getReportOptions().getInfo().add(info);
        ConfigurationTask.configuration = configuration;

        MainScene window = openWindow();
        // A contact added before navigating keeps first place and shows its name in the tab title.
        ProjectContact bauherr = new ProjectContact();
        bauherr.setRelation("Bauherr");
        bauherr.setContact(new Contact());
        bauherr.getContact().setName("Gemeinde Bozen");
        ProjectUtil.getProjectContacts(window.getProject()).add(bauherr);

        TabPane tabs = onFx(() -> {
            window.getController().handleNavAllgemeinPersonen();
            return tabPane(window);
        });
        // Four fixed relations, the configured one and the Bauherr make six tabs.
        assertEquals(List.of("Bauherr: Gemeinde Bozen", "Projektant", "Bauleiter", "Sicherheitskoordinator",
                "Verfahrensverantwortlicher", "Statiker"), onFx(() -> tabs.getTabs().stream().map(Tab::getText).toList()));
        // the relation without a contact has its placeholder in the project, filled on its tab
        List<ProjectContact> contacts = ProjectUtil.getProjectContacts(window.getProject());
        assertEquals("Projektant", contacts.get(1).getRelation());
        onFx(() -> {
            // The tab is selected first so that its content is available to the lookup of the name
            // field.
            tabs.getSelectionModel().select(1);
            ((TextField) tabs.getTabs().get(1).getContent().lookup("#textFieldName")).setText("Ing. Rossi");
            return null;
        });
        // Typing the name updates the tab title at once, with no save or commit step.
        assertEquals("Projektant: Ing. Rossi", onFx(() -> tabs.getTabs().get(1).getText()));

        File file = dir.resolve("personen.avax").toFile();
        // The project is saved to a real file and unmarshalled from it, the same route as saving
        // and opening a project.
        ProjectSerDes.saveProject(window.getProject(), file);
        Project reopened;
        try (InputStream is = new FileInputStream(file)) {
            reopened = ProjectSerDes.unmarshalProject(is);
        }
        assertEquals("Ing. Rossi", ProjectUtil.getProjectContacts(reopened).get(1).getContact().getName());

        TableView<?> table = onFx(() -> {
            window.getController().handleMenuContacts();
            // The handler returns nothing, so the contacts window is found as the shown window
            // that holds a table.
            return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().lookup(".table-view") != null)
                    .map(w -> (TableView<?>) w.getScene().lookup(".table-view")).findFirst().orElseThrow();
        });
        // Six rows, one per project contact, matching the six tabs.
        assertEquals(6, table.getItems().size());
        // Row 1 belongs to the Projektant contact; startsWith allows further text after the name
        // in that column.
        assertTrue(onFx(() -> table.getColumns().get(1).getCellData(1)).toString().startsWith("Ing. Rossi"));
        onFx(() -> {
            // Hiding the window keeps it from being found by window searches in later tests.
            table.getScene().getWindow().hide();
            return null;
        });
    }
}
