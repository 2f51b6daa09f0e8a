/*
 * Builds a JavaFX table that sets each tendered work item beside the unit price, amount and
 * percentage delta of every offer, and exports that comparison as a spreadsheet. FXML loading runs
 * initialize, which wires the fixed columns, the four filter toggles, the codex tree pop-over and
 * the Ctrl+F search item. updateData must follow: it stores the ProjectCache, rebuilds one column
 * group per offer, creates the TableFilter2 that the toggles, pop-over, search and export all use,
 * and defers row loading to Platform.runLater. Offer cells are coloured from each row's delta
 * through removeProContraStyle and setProContraStyle. clean drops the held references, so the
 * instance is not reused afterwards.
 */
package eu.beltelix.myava.angebot;

import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.LeistungSearchStage;
import eu.beltelix.myava.Logging;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Leistung3Analyse;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.EditCell;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.javafx.util.table.FilterPanel2;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.IconUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.PopOverUtil;
import eu.beltelix.myava.util.Position3CellUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.SearchStrategy;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;
import javafx.util.Callback;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.controlsfx.control.PopOver;

/**
 * The owner window is a parameter of the search stage, the export options dialog and the error
 * alert, so setOwner has to run before those actions to give them a parent.
 */
public class AngebotAnalyseEinheitspreisLayout3Controller implements Initializable, Cleanable {

    /**
     * Public so the code that loads this view can find the FXML file and its resource bundle; the
     * bundle arrives in initialize as the resources argument.
     */
    public static final String RESOURCE_LOCATION = "eu/beltelix/myava/angebot/AngebotAnalyseEinheitspreisLayout3.fxml";
    public static final String RESOURCE_BUNDLE = "eu/beltelix/myava/angebot/AngebotAnalyseEinheitspreisLayout3";

    /**
     * Keys resolved through resourceBundleHelper; the einheitspreis, betrag and delta keys name
     * the three sub-columns of every offer group and also form the offer headers of the export.
     */
    static final String RESOURCE_KEY_TBL_COLUMN_AUSSCHREIBUNG = "tbl.column.ausschreibung";
    static final String RESOURCE_KEY_TBL_COLUMN_EINHEITSPREIS = "tbl.column.einheitspreis";
    static final String RESOURCE_KEY_TBL_COLUMN_BETRAG = "tbl.column.betrag";
    static final String RESOURCE_KEY_TBL_COLUMN_DELTA= "tbl.column.delta";
    static final String RESOURCE_KEY_LBL_KEINE_EINTRAEGE= "lbl.keineEintraege";
    static final String RESOURCE_KEY_LBL_DATEN_WERDEN_GELADEN= "lbl.datenWerdenGeladen";
    static final String RESOURCE_KEY_LBL_GESAMT= "lbl.gesamt";
    static final String RESOURCE_KEY_LBL_OHNE_SICHERHEIT= "lbl.ohneSicherheit";
    static final String RESOURCE_KEY_LBL_WARNUNG_ANGEBOTSWERTE_FEHLEN= "lbl.warnungAngebotswerteFehlen";
    static final String RESOURCE_KEY_LBL_SUCHEN= "lbl.suchen";

    /**
     * Null until setOwner is called and again after clean.
     */
    Window owner;

    /**
     * Created in initialize from the injected bundle; updateData and the search menu item read
     * their texts through it, so they depend on initialize having run first.
     */
    private ResourceBundleHelper resourceBundleHelper;

    /**
     * Registered as the accelerator of the search item in the table's context menu.
     */
    final KeyCodeCombination searchKeyCodeCombination = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(AngebotAnalyseEinheitspreisLayout3Controller.class.getName());

    static {
        // Attaches the shared file handler when one exists; a SecurityException is swallowed so
        // that class loading never fails for lack of logging permission.
        try {
            if (Logging.LOGGER_FILE_HANDLER != null) {
                LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
            }
        } catch (java.lang.SecurityException e) {
            /* do nothing */
        }
    }

    /**
     * Set by updateData and read by addLeistungen, the search action and the export; null before
     * the first updateData and after clean.
     */
    ProjectCache projectCache;

    /**
     * Items are sortedList, the sorted view of detailData, set in initialize.
     */
    @FXML
    TableView<Leistung3Analyse> tblLeistungsverzeichnis;

    /**
     * Stays hidden until the deferred load finds an offer with missing amounts.
     */
    @FXML
    Label labelWarning;

    /**
     * Opens the codex pop-over, but only while rows are loaded and the pop-over is not already
     * showing.
     */
    @FXML
    Button bFilterKodex;
    /**
     * Created once in initialize; its content node is rebuilt by updateFilterPopOver before each
     * showing.
     */
    PopOver filterPopOver;

    /**
     * The four toggles below switch the colLeaf and colLevel filters of tableFilter; the listener
     * is in initialize.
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
     * Flat list of every row in depth-first order, each parent before its children. initialize
     * replaces this instance with a list built on an extractor, so a change to a row's composed ID
     * fires an update that makes sortedList re-sort.
     */
    ObservableList<Leistung3Analyse> detailData = FXCollections.observableArrayList();
    /**
     * Its comparator is set in updateData from the project's numeric-sorting setting of the codex.
     */
    SortedList<Leistung3Analyse> sortedList;
    /**
     * Synthetic parent of the top-level rows; it is never added to detailData but receives them as
     * children, and the deferred load calls updateBetrag and forceUpdateCalculationsChildren on
     * it.
     */
    Leistung3Analyse leistungRoot = new Leistung3Analyse(null, null, null);

    /**
     * Created in updateData only after the offer columns are added, so the filter covers them;
     * every filter action before the first updateData would find it null.
     */
    TableFilter2<Leistung3Analyse> tableFilter;

