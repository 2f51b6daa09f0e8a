package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Teilabschnitt;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.WorkIndicatorDialog;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Gruppe.Wert;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.AvaxUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.excel.Kosten32Importer;
import eu.beltelix.myava.util.mdb.ArchitextImporter;
import eu.beltelix.myava.util.mdb.LVImporter;
import eu.beltelix.myava.util.rpv.OenormA2063;
import eu.beltelix.myava.util.rpv.XMLPwe;
import eu.beltelix.myava.util.rpv.XMLSIX;
import eu.beltelix.myava.util.rpv.XMLSIX.ListaQuotazioneDescrizione;
import eu.beltelix.myava.util.rpv.XMLSIX.PrezzarioDescrizione;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import xsd.six.Documento;

/**
 * Controller for the Leistung layout. Each handler imports positions from one file format into the
 * cached project. Failures are logged and shown in an alert dialog, never rethrown, so a failed
 * import leaves the view open.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3>
		implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

	private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());
	protected Window owner;
	ProjectCache projectCache;
	File fileProj;
	List<LeistungPosition> leistungen;
	Properties props;
	String bauteilUUID;
	@FXML
	TableView<Masse3Leistung> tblMasse;
	@FXML
	TableColumn<Masse3Leistung, Teilabschnitt> colTeilabschnitt;
	final Map<Gruppe, ComboBox<AvaxUtil.GruppeWahl>> gSettings = new HashMap<>();
	final Map<Wert, ComboBox<AvaxUtil.GruppeWertWahl>> gwSettings = new HashMap<>();
	WorkIndicatorDialog<String> wd = null;

	/**
	 * Asynchronous import of AVAX project
	 *
	 * @param projToImport : project to import
	 * @param f            : project target file
	 */
	void doImportAvax(Project projToImport, File f) {
		// wd is non-null only while an AVAX import runs; the end notification resets it.
		wd = new WorkIndicatorDialog<>(owner, resourceBundleHelper.getResourceString("lbl.importWirdVerarbeitet"));
		// We want to restore wd to null after the process is done
		wd.addTaskEndNotification(taskResult -> {
			wd = null;
		});
		// The lambda runs as the dialog's task. The view refresh and any error dialog are handed
		// to the FX thread through Platform.runLater.
		wd.exec("123", input -> {
			try {
				Information projToImportInformation = ProjectUtil.getInformation(projToImport);
				// The imported project's Teilabschnitt is dereferenced without a null check. A
				// project without one fails here, and the error ends up in the alert dialog.
				if (!projToImportInformation.getTeilabschnitt().getWert().isEmpty()) {
					Map<Wert, AvaxUtil.GruppeWertWahl> gwSettingsX = new HashMap<>();
					for (Wert gw : projToImportInformation.getTeilabschnitt().getWert()) {
						ComboBox<AvaxUtil.GruppeWertWahl> cbGruppeWerte = gwSettings.get(gw);
						// Values without a combo box in gwSettings get no entry in the map passed
						// to updateTeilabschnitt.
						if (cbGruppeWerte != null) {
							AvaxUtil.GruppeWertWahl gww = cbGruppeWerte.getSelectionModel().getSelectedItem();
							gwSettingsX.put(gw, gww);
						}
					}
					List<Wert> existingWerte = projectCache.getInformation().getTeilabschnitt().getWert();
					AvaxUtil.updateTeilabschnitt(existingWerte, projToImport, gwSettingsX);
				}
				// Teilabschnitt and Gruppe choices are applied to projToImport before
				// importProject merges its positions into the cached project.
				if (!projToImportInformation.getGruppe().isEmpty()) {
					Map<Gruppe, AvaxUtil.GruppeWahl> gSettingsX = new HashMap<>();
					Map<Wert, AvaxUtil.GruppeWertWahl> gwSettingsX = new HashMap<>();
					for (Gruppe g : projToImportInformation.getGruppe()) {
						ComboBox<AvaxUtil.GruppeWahl> cbGruppe = gSettings.get(g);
						if (cbGruppe != null) {
							AvaxUtil.GruppeWahl gw = cbGruppe.getSelectionModel().getSelectedItem();
							gSettingsX.put(g, gw);
						}
						for (Wert gw : g.getWert()) {
							ComboBox<AvaxUtil.GruppeWertWahl> cbGruppeWerte = gwSettings.get(gw);
							if (cbGruppeWerte != null) {
								AvaxUtil.GruppeWertWahl gww = cbGruppeWerte.getSelectionModel().getSelectedItem();
								gwSettingsX.put(gw, gww);
							}
						}
					}
					List<Gruppe> existingGruppen = projectCache.getInformation().getGruppe();
					AvaxUtil.updateGruppe(existingGruppen, projToImport, gSettingsX, gwSettingsX);
				}
				Project proj = projectCache.getProject();
				AvaxUtil.importProject(proj, projToImport);
				Platform.runLater(() -> updateData(proj, f, proj.getLeistung(), props));
			} catch (Exception e) {
				LOGGER.warning(e.getMessage());
				Platform.runLater(() -> DialogUtil.showAlertDialog(e, owner));
			}
			// The task result is 1 whether the import succeeded or failed; errors are reported
			// only through the alert.
			return 1;
		});

	}

	/**
	 * handle import from LV file
	 */
	public void handleImportLV() {
		try {
			LOGGER.info("About to start importing LVs");
			File f = FileChooserUtil.getFileChooserLV(fileProj).showOpenDialog(getOwner());
			// A null file means the chooser was cancelled, and nothing is imported.
			if (f != null) {
				// Save last import/export directory
				FileChooserUtil.setInitialDirectory(f);
				// This local list shadows the field leistungen.
				List<LeistungPosition> leistungen = LVImporter.getLeistungen(f);
				importLeistungen(leistungen);
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	/**
	 * handle import from Architext file
	 */
	public void handleImportArchitext() {
		try {
			LOGGER.info("About to start importing Architext");
			File f = FileChooserUtil.getFileChooserMDB(fileProj).showOpenDialog(getOwner());
			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);
				List<LeistungPosition> leistungen = ArchitextImporter.getLeistungen(f);
				importLeistungen(leistungen);
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	/**
	 * handle import from Kosten32 file
	 */
	public void handleImportKosten32() {
		try {
			LOGGER.info("About to start importing Kosten32");
			File f = FileChooserUtil.getFileChooserExcel(fileProj).showOpenDialog(getOwner());
			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);
				Kosten32Importer.LeitungenWithGruppen leistungenWithGruppen = Kosten32Importer.getLeistungen(f);
				if (!leistungenWithGruppen.gruppen().isEmpty()) {
					// With importing of eventual Gruppen from Teilabschnitte,
					// teilabschnitt must not be null
					if (projectCache.getInformation().getTeilabschnitt() == null) {
						Gruppe g = new Gruppe();
						projectCache.getInformation().setTeilabschnitt(g);
					}
					// Values are appended as they come from the file. A value that is already
					// present is added again.
					for (Wert gw : leistungenWithGruppen.gruppen().values()) {
						projectCache.getInformation().getTeilabschnitt().getWert().add(gw);
					}
				}
				importLeistungen(leistungenWithGruppen.leistungen());
				if (!leistungenWithGruppen.gruppen().isEmpty()) {
					// The contains check keeps repeated Kosten32 imports from inserting the column
					// twice. The column goes first, and its visibility is stored in props under
					// the "TBL_MASSE_" prefix.
					if (!tblMasse.getColumns().contains(colTeilabschnitt)) {
						tblMasse.getColumns().addFirst(colTeilabschnitt);
						colTeilabschnitt.setVisible(true);
						TableUtil.setColumnVisibility(colTeilabschnitt, true, props, "TBL_MASSE_");
						colTeilabschnitt.setCellValueFactory(
								cellData -> new SimpleObjectProperty<>(cellData.getValue().getTeilabschnitt()));
					}
					// The view is refreshed here only when groups were imported. Otherwise
					// importLeistungen alone updates the data.
					updateData(projectCache.getProject(), fileProj, leistungen, props, bauteilUUID);
				}
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	/**
	 * handle import from XML file with SIX specification
	 */
	public void handleImportXMLSIX() {
		try {
			LOGGER.info("About to start importing XML SIX");
			File f = FileChooserUtil.getFileChooserXML(fileProj).showOpenDialog(getOwner());
			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);
				Documento doc = XMLSIX.loadDocumento(new FileInputStream(f));
				Documento.Prezzario prezzario;
				// With several Prezzario entries the user picks one, and cancelling aborts the
				// import with nothing changed. A document without any Prezzario fails at getFirst,
				// and the error is shown in the alert.
				if (doc.getPrezzario().size() > 1) {
					List<PrezzarioDescrizione> prezzarionDescrizione = XMLSIX.getPrezzarioDescrizione(doc.getPrezzario());
					ChoiceDialog<PrezzarioDescrizione> dialog = new ChoiceDialog<>(prezzarionDescrizione.getFirst(),
							prezzarionDescrizione);
					dialog.setHeaderText("XML SIX");
					dialog.setContentText("Prezzario:");
					if (owner != null) {
						dialog.initOwner(owner);
					}
					Optional<PrezzarioDescrizione> result = dialog.showAndWait();
					if (!result.isPresent()) {
						return;
					}
					PrezzarioDescrizione pz = result.get();
					prezzario = pz.prezzario;
					System.out.println("Your choice: " + prezzario);
				} else {
					prezzario = doc.getPrezzario().getFirst();
				}
				Documento.Progetto progetto = null;
				// progetto stays null when the document has no Progetto.
				if (!doc.getProgetto().isEmpty()) {
					progetto = doc.getProgetto().getFirst();
				}
				List<Documento.Prezzario.ListaQuotazione> listaQuotazione = XMLSIX.getListaQuotazione(prezzario);
				// listaQuotazioneId stays null unless there are at least two lists to choose from.
				// With exactly one list, no id is passed.
				String listaQuotazioneId = null;
				if (listaQuotazione.size() > 1) {
					List<ListaQuotazioneDescrizione> listaQuotazioneDescrizione = XMLSIX.getListaQuotazioneDescrizione(listaQuotazione);
					ChoiceDialog<ListaQuotazioneDescrizione> dialog = new ChoiceDialog<>(listaQuotazioneDescrizione.getFirst(),
							listaQuotazioneDescrizione);
					dialog.setHeaderText("XML SIX");
					dialog.setContentText("ListaQuotazione:");
					if (owner != null) {
						dialog.initOwner(owner);
					}
					Optional<ListaQuotazioneDescrizione> result = dialog.showAndWait();
					if (!result.isPresent()) {
						return;
					}
					ListaQuotazioneDescrizione lq = result.get();
					listaQuotazioneId = lq.listaQuotazione.getListaQuotazioneId();
					System.out.println("Your choice: " + lq);
				}
				List<LeistungPosition> leistungen = XMLSIX.importLeistungen(prezzario, progetto, listaQuotazioneId);
				// New positions are appended to the field list, so positions from earlier imports
				// stay.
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
	 * handle import from XML file in Pwe format
	 */
	public void handleImportXMLPwe() {
		try {
			LOGGER.info("About to start importing XML Pwe");
			File f = FileChooserUtil.getFileChooserXML(fileProj).showOpenDialog(getOwner());
			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);
				// The chosen string is passed unchanged to XMLPwe.importLeistungen as the language
				// order.
				List<String> languages = Arrays.asList("IT§DE", "DE§IT");
				ChoiceDialog<String> dialog = new ChoiceDialog<>(languages.getFirst(), languages);
				Locale localeCurrent = LanguageResourceBundle.getLocalee(projectCache.getInformation().getLang());
				// This is a reference comparison, so only the Locale.ITALY instance itself selects
				// the Italian labels. Any other locale gets the German labels.
				if (localeCurrent == Locale.ITALY) {
					dialog.setHeaderText("Lingua");
					dialog.setContentText("Ordine:");
				} else {
					dialog.setHeaderText("Sprache");
					dialog.setContentText("Reihenfolge:");
				}
				dialog.initOwner(owner);
				Optional<String> result = dialog.showAndWait();
				// Cancelling the language dialog aborts the import after the file was chosen.
				if (result.isPresent()) {
					List<LeistungPosition> lpsFlat = XMLPwe.importLeistungen(new FileInputStream(f), result.get());
					importFlat(lpsFlat);
					Project proj = projectCache.getProject();
					updateData(proj, f, leistungen, props);
				}
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	/**
	 * handle import from OENORM File
	 */
	public void handleImportOenorm() {
		try {
			LOGGER.info("About to start importing ÖNorm");
			File f = FileChooserUtil.getFileChooserONLV(fileProj).showOpenDialog(getOwner());
			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);
				List<LeistungPosition> leistungen = OenormA2063.importLeistungen(new FileInputStream(f));
				// New positions are appended to the field list, as in the XML SIX import.
				this.leistungen.addAll(leistungen);
				Project proj = projectCache.getProject();
				updateData(proj, f, this.leistungen, props);
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}
}
