package eu.beltelix.myava;

import eu.beltelix.myava.ImportItemEditorFactory.ImportItem;
import eu.beltelix.myava.ImportItemEditorFactory.SpalteWahl;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.rpv.OenormA2063;
import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import org.controlsfx.control.PropertySheet;

/**
 * This is both the root BorderPane of the main layout and its FXML controller. It maps menu
 * actions to imports and exports of the current project.
 */
public class MainLayoutController extends BorderPane implements Initializable {
	private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

	public enum ImportTyp {
		AVAX, AVAX_PDF, LV_2017, ARCHITEXT, KOSTEN32, XML_SIX, XML_PWE, OENORM, GAEB32X81, GAEB32X82, EXCEL_LEISTUNGEN,
		EXCEL_MASSEN, EXCEL_PRIMUS, ANLAGE_C1, XCA, ARCHVISION;

	}

	private ResourceBundleHelper resourceBundleHelper;
	private MainScene mainScene;

	// Import
	@FXML
	protected void handleImportAvax() {
		// Each import handler follows this shape. It logs, switches to the Leistungen view for the
		// given ImportTyp and turns any exception into an alert owned by getOwner(), so nothing
		// propagates into FXML event dispatch.
		try {
			LOGGER.info("About to start importing Avax");
			switchToLeistungen(ImportTyp.AVAX);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportAvaxPDF() {
		try {
			LOGGER.info("About to start importing Avax PDF");
			switchToLeistungen(ImportTyp.AVAX_PDF);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleExportAvax() {
		try {
			LOGGER.info("About to export Avax");
			ExportUtil exportUtil = new ExportUtil();
			exportUtil.exportAvax(mainScene.getProject(), mainScene.getProjectFile(), getOwner());
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportLV() {
		try {
			LOGGER.info("About to start importing LVs");
			switchToLeistungen(ImportTyp.LV_2017);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportArchitext() {
		try {
			LOGGER.info("About to start importing Architext");
			switchToLeistungen(ImportTyp.ARCHITEXT);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportKosten32() {
		try {
			LOGGER.info("About to start importing Kosten32");
			switchToLeistungen(ImportTyp.KOSTEN32);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportXMLSIX() {
		try {
			LOGGER.info("About to start importing XML SIX LVs");
			switchToLeistungen(ImportTyp.XML_SIX);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportXMLPwe() {
		try {
			LOGGER.info("About to start importing XML Pwe LVs");
			switchToLeistungen(ImportTyp.XML_PWE);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportGaeb32x81() {
		try {
			LOGGER.info("About to start importing Gaeb 3.2 x81 LVs");
			switchToLeistungen(ImportTyp.GAEB32X81);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportGaeb32x82() {
		try {
			LOGGER.info("About to start importing Gaeb 3.2 x82 LVs");
			switchToLeistungen(ImportTyp.GAEB32X82);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportOenorm() {
		try {
			LOGGER.info("About to start importing ÖNorm LVs");
			switchToLeistungen(ImportTyp.OENORM);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportXca() {
		try {
			LOGGER.info("About to start importing XCA");
			switchToLeistungen(ImportTyp.XCA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportArchVision() {
		try {
			LOGGER.info("About to start importing ArchVision");
			switchToLeistungen(ImportTyp.ARCHVISION);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}
	
	@FXML
	protected void handleImportExcelLeistungen() {
		try {
			LOGGER.info("About to start importing Excel Leistungen");
			switchToLeistungen(ImportTyp.EXCEL_LEISTUNGEN);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportExcelMassen() {
		try {
			LOGGER.info("About to start importing Excel Massen");
			switchToLeistungen(ImportTyp.EXCEL_MASSEN);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportExcelPriMus() {
		try {
			LOGGER.info("About to start importing Excel PriMus");
			switchToLeistungen(ImportTyp.EXCEL_PRIMUS);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportAbrechnungExcel() {
		try {
			LOGGER.info("About to start importing Excel Abrechnung");
			final File f = FileChooserUtil.getFileChooserExcel(mainScene.getProjectFile()).showOpenDialog(getOwner());
			// The chooser returns null when the user cancels.
			if (f != null) {
				final ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
				final PropertySheet propertySheetFromTo = getAbrechnungPropertySheetFromTo(exportOptions);
				PropertySheet propertySheetExcel = new PropertySheet();
				propertySheetExcel.setModeSwitcherVisible(false);
				propertySheetExcel.setSearchBoxVisible(false);

				propertySheetExcel.setPropertyEditorFactory(new ImportItemEditorFactory());
				// Default column choices are 0, 1 and 4 to 13, and no field defaults to 2 or 3.
				// The user can change each one in the sheet before confirming.
				ObjectProperty<Object> sopKodex = new SimpleObjectProperty<>(new SpalteWahl(0));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.kodex", sopKodex));
				ObjectProperty<Object> sopNeupreis = new SimpleObjectProperty<>(new SpalteWahl(1));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.sternchenposition", sopNeupreis));
				ObjectProperty<Object> sopArbeitskategorie = new SimpleObjectProperty<>(new SpalteWahl(4));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.arbeitskategorie", sopArbeitskategorie));
				ObjectProperty<Object> sopDatum = new SimpleObjectProperty<>(new SpalteWahl(5));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.datum", sopDatum));
				ObjectProperty<Object> sopBeschreibungDe = new SimpleObjectProperty<>(new SpalteWahl(6));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.kurzbeschreibungDe", sopBeschreibungDe));
				ObjectProperty<Object> sopBeschreibungIt = new SimpleObjectProperty<>(new SpalteWahl(7));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.kurzbeschreibungIt", sopBeschreibungIt));
				ObjectProperty<Object> sopA = new SimpleObjectProperty<>(new SpalteWahl(8));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.a", sopA));
				ObjectProperty<Object> sopB = new SimpleObjectProperty<>(new SpalteWahl(9));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.b", sopB));
				ObjectProperty<Object> sopC = new SimpleObjectProperty<>(new SpalteWahl(10));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.c", sopC));
				ObjectProperty<Object> sopD = new SimpleObjectProperty<>(new SpalteWahl(11));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.d", sopD));
				ObjectProperty<Object> sopE = new SimpleObjectProperty<>(new SpalteWahl(12));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.e", sopE));
				ObjectProperty<Object> sopF = new SimpleObjectProperty<>(new SpalteWahl(13));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.f", sopF));
				final BorderPane bpExcel = new BorderPane();
				final Label labelInfo = new Label(resourceBundleHelper.getResourceString("dlg.import.excel.info"));
				labelInfo.setWrapText(true);
				labelInfo.setStyle("-fx-background-color: RGB(255,255,0, 0.1); -fx-padding: 5 5 5 5;");
				bpExcel.setTop(labelInfo);
				bpExcel.setCenter(propertySheetExcel);
				BorderPane bp = new BorderPane();
				bp.setTop(propertySheetFromTo);
				bp.setCenter(bpExcel);

				Optional<ButtonType> result = showExportDialog(bp);

				// Columns are copied into final ints here on the FX thread. The background task
				// then works with plain values instead of reading JavaFX properties from another
				// thread. These values reflect any changes the user made in the sheet.
				final int kodexCol = ((SpalteWahl) sopKodex.get()).col;
				final int neupreisCol = ((SpalteWahl) sopNeupreis.get()).col;
				final int arbeitskategorieCol = ((SpalteWahl) sopArbeitskategorie.get()).col;
				final int datumCol = ((SpalteWahl) sopDatum.get()).col;
				final int beschreibungDeCol = ((SpalteWahl) sopBeschreibungDe.get()).col;
				final int beschreibungItCol = ((SpalteWahl) sopBeschreibungIt.get()).col;
				final int aCol = ((SpalteWahl) sopA.get()).col;
				final int bCol = ((SpalteWahl) sopB.get()).col;
				final int cCol = ((SpalteWahl) sopC.get()).col;
				final int dCol = ((SpalteWahl) sopD.get()).col;
				final int eCol = ((SpalteWahl) sopE.get()).col;
				final int fCol = ((SpalteWahl) sopF.get()).col;

				// Cancelling or closing the dialog imports nothing, and the chosen file is
				// dropped.
				if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {

					Task<Void> task = new Task<Void>() {
						@Override
						protected Void call() throws Exception {
							// The date range is read from the options filled by the from/to sheet.
							// The casts expect LocalDate values under DATUM_VON and DATUM_BIS.
							final LocalDate from = (LocalDate) ((ObjectProperty) exportOptions.get("DATUM_VON")).getValue();
							final LocalDate to = (LocalDate) ((ObjectProperty) exportOptions.get("DATUM_BIS")).getValue();

							Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> abrechnungen = FormsManager
									.importAbrechnung0(f, kodexCol, neupreisCol, arbeitskategorieCol, datumCol,
											beschreibungDeCol, beschreibungItCol, aCol, bCol, cCol, dCol, eCol, fCol);
							// The parsing runs off the FX thread, while handling the result is
							// queued back onto it.
							Platform.runLater(() -> {
								handleImportAbrechnungen(abrechnungen, from, to);
							});
							return null;
						}

						@Override
						protected void failed() {
							LOGGER.warning("handleImportAbrechnungExcel() failed with " + String.valueOf(getException()));
							DialogUtil.showAlertDialog(getException(), getOwner());
						}
					};
					Thread th = new Thread(task);
					// A daemon thread does not keep the JVM alive if the application closes during
					// an import.
					th.setDaemon(true);
					th.start();

				}
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportAbrechnungOenorm() {
		try {
			LOGGER.info("About to start importing ÖNORM Abrechnung");
			final File f = FileChooserUtil.getFileChooserONRE(mainScene.getProjectFile()).showOpenDialog(getOwner());
			if (f != null) {
				// The stream is closed after parsing, also when the import throws.
				try (FileInputStream fis = new FileInputStream(f)) {
					Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> abrechnungen = OenormA2063.importAbrechnungMengen(fis);
					// von/bis umgekehrt vorbelegen, damit die Schleife sie auf die gefundenen Daten setzt
					LocalDate now = LocalDate.now();
					LocalDate from = now;
					LocalDate to = now.minusYears(10);
					// The loop widens from/to to the earliest and latest dated entry. Entries
					// without a date are stamped with today and do not move the range. If no entry
					// has a date, from stays today and to stays ten years back.
					for (LeistungPositionUtil.LeistungUID luid : abrechnungen.keySet()) {
						List<MasseBaufortschritt> massen = abrechnungen.get(luid);
						for (MasseBaufortschritt mbf : massen) {
							if (mbf.getDatum() != null) {
								LocalDate ld = TimeUtil.toLocalDate(mbf.getDatum());
								if (ld.isAfter(to)) {
									to = ld;
								}
								if (ld.isBefore(from)) {
									from = ld;
								}
								// Every entry leaves the loop with a date, either its own
								// converted through LocalDate or today.
								mbf.setDatum(TimeUtil.toXMLGregorianCalendar(ld));
							} else {
								mbf.setDatum(TimeUtil.toXMLGregorianCalendar(now));
							}
						}
					}
					// Effectively final copies are needed because from/to are reassigned above and
					// the lambda must capture fixed values.
					LocalDate ffrom = from;
					LocalDate fto = to;
					// The result is handled in a later FX pulse, after this handler has returned.
					Platform.runLater(() -> {
						handleImportAbrechnungen(abrechnungen, ffrom, fto);
					});

				}
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}

	}

	
	/**
	 * Walks the position tree recursively. Only leaf positions (those with an empty getLeistung()
	 * list) get a Massbuch entry; groups only extend the id path. Top-level ids are used as they
	 * are and nested ones are joined with dots, so parent "01" and child "02" give "01.02", and
	 * one level deeper gives "01.02.03".
	 */
	private  void makeSureMassbuchPositionExists( List<MassbuchPosition> massbuch, String parent, List<LeistungPosition> lps) {
		for (final LeistungPosition lp: lps) {
			final String idComposed = parent == null ? lp.getId() : parent + "." + lp.getId();
			if (lp.getLeistung().isEmpty()) {							
				// A leaf with no type is entered as NACH_MASS.
				final LeistungTyp typ = (lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp());
				MassbuchUtil.getOrCreateMassbuchPosition(massbuch, idComposed, lp.isNeupreis(), typ, lp.getArbeitskategorie(), lp.getGruppe());					
			} else {
				makeSureMassbuchPositionExists(massbuch, idComposed, lp.getLeistung());
			}
		}
	}
}
