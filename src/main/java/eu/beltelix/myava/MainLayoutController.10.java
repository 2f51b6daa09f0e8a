package eu.beltelix.myava;

import devtoolsfx.gui.GUI;
import eu.beltelix.myava.ausschreibung.LeistungsverzeichnisGruppenLayoutController;
import eu.beltelix.myava.filelock.FileLock;
import eu.beltelix.myava.filelock.LockException;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.task.BackupTask;
import eu.beltelix.myava.task.DirectoryWatchTask;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.Equality;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import jakarta.xml.bind.JAXBException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Logger;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javax.xml.stream.XMLStreamException;

public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    /**
     * Shared by all windows of the application. A size of 1 means the window being closed is the
     * last one.
     */
    private static final List<MainScene> openScenes;
    private static final Set<Stage> rpvEditorStages;

    /**
     * The file the current project was loaded from or saved to. Null means the project has no file
     * yet.
     */
    private File fileChooserFile = null;

    private ResourceBundleHelper resourceBundleHelper;
    private MainScene mainScene;

    Timer timerBackup;
    BackupTask backupTask;
    Timer timerWatch;
    DirectoryWatchTask directoryWatchTask;

    void loadBaufortschrittGruppen(Tab tab, ProjectCache projectCache, Baufortschritt bf) throws Exception {
        Integer bdId = BaufortschrittUtil.getBaufortschrittId(projectCache.getAbrechnung(), bf);

        TabPane tabPane = new TabPane();
        // Tabs are rebuilt from the project data, so the user cannot close them.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tab.setContent(tabPane);

        // für alle Unternehmen ---------------------------------
        {
            // Every tab holds a vertical split with two panes, BFS on top and BHR below.
            Tab t = new Tab("XXX Unternehmen");
            tabPane.getTabs().add(t);
            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (int i = 0; i < 2; i++) {
                BorderPane bp = new BorderPane();
                String text = (i == 0 ? "BFS" : "BHR");
                Label label = new Label("SOA " + bdId + "(" + text + ")");
                ToolBar toolBar = new ToolBar(label);
                bp.setTop(toolBar);
                // Each pane loads its own FXML instance, because a JavaFX node can have only one
                // parent.
                ResourceBundle resourceBundle = ResourceBundle
                        .getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                        .getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);
                Node node = fxmlLoader.load();
                LeistungsverzeichnisGruppenLayoutController controller = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader
                        .getController();
                bp.setCenter(node);
                controller.updateData(projectCache, null, null);
                controller.refreshData();
                splitPane.getItems().add(bp);
            }
            t.setContent(splitPane);
        }
        // Arbeitskategorie ---------------------------------
        {
            Tab t = new Tab(
                    resourceBundleHelper.getResourceString("nav.ausschreibung.gruppen.tab.arbeitskategorie"));
            tabPane.getTabs().add(t);
            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (int i = 0; i < 2; i++) {
                BorderPane bp = new BorderPane();
                String text = (i == 0 ? "BFS" : "BHR");
                Label label = new Label("SOA " + bdId + "(" + text + ")");
                ToolBar toolBar = new ToolBar(label);
                bp.setTop(toolBar);
                ResourceBundle resourceBundle = ResourceBundle
                        .getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                        .getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);
                Node node = fxmlLoader.load();
                LeistungsverzeichnisGruppenLayoutController controller = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader
                        .getController();
                bp.setCenter(node);
                controller.updateData(projectCache, null, null);
                controller.refreshData();
                splitPane.getItems().add(bp);
            }
            t.setContent(splitPane);
        }
        // Teilabschnitt ---------------------------------
        Gruppe gruppeTeilabschnitt = projectCache
                .getInformation().getTeilabschnitt();
        // The Teilabschnitt tab appears only when its value is non-empty. Information must return
        // a non-null Teilabschnitt with a non-null value here.
        if (!gruppeTeilabschnitt.getWert().isEmpty()) {
            Tab t = new Tab(
                    resourceBundleHelper.getResourceString("nav.ausschreibung.gruppen.tab.teilabschnitt"));
            tabPane.getTabs().add(t);
            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (int i = 0; i < 2; i++) {
                BorderPane bp = new BorderPane();
                String text = (i == 0 ? "BFS" : "BHR");
                Label label = new Label("Teilabschnitt " + bdId + "(" + text + ")");
                ToolBar toolBar = new ToolBar(label);
                bp.setTop(toolBar);
                ResourceBundle resourceBundle = ResourceBundle
                        .getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                        .getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);
                Node node = fxmlLoader.load();
                LeistungsverzeichnisGruppenLayoutController controller = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader
                        .getController();
                bp.setCenter(node);
                controller.updateData(projectCache, null, null);
                controller.refreshData();
                splitPane.getItems().add(bp);
            }
            t.setContent(splitPane);
        }
        // für alle Gruppen ---------------------------------
        for (Gruppe gruppe : projectCache.getInformation().getGruppe()) {
            Tab t = new Tab(gruppe.getName());
            tabPane.getTabs().add(t);
            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (int i = 0; i < 2; i++) {
                BorderPane bp = new BorderPane();
                String text = (i == 0 ? "BFS" : "BHR");
                Label label = new Label("Gruppe " + bdId + "(" + text + ")");
                ToolBar toolBar = new ToolBar(label);
                bp.setTop(toolBar);
                ResourceBundle resourceBundle = ResourceBundle
                        .getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                        .getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);
                Node node = fxmlLoader.load();
                LeistungsverzeichnisGruppenLayoutController controller = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader
                        .getController();
                bp.setCenter(node);
                controller.updateData(projectCache, null, null);
                controller.refreshData();
                splitPane.getItems().add(bp);
            }
            t.setContent(splitPane);
        }

    }

    MainScene openNewWindow() throws IOException {
        return openNewWindow(-1, -1);
    }

    MainScene openNewWindow(double width, double height) throws IOException {
        MyAVAApp.Resource res = MyAVAApp.getMainResource();
        Stage stage = new Stage();
        MainScene ms = new MainScene(res, stage, null);
        stage.setScene(ms);
        // Values of zero or less keep the stage's default size, which is why the no-argument
        // overload passes -1.
        if (width > 0) {
            stage.setWidth(width);
        }
        if (height > 0) {
            stage.setHeight(height);
        }
        try {
            stage.show();
        } catch (RuntimeException re) {
            // Takes back a window that failed to show, so it is not left in openScenes. The size
            // of that list decides whether closing a window exits the application.
            openScenes.remove(ms);
            throw re;
        }
        return ms;
    }

    @FXML
    protected void handleNewMenuAction() throws Exception {
        LOGGER.info("about to create new project");
        // A window with no file and an empty project is reused rather than duplicated. A window
        // that has a file always gets a new one.
        if (fileChooserFile == null) {
            if (ProjectUtil.isEmpty(mainScene.getProject())) {
                LOGGER.info("Project is empty --> do nothing");
            } else {
                LOGGER.info("Project is NOT empty --> create new scene");
                openNewWindow();
            }
        } else {
            openNewWindow();
        }
    }

    void open(File f) throws JAXBException, IOException, LockException {
        FileLock.LockInformation li = FileLock.getInstance().isFileLocked(f);
        // A file locked by another user is never loaded, and neither is its backup. The user only
        // sees who holds the lock.
        if (li.isLocked()) {
            showFileLockMessage(f, li.lockUsername());
        } else {
            File fileBackup = BackupTask.getFileBackup(f);
            if (fileBackup != null && fileBackup.exists()) {
                Project projBackup = null;
                Project projFile = null;
                try (InputStream is = new FileInputStream(fileBackup)) {
                    projBackup = ProjectSerDes.unmarshalProject(is);
                } catch (Exception e) {
                    // do nothing
                }
                try (InputStream is = new FileInputStream(f)) {
                    projFile = ProjectSerDes.unmarshalProject(is);
                } catch (Exception e) {
                    // do nothing
                }
                // The backup is offered only if it parses and the project file either fails to
                // parse or differs from it. A backup that cannot be read is ignored, because both
                // read errors above are swallowed.
                if (projBackup != null && (projFile == null || !Equality.checkXMLProjectEquality(projBackup, f))) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle(resourceBundleHelper.getResourceString("dialog.backup.title"));
                    alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.backup.header")
                            + "\n(" + fileBackup + ")");
                    alert.setContentText(
                            resourceBundleHelper.getResourceString("dialog.backup.contentText"));
                    alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                    if (getOwner() != null) {
                        alert.initOwner(getOwner());
                    }
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.isPresent() && result.get() == ButtonType.YES) {
                        // The backup opens in a new window with no file attached, so that window
                        // keeps fileChooserFile null and its first save goes through Save As. The
                        // backup file is removed only after it has been loaded.
                        MainScene ms = openNewWindow();
                        ms.getController().loadProject(projBackup, null);
                        if (ms.getController().mainScene != null && ms.getController().mainScene.stage != null) {
                            ms.getController().mainScene.stage.setTitle("Backup");
                        }
                        BackupTask.cleanUpBackupFile(fileBackup);
                        return;
                    } else if (result.isPresent() && result.get() == ButtonType.NO) {
                        // fall through
                    } else {
                        return;
                    }
                }
            }
            // An empty window is reused: the lock on its previous file is released before f is
            // loaded into it. A window that holds data always hands f to a new window instead.
            if (ProjectUtil.isEmpty(mainScene.getProject())) {
                if (fileChooserFile != null) {
                    FileLock.getInstance().releaseLock(fileChooserFile);
                }
                loadFile(f);
            } else {
                MainScene ms = openNewWindow();
                ms.getController().loadFile(f);
            }
        }
    }

    private void showFileLockMessage(File f, String username) {
        String msg = resourceBundleHelper.getResourceString("dialog.dateiBereitsGeoeffnet", f, username);
        DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString("dialog.dateiOeffnenFehlgeschlagen"),
                null, msg, getOwner());
    }

    private void startBackupTask(Project proj, File f) {
        LOGGER.info("startBackupTask for " + f);
        // Only one backup task runs per window; a running one is stopped before the new one is
        // scheduled.
        if (backupTask != null) {
            stopBackupTask();
        }
        // Daemon timer, so a pending backup never keeps the JVM alive. The first run comes after 3
        // s, then one every 600000 ms, i.e. 10 minutes.
        timerBackup = new Timer(true);
        long delayMs = 3000;
        long periodMs = 600000; // 600 * 1000;
        backupTask = new BackupTask(proj, f);
        timerBackup.schedule(backupTask, delayMs, periodMs);
    }

    private void stopBackupTask() {
        LOGGER.info("stopBackupTask");
        if (timerBackup != null) {
            timerBackup.cancel();
            timerBackup.purge();
        }
        if (backupTask != null) {
            backupTask.cancel();
        }
        // The fields are nulled so that "backupTask != null" keeps meaning "a backup is
        // scheduled".
        timerBackup = null;
        backupTask = null;
    }

    private void startWatchTask(Path path) {
        LOGGER.info("startWatchTask for " + path);
        // An earlier watch task is stopped first, so at most one runs per window.
        if (timerWatch != null) {
            stopWatchTask();
        }
        // Daemon timer with a single run 10 s after the start and no period.
        timerWatch = new Timer(true);
        long delayMs = 10000; // 10 * 1000;
        directoryWatchTask = new DirectoryWatchTask(path);
        timerWatch.schedule(directoryWatchTask, delayMs);
    }

    private void stopWatchTask() {
        LOGGER.info("stopWatchTask");
        if (timerWatch != null) {
            timerWatch.cancel();
            timerWatch.purge();
        }
        if (directoryWatchTask != null) {
            directoryWatchTask.cancel();
        }
        timerWatch = null;
        directoryWatchTask = null;
    }

    void loadFile(File f) throws JAXBException, IOException, LockException {
        // A null file is ignored.
        if (f != null) {
            LOGGER.info("Load file " + f);
            try (InputStream is = new FileInputStream(f)) {
                Project proj = ProjectSerDes.unmarshalProject(is);
                // Read-only files are opened without taking a lock. The project is parsed before
                // the lock is taken, so a parse failure leaves no lock behind.
                boolean writable = Files.isWritable(f.toPath());
                if (writable) {
                    FileLock.getInstance().acquireLock(f);
                }
                loadProject(proj, f);
                startBackupTask(proj, f);
            }
        }
    }

    void loadProject(Project proj, File f) {
        // With a null file the current fileChooserFile is kept, and that is what gets passed to
        // setProjectFile below.
        if (f != null)
            setFileChooserFile(f);
        mainScene.setProject(proj);
        mainScene.setProjectFile(fileChooserFile);
        setPropertiesTable(proj.getInformation());
        setAccordionDefault();
        handleAccordion();
    }

    @FXML
    protected void handleOpenMenuAction(ActionEvent event) {
        try {
            LOGGER.info("about to open new project " + event.getSource());
            File f = FileChooserUtil.getFileChooserAVAX(fileChooserFile).showOpenDialog(mainScene.getStage());
            if (f != null) {
                open(f);
                // Added to the recent files whenever open() returns normally. That includes the
                // cases where it only showed the lock message or the backup dialog was cancelled.
                addRecentFile(f);
            }
        } catch (JAXBException | IOException | LockException e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleSaveMenuAction() {
        try {
            LOGGER.info("about to save project");
            // A project never saved so far goes through Save As.
            if (fileChooserFile == null) {
                handleSaveAsMenuAction();
            } else {
                saveToFile(fileChooserFile);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleUndoAction(ActionEvent event) {
        try {
            LOGGER.info("about to undo " + event.getSource());
            mainScene.getProject();
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleRedoAction(ActionEvent event) {
        try {
            LOGGER.info("about to redo " + event.getSource());
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    private void saveToFile(File f) throws JAXBException, IOException, XMLStreamException {
        LOGGER.info("Save file " + f);
        // Copies the properties table back into the project information before serializing, so the
        // saved file holds the edited values.
        ProjectUtil.setTableProperties(mainScene.getProject().getInformation(),
                getPropertiesTable(mainScene.getProject().getInformation()));
        ProjectSerDes.saveProject(mainScene.getProject(), f);
        // The file becomes current only after saveProject returned without an exception.
        setFileChooserFile(f);
    }

    @FXML
    protected void handleSaveAsMenuAction() throws Exception {
        LOGGER.info("about to saveAs project");
        File f = FileChooserUtil.getFileChooserAVAX(fileChooserFile).showSaveDialog(mainScene.getStage());
        // A new target is created empty first, so that it exists when its lock is checked and
        // acquired.
        if (f != null && !f.exists()) {
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            f.createNewFile();
        }
        if (f != null) {
            // The previous file's lock is released and its backup stopped before the new target's
            // lock is checked. If the target is locked, only the message is shown and nothing is
            // saved.
            if (fileChooserFile != null) {
                FileLock.getInstance().releaseLock(fileChooserFile);
            }
            stopBackupTask();
            FileLock.LockInformation li = FileLock.getInstance().isFileLocked(f);
            if (li.isLocked()) {
                showFileLockMessage(f, li.lockUsername());
            } else {
                // Order: save, then lock, then start backups of the saved file.
                saveToFile(f);
                FileLock.getInstance().acquireLock(f);
                startBackupTask(mainScene.getProject(), f);
            }
        }
    }

    private String getProjectName() {
        String projectName;
        // "New" stands for a project that has no file yet. It is used in the save prompt.
        if (fileChooserFile == null) {
            projectName = "New";
        } else {
            projectName = fileChooserFile.getName();
        }
        return projectName;
    }

    /**
     * Null while the controller has no scene or the scene is not yet in a window. Callers set a
     * dialog owner only when this is non-null.
     */
    protected Window getOwner() {
        Window owner = null;
        if (mainScene != null && mainScene.getWindow() != null) {
            owner = mainScene.getWindow();
        }
        return owner;
    }

    @FXML
    public void handleCloseMenuAction() {
        try {
            LOGGER.info("about to close app, open scenes " + openScenes.size());
            // Closes without asking when the project matches its file, or when an unsaved project
            // is empty. Anything else asks to save.
            if (fileChooserFile != null
                    && Equality.checkXMLProjectEquality(mainScene.getProject(), fileChooserFile)) {
                FileLock.getInstance().releaseLock(fileChooserFile);
                stopBackupTask();
                stopWatchTask();
                // The last open window ends the application through doExit. Any other window is
                // only removed from openScenes and closed.
                if (openScenes.size() == 1) {
                    doExit();
                } else {
                    openScenes.remove(mainScene);
                    mainScene.getStage().close();
                }
            } else if (fileChooserFile == null && ProjectUtil.isEmpty(mainScene.getProject())) {
                // Here the watch task is stopped only together with a running backup task.
                if (backupTask != null) {
                    stopBackupTask();
                    stopWatchTask();
                }
                if (openScenes.size() == 1) {
                    doExit();
                } else {
                    openScenes.remove(mainScene);
                    mainScene.getStage().close();
                }
            } else {
                Optional<ButtonType> result = DialogUtil.showYesNoCancelDialog(
                        resourceBundleHelper.getResourceString("dialog.schliessen"),
                        resourceBundleHelper.getResourceString("dialog.nichtGesicherteAenderungen"),
                        resourceBundleHelper.getResourceString("dialog.aenderungenSpeichern", getProjectName()),
                        getOwner());
                if (result.isPresent() && result.get() == ButtonType.NO) {
                    if (fileChooserFile != null) {
                        FileLock.getInstance().releaseLock(fileChooserFile);
                    }
                    stopBackupTask();
                    stopWatchTask();
                    if (openScenes.size() == 1) {
                        doExit();
                    } else {
                        openScenes.remove(mainScene);
                        mainScene.getStage().close();
                    }
                } else if (result.isPresent() && result.get() == ButtonType.YES) {
                    // A project without a file is saved through Save As before closing.
                    if (fileChooserFile == null) {
                        handleSaveAsMenuAction();
                    } else {
                        saveToFile(fileChooserFile);
                    }
                    if (fileChooserFile != null) {
                        FileLock.getInstance().releaseLock(fileChooserFile);
                    }
                    stopBackupTask();
                    stopWatchTask();
                    if (openScenes.size() == 1) {
                        doExit();
                    } else {
                        openScenes.remove(mainScene);
                        mainScene.getStage().close();
                    }
                } else {
                    // CANCEL, or closing the dialog, keeps the window open.
                    mainScene.getStage().requestFocus();
                }
            }
            LOGGER.info("about to close end, open scenes " + openScenes.size());
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    private void doExit() {
        // Exit is refused while any Richtpreis editor stage is still showing. The message is shown
        // once, for the first showing stage found.
        for (Stage rpvStage : rpvEditorStages) {
            if (rpvStage.isShowing()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.richtpreiseOffen"));
                if (getOwner() != null) {
                    alert.initOwner(getOwner());
                }
                alert.showAndWait();
                return;
            }
        }
        // Ends the JVM directly, so nothing after this call runs.
        System.exit(0);
    }

    @FXML
    protected void handleMenuConfiguration() {
        try {
            LOGGER.info("About to start configuration");
            ResourceBundle resourceBundle = ResourceBundle
                    .getBundle("eu/beltelix/myava/ConfigurationLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                    .getResource("eu/beltelix/myava/ConfigurationLayout.fxml"), resourceBundle);
            Node node = fxmlLoader.load();
            ConfigurationLayoutController layoutController = (ConfigurationLayoutController) fxmlLoader.getController();
            Scene scene = new Scene((Parent) node, 800, 650);
            Stage stage = new Stage();
            stage.setTitle("myAVA " + resourceBundleHelper.getResourceString("menu.konfiguration")
                    + " - Copyright © Acme Corp");
            stage.setScene(scene);
            // The icon is set only when the icon resource was found.
            if (Resources.IMAGE_MYAVA_ICO != null) {
                stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
            }
            // Application modal: all other windows are blocked while the configuration is open.
            // show() returns at once.
            stage.initModality(Modality.APPLICATION_MODAL);
            if (getOwner() != null) {
                stage.initOwner(getOwner());
            }
            stage.setOnCloseRequest((WindowEvent event) -> _lambda$handleMenuConfiguration$50(layoutController, event));
            stage.show();
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleMenuDevToolsFX() {
        try {

            LOGGER.info("About to start DevToolsFX ");
            // DevToolsFX needs a stage; without one the menu item does nothing.
            if (mainScene != null && mainScene.stage != null) {
                GUI.openToolStage(mainScene.stage, mainScene.getHostServices());
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

}
