package eu.beltelix.myava.ausschreibung;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.ImportItemEditorFactory;
import eu.beltelix.myava.ImportItemEditorFactory.ImportItem;
import eu.beltelix.myava.ImportItemEditorFactory.PositionSortierungWahl;
import eu.beltelix.myava.ImportItemEditorFactory.SpalteWahl;
import eu.beltelix.myava.ImportItemEditorFactory.TabellenblattWahl;
import eu.beltelix.myava.ImportItemEditorFactory.ZeileWahl;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.WorkIndicatorDialog;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.excel.ExcelUtil;
import eu.beltelix.myava.util.gaeb.Gaeb32x81;
import eu.beltelix.myava.util.gaeb.Gaeb32x82;
import eu.beltelix.myava.util.rpv.ExcelRpv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.PropertySheet;

/**
 * Controller for the Leistung3 position layout. It handles GAEB X81/X82 and Excel imports into the
 * project's positions, and keeps the last Excel column selection in static fields for reuse.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

	protected Window owner;

	private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

	ProjectCache projectCache;

	File fileProj;
	List<LeistungPosition> leistungen;
	Properties props;
	String bauteilUUID;

	/**
	 * Null when no import task is active. It is set for each confirmed Excel import and reset by
	 * that task's end notification.
	 */
	WorkIndicatorDialog<String> wd = null;

	/**
	 * These selections are static, so they are shared by every instance of this controller and
	 * last as long as the class is loaded. They are all assigned together, and only when an Excel
	 * import is confirmed, so a non-null prevKodex means every other field here has been set as
	 * well.
	 */
	static Integer prevDatenAbZeile = null;
	static Integer prevKodex = null;
	static ExcelRpv.PositionSortierung prevPositionReihenfolge = null;
	static Integer prevKurzDe = null;
	static Integer prevKurzIt = null;
	static Integer prevLangDe = null;
	static Integer prevLangIt = null;
	static Integer prevEinheitspreis = null;
	static Integer prevEinheitspreisDelta = null;
	static Integer prevEinheitDe = null;
	static Integer prevEinheitIt = null;
	static Integer prevNeupreis = null;
	static Integer prevEventualPosition = null;
	static Integer prevGruppe = null;
	static Integer prevMasseA = null;
	static Integer prevMasseB = null;
	static Integer prevMasseC = null;
	static Integer prevMasseD = null;
	static Integer prevMasseE = null;
	static Integer prevMasseF = null;

	/**
	 * Imports GAEB X81 positions from a file picked by the user. A cancelled chooser returns null
	 * and nothing happens. Any exception is logged and shown as an alert on owner.
	 */
	public void handleImportGaeb32x81() {

		try {
			LOGGER.info("About to start importing Gaeb32x81");

			FileChooser fc = FileChooserUtil.getFileChooserX81(fileProj);
			File f = fc.showOpenDialog(getOwner());

			if (f != null) {
				// update default dir
				FileChooserUtil.setInitialDirectory(f);

				// The local list shadows the field. The imported positions are appended to the
				// existing field list, not replacing it, and the whole combined list is passed to
				// updateData.
				List<LeistungPosition> leistungen = Gaeb32x81.importLeistungen(new FileInputStream(f));
				this.leistungen.addAll(leistungen);
				
				Project proj = projectCache.getProject();
				// Here the chosen import file is passed to updateData. The Excel path passes
				// fileProj and bauteilUUID instead.
				updateData(proj, f, this.leistungen, props);
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}

	}

	/**
	 * Same flow as the X81 import but parsed with Gaeb32x82.
	 */
	public void handleImportGaeb32x82() {

		try {
			LOGGER.info("About to start importing Gaeb32x82");

			FileChooser fc = FileChooserUtil.getFileChooserX82(fileProj);
			File f = fc.showOpenDialog(getOwner());

			if (f != null) {
				// update default dir
				FileChooserUtil.setInitialDirectory(f);

				// The imported positions are appended to the existing list, and the whole combined
				// list is passed to updateData.
				List<LeistungPosition> leistungen = Gaeb32x82.importLeistungen(new FileInputStream(f));
				this.leistungen.addAll(leistungen);
				
				Project proj = projectCache.getProject();
				updateData(proj, f, this.leistungen, props);
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}

	}

	/**
	 * Picks an Excel file and delegates to the File overload. Exceptions thrown there, including
	 * IOException, are logged and shown as an alert here.
	 */
	public void handleImportExcelLeistungen() {

		try {
			LOGGER.info("About to start importing Excel Leistungen");

			FileChooser fc = FileChooserUtil.getFileChooserExcel(fileProj);
			File f = fc.showOpenDialog(getOwner());

			if (f != null) {
				// update default dir
				FileChooserUtil.setInitialDirectory(f);

				handleImportExcelLeistungen(f);

			}

		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}

	}

	/**
	 * Builds a property sheet of import settings pre-filled by guesses, shows it, and on OK or
	 * APPLY remembers the settings and runs the Excel import through a WorkIndicatorDialog. A null
	 * file does nothing. IOException from reading the workbook propagates to the caller.
	 */
	public void handleImportExcelLeistungen(File f) throws IOException {

		if (f != null) {
			
			PropertySheet propertySheetA1 = new PropertySheet();
			
			propertySheetA1.setModeSwitcherVisible(false);
			propertySheetA1.setSearchBoxVisible(false);
			
			propertySheetA1.setPropertyEditorFactory(new ImportItemEditorFactory());
			
			// All initial row and column guesses below are made against this first sheet, whatever
			// sheet the user picks later.
			int initialSheetIndex = 0;
			XSSFWorkbook workbook = ExcelUtil.readExcel(f);
			List<String> sheets = ExcelUtil.getExcelSheets(workbook);
			
			ObjectProperty<Object> sopTabellenblatt = new SimpleObjectProperty<>(initialSheetIndex);
			propertySheetA1.getItems().add(new ImportItem("lbl.import.tabellenblatt", sopTabellenblatt, sheets));

			int initialRowDescription = ExcelRpv.guessRowDescription(workbook, initialSheetIndex);
			// If no header row is found (negative result), data is assumed to start at row 1.
			// Otherwise it starts on the row after the header, so a header found at 3 gives data
			// from 4.
			int initialRowData = (initialRowDescription < 0) ? 1 : initialRowDescription + 1;
			
			ObjectProperty<Object> sopDatenAbZeile = new SimpleObjectProperty<>(new ZeileWahl(initialRowData));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.datenAbZeile", sopDatenAbZeile)); // lbl.import.datenAbZeile
			
			ObjectProperty<Object> sopKodex = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnKodex(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.kodex", sopKodex));

			// The position order is not guessed and always starts as KODEX.
			ObjectProperty<Object> sopPositionReihenfolge = new SimpleObjectProperty<>(new PositionSortierungWahl(ExcelRpv.PositionSortierung.KODEX));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.positionReihenfolge", sopPositionReihenfolge));

			ObjectProperty<Object> sopKurzDe = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnKurzbeschreibungDe(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.kurzbeschreibungDe", sopKurzDe));
			
			ObjectProperty<Object> sopKurzIt = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnKurzbeschreibungIt(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.kurzbeschreibungIt", sopKurzIt));
			
			ObjectProperty<Object> sopLangDe = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnLangtextDe(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.langtextDe", sopLangDe));
			
			ObjectProperty<Object> sopLangIt = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnLangtextIt(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.langtextIt", sopLangIt));

			ObjectProperty<Object> sopEinheitspreisA = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnEinheitspreis(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.einheitspreis", sopEinheitspreisA));
			
			ObjectProperty<Object> sopEinheitspreisDeltaA = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnEinheitspreisDelta(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.einheitspreisDelta", sopEinheitspreisDeltaA));

			ObjectProperty<Object> sopEinheitDeA = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnEinheitDe(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.einheitDe", sopEinheitDeA));
			
			ObjectProperty<Object> sopEinheitItA = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnEinheitIt(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.einheitIt", sopEinheitItA));
			
			ObjectProperty<Object> sopNeupreisA = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnNeupreis(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.sternchenposition", sopNeupreisA));
			
			ObjectProperty<Object> sopEventualA = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnEventual(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.eventualPosition", sopEventualA));

			// The group column is never guessed and starts at -1. The guess button leaves it
			// untouched, and only a value of 0 or more triggers the extra updateData call after
			// the import.
			ObjectProperty<Object> sopGruppeA = new SimpleObjectProperty<>(new SpalteWahl(-1));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.gruppe", sopGruppeA));
			
			ObjectProperty<Object> sopMasseA = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnMasseA(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.a", sopMasseA));
			
			ObjectProperty<Object> sopMasseB = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnMasseB(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.b", sopMasseB));

			ObjectProperty<Object> sopMasseC = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnMasseC(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.c", sopMasseC));

			ObjectProperty<Object> sopMasseD = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnMasseD(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.d", sopMasseD));
			
			ObjectProperty<Object> sopMasseE = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnMasseE(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.e", sopMasseE));
			
			ObjectProperty<Object> sopMasseF = new SimpleObjectProperty<>(
					new SpalteWahl(ExcelRpv.guessColumnMasseF(workbook, initialSheetIndex, initialRowDescription)));
			propertySheetA1.getItems().add(new ImportItem("lbl.import.f", sopMasseF));			

			Label labelInfo = new Label(resourceBundleHelper.getResourceString("lbl.importInfo"));
			labelInfo.setStyle("-fx-background-color: RGB(255,255,0, 0.1); -fx-padding: 5 5 5 5;");

			BorderPane borderPane = new BorderPane();

			borderPane.setTop(labelInfo);
			borderPane.setCenter(propertySheetA1);

			Button buttonColumnGuess = new Button(resourceBundleHelper.getResourceString("lbl.importZeilenSpaltenAutomatischErkennen"));
			buttonColumnGuess.setOnAction(event -> {
				
				// The guesses run again against the sheet currently selected in the dialog, unlike
				// the initial guesses, which always use sheet 0.
				int sheetIndex = ((ImportItemEditorFactory.TabellenblattWahl) sopTabellenblatt.get()).index;
				int rowDescription;
				int row;
				int col;

				rowDescription = ExcelRpv.guessRowDescription(workbook, sheetIndex);
				row = (rowDescription < 0) ? 1 : rowDescription + 1;

				((ImportItemEditorFactory.ZeileWahl) sopDatenAbZeile.get()).row = row;
				
				col = ExcelRpv.guessColumnKodex(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopKodex.get()).col = col;
				
				col = ExcelRpv.guessColumnKurzbeschreibungDe(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopKurzDe.get()).col = col;
				
				col = ExcelRpv.guessColumnKurzbeschreibungIt(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopKurzIt.get()).col = col;

				col = ExcelRpv.guessColumnLangtextDe(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopLangDe.get()).col = col;
				
				col = ExcelRpv.guessColumnLangtextIt(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopLangIt.get()).col = col;

				col = ExcelRpv.guessColumnEinheitDe(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopEinheitDeA.get()).col = col;

				col = ExcelRpv.guessColumnEinheitIt(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopEinheitItA.get()).col = col;
				
				col = ExcelRpv.guessColumnEinheitspreis(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopEinheitspreisA.get()).col = col;

				col = ExcelRpv.guessColumnEinheitspreisDelta(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopEinheitspreisDeltaA.get()).col = col;

				col = ExcelRpv.guessColumnNeupreis(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopNeupreisA.get()).col = col;

				col = ExcelRpv.guessColumnEventual(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopEventualA.get()).col = col;
				
				col = ExcelRpv.guessColumnMasseA(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopMasseA.get()).col = col;

				col = ExcelRpv.guessColumnMasseB(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopMasseB.get()).col = col;
				
				col = ExcelRpv.guessColumnMasseC(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopMasseC.get()).col = col;

				col = ExcelRpv.guessColumnMasseD(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopMasseD.get()).col = col;

				col = ExcelRpv.guessColumnMasseE(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopMasseE.get()).col = col;				
				
				col = ExcelRpv.guessColumnMasseF(workbook, sheetIndex, rowDescription);
				((ImportItemEditorFactory.SpalteWahl) sopMasseF.get()).col = col;	
								
			});
			buttonColumnGuess.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.QUESTION_CIRCLE));
			buttonColumnGuess.setMaxWidth(Double.MAX_VALUE);
			
			Button buttonColumnPrevious = new Button(resourceBundleHelper.getResourceString("lbl.importZeilenSpaltenVonDavor"));
			// Restores every field, including position order and group, from the last confirmed
			// import rather than guessing.
			buttonColumnPrevious.setOnAction(event -> {

				((ImportItemEditorFactory.ZeileWahl) sopDatenAbZeile.get()).row = prevDatenAbZeile;
	
				((ImportItemEditorFactory.SpalteWahl) sopKodex.get()).col = prevKodex;
				((ImportItemEditorFactory.PositionSortierungWahl) sopPositionReihenfolge.get()).wahl = prevPositionReihenfolge;
				
				((ImportItemEditorFactory.SpalteWahl) sopKurzDe.get()).col = prevKurzDe;
				((ImportItemEditorFactory.SpalteWahl) sopKurzIt.get()).col = prevKurzIt;
				((ImportItemEditorFactory.SpalteWahl) sopLangDe.get()).col = prevLangDe;
				((ImportItemEditorFactory.SpalteWahl) sopLangIt.get()).col = prevLangIt;
				
				((ImportItemEditorFactory.SpalteWahl) sopEinheitDeA.get()).col = prevEinheitDe;
				((ImportItemEditorFactory.SpalteWahl) sopEinheitItA.get()).col = prevEinheitIt;
				
				((ImportItemEditorFactory.SpalteWahl) sopEinheitspreisA.get()).col = prevEinheitspreis;
				((ImportItemEditorFactory.SpalteWahl) sopEinheitspreisDeltaA.get()).col = prevEinheitspreisDelta;

				((ImportItemEditorFactory.SpalteWahl) sopNeupreisA.get()).col = prevNeupreis;
				((ImportItemEditorFactory.SpalteWahl) sopEventualA.get()).col = prevEventualPosition;
				((ImportItemEditorFactory.SpalteWahl) sopGruppeA.get()).col = prevGruppe;

				((ImportItemEditorFactory.SpalteWahl) sopMasseA.get()).col = prevMasseA;
				((ImportItemEditorFactory.SpalteWahl) sopMasseB.get()).col = prevMasseB;
				((ImportItemEditorFactory.SpalteWahl) sopMasseC.get()).col = prevMasseC;
				((ImportItemEditorFactory.SpalteWahl) sopMasseD.get()).col = prevMasseD;				
				((ImportItemEditorFactory.SpalteWahl) sopMasseE.get()).col = prevMasseE;
				((ImportItemEditorFactory.SpalteWahl) sopMasseF.get()).col = prevMasseF;
				
			});
			buttonColumnPrevious.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.HISTORY));
			buttonColumnPrevious.setMaxWidth(Double.MAX_VALUE);
			
			// The "previous" button stays disabled until an Excel import has been confirmed at
			// least once. That first confirmation is what sets prevKodex and the other remembered
			// fields.
			if (prevKodex == null) {
				buttonColumnPrevious.setDisable(true);
			}
			
			VBox vbox = new VBox(buttonColumnGuess, buttonColumnPrevious);
			borderPane.setBottom(vbox);
			
			Optional<ButtonType> result = showDialog(borderPane);
			
			// The values are copied into locals after the dialog returns, so the task below works
			// with the state the dialog closed with. The lambdas can only capture effectively
			// final locals, and the guess and previous buttons change the same SpalteWahl objects
			// in place.
			int datenAbZeile = ((ZeileWahl) sopDatenAbZeile.get()).row;
			int kodexCol = ((SpalteWahl) sopKodex.get()).col;
			ExcelRpv.PositionSortierung positionReihenfolge = ((PositionSortierungWahl) sopPositionReihenfolge.get()).wahl;
			
			int kurzbeschreibungDeCol = ((SpalteWahl) sopKurzDe.get()).col;
			int kurzbeschreibungItCol = ((SpalteWahl) sopKurzIt.get()).col;
			int langtextDeCol = ((SpalteWahl) sopLangDe.get()).col;
			int langtextItCol = ((SpalteWahl) sopLangIt.get()).col;
			
			int einheitDeColA = ((SpalteWahl) sopEinheitDeA.get()).col;
			int einheitItColA = ((SpalteWahl) sopEinheitItA.get()).col;
			
			int einheitspreisColA = ((SpalteWahl) sopEinheitspreisA.get()).col;
			int einheitspreisDeltaColA = ((SpalteWahl) sopEinheitspreisDeltaA.get()).col;
			
			int neupreisColA = ((SpalteWahl) sopNeupreisA.get()).col;
			int eventualColA = ((SpalteWahl) sopEventualA.get()).col;
			
			int gruppeCol = ((SpalteWahl) sopGruppeA.get()).col;

			int masseACol = ((SpalteWahl) sopMasseA.get()).col;
			int masseBCol = ((SpalteWahl) sopMasseB.get()).col;
			int masseCCol = ((SpalteWahl) sopMasseC.get()).col;
			int masseDCol = ((SpalteWahl) sopMasseD.get()).col;	
			int masseECol = ((SpalteWahl) sopMasseE.get()).col;
			int masseFCol = ((SpalteWahl) sopMasseF.get()).col;	
			
            result.ifPresent(buttonType -> {
            	
                // Only OK or APPLY start the import. Any other button, or an empty result,
                // discards the selections without touching the remembered fields.
                if (ButtonType.OK == buttonType || ButtonType.APPLY == buttonType) {
                    System.out.println(buttonType);

                    wd = new WorkIndicatorDialog<String>(owner, resourceBundleHelper.getResourceString("lbl.importWirdVerarbeitet")); // lbl.importWirdVerarbeitet
                    // Clearing wd when the task ends means each confirmed import creates its own
                    // WorkIndicatorDialog.
                    wd.addTaskEndNotification(taskResult -> {
                        wd = null;
                    });

                    // The selections are remembered before the task starts. An import that later
                    // fails still leaves them available to the "previous" button.
                    prevDatenAbZeile = datenAbZeile;
                    prevKodex = kodexCol;
                    prevPositionReihenfolge = positionReihenfolge;
                    prevKurzDe = kurzbeschreibungDeCol;
                    prevKurzIt = kurzbeschreibungItCol;
                    prevLangDe = langtextDeCol;
                    prevLangIt = langtextItCol;
                    prevEinheitDe = einheitDeColA;
                    prevEinheitIt = einheitItColA;
                    prevEinheitspreis = einheitspreisColA;
                    prevEinheitspreisDelta = einheitspreisDeltaColA;
                    prevNeupreis = neupreisColA;
                    prevEventualPosition = eventualColA;
                    prevGruppe = gruppeCol;
                    prevMasseA = masseACol;
                    prevMasseB = masseBCol;
                    prevMasseC = masseCCol;
                    prevMasseD = masseDCol;
                    prevMasseE = masseECol;
                    prevMasseF = masseFCol;

                    wd.exec("123", inputParam -> {

			            // The file is opened again here even though the workbook was already read
			            // for the dialog. try-with-resources closes this stream however the import
			            // ends.
			            try (FileInputStream fis = new FileInputStream(f)) {
			            	
			            	// Unlike the other settings, the sheet index is read from the property
			            	// when the task runs and was not snapshotted with the rest.
			            	int sheetIndex = ((TabellenblattWahl) sopTabellenblatt.get()).index;
			            	List<LeistungPosition> lpsFlat = ExcelRpv.importLeistungenComposed(fis, sheetIndex,
			            			datenAbZeile, kodexCol, positionReihenfolge, 
			            			neupreisColA, eventualColA, 
			            			kurzbeschreibungDeCol, kurzbeschreibungItCol, langtextDeCol, langtextItCol, einheitDeColA, einheitItColA, 
			            			einheitspreisColA, einheitspreisDeltaColA, 
			            			gruppeCol, projectCache.getInformation().getGruppe(),
			            			masseACol, masseBCol, masseCCol, masseDCol, masseECol, masseFCol 
			            	);

			            	importFlat(lpsFlat);
			            	
			            	// The project data is refreshed with bauteilUUID only when a group
			            	// column was chosen; with -1 only importFlat runs.
			            	if (gruppeCol >= 0) {
				            	updateData(projectCache.getProject(), fileProj, leistungen, props, bauteilUUID);
			            	}
			            	
			            } catch (Exception e) {
			            	LOGGER.warning(e.getMessage());
			            	// The alert is handed to Platform.runLater so it is shown on the
			            	// JavaFX application thread, whichever thread runs this task body.
			            	Platform.runLater(() -> DialogUtil.showAlertDialog(e, owner));
			            }
			            
                        return 1;
                    });
                }
            });

		}

	}
	
	/**
	 * Picks an Excel file and delegates to the File overload for quantities. A cancelled chooser
	 * does nothing, and exceptions are logged and shown as an alert on owner.
	 */
	public void handleImportExcelMassen() {

		try {
			LOGGER.info("About to start importing Excel Massen");

			FileChooser fc = FileChooserUtil.getFileChooserExcel(fileProj);
			File f = fc.showOpenDialog(getOwner());

			if (f != null) {
				// update default dir
				FileChooserUtil.setInitialDirectory(f);

				handleImportExcelMassen(f);

			}

		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}

	}

}
