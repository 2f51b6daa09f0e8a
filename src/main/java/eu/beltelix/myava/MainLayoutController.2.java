package eu.beltelix.myava;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.task.BackupTask;
import eu.beltelix.myava.task.DirectoryWatchTask;
import eu.beltelix.myava.util.ProjectUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.controlsfx.control.HyperlinkLabel;

public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());
    static {
        // A SecurityException is ignored so that loading this class never fails over logging.
        try {
            if (Logging.LOGGER_FILE_HANDLER != null) {
                LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
            }
        } catch (SecurityException e) {
            //do nothing
        }
    }

    Properties propsTable;

    @FXML
    protected Menu menuRecent;
    @FXML
    protected SplitMenuButton splitMenuButtonOpen;

    enum Section {
        ALLGEMEIN,
        AUSSCHREIBUNG,
        ANGEBOT,
        VARIANTE,
        ABRECHHNUNG
    }
    public record Navigation(String name, boolean borderBottom) {
        public Navigation(String name) {
            this(name, false);
        }
        /**
         * ListView shows an item's toString, so only the name is displayed.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @FXML
    protected SplitMenuButton splitMenuButtonRedo;
    @FXML
    HyperlinkLabel hyperlinkUpdate;
    @FXML
    protected Menu menuLanguage;
    @FXML
    protected BorderPane content;
    @FXML
    protected SplitPane mainSplitPane;

    @FXML
    protected ListView<Navigation> listViewAllgemein;
    @FXML
    protected ListView<Navigation> listViewAusschreibung;
    @FXML
    protected ListView<Navigation> listViewAngebot;
    @FXML
    protected ListView<Navigation> listViewVariante;
    @FXML
    protected ListView<Navigation> listViewAbrechnung;
    @FXML
    TitledPane titlePaneAllgemein;
    @FXML
    TitledPane titlePaneAusschreibung;
    @FXML
    TitledPane titlePaneAngebot;
    @FXML
    TitledPane titlePaneVariante;
    @FXML
    TitledPane titlePaneAbrechnung;

    @FXML
    Menu menuLandesRichtpreise;
    @FXML
    Menu menuHerstellerRichtpreise;
    @FXML
    Menu menuBenutzerRichtpreiseOpen;
    @FXML
    Menu menuBenutzerRichtpreiseEdit;

    @FXML
    Menu menuAlignLandesRichtpreise;
    @FXML
    Menu menuAlignHerstellerRichtpreise;
    @FXML
    Menu menuAlignBenutzerRichtpreise;

    @FXML
    Menu menuAlignPreisanalysenLandesRichtpreise;
    @FXML
    Menu menuAlignPreisanalysenHerstellerRichtpreise;
    @FXML
    Menu menuAlignPreisanalysenBenutzerRichtpreise;
    @FXML
    Menu menuAlignPreiserhebungenHerstellerRichtpreise;
    @FXML
    Menu menuAlignPreiserhebungenBenutzerRichtpreise;

    @FXML
    MenuItem menuItemPromoCode;
    @FXML
    SeparatorMenuItem separatorExtended;
    @FXML
    Menu menuExtended;
    @FXML
    MenuItem menuItemDevToolsFX;

    /**
     * Opens the project data view and locks the ALLGEMEIN section before the scene is registered.
     * The contains check keeps repeated calls from registering the same scene twice.
     */
    public void setMainScene(MainScene mainScene) {
        this.mainScene = mainScene;
        handleNavAllgemeinProjektdaten();
        lockModule(Section.ALLGEMEIN);
        if (!openScenes.contains(mainScene)) {
            openScenes.add(mainScene);
        }
        startBackupTask(this.mainScene.getProject(), null);
    }

    private static final List<MainScene> openScenes = new ArrayList<>();
    /**
     * Backed by ConcurrentHashMap, so the set can be changed from several threads without extra
     * locking.
     */
    private static final Set<Stage> rpvEditorStages = ConcurrentHashMap.newKeySet();

    private File fileChooserFile = null;
    public void setFileChooserFile(File file) {
        // The backup task is stopped only when the first file is assigned. Later assignments leave
        // it running.
        if (fileChooserFile == null) {
            stopBackupTask();
        }
        fileChooserFile = file;
        mainScene.setProjectFile(fileChooserFile);
        addRecentFile(file);
    }

    private ResourceBundleHelper resourceBundleHelper;
    private MainScene mainScene;

    /** The maximum number of files in the recent files list. */
    static final int MAX_RECENT_FILE_ENTRIES = 9;
    static final String RECENT_FILE_PREFIX = "recentFile";

    void addRecentFile(File f) {
        // add file to list
        List<File> recentFiles = getRecentFiles();
        // Removing before addFirst moves a file that is already listed to the top instead of
        // listing it twice.
        recentFiles.remove(f);
        recentFiles.addFirst(f);

        // Save to preferences
        Preferences prefs = Preferences.userNodeForPackage(Constants.PREFERENCES_PACKAGE);
        // Only the first MAX_RECENT_FILE_ENTRIES entries are written, which trims the list. With 9
        // stored files, adding a tenth new one pushes the oldest to index 9, which is never saved
        // and so drops out.
        for (int i = 0; i < MAX_RECENT_FILE_ENTRIES && i < recentFiles.size(); i++) {
            prefs.put(RECENT_FILE_PREFIX + i, recentFiles.get(i).toString());
        }

        // update recent files menu
        updateRecentFiles();
    }
    List<File> getRecentFiles() {
        Preferences prefs = Preferences.userNodeForPackage(MyAVAApp.class);
        List<File> files = new ArrayList<>();

        // Reads the fixed slots 0 to 8 and skips empty ones, so with no saved preferences the
        // result is an empty list.
        for (int i = 0; i < MAX_RECENT_FILE_ENTRIES; i++) {
            final String filePath = prefs.get(RECENT_FILE_PREFIX + i, null);
            if (filePath != null) {
                files.add(new File(filePath));
            }
        }

        // Return files
        return files;
    }
    void updateRecentFiles() {
        // Menu changes are deferred to the JavaFX application thread, so this may be called from
        // any thread.
        Platform.runLater(() -> {
            menuRecent.getItems().clear();
            splitMenuButtonOpen.getItems().clear();
            List<File> recentFiles = getRecentFiles();
            // Each file gets two separate MenuItem objects because a MenuItem belongs to only one
            // parent menu.
            for (File f : recentFiles) {
                {
                    MenuItem mi = new MenuItem(f.getAbsolutePath());
                    // Without this, underscores in file paths would be read as mnemonic markers
                    // and not shown.
                    mi.setMnemonicParsing(false);
                    mi.setOnAction(event -> _lambda$updateRecentFiles$0(f, event));
                    menuRecent.getItems().add(mi);
                }

                {
                    MenuItem mi = new MenuItem(f.getAbsolutePath());
                    mi.setMnemonicParsing(false);
                    mi.setOnAction(event -> _lambda$updateRecentFiles$1(f, event));
                    splitMenuButtonOpen.getItems().add(mi);
                }
            }
            // The Recent menu stays hidden while there is no entry.
            menuRecent.setVisible(!recentFiles.isEmpty());
        });
    }

    /**
     * Always reloads the properties and falls back to an empty Properties, so propsTable is never
     * left null.
     */
    private void setPropertiesTable(Information information) {
        propsTable = ProjectUtil.getTableProperties(information);
        if (propsTable == null) {
            propsTable = new Properties();
        }
    }
    /**
     * Loads only on first use and then returns the cached table, even if a different Information
     * is passed later.
     */
    private Properties getPropertiesTable(Information information) {
        if (propsTable == null) {
            propsTable = ProjectUtil.getTableProperties(information);
            if (propsTable == null) {
                propsTable = new Properties();
            }
        }
        return propsTable;
    }

    @FXML
    private Accordion accordionNavi;
    @FXML
    private Pane bottomNaviPane;
    @FXML
    private Pane logoPane;
    private int logoPaneClicks = 0;
    @FXML
    private MenuItem menuItemExtended;

    private void setAccordionDefault() {
        accordionNavi.setExpandedPane(titlePaneAllgemein);
        listViewAllgemein.getSelectionModel().select(0);
        listViewAusschreibung.getSelectionModel().select(0);
        listViewAngebot.getSelectionModel().select(0);
        listViewVariante.getSelectionModel().select(0);
        listViewAbrechnung.getSelectionModel().select(0);
        prevTitlePane = null;
        // Integer.MIN_VALUE marks that no title pane was previously expanded.
        prevTitlePaneIndex = Integer.MIN_VALUE;
        prevAllTitlePanesNotExpanded = false;
    }

    final List<Cleanable> cleanables = new ArrayList<>();

    TitledPane prevTitlePane;
    int prevTitlePaneIndex = Integer.MIN_VALUE;
    boolean prevAllTitlePanesNotExpanded = false;

    Timer timerBackup;
    BackupTask backupTask;
    Timer timerWatch;
    DirectoryWatchTask directoryWatchTask;

    final AnalysisComparator analysisComparator = new AnalysisComparator();

    static final String KEY_ADDITIONAL_RPVS_FAVORITES = "additionalRPVsFavorites";
    static final String KEY_ADDITIONAL_RPVS_FAVORITES_DELIMITER = "#";

    // Prepends the style to the node's style unless it is already contained
    void addStyle(Node node, String newStyle) {
        if (node != null && newStyle != null) {
            String oldStyle = node.getStyle() == null ? "" : node.getStyle();
            if (!oldStyle.contains(newStyle)) {
                // Existing declarations stay after the new ones, so they still win for the same
                // property. The contains check is a plain substring match.
                node.setStyle(newStyle + oldStyle);
            }
        }
    }

    long lastWebView;
}
