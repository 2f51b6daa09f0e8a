package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.ImportItemEditorFactory;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Teilabschnitt;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.WorkIndicatorDialog;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.excel.ExcelUtil;
import eu.beltelix.myava.util.excel.PriMusImporter;
import eu.beltelix.myava.util.rpv.ExcelRpv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.PropertySheet;

/**
 * Controller for the Leistung layout. It handles importing Massen from Excel and importing PriMus
 * positions into the project.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3>
        implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

    private final static Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

    /**
     * A null file does nothing. The workbook is read here on the calling thread only to pre-fill
     * the column guesses.
     */
    public void handleImportExcelMassen(final File f) throws IOException {
        if (f != null) {
            final PropertySheet propertySheetA1 = new PropertySheet();
            propertySheetA1.setModeSwitcherVisible(false);
            propertySheetA1.setSearchBoxVisible(false);
            propertySheetA1.setPropertyEditorFactory(new ImportItemEditorFactory());
            final int initialSheetIndex = 0;
            final XSSFWorkbook workbook = ExcelUtil.readExcel(f);
            final List<String> sheets = ExcelUtil.getExcelSheets(workbook);
            final ObjectProperty<Object> sopTabellenblatt = new SimpleObjectProperty<>(0);
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.tabellenblatt", sopTabellenblatt, sheets));

            // All column guesses are based on the first sheet, even if the user then picks a
            // different sheet in the dialog.
            final int initialRowDescription = ExcelRpv.guessRowDescription(workbook, initialSheetIndex);

            // Without an earlier confirmed import, the data starts at row 1.
            final ObjectProperty<Object> sopDatenAbZeile = new SimpleObjectProperty<>(new ImportItemEditorFactory.ZeileWahl(prevMasseDatenAbZeile == null ? 1 : prevMasseDatenAbZeile));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.datenAbZeile", sopDatenAbZeile));

            final ObjectProperty<Object> sopKodex = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseKodex == null ? ExcelRpv.guessColumnKodex(workbook, initialSheetIndex, initialRowDescription) : prevMasseKodex));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.kodex", sopKodex));

            final ObjectProperty<Object> sopKurzDe = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseKurzDe == null ? ExcelRpv.guessColumnKurzbeschreibungDe(workbook, initialSheetIndex, initialRowDescription) : prevMasseKurzDe));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.kurzbeschreibungDe", sopKurzDe));
            final ObjectProperty<Object> sopKurzIt = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseKurzIt == null ? ExcelRpv.guessColumnKurzbeschreibungIt(workbook, initialSheetIndex, initialRowDescription) : prevMasseKurzIt));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.kurzbeschreibungIt", sopKurzIt));

            final ObjectProperty<Object> sopBerechnungA = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseBerechnungA == null ? ExcelRpv.guessColumnMasseA(workbook, initialSheetIndex, initialRowDescription) : prevMasseBerechnungA));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.a", sopBerechnungA));
            final ObjectProperty<Object> sopBerechnungB = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseBerechnungB == null ? ExcelRpv.guessColumnMasseB(workbook, initialSheetIndex, initialRowDescription) : prevMasseBerechnungB));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.b", sopBerechnungB));
            final ObjectProperty<Object> sopBerechnungC = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseBerechnungC == null ? ExcelRpv.guessColumnMasseC(workbook, initialSheetIndex, initialRowDescription) : prevMasseBerechnungC));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.c", sopBerechnungC));
            final ObjectProperty<Object> sopBerechnungD = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseBerechnungD == null ? ExcelRpv.guessColumnMasseD(workbook, initialSheetIndex, initialRowDescription) : prevMasseBerechnungD));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.d", sopBerechnungD));
            final ObjectProperty<Object> sopBerechnungE = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseBerechnungE == null ? ExcelRpv.guessColumnMasseE(workbook, initialSheetIndex, initialRowDescription) : prevMasseBerechnungE));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.e", sopBerechnungE));
            final ObjectProperty<Object> sopBerechnungF = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseBerechnungF == null ? ExcelRpv.guessColumnMasseF(workbook, initialSheetIndex, initialRowDescription) : prevMasseBerechnungF));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.f", sopBerechnungF));

            // This column is not guessed from the workbook. On the first import it starts at -1.
            final ObjectProperty<Object> sopTeilabschnitt = new SimpleObjectProperty<>(
                    new ImportItemEditorFactory.SpalteWahl(
                            prevMasseTeilabschnitt == null ? -1 : prevMasseTeilabschnitt));
            propertySheetA1.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.teilabschnitt", sopTeilabschnitt));

            final Label labelInfo = new Label(resourceBundleHelper.getResourceString("lbl.importInfo"));
            labelInfo.setStyle("-fx-background-color: RGB(255,255,0, 0.1); -fx-padding: 5 5 5 5;");
            final BorderPane borderPane = new BorderPane();
            borderPane.setTop(labelInfo);
            borderPane.setCenter(propertySheetA1);
            final Optional<ButtonType> result = showDialog(borderPane);

            // These values are read on the UI thread as soon as the dialog closes, whichever
            // button was pressed. Copying them into locals gives the background task fixed values
            // instead of live properties.
            final int datenAbZeile = ((ImportItemEditorFactory.ZeileWahl) sopDatenAbZeile.get()).row;

            final int kodexCol = ((ImportItemEditorFactory.SpalteWahl) sopKodex.get()).col;

            final int kurzbeschreibungDeCol = ((ImportItemEditorFactory.SpalteWahl) sopKurzDe.get()).col;
            final int kurzbeschreibungItCol = ((ImportItemEditorFactory.SpalteWahl) sopKurzIt.get()).col;

            final int berechnungACol = ((ImportItemEditorFactory.SpalteWahl) sopBerechnungA.get()).col;
            final int berechnungBCol = ((ImportItemEditorFactory.SpalteWahl) sopBerechnungB.get()).col;
            final int berechnungCCol = ((ImportItemEditorFactory.SpalteWahl) sopBerechnungC.get()).col;
            final int berechnungDCol = ((ImportItemEditorFactory.SpalteWahl) sopBerechnungD.get()).col;
            final int berechnungECol = ((ImportItemEditorFactory.SpalteWahl) sopBerechnungE.get()).col;
            final int berechnungFCol = ((ImportItemEditorFactory.SpalteWahl) sopBerechnungF.get()).col;

            final int teilabschnittCol = ((ImportItemEditorFactory.SpalteWahl) sopTeilabschnitt.get()).col;

            result.ifPresent(buttonType -> {
                if (ButtonType.OK == buttonType || ButtonType.APPLY == buttonType) {
                    System.out.println(buttonType);
                    // wd is set back to null once the task ends, so it is non-null only while an
                    // import is running.
                    wd = new WorkIndicatorDialog<>(owner, resourceBundleHelper.getResourceString("lbl.importWirdVerarbeitet"));
                    wd.addTaskEndNotification(resultY -> wd = null);

                    // save all entered values in the static variables...
                    LeistungLayout3Controller.prevMasseDatenAbZeile = datenAbZeile;
                    LeistungLayout3Controller.prevMasseKodex = kodexCol;
                    LeistungLayout3Controller.prevMasseKurzDe = kurzbeschreibungDeCol;
                    LeistungLayout3Controller.prevMasseKurzIt = kurzbeschreibungItCol;
                    LeistungLayout3Controller.prevMasseBerechnungA = berechnungACol;
                    LeistungLayout3Controller.prevMasseBerechnungB = berechnungBCol;
                    LeistungLayout3Controller.prevMasseBerechnungC = berechnungCCol;
                    LeistungLayout3Controller.prevMasseBerechnungD = berechnungDCol;
                    LeistungLayout3Controller.prevMasseBerechnungE = berechnungECol;
                    LeistungLayout3Controller.prevMasseBerechnungF = berechnungFCol;
                    LeistungLayout3Controller.prevMasseTeilabschnitt = teilabschnittCol;

                    // The lambda runs on a worker thread. The file is opened again here instead of
                    // reusing the workbook, and nothing in this block may touch UI nodes directly.
                    wd.exec("123", inputParam -> {
// inside new thread
                        try (final FileInputStream fis = new FileInputStream(f)) {
                            final int sheetIndex = ((ImportItemEditorFactory.TabellenblattWahl) sopTabellenblatt.get()).index;
                            final Map<String, List<Masse>> lpsFlat =
                                    ExcelRpv.importMassen(fis, sheetIndex, datenAbZeile, kodexCol, teilabschnittCol, kurzbeschreibungDeCol, kurzbeschreibungItCol, berechnungACol, berechnungBCol, berechnungCCol, berechnungDCol, berechnungECol, berechnungFCol);
// End of all time consuming stuff, now update the project in the UI thread

                            Platform.runLater(() -> {
                                final Project proj = projectCache.getProject();
                                final List<String> notFound = ExcelRpv.addMassenAndAlignTeilabschnitte(lpsFlat, proj);

                                if (!notFound.isEmpty()) {
                                    // This code already runs on the FX thread, so the nested
                                    // runLater queues the alert behind the current runnable. It
                                    // therefore shows after updateData below has refreshed the
                                    // table.
                                    Platform.runLater(() -> DialogUtil.showAlertDialog(new Exception("Kodex nicht gefunden: " + String.join(", ", notFound)), owner));
                                }
                                // The Teilabschnitt column is added only when it is missing and at
                                // least one imported Masse has a non-blank Teilabschnitt. addFirst
                                // places it as the leftmost column.
                                if (!tblMasse.getColumns().contains(colTeilabschnitt)) {
                                    boolean makeTaVisible = false;
                                    for (final String kodex : lpsFlat.keySet()) {
                                        final List<Masse> massen = lpsFlat.get(kodex);
                                        for (final Masse m : massen) {
                                            if (m.getTeilabschnitt() != null && !m.getTeilabschnitt().trim().isEmpty()) {
                                                makeTaVisible = true;
                                                // This inner break only leaves the Masse loop. The
                                                // check below also ends the loop over the Kodex
                                                // entries.
                                                break;
                                            }
                                        }
                                        if (makeTaVisible) {
                                            break;
                                        }

                                    }
                                    if (makeTaVisible) {
                                        tblMasse.getColumns().addFirst(colTeilabschnitt);
                                    }
                                }
                                updateData(proj, fileProj, leistungen, props, null);
                            });
                        } catch (final Exception e) {
                            // Only the message is logged. The alert is shown on the FX thread
                            // because this catch runs on the worker thread.
                            LOGGER.warning(e.getMessage());
                            Platform.runLater(() -> DialogUtil.showAlertDialog(e, owner));

                        }
                        // The task returns 1 whether the import succeeded or failed. Failures
                        // reach the user only through the alert.
                        return 1;
                    });
                }
            }
            );
        }
    }

    /**
     * Asks for an Excel file and a language order, then imports the PriMus positions. Cancelling
     * either dialog imports nothing. Any exception is logged and shown in an alert.
     */
    public void handleImportExcelPriMus() {
        try {
            LOGGER.info("About to start importing Excel PriMus");
            final File f = FileChooserUtil.getFileChooserExcel(fileProj).showOpenDialog(getOwner());
            if (f != null) {
                FileChooserUtil.setInitialDirectory(f);

                // The chosen string is passed unchanged to PriMusImporter as the language order.
                // The first entry is preselected.
                final List<String> languages = Arrays.asList("IT§DE", "DE§IT");
                final ChoiceDialog<String> dialog = new ChoiceDialog<>(languages.getFirst(), languages);
                final Locale localeCurrent = LanguageResourceBundle.getLocalee(projectCache.getInformation().getLang());
                // Any locale other than Locale.ITALY gets the German labels.
                if (localeCurrent == Locale.ITALY) {
                    dialog.setHeaderText("Lingua");
                    dialog.setContentText("Ordine:");
                } else {
                    dialog.setHeaderText("Sprache");
                    dialog.setContentText("Reihenfolge:");
                }
                dialog.initOwner(owner);
                final Optional<String> result = dialog.showAndWait();
                if (result.isPresent()) {
                    final List<LeistungPosition> leistungen = PriMusImporter.getLeistungen(f, result.get());
                    importLeistungen(leistungen);
                }
            }
        } catch (final Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);

        }
    }

    protected Window owner;
    ProjectCache projectCache;
    File fileProj;
    List<LeistungPosition> leistungen;
    Properties props;

    /**
     * Adds flat positions, splitting a dotted id into a parent id and the local id. The
     * LeistungPosition objects in the list are modified in place.
     */
    public void importFlat(final List<LeistungPosition> leistungenFlat) {

        boolean isEventualPosition = false;
        for (final LeistungPosition rp : leistungenFlat) {
            String parentId = null;
            if (rp.getId().contains(".")) {
                String id = rp.getId();
// yes, we use LastIndexOf ! The front part before the last dot belongs to the parentId, the rest is the id..
                final int index = id.lastIndexOf('.');
                // For example, "1.2.3" gives the parent "1.2" and the id "3". An id without a dot
                // is added with a null parent.
                parentId = id.substring(0, index);
                id = id.substring(index + 1);
                rp.setId(id);
            }
            // A null eventual-position flag counts as false.
            if (rp.isEventualPosition() != null && rp.isEventualPosition()) {
                isEventualPosition = true;
            }
            addEntry(parentId, rp);

        }
// make the column "EventualPosition" visible if an imported position is an eventual position
        if (colEventualPosition != null && isEventualPosition && !colEventualPosition.isVisible()) {
            colEventualPosition.setVisible(true);
        }
    }

    @FXML
    TableColumn<Leistung3, String> colEventualPosition;

    @FXML
    TableView<Masse3Leistung> tblMasse;

    @FXML
    TableColumn<Masse3Leistung, Teilabschnitt> colTeilabschnitt;
    WorkIndicatorDialog<String> wd = null;
// we save the entered values as static variables for the next time the dialog is opened...
    static Integer prevMasseDatenAbZeile, prevMasseKodex, prevMasseKurzDe, prevMasseKurzIt, prevMasseBerechnungA, prevMasseBerechnungB, prevMasseBerechnungC, prevMasseBerechnungD, prevMasseBerechnungE, prevMasseBerechnungF, prevMasseTeilabschnitt;

}