    /**
     * Spaltendefinition.
     */
    @FXML
    TableColumn<?, ?> colAusschreibung;
    /**
     * Filled by addLeistungen only for rows without children, and only while the column is
     * visible.
     */
    @FXML
    TableColumn<Leistung3Analyse, String> colNr;
    /**
     * Bound to the level as a String, which is why the toggle listener selects the levels as "1",
     * "4" and so on.
     */
    @FXML
    TableColumn<Leistung3Analyse, String> colLevel;
    /**
     * Zusammengesetzte ID (z.B. "B.02.01.01.05_1")
     */
    @FXML
    TableColumn<Leistung3Analyse, String> colId;
    /**
     * Rendered as a one-character code by its cell factory.
     */
    @FXML
    TableColumn<Leistung3Analyse, LeistungTyp> colTyp;
    /**
     * Bound to the row's neupreisInfoProperty.
     */
    @FXML
    TableColumn<Leistung3Analyse, String> colNeupreis;
    /**
     * Bound to the row's arbeitskategorieProperty.
     */
    @FXML
    TableColumn<Leistung3Analyse, String> colArbeitskategorie;
    @FXML
    TableColumn<Leistung3Analyse, String> colDescriptionShortDe;
    @FXML
    TableColumn<Leistung3Analyse, String> colDescriptionShortIt;
    @FXML
    TableColumn<Leistung3Analyse, String> colMasseinheitDe;
    @FXML
    TableColumn<Leistung3Analyse, String> colMasseinheitIt;
    /**
     * Unit price of the tender, shown with two decimals and a euro sign.
     */
    @FXML
    TableColumn<Leistung3Analyse, BigDecimal> colEinheitspreisAusschreibung;
    /**
     * Das ist die Menge, die in der Ausschreibung steht.
     * Die Spalten für das Angebot kommen nach dem Initialisieren dazu.
     */
    @FXML
    TableColumn<Leistung3Analyse, BigDecimal> colMasse;
    /**
     * Tender amount, read only, with a converter that appends a euro sign and keeps two decimals.
     */
    @FXML
    TableColumn<Leistung3Analyse, BigDecimal> colBetragAusschreibung;
    /**
     * Boolean leaf flag used as the filter key of the end-position toggle.
     */
    @FXML
    TableColumn<Leistung3, Boolean> colLeaf;

    /**
     * Shown by updateData and hidden when the deferred row load finishes.
     */
    @FXML
    ProgressBar progressBar;

