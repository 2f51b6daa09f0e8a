/*
 * Edits one price list in a JavaFX window. openURL must run once after FXML loading: it unmarshals
 * the list, locks an editable file, and builds a tree whose items wrap the very RichtpreisPosition
 * objects of the list. Every add, remove and paste therefore changes the model list (found through
 * getEntries) and the tree children in the same step. Selecting an item loads the details and text
 * views on first use, and these write into the selected entry. Saving writes a side file and moves
 * it over the target. Closing asks to save, and hiding releases the lock and the entry in
 * OPEN_FILES, which all editors in the process share.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.ausschreibung.LeistungDetailsLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungTextLayoutController;
import eu.beltelix.myava.beans.Richtpreis3;
import eu.beltelix.myava.configuration._2017.Configuration;
import eu.beltelix.myava.filelock.FileLock;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.ClipboardUtil;
import eu.beltelix.myava.util.ConfigurationUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.PreisanalyseUtil;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Controller of the price list editor (RPVEditorLayout.fxml): the entries of one list as a tree,
 * the selected entry edited through the position details and texts, entries added, removed and
 * pasted, the list saved to its ".rpvx" file, which is locked while it is open for editing.
 */
public class RPVEditorLayoutController {

    private static final Logger LOGGER = Logger.getLogger(RPVEditorLayoutController.class.getName());

