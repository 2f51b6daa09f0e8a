/*
 * Drives a JavaFX table in which the Preiserhebung entries of one MarktpreisErhebung are edited,
 * reordered, grouped, flagged as ignored, copied and pasted, with a popover for three percentage
 * values. After FXMLLoader calls initialize, updateData binds the model, directly or through a
 * Position3, and wraps each Preiserhebung in a Preiserhebung2 row kept in dataPreiserhebung in
 * model order. Handlers change both lists together and then call updateAll, which refreshes pa2,
 * runs the updateBetrag callback and rewrites the summary. Entries can also come from Richtpreis
 * catalogue windows, which call back through preiserhebungAddable.
 */
package eu.beltelix.myava;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.beltelix.myava.beans.Position3;
import eu.beltelix.myava.beans.Preisanalyse2;
import eu.beltelix.myava.beans.Preiserhebung2;
import eu.beltelix.myava.javafx.AutoShowComboBoxTableCell;
import eu.beltelix.myava.javafx.EditCell;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.TextFieldUtil;
import eu.beltelix.myava.javafx.util.converter.BigDecimalPropertyEditor;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.ClipboardUtil;
import eu.beltelix.myava.util.PreisanalyseUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.TimeUtil;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Expected call order: FXMLLoader runs initialize, the owner may call updateS_AGS_UG, and then
 * updateData binds a model. Before updateData, most handlers find no model and do nothing.
 */
public class MarktpreisErhebungLayoutController implements Initializable {

    public static final String RESOURCE_LOCATION = "eu/beltelix/myava/MarktpreisErhebungLayout.fxml";

    /**
     * Merged in initialize with the bundle that FXMLLoader passes in. The lbl and dlg keys below
     * are looked up in that combination through resourceBundleHelper.
     */
    public static final String RESOURCE_BUNDLE = "eu/beltelix/myava/MarktpreisErhebungLayout";
    public static final String RESOURCE_KEY_TBL_COLUMN_LETZTE_AENDERUNG = "tbl.column.letzteAenderung";
    public static final String RESOURCE_KEY_TBL_COLUMN_GRUPPE = "tbl.column.gruppe";
    public static final String RESOURCE_KEY_TBL_COLUMN_UNTERNEHMEN = "tbl.column.unternehmen";
    public static final String RESOURCE_KEY_TBL_COLUMN_STEUERNUMMER = "tbl.column.steuernummer";
    public static final String RESOURCE_KEY_TBL_COLUMN_KODEX = "tbl.column.kodex";
    public static final String RESOURCE_KEY_TBL_COLUMN_VERSION = "tbl.column.version";
    public static final String RESOURCE_KEY_TBL_COLUMN_BESCHREIBUNG_DE = "tbl.column.beschreibungDe";
    public static final String RESOURCE_KEY_TBL_COLUMN_BESCHREIBUNG_IT = "tbl.column.beschreibungIt";
    public static final String RESOURCE_KEY_TBL_COLUMN_EINHEITSPREIS = "tbl.column.einheitspreis";
    public static final String RESOURCE_KEY_TBL_COLUMN_MASSEINHEIT_DE = "tbl.column.masseinheitDe";
    public static final String RESOURCE_KEY_TBL_COLUMN_MASSEINHEIT_IT = "tbl.column.masseinheitIt";
    public static final String RESOURCE_KEY_TBL_COLUMN_FAKTOR = "tbl.column.faktor";
    public static final String RESOURCE_KEY_TBL_COLUMN_EINHEITSPREIS_DELTA = "tbl.column.einheitspreisDelta";
    public static final String RESOURCE_KEY_TBL_COLUMN_BEMERKUNG = "tbl.column.bemerkung";
    public static final String RESOURCE_KEY_TBL_COLUMN_IGNORIEREN = "tbl.column.ignorieren";

    public static final String RESOURCE_KEY_TBL_COLUMN_SICHERHEIT = "tbl.column.sicherheit";
    public static final String RESOURCE_KEY_TBL_COLUMN_ALLGEMEINSPESEN = "tbl.column.allgemeinspesen";
    public static final String RESOURCE_KEY_TBL_COLUMN_UNTERNEHMERGEWINN = "tbl.column.unternehmergewinn";

    final static String RESOURCE_KEY_LBL_LOESCHE = "lbl.loesche";
    final static String RESOURCE_KEY_LBL_LOESCHE_POSITIONEN = "lbl.loeschePositionen";
    final static String RESOURCE_KEY_LBL_FORTFAHREN = "lbl.fortfahren";
    final static String RESOURCE_KEY_LBL_NUR_ZUSAMMENHAENGENDE_ZEILEN_WAEHLEN = "lbl.nurZusammenhaengendeZeilenWaehlen";
    final static String RESOURCE_KEY_LBL_PREISERHEBUNG_NUR_BEI_PREISPOSITION = "lbl.preiserhebungNurBeiPreisposition";
    final static String RESOURCE_KEY_LBL_WERT = "lbl.wert";
    final static String RESOURCE_KEY_LBL_LEER_ZUM_NULLSTELLEN = "lbl.leerZumNullstellen";

    final static String RESOURCE_KEY_LBL_DATUM = "lbl.datum";
    final static String RESOURCE_KEY_LBL_DATUM_AENDEURUNG_ZUWEISEN = "lbl.datumAenderungZuweisen";

    final static String RESOURCE_KEY_LBL_GRUPPE_ZUWEISEN = "lbl.gruppeZuweisen";
    final static String RESOURCE_KEY_LBL_GRUPPE_AUFHEBEN = "lbl.gruppeAufheben";

    final static String RESOURCE_KEY_LBL_DATUM_VERSION_ZUWEISEN = "lbl.datumVersionZuweisen";
    final static String RESOURCE_KEY_LBL_EINHEITSPREIS_DELTA_SETZEN = "lbl.EinheitspreisDeltaSetzen";
    final static String RESOURCE_KEY_LBL_AUFTEILEN_SI_AGS_UG = "lbl.aufteilenSiAgsUg";

    final static String RESOURCE_KEY_LBL_KOPIEREN = "lbl.kopieren";
    final static String RESOURCE_KEY_LBL_EINFUEGEN = "lbl.einfuegen";
    final static String RESOURCE_KEY_LBL_LOESCHEN = "lbl.loeschen";
    final static String RESOURCE_KEY_LBL_IGNORIEREN = "lbl.ignorieren";
    final static String RESOURCE_KEY_LBL_IGNORIEREN_JA = "lbl.ignorierenJa";
    final static String RESOURCE_KEY_LBL_IGNORIEREN_NEIN = "lbl.ignorierenNein";

    final static String RESOURCE_KEY_DLG_NOT_ADDABLE_TITLE = "dlg.notAddable.title";
    final static String RESOURCE_KEY_DLG_NOT_ADDABLE_HEADERT_TEXT = "dlg.notAddable.headerText";
    final static String RESOURCE_KEY_DLG_NOT_ADDABLE_CONTENT_TEXT = "dlg.notAddable.contentText";

    /**
     * Table layout store handed over by updateData. Column width, visibility and position are
     * restored from it under the TBL_PE_ prefix.
     */
    Properties props;

    /**
     * Set by updateData. When true, the add, remove, move, paste, group and ignore handlers return
     * without changes, the toolbars are hidden, the table is not editable and the editing entries
     * of the context menus are disabled.
     */
    boolean viewOnly;
    boolean isInSelection;

    /**
     * Defaults from updateS_AGS_UG. initPercentages copies them into a MarktpreisErhebung that has
     * no Preiserhebung yet; while this is null, the model's own values stay as they are.
     */
    PreisanalyseUtil.S_AGS_UG defaultsMPE;

