/*
 * Drives a JavaFX view for editing new-price positions (Leistung3Neupreis rows), shown as a flat,
 * filterable table over a tree of LeistungPosition objects, with detail tabs for the selected row.
 * updateData is the entry point: it stores the project cache and the caller's position list,
 * rebuilds the per-Gruppe columns, the table filter and the row context menu, then fills
 * detailData on the FX thread through addLeistungen. Adding and removing rows updates both the
 * model lists (leistungen or a parent's getLeistung()) and the UI tree (getSubLeistungen plus
 * detailData), so the two stay in step. Locked rows are protected until the warning label has been
 * clicked five times, and clean must be the last call on an instance.
 */
package eu.beltelix.myava.variante;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.BilderLayoutController;
import eu.beltelix.myava.Constants;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.EinheitspreisBerechnungLayoutController;
import eu.beltelix.myava.LeistungSearchStage;
import eu.beltelix.myava.Logging;
import eu.beltelix.myava.MarktpreisErhebungLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.PreisanalyseLayoutController;
import eu.beltelix.myava.Resources;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.RichtpreiseLayout3Controller;
import eu.beltelix.myava.ausschreibung.LeistungDetailsLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungTextLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungZusatzinfoLayoutController;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Leistung3Neupreis;
import eu.beltelix.myava.beans.Position3;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.converter.LeistungTypConverter;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalTextField;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.javafx.util.table.ColumnFilter2;
import eu.beltelix.myava.javafx.util.table.FilterPanel2;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.ClipboardUtil;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.IconUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.PopOverUtil;
import eu.beltelix.myava.util.Position3CellUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.PreisanalyseUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.SearchStrategy;
import eu.beltelix.myava.util.WorkingModeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.Pair;

import org.controlsfx.control.PopOver;

/**
 * As a RichtpreisAddable it receives positions picked in Richtpreis editor windows through add. As
 * Cleanable it releases its references in clean. As MassenUpdatable it has an
 * updateDetailsMasseneingabe that does nothing. The base class supplies resourceBundleHelper, the
 * Preisanalyse and Marktpreis context menu entries, and the updateDetails hook that the selection
 * listener calls.
 */
public class LeistungNeupreisLayout3Controller extends AbstractPositionLayoutController<Leistung3Neupreis> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {
    public static final String RESOURCE_LOCATION = "eu/beltelix/myava/variante/LeistungNeupreisLayout3.fxml";
    public static final String RESOURCE_BUNDLE = "eu/beltelix/myava/ausschreibung/LeistungLayout3";
    /**
     * These keys are read through resourceBundleHelper when menus, dialogs and placeholders are
     * built in initialize and updateData, so the bundle handed to initialize has to provide each
     * of them.
     */
    final static String RESOURCE_KEY_TBL_KEINE_EINTRAEGE = "tbl.keineEintraege";
    final static String RESOURCE_KEY_TBL_DATEN_WERDEN_GELADEN = "tbl.datenWerdenGeladen";
    final static String RESOURCE_KEY_LBL_AUSSCHNEIDEN = "lbl.ausschneiden";
    final static String RESOURCE_KEY_LBL_KOPIEREN = "lbl.kopieren";
    final static String RESOURCE_KEY_LBL_KOPIEREN_MIT_MASSEN = "lbl.kopierenMitMassen";
    final static String RESOURCE_KEY_LBL_EINFUEGEN = "lbl.einfuegen";
    final static String RESOURCE_KEY_LBL_LOESCHEN = "lbl.loeschen";
    final static String RESOURCE_KEY_LBL_SUCHEN = "lbl.suchen";
    final static String RESOURCE_KEY_LBL_DUPLIZIEREN = "lbl.duplizieren";
    final static String RESOURCE_KEY_LBL_SUBPOSITION_EINFUEGEN = "lbl.subpositionEinfuegen";
    final static String RESOURCE_KEY_LBL_LOESCHE_POSITIONEN = "lbl.loeschePositionen";
    final static String RESOURCE_KEY_LBL_LOESCHE_POSITIONEN_SUB = "lbl.loeschePositionenSub";
    final static String RESOURCE_KEY_LBL_FORTFAHREN = "lbl.fortfahren";
    final static String RESOURCE_KEY_LBL_TYP_ZUWEISEN = "lbl.typZuweisen";
    final static String RESOURCE_KEY_LBL_ARBEITSKATEGORIE_ZUWEISEN = "lbl.arbeitskategorieZuweisen";
    final static String RESOURCE_KEY_LBL_GRUPPE_ZUWEISEN = "lbl.gruppeZuweisen";
    final static String RESOURCE_KEY_LBL_EINHEITSPREIS_DELTA_SETZEN = "lbl.einheitspreisDeltaSetzen";
    final static String RESOURCE_KEY_LBL_LEER = "lbl.leer";
    final static String RESOURCE_KEY_LBL_BENUTZERDEFINIERT = "lbl.benutzerdefiniert";
    final static String RESOURCE_KEY_DLG_POSITION_EINFUEGEN_TITLE = "dlg.positionEinfuegen.title";
    final static String RESOURCE_KEY_DLG_POSITION_EINFUEGEN_HEADER_TEXT = "dlg.positionEinfuegen.headerText";
    final static String RESOURCE_KEY_DLG_POSITION_EINFUEGEN_CONTENT_TEXT = "dlg.positionEinfuegen.contentText";
    final static String RESOURCE_KEY_DLG_DUPLIZIEREN_TITLE = "dlg.duplizieren.title";
    final static String RESOURCE_KEY_DLG_DUPLIZIEREN_HEADER_TEXT = "dlg.duplizieren.headerText";
    final static String RESOURCE_KEY_DLG_DUPLIZIEREN_CONTENT_TEXT = "dlg.duplizieren.contentText";
    final static String RESOURCE_KEY_DLG_EINHEITSPREIS_DELTA_HEADER_TEXT = "dlg.einheitspreisDelta.headerText";
    final static String RESOURCE_KEY_DLG_EINHEITSPREIS_DELTA_CONTENT_TEXT = "dlg.einheitspreisDelta.contentText";
    final static String RESOURCE_KEY_TBL_COLUMN_LANGTEXT_DE = "tbl.column.langtextDE";
    final static String RESOURCE_KEY_TBL_COLUMN_LANGTEXT_IT = "tbl.column.langtextIT";
    private final static Logger LOGGER = Logger.getLogger(LeistungNeupreisLayout3Controller.class.getName());

    /**
     * Parent window for alerts, dialogs and Richtpreis stages opened here. The Alert, Dialog and
     * TextInputDialog built in this class call initOwner only when it is set, so it may stay null.
     */
    Window owner;

    static {
        try {
            if (Logging.LOGGER_FILE_HANDLER != null)
                LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        } catch (SecurityException e) {
            //OK to ignore
        }
    }

    /**
     * Created anew by each updateData call from the project. It is read for Information,
     * Abrechnung and Massbuch lookups and handed to every new Leistung3Neupreis row.
     */
    ProjectCache projectCache;
    /**
     * The caller's list of top-level positions, held by reference rather than copied: rows added
     * under the root are appended to it and deletions of root-level rows remove from it, so the
     * caller's project sees those changes directly.
     */
    List<LeistungPosition> leistungen;
    /**
     * Table layout settings, never null after updateData; they are passed on to the calculation,
     * analysis and survey editors and to the Richtpreis loader.
     */
    Properties props;

    @FXML
    private LeistungTextLayoutController leistungTextController;
    @FXML
    private LeistungZusatzinfoLayoutController leistungZusatzinfoController;
    /**
     * Created from FXML on the first updateDetails call with a non-null row and then reused for
     * every later row.
     */
    BilderLayoutController bilderController;
    ResourceBundle resourceBundleBilder;

    @FXML
    Label labelWarning;
    /**
     * Counts down by one per click on labelWarning. While it is above zero, locked rows ignore
     * bulk edits and their editors open read-only; at zero or below, every lock check here is
     * bypassed. Starting from 5, the fifth click unlocks.
     */
    private int labelWarningClicksLeft = 5;

    @FXML
    TableView<Leistung3Neupreis> tblLeistungsverzeichnis;
    /**
     * Menu for non-empty rows, cleared and refilled on each updateData. The empty-row menu below
     * is filled once in initialize with paste and search only, and the row factory switches
     * between the two.
     */
    final ContextMenu tblLeistungsverzeichnisContextMenu = new ContextMenu(); //items are added and removed
    final ContextMenu tblLeistungsverzeichnisContextMenuEmpty = new ContextMenu();
    @FXML
    ToggleGroup filterToggleGroup;
    @FXML
    ToggleButton toggleButtonFilterAll;
    @FXML
    ToggleButton toggleButtonFilterKategorienEndposition;
    @FXML
    ToggleButton toggleButtonFilterEndposition;
    @FXML
    ToggleButton toggleButtonFilterKategorien;

    /**
     * Flat list of every row, each parent before its children as addLeistungen adds them.
     * initialize replaces this instance with one that has an extractor, sortedList wraps it as the
     * table's items, and tableFilter works on top of those items.
     */
    ObservableList<Leistung3Neupreis> detailData = FXCollections.observableArrayList();
    SortedList<Leistung3Neupreis> sortedList;
    TableFilter2<Leistung3Neupreis> tableFilter;

    @FXML
    TableColumn<Leistung3Neupreis, Boolean> colLocked;
    @FXML
    TableColumn<Leistung3Neupreis, String> colLevel;
    @FXML
    TableColumn<Leistung3Neupreis, String> colId;
    @FXML
    TableColumn<Leistung3Neupreis, LeistungTyp> colTyp;
    @FXML
    TableColumn<Leistung3Neupreis, String> colNeupreis;
    @FXML
    TableColumn<Leistung3Neupreis, String> colArbeitskategorie;
    /**
     * One column per Gruppe, created in updateData. colGroupsId maps each column to its Gruppe id,
     * so export and the column filter read the value of the right group.
     */
    final List<TableColumn<Leistung3Neupreis, String>> colGroups = new ArrayList<>();
    final Map<TableColumn<Leistung3Neupreis, String>, String> colGroupsId = new HashMap<>();
    @FXML
    TableColumn<Leistung3Neupreis, String> colDescriptionShortDe;
    @FXML
    TableColumn<Leistung3Neupreis, String> colDescriptionShortIt;
    @FXML
    TableColumn<Leistung3Neupreis, Boolean> colBild;
    @FXML
    TableColumn<Leistung3Neupreis, String> colMasseinheitDe;
    @FXML
    TableColumn<Leistung3Neupreis, String> colMasseinheitIt;
    @FXML
    TableColumn<Leistung3, BigDecimal> colEinheitspreisDelta;
    @FXML
    TableColumn<Leistung3Neupreis, BigDecimal> colEinheitspreis;
    @FXML
    TableColumn<Leistung3Neupreis, Boolean> colLeaf;

    @FXML
    MenuButton mbRichtpreise;
    @FXML
    Button bFilterKodex;
    PopOver filterPopOver;

    @FXML
    TabPane tabPaneMasseneingabe;

    @FXML
    Tab tabDetails;

    @FXML
    private LeistungDetailsLayoutController leistungDetailsController;

    @FXML
    Tab tabEinheitspreisBerechnung;
    @FXML
    Tab tabPreisanalyse;
    @FXML
    Tab tabPreiserhebung;
    @FXML
    Tab tabLangtext;
    @FXML
    Tab tabZusatzinfo;
    @FXML
    Tab tabBild;

    @FXML
    Button buttonAddUnterkategorie;
    @FXML
    Button buttonAddHauptposition;
    @FXML
    Button buttonAddPosition;
    @FXML
    Button buttonAddUnterposition;

    @FXML
    ProgressBar progressBar;

    /**
     * Open Richtpreis editor windows. handleRichtpreise closes all earlier ones before adding the
     * new one, so at most one is kept here.
     */
    final List<RichtpreiseLayout3Controller> richtpreisEditors = new ArrayList<>();
    /**
     * Last controllers loaded into the analysis and survey tabs, kept so their Richtpreis editors
     * can be closed when the tab content is replaced or the view is cleaned.
     */
    PreisanalyseLayoutController prevPreisanalyseLayoutController;
    MarktpreisErhebungLayoutController prevPreiserhebungLayoutController;
    /**
     * Position and number of the Gruppe columns inserted by the last updateData; -1 means none
     * were inserted yet, so the next call removes nothing.
     */
    int indexGruppenStart = -1;
    int indexGruppenCount = -1;
    /**
     * Invisible root of the row tree; it never enters detailData and is created lazily by
     * getLeistungRoot with no parent and no position.
     */
    private Leistung3Neupreis leistungRoot;
    /**
     * Used as accelerators on the context menu items; the empty-row menu and the row menu share
     * these same instances.
     */
    final KeyCodeCombination copyKeyCodeCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
    final KeyCodeCombination pasteKeyCodeCombination = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
    final KeyCodeCombination cutKeyCodeCombination = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
    final KeyCodeCombination searchKeyCodeCombination = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