    /**
     * CSS-Darstellung pro/contra für die Angebotsspalten:
     * negatives Delta bis -20
     */
    final String cssPro1 = "analysisPro1Cell";
    /**
     * Negatives Delta unter -20
     */
    final String cssPro2 = "analysisPro2Cell";
    /**
     * Positives Delta bis 20
     */
    final String cssContra1 = "analysisContra1Cell";
    /**
     * Positives Delta über 20
     */
    final String cssContra2 = "analysisContra2Cell";

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /**
     * Update the filter pop over
     */
    private void updateFilterPopOver() {
        // The pop-over exists only after initialize, so an earlier call does nothing.
        if (filterPopOver == null)
            return;
        // Without a list of sub-items under the root there is no tree to build.
        if (leistungRoot.getSubLeistungen() == null)
            return;

        TreeView<String> treeView = new TreeView<>();
        // TreeView nodes: 1. root element, 2. codex, 3. subcodex etc.
        final String TREE_VIEW_ROOT = LanguageResourceBundle.getLocalee() == Locale.ITALY ?
                "Tutti Codici" : "Alle Kodexe";
        // The listener below compares the selected label with this locale-dependent root text to
        // tell "show all" from a codex choice.
        TreeItem<String> treeRoot = new TreeItem<>(TREE_VIEW_ROOT);
        treeView.setRoot(treeRoot);
        // Expanded so that the first codex level is visible when the pop-over opens.
        treeRoot.setExpanded(true);

        // Level 1 holds the top categories; the recursion starts with no parent ID, so top nodes
        // carry the bare row ID.
        final int TREE_NODE_LEVEL = 1;
        // sortedList contains every row, so the level check inside the recursion picks the top
        // nodes from the whole flat list.
        updateFilterTreeView(treeRoot, null, sortedList, TREE_NODE_LEVEL);

        // Each non-null pick either clears the ID filter or narrows it to one codex prefix, and
        // then closes the pop-over.
        treeView.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            LOGGER.info("TreeView new selected " + newValue);
            // Example: "B.01.02 description"
            if (newValue != null) {
                String sv = newValue.getValue();
                if (sv != null) {
                    if (TREE_VIEW_ROOT.equals(sv)) {
                        // select all
                        LOGGER.info("Show all (no filter)");
                        // Only the colId filter is reset here; level and leaf selections made by
                        // the toggles stay in force.
                        tableFilter.selectAllValues(colId); // reset all filters
                        tableFilter.executeFilter();
                    } else {
                        // Node labels are "ID description", so the ID is the text before the first
                        // space; every generated label has that space because an empty description
                        // still adds it.
                        if (sv.contains(" ")) {
                            String sel = sv.substring(0, sv.indexOf(" "));
                            // select everything in the column colId compliant with value sel
                            LOGGER.info("Select Codex " + sel);
                            // toggle off "Select All" flag for filter colId
                            tableFilter.unSelectAllValues(colId); // select a subset of all values
                            // Prefix match on the composed ID: with sel "B.01" the rows "B.01" and
                            // "B.01.02" are selected, but "B.010" is not, because a longer ID must
                            // continue with a dot.
                            for (Leistung3 l3 : tableFilter.getBackingList()) {
                                if (l3.getIdComposed().equals(sel) || l3.getIdComposed().startsWith(sel + ".")) {
                                    tableFilter.selectValue(colId, l3.getIdComposed());
                                }
                            }
                            // The filter runs once, after all matching IDs have been selected.
                            tableFilter.executeFilter();
                        }
                    }
                    // Closed after any non-null pick, including the root.
                    filterPopOver.hide();
                }
            }
        });

        BorderPane bp = new BorderPane();
        bp.setCenter(treeView);

        // The button label comes from FilterPanel2's strings so that it matches the filter panel.
        Button bResetAll = new Button(FilterPanel2.getString("filterpanel.resetall.button"));
        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10, 10, 10, 10));
        vbox.setAlignment(Pos.CENTER);
        vbox.getChildren().add(bResetAll);
        bp.setBottom(vbox);

        bResetAll.setOnAction(actionEvent -> {
            // resetAllFilters also opens the level and leaf filters, so the "all" toggle is
            // selected to match; selecting it also triggers the toggle listener, which applies the
            // same "all" selection again.
            tableFilter.resetAllFilters();
            // Also necessary: toggle button
            toggleButtonFilterAll.setSelected(true);
            filterPopOver.hide();
        });

        // The content is replaced on every opening, so the tree reflects the rows loaded at that
        // moment.
        filterPopOver.setContentNode(bp);
    }

    /**
     * Adds one tree node for each row at the given level that has children, then recurses into
     * those children one level deeper; rows without children never appear. The node ID joins the
     * parent ID and the row ID with a dot, so parent "B" and row ID "02" give "B.02".
     */
    private void updateFilterTreeView(TreeItem<String> treeParent, String parentId, List<Leistung3Analyse> lps,
                                      int level) {
        for (Leistung3Analyse lp : lps) {
            // The top call passes the whole flat list, so the level test keeps only the top rows;
            // deeper calls pass a child list, where it keeps direct children.
            if (lp.getLevel() == level) {
                if (!lp.getSubLeistungenAnalyse().isEmpty()) {
                    String cId = parentId == null ? lp.getId() : (parentId + "." + lp.getId());
                    String sDesc;
                    // The description follows the UI locale, and a null description becomes empty,
                    // which gives a label of "B.02 ".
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

                    updateFilterTreeView(treeItem, cId, lp.getSubLeistungenAnalyse(), level + 1);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean() {
        // Releases the window, cache, table and filter references; afterwards leistungRoot and
        // tableFilter are null, so updateData and the filter actions may no longer run.
        LOGGER.info("Clean called");
        owner = null;
        projectCache = null;
        tblLeistungsverzeichnis = null;
        detailData.clear();
        sortedList.clear();
        sortedList = null;
        leistungRoot = null;
        tableFilter = null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LOGGER.info("Init called");

        // Must come first, because the search menu item below takes its text from this helper.
        resourceBundleHelper = new ResourceBundleHelper(resources);

        // Only this toggle gets its icon in code.
        toggleButtonFilterKategorien.setGraphic(IconUtil.getIconFilterKategorien());

        // The button acts only when rows have been loaded and the pop-over is not already open,
        // and it rebuilds the content before showing it.
        filterPopOver = new PopOver();
        bFilterKodex.setOnAction(event -> {
            if (detailData != null && !detailData.isEmpty()) {
                if (!filterPopOver.isShowing()) {
                    updateFilterPopOver();
                    filterPopOver.show(bFilterKodex);
                }
            }
        });

        colNr.setCellValueFactory(param -> param.getValue().nrProperty());

        // Turned into a String so that filter values and cell text compare as strings.
        colLevel.setCellValueFactory(param -> param.getValue().levelProperty().asString());
        // One holder shared by every level cell and handed to PopOverUtil.initPopOverCopy.
        AtomicReference<PopOver> currentCopyPopOver = new AtomicReference<>();
        colLevel.setCellFactory(
                new Callback<TableColumn<Leistung3Analyse, String>, TableCell<Leistung3Analyse, String>>() {
                    @Override
                    public TableCell<Leistung3Analyse, String> call(TableColumn<Leistung3Analyse, String> tableColumn) {
                        TableCell<Leistung3Analyse, String> cell = new TableCell<>() {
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
        colId.setCellValueFactory(param -> param.getValue().idComposedProperty());
        // Shows the composed ID, widening the column when the text does not fit and greying the
        // part up to the underscore.
        colId.setCellFactory(
                column -> new TableCell<>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        // The column only grows, never shrinks: with a text width of 120 and a
                        // column width of 100 the extension is 120 - 100 + 10 = 30, so prefWidth
                        // becomes 130.
                        if (item != null && column != null) {
                            Text text = new Text(item + "  ");
                            double textWidth = text.getLayoutBounds().getWidth();
                            if (column.getWidth() < textWidth) {
                                // Widen the column so the complete ID fits.
                                double widthExtension = textWidth - column.getWidth() + 10;
                                column.setPrefWidth(column.getWidth() + widthExtension);
                                LOGGER.fine("ComposedID column increased by " + widthExtension);
                            }
                        }

                        // Cells are reused, so the prefix label of an earlier item has to be
                        // cleared before the new item is drawn.
                        setGraphic(null);
                        if (item != null && !empty) {
                            setText(item);
                            // create node to display ID in grayish color
                            int index = item.indexOf('_');
                            // For "B.02.01.01.05_1" the silver label shows "B.02.01.01.05_" and
                            // the cell text shows "1"; an ID without an underscore, or with one at
                            // position 0, shows as plain text.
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
                }
        );
        colNeupreis.setCellValueFactory(param -> param.getValue().neupreisInfoProperty());
        colTyp.setCellValueFactory(param -> param.getValue().typProperty());

        colTyp.setCellFactory(
                column -> new TableCell<Leistung3Analyse, LeistungTyp>() {
                    @Override
                    protected void updateItem(LeistungTyp item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            // NACH_MASS shows as blanks, PAUSCHAL as "P" and SICHERHEIT as "S";
                            // the export applies the same mapping.
                            switch (item) {
                                case NACH_MASS -> setText("  ");
                                case PAUSCHAL -> setText("P ");
                                case SICHERHEIT -> setText("S ");
                            }
                        } else {
                            setText(null);
                        }
                    }
                }
        );

        colArbeitskategorie.setCellValueFactory(param -> param.getValue().arbeitskategorieProperty());

        // The language suffix tells the German and Italian columns apart; updateData later hides
        // the pair of the other language.
        colDescriptionShortDe.setText(colDescriptionShortDe.getText() + " (de)");
        colDescriptionShortDe.setCellValueFactory(param -> param.getValue().descriptionShortDeProperty());

        colDescriptionShortDe.setCellFactory(
                new Callback<>() {
                    @Override
                    public TableCell<Leistung3Analyse, String> call(TableColumn<Leistung3Analyse, String> tableColumn) {
                        final TableCell<Leistung3Analyse, String> cell = new TableCell<>() {
                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                setText(item);
                                // Called on every update because a reused cell may hold a longer
                                // or shorter text than before.
                                Position3CellUtil.updateTooltip(this);
                            }
                        };

                        // Also refreshes the tool tip when truncation changes, for example when
                        // the column is resized, without the item changing.
                        cell.textTruncatedProperty().addListener(((observable, oldValue, newValue) ->
                                Position3CellUtil.updateTooltip(cell)));

                        return cell;
                    }
                }
        );
        colDescriptionShortIt.setText(colDescriptionShortIt.getText() + " (it)");
        colDescriptionShortIt.setCellValueFactory(param -> param.getValue().descriptionShortItProperty());

        colDescriptionShortIt.setCellFactory(
                new Callback<>() {
                    @Override
                    public TableCell<Leistung3Analyse, String> call(TableColumn<Leistung3Analyse, String> tableColumn) {
                        final TableCell<Leistung3Analyse, String> cell = new TableCell<>() {
                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                setText(item);
                                Position3CellUtil.updateTooltip(this);
                            }
                        };

                        cell.textTruncatedProperty().addListener(((observable, oldValue, newValue) ->
                                Position3CellUtil.updateTooltip(cell)));

                        return cell;
                    }
                }
        );

        colMasseinheitDe.setText(colMasseinheitDe.getText() + " (de)");
        colMasseinheitDe.setCellValueFactory(param -> param.getValue().masseinheitDeProperty());
        colMasseinheitIt.setText(colMasseinheitIt.getText() + " (it)");
        colMasseinheitIt.setCellValueFactory(param -> param.getValue().masseinheitItProperty());

        colEinheitspreisAusschreibung.setCellValueFactory(
                param -> param.getValue().einheitspreisProperty()
        );
        colEinheitspreisAusschreibung.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    // format2 gives two decimals; empty cells and null values show no text.
                    setText(NumberToFormat.format2(item) + " \u20ac");
                } else {
                    setText(null);
                }
            }
        });

        // Quantities are read only here; the cell factory is set in updateData because the number
        // of decimals comes from the project cache.
        colMasse.setEditable(false);
        colMasse.setCellValueFactory(param -> param.getValue().masseProperty());

        colBetragAusschreibung.setEditable(false);
        colBetragAusschreibung.setCellValueFactory(param -> param.getValue().betragProperty());
        colBetragAusschreibung.setCellFactory(TextFieldTableCell.forTableColumn(
                new MyBigDecimalStringConverter(" \u20ac", 2)));

        colLeaf.setEditable(false);
        colLeaf.setCellValueFactory(param -> param.getValue().leafProperty());
        // The check box column is read only because the column itself is not editable.
        colLeaf.setCellFactory(CheckBoxTableCell.forTableColumn(colLeaf));

        // The extractor makes detailData report changes of each row's composed ID as list updates.
        Callback<Leistung3Analyse, Observable[]> cb = (Leistung3Analyse l3) -> new Observable[]{l3.idComposedProperty()};
        // Replaces the field's first list; this must happen before sortedList wraps it, or the
        // table would show the discarded list.
        detailData = FXCollections.observableArrayList(cb);

        // The comparator is set later in updateData; until then the order follows detailData.
        sortedList = new SortedList<>(detailData);
        tblLeistungsverzeichnis.setItems(sortedList);

        // Maps each toggle to selections on the leaf and level filters; when the group loses its
        // selection and newToggle is null, no branch runs and the filters stay as they are.
        filterToggleGroup.selectedToggleProperty().addListener(((observable, oldToggle, newToggle) -> {
            LOGGER.info("Toggle changed to " + newToggle);
            if (newToggle == toggleButtonFilterAll) {
                // "All" opens both filters that the other toggles narrow.
                tableFilter.selectAllValues(colLeaf);
                tableFilter.selectAllValues(colLevel);
                tableFilter.executeFilter();
                if (!toggleButtonFilterAll.isSelected()) {
                    toggleButtonFilterAll.setSelected(true);
                }
            } else if (newToggle == toggleButtonFilterKategorienEndposition) {
                // Shows levels 1 and 4 to 7 with the leaf filter open, so levels 2 and 3 are
                // hidden.
                tableFilter.selectAllValues(colLeaf);
                tableFilter.unSelectAllValues(colLevel);
                tableFilter.selectValue(colLevel, "1");
                tableFilter.selectValue(colLevel, "4");
                tableFilter.selectValue(colLevel, "5");
                tableFilter.selectValue(colLevel, "6");
                tableFilter.selectValue(colLevel, "7");
                tableFilter.executeFilter();
            } else if (newToggle == toggleButtonFilterEndposition) {
                // Keeps every level but only rows whose leaf flag is true.
                tableFilter.selectAllValues(colLevel);
                tableFilter.unSelectAllValues(colLeaf);
                tableFilter.selectValue(colLeaf, true);
                tableFilter.executeFilter();
            } else if (newToggle == toggleButtonFilterKategorien) {
                // Keeps only the top-level categories.
                tableFilter.selectAllValues(colLeaf);
                tableFilter.unSelectAllValues(colLevel);
                tableFilter.selectValue(colLevel, "1");
                tableFilter.executeFilter();
            }
        }));

        tblLeistungsverzeichnis.setEditable(true);
        // colId is registered as the sort column, although the loop below makes every column
        // unsortable; the order comes from sortedList's comparator.
        tblLeistungsverzeichnis.getSortOrder().add(colId);
        tblLeistungsverzeichnis.setTableMenuButtonVisible(true);
        tblLeistungsverzeichnis.getStylesheets().add("styles/treeTableView.css");
        tblLeistungsverzeichnis.getSelectionModel().setSelectionMode(javafx.scene.control.SelectionMode.MULTIPLE);

        // Disable sorting as "Sortieren nach Katalog" is a forced sorting.
        for (TableColumn<Leistung3Analyse, ?> c : tblLeistungsverzeichnis.getColumns()) {
            c.setSortable(false);
        }

        tblLeistungsverzeichnis.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        ContextMenu contextMenu = new ContextMenu();
        tblLeistungsverzeichnis.setContextMenu(contextMenu);
        // The label comes from the bundle, and mnemonic parsing is off so that underscores in the
        // text are shown literally.
        MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_SUCHEN));
        searchMenuItem.setMnemonicParsing(false);
        searchMenuItem.setAccelerator(searchKeyCodeCombination);
        contextMenu.getItems().add(searchMenuItem);

        searchMenuItem.setOnAction(event -> {
            // Searches only the rows that pass the current filter, copied and put into catalog
            // order with Position3Comparator, and passes the table, the owner and the project
            // information to the search stage.
            List<Leistung3Analyse> sortedFilteredData = new ArrayList<>(tableFilter.getFilteredList());
            sortedFilteredData.sort(new Position3View.Position3Comparator());
            LeistungSearchStage<Leistung3Analyse> searchStage = new LeistungSearchStage<>();
            searchStage.handleButtonSearch(sortedFilteredData, tblLeistungsverzeichnis, owner,
                    projectCache.getInformation());
        });
    }

    /**
     * Updates the tool tip of the table header cells.
     */
    void updateToolTip() {
        // Called after the offer columns are rebuilt so that the new headers get tool tips too.
        TableUtil.updateHeaderToolTip(tblLeistungsverzeichnis);
    }

    /**
     * Rebuilds the offer columns and the filter, shows a placeholder, then fills the rows in a
     * later pulse of the FX thread; it needs initialize to have run and must not be called after
     * clean.
     */
    public void updateData(ProjectCache projectCache) {
        this.projectCache = projectCache;
        Information information = projectCache.getInformation();
        // Clears the rows of an earlier call before they are added again.
        detailData.clear();

        ProjectCache.Precision precision = projectCache.getMassenPrecision();
        if (colMasse != null) {
            // The quantity cell factory is replaced on each call so that the number of decimals
            // follows the current project.
            colMasse.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(precision.precision)));
        }
        if (sortedList != null) {
            // The project information decides whether codex segments sort numerically or as text.
            sortedList.comparatorProperty().set(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(information), null));
        }

        // Only the description and unit columns of the project's language stay visible.
        Locale localeCurrent = LanguageResourceBundle.getLocalee(information.getLang());
        if (localeCurrent == Locale.ITALY) {
            colDescriptionShortDe.setVisible(false);
            colMasseinheitDe.setVisible(false);
        } else {
            colDescriptionShortIt.setVisible(false);
            colMasseinheitIt.setVisible(false);
        }

        // Records each offer's group column so that the deferred part below can append the offer
        // totals to its header.
        Map<Angebot, TableColumn<Leistung3Analyse, String>> angeboteColumns = new HashMap<>();
        if (tblLeistungsverzeichnis != null) {
            // Remove existing columns of Angebote
            final ObservableList<TableColumn<Leistung3Analyse, ?>> columns = tblLeistungsverzeichnis.getColumns();
            // Marker placed on generated offer columns so that a repeated call removes the
            // previous ones before adding new columns.
            String ANGEBOT_USER_DATA = "ANGEBOT";
            List<TableColumn<Leistung3Analyse, ?>> toDelete = new ArrayList<>();
            for (TableColumn<Leistung3Analyse, ?> tc : columns) {
                if (tc.getUserData() != null) {
                    if (tc.getUserData().equals(ANGEBOT_USER_DATA)) {
                        toDelete.add(tc);
                    }
                }
            }
            columns.removeAll(toDelete);

            // One group column per offer, holding the unit price, amount and delta sub-columns in
            // that order.
            for (Angebot a : projectCache.getProject().getAngebot()) {
                String name = a.getName();

                TableColumn<Leistung3Analyse, String> colAngebotGroup = new TableColumn<>(name);
                colAngebotGroup.setUserData(ANGEBOT_USER_DATA);
                angeboteColumns.put(a, colAngebotGroup);
                int min = 0;
                int max = 255;
                int r = 50;
                int g = 50;
                // Red and green stay at 50 while blue is random from 0 to 255 inclusive, since
                // nextInt excludes its upper bound; blue 200 gives "RGB(50,50,200, 0.3)". The
                // colour changes with every updateData call.
                int b = ThreadLocalRandom.current().nextInt(min, max + 1);
                String sCSS = "RGB(" + r + "," + g + "," + b + ", 0.3)";
                colAngebotGroup.setStyle("-fx-background-color: " + sCSS);
                // The ID is "col" followed by the offer name, so two offers with the same name get
                // the same ID.
                colAngebotGroup.setId("col" + name);
                columns.add(colAngebotGroup);

                // Disable sorting as "Sortieren nach Katalog" is a forced sorting.
                colAngebotGroup.setSortable(false);

                TableColumn<Leistung3Analyse, BigDecimal> colAngebotEinheitspreis = new TableColumn<>(
                        resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_EINHEITSPREIS));
                colAngebotEinheitspreis.setSortable(false);
                colAngebotEinheitspreis.setEditable(false);
                colAngebotEinheitspreis.setPrefWidth(80);
                colAngebotEinheitspreis.setStyle("-fx-alignment: CENTER-RIGHT;");
                // The lambda captures offer a, so each sub-column reads that offer's property of
                // the row.
                colAngebotEinheitspreis.setCellValueFactory(param -> param.getValue().einheitspreisAngebotProperty(a));
                // EditCell is used for display; editing stays off because the column is not
                // editable.
                colAngebotEinheitspreis.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(), true) {
                    @Override
                    public void updateItem(BigDecimal item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setText(NumberToFormat.format2(item) + " \u20ac");
                        } else {
                            setText(null);
                        }

                        // Cells are reused, so the classes left from the previous row are removed
                        // before the new delta is applied.
                        removeProContraStyle(getStyleClass());

                        // Compare with value delta
                        int rowIndex = -1;
                        if (getTableRow() != null) {
                            rowIndex = getTableRow().getIndex();
                        }
                        ObservableList<Leistung3Analyse> items = tableViewProperty().get().getItems();
                        if (items != null) {
                            if (rowIndex >= 0 && rowIndex < items.size()) {
                                Leistung3Analyse lv = items.get(rowIndex);
                                SimpleObjectProperty<BigDecimal> sbd = lv.deltaAngebotProperty(a);
                                // A row with no delta property for this offer keeps no colour.
                                if (sbd != null) {
                                    setProContraStyle(getStyleClass(), sbd.get());
                                }
                            }
                        }
                    }
                });

                TableColumn<Leistung3Analyse, BigDecimal> colAngebotBetrag = new TableColumn<>(
                        resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_BETRAG));
                colAngebotBetrag.setSortable(false);
                colAngebotBetrag.setEditable(false);
                colAngebotBetrag.setPrefWidth(90);
                colAngebotBetrag.setStyle("-fx-alignment: CENTER-RIGHT;");
                colAngebotBetrag.setCellValueFactory(param -> param.getValue().betragAngebotProperty(a));
                colAngebotBetrag.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(), true) {
                    @Override
                    public void updateItem(BigDecimal item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setText(NumberToFormat.format2(item) + " \u20ac");
                        } else {
                            setText(null);
                        }

                        removeProContraStyle(getStyleClass());

                        // Compare with value delta
                        int rowIndex = -1;
                        if (getTableRow() != null) {
                            rowIndex = getTableRow().getIndex();
                        }
                        ObservableList<Leistung3Analyse> items = tableViewProperty().get().getItems();
                        if (items != null) {
                            if (rowIndex >= 0 && rowIndex < items.size()) {
                                Leistung3Analyse lv = items.get(rowIndex);
                                SimpleObjectProperty<BigDecimal> sbd = lv.deltaAngebotProperty(a);
                                if (sbd != null) {
                                    setProContraStyle(getStyleClass(), sbd.get());
                                }
                            }
                        }
                    }
                });

                TableColumn<Leistung3Analyse, BigDecimal> colAngebotDelta = new TableColumn<>(
                        resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_DELTA));
                colAngebotDelta.setSortable(false);
                colAngebotDelta.setEditable(false);
                colAngebotDelta.setPrefWidth(70);
                colAngebotDelta.setStyle("-fx-alignment: CENTER-RIGHT;");
                colAngebotDelta.setCellValueFactory(param -> param.getValue().deltaAngebotProperty(a));
                colAngebotDelta.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(), true) {
                    @Override
                    public void updateItem(BigDecimal item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            // The delta is shown with two decimals and a percent sign.
                            setText(NumberToFormat.format2(item) + " %");
                        } else {
                            setText(null);
                        }
                        removeProContraStyle(getStyleClass());

                        // Compare with value delta
                        int rowIndex = -1;
                        if (getTableRow() != null) {
                            rowIndex = getTableRow().getIndex();
                        }
                        ObservableList<Leistung3Analyse> items = tableViewProperty().get().getItems();
                        if (items != null) {
                            if (rowIndex >= 0 && rowIndex < items.size()) {
                                Leistung3Analyse lv = items.get(rowIndex);
                                SimpleObjectProperty<BigDecimal> sbd = lv.deltaAngebotProperty(a);
                                if (sbd != null) {
                                    setProContraStyle(getStyleClass(), sbd.get());
                                }
                            }
                        }
                    }
                });

                colAngebotGroup.getColumns().add(colAngebotEinheitspreis);
                colAngebotGroup.getColumns().add(colAngebotBetrag);
                colAngebotGroup.getColumns().add(colAngebotDelta);
            }
            // The filter is created after all offer columns exist, so it covers them; the search
            // strategy below matches values by their leading text.
            tableFilter = new TableFilter2<>(tblLeistungsverzeichnis, false);
            tableFilter.setSearchStrategy(SearchStrategy.getLeadingSearchStrategy());
            updateToolTip();
        }

        // Clears the sub-items of the root left by an earlier call before addLeistungen attaches
        // new top-level rows.
        leistungRoot.getSubLeistungen().clear();
        if (tblLeistungsverzeichnis != null) {
            // An empty cache shows "no entries"; otherwise the "loading" placeholder stays until
            // the deferred load adds rows.
            if (projectCache.getLeistungenAllMergedAndSorted().isEmpty()) {
                tblLeistungsverzeichnis
                        .setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_KEINE_EINTRAEGE)));
            } else {
                tblLeistungsverzeichnis
                        .setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_DATEN_WERDEN_GELADEN)));
            }
        }
        if (progressBar != null) {
            progressBar.setVisible(true);
        }

        String textGesamt = resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_GESAMT);
        String textOhneSicherheit = resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_OHNE_SICHERHEIT);
        // The tender is the reference, so its header shows the total with a delta of ±0 % for the
        // total and for the total without safety items.
        BigDecimal sumAusschreibung = LeistungPositionUtil.getGesamtsumme(projectCache.getLeistungenAllMergedAndSorted(),
                projectCache);
        if (colAusschreibung != null && sumAusschreibung != null) {
            colAusschreibung.setText(resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_AUSSCHREIBUNG)
                    + "\n" + NumberToFormat.format2(sumAusschreibung) + " \u20ac \n" +
                    "\u00B1" + " 0 %" + " (" + textGesamt + ") \n"
                    + "\u00B1" + " 0 %" + " (" + textOhneSicherheit + ")");
        }
        // The placeholder and progress bar become visible first; the expensive traversal then runs
        // in a later pulse of the FX thread.
        Platform.runLater(() -> {
            // Loading of the rows is deferred
            // addLeistungen() traverses all LeistungPositionen which is expensive
            Map<LeistungPositionUtil.LeistungUID, String> nrs = projectCache
                    .getLeistungenAllMergedAndSortedNumbers();
            addLeistungen(projectCache.getLeistungenAllMergedAndSorted(), leistungRoot, nrs);
            // Amounts are summed from the root before the children's calculations are forced, so
            // those calculations run on the updated totals.
            leistungRoot.updateBetrag();
            leistungRoot.forceUpdateCalculationsChildren();

            // Find those Angebote which did not include all position
            int cntNonSecurity = 0;
            // The expected count of priced items is the number of non-SICHERHEIT keys in the
            // numbering map: 10 keys with 2 of them SICHERHEIT give 8.
            for (LeistungPositionUtil.LeistungUID luid : nrs.keySet()) {
                if (luid.ltyp != LeistungTyp.SICHERHEIT) {
                    cntNonSecurity++;
                }
            }
            // Every offer starts at 0, so the get calls below never return null.
            Map<Angebot, Integer> aCnts = new HashMap<>();
            for (Angebot a : projectCache.getProject().getAngebot()) {
                aCnts.put(a, 0);
            }
            // Counts, for each offer, the leaf rows that are not SICHERHEIT and have a non-null
            // offer amount.
            for (Leistung3Analyse l3a : detailData) {
                if (l3a.isLeaf()) {
                    if (l3a.getTyp() != LeistungTyp.SICHERHEIT) {
                        for (Angebot a : projectCache.getProject().getAngebot()) {
                            SimpleObjectProperty<BigDecimal> sop = l3a.betragAngebotProperty(a);
                            if (sop != null) {
                                if (sop.get() != null) {
                                    aCnts.put(a, aCnts.get(a) + 1);
                                }
                            }
                        }
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Angebot a : projectCache.getProject().getAngebot()) {
                int cnt = aCnts.get(a);
                // An offer with 7 counted rows against 8 expected is quoted in the warning text
                // and gets "!!!" in its header.
                if (cnt < cntNonSecurity) {
                    sb.append("'").append(a.getName()).append("' ");
                }

                // Display sum for Angebote as well
                TableColumn<Leistung3Analyse, String> tc = angeboteColumns.get(a);
                if (tc != null) {
                    String sWarning = cnt < (cntNonSecurity) ? "!!!" : "";
                    AngebotUtil.AngebotSummary as = AngebotUtil.getAngebotSummary(projectCache, a);
                    // Appends to the offer name, with the warning marker if any, the offer total
                    // and the deltas for the total and for the total without safety items, each on
                    // its own line.
                    tc.setText(tc.getText() + sWarning + "\n" +
                            NumberToFormat.format2(as.sumGesamt) + " \u20ac\n" +
                            NumberToFormat.format2(as.deltaGesamt) + " % (" + textGesamt + ")\n" +
                            NumberToFormat.format2(as.deltaOhneSicherheit) + " % (" + textOhneSicherheit + ")");
                }
            }
            // The label is shown and made managed only when at least one offer is short; nothing
            // here hides it again.
            if (!sb.isEmpty()) {
                labelWarning.setText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_WARNUNG_ANGEBOTSWERTE_FEHLEN,
                        sb.toString()));
                labelWarning.setVisible(true);
                labelWarning.setManaged(true);
            }
            if (progressBar != null) {
                progressBar.setVisible(false);
            }
        });
    }

    /**
     * Removes all four delta classes; removing a class the list does not hold changes nothing.
     */
    void removeProContraStyle(ObservableList<String> css) {
        css.remove(cssPro1);
        css.remove(cssPro2);
        css.remove(cssContra1);
        css.remove(cssContra2);
    }

    /**
     * Thresholds apply to the delta in percent: 0 gives no class, 15 and 20 give contra1, 25 gives
     * contra2, -5 and -20 give pro1, -30 gives pro2; null adds nothing.
     */
    void setProContraStyle(ObservableList<String> css, BigDecimal perc) {
        if (perc != null) {
            if (perc.compareTo(BigDecimal.ZERO) == 0) {
                // no style is required
            } else if (perc.compareTo(BigDecimal.ZERO) > 0) {
                if (perc.compareTo(BigDecimal.valueOf(20)) > 0) { // 20%
                    css.add(cssContra2);
                } else {
                    css.add(cssContra1);
                }
            } else {
                if (perc.compareTo(BigDecimal.valueOf(-20)) < 0) { // 20%
                    css.add(cssPro2);
                } else {
                    css.add(cssPro1);
                }
            }
        }
    }

    /**
     * Depth-first, pre-order walk: each row is added to detailData before its children, so the
     * flat list keeps parents first and the tree under parent mirrors the positions.
     */
    void addLeistungen(List<LeistungPosition> rps, Leistung3Analyse parent,
                       Map<LeistungPositionUtil.LeistungUID, String> nrs) {
        for (LeistungPosition rp : rps) {
            final Leistung3Analyse rp3 = new Leistung3Analyse(parent, rp, projectCache);
            // Only rows without children get a number, and only when the Nr column is shown; the
            // lookup key is the composed ID, type, new-price flag and work category, and a key
            // missing from the map leaves the number null.
            if (colNr != null && colNr.isVisible() && rp.getLeistung().isEmpty()) {
                LeistungPositionUtil.LeistungUID luid = new LeistungPositionUtil.LeistungUID(
                        rp3.getIdComposed(), rp.getTyp(), rp.isNeupreis(), rp.getArbeitskategorie());
                rp3.setNr(nrs.get(luid));
            }
            detailData.add(rp3);

            if (parent != null) {
                parent.getSubLeistungenAnalyse().add(rp3);
            }

            // An empty child list ends the recursion for that branch.
            addLeistungen(rp.getLeistung(), rp3, nrs);
        }
    }

    /**
     * Asks for export options and builds a header row, a format list and one row per chosen item,
     * followed by an empty row and a sum row, then hands them to FormsManager.
     */
    @FXML
    protected void handleExportTable() {
        try {
            LOGGER.info("Export");

            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            // The current filtered view is the preselected choice in the dialog.
            exportOptions.put("POSITIONEN", new SimpleObjectProperty<>(ExportUtil.Positionen.AktuelleAnsichtFilter));
            ExportUtil exportUtil = new ExportUtil();

            // Nothing is exported when the dialog returns false.
            if (exportUtil.showExportOptionsDialog(projectCache.getInformation(), owner, exportOptions)) {
                ExportUtil.Positionen positionenAuswahl = ExportUtil.Positionen.AktuelleAnsichtFilter;
                // A missing or mistyped option keeps the filtered-view default.
                if (exportOptions.containsKey("POSITIONEN")
                        && exportOptions.get("POSITIONEN").getValue() instanceof ExportUtil.Positionen) {
                    // casting is fine, see checking above.
                    positionenAuswahl = (ExportUtil.Positionen) exportOptions.get("POSITIONEN").getValue();
                }

                /*
                 * Prepare Excel/odt data.
                 */
                List<String> headers = new ArrayList<>();
                List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
                // Headers and dataFormats are parallel lists: 13 fixed columns, then three for
                // each offer, and each data row follows the same order.
                headers.add(colNr.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                // Empty header above the indent column that marks the level.
                headers.add("");
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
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
                headers.add(colEinheitspreisAusschreibung.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                headers.add(colMasse.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                headers.add(colMasseinheitDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colMasseinheitIt.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colBetragAusschreibung.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

                for (Angebot a : projectCache.getProject().getAngebot()) {
                    String name = a.getName();
                    headers.add(name + " " + resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_EINHEITSPREIS));
                    dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                    headers.add(name + " " + resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_BETRAG));
                    dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                    headers.add(name + " " + resourceBundleHelper.getResourceString(RESOURCE_KEY_TBL_COLUMN_DELTA));
                    dataFormats.add(FormsManager.ExcelDataFormat.PERCENTAGE);
                }

                List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();
                List<Leistung3Analyse> leistungenOfInterest = new ArrayList<>();
                // Any other choice leaves the list empty, so only the empty row and the sum row
                // are written.
                if (positionenAuswahl == ExportUtil.Positionen.Alle) {
                    leistungenOfInterest.addAll(tableFilter.getBackingList());
                } else if (positionenAuswahl == ExportUtil.Positionen.AktuelleAnsichtFilter) {
                    leistungenOfInterest.addAll(tableFilter.getFilteredList());
                } else if (positionenAuswahl == ExportUtil.Positionen.Selektiert) {
                    leistungenOfInterest.addAll(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems());
                }

                for (Leistung3Analyse lvg : leistungenOfInterest) {
                    List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
                    data.add(datai);

                    // The options are derived from the row itself and shared by all fixed cells of
                    // that row.
                    FormsManager.ExcelDataCell.Options.Builder builder = FormsManager.newInstanceOptionsBuilder(lvg);
                    FormsManager.ExcelDataCell.Options options = builder.build();

                    // Formatting based on level:
                    datai.add(new FormsManager.ExcelDataCell(lvg.getNr(), options));
                    // Levels 1 to 6 get a marked indent cell, and other levels an empty one. The
                    // indent grows by two spaces per level, starting with none at level 1.
                    switch (lvg.getLevel()) {
                        case 1: {
                            datai.add(new FormsManager.ExcelDataCell("\u2680", options));
                            break;
                        }
                        case 2: {
                            datai.add(new FormsManager.ExcelDataCell("  \u2681", options));
                            break;
                        }
                        case 3: {
                            datai.add(new FormsManager.ExcelDataCell("    \u2682", options));
                            break;
                        }
                        case 4: {
                            datai.add(new FormsManager.ExcelDataCell("      \u2683", options));
                            break;
                        }
                        case 5: {
                            datai.add(new FormsManager.ExcelDataCell("        \u2684", options));
                            break;
                        }
                        case 6: {
                            datai.add(new FormsManager.ExcelDataCell("          \u2685", options));
                            break;
                        }
                        default: {
                            datai.add(new FormsManager.ExcelDataCell("", options));
                            break;
                        }
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.getIdComposed(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.neupreisInfoProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortItProperty().get(), options));
                    LeistungTyp lt = lvg.typProperty().get();
                    String lts = null;
                    if (lt != null) {
                        // The same type codes as the table's Typ column.
                        lts = switch (lt) {
                            case NACH_MASS -> "  ";
                            case PAUSCHAL -> "P ";
                            case SICHERHEIT -> "S ";
                        };
                    }
                    datai.add(new FormsManager.ExcelDataCell(lts, options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.arbeitskategorieProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.einheitspreisProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitItProperty().get(), options));

                    // Cloned so that the border added here does not change the options shared by
                    // the row's other cells; with null options a fresh builder is used.
                    FormsManager.ExcelDataCell.Options.Builder builderSep = options == null ?
                            new FormsManager.ExcelDataCell.Options.Builder() : options.clone();
                    builderSep.borderRight(BorderStyle.MEDIUM);
                    // A medium right border separates the tender block from the first offer.
                    datai.add(new FormsManager.ExcelDataCell(lvg.betragProperty().get(), builderSep.build()));

                    for (Angebot a : projectCache.getProject().getAngebot()) {
                        BigDecimal perc = null;
                        FormsManager.ExcelDataCell.Options optionsA = null;
                        if (lvg.deltaAngebotProperty(a) != null) {
                            BigDecimal d = lvg.deltaAngebotProperty(a).get();
                            if (d != null) {
                                // The delta goes through BigDecimalUtil.getPercentage, and the
                                // fill colour is chosen by comparing the result with 0.2 and -0.2:
                                // 0.25 gives red, 0.1 light red, -0.1 light green and -0.3 green.
                                perc = BigDecimalUtil.getPercentage(d);
                            }
                        }
                        if (perc != null) {
                            if (perc.compareTo(BigDecimal.ZERO) == 0) {
                                optionsA = builder.build();
                            } else if (perc.compareTo(BigDecimal.ZERO) > 0) {
                                if (perc.compareTo(BigDecimal.valueOf(0.2)) > 0) { // 20%
                                    optionsA = builder.fillForegroundColor(FormsManager.RGB_RED).build();
                                } else {
                                    optionsA = builder.fillForegroundColor(FormsManager.RGB_RED_LIGHT).build();
                                }
                            } else {
                                if (perc.compareTo(BigDecimal.valueOf(-0.2)) < 0) { // 20%
                                    optionsA = builder.fillForegroundColor(FormsManager.RGB_GREEN).build();
                                } else {
                                    optionsA = builder.fillForegroundColor(FormsManager.RGB_GREEN_LIGHT).build();
                                }
                            }
                        }

                        // Stays null when the row has no unit price property for this offer.
                        BigDecimal bdEinheitspreisAngebot = null;
                        if (lvg.einheitspreisAngebotProperty(a) != null) {
                            bdEinheitspreisAngebot = lvg.einheitspreisAngebotProperty(a).get();
                        }
                        datai.add(new FormsManager.ExcelDataCell(bdEinheitspreisAngebot, optionsA));

                        BigDecimal bdBetragAngebot = null;
                        if (lvg.betragAngebotProperty(a) != null) {
                            bdBetragAngebot = lvg.betragAngebotProperty(a).get();
                        }
                        datai.add(new FormsManager.ExcelDataCell(bdBetragAngebot, optionsA));

                        // The delta cell closes each offer block with a medium right border, on a
                        // copy of the offer's colour options.
                        FormsManager.ExcelDataCell.Options.Builder builderSepA = optionsA == null ?
                                new FormsManager.ExcelDataCell.Options.Builder() : optionsA.clone();
                        builderSepA.borderRight(BorderStyle.MEDIUM);
                        datai.add(new FormsManager.ExcelDataCell(perc, builderSepA.build()));
                    }
                }

                // Empty row that separates the item rows from the sums.
                List<FormsManager.ExcelDataCell> dataSep = new ArrayList<>();
                data.add(dataSep);

                // Add sum in extra row
                List<FormsManager.ExcelDataCell> dataSum = new ArrayList<>();
                data.add(dataSum);
                // Twelve empty cells place the tender total in the 13th column, under the amount
                // header; each offer then gets an empty cell under its unit price, its total under
                // its amount and its total delta under its delta.
                for (int i = 0; i < 12; i++) {
                    dataSum.add(null);
                }
                // Sums are written in 14 pt bold.
                FormsManager.ExcelDataCell.Options options = new FormsManager.ExcelDataCell.Options.Builder()
                        .fontHeightInPoints((short) 14).bold(true).build();
                dataSum.add(new FormsManager.ExcelDataCell(LeistungPositionUtil.getGesamtsumme(
                        projectCache.getLeistungenAllMergedAndSorted(), projectCache), options));
                for (Angebot a : projectCache.getProject().getAngebot()) {
                    dataSum.add(null);
                    AngebotUtil.AngebotSummary as = AngebotUtil.getAngebotSummary(projectCache, a);
                    dataSum.add(new FormsManager.ExcelDataCell(as.sumGesamt, options));
                    dataSum.add(new FormsManager.ExcelDataCell(BigDecimalUtil.getPercentage(as.deltaGesamt), options));
                }

                // The file name base is fixed and carries no project or offer name.
                FormsManager.exportTable("Vergleich-Confronto", headers, dataFormats, data);
            }
        } catch (Exception e) {
            // Any failure during options, data assembly or export is logged and shown in an alert
            // over the owner window.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }
}
