/*
 * JavaFX controller for a master-detail view that lists a project's service positions in one table
 * and shows the Weitervergabe entries of a single selected leaf position in a second table.
 * initialize wires fixed columns, cell factories, filter toggles, context menus and listeners.
 * updateData then takes a ProjectCache, rebuilds the columns that depend on groups and project
 * contacts, and creates a fresh table filter. After that it fills the rows later on the FX thread
 * by walking the position tree depth-first. Selection changes drive updateDetails and the sum
 * labels, while context-menu and toolbar actions write into the selected positions' Baufortschritt
 * data. clean drops all held references once the view is closed.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.Language;
import eu.beltelix.myava.LeistungSearchStage;
import eu.beltelix.myava.Logging;
import eu.beltelix.myava.beans.AbrechnungWeitervergabe;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Leistung3AngebotVarianteBaufortschritt;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.EditCell;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.TextFieldUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.javafx.util.table.ColumnFilter2;
import eu.beltelix.myava.javafx.util.table.FilterPanel2;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.project._2017.Weitervergabe;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.AbrechnungUtil;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.ContactUtil;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.IconUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PopOverUtil;
import eu.beltelix.myava.util.Position3CellUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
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
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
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
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;
import javafx.util.Callback;

import org.controlsfx.control.MasterDetailPane;
import org.controlsfx.control.PopOver;

/**
 * Handles the master-detail layout of Layout-View: Left master view, right detail view.
 */
public class WeitervergabeLayoutController implements Initializable, Cleanable {
    public static final String RESOURCE_LOCATION = "eu/beltelix/myava/abrechnung/WeitervergabeLayout.fxml";
    public static final String RESOURCE_BUNDLE = "eu/beltelix/myava/abrechnung/WeitervergabeLayout";

    /**
     * Keys looked up through resourceBundleHelper, which wraps the bundle handed to initialize;
     * the dialog, label and placeholder texts built in this class come from these keys.
     */
    public static final String RESOURCE_KEY_WARNUNG_WEITERVERGABE_NICHT_MOEGLICH = "warnung.weitervergabeNichtMoeglich";
    public static final String RESOURCE_KEY_LBL_VERGABE = "lbl.vergabe";
    public static final String RESOURCE_KEY_LBL_GESAMT = "lbl.gesamt";
    public static final String RESOURCE_KEY_LBL_AUSWAHLPREISPOSITIONEN = "lbl.auswahlPreispositionen";
    static final String RESOURCE_KEY_LBL_SUCHEN = "lbl.suchen";
    public static final String RESOURCE_KEY_LBL_HAUPTUNTERNEHMEN = "lbl.hauptunternehmen";
    public static final String RESOURCE_KEY_LBL_HAUPTUNTERNEHMEN_SETZEN = "lbl.hauptunternehmenSetzen";
    public static final String RESOURCE_KEY_LBL_UNTERNEHMEN = "lbl.unternehmen";
    public static final String RESOURCE_KEY_LBL_BIETERGEMEINSCHAFT = "lbl.bietergemeinschaft";
    public static final String RESOURCE_KEY_LBL_UNTERAUFTRAG = "lbl.unterauftrag";

    public static final String RESOURCE_KEY_TBL_KEINE_EINTRAEGE = "tbl.keineEintraege";
    public static final String RESOURCE_KEY_TBL_DATEN_WERDEN_GELADEN = "tbl.datenWerdenGeladen";
    public static final String RESOURCE_KEY_TBL_PLACEHOLDER_EINGABE_NUR_BLATTPOSITIONEN = "tbl.placeholder.eingabeNurBlattpositionen";

    public static final String RESOURCE_KEY_DLG_LOESCHEN_FEHLGESCHLAGEN_TITLE = "dlg.loeschenFehlgeschlagen.title";
    public static final String RESOURCE_KEY_DLG_LOESCHEN_FEHLGESCHLAGEN_HEADER_TEXT = "dlg.loeschenFehlgeschlagen.headerText";
    public static final String RESOURCE_KEY_DLG_LOESCHEN_FEHLGESCHLAGEN_CONTENT_TEXT = "dlg.loeschenFehlgeschlagen.contentText";

    ///////////////////////// K O D E X ////////////////////////////////////////////////////////////////////

    @FXML
    TableView<Leistung3AngebotVarianteBaufortschritt> tblLeistungsverzeichnis;

    //filter popover
    @FXML
    Button bFilterKodex;
    /**
     * Created once in initialize; its content node is rebuilt by updateFilterPopOver each time the
     * Kodex filter button opens it, so the tree reflects the rows loaded at that moment.
     */
    PopOver filterPopOver;

    /**
     * The four toggles in this group map to fixed combinations of selected values in the colLevel
     * and colLeaf column filters; see the listener registered in initialize.
     */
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
     * Flat list of every row in the position tree, parents before their children in the
     * depth-first order of addLeistungen. initialize replaces this instance with one that also
     * reports idComposed changes, so the SortedList on top of it re-sorts when an id changes.
     */
    ObservableList<Leistung3AngebotVarianteBaufortschritt> detailData = FXCollections.observableArrayList();
    /**
     * Wraps detailData and is the table's item list; its comparator is set in updateData to a
     * Position3Comparator and is not bound to the table's header sorting.
     */
    SortedList<Leistung3AngebotVarianteBaufortschritt> sortedList;

    /**
     * Root of the row tree, never shown as a row itself; top-level rows are added to its sub list
     * by addLeistungen. Its betragAngebotVariante value drives the total label through the
     * listener set in initialize.
     */
    Leistung3AngebotVarianteBaufortschritt leistungRoot = new Leistung3AngebotVarianteBaufortschritt(null, null, null, null, null, null);

    /**
     * Created anew in each updateData call after the dynamic columns are in place; the toggle
     * listener, the Kodex popover, search and export all read it, so they need updateData to have
     * run first.
     */
    TableFilter2<Leistung3AngebotVarianteBaufortschritt> tableFilter;

    /**
     * Ctrl+F, set as accelerator on the search entry of both the row context menus and the
     * empty-table context menu.
     */
    final KeyCodeCombination searchKeyCodeCombination = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

    Window owner;

    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colLevel;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colWeitervergabe;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colId;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, LeistungTyp> colTyp;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colNeupreis;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colArbeitskategorie;
    /**
     * Group columns created by updateData, one per Gruppe of the project information;
     * ColumnFilter2Massbuch checks membership in this list to decide whether category rows are
     * judged by their descendants.
     */
    final List<TableColumn<Leistung3AngebotVarianteBaufortschritt, String>> colGroups = new ArrayList<>();
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colDescriptionShortDe;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colDescriptionShortIt;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colMasseinheitDe;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colMasseinheitIt;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, BigDecimal> colEinheitspreis;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, BigDecimal> colMasseSoll;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, BigDecimal> colBetragSoll;
    /**
     * Typed on Leistung3 rather than the row type; it only carries the leaf flag as a filter
     * criterion for the Endposition toggle.
     */
    @FXML
    TableColumn<Leistung3, Boolean> colLeaf;

    ProjectCache projectCache;

    Angebot angebot;
    LeistungPosition lpRoot = new LeistungPosition();

    @FXML
    ProgressBar progressBar;

