package eu.beltelix.myava.variante;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.beltelix.myava.BilderLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.LeistungSearchStage;
import eu.beltelix.myava.Logging;
import eu.beltelix.myava.PreisanalyseLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungDetailsLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungTextLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungZusatzinfoLayoutController;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Leistung3AngebotVariante;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Masse3Variante;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.beans.PositionAbstract3;
import eu.beltelix.myava.beans.Teilabschnitt;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.BlockedAutoShowComboBoxTableCell;
import eu.beltelix.myava.javafx.BlockedEditCell;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.EditCell;
import eu.beltelix.myava.javafx.RangeDatePicker;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.TextFieldUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalTextField;
import eu.beltelix.myava.javafx.util.converter.MyExpressionConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.javafx.util.table.ColumnFilter2;
import eu.beltelix.myava.javafx.util.table.FilterPanel2;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;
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
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PopOverUtil;
import eu.beltelix.myava.util.Position3CellUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.SearchStrategy;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.VarianteUtil;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import org.controlsfx.control.MasterDetailPane;
import org.controlsfx.control.PopOver;

public class VarianteMasseLayoutController implements Initializable, Cleanable {

    /**
     * Classpath locations a caller uses to load this view; getResourceBundle loads RESOURCE_BUNDLE
     * as the last of the four bundles it merges.
     */
    public static final String RESOURCE_LOCATION = "eu/beltelix/myava/variante/VarianteMasseLayout.fxml";
    public static final String RESOURCE_BUNDLE = "eu/beltelix/myava/variante/VarianteMasseLayout";

    /**
     * Keys looked up through resourceBundleHelper in the bundle passed to initialize.
     * RESOURCE_KEY_LBL_LOESCHE_POSITIONEN and RESOURCE_KEY_LBL_AUSWAHL_PREISPOSITIONEN are read
     * with a count argument, so their texts must accept one.
     */
    static final String RESOURCE_KEY_TBL_KEINE_EINTRAEGE = "tbl.keineEintraege";
    static final String RESOURCE_KEY_TBL_DATEN_WERDEN_GELADEN = "tbl.datenWerdenGeladen";
    static final String RESOURCE_KEY_TBL_PLACEHOLER_MASSENEINGABE_NUR_BLATTPOSITIONEN = "tbl.placeholder.masseingabeNurBlattpositionen";
    static final String RESOURCE_KEY_LBL_AUSSCHNEIDEN = "lbl.ausschneiden";
    static final String RESOURCE_KEY_LBL_KOPIEREN = "lbl.kopieren";
    static final String RESOURCE_KEY_LBL_EINFUEGEN = "lbl.einfuegen";
    static final String RESOURCE_KEY_LBL_LOESCHEN = "lbl.loeschen";
    static final String RESOURCE_KEY_LBL_TEILABSCHNITT_ZUWEISEN = "lbl.teilabschnittZuweisen";
    static final String RESOURCE_KEY_LBL_LEER = "lbl.leer";
    static final String RESOURCE_KEY_LBL_LOESCHE_POSITIONEN = "lbl.loeschePositionen";
    static final String RESOURCE_KEY_LBL_FORTFAHREN = "lbl.fortfahren";
    static final String RESOURCE_KEY_LBL_GESAMT = "lbl.gesamt";
    static final String RESOURCE_KEY_LBL_AUSWAHL_PREISPOSITIONEN = "lbl.auswahlPreispositionen";
    static final String RESOURCE_KEY_LBL_AUSWAHL_MASSE = "lbl.auswahlMasse";
    static final String RESOURCE_KEY_LBL_AUSWAHL_BETRAG = "lbl.auswahlBetrag";
    static final String RESOURCE_KEY_LBL_DIFFERENZ = "lbl.differenz";
    static final String RESOURCE_KEY_LBL_BETRAG_DIFFERENZ = "lbl.betragDifferenz";
    static final String RESOURCE_KEY_LBL_SUCHEN = "lbl.suchen";
    static final String RESOURCE_KEY_LBL_MASSE_ABRECHNUNG_ANPASSEN = "lbl.masseAbrechnungAnpassen";
    static final String RESOURCE_KEY_LBL_MASSEN_LOESCHEN = "lbl.massenLoeschen";
    static final String RESOURCE_KEY_LBL_MASSEN_SPLIT_NEW_GROUPS = "lbl.massenSplitNewGroups";
    static final String RESOURCE_KEY_LBL_MASSEN_SPLIT_DESCRIPTION = "lbl.massenSplitDescription";
    static final String RESOURCE_KEY_LBL_MOVE_TO_NEW_GROUPS = "lbl.moveToNewGroups";
    static final String RESOURCE_KEY_LBL_MOVE_TO_NEW_GROUPS_WARNING = "lbl.moveToNewGroupsWarning";
    static final String RESOURCE_KEY_LBL_NUR_EINE_ZEILE_AUSWAEHLEN = "lbl.nurEineZeileAuswaehlen";
    static final String RESOURCE_KEY_LBL_BESCHREIBUNG_DE = "lbl.beschreibungDe";
    static final String RESOURCE_KEY_LBL_BESCHREIBUNG_IT = "lbl.beschreibungIt";
    static final String RESOURCE_KEY_DLG_MASSE_ABRECHNUNG_ANPASSEN_TITLE = "dlg.masseAbrechnungAnpassen.title";
    static final String RESOURCE_KEY_DLG_MASSE_ABRECHNUNG_ANPASSEN_HEADER_TEXT = "dlg.masseAbrechnungAnpassen.headerText";
    static final String RESOURCE_KEY_DLG_MASSE_ABRECHNUNG_ANPASSEN_CONTENT_INFO = "dlg.masseAbrechnungAnpassen.contentInfo";
    static final String RESOURCE_KEY_TBL_COLUMN_BAUFORTSCHRITT = "tbl.column.baufortschritt";
    static final String RESOURCE_KEY_TBL_COLUMN_BAUFORTSCHRITT_OFFEN = "tbl.column.baufortschrittOffen";

    /**
     * Controllers of the included detail layouts, injected by FXMLLoader. updateDetails pushes
     * every selection into all three, and clean sets them to null, so updateDetails must not run
     * after clean.
     */
    @FXML
    private LeistungDetailsLayoutController leistungDetailsController;
    @FXML
    private LeistungTextLayoutController leistungTextController;
    @FXML
    private LeistungZusatzinfoLayoutController leistungZusatzinfoController;

    /**
     * The Bild tab content is loaded lazily by updateBildTab on the first non-null selection;
     * until then bilderController and resourceBundleBilder stay null.
     */
    @FXML
    Tab tabBild;
    BilderLayoutController bilderController;
    ResourceBundle resourceBundleBilder;

    /**
     * Its content is replaced by a freshly loaded Preisanalyse layout on every leaf selection and
     * set to null for any other selection.
     */
    @FXML
    Tab tabPreisanalyse;

    @FXML
    MasterDetailPane masterDetailPane;
    /**
     * Shows sortedList, which wraps detailData, so row indices of this table are indices into the
     * sorted view and not into detailData.
     */
    @FXML
    TableView<Leistung3AngebotVariante> tblLeistungsverzeichnis;
    @FXML
    Button bFilterKodex;
    /**
     * Created in initialize; updateFilterPopOver rebuilds its content each time the Kodex filter
     * button opens it.
     */
    PopOver filterPopOver;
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
     * Flat list of every position row, each parent before its children, as addLeistungen adds
     * them. initialize replaces this instance with a list that has an extractor, so no code should
     * keep a reference to the first list.
     */
    ObservableList<Leistung3AngebotVariante> detailData = FXCollections.observableArrayList();
    /**
     * Its comparator is set in updateData; until then rows keep the insertion order of detailData.
     */
    SortedList<Leistung3AngebotVariante> sortedList;
    /**
     * Invisible root row whose children are the top-level positions. Its betragAngebotVariante and
     * betragDifferenzVariante properties drive labelSum through the listeners added in initialize.
     */
    final Leistung3AngebotVariante leistungRoot = new Leistung3AngebotVariante(null, null, null, null, null, true);
    /**
     * Null until updateData runs. The toggle listener, the popover tree, search, export and
     * containedInFilteredList all read it, so each of them needs updateData first.
     */
    TableFilter2<Leistung3AngebotVariante> tableFilter;
    Window owner;
    /**
     * Refilled by updateData with the single range that BaufortschrittUtil.getPossibleRange
     * returns for the Abrechnung.
     */
    final ObservableList<RangeDatePicker.DateRange> rangeEnable = FXCollections.observableArrayList();
    @FXML
    TableColumn<Leistung3AngebotVariante, String> colLevel;
    @FXML
    TableColumn<Leistung3AngebotVariante, String> colId;
    @FXML
    TableColumn<Leistung3AngebotVariante, LeistungTyp> colTyp;
    @FXML
    TableColumn<Leistung3AngebotVariante, String> colNeupreis;
    @FXML
    TableColumn<Leistung3AngebotVariante, String> colArbeitskategorie;
    /**
     * Group columns created by updateData, one per Gruppe in the project information, mapped to
     * their group id. handleExportTable walks colGroups in order and reads the id from
     * colGroupsId, so headers and cells line up.
     */
    final List<TableColumn<Leistung3AngebotVariante, String>> colGroups = new ArrayList<>();
    final Map<TableColumn<Leistung3AngebotVariante, String>, String> colGroupsId = new HashMap<>();
    /**
     * Filled only by updateDataOverview. The Integer is the zero-based variant index passed to
     * masseVarianteProperty, so the column titled "1. Variante" maps to 0.
     */
    final List<TableColumn<Leistung3AngebotVariante, BigDecimal>> colVarianten = new ArrayList<>();
    final Map<TableColumn<Leistung3AngebotVariante, BigDecimal>, Integer> colVariantenId = new HashMap<>();
    /**
     * Filled only by updateDataOverview. The Integer is the one-based Baufortschritt number, or
     * null for the extra open column, and is passed to masseBaufortschrittProperty.
     */
    final List<TableColumn<Leistung3AngebotVariante, BigDecimal>> colBaufortschritte = new ArrayList<>();
    final Map<TableColumn<Leistung3AngebotVariante, BigDecimal>, Integer> colBaufortschritteId = new HashMap<>();
    @FXML
    TableColumn<Leistung3AngebotVariante, String> colDescriptionShortDe;
    @FXML
    TableColumn<Leistung3AngebotVariante, String> colDescriptionShortIt;
    @FXML
    TableColumn<Leistung3AngebotVariante, String> colMasseinheitDe;
    @FXML
    TableColumn<Leistung3AngebotVariante, String> colMasseinheitIt;
    @FXML
    TableColumn<Leistung3AngebotVariante, BigDecimal> colEinheitspreis;
    @FXML
    TableColumn<Leistung3AngebotVariante, BigDecimal> colMasseAusschreibung;
    @FXML
    TableColumn<Leistung3AngebotVariante, BigDecimal> colMasseVariante;
    @FXML
    TableColumn<Leistung3AngebotVariante, BigDecimal> colMasseAbrechnung;
    @FXML
    TableColumn<Leistung3AngebotVariante, BigDecimal> colBetragAngebot;
    @FXML
    TableColumn<Leistung3AngebotVariante, BigDecimal> colBetragVariante;
    @FXML
    TableColumn<Leistung3AngebotVariante, BigDecimal> colBetragDelta;
    @FXML
    TableColumn<Leistung3AngebotVariante, BigDecimal> colDifferenzVariante;
    /**
     * Boolean leaf flag per row. The Endposition toggle filters on it by selecting only
     * Boolean.TRUE.
     */
    @FXML
    TableColumn<Leistung3, Boolean> colLeaf;
    ProjectCache projectCache;
    Properties props;
    Angebot angebot;
    /**
     * Set by each updateData call. When true, cell colouring is off, colBetragVariante is hidden,
     * colBetragAngebot and colBetragDelta are removed, the Masse table is locked and the sum
     * fields show only the difference.
     */
    boolean differenzDisabled;
    /**
     * Read when a row's context menu is built, so rows created before it changes keep the menu
     * they were built with.
     */
    boolean contextMenuEditingDisabled;
    /**
     * Prepared by BaufortschrittUtil.initRootLeistungPosition in initialize; clean empties its
     * Masse and Leistung lists.
     */
    final LeistungPosition lpRoot = new LeistungPosition();

    @FXML
    ProgressBar progressBar;
    @FXML
    TextField labelSum;
    @FXML
    TextField labelSumSelected;
    @FXML
    TextField labelSumMasseSelectedBetrag;
    @FXML
    TextField labelSumMasseSelected;
    @FXML
    TableView<Masse3Variante> tblMasse;
    @FXML
    ToolBar toolBarMasse;
    /**
     * Rebuilt by updateDetailsMasseneingabe in the same order as bf.getMasseVariante() of the
     * selected row. Paste, add, move and editableBlocked all rely on index i meaning the same
     * entry in both lists.
     */
    ObservableList<Masse3Variante> detailDataMassen;
    @FXML
    TableColumn<Masse3Variante, Integer> colVariante;
    @FXML
    TableColumn<Masse3Variante, Teilabschnitt> colTeilabschnitt;
    @FXML
    TableColumn<Masse3Variante, String> colBeschreibungDe;
    @FXML
    TableColumn<Masse3Variante, String> colBeschreibungIt;
    @FXML
    TableColumn<Masse3Variante, String> colA;
    @FXML
    TableColumn<Masse3Variante, String> colB;
    @FXML
    TableColumn<Masse3Variante, String> colC;
    @FXML
    TableColumn<Masse3Variante, String> colD;
    @FXML
    TableColumn<Masse3Variante, String> colE;
    @FXML
    TableColumn<Masse3Variante, String> colF;
    @FXML
    TableColumn<Masse3Variante, String> colFormel;
    @FXML
    TableColumn<Masse3Variante, BigDecimal> colErgebnis;
    @FXML
    TableColumn<Masse3Variante, BigDecimal> colMasseBetrag;
    @FXML
    TabPane tabPaneMasseneingabe;
    @FXML
    Tab tabMasseneingabe;

    private static final Logger LOGGER = Logger.getLogger(VarianteMasseLayoutController.class.getName());

    private ResourceBundleHelper resourceBundleHelper;

    /**
     * Shown as accelerators on the context menu items of both tables.
     */
    final KeyCodeCombination copyKeyCodeCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
    final KeyCodeCombination pasteKeyCodeCombination = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
    final KeyCodeCombination cutKeyCodeCombination = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
    final KeyCodeCombination searchKeyCodeCombination = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

    static {
        // Also sends this class's log records to the shared file handler when Logging provides
        // one. A SecurityException from addHandler is swallowed, so loading the class never fails
        // over logging.
        try {
            if (Logging.LOGGER_FILE_HANDLER != null) {
                LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
            }
        } catch (SecurityException ex) {
        }
    }

    /**
     * Owner window for every dialog and alert opened here. Most call sites skip initOwner when
     * this is null, so such dialogs open without an owner.
     */
    public void setOwner(Window owner) {
        this.owner = owner;
    }

    //combines the bundles of the text, zusatzinfo and details layouts with the own one
    public static ResourceBundle getResourceBundle() {
        // Each bundle is looked up for the default locale as ResourceBundle.getBundle does; a
        // missing one throws MissingResourceException before the combined bundle is built.
        ResourceBundle resourceBundleText = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungTextLayout");
        ResourceBundle resourceBundleZusatzinfo = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungZusatzinfoLayout");
        ResourceBundle resourceBundleDetails = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout");
        ResourceBundle resourceBundle = ResourceBundle.getBundle(VarianteMasseLayoutController.RESOURCE_BUNDLE);
        return new CombinedResourceBundle(Arrays.asList(resourceBundleText, resourceBundleZusatzinfo, resourceBundleDetails, resourceBundle));
    }