    /**
     * Accelerators shown on the context-menu entries. Ctrl+C copies and Ctrl+V pastes. Ctrl+X runs
     * the remove handler, which puts the selection on the clipboard before deleting it.
     */
    final KeyCodeCombination copyKeyCodeCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
    final KeyCodeCombination pasteKeyCodeCombination = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
    final KeyCodeCombination deleteKeyCodeCombination = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);

    @FXML
    TableView<Preiserhebung2> tblPreiserhebung;
    /**
     * Row wrappers in the same order as marktpreisErhebung.getPreiserhebung(). Index i of one list
     * must match index i of the other, because moves swap both lists by the same indices and
     * removals pair each wrapper with its pe.
     */
    ObservableList<Preiserhebung2> dataPreiserhebung;

    @FXML
    TableColumn<Preiserhebung2, LocalDate> colPreiserhebungLetzteAenderung;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungGruppe;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungUnternehmen;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungUnternehmenSteuernummer;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungKodex;
    @FXML
    TableColumn<Preiserhebung2, LocalDate> colPreiserhebungVersion;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungBeschreibungDe;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungBeschreibungIt;
    @FXML
    TableColumn<Preiserhebung2, BigDecimal> colPreiserhebungEinheitspreis;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungMasseinheitDe;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungMasseinheitIt;
    @FXML
    TableColumn<Preiserhebung2, BigDecimal> colPreiserhebungFaktor;
    @FXML
    TableColumn<Preiserhebung2, BigDecimal> colPreiserhebungEinheitspreisDelta;
    @FXML
    TableColumn<Preiserhebung2, BigDecimal> colPreiserhebungErgebnis;
    @FXML
    TableColumn<Preiserhebung2, String> colPreiserhebungBemerkung;
    @FXML
    TableColumn<Preiserhebung2, Boolean> colPreiserhebungIgnorieren;

    @FXML
    ToolBar toolbarPreiserhebungLeft;

    @FXML
    ToolBar toolbarPreiserhebungRight;

    @FXML
    MenuButton mbPreiserhebung;

    /**
     * Read-only summary line written by updateSum. initialize styles it as copyable text.
     */
    @FXML
    TextField labelSum;

    @FXML
    Button buttonPercentages;
    /**
     * Created in initialize. handlePercentages fills it with propertySheetPercentages, whose items
     * updateData rebuilds for every bound MarktpreisErhebung.
     */
    PopOver percentagesPopOver;

    PropertySheet propertySheetPercentages;

    /**
     * Model bound by updateData. While it is null, the add, remove and group handlers do nothing.
     */
    MarktpreisErhebung marktpreisErhebung;
    Preisanalyse2 pa2;
    /**
     * Callback supplied with the model and run by updateAll right after pa2 is refreshed. When a
     * Position3 is bound, it is that position's updateBetrag.
     */
    Runnable updateBetrag;

    private ResourceBundleHelper resourceBundleHelper;

    private static final Logger LOGGER = Logger.getLogger(MarktpreisErhebungLayoutController.class.getName());

    static {
        // Also routes this class's log records to the shared file handler when Logging provides
        // one. A SecurityException here is swallowed, so loading the class does not fail over
        // logging.
        try {
            if (Logging.LOGGER_FILE_HANDLER != null) {
                LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
            }
        } catch (SecurityException ex) {
            // ingore
        }
    }

    /**
     * Open Richtpreis windows. handleRichtpreise closes all earlier ones before storing the new
     * one, so the list holds at most one entry; updateData closes them as well.
     */
    final List<RichtpreiseLayout3Controller> richtpreisEditors = new ArrayList<>();
    /**
     * Owning position when bound through the Position3 overloads. addPreiserhebung refuses new
     * entries while this position has an Einheitspreis-Berechnung or a Preisanalyse.
     */
    Position3 position3;

    /**
     * Wraps the property sheet in a fresh BorderPane on each call and shows the popover at
     * buttonPercentages. A click while the popover is already showing does nothing.
     */
    @FXML
    protected void handlePercentages() {
        try {
            LOGGER.info("Trying to show Percentages");
            if (percentagesPopOver != null && !percentagesPopOver.isShowing()) {
                BorderPane bp = new BorderPane();
                bp.setCenter(propertySheetPercentages);
                percentagesPopOver.setContentNode(bp);
                percentagesPopOver.show(buttonPercentages);
            }
        } catch (Exception ex) {
            DialogUtil.showAlertDialog(ex,
                    getOwner());
        }
    }

    /**
     * Overwrites Sicherheit, Allgemeinspesen and Unternehmergewinn with the defaults, but only
     * while the collection holds no Preiserhebung. Both updateData and handlePreiserhebungPlus
     * call it, so an empty collection is reset to the defaults each time it is bound and again
     * before its first entry is added. Once an entry exists, edited percentages are kept.
     */
    void initPercentages() {
        if (marktpreisErhebung != null && marktpreisErhebung.getPreiserhebung().isEmpty()) {
            if (defaultsMPE != null) {
                marktpreisErhebung.setSicherheit(defaultsMPE.sicherheit());
                marktpreisErhebung.setAllgemeinspesen(defaultsMPE.allgemeinspesen());
                marktpreisErhebung.setUnternehmergewinn(defaultsMPE.unternehmergewinn());
            }
        }
    }

    /**
     * Creates one entry with a fixed Unternehmen text. Only the first entry of an empty collection
     * takes its Einheitspreis from pa2. Acceptance, selection and recomputation are left to
     * addPreiserhebung, which can still refuse the entry.
     */
    @FXML
    protected void handlePreiserhebungPlus() {
        try {
            if (!viewOnly) {
                initPercentages();

                Preiserhebung pe = new Preiserhebung();
                pe.setUnternehmen("Company XYZ");

                if (marktpreisErhebung != null && marktpreisErhebung.getPreiserhebung().isEmpty()) {
                    if (pa2 != null) {
                        pe.setEinheitspreis(pa2.getEinheitspreis());

                    }
                }

                addPreiserhebung(pe);
            }
        } catch (Exception ex) {
            DialogUtil.showAlertDialog(ex,
                    getOwner());
        }
    }

    /**
     * Moves a contiguous block of selected rows one place up in both lists. A selection with gaps
     * gets an information alert. A block that already starts at row 0 stays where it is and the
     * case is only logged.
     */
    @FXML
    private void handlePreiserhebungMoveUp() {
        if (!viewOnly) {
            try {
                // Works on a copy, since the selection model's live list can change while the data
                // list is being modified.
                List<Preiserhebung2> selectedItems = new ArrayList<>(tblPreiserhebung.getSelectionModel().getSelectedItems());
                if (!selectedItems.isEmpty()) {
                    List<Integer> listIndices = getPreiserhebungSelectedIndices(selectedItems);
                    // The indices are sorted ascending, so the first one is the top row of the
                    // block.
                    int firstIndex = listIndices.getFirst();
                    if (firstIndex > 0) {
                        int lastIndex = listIndices.getLast();
                        // Contiguity test. Sorted indices 3, 4, 5 give 5 - 3 + 1 = 3, which equals
                        // the three selected rows. Indices 2 and 4 give 3 against 2 selected rows
                        // and are rejected.
                        if (lastIndex - firstIndex + 1 == selectedItems.size()) {
                            // Selection is a proper range
                            LOGGER.info("Selection is a proper range: " + listIndices);
                            // Ascending order swaps each row with the one above it. For block 3..5
                            // the swaps are 3/2, 4/3, 5/4: the block ends up at 2..4 and the
                            // former row 2 at index 5. The model list gets the same swaps so it
                            // stays aligned with dataPreiserhebung.
                            for (Integer index : listIndices) {
                                int newIndex = index - 1;
                                Collections.swap(marktpreisErhebung.getPreiserhebung(), index, newIndex);
                                Collections.swap(dataPreiserhebung, index, newIndex);
                            }
                            TableUtil.scrollToAndSelect(tblPreiserhebung, listIndices, TableUtil.Direction.BEFORE);
                        } else {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                    resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_NUR_ZUSAMMENHAENGENDE_ZEILEN_WAEHLEN));
                            if (getOwner() != null) {
                                alert.initOwner(getOwner());
                            }
                            alert.showAndWait();
                        }
                    } else {
                        // Reached top
                        LOGGER.info("Selection reached top of list: " + listIndices);
                    }

                }
            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex,
                        getOwner());
            }
        }
    }

    /**
     * Maps the selected wrappers to their positions in dataPreiserhebung and returns them sorted
     * ascending. Because sorting is off, these positions are also the visible row indices.
     */
    private List<Integer> getPreiserhebungSelectedIndices(List<Preiserhebung2> selectedItems) {
        List<Integer> listIndices = new ArrayList<>();
        for (Preiserhebung2 pe : selectedItems) {
            int index = dataPreiserhebung.indexOf(pe);
            listIndices.add(index);
        }
        Collections.sort(listIndices);
        return listIndices;
    }

    /**
     * Mirror of the move-up handler. A contiguous block moves one row down unless its last row is
     * already the last row of the table.
     */
    @FXML
    private void handlePreiserhebungMoveDown() {
        if (!viewOnly) {
            try {
                List<Preiserhebung2> selectedItems = new ArrayList<>(tblPreiserhebung.getSelectionModel().getSelectedItems());
                if (!selectedItems.isEmpty()) {
                    List<Integer> listIndices = getPreiserhebungSelectedIndices(selectedItems);
                    int lastIndex = listIndices.getLast();
                    if (lastIndex != dataPreiserhebung.size() - 1) {
                        int firstIndex = listIndices.getFirst();
                        if (lastIndex - firstIndex + 1 == selectedItems.size()) {
                            // Selection is a proper range
                            LOGGER.info("Selection is a proper range: " + listIndices);
                            // Swaps from the bottom of the block upwards. For 3..5 the order is
                            // 5/6, 4/5, 3/4: the block moves to 4..6 and the former row 6 to index
                            // 3. Swapping from the top instead would carry the first row down with
                            // every swap and scramble the block.
                            for (int i = listIndices.size() - 1; i >= 0; i--) {
                                int index = listIndices.get(i);
                                int newIndex = index + 1;
                                Collections.swap(marktpreisErhebung.getPreiserhebung(), index, newIndex);
                                Collections.swap(dataPreiserhebung, index, newIndex);
                            }
                            TableUtil.scrollToAndSelect(tblPreiserhebung, listIndices, TableUtil.Direction.AFTER);
                        } else {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                    resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_NUR_ZUSAMMENHAENGENDE_ZEILEN_WAEHLEN));
                            if (getOwner() != null) {
                                alert.initOwner(getOwner());
                            }
                            alert.showAndWait();
                        }
                    } else {
                        // Reached bottom
                        LOGGER.info("Selection reached bottom of list: " + listIndices);
                    }

                }
            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex,
                        getOwner());
            }
        }
    }

    /**
     * Single path for new entries from the plus button, paste and Richtpreis windows. It appends
     * pe to the model and a new wrapper to dataPreiserhebung, keeping both lists aligned, and
     * hooks the wrapper's Ergebnis to updateSum. It then selects the new last row and recomputes
     * through updateAll. In view-only mode or without a model it returns silently. When position3
     * is blocked, it shows an information dialog and adds nothing.
     */
    void addPreiserhebung(Preiserhebung pe) {
        try {
            if (viewOnly || marktpreisErhebung == null) {
                return;
            }

            // A null position3, as with the MarktpreisErhebung overloads of updateData, always
            // allows adding.
            if (position3 == null || (!position3.hasEinheitspreisBerechnung() && !position3.hasPreisanalyse())) {
                marktpreisErhebung.getPreiserhebung().add(pe);
                Preiserhebung2 pe2 = new Preiserhebung2(pe, pa2, updateBetrag);
                dataPreiserhebung.add(pe2);
                // Refreshes the summary whenever this row's Ergebnis changes later, outside the
                // handlers that call updateAll.
                pe2.ergebnisProperty().
                        addListener((observable, oldValue, newValue) -> {
                            updateSum();
                        });
                TableUtil.scrollToAndSelect(tblPreiserhebung, dataPreiserhebung.size() - 1);
                updateAll();
            } else {
                // Not possible because of link: Einheitspreis-Berechnung or Preisanalyse
                String title = resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_NOT_ADDABLE_TITLE);
                String headerText = resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_NOT_ADDABLE_HEADERT_TEXT);
                String contentText = resourceBundleHelper.getResourceString(RESOURCE_KEY_DLG_NOT_ADDABLE_CONTENT_TEXT);

                DialogUtil.showInformationDialog(title, headerText, contentText, getOwner());
            }
        } catch (Exception ex) {
            DialogUtil.showAlertDialog(ex,
                    getOwner());
        }
    }

    /**
     * Deletes the selected rows only after OK in a confirmation that states how many rows are
     * affected; any other answer keeps them. The entries are put on the clipboard first. Then each
     * wrapper and its pe are removed from their lists, and updateAll runs once at the end.
     */
    @FXML
    protected void handlePreiserhebungMinus() {
        if (!viewOnly && marktpreisErhebung != null) {
            try {
                // A snapshot, because removing rows alters the selection model's live list during
                // the removal loop.
                List<Preiserhebung2> selectedItems = new ArrayList<>(tblPreiserhebung.getSelectionModel().getSelectedItems());

                if (!selectedItems.isEmpty()) {
                    boolean allEmpty = false;
                    for (Preiserhebung2 preiserhebung : selectedItems) {
                    }
                    if (!allEmpty) {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setTitle(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHE));
                        String msg = resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHE_POSITIONEN, selectedItems.size());
                        alert.setHeaderText(msg);
                        alert.setContentText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_FORTFAHREN));

                        if (getOwner() != null) {
                            alert.initOwner(getOwner());
                        }

                        Optional<ButtonType> result = alert.showAndWait();
                        if (!result.isPresent() || (result.get() != ButtonType.OK)) {
                            return;
                        }

                        // Copies while the rows are still selected, so deleted entries remain
                        // available to the paste handler.
                        handleCopyPreiserhebung();
                    }

                    for (Preiserhebung2 pe2 : selectedItems) {
                        marktpreisErhebung.getPreiserhebung().remove(pe2.pe);
                        dataPreiserhebung.remove(pe2);
                    }

                    updateAll();
                }
            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex,
                        getOwner());
            }
        }
    }

    /**
     * Exports the underlying Preiserhebung objects of all selected rows through ClipboardUtil. It
     * also works in view-only mode; an empty selection does nothing.
     */
    @FXML
    protected void handleCopyPreiserhebung() {
        try {
            ObservableList<Preiserhebung2> selectedItems = tblPreiserhebung.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                List<Preiserhebung> preiserhebungen = new ArrayList<>();
                for (Preiserhebung2 pe2 : selectedItems) {
                    preiserhebungen.add(pe2.pe);
                }

                ClipboardUtil.exportPreiserhebungen(preiserhebungen);
            }
        } catch (Exception ex) {
            DialogUtil.showAlertDialog(ex,
                    getOwner());
        }
    }

    /**
     * Accepts two clipboard formats. It first tries a list of Preiserhebung; if that import
     * throws, it tries Richtpreis positions and turns each leaf position into a Preiserhebung
     * dated today. Every result goes through addPreiserhebung, so the view-only and Position3
     * checks apply to each entry.
     */
    @FXML
    protected void handlePastePreiserhebung() {
        if (!viewOnly) {
            try {
                List<Preiserhebung> pas = null;

                Exception exPE = null;
                try {
                    pas = ClipboardUtil.importPreiserhebungen();
                } catch (Exception ex2) {
                    exPE = ex2;
                    // ignore, try to import Richtpreise
                }
                // May be we have a Richtpreis on the clipboard?
                if (exPE != null) {
                    try {
                        List<ClipboardUtil.ParentIdRichtpreis> rps = ClipboardUtil.importRichtpreise();
                        // rps contains all Levels of a hierarchy -> pick only selected last level
                        Set<String> parentIds = new HashSet<>();
                        Map<String, RichtpreisPosition> rp4id = new HashMap<>();
                        // Builds each entry's full id: its parentId, a dot and its own id, or the
                        // bare id at top level. It records every parentId and indexes the
                        // positions by full id.
                        for (ClipboardUtil.ParentIdRichtpreis rp : rps) {
                            parentIds.add(rp.parentId);
                            String thisId = rp.parentId == null ? rp.richtpreis.getId() : rp.parentId + "." + rp.richtpreis.getId();
                            rp4id.put(thisId, rp.richtpreis);
                        }
                        // An entry is a leaf when no other entry names its full id as parent.
                        // Example: (null, A), (A, 1) and (A.1, x) give parentIds {null, A, A.1}. A
                        // and A.1 are skipped, and only A.1.x is converted, with the position
                        // stored under A.1 as its parent.
                        for (ClipboardUtil.ParentIdRichtpreis rp : rps) {
                            String thisId = rp.parentId == null ? rp.richtpreis.getId() : rp.parentId + "." + rp.richtpreis.getId();
                            if (!parentIds.contains(thisId)) { // skip parents
                                RichtpreisPosition parent = rp4id.get(rp.parentId);

                                // Read again for every leaf and passed to
                                // PreisanalyseUtil.createPreiserhebung together with the parent
                                // position.
                                Infos metaInformation = ClipboardUtil.importRichtpreiseMetaInformation();
                                Preiserhebung pe = PreisanalyseUtil.createPreiserhebung(rp.parentId, parent, rp.richtpreis, metaInformation);
                                pe.setLetzteAenderung(TimeUtil.toXMLGregorianCalendar(LocalDate.now()));
                                if (pas == null) {
                                    pas = new ArrayList<>();
                                }
                                pas.add(pe);
                            }
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }

                // Something found on the clipboard?
                if (pas == null && exPE != null) {
                    // Reached when the Preiserhebung import failed and the Richtpreis path
                    // produced nothing, either because it threw too or because it found no leaf.
                    // The exception from the first import is the one reported.
                    DialogUtil.showAlertDialog(exPE,
                            getOwner());
                } else if (!pas.isEmpty()) {
                    for (Preiserhebung pe : pas) {
                        addPreiserhebung(pe);
                    }
                }

            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex,
                        getOwner());
            }
        }
    }

    /**
     * Writes the same group value into every selected row and then recomputes through updateAll.
     * The context menu passes the strings "1" to "6".
     */
    @FXML
    protected void handleGruppeZuweisen(String groupValue) {
        if (!viewOnly && marktpreisErhebung != null) {
            try {

                List<Preiserhebung2> selectedItems = new ArrayList<>(tblPreiserhebung.getSelectionModel().getSelectedItems());
                if (!selectedItems.isEmpty()) {
                    for (Preiserhebung2 pe2 : selectedItems) {
                        pe2.gruppeProperty().set(groupValue);
                    }
                    updateAll();
                }
            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex,
                        getOwner());
            }
        }
    }

    /**
     * Clears the group of all selected rows. If none of them has a non-blank group, nothing
     * happens and no dialog appears. Otherwise a confirmation comes first, and choosing a button
     * other than OK keeps the groups.
     */
    @FXML
    protected void handleGruppeAufheben() {
        if (!viewOnly && marktpreisErhebung != null) {
            try {

                List<Preiserhebung2> selectedItems = new ArrayList<>(tblPreiserhebung.getSelectionModel().getSelectedItems());
                if (!selectedItems.isEmpty()) {
                    boolean allEmpty = true;
                    for (Preiserhebung2 pe2 : selectedItems) {
                        // Null and whitespace-only values both count as no group.
                        if (pe2.gruppeProperty().get() != null && !pe2.gruppeProperty().get().trim().isEmpty()) {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (!allEmpty) {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setContentText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_FORTFAHREN));

                        if (getOwner() != null) {
                            alert.initOwner(getOwner());
                        }

                        Optional<ButtonType> result = alert.showAndWait();
                        if (result.isPresent() && (result.get() != ButtonType.OK)) {
                            return;
                        }

                        for (Preiserhebung2 pe2 : selectedItems) {
                            pe2.gruppeProperty().set(null);
                        }
                        updateAll();
                    }

                }
            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex,
                        getOwner());
            }
        }
    }

    /**
     * Asks for one Einheitspreis-Delta value, writes it into every selected row and makes the
     * Delta column visible. The field starts with -10,0. Blank input sets the delta of all
     * selected rows to null; input the converter turns into null, or a cancelled dialog, changes
     * nothing. Here viewOnly is respected only by disabling the menu entry.
     */
    protected void handleMultipleDeltaPreiserhebung() {
        TextInputDialog dialog = new TextInputDialog("-10,0");
        String sAdd = "\n(" + resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LEER_ZUM_NULLSTELLEN) + ")";
        dialog.setHeaderText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINHEITSPREIS_DELTA_SETZEN) + sAdd);
        dialog.setContentText(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_WERT));

        if (getOwner() != null) {
            dialog.initOwner(getOwner());
        }

        // Traditional way to get the response value.
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            MyBigDecimalStringConverter lbdc = new MyBigDecimalStringConverter();

            boolean success = false;
            BigDecimal bd;
            if (result.get().trim().isEmpty()) {
                bd = null;
                success = true;
            } else {
                bd = lbdc.fromString(result.get());
                if (bd != null) {
                    success = true;
                }
            }
            if (success) {
                ObservableList<Preiserhebung2> selectedItems = tblPreiserhebung.getSelectionModel().getSelectedItems();
                if (selectedItems != null && !selectedItems.isEmpty()) {
                    for (Preiserhebung2 pe2 : selectedItems) {
                        pe2.einheitspreisDeltaProperty().set(bd);
                    }
                }
                colPreiserhebungEinheitspreisDelta.setVisible(true);
            }
        }
    }

    /**
     * Sets or clears the ignore flag on every selected row. The Ergebnis and Ignorieren cells then
     * redraw, restyle their rows through updateItemCellIgnorePreiserhebung, and the Ignorieren
     * cell runs updateAll.
     */
    @FXML
    protected void handleMultipleIgnorierenPreiserhebung(boolean ignore) {
        if (!viewOnly) {
            try {
                ObservableList<Preiserhebung2> selectedItems = tblPreiserhebung.getSelectionModel().getSelectedItems();
                if (selectedItems != null && !selectedItems.isEmpty()) {

                    for (Preiserhebung2 pe2 : selectedItems) {
                        pe2.ignorierenProperty().set(ignore);
                    }

                }
            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex,
                        getOwner());
            }
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        try {
            LOGGER.info("Init called");

            // Lets labels come from either the FXMLLoader bundle or this controller's own
            // RESOURCE_BUNDLE.
            resourceBundleHelper = new ResourceBundleHelper(new CombinedResourceBundle(Arrays.asList(resources, ResourceBundle.getBundle(RESOURCE_BUNDLE))));

            percentagesPopOver = new PopOver();
            percentagesPopOver.setDetachable(false);

            propertySheetPercentages = new PropertySheet();
            propertySheetPercentages.setSearchBoxVisible(false);
            propertySheetPercentages.setModeSwitcherVisible(false);
            propertySheetPercentages.setPropertyEditorFactory(new PercentagePropertyEditorFactory());

            labelSum.getStylesheets().add("styles/copyable-text.css");
            TextFieldUtil.initCopyableLabel(labelSum);

            // Each catalogue resource becomes a menu entry that opens it in a Richtpreis window.
            // The first group goes straight into the menu button; the later groups go into
            // submenus.
            for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ) {
                MenuItem mi = new MenuItem(rpr.toString());
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> {
                    handleRichtpreisePreiserhebung(rpr.url(), rpr.toString());
                });

                mbPreiserhebung.getItems().add(mi);
            }

            Menu mProvinzBZAltRPV = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_BZ_ALT));
            mProvinzBZAltRPV.setMnemonicParsing(false);
            mbPreiserhebung.getItems().add(mProvinzBZAltRPV);

            for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ_ALT) {
                MenuItem mi = new MenuItem(rpr.toString());
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> {
                    handleRichtpreisePreiserhebung(rpr.url(), rpr.toString());
                });

                mProvinzBZAltRPV.getItems().add(mi);
            }

            Menu mProvinzTNRPV = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_TN));
            mProvinzTNRPV.setMnemonicParsing(false);
            mbPreiserhebung.getItems().add(mProvinzTNRPV);

            for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_TN) {
                MenuItem mi = new MenuItem(rpr.toString());
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> {
                    handleRichtpreisePreiserhebung(rpr.url(), rpr.toString());
                });

                mProvinzTNRPV.getItems().add(mi);
            }

            Menu mHerstellerRPV = new Menu(Resources.getGroupName(Resources.GROUP.HERSTELLER));
            mHerstellerRPV.setMnemonicParsing(false);
            mbPreiserhebung.getItems().add(mHerstellerRPV);

            for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_HERSTELLER) {
                MenuItem mi = new MenuItem(rpr.toString());
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> {
                    handleRichtpreisePreiserhebung(rpr.url(), rpr.toString());
                });

                mHerstellerRPV.getItems().add(mi);
            }

            Menu mUserRPV = new Menu(Resources.getGroupName(Resources.GROUP.BENUTZER_RPV));
            mUserRPV.setMnemonicParsing(false);
            mbPreiserhebung.getItems().add(mUserRPV);

            ResourceBundle resourceBundleRPV = ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");

            // RichtpreisUtil fills the last submenu. Its callback opens the chosen entry by url
            // and hint, and the hint becomes the window-title suffix.
            RichtpreisUtil.refreshMenuBenutzerRichtpreise(mUserRPV, (rpvInfos) -> {
                handleRichtpreisePreiserhebung(rpvInfos.url(), rpvInfos.hint());
                return null;
            }, resourceBundleRPV, true, getOwner());

            tblPreiserhebung.getSelectionModel().setSelectionMode(SelectionMode.
                    MULTIPLE);

            tblPreiserhebung.setEditable(true);

            Locale locale = LanguageResourceBundle.getLocalee();

            // Handed to every EditCell below, which can call it to append a row through
            // handlePreiserhebungPlus.
            MarktpreisErhebungLayoutController.CallableAddPreiserhebung callableAddPreiserhebung = new MarktpreisErhebungLayoutController.CallableAddPreiserhebung();

            // Auto-Cell values
            colPreiserhebungLetzteAenderung.setCellValueFactory(cellData -> cellData.getValue().letzteAenderungProperty());
            // Date columns use display-only cells formatted dd.MM.yyyy and are marked
            // NOT_TRAVERSABLE for EditCell. They change only through the date dialogs in the
            // context menu.
            colPreiserhebungLetzteAenderung.setCellFactory(column -> {
                return new TableCell<Preiserhebung2, LocalDate>() {
                    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                            "dd.MM.yyyy");

                    @Override
                    protected void updateItem(LocalDate item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText(item.format(formatter));
                        }
                    }
                };
            });
            colPreiserhebungLetzteAenderung.setUserData(EditCell.NOT_TRAVERSABLE);

            colPreiserhebungGruppe.setCellValueFactory(cellData -> cellData.getValue().gruppeProperty());

            colPreiserhebungUnternehmen.setCellValueFactory(cellData -> cellData.getValue().unternehmenProperty());
            colPreiserhebungUnternehmen.setCellFactory(column -> EditCell.createStringEditCell(true,
                    callableAddPreiserhebung));
            // Commits look up the row in the table's items, the SortedList, which has the same
            // order as dataPreiserhebung because sorting is off.
            colPreiserhebungUnternehmen.setOnEditCommit(event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).unternehmenProperty().set(event.getNewValue()));

            colPreiserhebungUnternehmenSteuernummer.setCellValueFactory(cellData -> cellData.getValue().unternehmenSteuernummerProperty());
            colPreiserhebungUnternehmenSteuernummer.setCellFactory(column -> EditCell.createStringEditCell(true,
                    callableAddPreiserhebung));
            colPreiserhebungUnternehmenSteuernummer.setOnEditCommit(event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).unternehmenSteuernummerProperty().set(event.getNewValue()));

            colPreiserhebungKodex.setCellValueFactory(cellData -> cellData.getValue().kodexProperty());
            // Widens the column whenever a code does not fit. The text plus two spaces is
            // measured, and if it is wider than the column, the preferred width grows to text
            // width plus 10. Example: 130 px of text in a 100 px column gives 130 - 100 + 10 = 40,
            // so the preferred width becomes 140. The other columns are then refitted.
            colPreiserhebungKodex.setCellFactory(column -> {
                return new EditCell<Preiserhebung2, String>(EditCell.IDENTITY_CONVERTER, true, callableAddPreiserhebung) {
                    @Override
                    protected void updateItem(String item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            if (column != null) {
                                Text text = new Text(item + "  "); // Add padding between Column-Head and Text
                                double textWidth = text.getLayoutBounds().getWidth();
                                if (column.getWidth() < textWidth) {
                                    double widthExtension = textWidth - column.getWidth() + 10;
                                    column.setPrefWidth(column.getWidth() + widthExtension);
                                    handleTablePreiserhebungWidthChange();
                                    LOGGER.fine("Kodex column increased by " + widthExtension);
                                }
                            }
                        }
                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText(item);
                        }
                    }
                };
            });
            colPreiserhebungKodex.setOnEditCommit(
                    event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).kodexProperty().set(event.getNewValue()));

            colPreiserhebungVersion.setCellValueFactory(cellData -> cellData.getValue().versionProperty());
            colPreiserhebungVersion.setCellFactory(column -> {
                return new TableCell<Preiserhebung2, LocalDate>() {
                    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                            "dd.MM.yyyy");

                    @Override
                    protected void updateItem(LocalDate item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText(item.format(formatter));
                        }
                    }
                };
            });
            colPreiserhebungVersion.setUserData(EditCell.NOT_TRAVERSABLE);

            // Shown only when the current locale is the Locale.GERMANY instance. The It columns
            // follow the same rule with Locale.ITALY.
            if (locale != Locale.GERMANY) {
                colPreiserhebungBeschreibungDe.setVisible(false);
            }
            colPreiserhebungBeschreibungDe.setCellValueFactory(cellData -> cellData.getValue().beschreibungDeProperty());
            colPreiserhebungBeschreibungDe.setCellFactory(column -> EditCell.createStringEditCell(true,
                    callableAddPreiserhebung));
            colPreiserhebungBeschreibungDe.setOnEditCommit(
                    event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).setBeschreibungDe(event.getNewValue()));

            if (locale != Locale.ITALY) {
                colPreiserhebungBeschreibungIt.setVisible(false);
            }
            colPreiserhebungBeschreibungIt.setCellValueFactory(cellData -> cellData.getValue().beschreibungItProperty());
            colPreiserhebungBeschreibungIt.setCellFactory(column -> EditCell.createStringEditCell(true,
                    callableAddPreiserhebung));
            colPreiserhebungBeschreibungIt.setOnEditCommit(
                    event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).setBeschreibungIt(event.getNewValue()));

            colPreiserhebungEinheitspreis.setCellValueFactory(cellData -> cellData.getValue().einheitspreisProperty());
            colPreiserhebungEinheitspreis.setCellFactory(column -> {
                // Shows the price formatted by NumberToFormat.format2 with a euro sign. Every
                // redraw of this cell calls updateAll, so recomputation follows edits without a
                // separate listener.
                return new EditCell<Preiserhebung2, BigDecimal>(new MyBigDecimalStringConverter(), true, callableAddPreiserhebung) {
                    @Override
                    public void updateItem(BigDecimal item, boolean empty
                    ) {
                        super.updateItem(item, empty);

                        if (item != null && !empty) {
                            setText(NumberToFormat.format2(item) + " \u20ac");
                        } else {
                            setText(null);
                        }

                        MarktpreisErhebungLayoutController.this.updateAll();
                    }
                };
            });
            colPreiserhebungEinheitspreis.setOnEditCommit(
                    event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).einheitspreisProperty().setValue(event.getNewValue()));

            if (locale != Locale.GERMANY) {
                colPreiserhebungMasseinheitDe.setVisible(false);
            }
            colPreiserhebungMasseinheitDe.setCellValueFactory(cellData -> cellData.getValue().masseinheitDeProperty());
            colPreiserhebungMasseinheitDe.setCellFactory(column -> {
                // Offers the shared unit list from Constants in an editable combo box, so units
                // outside the list can also be typed.
                AutoShowComboBoxTableCell<Preiserhebung2, String> ct = new AutoShowComboBoxTableCell<>(Constants.obsMasseinheitenDe);
                ct.setComboBoxEditable(true);

                return ct;
            });

            if (locale != Locale.ITALY) {
                colPreiserhebungMasseinheitIt.setVisible(false);
            }
            colPreiserhebungMasseinheitIt.setCellValueFactory(cellData -> cellData.getValue().masseinheitItProperty());
            colPreiserhebungMasseinheitIt.setCellFactory(column -> {
                AutoShowComboBoxTableCell<Preiserhebung2, String> ct = new AutoShowComboBoxTableCell<>(Constants.obsMasseinheitenIt);
                ct.setComboBoxEditable(true);

                return ct;
            });

            colPreiserhebungFaktor.setCellValueFactory(cellData -> cellData.getValue().faktorProperty());
            colPreiserhebungFaktor.setCellFactory(column -> {
                // Shows the factor as "* " plus the plain decimal, so 1.5 appears as "* 1.5".
                // Redraws also run updateAll.
                return new EditCell<Preiserhebung2, BigDecimal>(new MyBigDecimalStringConverter(), true, callableAddPreiserhebung) {
                    @Override
                    public void updateItem(BigDecimal item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setText("* " + item.toPlainString());
                        } else {
                            setText(null);
                        }
                        MarktpreisErhebungLayoutController.this.updateAll();
                    }
                };
            });
            colPreiserhebungFaktor.setOnEditCommit(
                    event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).faktorProperty().setValue(event.getNewValue()));

            colPreiserhebungEinheitspreisDelta.setCellValueFactory(cellData -> cellData.getValue().einheitspreisDeltaProperty());
            colPreiserhebungEinheitspreisDelta.setCellFactory(column -> {
                // Shows the delta with format2 and a percent sign. Redraws run updateAll as well.
                return new EditCell<Preiserhebung2, BigDecimal>(new MyBigDecimalStringConverter(), true, callableAddPreiserhebung) {
                    @Override
                    public void updateItem(BigDecimal item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setText(NumberToFormat.format2(item) + " %");
                        } else {
                            setText(null);
                        }
                        MarktpreisErhebungLayoutController.this.updateAll();
                    }
                };
            });
            colPreiserhebungEinheitspreisDelta.setOnEditCommit(
                    event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).einheitspreisDeltaProperty().setValue(event.getNewValue()));

            // Computed value that cannot be edited. Besides formatting, its cell marks ignored
            // rows through updateItemCellIgnorePreiserhebung.
            colPreiserhebungErgebnis.setCellValueFactory(cellData -> cellData.getValue().ergebnisProperty());
            colPreiserhebungErgebnis.setEditable(
                    false);
            colPreiserhebungErgebnis.setCellFactory(column -> {
                return new TableCell<Preiserhebung2, BigDecimal>() {
                    @Override
                    protected void updateItem(BigDecimal item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setText(NumberToFormat.format2(item) + " \u20ac");
                        } else {
                            setText(null);
                        }

                        updateItemCellIgnorePreiserhebung(this);
                    }
                };
            });

            colPreiserhebungBemerkung.setCellValueFactory(cellData -> cellData.getValue().bemerkungProperty());
            colPreiserhebungBemerkung.setCellFactory(column -> EditCell.createStringEditCell(true,
                    callableAddPreiserhebung));
            colPreiserhebungBemerkung.setOnEditCommit(
                    event
                    -> event.getTableView().getItems().get(event.getTablePosition().getRow()).bemerkungProperty().set(event.getNewValue()));

            colPreiserhebungIgnorieren.setCellValueFactory(cellData -> cellData.getValue().ignorierenProperty());
            colPreiserhebungIgnorieren.setEditable(
                    false);
            // Displays a cross for ignored rows and nothing otherwise; empty cells count as not
            // ignored. Each redraw restyles the row and runs updateAll.
            colPreiserhebungIgnorieren.setCellFactory(column -> {
                return new TableCell<Preiserhebung2, Boolean>() {
                    @Override
                    protected void updateItem(Boolean item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        boolean ignore;
                        if (item != null && !empty) {
                            ignore = item;
                        } else {
                            ignore = false;
                        }
                        if (ignore) {
                            setText("\u274C");
                        } else {
                            setText(null);
                        }

                        updateItemCellIgnorePreiserhebung(this);
                        MarktpreisErhebungLayoutController.this.updateAll();
                    }
                };
            });

            // Init table
            dataPreiserhebung = FXCollections.
                    observableArrayList();

            // The table shows a SortedList over dataPreiserhebung with its comparator bound to the
            // table's. Since no column is sortable, the view keeps the data order that the move
            // and index logic depends on.
            SortedList<Preiserhebung2> sortedListPreiserhebung = new SortedList<>(dataPreiserhebung);
            tblPreiserhebung.setItems(
                    sortedListPreiserhebung);

            sortedListPreiserhebung.comparatorProperty().
                    bind(tblPreiserhebung.comparatorProperty());
            tblPreiserhebung.setEditable(
                    true);

            // For Italian, each De column (Beschreibung, Masseinheit) moves one slot right, behind
            // the column after it. Example: De at 5 and It at 6 gives remove(5), which leaves It
            // at 5, then add(6, De), so It ends at 5 and De at 6.
            if (locale == Locale.ITALY) {
                int i = tblPreiserhebung.getColumns().indexOf(colPreiserhebungBeschreibungDe);
                tblPreiserhebung.getColumns().add(i + 1, tblPreiserhebung.getColumns().remove(i));

                int j = tblPreiserhebung.getColumns().indexOf(colPreiserhebungMasseinheitDe);
                tblPreiserhebung.getColumns().add(j + 1, tblPreiserhebung.getColumns().remove(j));
            }
            // Disable sorting
            for (
                    TableColumn<Preiserhebung2, ?> c : tblPreiserhebung.getColumns()) {
                // Sorting would make view indices differ from dataPreiserhebung indices, and the
                // move handlers and edit commits would then address the wrong rows.
                c.setSortable(false);
            }

            tblPreiserhebung.setTableMenuButtonVisible(
                    true);
            tblPreiserhebung.getStylesheets(
            ).add("styles/treeTableView.css");

            // Set table width listener
            tblPreiserhebung.widthProperty(
            ).addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                // Both table resizes and changes of visible columns refit the columns. A
                // visibility change also refreshes the summary.
                handleTablePreiserhebungWidthChange(newValue);
            }
            );
            tblPreiserhebung.getVisibleLeafColumns(
            ).addListener((ListChangeListener<TableColumn<Preiserhebung2, ?>>) change -> {
                // Width may has changed
                handleTablePreiserhebungWidthChange();
                updateSum();
            }
            );
        } catch (Exception ex) {
            LOGGER.warning(ex.getMessage());
            DialogUtil.showAlertDialog(ex,
                    getOwner());
        }

    }

    /**
     * Gives the row of cell the "ignore" style class when its entry is ignored and removes the
     * class otherwise. The row index is checked against the items list, so empty rows (index -1 or
     * past the end) are left alone. Removing before adding keeps the class on a row at most once,
     * which matters because rows are reused for different items.
     */
    void updateItemCellIgnorePreiserhebung(TableCell<Preiserhebung2, ?> cell
    ) {
        int rowIndex = -1;
        if (cell.getTableRow() != null) {
            rowIndex = cell.getTableRow().getIndex();
        }

        ObservableList<Preiserhebung2> items = cell.tableViewProperty().get(
        ).getItems();

        if (items != null && rowIndex >= 0 && rowIndex < items.size()) {
            Preiserhebung2 pe2 = items.get(rowIndex);
            TableRow<?> currentRow = cell.getTableRow();
            if (currentRow != null) {
                currentRow.getStyleClass().remove("ignore");
                if (pe2.ignorierenProperty().get()) {
                    currentRow.getStyleClass().add("ignore");
                }
            }
        }
    }

    /**
     * Hides or shows the summary field. managed follows visible, so a hidden field gives up its
     * layout space.
     */
    public void showSummaryLine(boolean show) {
        labelSum.
                visibleProperty(
                ).set(show);
        labelSum.managedProperty(
        ).set(show);
    }

    /**
     * Installs a row factory that gives each non-empty row a menu with copy, paste, remove, group
     * 1 to 6, ungroup, delta, ignore yes/no and the two date dialogs. The table also gets a
     * paste-only menu for its empty area. Called from each updateData after viewOnly is set: the
     * factory reads viewOnly whenever it creates a row, so editing entries are disabled in
     * view-only mode while copy stays available.
     */
    void initContextMenus() {
        tblPreiserhebung.setRowFactory(tableView -> {
            final TableRow<Preiserhebung2> row = new TableRow<>();
            final ContextMenu contextMenu = new ContextMenu();

            // Each row creation also makes its menu the table's context menu.
            tblPreiserhebung.setContextMenu(contextMenu);

            MenuItem copyMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_KOPIEREN));
            copyMenuItem.setMnemonicParsing(false
            );
            copyMenuItem.setAccelerator(
                    copyKeyCodeCombination);
            copyMenuItem.setOnAction(
                    event
                    -> {
                        handleCopyPreiserhebung();
            }
            );

            contextMenu.getItems(
            ).add(copyMenuItem);

            MenuItem pasteMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINFUEGEN));
            pasteMenuItem.setDisable(viewOnly);
            pasteMenuItem.setMnemonicParsing(false
            );
            pasteMenuItem.setAccelerator(
                    pasteKeyCodeCombination);
            pasteMenuItem.setOnAction(
                    event
                    -> {
                        handlePastePreiserhebung();
            }
            );

            contextMenu.getItems(
            ).add(pasteMenuItem);

            MenuItem removeMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_LOESCHEN));
            removeMenuItem.setDisable(viewOnly);
            removeMenuItem.setMnemonicParsing(false
            );
            removeMenuItem.setAccelerator(
                    deleteKeyCodeCombination);
            removeMenuItem.setOnAction(
                    event
                    -> {
                        handlePreiserhebungMinus();
            }
            );

            contextMenu.getItems(
            ).add(removeMenuItem);

            contextMenu.getItems(
            ).add(new SeparatorMenuItem());

            Menu groupMenu = new Menu(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_GRUPPE_ZUWEISEN));
            groupMenu.setDisable(viewOnly);
            groupMenu.setMnemonicParsing(false
            );
            groupMenu.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.OBJECT_GROUP));

            contextMenu.getItems(
            ).add(groupMenu);
            // The group labels are fixed at 1 to 6. The value passed on is the number as a string,
            // and the menu text adds two leading spaces.
            for (int i = 1;
                    i <= 6; i++) {
                final String groupValue = "" + i;
                MenuItem groupSelectionMenuItem = new MenuItem("  " + groupValue);
                groupSelectionMenuItem.setDisable(viewOnly);
                groupSelectionMenuItem.setMnemonicParsing(false
                );
                groupSelectionMenuItem.setOnAction(
                        event
                        -> {
                    handleGruppeZuweisen(groupValue);
                }
                );

                groupMenu.getItems(
                ).add(groupSelectionMenuItem);
            }

            MenuItem ungroupMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_GRUPPE_AUFHEBEN));
            ungroupMenuItem.setDisable(viewOnly);
            ungroupMenuItem.setMnemonicParsing(false
            );
            ungroupMenuItem.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.OBJECT_UNGROUP));
            ungroupMenuItem.setOnAction(
                    event
                    -> {
                        handleGruppeAufheben();
            }
            );

            contextMenu.getItems(
            ).add(ungroupMenuItem);

            contextMenu.getItems(
            ).add(new SeparatorMenuItem());

            MenuItem deltaMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINHEITSPREIS_DELTA_SETZEN));
            deltaMenuItem.setDisable(viewOnly);
            deltaMenuItem.setMnemonicParsing(false
            );
            deltaMenuItem.setOnAction(
                    event
                    -> {
                        handleMultipleDeltaPreiserhebung();
            }
            );

            contextMenu.getItems(
            ).add(deltaMenuItem);

            Menu ignorienMenu = new Menu(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_IGNORIEREN));
            ignorienMenu.setDisable(viewOnly);
            ignorienMenu.setMnemonicParsing(false
            );

            contextMenu.getItems(
            ).add(ignorienMenu);

            MenuItem ignorienJaMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_IGNORIEREN_JA));
            ignorienJaMenuItem.setDisable(viewOnly);
            ignorienJaMenuItem.setMnemonicParsing(false
            );
            ignorienJaMenuItem.setOnAction(
                    event
                    -> {
                        handleMultipleIgnorierenPreiserhebung(true);
            }
            );

            ignorienMenu.getItems(
            ).add(ignorienJaMenuItem);

            MenuItem ignorienNeinMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_IGNORIEREN_NEIN));
            ignorienNeinMenuItem.setDisable(viewOnly);
            ignorienNeinMenuItem.setMnemonicParsing(false
            );
            ignorienNeinMenuItem.setOnAction(
                    event
                    -> {
                        handleMultipleIgnorierenPreiserhebung(false);
            }
            );

            ignorienMenu.getItems(
            ).add(ignorienNeinMenuItem);

            MenuItem datumAenderungMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_DATUM_AENDEURUNG_ZUWEISEN));
            datumAenderungMenuItem.setDisable(viewOnly);
            datumAenderungMenuItem.setMnemonicParsing(false
            );

            contextMenu.getItems(
            ).add(datumAenderungMenuItem);

            datumAenderungMenuItem.setOnAction(
                    event
                    -> {
                        handleMultipleLetzteAenderungPreiserhebung();
            }
            );

            MenuItem datumVersionMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_DATUM_VERSION_ZUWEISEN));
            datumVersionMenuItem.setDisable(viewOnly);
            datumVersionMenuItem.setMnemonicParsing(false
            );

            contextMenu.getItems(
            ).add(datumVersionMenuItem);

            datumVersionMenuItem.setOnAction(
                    event
                    -> {
                        handleMultipleVersionPreiserhebung();
            }
            );

            // Set context menu on row, but use a binding to make it only show for non-empty rows:
            row.contextMenuProperty(
            ).bind(
                    Bindings.when(row.emptyProperty()
            ).then((ContextMenu) null
            ).otherwise(contextMenu));

            // Publishes this menu to ShortcutHandler through the table's user data. Each row
            // creation replaces the previous value.
            tableView.setUserData(new ShortcutHandler.ContextMenus(null, contextMenu));

            return row;
        });
        // Add a common context menu for an empty area
        ContextMenu contextMenu = new ContextMenu();
        tblPreiserhebung.setContextMenu(contextMenu);
        // Only paste is offered here, since the empty area has no row to copy, remove or group.
        MenuItem pasteMenuItem = new MenuItem(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_EINFUEGEN));
        pasteMenuItem.setDisable(viewOnly);
        pasteMenuItem.setMnemonicParsing(false
        );
        pasteMenuItem.setAccelerator(
                pasteKeyCodeCombination);
        pasteMenuItem.setOnAction(
                event
                -> {
                    handlePastePreiserhebung();
        }
        );

        contextMenu.getItems(
        ).add(pasteMenuItem);
    }

    /**
     * Returns the window of the table's scene, or null while the table has no scene or window.
     * Dialog code calls initOwner only when this is non-null.
     */
    protected Window getOwner(
    ) {
        Window owner = null;
        if (tblPreiserhebung != null && tblPreiserhebung.getScene() != null) {
            owner = tblPreiserhebung.getScene().getWindow();
        }

        return owner;
    }

    /**
     * Modal date dialog that starts at ldInit, or at today when ldInit is null. OK returns the
     * picker's committed value, or LocalDate.MIN when the picker was cleared, so OK always gives a
     * present Optional. Cancel gives an empty Optional.
     */
    private Optional<LocalDate> getSelectedDate(LocalDate ldInit
    ) {
        // Create the custom dialog.
        Dialog<LocalDate> dialog = new Dialog<>();

        // Set the button types.
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getButtonTypes(
        ).addAll(ButtonType.OK, ButtonType.CANCEL);

        DatePicker datePicker = new DatePicker();
        datePicker.setValue(ldInit != null ? ldInit : LocalDate.now());

        // Create the date label and picker.
        GridPane grid = new GridPane();
        grid.setHgap(10);

        grid.setVgap(10);
        grid.add(new Label(resourceBundleHelper.getResourceString(MarktpreisErhebungLayoutController.RESOURCE_KEY_LBL_DATUM)
                + ":"), 0, 0);
        grid.add(datePicker,
                1,
                0);

        dialogPane.setContent(grid);

        // Request focus on the datePicker field by default.
        Platform.runLater(datePicker::requestFocus);

        // Convert the result
        dialog.setResultConverter(button
                -> {
            if (button == ButtonType.OK) {
                // Commits text typed into the editor but not yet confirmed, so that text counts as
                // the value.
                datePicker.commitValue();
                if (datePicker.getValue() == null) {
                    return LocalDate.MIN;
                } else {
                    return datePicker.getValue();
                }
            }
            return null;
        });

        if (getOwner() != null) {
            dialog.initOwner(getOwner());
        }

        return dialog.showAndWait();
    }

    /**
     * Assigns one LetzteAenderung date to all selected rows; with exactly one row selected, the
     * dialog starts at that row's date. After OK the column is made visible. The selection is read
     * again inside the callback, after the dialog has closed.
     */
    protected void handleMultipleLetzteAenderungPreiserhebung(
    ) {
        if (!tblPreiserhebung.getSelectionModel(
        ).getSelectedItems(
        ).isEmpty()) {
            LocalDate ldInit = null;

            if (tblPreiserhebung.getSelectionModel(
            ).getSelectedItems(
            ).size() == 1) {
                ldInit = tblPreiserhebung.getSelectionModel(
                ).getSelectedItems(
                ).getFirst(
                ).letzteAenderungProperty(
                ).get();
            }
            Optional<LocalDate> optionalResult = getSelectedDate(ldInit
            );
            optionalResult.ifPresent(localDate
                    -> {
                for (Preiserhebung2 pe2 : tblPreiserhebung.getSelectionModel(
                ).getSelectedItems()) {
                    pe2.setLetzteAenderung(localDate);
                }
                colPreiserhebungLetzteAenderung.setVisible(true);
            });
        }
    }

    /**
     * Same flow as the LetzteAenderung dialog, but it writes versionProperty directly and makes
     * the Version column visible.
     */
    protected void handleMultipleVersionPreiserhebung(
    ) {
        if (!tblPreiserhebung.getSelectionModel(
        ).getSelectedItems(
        ).isEmpty()) {
            LocalDate ldInit = null;

            if (tblPreiserhebung.getSelectionModel(
            ).getSelectedItems(
            ).size() == 1) {
                ldInit = tblPreiserhebung.getSelectionModel(
                ).getSelectedItems(
                ).getFirst(
                ).versionProperty(
                ).get();
            }
            Optional<LocalDate> optionalResult = getSelectedDate(ldInit
            );
            optionalResult.ifPresent(localDate
                    -> {
                for (Preiserhebung2 pe2 : tblPreiserhebung.getSelectionModel(
                ).getSelectedItems()) {
                    pe2.versionProperty(
                    ).set(localDate);
                }
                colPreiserhebungVersion.setVisible(true);
            });
        }
    }

    private double getWidth(ObservableList<TableColumn<Preisanalyse2, ?>> columns) {
        double columnsWidth = 0;
        for (
                TableColumn<?, ?> tc : columns) {
            if (tc.isVisible()) {
                columnsWidth += tc.widthProperty(
                ).doubleValue();
            }
        }

        return columnsWidth;
    }

    private int getVisibleColumnCount(ObservableList<TableColumn<Preisanalyse2, ?>> columns) {
        int cntVisibleColumns = 0;
        for (
                TableColumn<?, ?> tc : columns) {
            if (tc.isVisible()) {
                cntVisibleColumns++;
            }
        }

        return cntVisibleColumns;
    }

    /**
     * Free width left when the table is newTableWidthValue wide. 10 px plus 2 px per visible
     * column are held back on the right. Example: 8 columns, 600 px of columns, table 700 gives
     * 700 - (10 + 16) - 600 = 74.
     */
    private double getSpaceWidthChange(int cntVisibleColumns, double columnsWidth, Number newTableWidthValue) {
        double rightSpace = 10; // Add space right-side
        rightSpace += cntVisibleColumns * 2; // Add 2 pixels for each column
        double widthChange = newTableWidthValue.
                doubleValue() - rightSpace - columnsWidth;

        return widthChange;
    }

    /**
     * Refits the columns to the table's current width, for example after a Kodex widening or a
     * change of visible columns.
     */
    private void handleTablePreiserhebungWidthChange(
    ) {
        if (tblPreiserhebung != null) {
            handleTablePreiserhebungWidthChange(
                    tblPreiserhebung.widthProperty(
                    ).get());
        }
    }

    /**
     * Lets TableUtil.adjustColumnsToGrow fit the columns to newTableWidthValue, passing 120.0 and
     * both Beschreibung columns.
     */
    private void handleTablePreiserhebungWidthChange(Number newTableWidthValue
    ) {
        if (tblPreiserhebung != null) {
            TableUtil.adjustColumnsToGrow(tblPreiserhebung, newTableWidthValue, 120.0, colPreiserhebungBeschreibungDe, colPreiserhebungBeschreibungIt);
        }
    }

    /**
     * Closes every open Richtpreis window through doClose, skipping null slots, and then empties
     * the list.
     */
    public void cleanupRichtpreisEditors(
    ) {
        for (RichtpreiseLayout3Controller re : richtpreisEditors) {
            if (re != null) {
                re.doClose();
            }
        }

        richtpreisEditors.clear();
    }

    /**
     * Opens a Richtpreis catalogue in its own window titled myAVA, the localized title and the
     * optional hint. It loads the FXML layout, closes earlier windows, tells the new controller to
     * hand picked entries to preisAddable, and shows it at once. A Task on a daemon thread reads
     * the catalogue, so the window appears before its data and the loader thread does not keep the
     * JVM from exiting.
     */
    private void handleRichtpreise(URL urlRP, String hint, RichtpreisAddable preisAddable) throws Exception {
        StackPane root = new StackPane();
        Scene scene = new Scene(root);

        ResourceBundle resourceBundle = RichtpreiseLayout3Controller.getResourceBundle();

        Stage stage = new Stage();
        stage.setTitle("myAVA " + resourceBundle.getString("title.richtpreise"));
        if (hint != null && !hint.trim().isEmpty()) {
            stage.setTitle(stage.getTitle() + " " + hint);
        }
        stage.setScene(scene);

        // Add ICON
        if (Resources.IMAGE_MYAVA_ICO != null) {
            // The icon is added only when Resources provides one.
            stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
        }
        FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"),
                resourceBundle);
        Node node = fxmlLoader.load();
        RichtpreiseLayout3Controller layoutController = fxmlLoader.getController();

        // Clean-up last editors
        this.cleanupRichtpreisEditors();
        this.richtpreisEditors.add(layoutController); // Store for cleanup

        layoutController.setLeistungAddable(preisAddable);
        layoutController.setForPreisanalyse(true);

        layoutController.setOwner(stage);

        root.getChildren(
        ).add(node);

        // Load Richtpreis in thread
        Task<Void> task = new Task<
                Void>() {
            @Override
            protected Void call() throws Exception {
                RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(urlRP);
                LOGGER.info("Load RPV: " + rpv);
                layoutController.updateData(rpv, hint);
                return null;
            }

            // Task calls failed on the JavaFX application thread, so the alert can be shown
            // directly from here.
            @Override
            protected void failed() {
                LOGGER.warning("handleRichtpreise() failed with " + getException());
                DialogUtil.showAlertDialog(getException(), getOwner());
            }
        };

        // Start Thread
        Thread th = new Thread(task);
        th.setDaemon(true);
        th.start();

        layoutController.showStage(stage, getOwner());
    }

    /**
     * Target of the catalogue menu entries. Errors while opening are shown as an alert; positions
     * picked in the window arrive through preiserhebungAddable.
     */
    private void handleRichtpreisePreiserhebung(URL urlRP, String hint
    ) {
        try {
            LOGGER.info("Trying to load Richtpreise (for Preiserhebung)");
            handleRichtpreise(urlRP, hint, preiserhebungAddable);
        } catch (Exception ex) {
            DialogUtil.showAlertDialog(ex,
                    getOwner());
        }
    }

    /**
     * Called by the catalogue window for each picked position. A kept position becomes a
     * Preiserhebung built from its parent id, its parent and the window's meta information,
     * stamped with today's date. It then goes to addPreiserhebung, so the view-only and Position3
     * checks still apply.
     */
    final RichtpreisAddable preiserhebungAddable = (parentId, parent, rp, options) -> {
        // Nur Eintraege OHNE Richtpreise!
        if (rp.getRichtpreis(
        ).isEmpty()) {
            Preiserhebung pe = PreisanalyseUtil.createPreiserhebung(parentId, parent, rp, options.metaInformation(
            ));
            pe.setLetzteAenderung(TimeUtil.toXMLGregorianCalendar(LocalDate.now()));
            addPreiserhebung(pe);
        }
    };

    /**
     * Recomputes in dependency order: pa2's Ergebnis first, then the caller's updateBetrag, then
     * the summary text. The first two steps are skipped when their target is null; updateSum
     * always runs.
     */
    void updateAll(
    ) {
        if (pa2 != null) {
            pa2.updateErgebnis();
        }
        if (updateBetrag != null) {
            updateBetrag.run();
        }

        updateSum();
    }

    /**
     * Writes the ⌀ sign and the first total with a euro sign, treating null totals as zero. The
     * second total, from the call with true, is added in parentheses with a localized suffix only
     * when it differs from the first and is non-zero: 115 and 100 show both, while 100 and 100, or
     * 115 and 0, show only the first. Non-blank info text follows after " = ".
     */
    void updateSum(
    ) {
        BigDecimal sumMit = PreisanalyseUtil.getMarktpreisErhebung(marktpreisErhebung);
        if (sumMit == null) {
            sumMit = BigDecimal.ZERO;
        }
        BigDecimal sumOhne = PreisanalyseUtil.getMarktpreisErhebung(marktpreisErhebung, true);
        if (sumOhne == null) {
            sumOhne = BigDecimal.ZERO;
        }

        String sAddition = "";
        if (sumMit.compareTo(sumOhne) != 0 && sumOhne.compareTo(BigDecimal.ZERO) != 0) {
            sAddition = " (" + NumberToFormat.format2(sumOhne) + " \u20ac ";
            Locale locale = LanguageResourceBundle.getLocalee();
            if (locale == Locale.ITALY) {
                sAddition += "senza S+SA+UI)";
            } else {
                sAddition += "ohne S+AGS+UG)";
            }
        }

        String sInfos = PreisanalyseUtil.getMarktpreisErhebungInfos(marktpreisErhebung);
        if (sInfos != null && !sInfos.trim(
        ).isEmpty()) {
            sInfos = " = " + sInfos;
        } else {
            sInfos = "";
        }

        labelSum.setText("\u2300 " + NumberToFormat.format2(sumMit) + " \u20ac" + sAddition + sInfos);
    }

    /**
     * Binds a Position3 in edit mode.
     */
    public void updateData(Position3 position3, Preisanalyse2 pa2, Properties props) {
        updateData(position3, pa2, props, false);
    }

    /**
     * With a Position3, binds its MarktpreisErhebung and its updateBetrag. A null position3 is
     * only stored, and the table keeps what it showed before.
     */
    public void updateData(Position3 position3, Preisanalyse2 pa2,
            Properties props, boolean viewOnly
    ) {
        this.position3 = position3;

        if (position3 != null) {
            updateData(position3.getMarktpreisErhebung(), pa2, props, position3::updateBetrag, viewOnly);
        }
    }

    /**
     * Binds a MarktpreisErhebung without a Position3, in edit mode.
     */
    public void updateData(MarktpreisErhebung marktpreisErhebung, Preisanalyse2 pa2,
            Properties props, Runnable updateBetrag
    ) {
        updateData(marktpreisErhebung, pa2, props, updateBetrag, false);
    }

    /**
     * Passes isInSelection as false.
     */
    public void updateData(MarktpreisErhebung marktpreisErhebung, Preisanalyse2 pa2,
            Properties props, Runnable updateBetrag, boolean viewOnly
    ) {
        updateData(marktpreisErhebung, pa2, props, updateBetrag, viewOnly, false);
    }

    /**
     * Rebinds the controller to marktpreisErhebung, and the order matters. The mode flags are set
     * before initPercentages and initContextMenus read them, defaults are applied before the
     * property sheet copies the values, old windows are closed, and updateBetrag is stored before
     * the row wrappers receive it. Rows are then rebuilt in model order and the layout is restored
     * from props. In edit mode with a Position3, the first row is selected.
     */
    public void updateData(MarktpreisErhebung marktpreisErhebung, Preisanalyse2 pa2,
            Properties props, Runnable updateBetrag,
            boolean viewOnly, boolean isInSelection
    ) {
        this.marktpreisErhebung = marktpreisErhebung;
        this.pa2 = pa2;
        this.props = props;
        this.viewOnly = viewOnly;
        this.isInSelection = isInSelection;

        initPercentages();

        if (marktpreisErhebung != null) {
            // Fresh items for every binding, since each PercentageItem copies the values and
            // writes back only to the collection it was built for.
            propertySheetPercentages.getItems().
                    clear();
            propertySheetPercentages.getItems().
                    add(new PercentageItem(marktpreisErhebung, PercentageItem.CATEGORY_BASIC, PercentageItem.KEY_SICHERHEIT));
            propertySheetPercentages.getItems().
                    add(new PercentageItem(marktpreisErhebung, PercentageItem.CATEGORY_BASIC, PercentageItem.KEY_ALLGEMEINSPESEN));
            propertySheetPercentages.getItems().
                    add(new PercentageItem(marktpreisErhebung, PercentageItem.CATEGORY_BASIC, PercentageItem.KEY_UNTERNEHMERGEWINN));
        }

        // Hidden toolbars are also unmanaged, so they take no space in view-only mode.
        toolbarPreiserhebungLeft.setVisible(!viewOnly);
        toolbarPreiserhebungRight.setVisible(!viewOnly);

        toolbarPreiserhebungLeft.setManaged(!viewOnly);
        toolbarPreiserhebungRight.setManaged(!viewOnly);

        tblPreiserhebung.setEditable(!viewOnly);

        initContextMenus();

        // Remove / cleanup old Editors
        cleanupRichtpreisEditors();

        this.updateBetrag = updateBetrag;

        this.dataPreiserhebung.clear();
        if (marktpreisErhebung != null && !marktpreisErhebung.getPreiserhebung().isEmpty()) {
            tblPreiserhebung.setPlaceholder(null); // May be set before to a label -> reset now!

            for (Preiserhebung pe : this.marktpreisErhebung.getPreiserhebung()) {
                // Each wrapper gets the same Ergebnis listener as in addPreiserhebung, and
                // updateAll runs once after all wrappers are added.
                Preiserhebung2 pe2 = new Preiserhebung2(pe, null, this.updateBetrag);
                pe2.ergebnisProperty().
                        addListener((observable, oldValue, newValue) -> {
                            updateSum();
                        });
                this.dataPreiserhebung.add(pe2);
            }
            updateAll();
        } else {
            // An empty or missing collection shows a label in place of rows.
            tblPreiserhebung.setPlaceholder(new Label(resourceBundleHelper.getResourceString(RESOURCE_KEY_LBL_PREISERHEBUNG_NUR_BEI_PREISPOSITION)));
        }

        // Restore table layout
        if (props != null && tblPreiserhebung != null) {
            // Restores column width, visibility and position from props under the TBL_PE_ prefix,
            // then has TableUtil listen for further changes under the same prefix.
            TableUtil.restoreTableWidthVisibilityPosition(tblPreiserhebung, props, "TBL_PE_");
            TableUtil.listenTableWidthVisibilityPosition(tblPreiserhebung, props, "TBL_PE_");
        }

        // Skipped in view-only mode and for bindings without a Position3, where no row is
        // preselected.
        if (!this.viewOnly && position3 != null && tblPreiserhebung != null && !tblPreiserhebung.getItems(
        ).isEmpty()) { // Select first elem
            tblPreiserhebung.getSelectionModel(
            ).clearAndSelect(0);
        }
    }

    /**
     * Stores the defaults for initPercentages. For them to reach an empty collection, this must be
     * called before updateData or before the first row is added.
     */
    public void updateS_AGS_UG(PreisanalyseUtil.S_AGS_UG defaultsMPE
    ) {
        this.defaultsMPE = defaultsMPE;
    }

    /**
     * Editor factory for the percentage sheet. A PercentageItem with one of the three keys gets a
     * BigDecimalPropertyEditor bound to that item's sop, with the argument 2, so edits reach the
     * model through sop's listener. Every other item gets the default editor.
     */
    public class PercentagePropertyEditorFactory extends DefaultPropertyEditorFactory {

        @Override
        public PropertyEditor<?> call(final PropertySheet.Item item
        ) {
            if (item instanceof final PercentageItem pi) {
                // Use a BigDecimal editor bound to the ObservableValue for these keys
                if (pi.key.startsWith(PercentageItem.KEY_SICHERHEIT)
                        || pi.key.startsWith(PercentageItem.KEY_ALLGEMEINSPESEN)
                        || pi.key.startsWith(PercentageItem.KEY_UNTERNEHMERGEWINN)) {
                    ObservableValue<?> o = item.getObservableValue(
                    ).get();

                    return new BigDecimalPropertyEditor((ObjectProperty) o, 2);
                }
            }

            return super.call(item);
        }
    }

    /**
     * One editable percentage of a MarktpreisErhebung, chosen by key. The editor changes sop, and
     * the listener added in the constructor stores the value in the model and runs the outer
     * controller's updateAll. getValue reads the model directly. setValue stores null or a
     * BigDecimal without touching sop and ignores values of other types.
     */
    public class PercentageItem implements PropertySheet.Item {

        public static final String CATEGORY_BASIC = "Basic";
        public static final String KEY_SICHERHEIT = "SICHERHEIT";
        public static final String KEY_ALLGEMEINSPESEN = "ALLGEMEINSPESEN";
        public static final String KEY_UNTERNEHMERGEWINN = "UNTERNEHMERGEWINN";

        private final MarktpreisErhebung marktpreisErhebung;

        private final String category; // Used for grouping in PropertySheet
        private final String key;
        final SimpleObjectProperty<BigDecimal> sop;

        public PercentageItem(MarktpreisErhebung marktpreisErhebung, String category, String key
        ) {
            this.marktpreisErhebung = marktpreisErhebung;
            this.category = category;
            this.key = key;

            sop = new SimpleObjectProperty<>();

            // With a null model, sop stays empty and gets no listener. The initial set comes
            // before addListener, so loading a value neither writes back nor triggers a
            // recomputation.
            if (marktpreisErhebung != null) {
                switch (key) {
                    case KEY_SICHERHEIT:
                        sop.set(marktpreisErhebung.getSicherheit());
                        sop.
                                addListener((observable, oldValue, newValue) -> {
                                    marktpreisErhebung.setSicherheit(newValue);
                                    updateAll();
                                });
                        break;
                    case KEY_ALLGEMEINSPESEN:
                        sop.set(marktpreisErhebung.getAllgemeinspesen());
                        sop.
                                addListener((observable, oldValue, newValue) -> {
                                    marktpreisErhebung.setAllgemeinspesen(newValue);
                                    updateAll();
                                });
                        break;
                    case KEY_UNTERNEHMERGEWINN:
                        sop.set(marktpreisErhebung.getUnternehmergewinn());
                        sop.
                                addListener((observable, oldValue, newValue) -> {
                                    marktpreisErhebung.setUnternehmergewinn(newValue);
                                    updateAll();
                                });
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public Class<?> getType() {
            return BigDecimal.class;
        }

        @Override
        public String getCategory() {
            return category;
        }

        /**
         * The sheet shows the same short label as both name and description.
         */
        @Override
        public String getName() {
            return getDescription();
        }

        @Override
        public String getDescription() {
            // Only the Allgemeinspesen and Unternehmergewinn labels change for Italian. An unknown
            // key shows "??".
            Locale locale = LanguageResourceBundle.getLocalee();
            if (locale == Locale.ITALY) {
                switch (key) {
                    case KEY_SICHERHEIT:
                        return "S (%)";
                    case KEY_ALLGEMEINSPESEN:
                        return "SA (%)";
                    case KEY_UNTERNEHMERGEWINN:
                        return "UI (%)";
                    default:
                        break;
                }
            } else {
                switch (key) {
                    case KEY_SICHERHEIT:
                        return "S (%)";
                    case KEY_ALLGEMEINSPESEN:
                        return "AGS (%)";
                    case KEY_UNTERNEHMERGEWINN:
                        return "UG (%)";
                    default:
                        break;
                }
            }
            return "??";
        }

        @Override
        public Object getValue() {
            switch (key) {
                case KEY_SICHERHEIT:
                    return marktpreisErhebung.getSicherheit();
                case KEY_ALLGEMEINSPESEN:
                    return marktpreisErhebung.getAllgemeinspesen();
                case KEY_UNTERNEHMERGEWINN:
                    return marktpreisErhebung.getUnternehmergewinn();
                default:
                    break;
            }

            return null;
        }

        @Override
        public void setValue(Object value
        ) {
            switch (key) {
                case KEY_SICHERHEIT:
                    if (value == null) {
                        marktpreisErhebung.setSicherheit(null);
                    } else if (value instanceof BigDecimal bd) {
                        marktpreisErhebung.setSicherheit(bd);
                    }
                    break;
                case KEY_ALLGEMEINSPESEN:
                    if (value == null) {
                        marktpreisErhebung.setAllgemeinspesen(null);
                    } else if (value instanceof BigDecimal bd) {
                        marktpreisErhebung.setAllgemeinspesen(bd);
                    }
                    break;
                case KEY_UNTERNEHMERGEWINN:
                    if (value == null) {
                        marktpreisErhebung.setUnternehmergewinn(null);
                    } else if (value instanceof BigDecimal bd) {
                        marktpreisErhebung.setUnternehmergewinn(bd);
                    }
                    break;
            }
        }

        @Override
        public Optional<ObservableValue<?>> getObservableValue() {
            return Optional.of(sop);
        }
    }

    /**
     * Adapter that lets EditCell trigger handlePreiserhebungPlus through the Callable interface.
     * It always returns null.
     */
    class CallableAddPreiserhebung implements Callable<Void> {

        @Override
        public Void call() {
            MarktpreisErhebungLayoutController.this.handlePreiserhebungPlus();
            return null;
        }
    }

}