    // highlights recently added rows and switches the context menu depending on whether the row is empty
    final Callback<TableView<Leistung3Neupreis>, TableRow<Leistung3Neupreis>> tblLeistungsverzeichnisRowFactory = tableView -> {
        // The contains check keeps the style class from being added twice when a cell is reused
        // for a row that is still highlighted; the class comes off once the flag is cleared and
        // the table refreshed.
        final TableRow<Leistung3Neupreis> row = new TableRow<>() {
            @Override
            protected void updateItem(Leistung3Neupreis item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    if (item.recentlyAdded) {
                        if (!getStyleClass().contains("highlighting-table-row")) {
                            getStyleClass().add("highlighting-table-row");
                        }
                    } else {
                        getStyleClass().remove("highlighting-table-row");
                    }
                }
            }
        };
        // Rows below the data are empty and get the reduced menu, so paste and search still work
        // there. Both menus are also stored on the table as user data in a
        // ShortcutHandler.ContextMenus holder; each new row sets it again with the same two menus.
        row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then(tblLeistungsverzeichnisContextMenuEmpty).otherwise(tblLeistungsverzeichnisContextMenu));
        tableView.setUserData(new ShortcutHandler.ContextMenus(tblLeistungsverzeichnisContextMenuEmpty, tblLeistungsverzeichnisContextMenu));
        return row;
    };

    /**
     * Merges the text, additional info, market survey, details and this view's own bundle into one
     * CombinedResourceBundle, so a single FXML load with it can resolve keys from all five.
     */
    public static ResourceBundle getResourceBundle() {
        ResourceBundle resourceBundleText = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungTextLayout");
        ResourceBundle resourceBundleZusatzinfo = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungZusatzinfoLayout");
        ResourceBundle resourceBundlePreiserhebung = ResourceBundle.getBundle("eu/beltelix/myava/MarktpreisErhebungLayout");
        ResourceBundle resourceBundleDetails = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout");
        ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungLayout3");
        return new CombinedResourceBundle(Arrays.asList(resourceBundleText, resourceBundleZusatzinfo, resourceBundlePreiserhebung, resourceBundleDetails, resourceBundle));
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    @Override
    protected Window getOwner() {
        return owner;
    }

    /**
     * Closes every tracked editor window, skipping null entries, and empties the list. Called
     * before a new editor opens, when the owner node leaves its parent, and from clean.
     */
    void cleanupRichtpreisEditors() {
        for (RichtpreiseLayout3Controller re : richtpreisEditors) {
            if (re != null) {
                re.doClose();
            }
        }
        richtpreisEditors.clear();
    }

    /**
     * Registers a listener that closes open Richtpreis editors once node is detached from the
     * scene graph, that is when its parent becomes null. A null node registers nothing.
     */
    public void setOwnerParent(Node node) {
        if (node != null) {
            node.parentProperty().addListener((ChangeListener<Parent>) (observable, oldParent, newParent) -> {
                if (newParent == null) {
                    LOGGER.info("Owner Pane closed: " + node);
                    cleanupRichtpreisEditors();
                }
            });
        }
    }

    /**
     * Opens a Richtpreis catalogue window for urlRP with this controller as target, so positions
     * chosen there arrive through add. The window is shown at once while a background task loads
     * the read-only catalogue into it; a failure in that task is logged and shown as an alert. Any
     * exception while building the window shows an alert instead of opening it.
     */
    protected void handleRichtpreise(URL urlRP, String hint) {
        try {
            LOGGER.info("Trying to load Richtpreise");

            ResourceBundle resourceBundle = RichtpreiseLayout3Controller.getResourceBundle();
            FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"), resourceBundle);
            Node node = fxmlLoader.load();
            RichtpreiseLayout3Controller layoutController = fxmlLoader.getController();

            layoutController.setLeistungAddable(this, true);

            StackPane root = new StackPane();
            Scene scene = new Scene(root);
            final Stage stage = new Stage();
            stage.setTitle("myAVA " + resourceBundle.getString("title.richtpreise"));
            // A non-blank hint, such as the menu text of the chosen catalogue, is appended to the
            // title after a space.
            if (hint != null && !hint.trim().isEmpty()) {
                stage.setTitle(stage.getTitle() + " " + hint);
            }
            stage.setScene(scene);

            if (Resources.IMAGE_MYAVA_ICO != null) {
                stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
            }
            // Closing earlier editors before adding this one keeps at most one entry in
            // richtpreisEditors.
            cleanupRichtpreisEditors();
            richtpreisEditors.add(layoutController);
            root.getChildren().add(node);

            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(urlRP);
                    LOGGER.info("Load RPV: " + rpv);
                    layoutController.updateData(rpv, hint, props);

                    return null;
                }

                @Override
                protected void failed() {
                    LOGGER.warning("handleRichtpreise() failed with " + getException());
                    DialogUtil.showAlertDialog(getException(), owner);
                }
            };
            Thread th = new Thread(task);
            // As a daemon thread it does not keep the JVM running if the application exits while
            // the catalogue is still loading.
            th.setDaemon(true);
            th.start();

            layoutController.showStage(stage, owner);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * @param exportMassen export all Masse, Preisanalyse, Preiserhebung as well
     */
    protected void handleButtonCopy(boolean exportMassen) {
        try {
            final ObservableList<Leistung3Neupreis> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                List<ClipboardUtil.ParentIdLeistung> leistungen2Export = new ArrayList<>();
                for (Leistung3Neupreis l3 : selectedItems) {
                    if (l3.getParent() instanceof Leistung3Neupreis) {
                        Leistung3Neupreis parent = (Leistung3Neupreis) l3.getParent();
                        // The walk stops at the root or at a parent that is not a
                        // Leistung3Neupreis.
                        while (parent != null && parent != getLeistungRoot()) {
                            String parentParentId = ClipboardUtil.getParentId(parent.getIdComposed());
                            ClipboardUtil.ParentIdLeistung pil = new ClipboardUtil.ParentIdLeistung(parentParentId, parent.l);
                            if (!leistungen2Export.contains(pil)) {
                                leistungen2Export.add(pil);
                            }
                            if (parent.getParent() instanceof Leistung3Neupreis) {
                                parent = (Leistung3Neupreis) parent.getParent();
                            } else {
                                parent = null;
                            }
                        }
                    }
                    LeistungPosition l = l3.l;
                    String parentId = ClipboardUtil.getParentId(l3.getIdComposed());
                    ClipboardUtil.ParentIdLeistung pil = new ClipboardUtil.ParentIdLeistung(parentId, l);
                    leistungen2Export.add(pil);
                }
                Collections.sort(leistungen2Export);
                ClipboardUtil.exportLeistungen(leistungen2Export, exportMassen);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Adds each clipboard entry under the row whose composed id equals its parent id, or under the
     * root when the parent id is empty. Entries are handled in list order, so a parent must come
     * before its children for them to find it; an entry whose parent is not found is dropped
     * silently by addEntry.
     */
    @FXML
    protected void handleButtonPaste() {
        try {
            final List<ClipboardUtil.ParentIdLeistung> leistungen2Import = ClipboardUtil.importLeistungen();
            for (ClipboardUtil.ParentIdLeistung l : leistungen2Import) {
                addEntry(l.parentId, l.leistung);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Collects the currently filtered rows, sorts them with the same kodex comparator as the table
     * (numeric or textual as the project's Information says), and passes them with the table and
     * owner to a LeistungSearchStage.
     */
    @FXML
    protected void handleButtonSearch() {
        try {
            List<Leistung3Neupreis> sortedFilteredData = new ArrayList<>();
            for (Leistung3Neupreis lvg : tableFilter.getFilteredList()) {
                if (containedInFilteredList(lvg)) {
                    sortedFilteredData.add(lvg);
                }
            }
            sortedFilteredData.sort(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(projectCache.getInformation()), null));

            LeistungSearchStage<Leistung3Neupreis> searchStage = new LeistungSearchStage<>();
            searchStage.handleButtonSearch(sortedFilteredData, tblLeistungsverzeichnis, owner, projectCache.getInformation());
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Cut is a copy without masses followed by delete. Because removeLeistung asks for
     * confirmation, a cancelled cut still leaves the rows on the clipboard.
     */
    protected void handleButtonDelete(boolean copy) {
        if (copy) {
            handleButtonCopy(false);
        }
        removeLeistung();
    }

    /**
     * Duplicates only when every selected row is a leaf; a single non-leaf in the selection shows
     * an information dialog and nothing is duplicated. Each copy is a deep JAXB copy whose id gets
     * _copy appended, e.g. 05 becomes 05_copy, added under the same parent. addEntry accepts it
     * because no sibling has that id yet, or because the same-id sibling has no children and the
     * parent is not the root.
     */
    @FXML
    protected void handleButtonDuplicate() {
        try {
            final ObservableList<Leistung3Neupreis> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                boolean allLeafs = true;
                List<Leistung3Neupreis> selectedItemsNow = new ArrayList<>();
                for (Leistung3Neupreis l3 : selectedItems) {
                    if (!l3.isLeaf()) {
                        allLeafs = false;
                    } else {
                        selectedItemsNow.add(l3);
                    }
                }
                if (allLeafs) {
                    for (Leistung3Neupreis l3 : selectedItemsNow) {
                        LeistungPosition lp = ProjectSerDes.deepCopyJAXB(l3.l);
                        lp.setId(lp.getId() + "_copy");
                        addEntry(l3.getParent().getIdComposed(), lp);
                    }
                } else {
                    DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_DUPLIZIEREN_TITLE), resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_DUPLIZIEREN_HEADER_TEXT), resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_DUPLIZIEREN_CONTENT_TEXT), owner);
                }
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Sets the category on leaves only, descending through the children of non-leaves. Leaves
     * hidden by the current filter are skipped, so selecting a category row changes just its
     * visible leaves. A locked leaf changes only once labelWarningClicksLeft is at or below zero;
     * a child that is not a Leistung3Neupreis is set without any lock check.
     */
    void updateArbeitskategorie(String arbeitskategorie, Leistung3 ti) {
        if (ti.isLeaf()) {
            if (containedInFilteredList(ti)) {
                if (ti instanceof Leistung3Neupreis) {
                    if (!((Leistung3Neupreis) ti).isLocked() || labelWarningClicksLeft <= 0) {
                        ti.setArbeitskategorie(arbeitskategorie);
                    }
                } else {
                    ti.setArbeitskategorie(arbeitskategorie);
                }
            }
        } else {
            for (Leistung3 child : ti.getSubLeistungen()) {
                updateArbeitskategorie(arbeitskategorie, child);
            }
        }
    }

    /**
     * Runs the recursive setter for every selected row; an exception shows an alert and leaves the
     * rows already processed changed.
     */
    void updateArbeitskategorie(String arbeitskategorie) {
        try {
            final ObservableList<Leistung3Neupreis> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (Leistung3Neupreis ti : selectedItems) {
                    updateArbeitskategorie(arbeitskategorie, ti);
                }
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * A linear contains on the filtered list, so the bulk setters scan that list once per leaf.
     */
    private boolean containedInFilteredList(Leistung3 l3) {
        return tableFilter.getFilteredList().contains(l3);
    }

    /**
     * The same leaf-only walk as updateArbeitskategorie, respecting the filter and the lock, but
     * setting the LeistungTyp.
     */
    private void updateTyp(LeistungTyp lt, Leistung3 ti) {
        if (ti.isLeaf()) {
            if (containedInFilteredList(ti)) {
                if (ti instanceof Leistung3Neupreis) {
                    if (!((Leistung3Neupreis) ti).isLocked() || labelWarningClicksLeft <= 0) {
                        ti.setTyp(lt);
                    }
                } else {
                    ti.setTyp(lt);
                }
            }
        } else {
            for (Leistung3 child : ti.getSubLeistungen()) {
                updateTyp(lt, child);
            }
        }
    }

    void updateTyp(LeistungTyp lt) {
        try {
            final ObservableList<Leistung3Neupreis> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (Leistung3Neupreis ti : selectedItems) {
                    updateTyp(lt, ti);
                }
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * The same walk again, storing wert under the id of g; the empty-value menu item passes an
     * empty string to clear the group.
     */
    private void updateGruppe(Gruppe g, String wert, Leistung3 ti) {
        if (ti.isLeaf()) {
            if (containedInFilteredList(ti)) {
                String gruppeId = g.getId();
                if (ti instanceof Leistung3Neupreis) {
                    if (!((Leistung3Neupreis) ti).isLocked() || labelWarningClicksLeft <= 0) {
                        ti.setGruppe(gruppeId, wert);
                    }
                } else {
                    ti.setGruppe(gruppeId, wert);
                }
            }
        } else {
            for (Leistung3 child : ti.getSubLeistungen()) {
                updateGruppe(g, wert, child);
            }
        }
    }

    void updateGruppe(Gruppe g, String wert) {
        try {
            final ObservableList<Leistung3Neupreis> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (Leistung3Neupreis ti : selectedItems) {
                    updateGruppe(g, wert, ti);
                }
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Asks for confirmation, with an extra note when any selected row has children, then for each
     * unlocked row removes it and its descendants from the table, from its model list and from its
     * parent's children, and recomputes amounts. Locked rows are skipped whatever
     * labelWarningClicksLeft says. For each processed row the matching Massbuch position, if
     * found, loses its variant masses.
     */
    void removeLeistung() {
        try {
            final ObservableList<Leistung3Neupreis> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
            if (selectedItems == null || selectedItems.isEmpty()) {
                return;
            }

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHEN));
            String msg = resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHE_POSITIONEN, selectedItems.size());
            boolean notLeaf = false;
            for (Leistung3Neupreis ti : selectedItems) {
                if (!ti.isLeaf()) {
                    notLeaf = true;
                }
            }
            if (notLeaf) {
                msg = msg + "\n(" + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHE_POSITIONEN_SUB) + ")";
            }

            alert.setHeaderText(msg);
            alert.setContentText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_FORTFAHREN));
            if (owner != null) {
                alert.initOwner(owner);
            }

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // Copied first because selectedItems is a live view that shrinks as rows leave
                // detailData during the loop.
                List<Leistung3Neupreis> til = new ArrayList<>(selectedItems);
                for (Leistung3Neupreis ti : til) {
                    if (ti.isLocked()) {
                        continue; // do not delete the position
                    }
                    if (ti.getParent() != null) {
                        removeLeistungUI(ti);
                        // A parent whose p is null is treated as the root, so the row is removed
                        // from the caller's leistungen list; otherwise from the parent's position
                        // list.
                        if (ti.getParent().p == null) {
                            // ROOT kategorie
                            leistungen.remove(ti.l);
                        } else if (ti.getParent() instanceof Leistung3Neupreis) {
                            Leistung3Neupreis l3p = (Leistung3Neupreis) ti.getParent();
                            l3p.l.getLeistung().remove(ti.l);
                        }
                        if (ti.getParent() instanceof Leistung3Neupreis) {
                            Leistung3Neupreis l3p = (Leistung3Neupreis) ti.getParent();
                            l3p.getSubLeistungen().remove(ti);
                        }
                        // Recomputes amounts on the parent and on the removed row once both
                        // structures no longer link them.
                        ti.getParent().updateBetrag();
                        ti.updateBetrag();
                    }
                    // Runs even for a row without a parent. The Massbuch entry is looked up by
                    // composed id, Neupreis flag, type, category and groups, so these must still
                    // be the row's values at this point.
                    Project.Abrechnung abrechnung = projectCache.getAbrechnung();
                    MassbuchPosition mbp = MassbuchUtil.getMassbuchPosition(abrechnung.getMassbuch(), ti.getIdComposed(), ti.getNeupreis(), ti.getTyp(), ti.getArbeitskategorie(), ti.l.getGruppe());
                    if (mbp != null) {
                        mbp.getMasseVariante().clear();
                    }
                }
                tblLeistungsverzeichnis.getSelectionModel().clearSelection();
                tblLeistungsverzeichnis.refresh();
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Removes the row and, depth first, all its descendants from detailData only; the model lists
     * are left to the caller.
     */
    void removeLeistungUI(Leistung3 l3) {
        if (!l3.getSubLeistungen().isEmpty()) {
            for (Leistung3 sub : l3.getSubLeistungen()) {
                removeLeistungUI(sub);
            }
        }
        detailData.remove(l3);
    }

    /**
     * Returns the first entry whose id equals l's id, or null; each entry in the list needs a
     * non-null id for the comparison.
     */
    LeistungPosition getChildEntry(List<LeistungPosition> leistungen, LeistungPosition l) {
        for (LeistungPosition ll : leistungen) {
            if (ll.getId().equals(l.getId())) {
                return ll;
            }
        }
        return null;
    }

    /**
     * Linear search over all rows by composed id. It returns null when nothing matches, which
     * makes the id-based addEntry add nothing.
     */
    Leistung3Neupreis findLeistung(String id) {
        for (Leistung3Neupreis l3 : detailData) {
            if (l3.getIdComposed().equals(id)) {
                return l3;
            }
        }
        return null;
    }

    /**
     * Receives a position picked in a Richtpreis editor. Only a position without Richtpreis
     * entries is taken over: it becomes a Neupreis, may take type, category and groups from the
     * single selected row, gets the parent's text and its old code in its descriptions, and gets a
     * new id before addEntry places it. A position that carries Richtpreise is left out here.
     */
    @Override
    public void add(String parentId, final RichtpreisPosition parent, RichtpreisPosition rp, Options options) {
        LeistungPosition l = RichtpreisUtil.toLeistungPosition(rp);
        final boolean withKodexAsPrefix = options != null && options.useCodexAsPrefix();
        final boolean asPreisanalyse = options != null && options.asPreisanalyse();
        final boolean asSubposition = options != null && options.asSubposition();
        // Copies type, category and group values from the single selected row. The row holds group
        // values by name but the model stores Wert ids, so each name is looked up among the values
        // of gr; a name with no matching Wert is not copied.
        if (options != null && options.useCurrentGroups()) {
            final ObservableList<Leistung3Neupreis> sel = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
            if (sel != null && sel.size() == 1) {
                Leistung3Neupreis l3 = sel.getFirst();
                if (l3.getTyp() != null) {
                    l.setTyp(l3.getTyp());
                }
                if (l3.getArbeitskategorie() != null) {
                    l.setArbeitskategorie(l3.getArbeitskategorie());
                }
                for (Gruppe gr : projectCache.getInformation().getGruppe()) {
                    String gruppe = l3.getGruppe(gr.getId());
                    if (gruppe != null && !gruppe.isEmpty()) {
                        PositionGruppe lg = new PositionGruppe();
                        lg.setRef(gr.getId());
                        String wertRef = null;
                        for (Gruppe.Wert w : gr.getWert()) {
                            if (gruppe.equals(w.getName())) {
                                wertRef = w.getId();
                            }
                        }
                        if (wertRef != null) {
                            lg.setWertRef(wertRef);
                            l.getGruppe().add(lg);
                        }
                    }
                }
            }
        }
        if (rp.getRichtpreis().isEmpty()) {
            // no Richtpreis, but LeistungPosition
            Project.Abrechnung abrechnung = projectCache.getAbrechnung();
            // oldId is the code in the source catalogue: parentId 01.02 and id 03 give 01.02.03;
            // with no parentId it is the id alone.
            String oldId = parentId == null ? l.getId() : parentId + "." + l.getId();
            // Prefixes the parent's short text in each language, e.g. parent Mauerwerk and
            // position Ziegel give Mauerwerk; Ziegel. A parent text that is blank or just a dash
            // is replaced by the grandparent's from options.parentOfParent when given; if the
            // result is still blank nothing is prefixed.
            if (parent != null) {
                Position.Beschreibung pbDe = LanguageStringUtil.retrieveBeschreibung(parent.getBeschreibung(), "de");
                if (pbDe != null && pbDe.getKurztext() != null && (pbDe.getKurztext().trim().isEmpty() || pbDe.getKurztext().trim().equals("-"))) {
                    if (options != null && options.parentOfParent() != null) {
                        pbDe = LanguageStringUtil.retrieveBeschreibung(options.parentOfParent().getBeschreibung(), "de");
                    }
                }
                if (pbDe != null && pbDe.getKurztext() != null && !pbDe.getKurztext().trim().isEmpty()) {
                    Position.Beschreibung lbpDe = LanguageStringUtil.retrieveBeschreibung(l.getBeschreibung(), "de");
                    if (lbpDe != null && lbpDe.getKurztext() != null) {
                        lbpDe.setKurztext(pbDe.getKurztext() + "; " + lbpDe.getKurztext());
                    }
                }
                Position.Beschreibung pbIt = LanguageStringUtil.retrieveBeschreibung(parent.getBeschreibung(), "it");
                if (pbIt != null && pbIt.getKurztext() != null && (pbIt.getKurztext().trim().isEmpty() || pbIt.getKurztext().trim().equals("-"))) {
                    if (options != null && options.parentOfParent() != null) {
                        pbIt = LanguageStringUtil.retrieveBeschreibung(options.parentOfParent().getBeschreibung(), "it");
                    }
                }
                if (pbIt != null && pbIt.getKurztext() != null && !pbIt.getKurztext().trim().isEmpty()) {
                    Position.Beschreibung lbpIt = LanguageStringUtil.retrieveBeschreibung(l.getBeschreibung(), "it");
                    if (lbpIt != null && lbpIt.getKurztext() != null) {
                        lbpIt.setKurztext(pbIt.getKurztext() + "; " + lbpIt.getKurztext());
                    }
                }
            }
            // With kodex as prefix, both languages get (oldId) before the short text and a marker
            // sentence before the long text, creating the descriptions when missing. Combined with
            // the parent prefix, oldId 01.02.03 yields the short text (01.02.03) Mauerwerk;
            // Ziegel.
            if (withKodexAsPrefix && oldId != null && !oldId.trim().isEmpty()) {
                final String pfx = "(" + oldId + ") ";
                Position.Beschreibung lbpDe = LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), "de");
                if (lbpDe.getKurztext() != null) {
                    lbpDe.setKurztext(pfx + lbpDe.getKurztext());
                } else {
                    lbpDe.setKurztext(pfx);
                }
                final String sPfxLang = "#Basiert auf " + oldId + " und es gelten entsprechend alle Vorbemerkungen#\n\n";
                if (lbpDe.getLangtext() != null) {
                    lbpDe.setLangtext(sPfxLang + lbpDe.getLangtext());
                } else {
                    lbpDe.setLangtext(sPfxLang);
                }
                Position.Beschreibung lbpIt = LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), "it");
                if (lbpIt.getKurztext() != null) {
                    lbpIt.setKurztext(pfx + lbpIt.getKurztext());
                } else {
                    lbpIt.setKurztext(pfx);
                }
                final String sPfxLang1 = "#Basata su voce " + oldId + " e tutte le osservazioni preliminari si applicano di conseguenza#\n\n";
                if (lbpIt.getLangtext() != null) {
                    lbpIt.setLangtext(sPfxLang1 + lbpIt.getLangtext());
                } else {
                    lbpIt.setLangtext(sPfxLang1);
                }
            }
            // A price analysis with mass 1, built from the source position, is added only when the
            // position has no analysis yet.
            if (asPreisanalyse) {
                if (l.getPreisanalyse().isEmpty()) {
                    Preisanalyse pa = PreisanalyseUtil.createPreisanalyse(parentId, parent, rp);
                    pa.setMasse("1");
                    l.getPreisanalyse().add(pa);
                }
            }
            // Marking it as Neupreis also lets its price tabs open writable without the unlock
            // clicks, since their read-only rule covers rows whose Neupreis flag is not true.
            l.setNeupreis(true);
            // append codex as Zusatzvermerk
            Position.Beschreibung pbDe = LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), "de");
            // An existing remark keeps its text and gets oldId appended after a space; an empty or
            // blank remark is replaced by oldId alone.
            if (pbDe.getZusatzvermerk() != null && !pbDe.getZusatzvermerk().trim().isEmpty()) {
                pbDe.setZusatzvermerk(pbDe.getZusatzvermerk() + " " + oldId);
            } else {
                pbDe.setZusatzvermerk(oldId);
            }
            Position.Beschreibung pbIt = LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), "it");
            if (pbIt.getZusatzvermerk() != null && !pbIt.getZusatzvermerk().trim().isEmpty()) {
                pbIt.setZusatzvermerk(pbIt.getZusatzvermerk() + " " + oldId);
            } else {
                pbIt.setZusatzvermerk(oldId);
            }
            String id;
            // As sub-position of the single selected row, the id is the next free one among that
            // row's children, computed for level min(2, selected level + 1), which is 2 for any
            // selected row of level 1 or deeper. The selected row becomes the parent.
            if (asSubposition && tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                Leistung3Neupreis lpSelected = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
                final int level = Math.min(2, lpSelected.getLevel() + 1);
                List<String> siblings = new ArrayList<>();
                if (lpSelected.l != null && !lpSelected.l.getLeistung().isEmpty()) {
                    for (LeistungPosition lp : lpSelected.l.getLeistung()) {
                        siblings.add(lp.getId());
                    }
                }
                id = PositionUtil.getNextId(siblings, null, level);
                parentId = lpSelected.getIdComposed();
            } else {
                // Otherwise the id follows getSelectedParent at level 2. Without a usable parent
                // it is the child count of the first Neupreis entry plus one, zero-padded below
                // 10: 3 children give 04, 9 give 10. In both cases the first Neupreis entry's id
                // becomes the parent id.
                final int level = 2;
                Pair<LeistungPosition, Leistung3Neupreis> selectedParent = getSelectedParent(level);
                if (selectedParent != null && selectedParent.getValue() != null) {
                    id = _getNextId(selectedParent.getValue().l, selectedParent.getKey(), level);
                } else {
                    int size = abrechnung.getNeupreis().getFirst().getLeistung().size();
                    if (++size > 9) {
                        id = String.valueOf(size);
                    } else {
                        id = "0" + size;
                    }
                }
                parentId = abrechnung.getNeupreis().getFirst().getId();
            }
            l.setId(id);
            addEntry(parentId, l);
        }
    }

    /**
     * Resolves the parent by composed id, or takes the root for a null or empty id, and delegates.
     * An unknown id adds nothing and reports nothing.
     */
    public void addEntry(String parentId, LeistungPosition l) {
        LOGGER.info("Find Item for: " + parentId);
        Leistung3Neupreis parent;
        if (parentId != null && !parentId.isEmpty()) {
            parent = findLeistung(parentId);
        } else {
            parent = getLeistungRoot();
        }
        if (parent != null) {
            addEntry(parent, l);
        }
    }

    /**
     * Adds l under parent unless a sibling already has its id. A same-id sibling is tolerated only
     * below a non-root parent and only when that sibling has no children; at the root any same id
     * blocks the add. A new row is scrolled into view by its index in the filtered list and
     * highlighted.
     */
    public void addEntry(Leistung3Neupreis parent, LeistungPosition l) {
        Leistung3Neupreis l3Added = null;
        if (parent != null) {
            LeistungPosition prev;
            if (parent == getLeistungRoot()) {
                prev = getChildEntry(leistungen, l);
            } else {
                prev = getChildEntry(parent.l.getLeistung(), l);
            }
            if (prev == null) {
                l3Added = addPositionToParent(parent, l);
            } else if (prev.getLeistung().isEmpty() && parent != getLeistungRoot()) {
                l3Added = addPositionToParent(parent, l);
            }
        }
        if (l3Added != null) {
            // The index is -1 when the current filter hides the new row; TableUtil.scrollTo
            // receives that value unchanged.
            int index = tableFilter.getFilteredList().indexOf(l3Added);
            TableUtil.scrollTo(tblLeistungsverzeichnis, index);

            // highlight the new row for two seconds
            l3Added.recentlyAdded = true;
            final PauseTransition highlight = new PauseTransition(Duration.millis(2000));
            final Leistung3 finalL3Added = l3Added;
            // Clearing the flag alone would not restyle the row, so refresh makes the cells run
            // updateItem again and drop the highlight class.
            highlight.setOnFinished(event -> {
                finalL3Added.recentlyAdded = false;
                tblLeistungsverzeichnis.refresh();
            });
            highlight.play();
        }
    }

    /**
     * Finds where a new row of level thisLevel goes. With one selected row a level above, that row
     * is the parent and the key is null; with one selected row at the same level, its parent is
     * the value and the row itself the key, so the next id can follow it. Otherwise, at level 2 a
     * root category is created when the Abrechnung has no Neupreis, and with exactly one top-level
     * position the first table row is the parent; in every other case an information dialog
     * appears and the value stays null.
     */
    protected Pair<LeistungPosition, Leistung3Neupreis> getSelectedParent(final int thisLevel) {
        LeistungPosition selected = null;
        Leistung3Neupreis parent = null;
        final ObservableList<Leistung3Neupreis> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
        // Example for thisLevel 4: a selected level-3 row becomes the parent, while a selected
        // level-4 row gives its own parent and itself as the key.
        if (selectedItems.size() == 1 && selectedItems.getFirst().getLevel() == thisLevel - 1) {
            parent = selectedItems.getFirst();
        } else if (selectedItems.size() == 1 && selectedItems.getFirst().getLevel() == thisLevel) {
            Leistung3Neupreis rp3ToInsert = selectedItems.getFirst();
            selected = rp3ToInsert.l;
            if (rp3ToInsert.getParent() instanceof Leistung3Neupreis) {
                parent = (Leistung3Neupreis) rp3ToInsert.getParent();
            }
        } else {
            if (thisLevel == 2) {
                if (projectCache.getProject().getAbrechnung().getNeupreis().isEmpty()) {
                    addRootKategorie();
                }
            }
            if (thisLevel == 2 && leistungen.size() == 1 && !tblLeistungsverzeichnis.getItems().isEmpty()) {
                parent = tblLeistungsverzeichnis.getItems().getFirst();
            } else {
                DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_POSITION_EINFUEGEN_TITLE), resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_POSITION_EINFUEGEN_HEADER_TEXT), resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_POSITION_EINFUEGEN_CONTENT_TEXT), owner);
            }
        }
        return new Pair<>(selected, parent);
    }

    /**
     * Creates a top-level entry prepared by BaufortschrittUtil and adds it under the root through
     * the id-based addEntry, where an existing top-level entry with the same id prevents the add.
     */
    void addRootKategorie() {
        try {
            LOGGER.info("addRootKategorie");

            LeistungPosition lpRoot = new LeistungPosition();
            BaufortschrittUtil.initRootLeistungPosition(lpRoot);
            addEntry((String) null, lpRoot);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Level-2 insert. The four add buttons differ only in the level passed to getSelectedParent
     * and createLeistung; when no parent is found nothing is added.
     */
    @FXML
    protected void handleButtonUnterkategorie() {
        try {
            LOGGER.info("handleButtonUnterkategorie");
            final int thisLevel = 2;
            Pair<LeistungPosition, Leistung3Neupreis> selectedParent = getSelectedParent(thisLevel);
            if (selectedParent != null && selectedParent.getValue() != null) {
                addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel));
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Level-3 insert: needs a selected level-2 row as parent or a level-3 row as sibling.
     */
    @FXML
    protected void handleButtonHauptposition() {
        try {
            LOGGER.info("handleButtonHauptposition");
            final int thisLevel = 3;
            Pair<LeistungPosition, Leistung3Neupreis> selectedParent = getSelectedParent(thisLevel);
            if (selectedParent != null && selectedParent.getValue() != null) {
                addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel));
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Level-4 insert: needs a selected level-3 row as parent or a level-4 row as sibling.
     */
    @FXML
    protected void handleButtonPosition() {
        try {
            LOGGER.info("handleButtonPosition");
            final int thisLevel = 4;
            Pair<LeistungPosition, Leistung3Neupreis> selectedParent = getSelectedParent(thisLevel);
            if (selectedParent != null && selectedParent.getValue() != null) {
                addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel));
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Level-5 insert: needs a selected level-4 row as parent or a level-5 row as sibling.
     */
    @FXML
    protected void handleButtonUnterposition() {
        try {
            LOGGER.info("handleButtonUnterposition");
            final int thisLevel = 5;
            Pair<LeistungPosition, Leistung3Neupreis> selectedParent = getSelectedParent(thisLevel);
            if (selectedParent != null && selectedParent.getValue() != null) {
                addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel));
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Adds a child one level below the single selected row, with no sibling to follow when
     * choosing the id; with no row or several rows selected it does nothing, and no lock check is
     * made.
     */
    protected void handleButtonSub() {
        LOGGER.info("handleButtonSub");

        final ObservableList<Leistung3Neupreis> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
        if (selectedItems.size() == 1) {
            Leistung3Neupreis parent = selectedItems.getFirst();
            int thisLevel = parent.getLevel() + 1;
            addEntry(parent, createLeistung(parent.l, null, thisLevel));
        }
    }

    /**
     * Collects the ids of parent's children, or of the top-level list when parent is null, and
     * lets PositionUtil derive the next id for the level, optionally relative to the selected
     * sibling's id.
     */
    private String _getNextId(LeistungPosition parent, LeistungPosition selected, int level) {
        List<LeistungPosition> siblings;
        if (parent == null) {
            siblings = leistungen;
        } else {
            siblings = parent.getLeistung();
        }
        List<String> ssiblings = new ArrayList<>(siblings.size());
        for (LeistungPosition lp : siblings) {
            ssiblings.add(lp.getId());
        }

        String selectedId = selected != null ? selected.getId() : null;
        return PositionUtil.getNextId(ssiblings, selectedId, level);
    }

    /**
     * Builds an empty Neupreis position with the next free id and a default German and Italian
     * short text per level: 1 Kategorie, 2 Unterkategorie, 3 Hauptposition, 5 Unterposition, and
     * Position for 4 or any other level. The result is not attached anywhere; addEntry does that.
     */
    LeistungPosition createLeistung(LeistungPosition parent, LeistungPosition selected, int level) {
        final String id = _getNextId(parent, selected, level);

        LeistungPosition rp = new LeistungPosition();

        final String kurztextDe;
        final String kurztextIt;
        switch (level) {
            case 1 -> {
                kurztextDe = "Kategorie";
                kurztextIt = "Categoria";
            }
            case 2 -> {
                kurztextDe = "Unterkategorie";
                kurztextIt = "Sottocategoria";
            }
            case 3 -> {
                kurztextDe = "Hauptposition";
                kurztextIt = "Posizione Principale";
            }
            case 5 -> {
                kurztextDe = "Unterposition";
                kurztextIt = "Sottoposizione";
            }
            default -> {
                kurztextDe = "Position";
                kurztextIt = "Posizione";
            }
        }
        rp.setId(id);
        Position.Beschreibung bDe = new Position.Beschreibung();
        bDe.setLang("de");
        bDe.setKurztext(kurztextDe);
        rp.getBeschreibung().add(bDe);
        Position.Beschreibung bIt = new Position.Beschreibung();
        bIt.setLang("it");
        bIt.setKurztext(kurztextIt);
        rp.getBeschreibung().add(bIt);

        rp.setNeupreis(true);

        return rp;
    }

    /**
     * Attaches rp in both structures: the model list (leistungen for the root, the parent's
     * getLeistung otherwise) and the UI tree plus detailData. It checks nothing, so duplicate
     * handling is left to addEntry.
     */
    Leistung3Neupreis addPositionToParent(Leistung3Neupreis parent, LeistungPosition rp) {
        if (parent == getLeistungRoot()) {
            leistungen.add(rp);
        } else {
            parent.l.getLeistung().add(rp);
        }
        Leistung3Neupreis rp3 = new Leistung3Neupreis(parent, rp, projectCache);
        parent.getSubLeistungen().add(rp3);

        // Adding to detailData makes the row appear through sortedList and the filter at its kodex
        // position.
        detailData.add(rp3);
        return rp3;
    }

    protected void reloadTableLeistungsverzeichnisWidthChange() {
        handleTableLeistungsverzeichnisWidthChange(tblLeistungsverzeichnis.widthProperty().get());
    }

    /**
     * Passes the new width and the two short-text columns to TableUtil.adjustColumnsToGrow so
     * those columns take up the change; nothing happens while the table reference is null, as
     * after clean.
     */
    protected void handleTableLeistungsverzeichnisWidthChange(Number newTableWidthValue) {
        if (tblLeistungsverzeichnis != null) {
            TableUtil.adjustColumnsToGrow(tblLeistungsverzeichnis, newTableWidthValue, 150.0, colDescriptionShortDe, colDescriptionShortIt);
        }
    }

    /**
     * Rebuilds the kodex tree in the pop-over before each opening. Picking the root selects every
     * id again; picking a node takes the code before the first space of its label and keeps rows
     * whose composed id equals it or continues it with a dot. Example: label 01.02 Erdarbeiten
     * keeps 01.02 and 01.02.05 but not 01.020. The reset button clears all filters and reselects
     * the All toggle.
     */
    private void updateFilterPopOver() {
        if (filterPopOver != null && leistungen != null) {
            TreeView<String> treeView = new TreeView<>();

            // Both root labels contain a space, so the selection handler must compare against this
            // label before the branch that splits labels at the first space.
            final String TREE_VIEW_ROOT = LanguageResourceBundle.getLocalee() == Locale.ITALY ? "Tutti Codici" : "Alle Kodexe";

            TreeItem<String> treeRoot = new TreeItem<>(TREE_VIEW_ROOT);
            treeView.setRoot(treeRoot);
            treeRoot.setExpanded(true);
            updateFilterTreeView(treeRoot, null, sortedList, 1);
            treeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<String>>) (observable, oldValue, newValue) -> {
                LOGGER.info("TreeView new selected " + newValue);
                if (newValue != null) {
                    String sv = newValue.getValue();
                    if (sv != null) {
                        if (TREE_VIEW_ROOT.equals(sv)) {
                            LOGGER.info("Show all (no filter)");
                            tableFilter.selectAllValues(colId);
                            tableFilter.executeFilter();
                        } else if (sv.contains(" ")) {
                            String sel = sv.substring(0, sv.indexOf(" "));
                            LOGGER.info("Select Codex " + sel);
                            tableFilter.unSelectAllValues(colId);
                            for (Leistung3Neupreis l3 : tableFilter.getBackingList()) {
                                if (l3.getIdComposed().equals(sel) || l3.getIdComposed().startsWith(sel + ".")) {
                                    tableFilter.selectValue(colId, l3.getIdComposed());
                                }
                            }
                            tableFilter.executeFilter();
                        }
                        filterPopOver.hide();
                        reloadTableLeistungsverzeichnisWidthChange();
                    }
                }
            });

            BorderPane bp = new BorderPane();
            bp.setCenter(treeView);

            Button bResetAll = new Button(FilterPanel2.getString("filterpanel.resetall.button"));
            VBox vbox = new VBox();
            vbox.setPadding(new Insets(10, 10, 10, 10));
            vbox.setAlignment(Pos.CENTER);
            vbox.getChildren().add(bResetAll);
            bp.setBottom(vbox);
            bResetAll.setOnAction(event -> {
                tableFilter.resetAllFilters();
                toggleButtonFilterAll.setSelected(true);
                filterPopOver.hide();
            });

            filterPopOver.setContentNode(bp);
        }
    }

    /**
     * Adds a node for each item at exactly the given level that has children, labelled with its
     * composed code, a space and its short text in the UI language (empty when missing), then
     * recurses into its children at level plus one. Leaves get no node, so the tree lists only
     * grouping rows.
     */
    private void updateFilterTreeView(TreeItem<String> treeParent, String parentId, List<? extends Leistung3> lps, int level) {
        for (Leistung3 lp : lps) {
            if (lp.getLevel() == level) {
                if (!lp.getSubLeistungen().isEmpty()) {
                    String cId = parentId == null ? lp.getId() : parentId + "." + lp.getId();
                    String sDesc;
                    if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
                        sDesc = lp.getDescriptionShortIt();
                    } else {
                        sDesc = lp.getDescriptionShortDe();
                    }
                    if (sDesc == null) {
                        sDesc = "";
                    }
                    TreeItem<String> treeItem = new TreeItem<>(cId + " " + sDesc);
                    treeParent.getChildren().add(treeItem);
                    updateFilterTreeView(treeItem, cId, lp.getSubLeistungen(), level + 1);
                }
            }
        }
    }

    /**
     * Releases references when the view is discarded: closes Richtpreis editors, including those
     * opened from the analysis and survey tabs, empties menus and lists and nulls most fields.
     * Afterwards the handlers would dereference null fields, so it has to be the last call on this
     * controller.
     */
    @Override
    public void clean() {
        LOGGER.info("Clean called");
        owner = null;
        projectCache = null;
        leistungen = null;
        leistungTextController = null;
        leistungZusatzinfoController = null;
        bilderController = null;
        resourceBundleBilder = null;
        tblLeistungsverzeichnis = null;
        tblLeistungsverzeichnisContextMenu.getItems().clear();
        tblLeistungsverzeichnisContextMenuEmpty.getItems().clear();
        cleanupRichtpreisEditors();
        richtpreisEditors.clear();
        if (prevPreisanalyseLayoutController != null) {
            prevPreisanalyseLayoutController.cleanupRichtpreisEditors();
        }
        if (prevPreiserhebungLayoutController != null) {
            prevPreiserhebungLayoutController.cleanupRichtpreisEditors();
        }
        detailData.clear();
        detailData = null;
        sortedList.clear();
        sortedList = null;
        tableFilter = null;
        colGroups.clear();
        colGroupsId.clear();
        leistungDetailsController = null;
    }

    /**
     * Runs once after FXML injection: creates the resource helper, fills the Richtpreis menu,
     * wires each column's value and cell factory, sets up detailData with its extractor and the
     * sorted list, and hooks the selection, tab, width and mouse listeners. Data arrives later
     * through updateData; until then the detail tabs are disabled.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LOGGER.info("Init called");

        resourceBundleHelper = new ResourceBundleHelper(resources);

        toggleButtonFilterKategorien.setGraphic(IconUtil.getIconFilterKategorien());

        tabPaneMasseneingabe.getStylesheets().add("styles/disabledLighter.css");

        // Catalogues of the first group go straight into the menu, the following groups each get a
        // submenu. Every item opens its catalogue through handleRichtpreise with the item text as
        // window hint.
        for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ) {
            MenuItem mi = new MenuItem(rpr.toString());
            mi.setMnemonicParsing(false);
            mi.setOnAction((event) -> {
                handleRichtpreise(rpr.url(), rpr.toString());
            });
            mbRichtpreise.getItems().add(mi);
        }

        Menu mProvinzBZAltRPV = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_BZ_ALT));
        mbRichtpreise.getItems().add(mProvinzBZAltRPV);
        for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ_ALT) {
            MenuItem mi = new MenuItem(rpr.toString());
            mi.setMnemonicParsing(false);
            mi.setOnAction((event) -> {
                handleRichtpreise(rpr.url(), rpr.toString());
            });
            mProvinzBZAltRPV.getItems().add(mi);
        }

        Menu mProvinzTNRPV = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_TN));
        mProvinzTNRPV.setMnemonicParsing(false);
        mbRichtpreise.getItems().add(mProvinzTNRPV);
        for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_TN) {
            MenuItem mi = new MenuItem(rpr.toString());
            mi.setMnemonicParsing(false);
            mi.setOnAction((event) -> {
                handleRichtpreise(rpr.url(), rpr.toString());
            });
            mProvinzTNRPV.getItems().add(mi);
        }

        Menu mHerstellerRPV = new Menu(Resources.getGroupName(Resources.GROUP.HERSTELLER));
        mHerstellerRPV.setMnemonicParsing(false);
        mbRichtpreise.getItems().add(mHerstellerRPV);
        for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_HERSTELLER) {
            MenuItem mi = new MenuItem(rpr.toString());
            mi.setMnemonicParsing(false);
            mi.setOnAction((event) -> {
                handleRichtpreise(rpr.url(), rpr.toString());
            });
            mHerstellerRPV.getItems().add(mi);
        }

        Menu mUserRPV = new Menu(Resources.getGroupName(Resources.GROUP.BENUTZER_RPV));
        mUserRPV.setMnemonicParsing(false);
        mbRichtpreise.getItems().add(mUserRPV);
        ResourceBundle resourceBundleRPV = ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");
        // RichtpreisUtil fills the user catalogue submenu and calls back with the chosen entry's
        // url and hint; the callback returns null.
        RichtpreisUtil.refreshMenuBenutzerRichtpreise(mUserRPV, rpvInfos -> {
            handleRichtpreise(rpvInfos.url(), rpvInfos.hint());
            return null;
        }, resourceBundleRPV, true, owner);

        filterPopOver = new PopOver();
        // The pop-over opens only when there are positions and it is not already showing; its tree
        // is rebuilt right before each show so it reflects the current rows.
        bFilterKodex.setOnAction((event) -> {
            if (leistungen != null && !leistungen.isEmpty()) {
                if (!filterPopOver.isShowing()) {
                    updateFilterPopOver();
                    filterPopOver.show(bFilterKodex);
                }
            }
        });

        colLocked.setEditable(false);
        colLocked.setCellValueFactory(cellData -> cellData.getValue().lockedProperty());
        colLocked.setCellFactory(CheckBoxTableCell.forTableColumn(colLocked));
        // Text and graphic are reset first because cells are reused across rows, so a cell that
        // showed the padlock shows nothing once it holds an unlocked row.
        colLocked.setCellFactory(tableColumn -> new TableCell<Leistung3Neupreis, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
                if (!empty) {
                    if (item != null && item) {
                        setText("\uD83D\uDD12"); // padlock
                    }
                }
            }
        });

        colLevel.setCellValueFactory(cellData -> cellData.getValue().levelProperty().asString());
        // One holder shared by all level cells and handed to PopOverUtil with each cell.
        AtomicReference<PopOver> currentCopyPopOver = new AtomicReference<>();
        colLevel.setCellFactory(new Callback<TableColumn<Leistung3Neupreis, String>, TableCell<Leistung3Neupreis, String>>() {
            @Override
            public TableCell<Leistung3Neupreis, String> call(TableColumn<Leistung3Neupreis, String> tableColumn) {
                TableCell<Leistung3Neupreis, String> cell = new TableCell<>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateItemCellLevel(item, empty, this);
                    }
                };
                PopOverUtil.initPopOverCopy(cell, currentCopyPopOver);
                return cell;
            }
        });
        colId.setCellValueFactory(cellData -> cellData.getValue().idComposedProperty());
        colId.setCellFactory(column -> //give access to column
                new TableCell<>() {
                    // Grows the column when the composed id plus two spaces is wider than it:
                    // width 80 and text 95 give an extension of 25 and a preferred width of 105,
                    // after which the description columns are readjusted. An id with an underscore
                    // after its first character shows the part up to and including it in silver:
                    // 01.05_copy shows 01.05_ grey and copy as text.
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // widen the column if the composed id does not fit
                        if (item != null && column != null) {
                            Text text = new Text(item + "  ");
                            double textWidth = text.getLayoutBounds().getWidth();
                            if (column.getWidth() < textWidth) {
                                double widthExtension = (textWidth - column.getWidth()) + 10;
                                column.setPrefWidth(column.getWidth() + widthExtension);
                                reloadTableLeistungsverzeichnisWidthChange();
                                LOGGER.fine("ComposedID column increased by " + widthExtension);
                            }
                        }

                        setGraphic(null);
                        if (item == null || empty) {
                            setText(null);
                        } else {
                            setText(item);
                            int index = item.indexOf('_');
                            if (index > 0) {
                                String pfx = item.substring(0, index + 1);
                                String rest = item.substring(index + 1);
                                Label lPfx = new Label(pfx);
                                lPfx.setStyle("-fx-text-fill: silver");
                                setGraphic(lPfx);
                                setText(rest);
                            }
                        }
                    }
                });
        colNeupreis.setCellValueFactory(cellData -> cellData.getValue().neupreisInfoProperty());
        colTyp.setCellValueFactory(cellData -> cellData.getValue().typProperty());
        // Renders the type as a short code: blank for NACH_MASS, P for PAUSCHAL and S for
        // SICHERHEIT, the same codes the export writes. The export's switch expression covers
        // these three without a default, so they are all the constants of LeistungTyp.
        colTyp.setCellFactory(column -> //give access to column
                new TableCell<>() {
                    @Override
                    protected void updateItem(LeistungTyp item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            switch (item) {
                                case NACH_MASS -> {
                                    setText("  ");
                                }
                                case PAUSCHAL -> {
                                    setText("P ");
                                }
                                case SICHERHEIT -> {
                                    setText("S ");
                                }
                            }
                        } else {
                            setText(null);
                        }
                    }
                });
        colArbeitskategorie.setCellValueFactory(cellData -> cellData.getValue().arbeitskategorieProperty());

        // Language suffixes are appended to the FXML header texts; updateData later hides the pair
        // of the language the project does not use.
        colDescriptionShortDe.setText(colDescriptionShortDe.getText() + " (de)");
        colDescriptionShortDe.setCellValueFactory(cellData -> cellData.getValue().descriptionShortDeProperty());
        colDescriptionShortDe.setCellFactory(new Callback<TableColumn<Leistung3Neupreis, String>, TableCell<Leistung3Neupreis, String>>() {
            @Override
            public TableCell<Leistung3Neupreis, String> call(TableColumn<Leistung3Neupreis, String> tableColumn) {
                TableCell<Leistung3Neupreis, String> cell = new TableCell<>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item);
                        // The tooltip is refreshed through Position3CellUtil on every update and
                        // again whenever truncation changes, as after a column resize.
                        Position3CellUtil.updateTooltip(this);
                    }
                };
                cell.textTruncatedProperty().addListener((observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colDescriptionShortIt.setText(colDescriptionShortIt.getText() + " (it)");
        colDescriptionShortIt.setCellValueFactory(cellData -> cellData.getValue().descriptionShortItProperty());
        colDescriptionShortIt.setCellFactory(new Callback<TableColumn<Leistung3Neupreis, String>, TableCell<Leistung3Neupreis, String>>() {
            @Override
            public TableCell<Leistung3Neupreis, String> call(TableColumn<Leistung3Neupreis, String> tableColumn) {
                TableCell<Leistung3Neupreis, String> cell = new TableCell<>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item);
                        Position3CellUtil.updateTooltip(this);
                    }
                };
                cell.textTruncatedProperty().addListener((observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colBild.setCellValueFactory(cellData -> cellData.getValue().bildProperty());
        colBild.setCellFactory(column -> //give access to column
                new TableCell<>() {
                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && item && !empty) {
                            setText("\uD83D\uDDBC"); // framed picture
                        } else {
                            setText(null);
                        }
                    }
                });

        colMasseinheitDe.setText(colMasseinheitDe.getText() + " (de)");
        colMasseinheitDe.setCellValueFactory(cellData -> cellData.getValue().masseinheitDeProperty());
        colMasseinheitIt.setText(colMasseinheitIt.getText() + " (it)");
        colMasseinheitIt.setCellValueFactory(cellData -> cellData.getValue().masseinheitItProperty());
        colEinheitspreisDelta.setCellValueFactory(cellData -> cellData.getValue().einheitspreisDeltaProperty());
        // Shows a percentage with an explicit plus sign for zero and positive values, so 5 shows
        // as a plus, the NumberToFormat.format2 text of 5 and a percent sign; negative values get
        // no added prefix.
        colEinheitspreisDelta.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    String pfx;
                    if (item.compareTo(BigDecimal.ZERO) < 0) {
                        pfx = "";
                    } else {
                        pfx = "+";
                    }
                    setText(pfx + NumberToFormat.format2(item) + " %");
                } else {
                    setText(null);
                }
            }
        });
        colEinheitspreis.setCellValueFactory(cellData -> cellData.getValue().einheitspreisProperty());
        // Unit price formatted by NumberToFormat.format2 with a euro sign; empty for missing
        // values or empty rows.
        colEinheitspreis.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(NumberToFormat.format2(item) + " €");
                } else {
                    setText(null);
                }
            }
        });
        colLeaf.setEditable(false);
        colLeaf.setCellValueFactory(cellData -> cellData.getValue().leafProperty());
        colLeaf.setCellFactory(CheckBoxTableCell.forTableColumn(colLeaf));

        // 1. ObservableList that also reports changes of the composed id
        Callback<Leistung3Neupreis, Observable[]> cb = (
                Leistung3Neupreis l3Neupreis) -> new Observable[]{l3Neupreis.idComposedProperty()};
        // The extractor makes detailData report an update whenever a row's composed id changes, so
        // the SortedList moves that row to its new place instead of leaving it where it was.
        detailData = FXCollections.observableArrayList(cb);
        // 2. Wrap the ObservableList in a SortedList.
        sortedList = new SortedList<>(detailData);
        // The table shows sortedList, whose comparator is set in updateData; header sorting is
        // switched off below, so rows follow the kodex comparator rather than header clicks.
        tblLeistungsverzeichnis.setItems(sortedList);
        // 3. radio buttons
        filterToggleGroup.selectedToggleProperty().addListener(
                (ChangeListener<Toggle>) (ov, oldToggle, newToggle) -> {
                    LOGGER.info("Toggle changed to " + newToggle);
                    filter();
                }
        );

        tblLeistungsverzeichnis.setEditable(false);
        tblLeistungsverzeichnis.getSortOrder().add(colId);
        tblLeistungsverzeichnis.setTableMenuButtonVisible(true);
        tblLeistungsverzeichnis.getStylesheets().add("styles/treeTableView.css");
        tblLeistungsverzeichnis.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Only the FXML columns exist at this point; Gruppe columns added in updateData switch off
        // sorting themselves.
        for (TableColumn<Leistung3Neupreis, ?> c : tblLeistungsverzeichnis.getColumns()) {
            c.setSortable(false);
        }

        // The detail tabs follow the selection only when exactly one row is selected; any other
        // selection disables them.
        tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Leistung3Neupreis> observable, Leistung3Neupreis oldValue,
                 final Leistung3Neupreis newValue) -> {
                    if (newValue != null && tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                        updateDetails(newValue);
                    } else {
                        updateDetails(null);
                    }
                });
        updateDetails(null);

        // Leaving the calculation, analysis or survey tab with one row selected reloads the
        // details sheet from the row, and when the tab left was analysis or survey it also
        // rebuilds the calculation tab from the row's current state.
        tabPaneMasseneingabe.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<Tab>) (ov, tOld, tNew) -> {
                    LOGGER.info("Tab Selection changed from " + tOld + " --> " + tNew);
                    if (tOld == tabEinheitspreisBerechnung || tOld == tabPreisanalyse || tOld == tabPreiserhebung) {
                        if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                            // restore the Property Sheet
                            updatePropertySheets(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
                            if (tOld != tabEinheitspreisBerechnung) {
                                updateEinheitspreisBerechnungTab(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
                            }
                        }
                    }
                }
        );

        tblLeistungsverzeichnis.getVisibleLeafColumns().addListener((ListChangeListener<TableColumn<Leistung3Neupreis, ?>>) change -> {
            reloadTableLeistungsverzeichnisWidthChange();
        });
        tblLeistungsverzeichnis.widthProperty().addListener((observable, oldValue, newValue) -> handleTableLeistungsverzeichnisWidthChange(newValue));

        tblLeistungsverzeichnis.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // ignore double clicks
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() >= 2) {
                event.consume();
            }
        });
        // The table's own menu is the empty-row one, used for clicks outside any row. It gets only
        // paste and search, added once here, while the row menu is rebuilt in updateData.
        tblLeistungsverzeichnis.setContextMenu(tblLeistungsverzeichnisContextMenuEmpty);
        MenuItem pasteMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINFUEGEN));
        pasteMenuItem.setMnemonicParsing(false);
        pasteMenuItem.setAccelerator(pasteKeyCodeCombination);
        tblLeistungsverzeichnisContextMenuEmpty.getItems().add(pasteMenuItem);
        pasteMenuItem.setOnAction(e -> {
            handleButtonPaste();
        });
        MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_SUCHEN));
        searchMenuItem.setMnemonicParsing(false);
        searchMenuItem.setAccelerator(searchKeyCodeCombination);
        tblLeistungsverzeichnisContextMenuEmpty.getItems().add(searchMenuItem);
        searchMenuItem.setOnAction(e -> {
            handleButtonSearch();
        });
    }

    /**
     * Turns the toggle into column filters on level and leaf. Kategorien keeps level 1 only;
     * Kategorien plus Endposition keeps levels 1 and 4 to 7, leaving out 2 and 3; Endposition
     * keeps only leaves; All or no toggle selects everything and reselects the All button. Levels
     * are matched as strings because colLevel shows levelProperty as text.
     */
    protected void filter() {
        Toggle newToggle = filterToggleGroup.getSelectedToggle();
        // Scrolling is deferred so it runs after the filter below has changed the visible rows.
        Platform.runLater(() -> tblLeistungsverzeichnis.scrollTo(0));
        if (newToggle != null && newToggle != toggleButtonFilterAll) {
            if (newToggle == toggleButtonFilterKategorienEndposition) {
                tableFilter.selectAllValues(colLeaf);
                tableFilter.unSelectAllValues(colLevel);
                tableFilter.selectValue(colLevel, "1");
                tableFilter.selectValue(colLevel, "4");
                tableFilter.selectValue(colLevel, "5");
                tableFilter.selectValue(colLevel, "6");
                tableFilter.selectValue(colLevel, "7");
                tableFilter.executeFilter();
            } else if (newToggle == toggleButtonFilterEndposition) {
                tableFilter.selectAllValues(colLevel);
                tableFilter.unSelectAllValues(colLeaf);
                tableFilter.selectValue(colLeaf, true);
                tableFilter.executeFilter();
            } else if (newToggle == toggleButtonFilterKategorien) {
                tableFilter.selectAllValues(colLeaf);
                tableFilter.unSelectAllValues(colLevel);
                tableFilter.selectValue(colLevel, "1");
                tableFilter.executeFilter();
            }
        } else {
            // All
            tableFilter.selectAllValues(colLeaf);
            tableFilter.selectAllValues(colLevel);
            tableFilter.executeFilter();
            // With no toggle selected the All button is reselected; that fires the toggle listener
            // once more, which takes this branch again and finds All already selected.
            if (!toggleButtonFilterAll.isSelected()) {
                toggleButtonFilterAll.setSelected(true);
            }
        }
        reloadTableLeistungsverzeichnisWidthChange();
    }

    /**
     * Like the other bulk setters, but only Leistung3Neupreis leaves receive the delta; a leaf of
     * another type is skipped rather than set without a lock check. A null bd removes the delta.
     */
    private void handleSetEinheitspreisDelta(BigDecimal bd, Leistung3 l3) {
        if (l3.isLeaf()) {
            if (containedInFilteredList(l3)) {
                if (l3 instanceof Leistung3Neupreis) {
                    if (!((Leistung3Neupreis) l3).isLocked() || labelWarningClicksLeft <= 0) {
                        l3.setEinheitspreisDelta(bd);
                    }
                }
            }
        } else {
            for (Leistung3 child : l3.getSubLeistungen()) {
                handleSetEinheitspreisDelta(bd, child);
            }
        }
    }

    /**
     * Asks for a unit-price delta in percent and applies it to the visible, unlocked leaves under
     * every selected row. The field starts at -10, replaced by the single selected row's own delta
     * when it has one, or else by the offer's delta without safety costs. Buttons offer the
     * offer's deltas and, for unit-price tenders with a known category, the deltas for that
     * category alone; a click copies a value into the field.
     */
    protected void handleSetEinheitspreisDelta() {
        if (!tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().isEmpty()) {
            MyBigDecimalStringConverter dsc = new MyBigDecimalStringConverter(2);
            // negative delta default value
            BigDecimal initialValue = BigDecimal.valueOf(-10.0);
            AngebotUtil.AngebotSummary as = null;
            AusschreibungTyp ausschreibungTyp = null;
            String arbeitskategorie = null;
            // Without Abrechnung or Information the summary stays null, the field keeps its start
            // value and no suggestion buttons are shown.
            if (projectCache != null && projectCache.getAbrechnung() != null && projectCache.getInformation() != null) {
                Information information = projectCache.getInformation();
                ausschreibungTyp = information.getAusschreibungTyp();
                Angebot angebot = AngebotUtil.makeSureAngebotExistsAndIsSelected(projectCache.getProject());
                as = AngebotUtil.getAngebotSummary(projectCache, angebot);
            }
            boolean deltaSet = false;
            // A category is only taken from a single selected row, so the category buttons appear
            // only for a single selection.
            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
                if (l3.getEinheitspreisDelta() != null) {
                    initialValue = l3.getEinheitspreisDelta();
                    deltaSet = true;
                }
                if (l3.getArbeitskategorie() != null && !l3.getArbeitskategorie().trim().isEmpty()) {
                    arbeitskategorie = l3.getArbeitskategorie().trim();
                }
            }
            // The summary delta is used only when the selected row has no delta of its own; for
            // EINHEITSPREIS tenders its sign is kept.
            if (!deltaSet && as != null && as.deltaOhneSicherheit != null) {
                // invert the Delta (for Variante +18% turns to -18%)
                if (ausschreibungTyp == AusschreibungTyp.EINHEITSPREIS) {
                    initialValue = as.deltaOhneSicherheit;
                } else {
                    initialValue = as.deltaOhneSicherheit.negate();
                }
            }

            SimpleObjectProperty<BigDecimal> sop = new SimpleObjectProperty<>();
            sop.set(initialValue);
            TextField tf = new MyBigDecimalTextField(sop, 2);

            Dialog<BigDecimal> dialog = new Dialog<>();
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

            // Create the layout
            GridPane gridPane = new GridPane();
            gridPane.setPadding(new Insets(10, 10, 10, 10));
            gridPane.setVgap(5);
            gridPane.setHgap(5);
            Locale locale = LanguageResourceBundle.getLocalee();
            String sWert = locale == Locale.ITALY ? "Valore: " : "Wert: ";
            gridPane.add(new Label(sWert), 0, 0);
            gridPane.add(tf, 1, 0, 2, 1);
            tf.setPrefWidth(350);
            tf.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

            final AngebotUtil.AngebotSummary fas = as;
            if (fas != null) {
                String s0 = locale == Locale.ITALY ? "Prezzi unitari delta adeguati in base all'offerta" : "Sinnvolle Delta Einheitspreise basierend auf dem Angebot:";
                Label labelInfo = new Label(s0);
                labelInfo.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.INFO_CIRCLE));
                gridPane.add(labelInfo, 1, 1, 2, 1);
                if (fas.deltaOhneSicherheit != null) {
                    String s1 = locale == Locale.ITALY ? "(Delta senza sicurezza)" : "(Delta ohne Sicherheit)";
                    // The suggestion buttons apply the same sign rule as the start value, so the
                    // button text and the value it inserts always agree.
                    final BigDecimal deltaOhneSicherheit = ausschreibungTyp == AusschreibungTyp.EINHEITSPREIS ? fas.deltaOhneSicherheit : fas.deltaOhneSicherheit.negate();
                    Button bGesamtOhneS = new Button(dsc.toString(deltaOhneSicherheit) + " %\n" + s1);
                    bGesamtOhneS.setOnAction(event -> {
                        tf.setText(dsc.toString(deltaOhneSicherheit));
                    });
                    gridPane.add(bGesamtOhneS, 1, 2);
                    bGesamtOhneS.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                    bGesamtOhneS.setAlignment(Pos.BASELINE_LEFT);
                }
                if (fas.deltaGesamt != null) {
                    String s2 = locale == Locale.ITALY ? "(Delta totale)" : "(Delta Gesamt)";
                    final BigDecimal deltaGesamt = ausschreibungTyp == AusschreibungTyp.EINHEITSPREIS ? fas.deltaGesamt : fas.deltaGesamt.negate();
                    Button bGesamtMitS = new Button(dsc.toString(deltaGesamt) + " %\n" + s2);
                    bGesamtMitS.setOnAction(event -> {
                        tf.setText(dsc.toString(deltaGesamt));
                    });
                    gridPane.add(bGesamtMitS, 2, 2);
                    bGesamtMitS.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                    bGesamtMitS.setAlignment(Pos.BASELINE_LEFT);
                }
                // The category figures are computed on a deep copy of the project reduced to that
                // category's positions and without Bauteile, so the real project is not touched.
                // They are used without negation because this branch runs only for EINHEITSPREIS
                // tenders.
                if (ausschreibungTyp == AusschreibungTyp.EINHEITSPREIS && arbeitskategorie != null) {
                    Project projCopy = ProjectSerDes.deepCopyJAXB(projectCache.getProject());
                    ProjectCache projectCacheCopy = new ProjectCache(projCopy);
                    List<LeistungPosition> lps = LeistungPositionUtil.filterArbeitskategorie(projectCacheCopy.getLeistungenAllSorted(), List.of(arbeitskategorie));
                    if (!lps.isEmpty()) {
                        projCopy.getLeistung().clear();
                        projCopy.getLeistung().addAll(lps);
                        projCopy.getBauteil().clear();
                        Angebot angebot = AngebotUtil.makeSureAngebotExistsAndIsSelected(projCopy);
                        AngebotUtil.AngebotSummary asSOA = AngebotUtil.getAngebotSummary(projectCacheCopy, angebot);
                        if (asSOA.deltaOhneSicherheit != null) {
                            String s3 = locale == Locale.ITALY ? "(Categoria SOA '" + arbeitskategorie + "' senza sicurezza)" : "(Arbeitskategorie '" + arbeitskategorie + "' ohne Sicherheit)";
                            Button bArbeitskategorieOhneS = new Button(dsc.toString(asSOA.deltaOhneSicherheit) + " %\n" + s3);
                            bArbeitskategorieOhneS.setOnAction(event -> {
                                tf.setText(dsc.toString(asSOA.deltaOhneSicherheit));
                            });
                            gridPane.add(bArbeitskategorieOhneS, 1, 3);
                            bArbeitskategorieOhneS.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                            bArbeitskategorieOhneS.setAlignment(Pos.BASELINE_LEFT);
                        }
                        if (asSOA.deltaGesamt != null) {
                            String s4 = locale == Locale.ITALY ? "(Categoria SOA '" + arbeitskategorie + "' totale)" : "(Arbeitskategorie '" + arbeitskategorie + "' Gesamt)";
                            Button bArbeitskategorieMitS = new Button(dsc.toString(asSOA.deltaGesamt) + " %\n" + s4);
                            bArbeitskategorieMitS.setOnAction(event -> {
                                tf.setText(dsc.toString(asSOA.deltaGesamt));
                            });
                            gridPane.add(bArbeitskategorieMitS, 2, 3);
                            bArbeitskategorieMitS.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                            bArbeitskategorieMitS.setAlignment(Pos.BASELINE_LEFT);
                        }
                    }
                }
            }

            dialog.getDialogPane().setContent(gridPane);

            // OK with an empty field returns zero, which below becomes null and removes the delta;
            // OK otherwise returns the value bound to the field; Cancel returns null, which
            // showAndWait reports as an empty Optional so nothing changes.
            dialog.setResultConverter((ButtonType button) -> {
                if (button == ButtonType.OK) {
                    if (tf.getText() != null && tf.getText().trim().isEmpty()) {
                        // remove delta
                        return BigDecimal.ZERO;
                    }
                    return sop.get();
                }
                return null;
            });
            dialog.setHeaderText(resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_EINHEITSPREIS_DELTA_HEADER_TEXT));
            dialog.setTitle(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINHEITSPREIS_DELTA_SETZEN));
            dialog.setContentText(resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_EINHEITSPREIS_DELTA_CONTENT_TEXT));
            if (owner != null) {
                dialog.initOwner(owner);
            }
            Optional<BigDecimal> result = dialog.showAndWait();
            if (result.isPresent()) {
                BigDecimal res = result.get();
                // Rounded by BigDecimalUtil.round2; a value equal to zero after rounding is stored
                // as null so the row carries no delta at all.
                res = BigDecimalUtil.round2(res);
                if (BigDecimal.ZERO.compareTo(res) == 0) {
                    res = null;
                }
                for (Leistung3 l3 : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems()) {
                    handleSetEinheitspreisDelta(res, l3);
                }
            }
        }
    }

    /**
     * Fills gruppeMenu with an empty entry that clears the group value and one entry per Wert of g
     * that sets its name; each then redraws the detail tabs for the selected item.
     */
    void setContextMenuGruppe(Menu gruppeMenu, final Gruppe g) {
        MenuItem menuItemEmpty = new MenuItem("<" + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LEER) + ">");
        menuItemEmpty.setMnemonicParsing(false);
        gruppeMenu.getItems().add(menuItemEmpty);
        menuItemEmpty.setOnAction(event -> {
            updateGruppe(g, "");
            if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
                updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
            }
        });
        for (Gruppe.Wert w : g.getWert()) {
            MenuItem menuItem = new MenuItem(w.getName());
            menuItem.setMnemonicParsing(false);
            gruppeMenu.getItems().add(menuItem);
            menuItem.setOnAction(event -> {
                updateGruppe(g, w.getName());
                if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
                    updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
                }
            });
        }
    }

    /**
     * Binds a category menu item to the bulk setter and redraws the details afterwards; an empty
     * ak clears the category.
     */
    void setSOAHandler(MenuItem menuItem, String ak) {
        menuItem.setOnAction((event) -> {
            updateArbeitskategorie(ak);
            if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
                updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
            }
        });
    }

    void updateToolTip() {
        TableUtil.updateHeaderToolTip(tblLeistungsverzeichnis);
    }

    /**
     * After the export options dialog, writes one spreadsheet row per chosen position in kodex
     * order, with columns in the header order built below: id, Neupreis info, both short and long
     * texts, type code, category, one column per Gruppe, unit price as currency, delta as
     * percentage and both units. The position choice defaults to the current filtered view.
     */
    @FXML
    protected void handleExportTable() {
        try {
            LOGGER.info("Export");

            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            exportOptions.put("POSITIONEN", new SimpleObjectProperty(ExportUtil.Positionen.AktuelleAnsichtFilter));
            ExportUtil exportUtil = new ExportUtil();
            if (exportUtil.showExportOptionsDialog(projectCache.getInformation(), owner, exportOptions)) {
                ExportUtil.Positionen positionenAuswahl = ExportUtil.Positionen.AktuelleAnsichtFilter;
                if (exportOptions.containsKey("POSITIONEN")) {
                    // Keeps the default when the option holds anything other than an
                    // ExportUtil.Positionen.
                    if (exportOptions.get("POSITIONEN").getValue() instanceof ExportUtil.Positionen p) {
                        positionenAuswahl = p;
                    }
                }

                List<String> headers = new ArrayList<>();
                List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
                headers.add(colId.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colNeupreis.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colDescriptionShortDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colDescriptionShortIt.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_LANGTEXT_DE));
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_LANGTEXT_IT));
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colTyp.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colArbeitskategorie.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                for (TableColumn<?, ?> cg : colGroups) {
                    headers.add(cg.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                headers.add(colEinheitspreis.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                headers.add(colEinheitspreisDelta.getText());
                // BigDecimal delta Einheitspreis
                dataFormats.add(FormsManager.ExcelDataFormat.PERCENTAGE);
                headers.add(colMasseinheitDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colMasseinheitIt.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();
                List<Leistung3Neupreis> leistungenOfInterest = new ArrayList<>();
                if (positionenAuswahl == ExportUtil.Positionen.Alle) {
                    leistungenOfInterest.addAll(tableFilter.getBackingList());
                } else if (positionenAuswahl == ExportUtil.Positionen.AktuelleAnsichtFilter) {
                    leistungenOfInterest.addAll(tableFilter.getFilteredList());
                } else if (positionenAuswahl == ExportUtil.Positionen.Selektiert) {
                    leistungenOfInterest.addAll(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems());
                }
                leistungenOfInterest.sort(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(projectCache.getInformation()), null));
                for (Leistung3Neupreis lvg : leistungenOfInterest) {
                    if (containedInFilteredList(lvg)) {
                        List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
                        data.add(datai);
                        FormsManager.ExcelDataCell.Options options = FormsManager.newInstanceOptionsBuilder(lvg).build();
                        // Cells must follow the header order built above; a new column needs its
                        // header, its format and its cell at the same position in all three lists.
                        datai.add(new FormsManager.ExcelDataCell(lvg.getIdComposed(), options));
                        datai.add(new FormsManager.ExcelDataCell(lvg.neupreisInfoProperty().get(), options));
                        datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortDeProperty().get(), options));
                        datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortItProperty().get(), options));
                        datai.add(new FormsManager.ExcelDataCell(lvg.descriptionLongDeProperty().get(), options));
                        datai.add(new FormsManager.ExcelDataCell(lvg.descriptionLongItProperty().get(), options));
                        LeistungTyp lt = lvg.typProperty().get();
                        String lts = null;
                        if (lt != null) {
                            lts = switch (lt) {
                                case NACH_MASS -> "  ";
                                case PAUSCHAL -> "P ";
                                case SICHERHEIT -> "S ";
                            };
                        }
                        datai.add(new FormsManager.ExcelDataCell(lts, options));
                        datai.add(new FormsManager.ExcelDataCell(lvg.arbeitskategorieProperty().get(), options));
                        for (final TableColumn<?, ?> cg : colGroups) {
                            // colGroupsId maps each Gruppe column to its group id, so every cell
                            // reads the value of its own group.
                            String gId = colGroupsId.get(cg);
                            datai.add(new FormsManager.ExcelDataCell(lvg.gruppeProperty(gId).get(), options));
                        }
                        datai.add(new FormsManager.ExcelDataCell(lvg.einheitspreisProperty().get(), options));
                        BigDecimal d = lvg.einheitspreisDeltaProperty().get();
                        if (d != null) {
                            datai.add(new FormsManager.ExcelDataCell(BigDecimalUtil.getPercentage(d), options));
                        } else {
                            datai.add(new FormsManager.ExcelDataCell(null, options));
                        }
                        datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitDeProperty().get(), options));
                        datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitItProperty().get(), options));
                    }
                }
                FormsManager.exportTable("Werte", headers, dataFormats, data);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Loads a fresh calculation editor from FXML on each call for a leaf; for a non-leaf the tab
     * is emptied and disabled. A load error is logged and shown as an alert, leaving the previous
     * content in place.
     */
    private void updateEinheitspreisBerechnungTab(final Leistung3Neupreis l3) {
        tabEinheitspreisBerechnung.setDisable(!l3.isLeaf());
        if (l3.isLeaf()) {
            try {
                ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/EinheitspreisBerechnungLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/EinheitspreisBerechnungLayout.fxml"), resourceBundle);
                Node node = fxmlLoader.load();
                EinheitspreisBerechnungLayoutController layoutController = fxmlLoader.getController();

                boolean viewOnly = false;
                if (node != null) {
                    // locked or non-Neupreis positions stay read-only while warning clicks are left
                    if ((l3.isLocked() || l3.getNeupreis() == null || !l3.getNeupreis()) && labelWarningClicksLeft > 0) {
                        viewOnly = true;
                    }
                }

                layoutController.updateData(l3, props, viewOnly);

                tabEinheitspreisBerechnung.setContent(node);
            } catch (IOException e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, owner);
            }
        } else {
            tabEinheitspreisBerechnung.setContent(null);
        }
    }

    /**
     * Same pattern for the price analysis tab. The previous controller's Richtpreis editors are
     * closed first, even when the new row is not a leaf, and the new controller is remembered for
     * the next call and for clean.
     */
    private void updatePreisanalyseTab(final Leistung3Neupreis l3) {
        tabPreisanalyse.setDisable(!l3.isLeaf());
        // cleanup previous
        if (prevPreisanalyseLayoutController != null) {
            prevPreisanalyseLayoutController.cleanupRichtpreisEditors();
        }
        if (l3.isLeaf()) {
            try {
                ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/PreisanalyseLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/PreisanalyseLayout.fxml"), resourceBundle);
                Node node = fxmlLoader.load();
                PreisanalyseLayoutController layoutController = fxmlLoader.getController();
                prevPreisanalyseLayoutController = layoutController;

                boolean viewOnly = false;
                if (node != null) {
                    // locked or non-Neupreis positions stay read-only while warning clicks are left
                    if ((l3.isLocked() || l3.getNeupreis() == null || !l3.getNeupreis()) && labelWarningClicksLeft > 0) {
                        viewOnly = true;
                    }
                }
                layoutController.updateData(l3, projectCache.getPreisanalyseDefaults(), props, viewOnly);
                tabPreisanalyse.setContent(node);
            } catch (IOException e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, owner);
            }
        } else {
            tabPreisanalyse.setContent(null);
        }
    }

    /**
     * Same pattern for the market survey tab, again closing the previous controller's Richtpreis
     * editors first and remembering the new controller.
     */
    private void updatePreiserhebungTab(final Leistung3Neupreis l3, boolean doViewOnly) {
        tabPreiserhebung.setDisable(!l3.isLeaf());
        // cleanup previous
        if (prevPreiserhebungLayoutController != null) {
            prevPreiserhebungLayoutController.cleanupRichtpreisEditors();
        }
        if (l3.isLeaf()) {
            try {
                ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/MarktpreisErhebungLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/MarktpreisErhebungLayout.fxml"), resourceBundle);
                Node node = fxmlLoader.load();
                MarktpreisErhebungLayoutController layoutController = fxmlLoader.getController();
                prevPreiserhebungLayoutController = layoutController;

                boolean viewOnly = false;
                if (node != null) {
                    // locked or non-Neupreis positions stay read-only while warning clicks are left
                    if ((l3.isLocked() || l3.getNeupreis() == null || !l3.getNeupreis()) && labelWarningClicksLeft > 0) {
                        viewOnly = true;
                    }
                }
                layoutController.updateData(l3, null, props, viewOnly);
                tabPreiserhebung.setContent(node);
            } catch (IOException e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, owner);
            }
        } else {
            tabPreiserhebung.setContent(null);
        }
    }

    /**
     * Shows the row in the details controller, read-only when locked unless the unlock clicks are
     * used up. Unlike the price tabs, a row whose Neupreis flag is not true is still editable
     * here.
     */
    private void updatePropertySheets(final Leistung3Neupreis l3) {
        boolean doViewOnly = l3.isLocked();
        if (labelWarningClicksLeft <= 0) {
            doViewOnly = false;
        }
        leistungDetailsController.updateDetails(l3, projectCache.getProject(), doViewOnly, this);
    }

    @Override
    public void updateDetailsMasseneingabe(Position3 p3) {
        // NOOP
    }


    /** The shown row and its Neupreis listener, taken off when another row is shown. */
    private Leistung3Neupreis detailsShown;
    private ChangeListener<Boolean> detailsNeupreisListener;

    /**
     * Shows l3 in all detail tabs, or disables them for null. The Neupreis listener moves from the
     * previously shown row to this one, so toggling the flag on the shown row rebuilds the sheet
     * and the three price tabs, whose read-only state depends on that flag. The image controller
     * is loaded from FXML once and reused.
     */
    @Override
    protected void updateDetails(final Leistung3Neupreis l3) {
        if (detailsShown != null) {
            detailsShown.neupreisProperty().removeListener(detailsNeupreisListener);
        }
        detailsShown = l3;
        if (l3 != null) {
            tabDetails.setDisable(false);
            tabLangtext.setDisable(false);
            tabBild.setDisable(false);

            // The three price tabs are enabled only for leaves; each tab updater below sets this
            // again as it loads.
            tabEinheitspreisBerechnung.setDisable(!l3.isLeaf());
            tabPreisanalyse.setDisable(!l3.isLeaf());
            tabPreiserhebung.setDisable(!l3.isLeaf());

            updateDetailsMasseneingabe(l3);

            updatePropertySheets(l3);
            detailsNeupreisListener = (observable, oldValue, newValue) -> {
                updatePropertySheets(l3);
                updateEinheitspreisBerechnungTab(l3);
                updatePreisanalyseTab(l3);
                updatePreiserhebungTab(l3, false);
            };
            l3.neupreisProperty().addListener(detailsNeupreisListener);
            updateEinheitspreisBerechnungTab(l3);
            updatePreisanalyseTab(l3);
            updatePreiserhebungTab(l3, false);

            leistungTextController.updateText(l3, false);
            leistungZusatzinfoController.updateText(l3, false);

            if (bilderController == null) {
                try {
                    resourceBundleBilder = ResourceBundle.getBundle("eu/beltelix/myava/BilderLayout");
                    FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/BilderLayout.fxml"), resourceBundleBilder);
                    Node node = fxmlLoader.load();
                    bilderController = fxmlLoader.getController();
                    tabBild.setContent(node);
                } catch (IOException e) {
                    LOGGER.warning(e.getMessage());
                    DialogUtil.showAlertDialog(e, owner);
                }
            }
            // Images are refreshed only when the image controller could be loaded; a load failure
            // leaves the tab without content.
            if (l3.bildProperty() != null && bilderController != null) {
                bilderController.updateBilder(l3.getBilder(), l3.bildProperty());
            }
        } else {
            // Price tab contents are dropped for a null row, so no editor for an earlier row stays
            // reachable.
            tabDetails.setDisable(true);
            tabEinheitspreisBerechnung.setDisable(true);
            tabEinheitspreisBerechnung.setContent(null);
            tabPreisanalyse.setDisable(true);
            tabPreisanalyse.setContent(null);
            tabPreiserhebung.setDisable(true);
            tabPreiserhebung.setContent(null);
            tabLangtext.setDisable(true);
            tabBild.setDisable(true);
        }
    }

    /**
     * Entry point for new data, and it may be called repeatedly. The cache and root are updated
     * before rows are built, old Gruppe columns are removed before new ones are inserted, and the
     * table filter is recreated after the columns so it covers them. Rows are built later on the
     * FX thread by updateDetailData.
     */
    public void updateData(final Project proj, final List<LeistungPosition> leistungen, final Properties props) {
        final Information information = ProjectUtil.getInformation(proj);
        projectCache = new ProjectCache(proj);
        this.leistungen = leistungen;
        this.props = props == null ? new Properties() : props;
        getLeistungRoot()._updateProject(projectCache);
        detailData.clear();
        if (sortedList != null) {
            // sortedList is null only before initialize; afterwards the comparator follows the
            // project's numeric or textual kodex sorting.
            sortedList.comparatorProperty().set(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(information), null));
        }

        // delete any previously loaded columns of Gruppen
        colGroups.clear();
        colGroupsId.clear();
        // Removing at the same index repeatedly works because each removal shifts the later
        // columns left: start 6 and count 2 remove the column at 6 and then the one that moved
        // into 6.
        if (indexGruppenStart >= 0) {
            for (int i = 0; i < indexGruppenCount; i++) {
                tblLeistungsverzeichnis.getColumns().remove(indexGruppenStart);
            }
        }

        // select the correct columns
        if (colDescriptionShortDe != null && colDescriptionShortIt != null) {
            // Hides the short-text and unit columns of the language the project does not use,
            // judged from the project's language setting.
            final Locale localeCurrent = LanguageResourceBundle.getLocalee(information.getLang());
            if (localeCurrent == Locale.ITALY) {
                colDescriptionShortDe.setVisible(false);
                colMasseinheitDe.setVisible(false);
            } else {
                colDescriptionShortIt.setVisible(false);
                colMasseinheitIt.setVisible(false);
            }
        }

        // add a column per Gruppe after colArbeitskategorie
        final List<Gruppe> gruppen = information.getGruppe();
        if (tblLeistungsverzeichnis != null) {
            ObservableList<TableColumn<Leistung3Neupreis, ?>> columns = tblLeistungsverzeichnis.getColumns();
            // get index of colArbeitskategorie, insert in the next column
            int indexNext = columns.indexOf(colArbeitskategorie);
            indexNext++;
            indexGruppenStart = indexNext;
            indexGruppenCount = gruppen.size();
            for (Gruppe g : gruppen) {
                final String name = g.getName();
                final TableColumn<Leistung3Neupreis, String> colGroup = new TableColumn<>(name);
                colGroup.setId("col" + name);
                colGroup.setPrefWidth(50.0);
                columns.add(indexNext++, colGroup);
                colGroups.add(colGroup);

                colGroup.setSortable(false);
                colGroup.setCellValueFactory(cellData -> cellData.getValue().gruppeProperty(g.getId()));
                colGroupsId.put(colGroup, g.getId());
            }
            updateTableFilter();
            updateToolTip();
        }

        // Checks the parameter rather than the field, so a null props skips restoring and tracking
        // column layout under the TBL_NEUPREISE_ prefix.
        if (props != null) {
            TableUtil.restoreTableWidthVisibilityPosition(tblLeistungsverzeichnis, props, "TBL_NEUPREISE_");
            TableUtil.listenTableWidthVisibilityPosition(tblLeistungsverzeichnis, props, "TBL_NEUPREISE_");
        }

        // The root's children are emptied so updateDetailData rebuilds the tree without rows from
        // earlier data.
        getLeistungRoot().getSubLeistungen().clear();
        if (tblLeistungsverzeichnis != null) {
            // The placeholder says there are no entries for an empty list and that data is loading
            // otherwise, since the rows arrive later in runLater.
            if (leistungen.isEmpty()) {
                tblLeistungsverzeichnis.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_KEINE_EINTRAEGE)));
            } else {
                tblLeistungsverzeichnis.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_DATEN_WERDEN_GELADEN)));
            }
        }

        // Refreshes the warning text and, when the lock is already bypassed, the details of the
        // selected row.
        updateLabelWarningMessage();

        if (tblLeistungsverzeichnis != null) {
            //TABLE Leistungsverzeichnis
            tblLeistungsverzeichnisContextMenu.getItems().clear();
            tblLeistungsverzeichnis.setRowFactory(tblLeistungsverzeichnisRowFactory);

            MenuItem cutMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_AUSSCHNEIDEN));
            cutMenuItem.setMnemonicParsing(false);
            cutMenuItem.setAccelerator(cutKeyCodeCombination);
            tblLeistungsverzeichnisContextMenu.getItems().add(cutMenuItem);
            cutMenuItem.setOnAction(e -> {
                handleButtonDelete(true);
            });
            MenuItem copyMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_KOPIEREN));
            copyMenuItem.setMnemonicParsing(false);
            copyMenuItem.setAccelerator(copyKeyCodeCombination);
            tblLeistungsverzeichnisContextMenu.getItems().add(copyMenuItem);
            copyMenuItem.setOnAction(e -> {
                handleButtonCopy(false);
            });
            MenuItem copyWithMassenMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_KOPIEREN_MIT_MASSEN));
            copyWithMassenMenuItem.setMnemonicParsing(false);
            tblLeistungsverzeichnisContextMenu.getItems().add(copyWithMassenMenuItem);
            copyWithMassenMenuItem.setOnAction(e -> {
                handleButtonCopy(true);
            });
            MenuItem pasteMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINFUEGEN));
            pasteMenuItem.setMnemonicParsing(false);
            pasteMenuItem.setAccelerator(pasteKeyCodeCombination);
            tblLeistungsverzeichnisContextMenu.getItems().add(pasteMenuItem);
            pasteMenuItem.setOnAction(e -> {
                handleButtonPaste();
            });
            MenuItem removeMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHEN));
            removeMenuItem.setMnemonicParsing(false);
            tblLeistungsverzeichnisContextMenu.getItems().add(removeMenuItem);
            removeMenuItem.setOnAction(e -> {
                handleButtonDelete(false);
            });
            MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_SUCHEN));
            searchMenuItem.setMnemonicParsing(false);
            searchMenuItem.setAccelerator(searchKeyCodeCombination);
            tblLeistungsverzeichnisContextMenu.getItems().add(searchMenuItem);
            searchMenuItem.setOnAction(e -> {
                handleButtonSearch();
            });

            tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());
            MenuItem duplicateMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_DUPLIZIEREN));
            duplicateMenuItem.setMnemonicParsing(false);
            tblLeistungsverzeichnisContextMenu.getItems().add(duplicateMenuItem);
            duplicateMenuItem.setOnAction(e -> {
                handleButtonDuplicate();
            });

            tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());
            MenuItem subpositionMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_SUBPOSITION_EINFUEGEN));
            subpositionMenuItem.setMnemonicParsing(false);
            tblLeistungsverzeichnisContextMenu.getItems().add(subpositionMenuItem);
            subpositionMenuItem.setOnAction(e -> {
                handleButtonSub();
            });
            tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());
            // Typ Zuweisen (für <Alle ausgewählten Positionen>)
            Menu typMenu = new Menu(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_TYP_ZUWEISEN));
            typMenu.setMnemonicParsing(false);
            tblLeistungsverzeichnisContextMenu.getItems().add(typMenu);
            // One menu item per LeistungTyp constant, labelled through LeistungTypConverter and
            // applied to all selected rows.
            for (LeistungTyp lt : LeistungTyp.values()) {
                MenuItem menuItem = new MenuItem(LeistungTypConverter.getString(lt));
                menuItem.setMnemonicParsing(false);
                typMenu.getItems().add(menuItem);
                menuItem.setOnAction(event -> {
                    updateTyp(lt);
                    if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
                        updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
                    }
                });
            }
            // Arbeitskategorie Zuweisen (für <Alle ausgewählten Positionen>)
            Menu arbeitskategorieMenu = new Menu(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_ARBEITSKATEGORIE_ZUWEISEN));
            arbeitskategorieMenu.setMnemonicParsing(false);
            tblLeistungsverzeichnisContextMenu.getItems().add(arbeitskategorieMenu);
            MenuItem menuItemSOAEmpty = new MenuItem("<" + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LEER) + ">");
            menuItemSOAEmpty.setMnemonicParsing(false);
            arbeitskategorieMenu.getItems().add(menuItemSOAEmpty);
            setSOAHandler(menuItemSOAEmpty, "");
            MenuItem menuItemSOABenutzerdefiniert = new MenuItem("<" + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_BENUTZERDEFINIERT) + ">");
            menuItemSOABenutzerdefiniert.setMnemonicParsing(false);
            arbeitskategorieMenu.getItems().add(menuItemSOABenutzerdefiniert);
            menuItemSOABenutzerdefiniert.setOnAction(event -> {
                // Prefills the input with the selected item's category, or empty when it has none;
                // the entered text is then set on all selected rows through the bulk setter.
                String defValue = tblLeistungsverzeichnis.getSelectionModel().getSelectedItem().getArbeitskategorie();
                if (defValue == null) {
                    defValue = "";
                }
                TextInputDialog dialog = new TextInputDialog(defValue);

                if (owner != null)
                    dialog.initOwner(owner);

                Optional<String> result = dialog.showAndWait();
                if (result.isPresent()) {
                    updateArbeitskategorie(result.get());
                    if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
                        updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
                    }
                }
            });

            Menu arbeitskategorieOGMenu = new Menu("OG");
            arbeitskategorieOGMenu.setMnemonicParsing(false);
            arbeitskategorieMenu.getItems().add(arbeitskategorieOGMenu);
            // The OG and OS submenus list the fixed categories from Constants, each bound through
            // setSOAHandler.
            for (String ak : Constants.SOAS_OG) {
                MenuItem menuItem = new MenuItem(ak);
                menuItem.setMnemonicParsing(false);
                arbeitskategorieOGMenu.getItems().add(menuItem);
                setSOAHandler(menuItem, ak);
            }
            Menu arbeitskategorieOSMenu = new Menu("OS");
            arbeitskategorieOSMenu.setMnemonicParsing(false);
            arbeitskategorieMenu.getItems().add(arbeitskategorieOSMenu);
            for (String ak : Constants.SOAS_OS) {
                MenuItem menuItem = new MenuItem(ak);
                menuItem.setMnemonicParsing(false);
                arbeitskategorieOSMenu.getItems().add(menuItem);
                setSOAHandler(menuItem, ak);
            }
            // Create a menu item for each Gruppe
            for (final Gruppe g : gruppen) {
                // Gruppe Zuweisen (für <Alle ausgewählten Positionen>)
                Menu gruppeMenu = new Menu(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_GRUPPE_ZUWEISEN) + " " + g.getName());
                gruppeMenu.setMnemonicParsing(false);
                tblLeistungsverzeichnisContextMenu.getItems().add(gruppeMenu);
                setContextMenuGruppe(gruppeMenu, g);
            }

            // preisanalyse and marktpreis erhebung
            addPreisanalyseContextMenu(tblLeistungsverzeichnisContextMenu, tblLeistungsverzeichnis);
            addMarktpreisErhebungContextMenu(tblLeistungsverzeichnisContextMenu, tblLeistungsverzeichnis);

            tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());
            MenuItem einheitspreisDeltaMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINHEITSPREIS_DELTA_SETZEN));
            einheitspreisDeltaMenuItem.setMnemonicParsing(false);
            tblLeistungsverzeichnisContextMenu.getItems().add(einheitspreisDeltaMenuItem);
            // After setting a delta the delta column is shown, since updateDetailData hides it
            // when no row had one.
            einheitspreisDeltaMenuItem.setOnAction(event -> {
                handleSetEinheitspreisDelta();
                if (!colEinheitspreisDelta.isVisible()) {
                    colEinheitspreisDelta.setVisible(true);
                }
            });
        }

        updateDetailData();
    }

    @Override
    protected ProjectCache getProjectCache() {
        return projectCache;
    }

    /**
     * Replaces the filter with one that builds a ColumnFilter2Leistung3Neupreis per column and
     * uses leading search; it runs after the Gruppe columns exist so they are included.
     */
    void updateTableFilter() {
        tableFilter = new TableFilter2Leistung3Neupreis(tblLeistungsverzeichnis, false /*isLazy*/);
        tableFilter.setSearchStrategy(SearchStrategy.getLeadingSearchStrategy());
    }

    /**
     * Clears the rows now and rebuilds them in a later FX pulse, showing the progress bar
     * meanwhile. After building the tree it recomputes amounts from the root and shows the delta
     * column only when at least one row has a delta.
     */
    void updateDetailData() {
        detailData.clear();
        if (progressBar != null) {
            progressBar.setVisible(true);
        }
        Platform.runLater(() -> {
            addLeistungen(leistungen, getLeistungRoot());
            getLeistungRoot().updateBetrag();

            // set visibility of colEinheitspreisDelta
            boolean isEPDelta = false;
            for (Leistung3 l3 : detailData) {
                // The break takes effect on the iteration after the first delta is found; the
                // outcome is the same as stopping at once.
                if (isEPDelta) {
                    break;
                }
                if (l3.getEinheitspreisDelta() != null) {
                    isEPDelta = true;
                }
            }
            if (colEinheitspreisDelta != null) {
                colEinheitspreisDelta.setVisible(isEPDelta);
            }
            if (progressBar != null) {
                progressBar.setVisible(false);
            }
        });
    }

    /**
     * Once the clicks are used up, the selected row's details are redrawn so its editors open
     * writable; the label then shows the remaining count through WorkingModeUtil.
     */
    void updateLabelWarningMessage() {
        if (labelWarningClicksLeft <= 0 && tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
            updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
        }
        labelWarning.setText(WorkingModeUtil.getClicksMessage(WorkingModeUtil.getVarianteNeupreisMessage(), labelWarningClicksLeft));
    }

    /**
     * Each click counts down by one. The counter is not stopped at zero and may go negative, which
     * still counts as unlocked everywhere it is checked.
     */
    @FXML
    protected void handleLabelWarningClicked() {
        try {
            LOGGER.info("handleLabelWarningClicked");
            labelWarningClicksLeft--;
            updateLabelWarningMessage();
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Builds rows depth first, each parent before its children, adding every row to detailData and
     * to its parent's children. A null list ends the recursion, and a null parent only skips the
     * child link.
     */
    void addLeistungen(List<LeistungPosition> rps, Leistung3Neupreis parent) {
        if (rps == null) {
            return;
        }
        for (LeistungPosition rp : rps) {
            Leistung3Neupreis rp3 = new Leistung3Neupreis(parent, rp, projectCache);
            detailData.add(rp3);
            if (parent != null) {
                parent.getSubLeistungen().add(rp3);
            }
            addLeistungen(rp.getLeistung(), rp3);
        }
    }

    /**
     * Created on first use with the projectCache of that moment; updateData passes each new cache
     * to it through _updateProject.
     */
    public Leistung3Neupreis getLeistungRoot() {
        if (leistungRoot == null) {
            leistungRoot = new Leistung3Neupreis(null, null, projectCache);
        }
        return leistungRoot;
    }

    /**
     * Table filter whose column filters are all ColumnFilter2Leistung3Neupreis, one for every
     * nested column of the table.
     */
    public class TableFilter2Leistung3Neupreis extends TableFilter2<Leistung3Neupreis> {
        TableFilter2Leistung3Neupreis(TableView<Leistung3Neupreis> tableView, boolean isLazy) {
            super(tableView, isLazy);
        }

        @Override
        public void applyForAllColumns() {
            this.columnFilters.setAll(tableView.getColumns().stream().flatMap(this::extractNestedColumns).map(c -> new ColumnFilter2Leistung3Neupreis<>(this, c)).collect(Collectors.toList()));
        }

    }

    /**
     * Column filter that lets a category row pass a type, category or Gruppe filter when any
     * descendant leaf passes. Example: a category with leaves typed P and S stays visible under a
     * filter for P, next to its P leaf.
     */
    public class ColumnFilter2Leistung3Neupreis<R> extends ColumnFilter2<Leistung3Neupreis, R> {

        public ColumnFilter2Leistung3Neupreis(TableFilter2<Leistung3Neupreis> tableFilter, TableColumn<Leistung3Neupreis, R> tableColumn) {
            super(tableFilter, tableColumn);
        }

        @Override
        public boolean evaluate(Leistung3Neupreis item) {
            // the columns Typ, Arbeitskategorie and Gruppen are only set for leafs.
            // Therefore search should also include the leaves
            if (colTyp != getTableColumn() && colArbeitskategorie != getTableColumn() && !colGroups.contains(getTableColumn())) {
                return super.evaluate(item);
            } else {
                // The check recurses through nested categories; sub-rows that are not
                // Leistung3Neupreis are ignored.
                if (item.isLeaf()) {
                    return super.evaluate(item);
                } else {
                    for (Leistung3 l3Sub : item.getSubLeistungen()) {
                        if (l3Sub instanceof Leistung3Neupreis l3NeupreisSub) {
                            boolean bSub = evaluate(l3NeupreisSub);
                            if (bSub) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        }
    }
}