    /**
     * Rebuilds the popover content every time the Kodex button opens it, so the tree always
     * reflects the current rows. The tree has a root node and one node per row that has children,
     * nested by level. Nothing happens before initialize has created filterPopOver.
     */
    private void updateFilterPopOver() {
        if (filterPopOver != null) {
            if (leistungRoot.getSubLeistungen() != null) {
                TreeView<String> treeView = new TreeView<>();
                // The root label depends on the UI locale; the selection listener compares against
                // the same string to recognise the root.
                final String TREE_VIEW_ROOT = LanguageResourceBundle.getLocalee() == Locale.ITALY ? "Tutti Codici" : "Alle Kodexe";
                TreeItem<String> treeRoot = new TreeItem<>(TREE_VIEW_ROOT);
                treeView.setRoot(treeRoot);
                treeRoot.setExpanded(true);

                // Starts at level 1 over the sorted rows, so top-level groups appear in table
                // order.
                updateFilterTreeView(treeRoot, null, sortedList, 1);

                treeView.getSelectionModel().selectedItemProperty().addListener(
                        (ChangeListener<TreeItem<String>>) (observable, oldValue, newValue) -> {
                            LOGGER.info("TreeView new selected "+newValue);
                            if (newValue != null) {
                                String sv = newValue.getValue();
                                if (sv != null) {
                                    // Picking the root selects every composed id in colId's
                                    // filter, which removes only the Kodex restriction; the level
                                    // and leaf filters set by the toggles stay as they are.
                                    if (TREE_VIEW_ROOT.equals(sv)) {
                                        LOGGER.info("Show all (no filter)");
                                        tableFilter.selectAllValues(colId);
                                        tableFilter.executeFilter();
                                    } else {
                                        // Node text is the composed id, a space and the
                                        // description, so the text before the first space is the
                                        // id. Every node built by updateFilterTreeView contains
                                        // that space, even when its description is empty.
                                        if (sv.contains(" ")) {
                                            String sel = sv.substring(0, sv.indexOf(" "));
                                            LOGGER.info("Select Codex "+sel);
                                            tableFilter.unSelectAllValues(colId);
                                            // For a pick of "02 Roof", the ids "02", "02.01" and
                                            // "02.01.a" are selected, while "020" and "03.02" are
                                            // not, because a match needs the exact id or the id
                                            // followed by a dot.
                                            for (Leistung3AngebotVariante l3 : tableFilter.getBackingList()) {
                                                String sIdComposed = l3.getIdComposed();
                                                if (sIdComposed.equals(sel) || sIdComposed.startsWith(sel + ".")) {
                                                    tableFilter.selectValue(colId, sIdComposed);
                                                }
                                            }
                                            tableFilter.executeFilter();
                                        }
                                    }
                                    // Hides the popover after any real pick and reflows the column
                                    // widths, since the visible rows and with them the needed
                                    // widths have changed.
                                    filterPopOver.hide();
                                    reloadTableLeistungsverzeichnisWidthChange();
                                }
                            }
                        });

                //Create a little panel with the functionality to "Reset all Filters"
                BorderPane bp = new BorderPane();
                bp.setCenter(treeView);

                // The reset button sits below the tree; its text comes from FilterPanel2's own
                // strings, not from this view's bundle.
                Button bResetAll = new Button(FilterPanel2.getString("filterpanel.resetall.button"));
                VBox vbox = new VBox();
                vbox.setPadding(new Insets(10, 10, 10, 10));
                vbox.setAlignment(Pos.CENTER);
                vbox.getChildren().add(bResetAll);
                bp.setBottom(vbox);
                bResetAll.setOnAction(actionEvent -> {
                    // Selecting the "all" toggle after resetting keeps the toggle state in step
                    // with the now unfiltered table; the toggle listener then selects all level
                    // and leaf values again.
                    tableFilter.resetAllFilters();
                    toggleButtonFilterAll.setSelected(true);
                    filterPopOver.hide();
                });

                filterPopOver.setContentNode(bp);
            }
        }
    }