    static {
        // The file handler is attached only when it is non-null; otherwise the logger keeps just
        // its default handlers.
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    /** The files open for editing in this program. */
    private static final Set<File> OPEN_FILES = ConcurrentHashMap.newKeySet();

    /**
     * Injected by FXMLLoader from the bundle given at load time; it supplies the title and dialog
     * texts.
     */
    @FXML
    private ResourceBundle resources;
    @FXML
    private Button buttonSave;
    @FXML
    private Button buttonAdd;
    @FXML
    private Button buttonAddChild;
    @FXML
    private Button buttonRemove;
    @FXML
    private Button buttonPaste;
    @FXML
    private Label labelLesemodus;
    @FXML
    private SplitPane splitPane;
    @FXML
    private TreeView<RichtpreisPosition> treeView;
    @FXML
    private VBox detailsBox;

    /**
     * When true, new entries get the new-price flag set to false.
     */
    private boolean newPositionNoNP;
    /**
     * Null means new entries get no MarktpreisErhebung at all.
     */
    private PreisanalyseUtil.S_AGS_UG marktpreisErhebungDefaults;
    private Stage sideStage;
    private Stage stage;
    /**
     * Read-only disables the buttons, drops and detail editing, and skips both locking and the
     * save prompt on close.
     */
    private boolean readOnly;
    /**
     * Null for a new list until its first save, and also when getFileFromURL gives no file; save
     * asks for a file while this is null.
     */
    private File file;
    /**
     * The model being edited; the tree items hold the same entry objects, so edits need no copying
     * back.
     */
    private RichtpreisVerzeichnis rpv;
    /**
     * Both controllers stay null until the first selection loads their views.
     */
    private LeistungDetailsLayoutController detailsController;
    private LeistungTextLayoutController textController;

    /** Lock state of the price list file at the URL: locked by another user or open for editing here. */
    public static FileLock.LockInformation isLocked(URL url) {
        // A null URL, or one that gives no file, is reported as unlocked.
        File f = url == null ? null : RichtpreisUtil.getFileFromURL(url);
        if (f == null) {
            return new FileLock.LockInformation(false, null, null);
        }
        // Editors in this process are checked first, by absolute path, so a relative and an
        // absolute path to the same file match. The reported user is the license user name, or the
        // OS user name when that is null.
        if (OPEN_FILES.contains(f.getAbsoluteFile())) {
            return new FileLock.LockInformation(true, f,
                    Objects.requireNonNullElse(LicenseRuntime.getLicenseUsername(), System.getProperty("user.name")));
        }
        // Otherwise the file lock decides, which also covers other users and processes.
        return FileLock.getInstance().isFileLocked(f);
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");
    }

    @FXML
    private void initialize() {
        // Each cell shows the id and the German short text, for example "01 Beton", or just "01"
        // when there is no short text.
        treeView.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(RichtpreisPosition rp, boolean empty) {
                super.updateItem(rp, empty);
                Position.Beschreibung b = empty || rp == null ? null : LanguageStringUtil.retrieveBeschreibung(rp.getBeschreibung(), "de");
                setText(empty || rp == null ? null : rp.getId() + (b == null || b.getKurztext() == null ? "" : " " + b.getKurztext()));
            }
        });
        // Also called with null when the selection is cleared, which empties the details.
        treeView.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> showDetails(n));
        // Drops are accepted only from other nodes, never from this tree itself, and never in
        // read-only mode.
        treeView.setOnDragOver(e -> {
            if (!readOnly && e.getGestureSource() != treeView) {
                e.acceptTransferModes(TransferMode.COPY);
            }
        });
        treeView.setOnDragDropped(e -> {
            try {
                // The drop counts as completed whenever the dragboard held entries, even if paste
                // skipped all of them.
                e.setDropCompleted(paste(ClipboardUtil.importRichtpreise(e.getDragboard())));
            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex, stage);
            }
        });
    }

    /** Shows the entry in the position details and texts, which write straight into it. */
    private void showDetails(TreeItem<RichtpreisPosition> item) {
        // The refresh makes text edited on the previously selected entry show up in its tree
        // label.
        treeView.refresh();
        try {
            // Both views are loaded once and appended to detailsBox; later selections only feed
            // them the new entry.
            if (detailsController == null) {
                FXMLLoader loaderDetails = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(
                        "eu/beltelix/myava/ausschreibung/LeistungDetailsLayout.fxml"),
                        ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout"));
                FXMLLoader loaderText = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(
                        "eu/beltelix/myava/ausschreibung/LeistungTextLayout.fxml"),
                        ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungTextLayout"));
                Node nodeDetails = loaderDetails.load();
                Node nodeText = loaderText.load();
                detailsBox.getChildren().addAll(nodeDetails, nodeText);
                detailsController = loaderDetails.getController();
                detailsController.setForbiddenChars(null);
                textController = loaderText.getController();
            }
            // A null item passes null, which clears both views.
            Richtpreis3 p3 = item == null ? null : new Richtpreis3(null, item.getValue());
            detailsController.updateDetails(p3, null, readOnly, null);
            textController.updateText(p3, readOnly);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, stage);
        }
    }

    public void setDividerPosition(int index, double position) {
        splitPane.setDividerPosition(index, position);
    }

    public void setNewPositionNoNP(boolean newPositionNoNP) {
        this.newPositionNoNP = newPositionNoNP;
    }

    /** Defaults for new market price surveys; null for none. */
    public void setMarktpreisErhebungS_AGS_UG(PreisanalyseUtil.S_AGS_UG defaults) {
        this.marktpreisErhebungDefaults = defaults;
    }

    /** The side window with the additional lists closes with the editor. */
    public void setAdditionalInformation(Stage sideStage, List<RichtpreisUtil.AdditionalRPV> additionalRPVs) {
        LOGGER.info("Additional price lists beside the editor: " + additionalRPVs);
        this.sideStage = sideStage;
    }

    /** Loads and shows the price list (a new one for a null URL); the stage set holds all open editor stages. */
    public void openURL(URL url, boolean readOnly, Stage stage, Set<Stage> openEditorStages) {
        // Stage and mode are stored before the try block because the catch block and the later
        // handlers use them.
        this.stage = stage;
        this.readOnly = readOnly;
        try {
            file = url == null ? null : RichtpreisUtil.getFileFromURL(url);
            rpv = url == null ? new RichtpreisVerzeichnis() : RPVSerDes.unmarshal(url.openStream());
            // The lock is taken before the file is registered, so a failing acquireLock leaves
            // OPEN_FILES unchanged and closes the window.
            if (!readOnly && file != null) {
                FileLock.getInstance().acquireLock(file);
                OPEN_FILES.add(file.getAbsoluteFile());
            }
        } catch (Exception e) {
            // The alert goes to the owner window because this stage has just been closed.
            stage.close();
            openEditorStages.remove(stage);
            DialogUtil.showAlertDialog(e, stage.getOwner());
            return;
        }
        labelLesemodus.setVisible(readOnly);
        for (Button b : List.of(buttonSave, buttonAdd, buttonAddChild, buttonRemove, buttonPaste)) {
            b.setDisable(readOnly);
        }
        // The root has a null value and stays unseen as model; getEntries maps it to the list's
        // top-level entries.
        TreeItem<RichtpreisPosition> root = new TreeItem<>();
        addTreeItems(root, rpv.getRichtpreis());
        treeView.setRoot(root);
        updateTitle(url);
        // A cancelled or dismissed dialog vetoes the close, and so does YES when save fails; NO
        // closes without saving. Read-only windows close without asking.
        stage.setOnCloseRequest(e -> {
            if (!this.readOnly) {
                Optional<ButtonType> result = DialogUtil.showYesNoCancelDialog(null,
                        MessageFormat.format(resources.getString("dialog.aenderungenSpeichern"), getName(url)), null, stage);
                if (result.isEmpty() || result.get() == ButtonType.CANCEL || result.get() == ButtonType.YES && !save()) {
                    e.consume();
                }
            }
        });
        // The handler reads the file field when it runs, so a new list that was saved later also
        // has its lock released here.
        stage.setOnHidden(e -> {
            if (!this.readOnly && file != null) {
                OPEN_FILES.remove(file.getAbsoluteFile());
                FileLock.getInstance().releaseLock(file);
            }
            openEditorStages.remove(stage);
            if (sideStage != null) {
                sideStage.close();
            }
        });
    }

    private void updateTitle(URL url) {
        // The title has the form "myAVA <editor title> name.rpvx", with the read-only label
        // appended in read-only mode.
        stage.setTitle("myAVA " + resources.getString("title.rpvEditor") + " " + getName(url)
                + (readOnly ? " " + resources.getString("lbl.lesemodus") : ""));
    }

    private String getName(URL url) {
        // The file name is preferred, then the URL's name, and then the "new" label for an unsaved
        // list.
        return file != null ? file.getName() : url != null ? RichtpreisUtil.getUrlName(url) : resources.getString("lbl.neu");
    }

    private static void addTreeItems(TreeItem<RichtpreisPosition> parent, List<RichtpreisPosition> rps) {
        for (RichtpreisPosition rp : rps) {
            TreeItem<RichtpreisPosition> item = new TreeItem<>(rp);
            // Only top-level entries start expanded: the parent has no parent only when it is the
            // root.
            item.setExpanded(parent.getParent() == null);
            parent.getChildren().add(item);
            addTreeItems(item, rp.getRichtpreis());
        }
    }

    /** The entries of the parent item: those of the list for the root. */
    private List<RichtpreisPosition> getEntries(TreeItem<RichtpreisPosition> parent) {
        return parent.getValue() == null ? rpv.getRichtpreis() : parent.getValue().getRichtpreis();
    }

    /** A new entry after the selected one (at the end of the list when none is selected). */
    @FXML
    private void handleButtonAdd() {
        TreeItem<RichtpreisPosition> selected = treeView.getSelectionModel().getSelectedItem();
        // The new entry is appended at the end of the selected entry's level, or at the end of the
        // top level.
        addEntry(selected == null ? treeView.getRoot() : selected.getParent());
    }

    /** A new entry below the selected one. */
    @FXML
    private void handleButtonAddChild() {
        TreeItem<RichtpreisPosition> selected = treeView.getSelectionModel().getSelectedItem();
        addEntry(selected == null ? treeView.getRoot() : selected);
    }

    /** The new entry gets the next free two-digit number, the new-price flag unless switched off, and the survey defaults. */
    private void addEntry(TreeItem<RichtpreisPosition> parent) {
        List<RichtpreisPosition> entries = getEntries(parent);
        RichtpreisPosition rp = new RichtpreisPosition();
        // The search starts at the count plus one and skips used ids. For example, entries "01"
        // and "03" start at 3; "03" is taken, so the new id is "04". From 100 on, %02d gives three
        // digits.
        int nr = entries.size() + 1;
        while (hasId(entries, String.format("%02d", nr))) {
            nr++;
        }
        rp.setId(String.format("%02d", nr));
        rp.setNeupreis(!newPositionNoNP);
        if (marktpreisErhebungDefaults != null) {
            MarktpreisErhebung me = new MarktpreisErhebung();
            me.setSicherheit(marktpreisErhebungDefaults.sicherheit());
            me.setAllgemeinspesen(marktpreisErhebungDefaults.allgemeinspesen());
            me.setUnternehmergewinn(marktpreisErhebungDefaults.unternehmergewinn());
            rp.setMarktpreisErhebung(me);
        }
        // Model list and tree children are appended together, so their order stays the same.
        entries.add(rp);
        TreeItem<RichtpreisPosition> item = new TreeItem<>(rp);
        parent.getChildren().add(item);
        parent.setExpanded(true);
        // Selecting the new item shows it in the details at once, through the selection listener.
        treeView.getSelectionModel().select(item);
    }

    private static boolean hasId(List<RichtpreisPosition> entries, String id) {
        return entries.stream().anyMatch(r -> id.equals(r.getId()));
    }

    @FXML
    private void handleButtonRemove() {
        TreeItem<RichtpreisPosition> selected = treeView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // The entry is removed from the model list first and then from the tree; nothing
            // happens without a selection.
            getEntries(selected.getParent()).remove(selected.getValue());
            selected.getParent().getChildren().remove(selected);
        }
    }

    /** Adds the entries copied from a price list browser, each at its place; entries already there are kept. */
    @FXML
    private void handleButtonPaste() {
        try {
            paste(ClipboardUtil.importRichtpreise());
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, stage);
        }
    }

    /**
     * Each entry's parentId is a dotted id path such as "01.02", walked from the root one level
     * per id. A missing level skips the entry, and so does an id already used at the target level.
     * The result is true whenever the list was non-empty.
     */
    private boolean paste(List<ClipboardUtil.ParentIdRichtpreis> richtpreise) {
        for (ClipboardUtil.ParentIdRichtpreis p : richtpreise) {
            TreeItem<RichtpreisPosition> parent = treeView.getRoot();
            // A null parentId places the entry at the top level.
            for (String id : p.parentId == null ? new String[0] : p.parentId.split("\\.")) {
                parent = parent.getChildren().stream().filter(i -> id.equals(i.getValue().getId())).findFirst().orElse(null);
                if (parent == null) {
                    break;
                }
            }
            if (parent != null && !hasId(getEntries(parent), p.richtpreis.getId())) {
                getEntries(parent).add(p.richtpreis);
                parent.getChildren().add(new TreeItem<>(p.richtpreis));
                parent.setExpanded(true);
            }
        }
        return !richtpreise.isEmpty();
    }

    @FXML
    private void handleButtonSave() {
        save();
    }

    /**
     * Writes the list to its file (a new list asks for one, in the first configured price list
     * folder): first to "name.new", which then replaces the file. False when nothing was written.
     */
    private boolean save() {
        try {
            // On the first save of a new list, the chooser opens in the first configured price
            // list folder if it exists. The chosen file is locked before it is taken on as the
            // list's file.
            if (file == null) {
                FileChooser fc = FileChooserUtil.getFileChooserRPVX();
                Configuration conf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
                if (conf != null && !conf.getRpvsFolder().isEmpty() && new File(conf.getRpvsFolder().getFirst()).isDirectory()) {
                    fc.setInitialDirectory(new File(conf.getRpvsFolder().getFirst()));
                }
                File chosen = fc.showSaveDialog(stage);
                if (chosen == null) {
                    return false;
                }
                // If locking throws, file stays null, and the catch block shows the error and
                // returns false.
                FileLock.getInstance().acquireLock(chosen);
                file = chosen;
                OPEN_FILES.add(file.getAbsoluteFile());
                updateTitle(file.toURI().toURL());
            }
            // For example, "liste.rpvx" is first written as "liste.rpvx.new", and the old file is
            // replaced only after marshalling has finished.
            File fileNew = new File(file.getPath() + ".new");
            RPVSerDes.marshal(rpv, new FileOutputStream(fileNew));
            Files.move(fileNew.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("Price list saved: " + file);
            return true;
        } catch (Exception e) {
            // A false result keeps the window open when save was called from the close prompt.
            DialogUtil.showAlertDialog(e, stage);
            return false;
        }
    }
}
