/*
 * Edits the program configuration: the projects folders, the price list folders, and two project
 * person texts stored as report options. initialize loads the saved configuration or starts an
 * empty one. The list views and text fields then hold the edits, and closing writes them back,
 * saves the file, and publishes the configuration to ConfigurationTask. Nothing is saved before
 * closing.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.configuration._2017.Configuration;
import eu.beltelix.myava.configuration._2017.Infos;
import eu.beltelix.myava.task.ConfigurationTask;
import eu.beltelix.myava.util.ConfigurationUtil;
import eu.beltelix.myava.util.InfosConfigurationUtil;

import jakarta.xml.bind.JAXB;

import java.io.File;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

/**
 * Controller of the configuration window (ConfigurationLayout.fxml): the projects folders, the
 * folders of the user's price lists and the report options, saved to the configuration file when
 * the window closes.
 */
public class ConfigurationLayoutController {

    /**
     * The log also goes to the program's log file when that handler exists.
     */
    private static final Logger LOGGER = Logger.getLogger(ConfigurationLayoutController.class.getName());

    static {
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    @FXML
    ListView<String> listViewProjectsFolder;
    @FXML
    ListView<String> listViewRpvsFolder;
    @FXML
    TextField textFieldProjPerson1;
    @FXML
    TextField textFieldProjPerson2;

    private Configuration configuration;

    @FXML
    void initialize() {
        // A missing or unreadable configuration becomes an empty one, so the window always opens.
        configuration = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
        if (configuration == null) {
            configuration = new Configuration();
        }
        // Makes sure report options exist, so closing can always write into them.
        if (configuration.getReportOptions() == null) {
            configuration.setReportOptions(new Infos());
        }
        listViewProjectsFolder.getItems().setAll(configuration.getProjectsFolder());
        listViewRpvsFolder.getItems().setAll(configuration.getRpvsFolder());
        String p1 = InfosConfigurationUtil.getString(configuration.getReportOptions(), "projPerson1");
        String p2 = InfosConfigurationUtil.getString(configuration.getReportOptions(), "projPerson2");
        // A missing option shows as an empty field.
        textFieldProjPerson1.setText(p1 == null ? "" : p1);
        textFieldProjPerson2.setText(p2 == null ? "" : p2);
    }

    @FXML
    void handleProjectsFolderHinzufuegen() {
        addFolder(listViewProjectsFolder);
    }

    @FXML
    void handleProjectsFolderEntfernen() {
        listViewProjectsFolder.getItems().removeAll(listViewProjectsFolder.getSelectionModel().getSelectedItems());
    }

    @FXML
    void handleRpvsFolderHinzufuegen() {
        addFolder(listViewRpvsFolder);
    }

    @FXML
    void handleRpvsFolderEntfernen() {
        listViewRpvsFolder.getItems().removeAll(listViewRpvsFolder.getSelectionModel().getSelectedItems());
    }

    /** Adds the folder the user picks, unless it is listed already. */
    private void addFolder(ListView<String> listView) {
        File folder = new DirectoryChooser().showDialog(listView.getScene().getWindow());
        // Duplicates are found by exact path string, so the same folder spelled another way can
        // still be added twice.
        if (folder != null && !listView.getItems().contains(folder.getPath())) {
            listView.getItems().add(folder.getPath());
        }
    }

    /**
     * Called when the window is closing; false keeps it open. Writes the configuration to the file
     * ConfigurationTask reads and makes it the program's configuration; a failed write keeps the
     * window open.
     */
    public boolean closing() {
        // The folder lists are replaced by the list view contents, in the order shown.
        configuration.getProjectsFolder().clear();
        configuration.getProjectsFolder().addAll(listViewProjectsFolder.getItems());
        configuration.getRpvsFolder().clear();
        configuration.getRpvsFolder().addAll(listViewRpvsFolder.getItems());
        setString(configuration.getReportOptions(), "projPerson1", textFieldProjPerson1.getText());
        setString(configuration.getReportOptions(), "projPerson2", textFieldProjPerson2.getText());
        try {
            // Creates the configuration file's folder first, so the first save into a new user
            // folder can succeed.
            ConfigurationUtil.CONFIGURATION_FILE.getParentFile().mkdirs();
            // JAXB.marshal reports failures as a DataBindingException, which is a
            // RuntimeException, so the catch below handles it.
            JAXB.marshal(configuration, ConfigurationUtil.CONFIGURATION_FILE);
        } catch (RuntimeException e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, listViewRpvsFolder.getScene().getWindow());
            return false;
        }
        // Only a successful write makes this the program's configuration.
        ConfigurationTask.configuration = configuration;
        return true;
    }

    /** Sets the option key; blank text removes it. */
    private static void setString(Infos infos, String key, String value) {
        // Removes every entry with this key first, so at most one remains.
        infos.getInfo().removeIf(info -> key.equals(info.getKey()));
        // Null or blank text leaves the key out, so clearing a field deletes the option.
        if (value != null && !value.isBlank()) {
            Infos.Info info = new Infos.Info();
            info.setKey(key);
            info.setString(value);
            infos.getInfo().add(info);
        }
    }
}
