package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.ImportItemEditorFactory;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.Resources;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.ExcelFileSelector;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.rpv.ExcelRpv;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.PopOver;

/**
 * Controller for the position table of one section's listing. It handles filtering, references
 * between quantities and the column guesses for Excel import.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> 
        implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {
    
    private final static Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

    ProjectCache projectCache;
    
    /**
     * When this is null or empty, the filter popover stays closed.
     */
    List<LeistungPosition> leistungen;
    
    /** UUID of the section whose listing is being worked on.
     */
    String bauteilUUID;

    // LEISTUNGSVERZEICHNIS
    
    @FXML
    TableView<Leistung3> tblLeistungsverzeichnis;

    /**
     * Selected again whenever all filters are reset.
     */
    @FXML
    ToggleButton toggleButtonFilterAll;
    /**
     * The id column of this filter is what the tree selections and the codex reset change.
     */
    TableFilter2<Leistung3> tableFilter;
    
    @FXML
    TableColumn<Leistung3, String> colId;
    @FXML 
    Button bFilterKodex;
    
    /**
     * Keeps the import dialog open until the file the selected tab needs has been chosen. Tab 1
     * needs both the German and the Italian file, and tab 2 needs the third selector. Any other
     * tab needs the first selector.
     */
    private static void preventImportAnlageClosing(final TabPane tabPane, 
            final ExcelFileSelector fileSelector2De, final ExcelFileSelector fileSelector2It, 
            final ExcelFileSelector fileSelector3, final ExcelFileSelector fileSelector1,
            ActionEvent event) {
        boolean preventClosing;
        if(tabPane.getSelectionModel().getSelectedIndex() == 1) {
            preventClosing = fileSelector2De.getSelectedFile() == null
                    || fileSelector2It.getSelectedFile() == null;
        } else if(tabPane.getSelectionModel().getSelectedIndex() == 2) {
            preventClosing = fileSelector3.getSelectedFile() == null;
        } else {
            preventClosing = fileSelector1.getSelectedFile() == null;
        }
        
        if(preventClosing) {
            // Consuming the event is what stops the close.
            event.consume();
        }
    }
    
    /**
     * Restores the choices from the previous import. A column or row never chosen is shown as -1,
     * and the position order falls back to KODEX.
     */
    private static void prefillImportExcelEditors(
            final ObjectProperty sopDatenAbZeile, 
            final ObjectProperty sopKodex, 
            final ObjectProperty sopPositionReihenfolge, 
            final ObjectProperty sopKurzDe, 
            final ObjectProperty sopKurzIt, 
            final ObjectProperty sopLangDe, 
            final ObjectProperty sopLangIt, 
            final ObjectProperty sopEinheitspreisA,
            final ObjectProperty sopEinheitspreisDeltaA,
            final ObjectProperty sopEinheitDeA,
            final ObjectProperty sopEinheitItA,
            final ObjectProperty sopNeupreisA,
            final ObjectProperty sopEventualA,
            final ObjectProperty sopGruppeA,
            final ObjectProperty sopMasseA,
            final ObjectProperty sopMasseB,
            final ObjectProperty sopMasseC,
            final ObjectProperty sopMasseD,
            final ObjectProperty sopMasseE,
            final ObjectProperty sopMasseF,
            ActionEvent actionEvent) {
        
        sopDatenAbZeile.setValue(new ImportItemEditorFactory.ZeileWahl(prevDatenAbZeile == null ? -1 : prevDatenAbZeile));        
        sopKodex.setValue(new ImportItemEditorFactory.SpalteWahl(prevKodex == null ? -1 : prevKodex));        
        sopPositionReihenfolge.setValue(new ImportItemEditorFactory.PositionSortierungWahl(
                prevPositionReihenfolge == null ? ExcelRpv.PositionSortierung.KODEX : prevPositionReihenfolge));        
        sopKurzDe.setValue(new ImportItemEditorFactory.SpalteWahl(prevKurzDe == null ? -1 : prevKurzDe));        
        sopKurzIt.setValue(new ImportItemEditorFactory.SpalteWahl(prevKurzIt == null ? -1 : prevKurzIt));        
        sopLangDe.setValue(new ImportItemEditorFactory.SpalteWahl(prevLangDe == null ? -1 : prevLangDe));        
        sopLangIt.setValue(new ImportItemEditorFactory.SpalteWahl(prevLangIt == null ? -1 : prevLangIt));
        
        sopEinheitspreisA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEinheitspreis == null ? -1 : prevEinheitspreis));
        sopEinheitspreisDeltaA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEinheitspreisDelta == null ? -1 : prevEinheitspreisDelta));
        sopEinheitDeA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEinheitDe == null ? -1 : prevEinheitDe));
        sopEinheitItA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEinheitIt == null ? -1 : prevEinheitIt));
        sopNeupreisA.setValue(new ImportItemEditorFactory.SpalteWahl(prevNeupreis == null ? -1 : prevNeupreis));
        sopEventualA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEventualPosition == null ? -1 : prevEventualPosition));
        sopGruppeA.setValue(new ImportItemEditorFactory.SpalteWahl(prevGruppe == null ? -1 : prevGruppe));
        
        sopMasseA.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseA == null ? -1 : prevMasseA));
        sopMasseB.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseB == null ? -1 : prevMasseB));
        sopMasseC.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseC == null ? -1 : prevMasseC));
        sopMasseD.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseD == null ? -1 : prevMasseD));
        sopMasseE.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseE == null ? -1 : prevMasseE));
        sopMasseF.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseF == null ? -1 : prevMasseF));
    }
    
    // Guesses the column assignment from the description row of the selected sheet
    private static void guessImportExcelEditors(
            final ObjectProperty sopTabellenblatt, 
            final XSSFWorkbook workbook, 
            final ObjectProperty sopDatenAbZeile, 
            final ObjectProperty sopKodex, 
            final ObjectProperty sopKurzDe, 
            final ObjectProperty sopKurzIt, 
            final ObjectProperty sopLangDe, 
            final ObjectProperty sopLangIt, 
            final ObjectProperty sopEinheitspreisA,
            final ObjectProperty sopEinheitspreisDeltaA,
            final ObjectProperty sopEinheitDeA,
            final ObjectProperty sopEinheitItA,
            final ObjectProperty sopNeupreisA,
            final ObjectProperty sopEventualA,
            final ObjectProperty sopMasseA,
            final ObjectProperty sopMasseB,
            final ObjectProperty sopMasseC,
            final ObjectProperty sopMasseD,
            final ObjectProperty sopMasseE,
            final ObjectProperty sopMasseF,
            ActionEvent actionEvent) {
        
        // The sheet property must hold a TabellenblattWahl. Any other value fails the cast.
        int sheetIndex = ((ImportItemEditorFactory.TabellenblattWahl) sopTabellenblatt.get()).index;
        int rowDescription = ExcelRpv.guessRowDescription(workbook, sheetIndex);
        // When no description row is found, row 0 is assumed. Data always starts on the row after
        // it: a guess of 3 gives data from row 4, and a failed guess gives row 1.
        if(rowDescription < 0) {
            rowDescription = 0;
        }
        int datenAbZeile = rowDescription + 1;
        
        sopDatenAbZeile.setValue(new ImportItemEditorFactory.ZeileWahl(datenAbZeile));
        // The group column and the position order are not guessed and keep their current values.
        sopKodex.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnKodex(workbook, sheetIndex, rowDescription)));
        sopKurzDe.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnKurzbeschreibungDe(workbook, sheetIndex, rowDescription)));
        sopKurzIt.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnKurzbeschreibungIt(workbook, sheetIndex, rowDescription)));
        sopLangDe.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnLangtextDe(workbook, sheetIndex, rowDescription)));
        sopLangIt.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnLangtextIt(workbook, sheetIndex, rowDescription)));
        
        sopEinheitspreisA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEinheitspreis(workbook, sheetIndex, rowDescription)));
        sopEinheitspreisDeltaA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEinheitspreisDelta(workbook, sheetIndex, rowDescription)));
        sopEinheitDeA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEinheitDe(workbook, sheetIndex, rowDescription)));
        sopEinheitItA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEinheitIt(workbook, sheetIndex, rowDescription)));
        sopNeupreisA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnNeupreis(workbook, sheetIndex, rowDescription)));
        sopEventualA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEventual(workbook, sheetIndex, rowDescription)));
        
        sopMasseA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseA(workbook, sheetIndex, rowDescription)));
        sopMasseB.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseB(workbook, sheetIndex, rowDescription)));
        sopMasseC.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseC(workbook, sheetIndex, rowDescription)));
        sopMasseD.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseD(workbook, sheetIndex, rowDescription)));
        sopMasseE.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseE(workbook, sheetIndex, rowDescription)));
        sopMasseF.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseF(workbook, sheetIndex, rowDescription)));
    }
    
    private static ObservableValue composedIdCellValue(TableColumn.CellDataFeatures param) {
        return ((Leistung3) param.getValue()).idComposedProperty();
    }
    
    private static ObservableValue levelCellValue(TableColumn.CellDataFeatures param) {
        // The level is a number and is bound as a string so it can be shown in a string column.
        return ((Leistung3) param.getValue()).levelProperty().asString();
    }
    
    private static ObservableValue nrCellValue(TableColumn.CellDataFeatures param) {
        return ((Leistung3) param.getValue()).nrProperty();
    }
    
    /**
     * Builds the composed-id cell. The column only ever grows: when the padded text is wider than
     * the current width, the preferred width becomes text width plus 10. Example: column 80, text
     * 95 gives an extension of 25 and a preferred width of 105.
     */
    private TableCell createComposedIdCell(final TableColumn column) {
        return new TableCell<Leistung3, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {                    
                super.updateItem(item, empty);
                
                // widen the column when the composed id does not fit
                if(item != null && column != null) {
                    Text text = new Text(item + "  ");
                    double textWidth = text.getLayoutBounds().getWidth();
                    
                    if(column.getWidth() < textWidth) {
                        double widthExtension = textWidth - column.getWidth() + 10;
                        column.setPrefWidth(column.getWidth() + widthExtension);
                        LeistungLayout3Controller.this.reloadTableLeistungsverzeichnisWidthChange();
                        LOGGER.fine("ComposedID column increased by " + widthExtension);
                    }
                }
                
                // Cells are reused for other rows, so the prefix label from an earlier item must
                // be cleared before anything else is set.
                setGraphic(null);
                if (item != null && !empty) {
                    setText(item);
                    // show the prefix up to the first '_' greyed out
                    int index = item.indexOf('_');
                    // A prefix is split off only when '_' is found after the first character.
                    // "A_12" shows a grey "A_" followed by "12". A leading '_' or no '_' shows the
                    // whole text.
                    if(index > 0) {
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
        };
    }

    PopOver filterPopOver;
    
    private void onFilterButtonAction(ActionEvent event) {
        // Opens the filter only when there are positions and the popover is not already open.
        if(leistungen != null && !leistungen.isEmpty() && !filterPopOver.isShowing()) {
            updateFilterPopOver();
            filterPopOver.show(bFilterKodex);
        }
    }
    
    /**
     * The numbered variants below all do the same thing for their own menu entry.
     */
    private void onRichtpreiseVergleichSelected(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreiseVergleich(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseSelected(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreise(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseVergleichSelected2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreiseVergleich(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseSelected2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreise(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseVergleichSelected3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreiseVergleich(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseSelected3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreise(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseVergleichSelected4(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreiseVergleich(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseSelected4(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreise(rpr.url(), rpr.toString());
    }
    
    /**
     * Created once with the controller and hidden again after a reference has been added.
     */
    final PopOver massenReferenzPopOver = new PopOver();
    
    /**
     * A selected leaf adds a quantity that refers to the chosen position. A selected branch is
     * only expanded. Nothing happens while either the observable value or the new value is null.
     */
    private void onMassenReferenzTreeSelectionChanged(ObservableValue observable, TreeItem oldValue, TreeItem newValue) {
        LOGGER.info("TreeView new selected " + newValue);
        final Leistung3TreeItem sv = newValue == null ? null : (Leistung3TreeItem) newValue.getValue();        
        final TreeItem<Leistung3TreeItem> ti = (TreeItem<Leistung3TreeItem>) observable.getValue();
        if(ti != null && sv != null) {
            if(ti.getChildren().isEmpty()) {
                Leistung3 to = sv.lp;
                Leistung3 from = (Leistung3) tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get();
                
                // Uses a fresh visited set on each check, so earlier selections do not affect it.
                if(isCircularDependent(from, to, new HashSet<>())) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    Locale localeCurrent = LanguageResourceBundle.getLocalee();
                    // The Italian header is used only when the current locale is the Locale.ITALY
                    // instance itself. Every other locale gets the German text.
                    if(localeCurrent == Locale.ITALY) {
                        alert.setHeaderText("Riferimento circolare");
                    } else {
                        alert.setHeaderText("Zirkuläre Abhängigkeit.");
                    }
                    // The alert gets an owner window only when one has been set.
                    if(owner != null) {
                        alert.initOwner(owner);
                    }
                    alert.showAndWait();
                } else {
                    LOGGER.info("Select Codex " + to.getIdComposed());
                    
                    // The new quantity points at the chosen position within the current section
                    // and carries a German and an Italian description naming that position.
                    Masse newMasse = new Masse();
                    String section = bauteilUUID;
                    MassenUtil.setupMassenReferenzId(projectCache, to.l, section, newMasse);
                    LanguageStringUtil.retrieveOrInitLanguageString(newMasse.getBeschreibung(), "de").setValue("Siehe Position " + to.getIdComposed());
                    LanguageStringUtil.retrieveOrInitLanguageString(newMasse.getBeschreibung(), "it").setValue("Vedi voce " + to.getIdComposed());
                   
                    addMasse(newMasse, true);
                    
                    // The popover closes and the reference columns are made visible before both
                    // positions refresh their reference info. The table is then reloaded so that
                    // column widths follow.
                    massenReferenzPopOver.hide();
                    makeSureMassenReferenzColumnsAreVisible();
                    
                    from.updateMassenReferenzInfo();
                    to.updateMassenReferenzInfo();
                    
                    reloadTableLeistungsverzeichnisWidthChange();
                }
            } else {
                if(!ti.isExpanded()) {
                    ti.setExpanded(true);
                }
            }
        }
    }
    
    /**
     * Resets every filter, then collapses each first-level entry. Entries that follow it and whose
     * composed id starts with its id are unselected. This relies on children coming right after
     * their first-level parent in the backing list. Entries before the first level-1 entry are
     * left selected.
     */
    private void onFilterCodexReset(ActionEvent actionEvent) {
        tableFilter.resetAllFilters();
        toggleButtonFilterAll.setSelected(true);
        
        // collapse every first level entry and hide its children
        String codexFirstLevel = null;
        for(Leistung3 l3: tableFilter.getBackingList()) {
            if(l3.getLevel() == 1) {
                l3.showingChildrenProperty().set(false);
                codexFirstLevel = l3.getId();         
            } else if(codexFirstLevel != null && l3.getIdComposed() != null && l3.getIdComposed().startsWith(codexFirstLevel)) {
                tableFilter.unselectValue(colId, l3.getIdComposed());
            }            
        }
        // The filter is applied once, after all unselects, rather than once per entry.
        tableFilter.executeFilter();
        
        filterPopOver.hide();
    }
    
    private void onFilterResetAll(ActionEvent actionEvent) {
        tableFilter.resetAllFilters();
        toggleButtonFilterAll.setSelected(true);
        filterPopOver.hide();
    }
    
    /**
     * Choosing the entry without a position shows everything. Any other entry first clears the id
     * selection, then selects every row whose composed id begins with the chosen one, including
     * the chosen row itself.
     */
    private void onFilterTreeSelectionChanged(ObservableValue observable, TreeItem oldValue, TreeItem newValue) {
        LOGGER.info("TreeView new selected " + newValue);
        if(newValue != null) {
            final Leistung3TreeItem sv = (Leistung3TreeItem) newValue.getValue();
            if(sv != null) {
                if(sv.lp == null) {
                    LOGGER.info("Show all (no filter)");
                    tableFilter.selectAllValues(colId);                
                    tableFilter.executeFilter();
                } else {
                    String sel = sv.lp.getIdComposed();
                    LOGGER.info("Select Codex " + sel);
                    
                    tableFilter.unSelectAllValues(colId);
                    for(Leistung3 l3: tableFilter.getBackingList()) {
                        if(l3.getIdComposed().startsWith(sel)) {
                            tableFilter.selectValue(colId, l3.getIdComposed());
                        }
                    }
                    tableFilter.executeFilter();
                }
                
                // The popover closes and the table reloads only when the tree item carried a
                // value.
                filterPopOver.hide();
                reloadTableLeistungsverzeichnisWidthChange();
            }
        }
    }

    /**
     * The BIM columns expect rows of type BIMUpdateProperty. The archVision and xca columns read
     * the same value and hint properties.
     */
    private static ObservableValue archVisionTypeCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).typeProperty();
    }

    private static ObservableValue archVisionValue1CellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).value1Property();
    }

    private static ObservableValue archVisionValue2CellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).value2Property();
    }

    private static ObservableValue archVisionHintCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).hintProperty();
    }

    private static ObservableValue archVisionKodexCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).kodexProperty();
    }

    private static ObservableValue xcaValue1CellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).value1Property();
    }

    private static ObservableValue xcaValue2CellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).value2Property();
    }

    private static ObservableValue xcaHintCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).hintProperty();
    }

    /**
     * Used as the owner of alert dialogs when it is not null.
     */
    protected Window owner;
    
    // column choices remembered from the previous Excel import
    static Integer prevDatenAbZeile;
    static Integer prevKodex;
    static ExcelRpv.PositionSortierung prevPositionReihenfolge;
    static Integer prevKurzDe;
    static Integer prevKurzIt;
    static Integer prevLangDe;
    static Integer prevLangIt;
    static Integer prevEinheitspreis;
    static Integer prevEinheitspreisDelta;
    static Integer prevEinheitDe;
    static Integer prevEinheitIt;
    static Integer prevNeupreis;
    static Integer prevEventualPosition;
    static Integer prevGruppe;
    static Integer prevMasseA;
    static Integer prevMasseB;
    static Integer prevMasseC;
    static Integer prevMasseD;
    static Integer prevMasseE;
    static Integer prevMasseF;

}