    @FXML
    MasterDetailPane masterDetailPane;

    @FXML
    TextField labelSum;
    @FXML
    TextField labelSumSelected;

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////// W E I T E R V E R G A B E ////////////////////////////////////////////////

    @FXML
    TableView<AbrechnungWeitervergabe> tblWeitervergabe;

    @FXML
    ToolBar toolBarMasse;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////// M A S S E N eingabe Tab //////////////////////////////////
    ObservableList<AbrechnungWeitervergabe> detailDataMassen;
    @FXML
    TableColumn<AbrechnungWeitervergabe, BigDecimal> colMasse;
    @FXML
    TabPane tabPaneWeitervergabe;
    @FXML
    Tab tabWeitervergabe;
    /**
     * Columns that updateData added to tblWeitervergabe, kept so that the next updateData removes
     * exactly these and leaves the FXML columns in place.
     */
    private final List<TableColumn<AbrechnungWeitervergabe, ?>> weitervergabeDynamicColumns = new ArrayList<>();

    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final Logger LOGGER = Logger.getLogger(WeitervergabeLayoutController.class.getName());

    static {
        // Attaches the shared file handler when one is configured; a SecurityException is
        // swallowed so that a logging restriction cannot make class initialization fail.
        try {
            if (Logging.LOGGER_FILE_HANDLER != null) {
                LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
            }
        } catch (SecurityException se) {
            //ignore
        }
    }

    private ResourceBundleHelper resourceBundleHelper;