    /**
     * Adds one tree node for each row of lps that sits at exactly the given level and has
     * children, then recurses into those children one level deeper. Leaf rows never become nodes.
     */
    private void updateFilterTreeView(TreeItem<String> treeParent, String parentId, List<Leistung3AngebotVariante> lps, int level) {
        for (Leistung3AngebotVariante lp : lps) {
            if (lp.getLevel() == level && !lp.getSubLeistungenAngebotVariante().isEmpty()) {
                // Builds the dotted id from the parent's path: with parent "02" and id "01" the
                // node id is "02.01"; at level 1 the id stands alone.
                String cId = (parentId == null?lp.getId():parentId+"."+lp.getId());
                String sDesc;
                if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
                    sDesc = lp.getDescriptionShortIt();
                } else {
                    sDesc = lp.getDescriptionShortDe();
                }
                // A null description becomes "", so the node text is still the id followed by a
                // space, which the selection listener splits on.
                if (sDesc == null) {
                    sDesc = "";
                }
                TreeItem<String> treeItem = new TreeItem<>(cId + " " + sDesc);
                treeParent.getChildren().add(treeItem);
                updateFilterTreeView(treeItem, cId, lp.getSubLeistungenAngebotVariante(), level + 1);
            }
        }
    }

    //Cleanable
    @Override
    public void clean() {
        // Releases the sub-controllers, the cache and all row and column collections so the
        // controller no longer holds project data. The nulled sub-controllers and projectCache
        // make clean the last call on this controller; any later updateDetails or
        // updateData-dependent handler would reach null references.
        LOGGER.info("Clean called");
        leistungDetailsController = null;
        leistungTextController = null;
        leistungZusatzinfoController = null;

        bilderController = null;
        resourceBundleBilder = null;

        // Clearing detailData also empties sortedList and the table before the reference to
        // sortedList is dropped.
        detailData.clear();
        sortedList = null;
        leistungRoot.getSubLeistungen().clear();
        leistungRoot.getSubLeistungenAngebotVariante().clear();
        tableFilter = null;
        owner = null;
        rangeEnable.clear();
        colGroups.clear();
        colGroupsId.clear();
        colVarianten.clear();
        colVariantenId.clear();
        colBaufortschritte.clear();
        colBaufortschritteId.clear();
        projectCache = null;
        angebot = null;
        lpRoot.getMasse().clear();
        lpRoot.getLeistung().clear();
        detailDataMassen = null;
        // editableBlocked is cleared so no row index stays blocked for a later reuse of the cells.
        editableBlocked.clear();
    }

    /**
     * Called by FXMLLoader after injection. It sets up every static column, cell factory,
     * selection listener and context menu of both tables. No project data exists yet: projectCache
     * stays null until updateData, so the lambdas here read it only when they run, and the row
     * factories and cell renderers that touch it need updateData to have run first.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LOGGER.info("Init called");
        // Wraps the bundle FXMLLoader received, normally the combined bundle from
        // getResourceBundle, for all label and dialog texts below.
        resourceBundleHelper = new ResourceBundleHelper(resources);

        toggleButtonFilterKategorien.setGraphic(IconUtil.getIconFilterKategorien());

        tabPaneMasseneingabe.getStylesheets().add("styles/disabledLighter.css");
        masterDetailPane.getStylesheets().add("styles/copyable-text.css");

        // Makes the four sum fields copyable while showing them like labels; their text is set
        // only by updateSums, updateSumSelection and updateSumMasseSelection.
        TextFieldUtil.initCopyableLabel(labelSum);
        TextFieldUtil.initCopyableLabel(labelSumSelected);
        TextFieldUtil.initCopyableLabel(labelSumMasseSelectedBetrag);
        TextFieldUtil.initCopyableLabel(labelSumMasseSelected);

        BaufortschrittUtil.initRootLeistungPosition(lpRoot);

        Locale locale = LanguageResourceBundle.getLocalee();
        // With an Italian UI the German description column is taken out and put back one place
        // further right. For columns [De, It] at positions 3 and 4, remove(3) leaves It at 3 and
        // add(4) gives [It, De].
        if (locale == Locale.ITALY) {
            int i = tblMasse.getColumns().indexOf(colBeschreibungDe);
            tblMasse.getColumns().add(i + 1, tblMasse.getColumns().remove(i));
        }

        filterPopOver = new PopOver();
        // Opens the popover only when rows exist and it is not already showing, and rebuilds its
        // content just before each showing.
        bFilterKodex.setOnAction(event -> {
            if (detailData != null && !detailData.isEmpty()) {
                if (!filterPopOver.isShowing()) {
                    updateFilterPopOver();
                    filterPopOver.show(bFilterKodex);
                }
            }
        });

        colLevel.setCellValueFactory(cellData -> cellData.getValue().levelProperty().asString());
        // One reference shared by every level cell, so all copy popovers of that column go through
        // the same holder.
        AtomicReference<PopOver> currentCopyPopOver = new AtomicReference<>();
        colLevel.setCellFactory(new Callback<TableColumn<Leistung3AngebotVariante, String>, TableCell<Leistung3AngebotVariante, String>>() {
            @Override
            public TableCell<Leistung3AngebotVariante, String> call(TableColumn<Leistung3AngebotVariante, String> tableColumn) {
                TableCell<Leistung3AngebotVariante, String> cell = new TableCell<>() {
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

        // Shows the composed dotted id of the row, not the row's own id part.
        colId.setCellValueFactory(cellData -> cellData.getValue().idComposedProperty());
        colId.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Widens the column whenever an id needs more room than it has. With width 80 and
                // a measured text width of 95 (the id plus two spaces), the extension is 95 - 80 +
                // 10 = 25, so the preferred width becomes 105 and the other columns are reflowed.
                if (item != null && column != null) {
                    Text text = new Text(item + "  ");
                    double textWidth = text.getLayoutBounds().getWidth();
                    if (column.getWidth() < textWidth) {
                        double widthExtension = textWidth - column.getWidth() + 10;
                        column.setPrefWidth(column.getWidth() + widthExtension);
                        reloadTableLeistungsverzeichnisWidthChange();
                        LOGGER.fine("ComposedID column increased by " + widthExtension);
                    }
                }

                // The graphic is cleared on every update because cells are reused; otherwise a
                // prefix label from an earlier row could stay visible.
                setGraphic(null);
                if (item != null && !empty) {
                    setText(item);

                    //Split id in two parts: prefix and remaining id making the prefix 'silver' colored
                    int index = item.indexOf('_');
                    // Only an underscore after the first character splits the id: "AB_01.02" shows
                    // "AB_" in a silver label and "01.02" as text, while "_01" or an id without an
                    // underscore is shown unchanged.
                    if (index > 0) {
                        String pfx = item.substring(0, index + 1);
                        String rest = item.substring(index + 1);
                        Label lPfx = new Label(pfx);
                        lPfx.setStyle("-fx-text-fill: silver");
                        setGraphic(lPfx);
                        setText(rest);
                    }
                } else {
                    setText(null);
                }
            }
        });

        colNeupreis.setCellValueFactory(cellData -> cellData.getValue().neupreisInfoAngebotVarianteProperty());

        colTyp.setCellValueFactory(cellData -> cellData.getValue().typProperty());
        colTyp.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(LeistungTyp item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    // A NACH_MASS row shows two blanks, so only PAUSCHAL and SICHERHEIT rows get a
                    // visible marker of the same width.
                    switch (item) {
                        case NACH_MASS:
                            setText("  ");
                            break;
                        case PAUSCHAL:
                            setText("P ");
                            break;
                        case SICHERHEIT:
                            setText("S ");
                            break;
                    }
                } else {
                    setText(null);
                }
            }
        });

        colArbeitskategorie.setCellValueFactory(cellData -> cellData.getValue().arbeitskategorieProperty());

        // Appends the language tag to the header text from the FXML; initialize runs once per
        // controller, so the tag is added only once.
        colDescriptionShortDe.setText(colDescriptionShortDe.getText() + " (de)");
        colDescriptionShortDe.setCellValueFactory(cellData -> cellData.getValue().descriptionShortDeProperty());
        colDescriptionShortDe.setCellFactory(new Callback<TableColumn<Leistung3AngebotVariante, String>, TableCell<Leistung3AngebotVariante, String>>() {
            @Override
            public TableCell<Leistung3AngebotVariante, String> call(TableColumn<Leistung3AngebotVariante, String> tableColumn) {
                TableCell<Leistung3AngebotVariante, String> cell = new TableCell<>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item);
                        Position3CellUtil.updateTooltip(this);
                    }
                };
                // The tooltip is refreshed both when the item changes and when truncation changes,
                // so resizing a column shows or hides it without a new item.
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });
        colDescriptionShortIt.setText(colDescriptionShortIt.getText() + " (it)");
        colDescriptionShortIt.setCellValueFactory(cellData -> cellData.getValue().descriptionShortItProperty());
        colDescriptionShortIt.setCellFactory(new Callback<TableColumn<Leistung3AngebotVariante, String>, TableCell<Leistung3AngebotVariante, String>>() {
            @Override
            public TableCell<Leistung3AngebotVariante, String> call(TableColumn<Leistung3AngebotVariante, String> tableColumn) {
                TableCell<Leistung3AngebotVariante, String> cell = new TableCell<>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item);
                        Position3CellUtil.updateTooltip(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colMasseinheitDe.setText(colMasseinheitDe.getText() + " (de)");
        colMasseinheitDe.setCellValueFactory(cellData -> cellData.getValue().masseinheitDeProperty());
        colMasseinheitIt.setText(colMasseinheitIt.getText() + " (it)");
        colMasseinheitIt.setCellValueFactory(cellData -> cellData.getValue().masseinheitItProperty());

        colEinheitspreis.setCellValueFactory(cellData -> cellData.getValue().einheitspreisAngebotProperty());
        colEinheitspreis.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    // Unit prices always show two decimals and a euro sign, whatever precision the
                    // project uses for Masse.
                    setText(NumberToFormat.format2(item) + " €");
                } else {
                    setText(null);
                }
            }
        });

        // The columns here are display only; the Masse values change only through the tblMasse
        // table and the context menu actions.
        colMasseAusschreibung.setEditable(false);
        colMasseAusschreibung.setCellValueFactory(cellData -> cellData.getValue().masseProperty());
        colMasseAusschreibung.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter()));

        colMasseVariante.setEditable(false);
        colMasseVariante.setCellValueFactory(cellData -> cellData.getValue().masseVarianteProperty());
        colMasseVariante.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(), false) {
            @Override
            public void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    // Reads the project's Masse precision each time a cell renders, so a precision
                    // change shows up on the next redraw. Rendering needs projectCache set by
                    // updateData.
                    ProjectCache.Precision mp = projectCache.getMassenPrecision();
                    switch (mp) {
                        case PRECISION_2 -> setText(NumberToFormat.format2(item));
                        case PRECISION_4 -> setText(NumberToFormat.format4(item));
                        case PRECISION_8 -> setText(NumberToFormat.format8(item));
                    }
                } else {
                    setText(null);
                }

                // Colouring is skipped entirely when differenzDisabled is set; in that mode the
                // style classes are not even removed.
                if (!differenzDisabled) {
                    //Remove red/green styles, before you compare with pro/contra
                    removeProContraStyle(getStyleClass());

                    //Red/green cell coloring depending on the deviation from the tendered quantity
                    int rowIndex = -1;
                    // The cell value is just the number, so the row is found through the TableRow
                    // index. The bounds check covers cells that are not bound to an existing item.
                    if (getTableRow() != null) {
                        rowIndex = getTableRow().getIndex();
                    }
                    ObservableList<Leistung3AngebotVariante> items = tableViewProperty().get().getItems();
                    if (items != null && rowIndex >= 0 && rowIndex < items.size()) {
                        Leistung3AngebotVariante lv = items.get(rowIndex);
                        BigDecimal masseIst = Objects.requireNonNullElse(lv.getMasseVariante(),BigDecimal.ZERO);
                        BigDecimal masseSoll = Objects.requireNonNullElse(lv.getMasse(),BigDecimal.ZERO);
                        // A null Masse on either side counts as zero. When getDelta returns null
                        // no class is added, so the cell stays neutral.
                        BigDecimal bdDelta = BigDecimalUtil.getDelta(masseSoll, masseIst);
                        if (bdDelta != null) {
                            setProContraStyle(getStyleClass(), bdDelta);
                        }
                    }
                }
            }
        });

        colMasseAbrechnung.setEditable(false);
        colMasseAbrechnung.setVisible(false);
        colMasseAbrechnung.setCellValueFactory(cellData -> cellData.getValue().masseAbrechnungProperty());
        colMasseAbrechnung.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter()));

        colBetragAngebot.setEditable(false);
        colBetragAngebot.setCellValueFactory(cellData -> cellData.getValue().betragAngebotProperty());
        colBetragAngebot.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €",2)));

        colBetragVariante.setEditable(false);
        colBetragVariante.setCellValueFactory(cellData -> cellData.getValue().betragAngebotVarianteProperty());
        colBetragVariante.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(), false) {
            @Override
            public void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setText(NumberToFormat.format2(item) + " €");
                } else {
                    setText(null);
                }

                if (!differenzDisabled) {
                    //Remove red/green styles, before you compare with pro/contra
                    removeProContraStyle(getStyleClass());

                    //Red/green cell coloring depending on the deviation from the offered amount
                    int rowIndex = -1;
                    if (getTableRow() != null) {
                        rowIndex = getTableRow().getIndex();
                    }
                    ObservableList<Leistung3AngebotVariante> items = tableViewProperty().get().getItems();
                    if (items != null && rowIndex >= 0 && rowIndex < items.size()) {
                        Leistung3AngebotVariante lv = items.get(rowIndex);
                        // Same scheme as the Masse column, but it compares the variant amount with
                        // the offered amount of the row.
                        BigDecimal betragIst = Objects.requireNonNullElse(lv.betragAngebotVarianteProperty().get(),
                                BigDecimal.ZERO);
                        BigDecimal betragSoll = Objects.requireNonNullElse(lv.betragAngebotProperty().get(),BigDecimal.ZERO);
                        BigDecimal bdDelta = BigDecimalUtil.getDelta(betragSoll, betragIst);
                        if (bdDelta != null) {
                            setProContraStyle(getStyleClass(), bdDelta);
                        }
                    }
                }
            }
        });

        colBetragDelta.setEditable(false);
        colBetragDelta.setCellValueFactory(cellData -> cellData.getValue().deltaAngebotVarianteProperty());
        colBetragDelta.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(), false) {
            @Override
            public void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setText(NumberToFormat.format2(item) + " %");
                } else {
                    setText(null);
                }

                if (!differenzDisabled) {
                    //Remove red/green styles, before you compare with pro/contra
                    removeProContraStyle(getStyleClass());

                    //Red/green cell coloring depending on the delta
                    int rowIndex = -1;
                    if (getTableRow() != null) {
                        rowIndex = getTableRow().getIndex();
                    }
                    ObservableList<Leistung3AngebotVariante> items = tableViewProperty().get().getItems();
                    if (items != null && rowIndex >= 0 && rowIndex < items.size()) {
                        Leistung3AngebotVariante lv = items.get(rowIndex);

                        // Uses the stored delta value directly as the percentage for
                        // setProContraStyle, so at 25 the cell gets the stronger contra class.
                        SimpleObjectProperty<BigDecimal> sbd = lv.deltaAngebotVarianteProperty();
                        if (sbd != null) {
                            setProContraStyle(getStyleClass(), sbd.get());
                        }
                    }
                }
            }
        });

        // Only formats the difference amount; unlike the other amount columns this one is never
        // coloured.
        colDifferenzVariante.setEditable(false);
        colDifferenzVariante.setCellValueFactory(cellData -> cellData.getValue().betragDifferenzVarianteProperty());
        colDifferenzVariante.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(), false) {
            @Override
            public void updateItem(BigDecimal item, boolean empty) {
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

        // The extractor makes detailData report an update whenever a row's idComposed property
        // changes, so sortedList re-sorts that row without it being removed and added again.
        Callback<Leistung3AngebotVariante, Observable[]> cb = l3 -> new Observable[]{l3.idComposedProperty()};
        detailData = FXCollections.observableArrayList(cb);

        // sortedList must wrap the new detailData instance; wrapping the field's first list would
        // leave the table empty once addLeistungen fills the new one.
        sortedList = new SortedList<>(detailData);
        tblLeistungsverzeichnis.setItems(sortedList);

        // The four toggles only change the colLevel and colLeaf selections of tableFilter. Level
        // values are strings because colLevel's values come from levelProperty().asString().
        filterToggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (observable, oldToggle, newToggle) -> {
            LOGGER.info("Toggle changed to " + newToggle);
            // "All" selects every level and leaf value, which lifts only these two column
            // restrictions; a Kodex or column filter set elsewhere still applies.
            if (newToggle == toggleButtonFilterAll) {
                tableFilter.selectAllValues(colLeaf);
                tableFilter.selectAllValues(colLevel);
                tableFilter.executeFilter();

                if (!toggleButtonFilterAll.isSelected()) {
                    toggleButtonFilterAll.setSelected(true);
                }
            } else if (newToggle == toggleButtonFilterKategorienEndposition) {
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
                tableFilter.selectValue(colLeaf, Boolean.TRUE);
                tableFilter.executeFilter();
            } else if (newToggle == toggleButtonFilterKategorien) {
                tableFilter.selectAllValues(colLeaf);
                tableFilter.unSelectAllValues(colLevel);
                tableFilter.selectValue(colLevel, "1");
                tableFilter.executeFilter();
            }
            // Runs for every toggle change, including a deselection where newToggle is null and no
            // filter changes.
            reloadTableLeistungsverzeichnisWidthChange();
        });

        // sortedList's comparator is set directly in updateData and is not bound to the table's
        // comparator, and all columns are made unsortable below, so the sort order entry does not
        // change the row order.
        tblLeistungsverzeichnis.setEditable(false);
        tblLeistungsverzeichnis.getSortOrder().add(colId);
        tblLeistungsverzeichnis.setTableMenuButtonVisible(true);
        tblLeistungsverzeichnis.getStylesheets().add("styles/treeTableView.css");

        tblLeistungsverzeichnis.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        for (TableColumn<Leistung3AngebotVariante, ?> c : tblLeistungsverzeichnis.getColumns()) {
            c.setSortable(false);
        }

        // Handles zero or several selected rows: the details are cleared and the selection sums
        // are recomputed. For example, extending a selection from one row to three clears the
        // detail panes.
        tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Leistung3AngebotVariante>) c1 -> {
            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() != 1) {
                updateDetails(null);
                updateSumSelection();
            }
        });
        // Handles the single-selection case: only when exactly one row is selected do its details
        // load; otherwise the panes are cleared.
        tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<Leistung3AngebotVariante>) (observable, oldValue, newValue) -> {
                    if (newValue != null && tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                        updateDetails(newValue);
                    } else {
                        updateDetails(null);
                    }
                    updateSumSelection();
                });
        // Starts with an empty, disabled Masse table until a row is selected.
        updateDetails(null);
        tblLeistungsverzeichnis.widthProperty().addListener(//so that the columns are also adjusted when the user changes the width of the table
                (observable, oldValue, newValue) -> handleTableLeistungsverzeichnisWidthChange(newValue));
        // Showing or hiding a column through the table menu reflows the description columns as
        // well.
        tblLeistungsverzeichnis.getVisibleLeafColumns().addListener((ListChangeListener<TableColumn<Leistung3AngebotVariante, ?>>) c1 -> reloadTableLeistungsverzeichnisWidthChange());

        // Each call builds a new context menu, sets it as the table's menu and binds the row to
        // it. The menu reads contextMenuEditingDisabled and projectCache when the row is created,
        // so rows only appear correctly after updateData.
        tblLeistungsverzeichnis.setRowFactory(tableView -> {
            TableRow<Leistung3AngebotVariante> row = new TableRow<>();

            ContextMenu contextMenu = new ContextMenu();
            tblLeistungsverzeichnis.setContextMenu(contextMenu);

            MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_SUCHEN));
            searchMenuItem.setMnemonicParsing(false);
            searchMenuItem.setAccelerator(searchKeyCodeCombination);
            contextMenu.getItems().add(searchMenuItem);
            searchMenuItem.setOnAction(event -> handleButtonSearch());

            // Editing entries are added only when editing is allowed; search is always there.
            if (!contextMenuEditingDisabled) {
                contextMenu.getItems().add(new SeparatorMenuItem());

                MenuItem masseWieAbrechnungMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_MASSE_ABRECHNUNG_ANPASSEN));
                masseWieAbrechnungMenuItem.setMnemonicParsing(false);
                contextMenu.getItems().add(masseWieAbrechnungMenuItem);
                masseWieAbrechnungMenuItem.setOnAction(event -> handleMasseVarianteWieMassbuch());

                MenuItem massenLoeschenMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_MASSEN_LOESCHEN));
                massenLoeschenMenuItem.setMnemonicParsing(false);
                contextMenu.getItems().add(massenLoeschenMenuItem);
                // After confirmation, deletes from every selected row all MasseVariante entries
                // whose variant is not blocked for the current Abrechnung variant, as
                // Masse3Variante.isEditableBlocked decides. Rows without bf are skipped.
                massenLoeschenMenuItem.setOnAction(event -> {
                    if (!tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().isEmpty()) {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        if (owner != null) {
                            alert.initOwner(owner);
                        }
                        Optional<ButtonType> option = alert.showAndWait();
                        //only positions that really changed get their details updated
                        List<Leistung3AngebotVariante> toUpdate = new ArrayList<>();
                        if (option.isPresent() && option.get() == ButtonType.OK) {
                            for (Leistung3AngebotVariante l3av : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems()) {
                                if (l3av.bf != null) {
                                    List<MasseVariante> toDelete = new ArrayList<>();
                                    for (MasseVariante mbf : l3av.bf.getMasseVariante()) {
                                        if (!Masse3Variante.isEditableBlocked(
                                                projectCache.getAbrechnung().getVariante(), mbf.getVariante())) {
                                            toDelete.add(mbf);
                                        }
                                    }
                                    if (!toDelete.isEmpty()) {
                                        l3av.bf.getMasseVariante().removeAll(toDelete);
                                        toUpdate.add(l3av);
                                    }
                                }
                            }
                            // With one row selected it is refreshed directly. Otherwise each
                            // changed row is refreshed through updateDetails, which in
                            // updateDetailsMasseneingabe inserts one fresh empty MasseVariante
                            // into a list that deletion left empty. The final null call then
                            // clears the panes.
                            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                                updateDetails(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
                            } else {
                                for (Leistung3AngebotVariante l3a : toUpdate) {
                                    updateDetails(l3a);
                                }
                                updateDetails(null);
                            }
                        }
                    }
                });

                contextMenu.getItems().add(new SeparatorMenuItem());

                MenuItem massenSplitMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_MASSEN_SPLIT_NEW_GROUPS));
                massenSplitMenuItem.setMnemonicParsing(false);
                contextMenu.getItems().add(massenSplitMenuItem);

                // Information is read when the row is created; when the project defines no groups,
                // both group actions are disabled.
                Information information = projectCache.getInformation();
                if (!information.getGruppe().isEmpty()) {
                    massenSplitMenuItem.setOnAction(event -> {
                        // Works only on exactly one selected leaf row; any other selection does
                        // nothing.
                        if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                            Leistung3AngebotVariante selPosition = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
                            int selIndex = tblLeistungsverzeichnis.getSelectionModel().getSelectedIndex();
                            Leistung3AngebotVariante parent = selPosition.getParentAngebotVariante();
                            if (selPosition.isLeaf()) {
                                //only for 'Blattpossitionen'
                                try {
                                    // A row counts as a variant position when its composed id
                                    // starts with the id of any top-level entry of the
                                    // Abrechnung's Neupreis list, for example "N1" with "N1.02".
                                    // Such copies go into that list instead of the project's
                                    // Leistung list.
                                    boolean isVariantePosition = projectCache.getAbrechnung().getNeupreis().stream()
                                            .anyMatch(lp -> selPosition.getIdComposed().startsWith(lp.getId()));

                                    Dialog<ButtonType> dialog = new Dialog<>();
                                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

                                    ResourceBundle resourceBundleDetails =
                                            ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout");
                                    FXMLLoader fxmlLoaderDetails = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(
                                            "eu/beltelix/myava/ausschreibung/LeistungDetailsLayout.fxml"), resourceBundleDetails);
                                    Node nodeDetails = fxmlLoaderDetails.load();
                                    LeistungDetailsLayoutController layoutControllerDetails = fxmlLoaderDetails.getController();

                                    // Holds the Masse to move to the new group copy; it starts at
                                    // zero, which moves nothing.
                                    SimpleObjectProperty<BigDecimal> sop = new SimpleObjectProperty<BigDecimal>();
                                    sop.set(BigDecimal.ZERO);
                                    MyBigDecimalTextField bdTextField = new MyBigDecimalTextField(sop);
                                    VBox vbox = new VBox();
                                    vbox.setPadding(new Insets(15,15,15,15));
                                    vbox.getChildren().add(new Label(resourceBundleHelper.
                                            getResourceString(RESOURCE_KEY_LBL_MASSEN_SPLIT_DESCRIPTION)));
                                    vbox.getChildren().add(bdTextField);

                                    BorderPane bp = new BorderPane();
                                    bp.setTop(vbox);
                                    bp.setCenter(nodeDetails);

                                    // The dialog edits a deep copy wrapped in a fresh Leistung3,
                                    // so cancelling leaves the original position untouched; only
                                    // its groups are shown for editing.
                                    Leistung3 p3 = new Leistung3(null, ProjectSerDes.deepCopyJAXB(selPosition.l), projectCache);

                                    Project proj = projectCache.getProject();
                                    layoutControllerDetails.updateDetails(p3, proj, false, null,
                                            LeistungDetailsLayoutController.DetailsType.GRUPPEN_ONLY);

                                    dialog.getDialogPane().setContent(bp);

                                    if (owner != null) {
                                        dialog.initOwner(owner);
                                    }
                                    Optional<ButtonType> result = dialog.showAndWait();
                                    result.ifPresent(buttonType -> {
                                        if (ButtonType.OK == buttonType || ButtonType.APPLY == buttonType) {

                                            // After OK, p3.p is the edited copy with the groups
                                            // the user picked.
                                            LeistungPosition lpX = (LeistungPosition) p3.p;

                                            //check if *exact* same position exists already
                                            String parentId = null;
                                            // A top-level row has no parent prefix. With parent
                                            // "02.01" and id "003" the composed id is "02.01.003".
                                            if (parent != null) {
                                                if (parent.getIdComposed() != null && !parent.getIdComposed().isEmpty()) {
                                                    parentId = parent.getIdComposed();
                                                }
                                            }
                                            String lpXid = parentId == null ? lpX.getId() : parentId + "." + lpX.getId();
                                            // Stops when a row with the same composed id already
                                            // matches the edited copy exactly, which is also the
                                            // case when the user changed no group.
                                            for (Leistung3AngebotVariante lav : detailData) {
                                                if (lav.getIdComposed().equals(lpXid)) {
                                                    if (LeistungPositionUtil.equals(lav.l, lpX,
                                                            LeistungPositionUtil.EqualityType.EXACT_MATCH)) {
                                                        //does exist already
                                                        LOGGER.info("Same *exact* position -> abort");
                                                        return;
                                                    }
                                                }
                                            }

                                            // Collects the edited copy followed by its ancestors
                                            // up to the first one without a position, for example
                                            // [X, P, G] for X under P under G.
                                            List<LeistungPosition> newPs = new ArrayList<>();
                                            newPs.add(lpX);
                                            PositionAbstract3 p3X = selPosition.getParent();
                                            while (p3X != null && p3X.p != null) {
                                                newPs.add((LeistungPosition) p3X.p);
                                                p3X = p3X.getParent();
                                            }

                                            List<LeistungPosition> lps2Insert = isVariantePosition
                                                    ? proj.getAbrechnung().getNeupreis() : proj.getLeistung();
                                            LeistungPosition lpNew = null;
                                            // Walks from the outermost ancestor down. For [X, P,
                                            // G], G is looked up by id in the target list (or a
                                            // copy without children is appended), then P among G's
                                            // children, and at i == 0 the copy of X is appended
                                            // under P. Ids are compared with StringUtil.compare
                                            // equal to zero.
                                            for (int i = newPs.size() - 1; i >= 0; i--) {
                                                LeistungPosition p = newPs.get(i);
                                                if (i != 0) {
                                                    LeistungPosition lpK = null;
                                                    for (LeistungPosition lp : lps2Insert) {
                                                        if (StringUtil.compare(lp.getId(), p.getId()) == 0) {
                                                            lpK = lp;
                                                            break;
                                                        }
                                                    }
                                                    if (lpK == null) {
                                                        lpK = ProjectSerDes.deepCopyJAXB(p);
                                                        lpK.getLeistung().clear();
                                                        lps2Insert.add(lpK);
                                                    }
                                                    lps2Insert = lpK.getLeistung();
                                                } else {
                                                    lpNew = ProjectSerDes.deepCopyJAXB(p);
                                                    // The new position gets no Masse from the original,
                                                    // only a single entry with F set to "0".
                                                    lpNew.getMasse().clear();
                                                    Masse m0 = new Masse();
                                                    m0.setF("0");
                                                    lpNew.getMasse().add(m0);
                                                    lps2Insert.add(lpNew);
                                                }
                                            }

                                            // Fetches or creates the Massbuch entry under the
                                            // selected row's composed id, passing the new
                                            // position's groups, so the moved Masse has a target.
                                            MassbuchPosition mpNew = MassbuchUtil.getOrCreateMassbuchPosition(
                                                    projectCache.getAbrechnung().getMassbuch(),
                                                    selPosition.getIdComposed(),
                                                    selPosition.getNeupreis(), selPosition.getTyp(),
                                                    selPosition.getArbeitskategorie(),
                                                    lpNew == null ? null : lpNew.getGruppe());

                                            //move amount from selected position to new position
                                            BigDecimal bd = sop.get();
                                            // A null or zero amount adds no rows. For 25 the
                                            // selected position gets an entry with F "-25" and the
                                            // new one an entry with F "25", so their sum is
                                            // unchanged.
                                            if (bd != null) {
                                                if (bd.compareTo(BigDecimal.ZERO) != 0) {
                                                    MasseVariante mMinus = VarianteUtil.createMasseVariante(projectCache.getAbrechnung());
                                                    mMinus.setF(bd.negate().toPlainString());
                                                    selPosition.bf.getMasseVariante().add(mMinus);

                                                    MasseVariante mPlus = VarianteUtil.createMasseVariante(projectCache.getAbrechnung());
                                                    mPlus.setF(bd.toPlainString());
                                                    mpNew.getMasseVariante().add(mPlus);
                                                }
                                            }

                                            // The new row reuses the offer, the Neupreis unit
                                            // prices and the sum-up setting of the selected row,
                                            // so its amounts are computed the same way.
                                            Leistung3AngebotVariante lavNew =
                                                    new Leistung3AngebotVariante(parent, lpNew,
                                                            projectCache, selPosition.getAngebot(),
                                                            selPosition.getEinheitspreiseForNeupreise(),
                                                            selPosition.getSumUpMassen());
                                            if (parent != null) {
                                                parent.getSubLeistungenAngebotVariante().add(lavNew);
                                            }
                                            // Only a leaf row gets the MassbuchPosition, matching
                                            // createLeistung3AngebotVariante.
                                            if (lavNew.isLeaf()) {
                                                lavNew.setMassbuchPosition(mpNew);
                                            }
                                            // Inserted after the selected row in detailData; its
                                            // place in the table still follows sortedList's
                                            // comparator.
                                            detailData.add(detailData.indexOf(selPosition) + 1, lavNew);
                                            updateDetails(selPosition);
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any failure while loading the dialog or copying positions is
                                    // logged and shown in an alert instead of escaping the menu
                                    // handler.
                                    LOGGER.warning(e.getMessage());
                                    DialogUtil.showAlertDialog(e, owner);
                                }
                            }
                        }
                    });
                } else {
                    massenSplitMenuItem.setDisable(true);
                }

                contextMenu.getItems().add(new SeparatorMenuItem());

                //Move positions to new groups
                MenuItem moveToNewGroupsMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_MOVE_TO_NEW_GROUPS));
                // Unlike the split action, this changes the groups of the existing position itself
                // instead of adding a copy.
                moveToNewGroupsMenuItem.setMnemonicParsing(false);
                contextMenu.getItems().add(moveToNewGroupsMenuItem);

                if (!information.getGruppe().isEmpty()) {
                    moveToNewGroupsMenuItem.setOnAction(event -> {
                        if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                            Leistung3AngebotVariante selPosition = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
                            int selIndex = tblLeistungsverzeichnis.getSelectionModel().getSelectedIndex();
                            Leistung3AngebotVariante parent = selPosition.getParentAngebotVariante();
                            if (selPosition.isLeaf()) {
                                //only for 'Blattpossitionen'
                                try {
                                    boolean isVariantePosition = projectCache.getAbrechnung().getNeupreis().stream()
                                            .anyMatch(lp -> selPosition.getIdComposed().startsWith(lp.getId()));
                                    // Allowed only for positions outside the Neupreis list; other
                                    // rows get an error alert.
                                    if (!isVariantePosition) {
                                        Dialog<ButtonType> dialog = new Dialog<>();
                                        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

                                        ResourceBundle resourceBundleDetails =
                                                ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout");
                                        FXMLLoader fxmlLoaderDetails = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(
                                                "eu/beltelix/myava/ausschreibung/LeistungDetailsLayout.fxml"), resourceBundleDetails);
                                        Node nodeDetails = fxmlLoaderDetails.load();
                                        LeistungDetailsLayoutController layoutControllerDetails = fxmlLoaderDetails.getController();

                                        VBox vbox = new VBox();
                                        vbox.setPadding(new Insets(15,15,15,15));
                                        Label lWarning = new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_MOVE_TO_NEW_GROUPS_WARNING));
                                        lWarning.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.WARNING));
                                        vbox.getChildren().add(lWarning);

                                        BorderPane bp = new BorderPane();
                                        bp.setTop(vbox);
                                        bp.setCenter(nodeDetails);

                                        // The dialog edits a deep copy, so the original keeps its
                                        // groups until OK.
                                        Leistung3 p3 = new Leistung3(null, ProjectSerDes.deepCopyJAXB(selPosition.l), projectCache);
                                        Project proj = projectCache.getProject();
                                        layoutControllerDetails.updateDetails(p3, proj, false, null,
                                                LeistungDetailsLayoutController.DetailsType.GRUPPEN_ONLY);

                                        dialog.getDialogPane().setContent(bp);

                                        if (owner != null) {
                                            dialog.initOwner(owner);
                                        }
                                        Optional<ButtonType> result = dialog.showAndWait();
                                        result.ifPresent(buttonType -> {
                                            if (ButtonType.OK == buttonType || ButtonType.APPLY == buttonType) {

                                                LeistungPosition lpTo = (LeistungPosition) p3.p;

                                                // Stops when the edited copy still matches the
                                                // original exactly, that is, when the user changed
                                                // no group.
                                                if (LeistungPositionUtil.equals(selPosition.l, lpTo, LeistungPositionUtil.EqualityType.EXACT_MATCH)) {
                                                    //From == To
                                                    LOGGER.info("Same *exact* position -> abort");
                                                    return;
                                                }

                                                // Hands the project, the composed id and both the
                                                // old and the edited position to
                                                // LeistungPositionUtil.updateGruppen before the row
                                                // objects are replaced.
                                                LeistungPositionUtil.updateGruppen(proj, selPosition.getIdComposed(), selPosition.l, lpTo);

                                                MassbuchPosition mpNew = MassbuchUtil.getOrCreateMassbuchPosition(
                                                        projectCache.getAbrechnung().getMassbuch(),
                                                        selPosition.getIdComposed(),
                                                        selPosition.getNeupreis(), selPosition.getTyp(),
                                                        selPosition.getArbeitskategorie(),
                                                        lpTo.getGruppe());

                                                // The new row replaces the old one in its parent's
                                                // child list and at the same index in detailData.
                                                Leistung3AngebotVariante lavNew =
                                                        new Leistung3AngebotVariante(parent, lpTo,
                                                                projectCache, selPosition.getAngebot(),
                                                                selPosition.getEinheitspreiseForNeupreise(),
                                                                selPosition.getSumUpMassen());
                                                if (parent != null) {
                                                    parent.getSubLeistungenAngebotVariante().remove(selPosition);
                                                    parent.getSubLeistungenAngebotVariante().add(lavNew);
                                                }
                                                if (lavNew.isLeaf()) {
                                                    lavNew.setMassbuchPosition(mpNew);
                                                }
                                                detailData.set(detailData.indexOf(selPosition), lavNew);
                                                // Reselects the table index the old row had, so the
                                                // selection stays on that row.
                                                tblLeistungsverzeichnis.getSelectionModel().clearAndSelect(selIndex);
                                                updateDetails(selPosition);
                                            }
                                        });
                                    } else {
                                        // The message language follows the project's language
                                        // setting, not the UI locale used elsewhere in this view.
                                        String sLang = information.getLang();
                                        String msg;
                                        if (LanguageResourceBundle.getLocalee(sLang) == Locale.ITALY) {
                                            msg = "Questa operazione non è possibile per voci NP/variante.";
                                        } else {
                                            msg = "Diese Operation ist für NP/Variante Positionen nicht möglich.";
                                        }
                                        Alert alert = new Alert(Alert.AlertType.ERROR);
                                        alert.setContentText(msg);

                                        alert.initOwner(owner);
                                        alert.showAndWait();
                                    }
                                } catch (Exception e) {
                                    LOGGER.warning(e.getMessage());
                                    DialogUtil.showAlertDialog(e, owner);
                                }
                            }
                        }
                    });
                } else {
                    moveToNewGroupsMenuItem.setDisable(true);
                }
            }
            // Empty rows get no menu of their own, so a click there falls through to the table's
            // menu.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu));

            // Stores the most recently built menu as user data for ShortcutHandler; every row
            // builds the same items.
            tableView.setUserData(new ShortcutHandler.ContextMenus(null, contextMenu));
            return row;
        });

        // Every column is made unsortable, so tblMasse's row order stays that of detailDataMassen
        // and of bf.getMasseVariante(); editableBlocked and the commit handlers rely on this
        // matching.
        tblMasse.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        for (TableColumn<Masse3Variante, ?> c : tblMasse.getColumns()) {
            c.setSortable(false);
        }

        // One callback shared by all editable Masse cells; calling it runs handleAddMasse.
        CallableAdd callableAdd = new CallableAdd();

        colVariante.setCellValueFactory(cellData -> cellData.getValue().varianteProperty());
        // Besides showing the variant number, this cell sets the row's nonEditableRow style class.
        // It removes the class first because rows are reused, then adds it only for blocked
        // entries.
        colVariante.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setText("" + item);
                } else {
                    setText(null);
                }

                //Mark rows that cannot be edited
                int rowIndex = -1;
                if (getTableRow() != null) {
                    rowIndex = getTableRow().getIndex();
                }
                ObservableList<Masse3Variante> items = tableViewProperty().get().getItems();
                if (items != null && rowIndex >= 0 && rowIndex < items.size()) {
                    Masse3Variante lv = items.get(rowIndex);
                    TableRow<?> currentRow = getTableRow();
                    if (currentRow != null) {
                        currentRow.getStyleClass().remove("nonEditableRow");
                        if (lv.isEditableBlocked()) {
                            currentRow.getStyleClass().add("nonEditableRow");
                        }
                        setStyle("");
                    }
                }
            }
        });
        colVariante.setEditable(false);

        colTeilabschnitt.setCellValueFactory(cellData -> cellData.getValue().teilabschnittProperty());

        colBeschreibungDe.setCellValueFactory(cellData -> cellData.getValue().beschreibungDeProperty());
        colBeschreibungDe.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                // Each cell gets a binding that is true while its row index has no entry in
                // editableBlocked, so blocked indices are known to the cell; text passes through
                // unchanged.
                TableCell<Masse3Variante, String> cell = new BlockedEditCell<Masse3Variante, String>(
                        i -> Bindings.valueAt(editableBlocked, i).isNull(), BlockedEditCell.IDENTITY_CONVERTER, true, callableAdd) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });
        // Writes back by row index into the table's items, which matches the Masse3Variante
        // because tblMasse is never sorted.
        colBeschreibungDe.setOnEditCommit(t -> t.getTableView().getItems().get(t.getTablePosition().getRow())
                .setBeschreibungDe(t.getNewValue()));

        colBeschreibungIt.setCellValueFactory(cellData -> cellData.getValue().beschreibungItProperty());
        colBeschreibungIt.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                TableCell<Masse3Variante, String> cell = new BlockedEditCell<Masse3Variante, String>(
                        i -> Bindings.valueAt(editableBlocked, i).isNull(), BlockedEditCell.IDENTITY_CONVERTER, true, callableAdd) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });
        colBeschreibungIt.setOnEditCommit(t -> t.getTableView().getItems().get(t.getTablePosition().getRow())
                .setBeschreibungIt(t.getNewValue()));

        colA.setCellValueFactory(cellData -> cellData.getValue().aProperty());
        colA.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                TableCell<Masse3Variante, String> cell = new BlockedEditCell<Masse3Variante, String>(
                        i -> Bindings.valueAt(editableBlocked, i).isNull(), new MyExpressionConverter(), true, callableAdd) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                        Position3CellUtil.informAboutPossibleError(this);
                    }

                    @Override
                    public void commitEdit(String item) {
                        super.commitEdit(item);
                        Position3CellUtil.informAboutPossibleError(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colB.setCellValueFactory(cellData -> cellData.getValue().bProperty());
        colB.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                TableCell<Masse3Variante, String> cell = new BlockedEditCell<Masse3Variante, String>(
                        i -> Bindings.valueAt(editableBlocked, i).isNull(), new MyExpressionConverter(), true, callableAdd) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                        Position3CellUtil.informAboutPossibleError(this);
                    }

                    @Override
                    public void commitEdit(String item) {
                        super.commitEdit(item);
                        Position3CellUtil.informAboutPossibleError(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colC.setCellValueFactory(cellData -> cellData.getValue().cProperty());
        colC.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                TableCell<Masse3Variante, String> cell = new BlockedEditCell<Masse3Variante, String>(
                        i -> Bindings.valueAt(editableBlocked, i).isNull(), new MyExpressionConverter(), true, callableAdd) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                        Position3CellUtil.informAboutPossibleError(this);
                    }

                    @Override
                    public void commitEdit(String item) {
                        super.commitEdit(item);
                        Position3CellUtil.informAboutPossibleError(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colD.setCellValueFactory(cellData -> cellData.getValue().dProperty());
        colD.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                TableCell<Masse3Variante, String> cell = new BlockedEditCell<Masse3Variante, String>(
                        i -> Bindings.valueAt(editableBlocked, i).isNull(), new MyExpressionConverter(), true, callableAdd) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                        Position3CellUtil.informAboutPossibleError(this);
                    }

                    @Override
                    public void commitEdit(String item) {
                        super.commitEdit(item);
                        Position3CellUtil.informAboutPossibleError(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colE.setCellValueFactory(cellData -> cellData.getValue().eProperty());
        colE.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                TableCell<Masse3Variante, String> cell = new BlockedEditCell<Masse3Variante, String>(
                        i -> Bindings.valueAt(editableBlocked, i).isNull(), new MyExpressionConverter(), true, callableAdd) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                        Position3CellUtil.informAboutPossibleError(this);
                    }

                    @Override
                    public void commitEdit(String item) {
                        super.commitEdit(item);
                        Position3CellUtil.informAboutPossibleError(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colF.setCellValueFactory(cellData -> cellData.getValue().fProperty());
        colF.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                TableCell<Masse3Variante, String> cell = new BlockedEditCell<Masse3Variante, String>(
                        i -> Bindings.valueAt(editableBlocked, i).isNull(), new MyExpressionConverter(), true, callableAdd) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                        Position3CellUtil.informAboutPossibleError(this);
                    }

                    @Override
                    public void commitEdit(String item) {
                        super.commitEdit(item);
                        Position3CellUtil.informAboutPossibleError(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });

        colFormel.setCellValueFactory(cellData -> cellData.getValue().formelProperty());
        colFormel.setCellFactory(new Callback<TableColumn<Masse3Variante, String>, TableCell<Masse3Variante, String>>() {
            @Override
            public TableCell<Masse3Variante, String> call(TableColumn<Masse3Variante, String> tableColumn) {
                // The formula cell has an editor, but the column is set not editable below, so the
                // formula is display only.
                TableCell<Masse3Variante, String> cell = new EditCell<Masse3Variante, String>(new DefaultStringConverter()) {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        Position3CellUtil.updateTooltip(this);
                    }
                };
                cell.textTruncatedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                    Position3CellUtil.updateTooltip(cell);
                });
                return cell;
            }
        });
        colFormel.setEditable(false);

        // Its cell factory is installed in updateData, because the display precision comes from
        // the project.
        colErgebnis.setCellValueFactory(cellData -> cellData.getValue().ergebnisProperty());
        colErgebnis.setEditable(false);

        // Amount of one Masse entry, always shown with two decimals and a euro sign.
        colMasseBetrag.setCellValueFactory(cellData -> cellData.getValue().betragVarianteProperty());
        colMasseBetrag.setCellFactory(column -> new TableCell<>() {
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
        colMasseBetrag.setEditable(false);

        // Starts empty; updateDetailsMasseneingabe fills it for each selected leaf.
        detailDataMassen = FXCollections.observableArrayList();

        // Visible-column and width changes reflow the two description columns of tblMasse.
        tblMasse.getVisibleLeafColumns().addListener((ListChangeListener<TableColumn<Masse3Variante, ?>>) c1 -> reloadTableMasseWidthChange());
        tblMasse.widthProperty().addListener(
                (observable, oldValue, newValue) -> handleTableMasseWidthChange(newValue));

        // Each row gets its own menu with cut, copy, paste and delete, and a Teilabschnitt submenu
        // when the project defines values. It reads projectCache at row creation, so updateData
        // must have run.
        tblMasse.setRowFactory(tableView -> {
            TableRow<Masse3Variante> row = new TableRow<>();

            ContextMenu contextMenu = new ContextMenu();
            tblMasse.setContextMenu(contextMenu);

            MenuItem cutMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_AUSSCHNEIDEN));
            cutMenuItem.setMnemonicParsing(false);
            cutMenuItem.setAccelerator(cutKeyCodeCombination);
            cutMenuItem.setOnAction(event -> handleDeleteMasse(true));
            contextMenu.getItems().add(cutMenuItem);

            MenuItem copyMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_KOPIEREN));
            copyMenuItem.setMnemonicParsing(false);
            copyMenuItem.setAccelerator(copyKeyCodeCombination);
            copyMenuItem.setOnAction(event -> handleCopyMasse());
            contextMenu.getItems().add(copyMenuItem);

            MenuItem pasteMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINFUEGEN));
            pasteMenuItem.setMnemonicParsing(false);
            pasteMenuItem.setAccelerator(pasteKeyCodeCombination);
            pasteMenuItem.setOnAction(event -> handlePasteMasse());
            contextMenu.getItems().add(pasteMenuItem);

            MenuItem removeMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHEN));
            removeMenuItem.setMnemonicParsing(false);
            removeMenuItem.setOnAction(event -> handleDeleteMasse(false));
            contextMenu.getItems().add(removeMenuItem);

            if (!projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
                contextMenu.getItems().add(new SeparatorMenuItem());

                Menu teilabschnittMenu = new Menu(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_TEILABSCHNITT_ZUWEISEN));
                teilabschnittMenu.setMnemonicParsing(false);

                MenuItem taLeerMenuItem = new MenuItem("<" + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LEER) + ">");
                taLeerMenuItem.setMnemonicParsing(false);
                // The empty entry clears the Teilabschnitt of every selected entry that is not
                // editing-blocked; blocked ones are skipped silently.
                taLeerMenuItem.setOnAction(event -> {
                    if (!tblMasse.getSelectionModel().getSelectedItems().isEmpty()) {
                        for (Masse3Variante m3l : tblMasse.getSelectionModel().getSelectedItems()) {
                            if (!m3l.isEditableBlocked()) {
                                m3l.setTeilabschnitt(null);
                            }
                        }
                    }
                });
                teilabschnittMenu.getItems().add(taLeerMenuItem);

                for (Gruppe.Wert wert : projectCache.getInformation().getTeilabschnitt().getWert()) {
                    MenuItem taMenuItem = new MenuItem(wert.getName());
                    taMenuItem.setMnemonicParsing(false);
                    // Each value gets its own item that sets a new Teilabschnitt for that value on
                    // every selected unblocked entry.
                    taMenuItem.setOnAction(event -> {
                        if (!tblMasse.getSelectionModel().getSelectedItems().isEmpty()) {
                            for (Masse3Variante m3l : tblMasse.getSelectionModel().getSelectedItems()) {
                                if (!m3l.isEditableBlocked()) {
                                    m3l.setTeilabschnitt(new Teilabschnitt(wert));
                                }
                            }
                        }
                    });
                    teilabschnittMenu.getItems().add(taMenuItem);
                }
                contextMenu.getItems().add(teilabschnittMenu);
            }

            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu));

            tableView.setUserData(new ShortcutHandler.ContextMenus(null, contextMenu));
            return row;
        });

        // Bound to the table's comparator, but with all columns unsortable the order stays that of
        // detailDataMassen.
        SortedList<Masse3Variante> sortedListMassen = new SortedList<>(detailDataMassen);
        tblMasse.setItems(sortedListMassen);
        sortedListMassen.comparatorProperty().bind(tblMasse.comparatorProperty());
        tblMasse.setEditable(true);
        tblMasse.setTableMenuButtonVisible(true);
        tblMasse.getStyleClass().add("noAlternatingHighlighting");
        tblMasse.getStylesheets().add("styles/treeTableView.css");

        // Selecting rows in tblMasse only updates the Masse and amount sums of the selection.
        tblMasse.getSelectionModel().getSelectedItems().addListener(
                (ListChangeListener<Masse3Variante>) change -> updateSumMasseSelection());

        // Both root sums update labelSum together, each listener taking the other value from the
        // root's current property.
        leistungRoot.betragAngebotVarianteProperty().addListener(
                (ChangeListener<BigDecimal>) (observable, oldValue, newValue) ->
                        updateSums(newValue, leistungRoot.betragDifferenzVarianteProperty().get()));
        leistungRoot.betragDifferenzVarianteProperty().addListener(
                (ChangeListener<BigDecimal>) (observable, oldValue, newValue) ->
                        updateSums(leistungRoot.betragAngebotVarianteProperty().get(), newValue));
        // Shows zero totals until the deferred tree build sets the root sums.
        updateSums(BigDecimal.ZERO, BigDecimal.ZERO);

        // A table-level menu with only the search entry, used when no row is there to supply one;
        // each later row-factory call replaces it with the row menu.
        ContextMenu tblLeistungsverzeichnisContextMenuEmpty = new ContextMenu();
        tblLeistungsverzeichnis.setContextMenu(tblLeistungsverzeichnisContextMenuEmpty);

        MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_SUCHEN));
        searchMenuItem.setMnemonicParsing(false);
        searchMenuItem.setAccelerator(searchKeyCodeCombination);
        tblLeistungsverzeichnisContextMenuEmpty.getItems().add(searchMenuItem);
        searchMenuItem.setOnAction(event -> handleButtonSearch());
    }

    /**
     * Makes the variant Masse of the selected positions match the Massbuch Masse. A first pass
     * only collects the planned changes as text. If there are any, they are shown for confirmation
     * with optional descriptions, and a second pass recomputes and applies them. The details are
     * refreshed on a later pulse either way.
     */
    protected void handleMasseVarianteWieMassbuch() {
        if (!tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().isEmpty()) {
            Gruppe teilabschnitt = projectCache.getInformation().getTeilabschnitt();

            List<String> plannedChanges = new ArrayList<>();
            for (Leistung3AngebotVariante l3av : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems()) {
                handleMasseVarianteWieMassbuch(l3av, teilabschnitt, false, plannedChanges, null, null);
            }

            if (!plannedChanges.isEmpty()) {
                String listChanges = String.join("\n", plannedChanges);

                Alert dialog = new Alert(Alert.AlertType.CONFIRMATION);
                dialog.setTitle(resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_MASSE_ABRECHNUNG_ANPASSEN_TITLE));
                dialog.setHeaderText(resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_MASSE_ABRECHNUNG_ANPASSEN_HEADER_TEXT));

                // TextField.getText returns an empty string for an untouched field, so the
                // confirmed pass always passes non-null texts and both language descriptions are
                // added, possibly empty.
                TextField tfDe = new TextField();
                tfDe.setPromptText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_BESCHREIBUNG_DE));
                TextField tfIt = new TextField();
                tfIt.setPromptText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_BESCHREIBUNG_IT));
                TextArea textArea = new TextArea(listChanges);
                textArea.setEditable(false);
                textArea.setWrapText(true);
                textArea.setMaxWidth(Double.MAX_VALUE);
                textArea.setMaxHeight(Double.MAX_VALUE);
                GridPane.setVgrow(textArea, Priority.ALWAYS);
                GridPane.setHgrow(textArea, Priority.ALWAYS);
                GridPane expContent = new GridPane();
                expContent.setMaxWidth(Double.MAX_VALUE);
                expContent.add(tfDe, 0, 0);
                expContent.add(tfIt, 0, 1);
                expContent.add(textArea, 0, 2);

                BorderPane bp = new BorderPane();
                bp.setCenter(expContent);
                Label labelInfo = new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_MASSE_ABRECHNUNG_ANPASSEN_CONTENT_INFO));
                labelInfo.setWrapText(true);
                labelInfo.setStyle("-fx-background-color: RGB(255,255,0, 0.1); -fx-padding: 5 5 5 5;");
                bp.setTop(labelInfo);

                dialog.getDialogPane().setContent(bp);

                if (owner != null) {
                    dialog.initOwner(owner);
                }

                Optional<ButtonType> result = dialog.showAndWait();
                // The apply pass recomputes every change from the current lists instead of reusing
                // the text lines shown in the dialog.
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    for (Leistung3AngebotVariante l3av : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems()) {
                        handleMasseVarianteWieMassbuch(l3av, teilabschnitt, true, plannedChanges, tfDe.getText(), tfIt.getText());
                    }
                }
            }
            // The refresh is deferred so it runs after the dialog has closed and all changes are
            // made.
            Platform.runLater(() -> {
                updateDetails(tblLeistungsverzeichnis.getSelectionModel().getSelectedItem());
            });
        }
    }

    /**
     * For a leaf that passes the current filter and has bf, compares per Teilabschnitt the
     * Massbuch Masse with the variant's effective Masse and either records the difference as text
     * or adds one MasseVariante with that difference. Rows hidden by the filter are skipped.
     * Non-leaf rows recurse into their children.
     */
    private void handleMasseVarianteWieMassbuch(Leistung3AngebotVariante l3av, Gruppe teilabschnitt, boolean doChange,
                                                List<String> plannedChanges, String descDe, String descIt) {
        if (l3av.isLeaf()) {
            //only for 'Blattpossitionen'
            if (containedInFilteredList(l3av) && l3av.bf != null) {
                List<Optional<String>> tas = new ArrayList<>();
                // With Teilabschnitt values defined, the first key is "" and one key follows per
                // value id; without them a single empty Optional is used. Each key is compared on
                // its own.
                if (teilabschnitt != null && !teilabschnitt.getWert().isEmpty()) {
                    tas.add(Optional.of(""));
                    for (Gruppe.Wert gw : teilabschnitt.getWert()) {
                        tas.add(Optional.of(gw.getId()));
                    }
                } else {
                    tas.add(Optional.empty());
                }
                for (Optional<String> ta : tas) {
                    // A missing Massbuch Masse counts as zero.
                    BigDecimal bdMassbuch = MassenUtil.getMasse(l3av.bf.getMasseBaufortschritt(), ta, projectCache);
                    if (bdMassbuch == null) {
                        bdMassbuch = BigDecimal.ZERO;
                    }
                    if (teilabschnitt != null && !teilabschnitt.getWert().isEmpty()) {
                        // Runs before the tender Masse is read, in both the planning and the
                        // applying pass.
                        MassenUtil.fixUnknownTeilabschnitte(l3av.l.getMasse(), teilabschnitt.getWert(), true);
                    }
                    BigDecimal bdA = MassenUtil.getMasse(l3av.l.getMasse(), ta, projectCache);
                    bdA = bdA == null ? BigDecimal.ZERO : bdA;
                    BigDecimal bdV = MassenUtil.getMasse(l3av.bf.getMasseVariante(), ta, projectCache);
                    // The variant's effective Masse is the tender Masse plus the variant entries.
                    // For an Eventualposition the tender Masse is taken back out, so only the
                    // variant entries count.
                    BigDecimal bdVariante = bdA;
                    if (bdV != null) {
                        bdVariante = bdVariante.add(bdV);
                    }
                    if (l3av.l.isEventualPosition() != null && l3av.l.isEventualPosition()) {
                        bdVariante = bdVariante.subtract(bdA);
                    }

                    // With Massbuch 120, tender 100 and variant entries +10, the change is 120 -
                    // 110 = 10. A zero change adds nothing, so a position that already matches is
                    // left as it is.
                    BigDecimal bdChange = bdMassbuch.subtract(bdVariante);
                    if (bdChange.compareTo(BigDecimal.ZERO) != 0) {
                        if (doChange) {
                            MasseVariante mb = VarianteUtil.createMasseVariante(projectCache.getAbrechnung());

                            // Only a non-blank key is stored; the "" key leaves the new entry
                            // without a Teilabschnitt.
                            if (ta.isPresent()) {
                                String sTa = ta.get();
                                sTa = sTa.trim();
                                if (!sTa.isEmpty()) {
                                    mb.setTeilabschnitt(sTa);
                                }
                            }
                            if (descDe != null) {
                                LanguageString lsDe = new LanguageString();
                                mb.getBeschreibung().add(lsDe);
                                lsDe.setLang("de");
                                lsDe.setValue(descDe);
                            }
                            if (descIt != null) {
                                LanguageString lsIt = new LanguageString();
                                mb.getBeschreibung().add(lsIt);
                                lsIt.setLang("it");
                                lsIt.setValue(descIt);
                            }
                            // The whole difference goes into field F as a plain number string, for
                            // example "10" or "-3.5".
                            mb.setF(bdChange.toPlainString());

                            // When every existing variant entry is empty, such as the placeholder
                            // row that updateDetailsMasseneingabe inserts, they are all removed,
                            // so the new entry becomes the only one.
                            boolean allUnset = true;
                            for (MasseVariante mv : l3av.bf.getMasseVariante()) {
                                if (!MassenUtil.isAllUnset(mv)) {
                                    allUnset = false;
                                    break;
                                }
                            }
                            if (allUnset) {
                                l3av.bf.getMasseVariante().clear();
                            }
                            l3av.bf.getMasseVariante().add(mb);

                            updateDetails(l3av);
                        } else {
                            // A planned line reads like "02.01.003: 10" followed by tabs and "(120
                            // vs. 110)", that is, the change and then the Massbuch and variant
                            // Masse it came from.
                            plannedChanges.add(l3av.getIdComposed()+": "+bdChange+"\t\t("+bdMassbuch+" vs. "+bdVariante+")");
                        }
                    }
                }
            }
        } else {
            for (Leistung3AngebotVariante child : l3av.getSubLeistungenAngebotVariante()) {
                handleMasseVarianteWieMassbuch(child, teilabschnitt, doChange, plannedChanges, descDe, descIt);
            }
        }
    }

    /**
     * Style class names that the cell renderers add and remove; the matching colours are defined
     * in the stylesheets.
     */
    final String cssPro1 = "analysisPro1Cell";
    final String cssPro2 = "analysisPro2Cell";
    final String cssContra1 = "analysisContra1Cell";
    final String cssContra2 = "analysisContra2Cell";

    //Clear style
    void removeProContraStyle(ObservableList<String> css) {
        // ObservableList.remove(Object) removes only the first occurrence. Every renderer calls
        // this before setProContraStyle adds one class, so each class is present at most once.
        css.remove(cssPro1);
        css.remove(cssPro2);
        css.remove(cssContra1);
        css.remove(cssContra2);
    }

    //Show style
    void setProContraStyle(ObservableList<String> css, BigDecimal perc) {
        //Set pro/kontra-Style if necessary
        if (perc != null && perc.compareTo(BigDecimal.ZERO) != 0) {
            // Positive deltas are contra and negative ones pro; beyond 20 in either direction the
            // stronger class is used. For example, 35 gives analysisContra2Cell, 5 gives
            // analysisContra1Cell, -5 gives analysisPro1Cell and -25 gives analysisPro2Cell. Zero
            // or null adds nothing.
            if (perc.compareTo(BigDecimal.ZERO) > 0) {
                //Contra
                if (perc.compareTo(BigDecimal.valueOf(20)) > 0) {
                    css.add(cssContra2);
                } else {
                    css.add(cssContra1);
                }
            } else {
                //Pro
                if (perc.compareTo(BigDecimal.valueOf(-20)) < 0) {
                    css.add(cssPro2);
                } else {
                    css.add(cssPro1);
                }
            }
        }
    }

    private boolean containedInFilteredList(Leistung3AngebotVariante l3) {
        // A linear contains over the filtered list, so the recursive Massbuch check scans it once
        // per leaf.
        return tableFilter.getFilteredList().contains(l3);
    }

    @FXML
    protected void handleButtonSearch() {
        try {
            List<Leistung3AngebotVariante> sortedFilteredData = new ArrayList<>();
            for (Leistung3AngebotVariante lvg : tableFilter.getFilteredList()) {
                if (containedInFilteredList(lvg)) {
                    sortedFilteredData.add(lvg);
                }
            }
            sortedFilteredData.sort(new Position3View.Position3Comparator());

            LeistungSearchStage<Leistung3AngebotVariante> searchStage = new LeistungSearchStage<>();
            searchStage.handleButtonSearch(sortedFilteredData, tblLeistungsverzeichnis, owner, projectCache.getInformation());
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    @FXML
    protected void handleAddMasse() {
        try {
            Leistung3AngebotVariante l3 = tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get();
            if (l3 != null) {
                MasseVariante mb = VarianteUtil.createMasseVariante(projectCache.getAbrechnung());
                int selIndex = tblMasse.getSelectionModel().getSelectedIndex();
                // With four rows and row 1 selected, a matching variant inserts at 2 and selects
                // 2; selecting the last row, or none, falls through to appending at index 4.
                if (selIndex >= 0 && selIndex < detailDataMassen.size() - 1) {
                    if (detailDataMassen.get(selIndex).bm.getVariante().equals(mb.getVariante())) {
                        l3.bf.getMasseVariante().add(selIndex + 1, mb);
                        TableUtil.scrollToAndSelect(tblMasse, selIndex + 1);
                    } else {
                        l3.bf.getMasseVariante().add(mb);
                        TableUtil.scrollToAndSelect(tblMasse, l3.bf.getMasseVariante().size() - 1);
                    }
                } else {
                    l3.bf.getMasseVariante().add(mb);
                    TableUtil.scrollToAndSelect(tblMasse, l3.bf.getMasseVariante().size() - 1);
                }
                updateDetails(l3);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    @FXML
    protected void handleCopyMasse() {//ctrl+c
        try {
            ObservableList<Masse3Variante> selectedItems = tblMasse.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                List<Masse> massen = new ArrayList<>();
                for (Masse3Variante m3 : selectedItems) {
                    massen.add(m3.m);
                }
                ClipboardUtil.exportMassen(massen, projectCache.getInformation().getTeilabschnitt());
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    @FXML
    protected void handlePasteMasse() {//ctrl+v
        try {
            List<Masse> massen = ClipboardUtil.importMassenWithoutZwischensummen(
                    this.projectCache.getInformation().getTeilabschnitt());
            List<Leistung3AngebotVariante> selItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
            if (selItems != null && selItems.size() == 1) {
                Leistung3AngebotVariante l3 = selItems.getFirst();
                if (l3.bf != null) {
                    List<MasseVariante> mvs = new ArrayList<>();
                    for (Masse m : massen) {
                        MasseVariante mv = VarianteUtil.createMasseVariante(projectCache.getAbrechnung());
                        for (LanguageString b : m.getBeschreibung()) {
                            // Adds the same LanguageString objects the import returned; they are
                            // not copied here.
                            mv.getBeschreibung().add(b);
                        }
                        mv.setA(m.getA());
                        mv.setB(m.getB());
                        mv.setC(m.getC());
                        mv.setD(m.getD());
                        mv.setE(m.getE());
                        mv.setF(m.getF());
                        mv.setTeilabschnitt(m.getTeilabschnitt());
                        mvs.add(mv);
                    }
                    if (!mvs.isEmpty()) {
                        MasseVariante mv0 = mvs.getFirst();

                        int selIndex = tblMasse.getSelectionModel().getSelectedIndex();
                        // When the selected row is not the last and has the same variant as the
                        // pasted entries, they go there: an empty selected row is replaced,
                        // otherwise they follow it. For rows [a, b, c, d], b selected and
                        // non-empty, and two pasted entries, they land at 2 and 3, and index 3 is
                        // selected.
                        if (selIndex >= 0 && selIndex < detailDataMassen.size() - 1
                                && detailDataMassen.get(selIndex).bm.getVariante().equals(mv0.getVariante())) {
                            if (MassenUtil.isAllUnset(l3.bf.getMasseVariante().get(selIndex))) {
                                l3.bf.getMasseVariante().remove(selIndex);
                            } else {
                                selIndex++;
                            }
                            l3.bf.getMasseVariante().addAll(selIndex, mvs);
                            TableUtil.scrollToAndSelect(tblMasse, selIndex + mvs.size() - 1);
                        } else {
                            // Otherwise the entries are appended; a trailing empty row is dropped
                            // first, so the placeholder row does not stay in front of the pasted
                            // data.
                            if (!l3.bf.getMasseVariante().isEmpty()) {
                                int lastIndex = l3.bf.getMasseVariante().size() - 1;
                                if (MassenUtil.isAllUnset(l3.bf.getMasseVariante().get(lastIndex))) {
                                    l3.bf.getMasseVariante().remove(lastIndex);
                                }
                            }
                            l3.bf.getMasseVariante().addAll(mvs);
                            TableUtil.scrollToAndSelect(tblMasse, l3.bf.getMasseVariante().size() - 1);
                        }
                        updateDetails(l3);
                    }
                }
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    @FXML
    protected void handleRemoveMasse() {//delete
        handleDeleteMasse(false);
    }

    protected void handleDeleteMasse(boolean copy) {
        // Removes the selected Masse rows that are not editing-blocked, asking first unless every
        // selected row is empty. The copy for a cut happens only after that confirmation, so
        // cutting only empty rows copies nothing.
        try {
            ObservableList<Masse3Variante> selectedItems = tblMasse.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                int cntUnsets = 0;
                for (Masse3Leistung m3 : selectedItems) {
                    if (MassenUtil.isAllUnset(m3.m)) {
                        cntUnsets++;
                    }
                }
                // Counts empty rows to decide on the dialog: for three selected rows of which one
                // is empty, the dialog appears with the count three.
                if (cntUnsets != selectedItems.size()) {
                    //Show warning dialog, when not all selected items are 'empty'
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHEN));
                    alert.setHeaderText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHE_POSITIONEN,
                            selectedItems.size()));
                    alert.setContentText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_FORTFAHREN));

                    if (owner != null) {
                        alert.initOwner(owner);
                    }
                    Optional<ButtonType> result = alert.showAndWait();
                    if (!result.isPresent() || result.get() != ButtonType.OK) {
                        return;
                    } else {
                        if (copy) {
                            handleCopyMasse();
                        }
                    }
                }

                // Blocked rows are skipped silently, even after the user confirmed the deletion of
                // all of them.
                for (Masse3Variante m3 : selectedItems) {
                    if (m3.isEditableBlocked()) {
                        continue;
                    }
                    m3.l3ab.bf.getMasseVariante().remove(m3.bm);
                }
                // Every selected row belongs to the same position, since tblMasse only shows the
                // selected one, so refreshing through the first row covers them all.
                updateDetails(selectedItems.getFirst().l3ab);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    @FXML
    protected void handleMasseMoveUp() {
        try {
            ObservableList<Masse3Variante> selectedItems = tblMasse.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                if (selectedItems.size() == 1) {
                    Masse3Variante ti = selectedItems.getFirst();
                    if (!ti.isEditableBlocked()) {
                        // The index in bf.getMasseVariante() is also used for detailDataMassen,
                        // because both lists have the same order.
                        int index = ti.l3ab.bf.getMasseVariante().indexOf(ti.m);
                        if (index > 0) {
                            Masse3Variante mbfBefore = detailDataMassen.get(index - 1);
                            if (!mbfBefore.isEditableBlocked()) {
                                Collections.swap(ti.l3ab.bf.getMasseVariante(), index, index - 1);
                                if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                                    updateDetailsMasseneingabe(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
                                } else {
                                    updateDetailsMasseneingabe(null);
                                }
                                TableUtil.scrollToAndSelect(tblMasse, index - 1);
                            }
                        }
                    }
                } else {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION,
                            resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_NUR_EINE_ZEILE_AUSWAEHLEN));
                    if (owner != null) {
                        alert.initOwner(owner);
                    }
                    alert.showAndWait();
                }
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    @FXML
    protected void handleMasseMoveDown() {
        try {
            ObservableList<Masse3Variante> selectedItems = tblMasse.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                if (selectedItems.size() == 1) {
                    Masse3Variante ti = selectedItems.getFirst();
                    if (!ti.isEditableBlocked()) {
                        int index = ti.l3ab.bf.getMasseVariante().indexOf(ti.m);
                        if (index != ti.l3ab.bf.getMasseVariante().size() - 1) {
                            Collections.swap(ti.l3ab.bf.getMasseVariante(), index, index + 1);
                            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                                updateDetailsMasseneingabe(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
                            } else {
                                updateDetailsMasseneingabe(null);
                            }
                            TableUtil.scrollToAndSelect(tblMasse, index + 1);
                        }
                    }
                } else {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION,
                            resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_NUR_EINE_ZEILE_AUSWAEHLEN));
                    if (owner != null) {
                        alert.initOwner(owner);
                    }
                    alert.showAndWait();
                }
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    protected void reloadTableMasseWidthChange() {
        // Reapplies the column layout for the current width, used when columns are shown or
        // hidden.
        handleTableMasseWidthChange(tblMasse.widthProperty().get());
    }

    protected void handleTableMasseWidthChange(Number newTableWidthValue) {
        // Passes 120 and the two description columns to TableUtil.adjustColumnsToGrow for the new
        // width; the null check covers calls before injection.
        if (tblMasse != null) {
            TableUtil.adjustColumnsToGrow(tblMasse, newTableWidthValue, 120, colBeschreibungDe, colBeschreibungIt);
        }
    }

    /**
     * By changing the table width, I want automatically also the columns width to be adjusted
     */
    protected void reloadTableLeistungsverzeichnisWidthChange() {
        //when changing visibility of cols, also adjust visible columns
        handleTableLeistungsverzeichnisWidthChange(tblLeistungsverzeichnis.widthProperty().get());
    }

    /**
     * By changing the table width, I want automatically also the columns width to be adjusted
     *
     * @param newTableWidthValue
     */
    protected void handleTableLeistungsverzeichnisWidthChange(Number newTableWidthValue) {
        if (tblLeistungsverzeichnis != null) {
            // Same as for tblMasse, but with 150 and the two short-description columns of the
            // position table.
            TableUtil.adjustColumnsToGrow(tblLeistungsverzeichnis, newTableWidthValue, 150, colDescriptionShortDe, colDescriptionShortIt);
        }
    }

    void updateDetails(Leistung3AngebotVariante l3a) {
        // Refreshes every detail area for one row or, with null, clears them. The Masse table
        // comes first, so the selection sums at the end see the rebuilt rows. With projectCache
        // still null, the detail controller gets a null project.
        updateDetailsMasseneingabe(l3a);
        Project proj = projectCache == null ? null : projectCache.getProject();
        leistungDetailsController.updateDetails(l3a, proj, true, null);
        leistungTextController.updateText(l3a, true);
        leistungZusatzinfoController.updateText(l3a, true);
        updatePreisanalyseTab(l3a);
        updateBildTab(l3a);
        updateSumMasseSelection();
    }

    void updateBildTab(Leistung3 l3) {
        // Loads the Bild layout only once, on the first non-null row, and then only passes the
        // row's pictures. A null row leaves the tab unchanged, and the tab content is always
        // disabled, so pictures can only be viewed.
        if (l3 != null) {
            if (bilderController == null) {
                try {
                    resourceBundleBilder = ResourceBundle.getBundle("eu/beltelix/myava/BilderLayout");
                    FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(
                            "eu/beltelix/myava/BilderLayout.fxml"), resourceBundleBilder);
                    Node node = fxmlLoader.load();
                    bilderController = fxmlLoader.getController();
                    tabBild.setContent(node);
                } catch (IOException e) {
                    LOGGER.warning(e.getMessage());
                    DialogUtil.showAlertDialog(e, owner);
                }
            }
            if (l3.bildProperty() != null) {
                if (bilderController != null) {
                    bilderController.updateBilder(l3.getBilder());
                }
            }
            //Always disable
            tabBild.getContent().setDisable(true);
        }
    }

    void updatePreisanalyseTab(Leistung3AngebotVariante l3) {
        // Loads a fresh Preisanalyse layout on every leaf selection and fills it with the row's
        // analysis, the project defaults and props. It stays enabled only when the row's
        // LeistungPosition is, by identity, one of the top-level entries of the Abrechnung's
        // Neupreis list. Non-leaf rows and null clear the tab.
        if (l3 != null && l3.isLeaf()) {//only for 'Blattpossitionen'
            try {
                ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/PreisanalyseLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(
                        "eu/beltelix/myava/PreisanalyseLayout.fxml"), resourceBundle);
                Node node = fxmlLoader.load();
                PreisanalyseLayoutController layoutController = fxmlLoader.getController();
                layoutController.updateData(l3.getPreisanalyse(),projectCache.getPreisanalyseDefaults(),props,null);
                tabPreisanalyse.setContent(node);
                //only editable for new price positions
                boolean disable = true;
                Project.Abrechnung abrechnung = projectCache.getAbrechnung();
                for(LeistungPosition lp: abrechnung.getNeupreis()){
                    if(lp == l3.l){
                        disable = false;
                        break;
                    }
                }
                tabPreisanalyse.getContent().setDisable(disable);
            } catch (IOException e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, owner);
            }
        } else {
            tabPreisanalyse.setContent(null);
        }
    }

    /**
     * Row indices of the Massen lines that must not be edited.
     */
    final ObservableMap<Integer, Boolean> editableBlocked = FXCollections.observableHashMap();

    /**
     * Gives the editable Masse cells a way to add a row: each call runs handleAddMasse and returns
     * null.
     */
    class CallableAdd implements Callable<Void> {
        @Override
        public Void call() {
            handleAddMasse();
            return null;
        }
    }

    void updateDetailsMasseneingabe(Leistung3AngebotVariante l3a) {
        // Rebuilds detailDataMassen and editableBlocked from scratch for one row. null disables
        // the Masse table and toolbar; a leaf enables them and lists its MasseVariante entries;
        // any other row disables them and shows the leaf-only placeholder.
        if (detailDataMassen != null) {
            detailDataMassen.clear();
        }
        editableBlocked.clear();

        if (l3a == null) {
            tblMasse.setDisable(true);

            toolBarMasse.setDisable(true);
            for (Node n : toolBarMasse.getItems()) {
                n.setDisable(true);
            }
        } else if (l3a.isLeaf()) {//only for 'Blattpossitionen'
            tblMasse.setDisable(false);
            tblMasse.setEditable(true);

            toolBarMasse.setDisable(false);

            for (Node n : toolBarMasse.getItems()) {
                n.setDisable(false);
            }

            if (l3a.bf != null) {
                if (l3a.bf.getMasseVariante().isEmpty()) {
                    //Otherwise I would need to disable the complete table tblMasse
                    MasseVariante mbf = VarianteUtil.createMasseVariante(projectCache.getAbrechnung());
                    l3a.bf.getMasseVariante().add(mbf);
                }
                // Index i here is both the table row and the list index, so editableBlocked keys
                // match the rows the cells ask about.
                for (int i = 0; i < l3a.bf.getMasseVariante().size(); i++) {
                    MasseVariante m = l3a.bf.getMasseVariante().get(i);
                    Masse3Variante m3b = new Masse3Variante(m, l3a, projectCache.getProject(), projectCache);
                    detailDataMassen.add(m3b);
                    if (m3b.isEditableBlocked()) {
                        editableBlocked.put(i, Boolean.TRUE);
                    }
                }
            }

            // With differenzDisabled the rows are still listed, but the table and toolbar are
            // locked again, so the view is read only.
            if (differenzDisabled) {
                tblMasse.setDisable(true);
                tblMasse.setEditable(false);

                toolBarMasse.setDisable(true);
                for (Node n : toolBarMasse.getItems()) {
                    n.setDisable(true);
                }
            }
        } else {
            tblMasse.setDisable(true);
            tblMasse.setEditable(false);

            toolBarMasse.setDisable(true);
            for (Node n : toolBarMasse.getItems()) {
                n.setDisable(true);
            }

            tblMasse.setPlaceholder(new Label(resourceBundleHelper.
                    getResourceString(RESOURCE_KEY_TBL_PLACEHOLER_MASSENEINGABE_NUR_BLATTPOSITIONEN)));
        }
    }

    public boolean indexExists(final List<?> list, final int index) {
        // True for 0 up to size minus one, for example 0, 1 and 2 for a list of three.
        return index >= 0 && index < list.size();
    }

    public void updateData(ProjectCache projectCache, Properties props) {
        // Same as the three-argument form with differenzDisabled false, which keeps colouring and
        // editing on.
        updateData(projectCache, props, false);
    }

    /**
     * Start index and count of the dynamic column blocks inserted on the previous call, or -1
     * before the first one. The next call removes exactly that many columns at that index before
     * inserting new ones.
     */
    int indexGruppenStart = -1;
    int indexGruppenCount = -1;
    int indexVarianteStart = -1;
    int indexVarianteCount = -1;
    int indexBaufortschritteStart = -1;
    int indexBaufortschritteCount = -1;
    //Special case: when only overview is shown, then all details from variants shall be shown
    public void updateDataOverview(ProjectCache projectCache) {
        // Hides the detail node and the Masse tabs, then loads the data through updateData, which
        // resets contextMenuEditingDisabled. It is set to true only afterwards, so rows created
        // later get menus without editing entries.
        masterDetailPane.setShowDetailNode(false);
        tabPaneMasseneingabe.setVisible(false);
        tabPaneMasseneingabe.setManaged(false);

        // props is the value stored by an earlier updateData call, or null when there was none, in
        // which case no column layout is restored.
        updateData(projectCache, props, false);

        contextMenuEditingDisabled = true;

        colBaufortschritte.clear();
        colBaufortschritteId.clear();
        // The Baufortschritt columns are removed before the variant columns; they were inserted
        // after colMasseVariante, so removing them first leaves the stored variant start in place
        // when colMasseVariante follows the variant block.
        if (indexBaufortschritteStart >= 0) {
            for (int i = 0; i < indexBaufortschritteCount; i++) {
                tblLeistungsverzeichnis.getColumns().remove(indexBaufortschritteStart);
            }
        }
        colVarianten.clear();
        colVariantenId.clear();
        if (indexVarianteStart >= 0) {
            for (int i = 0; i < indexVarianteCount; i++) {
                tblLeistungsverzeichnis.getColumns().remove(indexVarianteStart);
            }
        }
        ObservableList<TableColumn<Leistung3AngebotVariante, ?>> columns = tblLeistungsverzeichnis.getColumns();

        // The variant columns go right after colMasseAusschreibung. With two variants the headers
        // are "1. Variante" and "2. Variante", mapped to indices 0 and 1.
        int indexMasseAusschreibung = columns.indexOf(colMasseAusschreibung);
        indexMasseAusschreibung++;
        indexVarianteStart = indexMasseAusschreibung;
        indexVarianteCount = projectCache.getAbrechnung().getVariante().size();
        for (int i = 0; i < projectCache.getAbrechnung().getVariante().size(); i++) {
            String name = (i+1) + ". "+"Variante";
            TableColumn<Leistung3AngebotVariante, BigDecimal> colVariante = new TableColumn<>(name);
            colVariante.setId("colVariante" + i);
            colVariante.setStyle("-fx-alignment: CENTER-RIGHT;");
            colVariante.setPrefWidth(50);
            columns.add(indexMasseAusschreibung++, colVariante);
            colVarianten.add(colVariante);
            colVariante.setSortable(false);

            // The loop index is copied into an effectively final local so each column's lambda
            // reads its own variant.
            int finalI = i;
            colVariante.setCellValueFactory(cellData -> cellData.getValue().masseVarianteProperty(finalI));
            colVariantenId.put(colVariante, finalI);

            colVariante.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter()));
        }

        // The Baufortschritt columns go right after colMasseVariante and start hidden; they appear
        // only through the table menu.
        int indexMasseVariante = columns.indexOf(colMasseVariante);
        indexMasseVariante++;
        indexBaufortschritteStart = indexMasseVariante;
        indexBaufortschritteCount = projectCache.getAbrechnung().getBaufortschritt().size();
        List<Integer> bfsIds = new ArrayList<>();
        for (int i = 0; i < projectCache.getAbrechnung().getBaufortschritt().size(); i++) {
            bfsIds.add(i+1);
        }
        // A project copy prepared by BaufortschrittUtil decides whether one more open column is
        // needed: when its sorted Abrechnung positions are not empty, an id of null is added. With
        // three Baufortschritte that gives numbers 1, 2, 3 and null, and four columns.
        Project projCopy = BaufortschrittUtil.getProjectCopyForBaufortschritt(projectCache, null, false);
        ProjectCache projectCacheCopy = new ProjectCache(projCopy);
        if (!projectCacheCopy.getLeistungenAllSortedAbrechnung().isEmpty()) {
            //-> here we need to add logical column to show future baufortschritt
            indexBaufortschritteCount++;
            bfsIds.add(null);
        }
        for (Integer i : bfsIds) {
            String name = i != null ? i+". "+resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_BAUFORTSCHRITT)
                    : resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_BAUFORTSCHRITT_OFFEN);
            TableColumn<Leistung3AngebotVariante, BigDecimal> colBF = new TableColumn<>(name);
            // The open column's id is just "colBaufortschritt", with no number.
            colBF.setId("colBaufortschritt" + (i==null?"":i));
            colBF.setStyle("-fx-alignment: CENTER-RIGHT;");
            colBF.setVisible(false);
            colBF.setPrefWidth(50);
            columns.add(indexMasseVariante++, colBF);
            colBaufortschritte.add(colBF);
            colBF.setSortable(false);

            Integer finalI = i;
            colBF.setCellValueFactory(cellData -> cellData.getValue().masseBaufortschrittProperty(finalI));
            colBaufortschritteId.put(colBF, finalI);

            colBF.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter()));
        }
    }

    /**
     * Loads a project into the view and can be called again for a new project or mode. It stores
     * the cache and flags, sets language-based column visibility, removes and re-inserts the group
     * columns, creates tableFilter and restores the saved column layout. The row tree is then
     * built on a later FX pulse while the progress bar shows.
     */
    public void updateData(ProjectCache projectCache, Properties props, boolean differenzDisabled) {
        this.projectCache = projectCache;
        this.props = props;

        Information information = projectCache.getInformation();

        this.differenzDisabled = differenzDisabled;
        this.contextMenuEditingDisabled = differenzDisabled;
        // Column language follows the project's language setting; only the columns of the other
        // language are hidden, and none are shown again here.
        Locale localeCurrent = LanguageResourceBundle.getLocalee(information.getLang());
        if (localeCurrent == Locale.ITALY) {
            colDescriptionShortDe.setVisible(false);
            colMasseinheitDe.setVisible(false);
        } else {
            colDescriptionShortIt.setVisible(false);
            colMasseinheitIt.setVisible(false);
        }
        // In this mode the variant amount column is hidden and, further down, the offer and delta
        // columns are removed.
        if (differenzDisabled) {
            colBetragVariante.setVisible(false);
        }

        // Makes sure the project has a selected offer; every row built below uses this offer.
        this.angebot = AngebotUtil.makeSureAngebotExistsAndIsSelected(projectCache.getProject());

        rangeEnable.clear();
        rangeEnable.add(BaufortschrittUtil.getPossibleRange(projectCache.getAbrechnung()));

        // Old rows are removed at once; the new ones arrive only in the deferred build.
        detailData.clear();

        ProjectCache.Precision precision = projectCache.getMassenPrecision();
        // The result column shows Masse with the project's precision, so its cell factory is
        // replaced on every load.
        if (colErgebnis != null) {
            colErgebnis.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(precision.precision)));
        }

        if (sortedList != null) {
            // Sorts by Kodex, numeric or not per the project information, and takes the
            // Abrechnung's Neupreis ids into account, as Position3Comparator receives them.
            sortedList.comparatorProperty().set(new Position3View.Position3Comparator(
                    ProjectUtil.isKodexSortingNumeric(information),
                    ProjectUtil.getAbrechnungNeupreisIDs(projectCache.getAbrechnung())));
        }

        //COLGROUPS
        colGroups.clear();
        colGroupsId.clear();
        // Removes the group columns of the previous call using the stored start and count, so
        // repeated calls do not stack them.
        if (indexGruppenStart >= 0) {
            for (int i = 0; i < indexGruppenCount; i++) {
                tblLeistungsverzeichnis.getColumns().remove(indexGruppenStart);
            }
        }
        if (tblLeistungsverzeichnis != null) {
            // These two columns are taken out of the table, not hidden, so they cannot be shown
            // through the table menu.
            if (differenzDisabled) {
                tblLeistungsverzeichnis.getColumns().remove(colBetragAngebot);
                tblLeistungsverzeichnis.getColumns().remove(colBetragDelta);
            }

            ObservableList<TableColumn<Leistung3AngebotVariante, ?>> columns = tblLeistungsverzeichnis.getColumns();

            // Group columns start right after colArbeitskategorie, one per Gruppe in the project
            // information. Each one shows that group's value for the row and is mapped to its id
            // for the export.
            int indexNext = columns.indexOf(colArbeitskategorie);
            indexNext++;
            indexGruppenStart = indexNext;
            List<Gruppe> gruppen = information.getGruppe();
            indexGruppenCount = gruppen.size();
            for (Gruppe g : gruppen) {
                String name = g.getName();
                TableColumn<Leistung3AngebotVariante, String> colGroup = new TableColumn<>(name);
                // The column id is "col" plus the group name, so two groups with the same name get
                // the same id.
                colGroup.setId("col" + name);
                colGroup.setPrefWidth(50);
                columns.add(indexNext++, colGroup);
                colGroups.add(colGroup);
                colGroup.setSortable(false);
                colGroup.setCellValueFactory(cellData -> cellData.getValue().gruppeProperty(g.getId()));
                colGroupsId.put(colGroup, g.getId());
            }

            // The leading null entry stands for no Teilabschnitt in the combo box; the others wrap
            // each defined value.
            ObservableList<Teilabschnitt> teilabschnitte = FXCollections.observableArrayList();
            teilabschnitte.add(null);
            for (Gruppe.Wert w : projectCache.getInformation().getTeilabschnitt().getWert()) {
                teilabschnitte.add(new Teilabschnitt(w));
            }
            colTeilabschnitt.setCellFactory(column -> new BlockedAutoShowComboBoxTableCell<Masse3Variante, Teilabschnitt>(
                    i -> Bindings.valueAt(editableBlocked, i).isNull(), Teilabschnitt.getTeilabschnittConverter(teilabschnitte), teilabschnitte) {
            });

            // Writes the chosen Teilabschnitt back to the row at the edited index; tblMasse is
            // never sorted, so the index matches.
            colTeilabschnitt.setOnEditCommit(t -> {
                Teilabschnitt newT = t.getNewValue();

                ObservableList<Masse3Variante> items = t.getTableView().getItems();
                TablePosition<Masse3Variante, Teilabschnitt> tablePosition = t.getTablePosition();
                Masse3Leistung fieldRow = items.get(tablePosition.getRow());
                fieldRow.setTeilabschnitt(newT);
            });
            if (projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
                colTeilabschnitt.setVisible(false);
            }
            // Created after the group columns exist; ColumnFilter2Leistung3AngebotVariante checks
            // colGroups when it evaluates rows.
            tableFilter = new TableFilter2Leistung3AngebotVariante(tblLeistungsverzeichnis, false);
            tableFilter.setSearchStrategy(SearchStrategy.getLeadingSearchStrategy());
            updateToolTip();
        }

        if (props != null) {
            //Restore table column size and position when app opened again
            TableUtil.restoreTableWidthVisibilityPosition(tblLeistungsverzeichnis, props, "TBL_VARIANTE_");
            TableUtil.listenTableWidthVisibilityPosition(tblLeistungsverzeichnis, props, "TBL_VARIANTE_");
        }

        // The root is emptied and bound to the current offer before the deferred build adds the
        // new children.
        leistungRoot.getSubLeistungen().clear();
        leistungRoot.getSubLeistungenAngebotVariante().clear();
        leistungRoot.setProjectAngebot(projectCache.getInformation().getAusschreibungTyp(), angebot);
        List<LeistungPosition> leistungen = projectCache.getLeistungenAllSortedAbrechnung();

        if (tblLeistungsverzeichnis != null) {
            // With no positions the placeholder says there are no entries; otherwise it says the
            // data is loading until the deferred build fills the table.
            if (leistungen.isEmpty()) {
                tblLeistungsverzeichnis.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_KEINE_EINTRAEGE)));
            } else {
                tblLeistungsverzeichnis.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_DATEN_WERDEN_GELADEN)));
            }
        }
        if (progressBar != null) {
            progressBar.setVisible(true);
        }
        // Neupreis unit prices are gathered and empty Massbuch entries removed before the rows are
        // built, so every row sees the cleaned Abrechnung.
        Map<String, BigDecimal> einheitspreiseForNeupreise = MassbuchUtil.getEinheitspreiseForNeupreise(projectCache.getAbrechnung());
        MassbuchUtil.clearEmptyMassenEintraege(projectCache.getAbrechnung());
        // Deferred to a later FX pulse so the placeholder and progress bar appear first. Sums are
        // updated only after the whole tree exists, because the root's totals depend on all rows.
        Platform.runLater(() -> {
            addLeistungen(leistungen, leistungRoot, einheitspreiseForNeupreise);
            leistungRoot.updateBetrag();
            leistungRoot.forceUpdateBetragAngebotChildren();
            leistungRoot.forceUpdateBetragAngebotVarianteChildren();
            if (progressBar != null) {
                progressBar.setVisible(false);
            }
        });
    }

    Leistung3AngebotVariante createLeistung3AngebotVariante(LeistungPosition rp, Leistung3AngebotVariante parent,
                                                            Map<String, BigDecimal> einheitspreiseForNeupreise){
        // Builds one row. For a leaf it also links the Massbuch entry for its composed id,
        // creating one if needed, and drops empty MasseBaufortschritt entries from it. The last
        // constructor argument is true unless differenzDisabled is set.
        Leistung3AngebotVariante rp3 = new Leistung3AngebotVariante(
                parent, rp, projectCache, angebot, einheitspreiseForNeupreise, !differenzDisabled);
        if (rp3.isLeaf()) {//only for 'Blattpossitionen'
            MassbuchPosition bfp = MassbuchUtil.getOrCreateMassbuchPosition(
                    projectCache.getAbrechnung().getMassbuch(),
                    rp3.getIdComposed(), rp3.getNeupreis(), rp3.getTyp(), rp3.getArbeitskategorie(),
                    rp.getGruppe());
            rp3.setMassbuchPosition(bfp);
            // Only empty Baufortschritt entries are removed; entries with any value set stay.
            if (!bfp.getMasseBaufortschritt().isEmpty()) {
                //Clean massen
                List<MasseBaufortschritt> toDelete = new ArrayList<>();
                for (MasseBaufortschritt mbf : bfp.getMasseBaufortschritt()) {
                    if (MassenUtil.isAllUnset(mbf)) {
                        toDelete.add(mbf);
                    }
                }
                bfp.getMasseBaufortschritt().removeAll(toDelete);
            }
        }
        return rp3;
    }

    void addLeistungen(final List<LeistungPosition> rps, final Leistung3AngebotVariante parent,
                       Map<String, BigDecimal> einheitspreiseForNeupreise) {

        for (LeistungPosition rp : rps) {
            Leistung3AngebotVariante rp3 = createLeistung3AngebotVariante(rp, parent, einheitspreiseForNeupreise);

            detailData.add(rp3);
            if (parent != null) {
                parent.getSubLeistungenAngebotVariante().add(rp3);
            }

            addLeistungen(rp.getLeistung(), rp3, einheitspreiseForNeupreise);
        }
    }

    void updateSums(BigDecimal newValueBetrag, BigDecimal newValueDifferenz) {
        // Formats the total line from the root's amounts, with null taken as zero. With
        // differenzDisabled only the difference is shown; otherwise it shows amount and
        // difference, such as 1,000.00 € / -50.00 €. The selection sums are recomputed too.
        if (labelSum != null) {
            if (newValueBetrag == null) {
                newValueBetrag = BigDecimal.ZERO;
            }
            if (newValueDifferenz == null) {
                newValueDifferenz = BigDecimal.ZERO;
            }

            if (differenzDisabled) {
                labelSum.setText("∑ " + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_GESAMT) + " ("
                        + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_DIFFERENZ) + "): "
                        + NumberToFormat.format2(newValueDifferenz) + " €");
            } else {
                labelSum.setText("∑ " + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_GESAMT) + " ("
                        + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_BETRAG_DIFFERENZ) + "): "
                        + NumberToFormat.format2(newValueBetrag) + " € / "
                        + NumberToFormat.format2(newValueDifferenz) + " €");
            }
            updateSumSelection();
        }
    }

    void updateSumSelection() {
        // Sums the variant amount and difference of the selected leaf rows that have an amount.
        // Selected category rows are skipped: selecting one category and two leaves of 100 and 50
        // gives a count of 2 and 150. A null difference adds nothing but still counts the row.
        int preispositionCount = 0;
        BigDecimal bdSelectBetrag = BigDecimal.ZERO;
        BigDecimal bdSelectDifferenz = BigDecimal.ZERO;
        if (tblLeistungsverzeichnis != null) {
            for (Leistung3AngebotVariante ti : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems()) {
                if (ti != null &&
                        ti.getBetragAngebotVariante() != null &&
                        ti.isLeaf()){
                    bdSelectBetrag = bdSelectBetrag.add(ti.getBetragAngebotVariante());
                    if (ti.betragDifferenzVarianteProperty().get() != null) {
                        bdSelectDifferenz = bdSelectDifferenz.add(ti.betragDifferenzVarianteProperty().get());
                    }
                    preispositionCount++;
                }
            }
        }
        if (labelSumSelected != null) {
            if (differenzDisabled) {
                labelSumSelected.setText("\u2211 " + resourceBundleHelper
                        .getResourceString(RESOURCE_KEY_LBL_AUSWAHL_PREISPOSITIONEN, preispositionCount) + " (" +
                        resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_DIFFERENZ) + "): " +
                        NumberToFormat.format2(bdSelectDifferenz) + " \u20AC ");
            } else {
                labelSumSelected.setText("\u2211 " + resourceBundleHelper
                        .getResourceString(RESOURCE_KEY_LBL_AUSWAHL_PREISPOSITIONEN, preispositionCount) + " (" +
                        resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_BETRAG_DIFFERENZ) + "): " +
                        NumberToFormat.format2(bdSelectBetrag) + " \u20AC / " +
                        NumberToFormat.format2(bdSelectDifferenz) + " \u20AC ");
            }
        }
        updateSumMasseSelection();
    }

    void updateSumMasseSelection() {
        // Sums the result and the amount of the selected Masse rows separately, skipping nulls.
        // Both values are shown with two decimals, whatever the project's Masse precision.
        BigDecimal bdSelectMasse = BigDecimal.ZERO;

        if (tblMasse != null) {
            for (Masse3Variante mb : tblMasse.getSelectionModel().getSelectedItems()) {
                if (mb.getErgebnis() != null) {
                    bdSelectMasse = bdSelectMasse.add(mb.getErgebnis());
                }
            }
        }

        BigDecimal bdSelectBetrag = BigDecimal.ZERO;
        if (tblMasse != null) {
            for (Masse3Variante mb : tblMasse.getSelectionModel().getSelectedItems()) {
                if (mb.betragVarianteProperty() != null && mb.betragVarianteProperty().get() != null) {
                    bdSelectBetrag = bdSelectBetrag.add(mb.betragVarianteProperty().get());
                }
            }
        }
        if (labelSumMasseSelected != null) {
            labelSumMasseSelected.setText("\u2211 " + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_AUSWAHL_MASSE) + ": "
                    + NumberToFormat.format2(bdSelectMasse));
        }
        if (labelSumMasseSelectedBetrag != null) {
            labelSumMasseSelectedBetrag.setText("\u2211 " + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_AUSWAHL_BETRAG) + ": "
                    + NumberToFormat.format2(bdSelectBetrag) + " \u20AC");
        }
    }

    void updateToolTip() {
        /* This updates the tooltips in all table header based on the locale */
        TableUtil.updateHeaderToolTip(tblLeistungsverzeichnis);
    }

    /**
     * Table filter that creates its column filters as ColumnFilter2Leistung3AngebotVariante,
     * including for nested columns, so category rows can follow their children for some columns.
     */
    public class TableFilter2Leistung3AngebotVariante extends TableFilter2<Leistung3AngebotVariante> {
        TableFilter2Leistung3AngebotVariante(TableView<Leistung3AngebotVariante> tableView, boolean isLazy) {
            super(tableView, isLazy);
        }

        @Override
        public void applyForAllColumns() {
            // Replaces all column filters with one per leaf column found by extractNestedColumns
            // in the table's current columns.
            columnFilters.setAll(tableView.getColumns().stream().flatMap(this::extractNestedColumns)
                    .map(c -> new ColumnFilter2Leistung3AngebotVariante<>(this, c))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Column filter for which, on the Typ, Arbeitskategorie and group columns, a non-leaf row
     * passes when any descendant passes.
     */
    public class ColumnFilter2Leistung3AngebotVariante<R> extends ColumnFilter2<Leistung3AngebotVariante, R> {
        public ColumnFilter2Leistung3AngebotVariante(TableFilter2<Leistung3AngebotVariante> tableFilter,
                                                     TableColumn<Leistung3AngebotVariante, R> tableColumn) {
            super(tableFilter, tableColumn);
        }

        @Override
        public boolean evaluate(Leistung3AngebotVariante item) {
            // Read as (not Typ, not Arbeitskategorie and not a group column) or leaf. Such rows
            // use the plain check; otherwise the children are tested recursively. Filtering Typ to
            // "P " thus keeps a category row when one of its leaves is PAUSCHAL.
            if (colTyp != getTableColumn() && colArbeitskategorie != getTableColumn() && !colGroups.contains(getTableColumn()) ||
                    item.isLeaf()) {
                return super.evaluate(item);
            }
            for (Leistung3AngebotVariante l3Sub : item.getSubLeistungenAngebotVariante()) {
                boolean bSub = evaluate(l3Sub);
                if (bSub) {
                    return true;
                }
            }
            return false;
        }
    }

    @FXML
    protected void handleExportTable() {
        try {
            LOGGER.info("Export");

            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            // Defaults are the current filtered view and no Masse rows; the dialog may change both
            // values in the map.
            exportOptions.put("POSITIONEN", new SimpleObjectProperty<>(ExportUtil.Positionen.AktuelleAnsichtFilter));
            exportOptions.put("MIT_MASSENZEILEN", new SimpleObjectProperty<>(false));

            ExportUtil exportUtil = new ExportUtil();
            if (exportUtil.showExportOptionsDialog(projectCache.getInformation(), owner, exportOptions)) {
                boolean withMassen = false;
                ExportUtil.Positionen positionenAuswahl = ExportUtil.Positionen.AktuelleAnsichtFilter;
                if (exportOptions.containsKey("POSITIONEN")) {
                    // The values are read back through pattern matching, so an unexpected type
                    // keeps the default.
                    if (exportOptions.get("POSITIONEN").getValue() instanceof ExportUtil.Positionen p) {
                        positionenAuswahl = p;
                    }
                }
                if (exportOptions.containsKey("MIT_MASSENZEILEN")) {
                    if (exportOptions.get("MIT_MASSENZEILEN").getValue() instanceof Boolean mitMassenzeilen) {
                        withMassen = mitMassenzeilen;
                    }
                }

                List<String> headers = new ArrayList<>();
                List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();

                //COLUMNS HARDCODED
                headers.add(colId.getText());
                // The third and fourth headers use the tblMasse description column titles, while
                // the cells below hold the short descriptions of the position.
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colNeupreis.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colBeschreibungDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colBeschreibungIt.getText());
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
                headers.add(colMasseAusschreibung.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                // Eight extra headers: both descriptions and A to F, filled only on the Masse
                // rows.
                if (withMassen) {
                    headers.add(colBeschreibungDe.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add(colBeschreibungIt.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("A");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("B");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("C");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("D");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("E");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("F");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                for (TableColumn<?, ?> cg : colVarianten) {
                    headers.add(cg.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                }
                headers.add(colMasseVariante.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                for (TableColumn<?, ?> cg : colBaufortschritte) {
                    headers.add(cg.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                }
                headers.add(colMasseAbrechnung.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                headers.add(colMasseinheitDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colMasseinheitIt.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colBetragAngebot.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                headers.add(colBetragVariante.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                headers.add(colBetragDelta.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.PERCENTAGE);
                headers.add(colDifferenzVariante.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

                List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();

                List<Leistung3AngebotVariante> leistungenOfInterest = new ArrayList<>();
                // Alle takes every row of the backing list, AktuelleAnsichtFilter the filtered
                // rows and Selektiert the selected rows, in the order of those lists.
                if (positionenAuswahl == ExportUtil.Positionen.Alle) {
                    leistungenOfInterest.addAll(tableFilter.getBackingList());
                } else if (positionenAuswahl == ExportUtil.Positionen.AktuelleAnsichtFilter) {
                    leistungenOfInterest.addAll(tableFilter.getFilteredList());
                } else if (positionenAuswahl == ExportUtil.Positionen.Selektiert) {
                    leistungenOfInterest.addAll(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems());
                }

                for (Leistung3AngebotVariante lvg : leistungenOfInterest) {
                    List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
                    data.add(datai);

                    // One options object per position is shared by its own cells and by the cells
                    // of its Masse rows.
                    FormsManager.ExcelDataCell.Options options = FormsManager.newInstanceOptionsBuilder(lvg).build();

                    //COLUMNS HARDCODED
                    datai.add(new FormsManager.ExcelDataCell(lvg.getIdComposed(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.neupreisInfoAngebotVarianteProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortItProperty().get(), options));
                    LeistungTyp lt = lvg.typProperty().get();
                    String lts = null;
                    if (lt != null) {
                        // A switch expression over the enum without a default compiles only when
                        // it covers all constants, so these three are the complete set; the texts
                        // match the Typ column.
                        lts = switch (lt) {
                            case NACH_MASS -> "  ";
                            case PAUSCHAL -> "P ";
                            case SICHERHEIT -> "S ";
                        };
                    }
                    datai.add(new FormsManager.ExcelDataCell(lts, options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.arbeitskategorieProperty().get(), options));
                    for (TableColumn<?, ?> cg : colGroups) {
                        String gId = colGroupsId.get(cg);
                        datai.add(new FormsManager.ExcelDataCell(lvg.gruppeProperty(gId).get(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.einheitspreisAngebotProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseProperty().get(), options));

                    //COLUMNS HARDCODED
                    int indexMassen = datai.size();
                    // indexMassen is the number of cells before the Masse block; position rows
                    // fill the eight Masse cells with null.
                    if (withMassen) {
                        for(int i=0; i<8; i++){
                            datai.add(new FormsManager.ExcelDataCell(null, options));
                        }
                    }

                    // Reads each variant and Baufortschritt value through the index stored for its
                    // column, in the same order as the headers.
                    for (TableColumn<?, ?> cg : colVarianten) {
                        Integer vId = colVariantenId.get(cg);
                        datai.add(new FormsManager.ExcelDataCell(lvg.masseVarianteProperty(vId).get(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseVarianteProperty().get(), options));
                    for (TableColumn<?, ?> cg : colBaufortschritte) {
                        Integer bfId = colBaufortschritteId.get(cg);
                        datai.add(new FormsManager.ExcelDataCell(lvg.masseBaufortschrittProperty(bfId).get(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseAbrechnungProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitItProperty().get(), options));

                    datai.add(new FormsManager.ExcelDataCell(lvg.betragAngebotProperty().get(), options));

                    datai.add(new FormsManager.ExcelDataCell(lvg.betragAngebotVarianteProperty().get(), options));
                    // The stored delta is converted with BigDecimalUtil.getPercentage for the
                    // percentage column; a missing delta leaves the cell empty.
                    BigDecimal d = lvg.deltaAngebotVarianteProperty().get();
                    if (d != null) {
                        datai.add(new FormsManager.ExcelDataCell(BigDecimalUtil.getPercentage(d), options));
                    } else {
                        datai.add(new FormsManager.ExcelDataCell(null, options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.betragDifferenzVarianteProperty().get(), options));

                    // Masse rows are written only for positions with bf; subtotal entries are
                    // skipped.
                    if (withMassen && lvg.bf != null) {
                        for (MasseVariante m : lvg.bf.getMasseVariante()) {
                            if (m.isZwischensumme() != null && m.isZwischensumme()) {
                                continue;
                            }
                            List<FormsManager.ExcelDataCell> datam = new ArrayList<>();
                            data.add(datam);
                            //COLUMNS HARDCODED
                            for(int i=0; i< indexMassen; i++){
                                // Leading empty cells push the Masse values under the Masse
                                // headers: with nine cells before the block, cells 10 to 17 hold
                                // the descriptions and A to F.
                                datam.add(new FormsManager.ExcelDataCell(null, options));
                            }
                            LanguageString lsDe = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "de");
                            LanguageString lsIt = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "it");
                            // A missing language description exports as "" instead of null.
                            datam.add(new FormsManager.ExcelDataCell(lsDe==null?"":lsDe.getValue(), options));
                            datam.add(new FormsManager.ExcelDataCell(lsIt==null?"":lsIt.getValue(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getA(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getB(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getC(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getD(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getE(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getF(), options));
                            // The computed Masse is a ninth value in the block, so it falls into
                            // the column that follows F.
                            datam.add(new FormsManager.ExcelDataCell(MassenUtil.getMasse(m, projectCache), options));
                        }
                    }
                }
                // Exports all rows and headers as the table "Werte".
                FormsManager.exportTable("Werte", headers, dataFormats, data);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }


}