    /**
     * Position and count of the group columns inserted into tblLeistungsverzeichnis; -1 means none
     * were inserted yet. Example: with colArbeitskategorie at index 5 and two groups, start is 6
     * and count 2, so the next updateData removes index 6 twice.
     */
    int indexGruppenStart = -1, indexGruppenCount = -1;

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /**
     * Rebuilds the popover content as a tree of category ids; nothing happens until the popover
     * exists and the root has a sub list. Choosing a node narrows the colId filter to that
     * category and its descendants, and choosing the root shows everything again.
     */
    private void updateFilterPopOver() {
        if (filterPopOver != null && leistungRoot.getSubLeistungen() != null) {
            TreeView<String> treeView = new TreeView<>();
            // The root label depends on the UI locale and doubles as the marker the selection
            // listener compares against to recognise a click on the root.
            String TREE_VIEW_ROOT = (LanguageResourceBundle.getLocalee() == Locale.ITALY) ? "Tutti Codici" : "Alle Kodexe";
            TreeItem<String> treeRoot = new TreeItem<>(TREE_VIEW_ROOT);
            treeView.setRoot(treeRoot);
            treeRoot.setExpanded(true);

            // Starts at level 1 with no parent id, so top-level categories get their own id and
            // deeper nodes get dot-joined ids.
            updateFilterTreeView(treeRoot, null, sortedList, 1);

            treeView.getSelectionModel().selectedItemProperty()
                    .addListener((ChangeListener<TreeItem<String>>) (observable, oldValue, newValue) -> {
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
                                    for (Leistung3 l3 : tableFilter.getBackingList()) {
                                        if (l3.getIdComposed().equals(sel) || l3.getIdComposed().startsWith(sel + ".")) {
                                            tableFilter.selectValue(colId, l3.getIdComposed());
                                        }
                                    }
                                    tableFilter.executeFilter();
                                }
                                // The popover closes after any pick, and column widths are
                                // recomputed because the visible rows, and with them the content
                                // widths, have changed.
                                filterPopOver.hide();
                                reloadTableLeistungsverzeichnisWidthChange();
                            }
                        }
                    });

            BorderPane bp = new BorderPane();
            bp.setCenter(treeView);
            // Resetting all filters also selects the All toggle, so the toggle group and the
            // filter state agree again.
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
     * Adds one tree node per row at the given level that has children, so leaf positions never
     * appear in the tree. Each node's id is the parent id plus "." plus the row id, for example
     * parent "3" and row id "2" give "3.2", and the method recurses into that row's children one
     * level deeper.
     */
    private void updateFilterTreeView(TreeItem<String> treeParent, String parentId, List<Leistung3AngebotVarianteBaufortschritt> lps, int level) {
        for (Leistung3AngebotVarianteBaufortschritt lp : lps) {
            if (lp.getLevel() == level && !lp.getSubLeistungenAngebotBaufortschritt().isEmpty()) {
                String cId = (parentId == null) ? lp.getId() : parentId + "." + lp.getId();
                String sDesc;
                if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
                    sDesc = lp.getDescriptionShortIt();
                } else {
                    sDesc = lp.getDescriptionShortDe();
                }
                // A missing description becomes an empty string, so the label still contains the
                // space that the selection listener splits on.
                if (sDesc == null) {
                    sDesc = "";
                }
                TreeItem<String> treeItem = new TreeItem<>(cId + " " + sDesc);
                treeParent.getChildren().add(treeItem);
                updateFilterTreeView(treeItem, cId, lp.getSubLeistungenAngebotBaufortschritt(), level + 1);
            }
        }
    }

    /**
     * Clears the row list and nulls the tables, filter, project references and owner so the
     * controller stops holding view and project data; the other methods expect initialize and
     * updateData to have filled these fields.
     */
    @Override
    public void clean() {
        LOGGER.info("Clean called");

        detailData.clear();
        tblLeistungsverzeichnis = null;
        sortedList = null;
        leistungRoot = null;

        tableFilter = null;

        owner = null;

        colGroups.clear();

        projectCache = null;
        angebot = null;
        lpRoot = null;

        tblWeitervergabe = null;
        detailDataMassen = null;
    }

    /**
     * resourceBundleHelper is set first because the row context menus, placeholders and sum labels
     * built later all look up texts through it.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LOGGER.info("Init called");

        resourceBundleHelper = new ResourceBundleHelper(resources);

        toggleButtonFilterKategorien.setGraphic(IconUtil.getIconFilterKategorien());

        tabPaneWeitervergabe.getStylesheets().add("styles/disabledLighter.css");
        masterDetailPane.getStylesheets().add("styles/copyable-text.css");

        TextFieldUtil.initCopyableLabel(labelSum);
        TextFieldUtil.initCopyableLabel(labelSumSelected);

        BaufortschrittUtil.initRootLeistungPosition(lpRoot);

        filterPopOver = new PopOver();

        // The popover only opens when rows are loaded and it is not already showing; its tree is
        // rebuilt right before show so it matches the current data.
        bFilterKodex.setOnAction(event -> {
            if (detailData != null && !detailData.isEmpty()) {
                if (!filterPopOver.isShowing()) {
                    updateFilterPopOver();
                    filterPopOver.show(bFilterKodex);
                }
            }
        });

        //level
        colLevel.setCellValueFactory(cellData -> cellData.getValue().levelProperty().asString());
        // One reference shared by every level cell is handed to PopOverUtil.initPopOverCopy for
        // each cell the factory creates.
        AtomicReference<PopOver> currentCopyPopOver = new AtomicReference<>();
        colLevel.setCellFactory(new Callback<>() {
            @Override
            public TableCell<Leistung3AngebotVarianteBaufortschritt, String> call(TableColumn<Leistung3AngebotVarianteBaufortschritt, String> tableColumn) {
                final TableCell<Leistung3AngebotVarianteBaufortschritt, String> cell = new TableCell<>() {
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

        //weitervergabe
        colWeitervergabe.setCellValueFactory(cellData -> cellData.getValue().weitervergabeCountProperty().asString());

        // Shows the Weitervergabe count as text plus an icon from IconUtil; a count of zero leaves
        // the text empty, and the row object is looked up by the row index in the table's items.
        colWeitervergabe.setCellFactory(column -> new TableCell<Leistung3AngebotVarianteBaufortschritt, String>() {

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(null);
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(item);
                }

                // Cells not attached to a row, or rows past the end of the item list such as empty
                // filler rows, return early with the graphic already cleared.
                int rowIndex = -1;
                if (getTableRow() != null) {
                    rowIndex = getTableRow().getIndex();
                }

                ObservableList<Leistung3AngebotVarianteBaufortschritt> items = tableViewProperty().get().getItems();
                if (items == null || rowIndex < 0 || rowIndex >= items.size()) {
                    return;
                }
                Leistung3AngebotVarianteBaufortschritt lv = items.get(rowIndex);
                TableRow<?> currentRow = getTableRow();
                if (currentRow != null) {
                    if (lv.getWeitervergabeCount() == 0) {
                        //always empty
                        setText(null);
                    }

                    Node icon = IconUtil.getIconWeitervergabe(lv.getWeitervergabeCount());
                    if (icon != null) {
                        setGraphic(icon);
                    }
                }
            }
        });

        //pos
        colId.setCellValueFactory(cellData -> cellData.getValue().idComposedProperty());

        // Besides showing the composed id, each cell widens the column when its text does not fit.
        // Example: column 80 px, text with two trailing spaces 95 px, extension 95 - 80 + 10 = 25,
        // new preferred width 105; then the other columns are laid out again.
        colId.setCellFactory(column -> new TableCell<Leistung3AngebotVarianteBaufortschritt, String>() {

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && column != null) {
                    //dynamically set column width to content
                    Text text = new Text(item + "  ");
                    double textWidth = text.getLayoutBounds().getWidth();
                    if (column.getWidth() < textWidth) {
                        double widthExtension = textWidth - column.getWidth() + 10;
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

                    // An underscore after the first character splits the id: for "X_5.1" the
                    // prefix "X_" becomes a silver label graphic and "5.1" the text. An underscore
                    // at position 0 leaves the id unsplit.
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

        //neupreis
        colNeupreis.setCellValueFactory(cellData -> cellData.getValue().neupreisInfoProperty());

        //typ
        colTyp.setCellValueFactory(cellData -> cellData.getValue().typProperty());

        // Maps the type to a short marker: NACH_MASS shows only blanks, PAUSCHAL "P", SICHERHEIT
        // "S". The export writes the same markers.
        colTyp.setCellFactory(column -> new TableCell<Leistung3AngebotVarianteBaufortschritt, LeistungTyp>() {

            @Override
            protected void updateItem(LeistungTyp item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                } else {
                    switch (item) {
                        case NACH_MASS -> setText("  ");
                        case PAUSCHAL -> setText("P ");
                        case SICHERHEIT -> setText("S ");
                    }
                }
            }
        });

        //ak
        colArbeitskategorie.setCellValueFactory(cellData -> cellData.getValue().arbeitskategorieProperty());

        //beschreibung
        colDescriptionShortDe.setText(colDescriptionShortDe.getText() + " (de)");
        colDescriptionShortDe.setCellValueFactory(cellData -> cellData.getValue().descriptionShortDeProperty());

        colDescriptionShortDe.setCellFactory(new Callback<>() {
            @Override
            public TableCell<Leistung3AngebotVarianteBaufortschritt, String> call(TableColumn<Leistung3AngebotVarianteBaufortschritt, String> tableColumn) {
                final TableCell<Leistung3AngebotVarianteBaufortschritt, String> cell = new TableCell<>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item);
                        Position3CellUtil.updateTooltip(this);
                    }

                };
                // Truncation can change without updateItem running, for example when the column is
                // resized, so the tooltip is refreshed on that property too.
                cell.textTruncatedProperty().addListener((observable, from, to) -> Position3CellUtil.updateTooltip(cell));
                return cell;
            }
        });

        colDescriptionShortIt.setText(colDescriptionShortIt.getText() + " (it)");
        colDescriptionShortIt.setCellValueFactory(cellData -> cellData.getValue().descriptionShortItProperty());

        colDescriptionShortIt.setCellFactory(new Callback<>() {
            @Override
            public TableCell<Leistung3AngebotVarianteBaufortschritt, String> call(TableColumn<Leistung3AngebotVarianteBaufortschritt, String> tableColumn) {
                final TableCell<Leistung3AngebotVarianteBaufortschritt, String> cell = new TableCell<>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item);
                        Position3CellUtil.updateTooltip(this);
                    }

                };
                cell.textTruncatedProperty().addListener((observable, from, to) -> Position3CellUtil.updateTooltip(cell));
                return cell;
            }
        });

        colMasseinheitDe.setText(colMasseinheitDe.getText() + " (de)");
        colMasseinheitDe.setCellValueFactory(cellData -> cellData.getValue().masseinheitDeProperty());

        colMasseinheitIt.setText(colMasseinheitIt.getText() + " (it)");
        colMasseinheitIt.setCellValueFactory(cellData -> cellData.getValue().masseinheitItProperty());

        colEinheitspreis.setCellValueFactory(cellData -> cellData.getValue().einheitspreisAngebotProperty());
        // Unit prices are shown with format2 and a trailing euro sign; null or empty cells show
        // nothing.
        colEinheitspreis.setCellFactory(column -> new TableCell<Leistung3AngebotVarianteBaufortschritt, BigDecimal>() {

            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(NumberToFormat.format2(item) + " " + "\u20ac");
                }
            }
        });

        // Read-only text cells; the amount column's converter appends " €" and uses two decimals.
        colMasseSoll.setEditable(false);
        colMasseSoll.setCellValueFactory(cellData -> cellData.getValue().masseVarianteProperty());
        colMasseSoll.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter()));

        colBetragSoll.setEditable(false);
        colBetragSoll.setCellValueFactory(cellData -> cellData.getValue().betragAngebotVarianteProperty());
        colBetragSoll.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" " + "\u20ac", 2)));

        //isLeaf (helper column for filtering)
        colLeaf.setEditable(false);
        colLeaf.setCellValueFactory(cellData -> cellData.getValue().leafProperty());
        colLeaf.setCellFactory(CheckBoxTableCell.forTableColumn(colLeaf));

        // The extractor makes detailData report an update whenever a row's idComposed property
        // changes, so sortedList re-sorts on id changes and not only on adds and removes.
        Callback<Leistung3AngebotVarianteBaufortschritt, Observable[]> cb = l3 -> new Observable[]{l3.idComposedProperty()};
        detailData = FXCollections.observableArrayList(cb);
        sortedList = new SortedList<>(detailData);

        tblLeistungsverzeichnis.setItems(sortedList);

        // Maps each toggle to a filter: All selects every level and leaf value;
        // KategorienEndposition keeps levels 1 and 4 to 7; Endposition keeps leaf rows only;
        // Kategorien keeps level 1. Level values are strings because colLevel shows
        // levelProperty().asString().
        filterToggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (observable, oldToggle, newToggle) -> {
            LOGGER.info("Toggle changed to " + newToggle);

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
            // Every filter change can alter which rows, and so which content widths, are visible,
            // hence the width recomputation.
            reloadTableLeistungsverzeichnisWidthChange();
        });

        tblLeistungsverzeichnis.setEditable(false);
        // colId is registered as the sort column, and every column is then made unsortable, so
        // users cannot reorder rows from the headers; the displayed order comes from sortedList's
        // comparator.
        tblLeistungsverzeichnis.getSortOrder().add(colId);
        tblLeistungsverzeichnis.setTableMenuButtonVisible(true);
        tblLeistungsverzeichnis.getStylesheets().add("styles/treeTableView.css");

        tblLeistungsverzeichnis.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        for (TableColumn<Leistung3AngebotVarianteBaufortschritt, ?> c : tblLeistungsverzeichnis.getColumns()) {
            c.setSortable(false);
        }
        // Exactly one selected row fills the detail table; zero or several rows clear it and
        // disable its toolbar. The selected-sum label is refreshed on every selection change.
        tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Leistung3AngebotVarianteBaufortschritt>) change -> {
            if (change != null && tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                updateDetails(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
            } else {
                updateDetails(null);
            }
            updateSumSelection();
        });
        // Starts with the detail side disabled until a row is selected.
        updateDetails(null);

        // Column visibility changes and table width changes both lead to the same width adjustment
        // of the description columns.
        tblLeistungsverzeichnis.getVisibleLeafColumns().addListener((ListChangeListener<TableColumn<Leistung3AngebotVarianteBaufortschritt, ?>>) change ->
                reloadTableLeistungsverzeichnisWidthChange());
        tblLeistungsverzeichnis.widthProperty().addListener((observable, oldValue, newValue) -> handleTableLeistungsverzeichnisWidthChange(newValue));

        // Each row gets its own context menu with a search entry. With more than one project
        // contact and at least one "Teilnehmend" contact, it also gets a single submenu listing
        // every contact whose relation is not "Subunternehmer"; the contact at index 0 is marked
        // as standard.
        tblLeistungsverzeichnis.setRowFactory(
                tableView -> {
                    final TableRow<Leistung3AngebotVarianteBaufortschritt> row = new TableRow<>();
                    ContextMenu contextMenu = new ContextMenu();
                    // Creating a row also sets the table's context menu to that row's menu, and
                    // the same menu is stored in the table's user data for ShortcutHandler.
                    tblLeistungsverzeichnis.setContextMenu(contextMenu);

                    //create menu items
                    MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_SUCHEN));
                    searchMenuItem.setMnemonicParsing(false);
                    searchMenuItem.setAccelerator(searchKeyCodeCombination);
                    contextMenu.getItems().add(searchMenuItem);
                    searchMenuItem.setOnAction(event -> handleButtonSearch());

                    Project.Abrechnung abrechnung = projectCache.getAbrechnung();
                    if (abrechnung.getProjectContact().size() > 1) {
                        contextMenu.getItems().add(new SeparatorMenuItem());

                        // Guards the loop so the submenu is added at most once, however many
                        // contacts are "Teilnehmend".
                        boolean bietergemeinschaftDone = false;
                        for (int i = 0; i < abrechnung.getProjectContact().size(); i++) {
                            ProjectContact pc = abrechnung.getProjectContact().get(i);
                            if ("Teilnehmend".equals(pc.getRelation())) {
                                if (!bietergemeinschaftDone) {
                                    //Hauptunternehmen set menuItem
                                    Menu menu = new Menu(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_HAUPTUNTERNEHMEN_SETZEN));
                                    menu.setMnemonicParsing(false);
                                    contextMenu.getItems().add(menu);

                                    for (int k = 0; k < abrechnung.getProjectContact().size(); k++) {
                                        final ProjectContact pck = abrechnung.getProjectContact().get(k);
                                        // The contact's position in the project contact list is
                                        // the value later written as Bietergemeinschaft on the
                                        // selected leaves.
                                        final int fk = k;
                                        if (!"Subunternehmer".equals(pck.getRelation())) {
                                            String pckName = AbrechnungUtil.getProjectContactName(pck, k);
                                            MenuItem menuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_UNTERNEHMEN) + " " + pckName);
                                            menuItem.setMnemonicParsing(false);
                                            if (k == 0) {
                                                menuItem.setText(menuItem.getText() + " (Standard)");
                                            }
                                            menu.getItems().add(menuItem);

                                            menuItem.setOnAction(event -> handleBietergemeinschaft(fk));
                                        }
                                    }

                                    bietergemeinschaftDone = true;
                                }
                            }
                        }
                    }

                    // Empty filler rows get no context menu; rows holding an item show the one
                    // built above.
                    row.contextMenuProperty().bind(
                            Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(contextMenu));
                    tableView.setUserData(new ShortcutHandler.ContextMenus(null, contextMenu));

                    return row;
                });

        ////////////////// W E I T E R V E R G A B E
        tblWeitervergabe.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tblWeitervergabe.setEditable(true);
        for (TableColumn<?, ?> c : tblWeitervergabe.getColumns()) {
            c.setSortable(false);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////// M A S S E N eingabe Tab //////////////////////////////////////////////////////////////////////////////
        colMasse.setCellValueFactory(cellData -> cellData.getValue().masseProperty());
        colMasse.setCellFactory(column ->
                new EditCell<>(
                        new MyBigDecimalStringConverter(), true, null));

        detailDataMassen = FXCollections.observableArrayList();
        SortedList<AbrechnungWeitervergabe> sortedListMassen = new SortedList<>(detailDataMassen);

        tblWeitervergabe.setItems(sortedListMassen);
        // The Weitervergabe rows follow the table's comparator, although every column of that
        // table is made unsortable above.
        sortedListMassen.comparatorProperty().bind(tblWeitervergabe.comparatorProperty());
        tblWeitervergabe.setEditable(true);
        tblWeitervergabe.setTableMenuButtonVisible(true);
        tblWeitervergabe.getStyleClass().add("noAlternatingHighlighting");
        tblWeitervergabe.getStylesheets().add("styles/treeTableView.css");
        ////////////////////////////////////////////////////////////////////////////////////////////////////////

        leistungRoot.betragAngebotVarianteProperty().addListener((observable, oldValue, newValue) -> updateSums(newValue));
        updateSums(BigDecimal.ZERO);

        //context menu replacement with shorcut handler
        ContextMenu tblLeistungsverzeichnisContextMenuEmpty = new ContextMenu();
        tblLeistungsverzeichnis.setContextMenu(tblLeistungsverzeichnisContextMenuEmpty);

        //create menu items
        MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_SUCHEN));
        searchMenuItem.setMnemonicParsing(false);
        searchMenuItem.setAccelerator(searchKeyCodeCombination);
        tblLeistungsverzeichnisContextMenuEmpty.getItems().add(searchMenuItem);
        searchMenuItem.setOnAction(event -> handleButtonSearch());
    }

    /**
     * Linear search in the filter's current result, so each call costs time proportional to the
     * visible row count.
     */
    private boolean containedInFilteredList(Leistung3AngebotVarianteBaufortschritt l3) {
        return tableFilter.getFilteredList().contains(l3);
    }

    /**
     * Walks down from the given row and sets the index only on leaves that the current filter
     * shows. Example: selecting category 3 with visible leaf 3.1 and filtered-out leaf 3.2 updates
     * only 3.1; categories themselves are never changed.
     */
    private void updateBietergemeinschaft(int index, Leistung3AngebotVarianteBaufortschritt ti) {
        if (ti.isLeaf()) {
            if (containedInFilteredList(ti)) {
                ti.setBietergemeinschaft(index);
            }
        } else {
            for (Leistung3AngebotVarianteBaufortschritt child : ti.getSubLeistungenAngebotBaufortschritt()) {
                updateBietergemeinschaft(index, child);
            }
        }
    }

    /**
     * Applies the chosen contact index to every selected row and its visible leaves; a leaf
     * reached through several selected rows just gets the same value again.
     */
    protected void handleBietergemeinschaft(int index) {
        if (!tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().isEmpty()) {
            for (Leistung3AngebotVarianteBaufortschritt l3 : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems()) {
                updateBietergemeinschaft(index, l3);
            }
        }
    }

    /**
     * Appends a new empty Weitervergabe to the selected row's Baufortschritt list, copies the new
     * list size into the count property that the icon column shows, and rebuilds the detail table.
     * Any exception, including one from a row without Baufortschritt data, ends in the alert
     * dialog.
     */
    @FXML
    protected void handleAddWeitervergabe() {
        try {
            Leistung3AngebotVarianteBaufortschritt l3 = tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get();
            if (l3 != null) {
                Weitervergabe w = new Weitervergabe();
                l3.bf.getWeitervergabe().add(w);
                l3.weitervergabeCountProperty().set(l3.bf.getWeitervergabe().size());
                updateDetails(l3);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Removes an entry only when exactly one is selected, it is the last one in the list, and no
     * MasseBaufortschritt refers to its index; otherwise nothing is removed and an information
     * dialog appears. Example: with three entries, index 2 without masses is removed, while index
     * 1 stays.
     */
    @FXML
    protected void handleRemoveWeitervergabe() {
        try {
            ObservableList<AbrechnungWeitervergabe> selectedItems = tblWeitervergabe.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                boolean allSelectedRemoved = true;
                if (selectedItems.size() > 1) {
                    allSelectedRemoved = false;
                } else {
                    for (AbrechnungWeitervergabe aw : selectedItems) {
                        int index = aw.l3a.bf.getWeitervergabe().indexOf(aw.weitervergabe);
                        // Masses refer to Weitervergabe entries by list index, and removing only
                        // the last entry leaves the indices of the remaining entries unchanged.
                        if (detailDataMassen.size() - 1 == index) {
                            boolean massenExist = false;
                            for (MasseBaufortschritt mb : aw.l3a.bf.getMasseBaufortschritt()) {
                                // getWeitervergabe on a mass may be null; the null check comes
                                // first because the == comparison unboxes the value.
                                if (mb.getWeitervergabe() != null && mb.getWeitervergabe() == index) {
                                    massenExist = true;
                                    break;
                                }
                            }
                            if (!massenExist) {
                                aw.l3a.bf.getWeitervergabe().remove(aw.weitervergabe);
                            } else {
                                allSelectedRemoved = false;
                            }
                            // The count property is refreshed from the list size whether or not
                            // the removal happened, so the icon column stays in step.
                            aw.l3a.weitervergabeCountProperty().set(aw.l3a.bf.getWeitervergabe().size());
                        } else {
                            allSelectedRemoved = false;
                        }
                    }
                }
                // The first selected item is read before updateDetails clears the detail rows; the
                // table is rebuilt from its row even when nothing was removed.
                updateDetails(selectedItems.getFirst().l3a);

                if (!allSelectedRemoved) {
                    DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_LOESCHEN_FEHLGESCHLAGEN_TITLE),
                            resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_LOESCHEN_FEHLGESCHLAGEN_HEADER_TEXT),
                            resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_LOESCHEN_FEHLGESCHLAGEN_CONTENT_TEXT),
                            owner);
                }
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Re-runs the width adjustment with the table's current width, for changes that do not alter
     * the table width itself.
     */
    protected void reloadTableLeistungsverzeichnisWidthChange() {
        handleTableLeistungsverzeichnisWidthChange(tblLeistungsverzeichnis.widthProperty().get());
    }

    /**
     * Hands the width to TableUtil.adjustColumnsToGrow with 150.0 and both description columns;
     * the null check covers calls that arrive after clean.
     */
    protected void handleTableLeistungsverzeichnisWidthChange(Number newTableWidthValue) {
        if (tblLeistungsverzeichnis != null) {
            TableUtil.adjustColumnsToGrow(tblLeistungsverzeichnis, newTableWidthValue, 150.0, colDescriptionShortDe, colDescriptionShortIt);
        }
    }

    //DETAILS update section
    void updateDetails(Leistung3AngebotVarianteBaufortschritt l3a) {
        updateDetailsMasseneingabe(l3a);
    }

    /**
     * Three cases. Null disables the toolbar and each of its items; a leaf enables them and lists
     * one AbrechnungWeitervergabe per Weitervergabe entry; a category disables editing and shows a
     * placeholder saying that only leaf positions take input.
     */
    void updateDetailsMasseneingabe(Leistung3AngebotVarianteBaufortschritt l3a) {
        if (detailDataMassen != null) {
            detailDataMassen.clear();
        }
        if (l3a == null) {
            toolBarMasse.setDisable(true);
            for (Node n : toolBarMasse.getItems()) {
                n.setDisable(true);
            }
        } else if (l3a.isLeaf()) {
            tblWeitervergabe.setEditable(true);
            toolBarMasse.setDisable(false);
            for (Node n : toolBarMasse.getItems()) {
                n.setDisable(false);
            }
            if (l3a.bf != null) {
                for (int i = 0; i < l3a.bf.getWeitervergabe().size(); i++) {
                    Weitervergabe w = l3a.bf.getWeitervergabe().get(i);
                    // Each detail row receives the leaf's unit price property and the project
                    // cache along with its Weitervergabe and parent row.
                    AbrechnungWeitervergabe aw = new AbrechnungWeitervergabe(w, l3a, l3a.einheitspreisAngebotProperty(), projectCache);
                    detailDataMassen.add(aw);
                }
            }
            // Scrolls to the newest, last entry; with no entries the index is -1.
            tblWeitervergabe.scrollTo(detailDataMassen.size() - 1);
            tblWeitervergabe.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_KEINE_EINTRAEGE)));
        } else {
            tblWeitervergabe.setEditable(false);
            toolBarMasse.setDisable(true);
            for (Node n : toolBarMasse.getItems()) {
                n.setDisable(true);
            }
            tblWeitervergabe.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_PLACEHOLDER_EINGABE_NUR_BLATTPOSITIONEN)));
        }
    }

    /**
     * Loads one project into the view and must run after initialize. It sets the cache and offer,
     * hides the other language's columns, rebuilds the group, Hauptunternehmen and contact
     * columns, creates a new filter and restores saved table layout. The rows themselves are built
     * later on the FX thread.
     */
    public void updateData(ProjectCache projectCache, Properties props) {
        this.projectCache = projectCache;

        this.angebot = AngebotUtil.makeSureAngebotExistsAndIsSelected(projectCache.getProject());

        Project.Abrechnung abrechnung = projectCache.getAbrechnung();

        Information information = projectCache.getInformation();

        Locale localeCurrent = LanguageResourceBundle.getLocalee(information.getLang());
        // Only the other language's description and unit columns are hidden; this call never makes
        // a column visible again.
        if (localeCurrent == Locale.ITALY) {
            colDescriptionShortDe.setVisible(false);
            colMasseinheitDe.setVisible(false);
        } else {
            colDescriptionShortIt.setVisible(false);
            colMasseinheitIt.setVisible(false);
        }

        //clean all data
        detailData.clear();
        if (sortedList != null) {
            // The row order depends on whether the Kodex sorts numerically and on the Neupreis ids
            // of the Abrechnung.
            sortedList.comparatorProperty().set(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(information),
                    ProjectUtil.getAbrechnungNeupreisIDs(projectCache.getAbrechnung())));
        }

        /////////// kodex
        colGroups.clear();
        // Group columns from the previous call are removed at their remembered start index; each
        // removal shifts the next one into that index.
        if (indexGruppenStart >= 0) {
            for (int i = 0; i < indexGruppenCount; i++) {
                tblLeistungsverzeichnis.getColumns().remove(indexGruppenStart);
            }
        }
        if (tblLeistungsverzeichnis != null) {
            ObservableList<TableColumn<Leistung3AngebotVarianteBaufortschritt, ?>> columns = tblLeistungsverzeichnis.getColumns();
            String nameHauptunternehmen = resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_HAUPTUNTERNEHMEN);
            // A Hauptunternehmen column from a previous call is found by its id, which is "col"
            // plus the localised label.
            columns.removeIf(c -> ("col" + nameHauptunternehmen).equals(c.getId()));
            //group columns follow the Arbeitskategorie column
            int indexNext = columns.indexOf(colArbeitskategorie);
            indexNext++;
            indexGruppenStart = indexNext;
            List<Gruppe> gruppen = information.getGruppe();
            indexGruppenCount = gruppen.size();
            for (Gruppe g : gruppen) {
                String name = g.getName();
                @SuppressWarnings("unchecked") TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colGroup = new TableColumn<>(name);
                colGroup.setId("col" + name);
                colGroup.setPrefWidth(50);
                columns.add(indexNext++, colGroup);
                colGroups.add(colGroup);
                colGroup.setSortable(false);
                // Each group column shows the row's value for that group's id.
                colGroup.setCellValueFactory(cellData -> cellData.getValue().gruppeProperty(g.getId()));
            }

            // With more than one contact and at least one "Teilnehmend" contact, a single
            // Hauptunternehmen column is inserted directly before colEinheitspreis.
            if (abrechnung.getProjectContact().size() > 1) {
                indexNext = columns.indexOf(colEinheitspreis);
                indexNext++;
                boolean bietergemeinschaftDone = false;
                for (int i = 0; i < abrechnung.getProjectContact().size(); i++) {
                    ProjectContact pc = abrechnung.getProjectContact().get(i);
                    if ("Teilnehmend".equals(pc.getRelation())) {
                        if (!bietergemeinschaftDone) {
                            String name = resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_HAUPTUNTERNEHMEN);
                            @SuppressWarnings("unchecked") TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colBietergemeinschaft = new TableColumn<>(name);
                            colBietergemeinschaft.setId("col" + name);
                            colBietergemeinschaft.setPrefWidth(65);
                            columns.add(columns.indexOf(colEinheitspreis), colBietergemeinschaft);
                            colBietergemeinschaft.setSortable(false);
                            colBietergemeinschaft.setCellValueFactory(cellData -> cellData.getValue().bietergemeinschaftInfoProperty());
                            indexNext++;

                            bietergemeinschaftDone = true;
                        }
                    }
                }
            }

            // Built after the column set is complete, because its applyForAllColumns derives one
            // ColumnFilter2Massbuch from each current column, including the dynamic ones.
            tableFilter = new TableFilter2Massbuch(tblLeistungsverzeichnis, false);

            updateToolTip();
        }

        // Drops the contact columns of the previous call, then rebuilds them when there is more
        // than one contact. Example: contacts 0 main, 1 "Teilnehmend", 2 "Subunternehmer" give a
        // combo column first offering empty, 0 and 1, plus an editable euro column for contact 2
        // after colMasse.
        if (tblWeitervergabe != null) {
            tblWeitervergabe.getColumns().removeAll(weitervergabeDynamicColumns);
            weitervergabeDynamicColumns.clear();
            if (abrechnung.getProjectContact().size() > 1) {
                ObservableList<TableColumn<AbrechnungWeitervergabe, ?>> columns = tblWeitervergabe.getColumns();
                boolean bietergemeinschaftDone = false;

                ObservableList<AbrechnungWeitervergabe.BietergemeinschaftEntry> bietergemeinschaftList = FXCollections.observableArrayList();
                // The first combo entry has no index and no contact, so a Bietergemeinschaft can
                // be cleared again.
                bietergemeinschaftList.add(new AbrechnungWeitervergabe.BietergemeinschaftEntry(null, null));
                for (int i = 0; i < abrechnung.getProjectContact().size(); i++) {
                    ProjectContact pc = abrechnung.getProjectContact().get(i);
                    if (!"Subunternehmer".equals(pc.getRelation())) {
                        bietergemeinschaftList.add(new AbrechnungWeitervergabe.BietergemeinschaftEntry(i, pc.getContact()));
                    }
                }

                // indexNext points right after colMasse; adding the combo column at the front
                // shifts colMasse by one, which the later indexNext++ makes up for.
                int indexNext = columns.indexOf(colMasse);
                indexNext++;
                for (int i = 0; i < abrechnung.getProjectContact().size(); i++) {
                    final ProjectContact pc = abrechnung.getProjectContact().get(i);
                    if ("Teilnehmend".equals(pc.getRelation())) {
                        if (!bietergemeinschaftDone) {
                            String name = resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_BIETERGEMEINSCHAFT);
                            @SuppressWarnings("unchecked") TableColumn<AbrechnungWeitervergabe, AbrechnungWeitervergabe.BietergemeinschaftEntry> colBietergemeinschaft = new TableColumn<>(name);
                            colBietergemeinschaft.setId("col" + name);
                            colBietergemeinschaft.setPrefWidth(165);
                            columns.addFirst(colBietergemeinschaft);
                            weitervergabeDynamicColumns.add(colBietergemeinschaft);
                            colBietergemeinschaft.setSortable(false);
                            colBietergemeinschaft.setCellValueFactory(cellData -> cellData.getValue().bietergemeinschaftInfoProperty());
                            colBietergemeinschaft.setCellFactory(column -> new ComboBoxTableCell<>(bietergemeinschaftList));
                            colBietergemeinschaft.setOnEditCommit(event -> {
                                TablePosition<AbrechnungWeitervergabe, AbrechnungWeitervergabe.BietergemeinschaftEntry> pos = event.getTablePosition();

                                int row = pos.getRow();
                                AbrechnungWeitervergabe weitervergabe = event.getTableView().getItems().get(row);

                                AbrechnungWeitervergabe.BietergemeinschaftEntry choice = event.getNewValue();
                                // The edited row is taken from the table items at the committed
                                // row index; choosing the empty first entry passes a null index.
                                weitervergabe.setBietergemeinschaft(choice.index);
                            });
                            indexNext++;

                            bietergemeinschaftDone = true;
                        }
                    } else {
                        // Contacts other than "Teilnehmend" get an amount column each, except the
                        // contact at index 0.
                        if (i != 0) {
                            //Abrechnung information
                            String name = AbrechnungUtil.getProjectContactName(pc, i);
                            @SuppressWarnings("unchecked") TableColumn<AbrechnungWeitervergabe, BigDecimal> colUnternehmer = new TableColumn<>(name);
                            colUnternehmer.setId("col" + name);
                            // The header shows the contact name and, on a second line, the euro
                            // sign with the Unterauftrag label; the user data holds the name plus
                            // the contact rendered in both languages.
                            colUnternehmer.setText(name + "\n(" + "\u20ac" + " " + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_UNTERAUFTRAG) + ")");
                            colUnternehmer.setUserData(name + "\n" + ContactUtil.toString(pc.getContact(), Language.Language1.Deutsch, Language.Language2.Italienisch));
                            colUnternehmer.setPrefWidth(150);
                            colUnternehmer.setStyle("-fx-alignment: CENTER-RIGHT;");
                            colUnternehmer.setEditable(true);
                            columns.add(indexNext++, colUnternehmer);
                            weitervergabeDynamicColumns.add(colUnternehmer);
                            colUnternehmer.setSortable(false);

                            // The loop index is copied into a final variable for the lambda, and
                            // unternehmerProperty is keyed by the contact's position in the list.
                            final int fi = i;
                            colUnternehmer.setCellValueFactory(cellData -> cellData.getValue().unternehmerProperty(fi));
                            colUnternehmer.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(" " + "\u20ac", 2), true, null));
                        }
                    }
                }
            }
        }

        // Saved widths, visibility and column positions are restored under the TBL_WEITERVERGABE_
        // prefix, and further changes are written back to the same properties; only the position
        // table is covered.
        if (props != null) {
            TableUtil.restoreTableWidthVisibilityPosition(tblLeistungsverzeichnis, props, "TBL_WEITERVERGABE_");
            TableUtil.listenTableWidthVisibilityPosition(tblLeistungsverzeichnis, props, "TBL_WEITERVERGABE_");
        }

        // Old top-level rows are dropped before the root is bound to the current offer and
        // rebuilt.
        leistungRoot.getSubLeistungen().clear();

        leistungRoot.setProjectAngebot(projectCache.getInformation().getAusschreibungTyp(), angebot);

        List<LeistungPosition> leistungen = projectCache.getLeistungenAllSortedAbrechnung();

        if (tblLeistungsverzeichnis != null) {
            // An empty position list shows "no entries" straight away; otherwise a loading text
            // stays until the deferred build fills the table.
            if (leistungen.isEmpty()) {
                tblLeistungsverzeichnis.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_KEINE_EINTRAEGE)));
            } else {
                tblLeistungsverzeichnis.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_DATEN_WERDEN_GELADEN)));
            }
        }

        if (progressBar != null) {
            progressBar.setVisible(true);
        }

        // Neupreis unit prices are read from the Abrechnung before its empty mass entries are
        // cleared.
        Map<String, BigDecimal> einheitspreiseForNeupreise = MassbuchUtil.getEinheitspreiseForNeupreise(projectCache.getAbrechnung());

        MassbuchUtil.clearEmptyMassenEintraege(projectCache.getAbrechnung());

        // The build is deferred to a later FX pulse so the loading placeholder and progress bar
        // can show first. After the rows exist, the root recomputes its amounts and forces its
        // children to do the same, which in turn updates the total label through its listener.
        Platform.runLater(() -> {
            addLeistungen(leistungen, leistungRoot, einheitspreiseForNeupreise);
            leistungRoot.updateBetrag();
            leistungRoot.updateBetragAngebot();
            leistungRoot.updateBetragAngebotVariante();
            leistungRoot.forceUpdateBetragAngebotChildren();
            leistungRoot.forceUpdateBetragAngebotVarianteChildren();
            leistungRoot.forceUpdateBetragAngebotBaufortschrittChildren();

            if (progressBar != null) {
                progressBar.setVisible(false);
            }
        });
    }

    /**
     * Wraps one position under its parent. For a leaf it also gets or creates the Massbuch entry
     * keyed by composed id, Neupreis, type, work category and group, then removes that entry's
     * mass records that have no value set at all.
     */
    Leistung3AngebotVarianteBaufortschritt createLeistung3AngebotBaufortschritt(LeistungPosition rp,
                                                                                Leistung3AngebotVarianteBaufortschritt parent, Map<String, BigDecimal> einheitspreiseForNeupreise) {
        Leistung3AngebotVarianteBaufortschritt rp3 = new Leistung3AngebotVarianteBaufortschritt(parent, rp, projectCache, angebot, einheitspreiseForNeupreise, -1);

        if (rp3.isLeaf()) {
            Project.Abrechnung abrechnung = projectCache.getAbrechnung();
            MassbuchPosition bfp = MassbuchUtil.getOrCreateMassbuchPosition(abrechnung.getMassbuch(), rp3.getIdComposed(), rp3.getNeupreis(),
                    rp3.getTyp(), rp3.getArbeitskategorie(), rp.getGruppe());
            rp3.setMassbuchPosition(bfp);

            if (!bfp.getMasseBaufortschritt().isEmpty()) {
                //cleanup massenfortgang from all-unset entries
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

    /**
     * Depth-first pre-order: each row is added to detailData before its children, and to its
     * parent's sub list when a parent is given, so the flat list and the tree are built in one
     * pass.
     */
    void addLeistungen(List<LeistungPosition> rps, Leistung3AngebotVarianteBaufortschritt parent, Map<String, BigDecimal> einheitspreiseForNeupreise) {
        for (LeistungPosition rp : rps) {
            Leistung3AngebotVarianteBaufortschritt rp3 = createLeistung3AngebotBaufortschritt(rp, parent, einheitspreiseForNeupreise);
            detailData.add(rp3);
            if (parent != null) {
                parent.getSubLeistungenAngebotBaufortschritt().add(rp3);
            }

            addLeistungen(rp.getLeistung(), rp3, einheitspreiseForNeupreise);
        }
    }

    /**
     * A null amount shows as 0.00 €; the selection sum is refreshed too, so both labels use the
     * same formatting pass.
     */
    void updateSums(BigDecimal newValue) {
        if (labelSum != null) {
            if (newValue == null) {
                newValue = BigDecimal.ZERO;
            }
            labelSum.setText("\u2211 " + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_GESAMT) + ": " + NumberToFormat.format2(newValue) + " " + "\u20ac");

            updateSumSelection();
        }
    }

    /**
     * Counts and sums only selected leaf rows with an amount. Example: leaves of 100.00 and 50.50
     * plus a category row give 2 positions and 150.50 €; a category selected alone gives 0 and
     * 0.00 €.
     */
    void updateSumSelection() {
        int preispositionCount = 0;
        BigDecimal bdSelect = BigDecimal.ZERO;
        if (tblLeistungsverzeichnis != null) {
            for (Leistung3AngebotVarianteBaufortschritt ti : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems()) {
                if (ti != null && ti.getBetragAngebotVariante() != null) {
                    if (ti.isLeaf()) {
                        bdSelect = bdSelect.add(ti.getBetragAngebotVariante());
                        preispositionCount++;
                    }
                }
            }
        }
        if (labelSumSelected != null) {
            labelSumSelected.setText("\u2211 " + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_AUSWAHLPREISPOSITIONEN, preispositionCount) + ": " + NumberToFormat.format2(bdSelect) + " " + "\u20ac");

        }
    }

    /**
     * Lets TableUtil refresh the header tooltips after the column set has changed.
     */
    void updateToolTip() {
        TableUtil.updateHeaderToolTip(tblLeistungsverzeichnis);
    }

    /**
     * Passes the rows the filter currently shows, re-sorted with a default Position3Comparator, to
     * a new LeistungSearchStage together with the table, so search results can be located in it.
     */
    @FXML
    protected void handleButtonSearch() {
        try {
            List<Leistung3AngebotVarianteBaufortschritt> sortedFilteredData = new ArrayList<>();
            for (Leistung3AngebotVarianteBaufortschritt lvg : tableFilter.getFilteredList()) {
                if (containedInFilteredList(lvg)) {
                    sortedFilteredData.add(lvg);
                }
            }
            sortedFilteredData.sort(new Position3View.Position3Comparator());

            LeistungSearchStage<Leistung3AngebotVarianteBaufortschritt> searchStage = new LeistungSearchStage<>();
            searchStage.handleButtonSearch(sortedFilteredData, tblLeistungsverzeichnis, owner, projectCache.getInformation());
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Asks for export options, defaulting to the current filtered view, then writes one sheet
     * named "Werte". Seven columns are always written, plus Masse and Betrag when those columns
     * are part of the table, so both present gives nine.
     */
    @FXML
    protected void handleExportTable() {
        try {
            LOGGER.info("Export");

            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            exportOptions.put("POSITIONEN", new SimpleObjectProperty<>(ExportUtil.Positionen.AktuelleAnsichtFilter));
            ExportUtil exportUtil = new ExportUtil();
            if (exportUtil.showExportOptionsDialog(projectCache.getInformation(), owner, exportOptions)) {
                ExportUtil.Positionen positionenAuswahl = ExportUtil.Positionen.AktuelleAnsichtFilter;
                // The dialog may have replaced the option with another Positionen value; anything
                // else keeps the default.
                if (exportOptions.containsKey("POSITIONEN")) {
                    if (exportOptions.get("POSITIONEN").getValue() instanceof ExportUtil.Positionen p) {
                        //if positionen are what we like to export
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
                headers.add(colTyp.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colArbeitskategorie.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colEinheitspreis.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                if (tblLeistungsverzeichnis.getColumns().contains(colMasseSoll)) {
                    headers.add(colMasseSoll.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                }
                if (tblLeistungsverzeichnis.getColumns().contains(colBetragSoll)) {
                    headers.add(colBetragSoll.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                }

                List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();
                List<Leistung3AngebotVarianteBaufortschritt> leistungenOfInterest = new ArrayList<>();
                // Alle exports every row behind the filter, AktuelleAnsichtFilter only the visible
                // ones, Selektiert the selected rows in selection order.
                if (positionenAuswahl == ExportUtil.Positionen.Alle) {
                    leistungenOfInterest.addAll(tableFilter.getBackingList());
                } else if (positionenAuswahl == ExportUtil.Positionen.AktuelleAnsichtFilter) {
                    leistungenOfInterest.addAll(tableFilter.getFilteredList());
                } else if (positionenAuswahl == ExportUtil.Positionen.Selektiert) {
                    leistungenOfInterest.addAll(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems());
                }
                for (Leistung3AngebotVarianteBaufortschritt lvg : leistungenOfInterest) {
                    List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
                    data.add(datai);

                    FormsManager.ExcelDataCell.Options options = FormsManager.newInstanceOptionsBuilder(lvg).build();

                    // Cells are added in the same order as the headers above, and the same column
                    // checks decide the two optional cells, so each row lines up with its header.
                    datai.add(new FormsManager.ExcelDataCell(lvg.getIdComposed(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.neupreisInfoProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortItProperty().get(), options));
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
                    datai.add(new FormsManager.ExcelDataCell(lvg.einheitspreisAngebotProperty().get(), options));
                    if (tblLeistungsverzeichnis.getColumns().contains(colMasseSoll)) {
                        datai.add(new FormsManager.ExcelDataCell(lvg.masseVarianteProperty().get(), options));
                    }
                    if (tblLeistungsverzeichnis.getColumns().contains(colBetragSoll)) {
                        datai.add(new FormsManager.ExcelDataCell(lvg.betragAngebotVarianteProperty().get(), options));
                    }
                }

                FormsManager.exportTable("Werte", headers, dataFormats, data);
            }
        } catch (Exception e) {
            // The message is logged before the dialog, so the failure also reaches the log file
            // when one is configured.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// F I L T E R I N G ///////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class TableFilter2Massbuch extends TableFilter2<Leistung3AngebotVarianteBaufortschritt> {
        /**
         * Filter that builds a ColumnFilter2Massbuch for every column, including nested columns
         * reached through extractNestedColumns.
         */
        TableFilter2Massbuch(TableView<Leistung3AngebotVarianteBaufortschritt> tableView, boolean isLazy) {
            super(tableView, isLazy);
        }

        @Override
        public void applyForAllColumns() {
            columnFilters.setAll(tableView.getColumns().stream()
                    .flatMap(this::extractNestedColumns)
                    .map(c -> new ColumnFilter2Massbuch<>(TableFilter2Massbuch.this, c))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Column filter that keeps category rows visible while any descendant matches.
     */
    public class ColumnFilter2Massbuch<R> extends ColumnFilter2<Leistung3AngebotVarianteBaufortschritt, R> {
        public ColumnFilter2Massbuch(TableFilter2<Leistung3AngebotVarianteBaufortschritt> tableFilter, TableColumn<Leistung3AngebotVarianteBaufortschritt, R> tableColumn) {
            super(tableFilter, tableColumn);
        }

        @Override
        public boolean evaluate(Leistung3AngebotVarianteBaufortschritt item) {
            // For type, work category and group columns, a leaf is judged by the base filter, and
            // a category passes if any descendant passes, checked recursively. A category without
            // children fails. Example: filtering one work category keeps category 3 when leaf 3.1
            // matches. All other columns use the base filter directly.
            if (colTyp == getTableColumn() || colArbeitskategorie == getTableColumn() || colGroups.contains(getTableColumn())) {
                if (item.isLeaf()) {
                    return super.evaluate(item);
                } else {
                    //to prevent filtering of main points (like 1, p)
                    for (Leistung3AngebotVarianteBaufortschritt l3Sub : item.getSubLeistungenAngebotBaufortschritt()) {
                        boolean bSub = evaluate(l3Sub);
                        if (bSub) {
                            return true;
                        }
                    }
                    return false;
                }
            } else {
                return super.evaluate(item);
            }
        }
    }
}
