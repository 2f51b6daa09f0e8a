package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.AvaxUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.pdf.ExportImportPDF;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

	protected Window owner;

	boolean viewOnly;

	private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

	ProjectCache projectCache;

	File fileProj;

	List<LeistungPosition> leistungen;

	Properties props;


	@FXML
	TableView<Leistung3> tblLeistungsverzeichnis;

	ObservableList<Leistung3> detailData = FXCollections.observableArrayList();

	// -------------------------------------------------------------------------
	// Table start
	// -------------------------------------------------------------------------

	@FXML
	TableColumn<Leistung3, String> colDescriptionShortDe;

	@FXML
	TableColumn<Leistung3, String> colDescriptionShortIt;

	@FXML
	TableColumn<Leistung3, BigDecimal> colEinheitspreisDelta;

	// -------------------------------------------------------------------------
	// Table end
	// -------------------------------------------------------------------------

	@FXML
	TableView<Masse3Leistung> tblMasse;

	@FXML
	TableColumn<Masse3Leistung, String> colBeschreibungDe;

	@FXML
	TableColumn<Masse3Leistung, String> colBeschreibungIt;

	final Map<Gruppe, ComboBox<AvaxUtil.GruppeWahl>> gSettings = new HashMap<>();

	final Map<Gruppe.Wert, ComboBox<AvaxUtil.GruppeWertWahl>> gwSettings = new HashMap<>();

	/**
	 * Wraps a Leistung3 as an entry in the parent choice dialog. The composed id is captured once,
	 * at construction.
	 */
	static final class CodexName {

		final Leistung3 l3;

		final String idComposed;

		public CodexName(Leistung3 l3) {
			this.l3 = l3;
			this.idComposed = l3.getIdComposed();
		}

		@Override
		public String toString() {
			String desc;
			if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
				desc = l3.getDescriptionShortIt();
			} else {
				desc = l3.getDescriptionShortDe();
			}
			if (desc != null && !desc.isEmpty()) {
				// Descriptions longer than 100 characters are cut and get "..." appended. For
				// example, 150 characters become the first 100 plus "...". Shorter text stays as
				// it is.
				int newLen = Math.min(100, desc.length());
				if (newLen != desc.length()) {
					desc = desc.substring(0, newLen) + "...";
				}
			}
			// A null description leaves only the composed id. An empty one adds a trailing space.
			String s = idComposed + (desc == null ? "" : " " + desc);
			// Only leaves get a marker: the euro sign when a unit price is set, otherwise the leaf
			// symbol.
			if (l3.isLeaf()) {
				if (l3.getEinheitspreis() != null) {
					s += " (\u20AC)"; // euro
				} else {
					s += " (\uD83C\uDF41)"; // leaf
				}
			}
			return s;
		}

	}

	/**
	 * Moves the selected positions under a parent the user picks. All selected items must share
	 * one parent, and nothing changes while viewOnly is set.
	 */
	protected void handleButtonDown() {
		try {
			LOGGER.info("handleButtonDown");
			if (viewOnly) {
				return;
			}

			ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

			List<Leistung3> selected = new ArrayList<>();
			List<String> composedIdsToMove = new ArrayList<>();

			Leistung3 oldParent = null;

			for (Leistung3 l3 : selectedItems) {
				selected.add(l3);
				composedIdsToMove.add(l3.getIdComposed());
				// The first selected item whose parent is a Leistung3 fixes the parent every later
				// item is compared against.
				if (oldParent == null) {
					if (l3.getParent() instanceof Leistung3 l3Parent) {
						oldParent = l3Parent;
					}
				} else {
					// only move positions with the same parent
					if (!oldParent.getIdComposed().equals(l3.getParent().getIdComposed())) {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setContentText(resourceBundleHelper.getResourceString("lbl.verschiebenFehler"));
						alert.initOwner(getOwner());
						alert.showAndWait();
						return;
					}
				}
			}

			// No item is preselected. The list is built with the composed ids being moved passed
			// in.
			ChoiceDialog<CodexName> dialog = new ChoiceDialog<>(null, getPossibleNewParents(composedIdsToMove));
			if (getOwner() != null) {
				dialog.initOwner(getOwner());
			}
			Optional<CodexName> result = dialog.showAndWait();
			if (result.isPresent()) {
				String newParentID = result.get().idComposed;
				// The move runs only if a parent was chosen and the old parent is a Leistung3. The
				// items are detached first and then re-added with their children under the new
				// parent.
				if (newParentID != null && oldParent != null) {
					removeLeistungen(selected);
					for (Leistung3 sel : selected) {
						addEntryWithChildren(newParentID, sel.l);
					}
					// Both the old parent and the root are re-totalled, because the moved amounts
					// leave the old branch.
					oldParent.updateBetrag();
					getLeistungRoot().updateBetrag();
					tblLeistungsverzeichnis.refresh();
				}
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	/**
	 * Moves the selected positions one level up, to their parent's parent. It keeps the same rules
	 * as handleButtonDown: all items need the same parent, and nothing happens while viewOnly is
	 * set.
	 */
	protected void handleButtonUp() {
		try {
			LOGGER.info("handleButtonUp");
			if (viewOnly) {
				return;
			}

			ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

			List<Leistung3> selected = new ArrayList<>();

			Leistung3 oldParent = null;
			for (Leistung3 l3 : selectedItems) {
				selected.add(l3);
				if (oldParent == null) {
					if (l3.getParent() instanceof Leistung3 l3Parent) {
						oldParent = l3Parent;
					}
				} else {
					// only move positions with the same parent
					if (!oldParent.getIdComposed().equals(l3.getParent().getIdComposed())) {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setContentText(resourceBundleHelper.getResourceString("lbl.verschiebenFehler"));
						alert.initOwner(getOwner());
						alert.showAndWait();
						return;
					}
				}
			}

			// An empty composed id on the parent means there is no level above to move to, so
			// nothing happens.
			if (oldParent != null && !oldParent.getIdComposed().isEmpty()) {
				removeLeistungen(selected);
				// find the new parent
				int indexDot = oldParent.getIdComposed().lastIndexOf('.');
				String newParentId = (indexDot > 0 ? oldParent.getIdComposed().substring(0, indexDot) : null);
				for (Leistung3 sel : selected) {
					addEntryWithChildren(newParentId, sel.l);
				}
				oldParent.updateBetrag();
				getLeistungRoot().updateBetrag();
				tblLeistungsverzeichnis.refresh();
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	/**
	 * A null parent means the top level, whose entries live in leistungen.
	 */
	private List<String> getListOfSiblings(LeistungPosition parent) {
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
		return ssiblings;
	}

	/**
	 * The new id is derived from the sibling ids, the selected position and the level. Placeholder
	 * short texts are set in German and Italian.
	 */
	LeistungPosition createLeistung(LeistungPosition parent, LeistungPosition selected, int level) {
		List<String> ssiblings = getListOfSiblings(parent);

		String selectedId = selected != null ? selected.getId() : null;
		String id = PositionUtil.getNextId(ssiblings, selectedId, level);

		LeistungPosition rp = new LeistungPosition();
		String kurztextDe, kurztextIt;
		// Levels 4 and anything other than 1, 2, 3 or 5 fall back to "Position".
		switch (level) {
		case (1) -> {
			kurztextDe = "Kategorie";
			kurztextIt = "Categoria";
		}
		case (2) -> {
			kurztextDe = "Unterkategorie";
			kurztextIt = "Sottocategoria";
		}
		case (3) -> {
			kurztextDe = "Hauptposition";
			kurztextIt = "Posizione Principale";
		}
		case (5) -> {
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
		// Newly created positions are flagged with a new price.
		rp.setNeupreis(true);
		return rp;
	}

	/**
	 * Keeps the model and the view in step. The position goes into the model list, the parent's
	 * sub-list and detailData.
	 */
	Leistung3 addPositionToParent(Leistung3 parent, LeistungPosition rp) {
		// Children of the root are stored in leistungen, not under the root's wrapped position.
		if (parent == getLeistungRoot()) {
			leistungen.add(rp);
		} else {
			parent.l.getLeistung().add(rp);
		}

		Leistung3 rp3 = new Leistung3(parent, rp, projectCache);
		parent.getSubLeistungen().add(rp3);

		// The delta column is shown once any added position has a non-zero delta. This method
		// never hides it again.
		if (colEinheitspreisDelta != null && !colEinheitspreisDelta.isVisible()) {
			if (rp3.getEinheitspreisDelta() != null && rp3.getEinheitspreisDelta().compareTo(BigDecimal.ZERO) != 0) {
				colEinheitspreisDelta.setVisible(true);
			}
		}
		detailData.add(rp3);

		return rp3;
	}

	protected void reloadTableMasseWidthChange() {
		handleTableMasseWidthChange(tblMasse.widthProperty().get());
	}

	protected void handleTableMasseWidthChange(Number newTablewWidthValue) {
		if (tblMasse != null) {
			TableUtil.adjustColumnsToGrow(tblMasse, newTablewWidthValue, 120, colBeschreibungDe, colBeschreibungIt);
		}
	}

	protected void reloadTableLeistungsverzeichnisWidthChange() {
		handleTableLeistungsverzeichnisWidthChange(tblLeistungsverzeichnis.widthProperty().get());
	}

	protected void handleTableLeistungsverzeichnisWidthChange(Number newTablewWidthValue) {
		if (tblLeistungsverzeichnis != null) {
			TableUtil.adjustColumnsToGrow(tblLeistungsverzeichnis, newTablewWidthValue, 150, colDescriptionShortDe,
					colDescriptionShortIt);
		}
	}

	/**
	 * The first two entries are NEW and NOT_SET, followed by the existing values. Index 0 is
	 * selected, so NEW is the default.
	 */
	ComboBox<AvaxUtil.GruppeWertWahl> createComboBoxTeilabschnitte(List<Gruppe.Wert> gws) {
		ComboBox<AvaxUtil.GruppeWertWahl> cbGruppeWert = new ComboBox<>();
		cbGruppeWert.getItems().add(AvaxUtil.GruppeWertWahl.NEW);
		cbGruppeWert.getItems().add(AvaxUtil.GruppeWertWahl.NOT_SET);
		for (Gruppe.Wert gw : gws) {
			cbGruppeWert.getItems().add(new AvaxUtil.GruppeWertWahl(gw));
		}
		cbGruppeWert.getSelectionModel().select(0);
		return cbGruppeWert;
	}

	ComboBox<AvaxUtil.GruppeWahl> createComboBoxGruppen(List<Gruppe> gs) {
		ComboBox<AvaxUtil.GruppeWahl> cbGruppen = new ComboBox<>();
		cbGruppen.getItems().add(AvaxUtil.GruppeWahl.NEW);
		cbGruppen.getItems().add(AvaxUtil.GruppeWahl.NOT_SET);
		for (Gruppe g : gs) {
			cbGruppen.getItems().add(new AvaxUtil.GruppeWahl(g));
		}
		cbGruppen.getSelectionModel().select(0);
		return cbGruppen;
	}

	/**
	 * Adds one row per imported value and returns the next free row. Each value's combo box is
	 * stored in gwSettings under that value.
	 */
	int updateGridPaneForWerte(GridPane gridPane, int col, int row, List<Gruppe.Wert> gws,
			List<Gruppe.Wert> gwsExisting) {
		for (Gruppe.Wert gw : gws) {
			gridPane.add(new Label(gw.getName()), col, row);
			gridPane.add(new Label(" \u2192 "), col + 1, row);

			ComboBox<AvaxUtil.GruppeWertWahl> cbGruppeWert = createComboBoxTeilabschnitte(gwsExisting);
			gwSettings.put(gw, cbGruppeWert);
			gridPane.add(cbGruppeWert, col + 2, row);
			row++;
		}
		return row;
	}

	/**
	 * Fills the same columns as the header row (0, 2, 3 and 5). Columns 1 and 4 hold the arrow
	 * labels.
	 */
	int updateWithSeparator(GridPane gridPane, int row) {
		String sepString = " \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014 ";
		gridPane.add(new Label(sepString), 0, row);
		gridPane.add(new Label(sepString), 2, row);
		gridPane.add(new Label(sepString), 3, row);
		gridPane.add(new Label(sepString), 5, row);
		row++;
		return row;
	}

	public void handleImportAvax() {
		try {
			LOGGER.info("About to start importing Avax");

			Information projInformation = projectCache.getInformation();

			File f = FileChooserUtil.getFileChooserAVAX(fileProj).showOpenDialog(getOwner());

			// Mappings from an earlier import are dropped before building the new dialog.
			gSettings.clear();
			gwSettings.clear();

			// Create the custom dialog
			Dialog<ButtonType> dialog = new Dialog<>();

			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);
				// The stream stays open until the dialog is closed and any import has finished.
				try (FileInputStream fis = new FileInputStream(f)) {
					Project projToImport = ProjectSerDes.unmarshalProject(fis);
					Information projToImportInformation = ProjectUtil.getInformation(projToImport);

					BorderPane borderPane = new BorderPane();
					boolean hasGruppenImport = false;
					if (!projToImportInformation.getTeilabschnitt().getWert().isEmpty()) {
						hasGruppenImport = true;
					} else if (!projToImportInformation.getGruppe().isEmpty()) {
						hasGruppenImport = true;
					}
					boolean hasGruppenThis = false;
					if (!projInformation.getTeilabschnitt().getWert().isEmpty()) {
						hasGruppenThis = true;
					} else if (!projInformation.getGruppe().isEmpty()) {
						hasGruppenThis = true;
					}

					// If only this project uses groups, the imported project gets group "G" with
					// value "Default". All its positions, top level and in every Bauteil, are
					// assigned to it, so the mapping dialog always has an entry to map.
					if (!hasGruppenImport && hasGruppenThis) {
						// add a default group to the project to import
						Gruppe gEmpty = ProjectUtil.createGruppe();
						gEmpty.setName("G");
						Gruppe.Wert w = ProjectUtil.createGruppeWert();
						w.setName("Default");
						gEmpty.getWert().add(w);
						projToImportInformation.getGruppe().add(gEmpty);
						hasGruppenImport = true;

						// add all positions to the default empty group.
						ProjectUtil.setGruppeWert(projToImport.getLeistung(), gEmpty, w);
						for (Bauteil bt : projToImport.getBauteil()) {
							ProjectUtil.setGruppeWert(bt.getLeistung(), gEmpty, w);
						}
					}

					if (hasGruppenImport) {
						Label labelInfo = new Label(resourceBundleHelper.getResourceString("lbl.importGruppierungen"));
						labelInfo.setStyle("-fx-background-color: RGB(255,255,0, 0.1); -fx-padding: 5 5 5 5;");
						borderPane.setTop(labelInfo);

						GridPane gridPane = new GridPane();
						ScrollPane scrollPane = new ScrollPane(gridPane);
						scrollPane.setPrefHeight(600);
						scrollPane.setPrefWidth(800);
						borderPane.setCenter(scrollPane);

						gridPane.setHgap(10);
						gridPane.setVgap(10);

						int row = 0;

						Label l0 = new Label(resourceBundleHelper.getResourceString("lbl.importGruppeZuImportierendesProjekt"));
						l0.setStyle("-fx-font-weight: bold;");

						Label l2 = new Label(resourceBundleHelper.getResourceString("lbl.importGruppeExistierendesProjekt"));
						l2.setStyle("-fx-font-weight: bold;");

						Label l3 = new Label(resourceBundleHelper.getResourceString("lbl.importWertGruppeZuImportierendesProjekt"));
						l3.setStyle("-fx-font-weight: bold;");


						Label l5 = new Label(resourceBundleHelper.getResourceString("lbl.importWertGruppeExistierendesProjekt"));
						l5.setStyle("-fx-font-weight: bold;");

						gridPane.add(l0, 0, row);
						gridPane.add(l2, 2, row);
						gridPane.add(l3, 3, row);
						gridPane.add(l5, 5, row);
						row++;

						// firstly TA
						if (!projToImportInformation.getTeilabschnitt().getWert().isEmpty()) {
							row = updateWithSeparator(gridPane, row);
							gridPane.add(new Label(resourceBundleHelper.getResourceString("lbl.importTeilabschnitt")),
									0, row);
							gridPane.add(new Label(" \u2192 "), 1, row);

							ComboBox<String> cbTA = new ComboBox<>();
							cbTA.getItems().add(resourceBundleHelper.getResourceString("lbl.importTeilabschnitt"));
							cbTA.getSelectionModel().select(0);
							cbTA.setDisable(true);
							gridPane.add(cbTA, 2, row);

							row = updateGridPaneForWerte(gridPane, 3, row,
									projToImportInformation.getTeilabschnitt().getWert(),
									projInformation.getTeilabschnitt().getWert());
						}

						if (!projToImportInformation.getGruppe().isEmpty()) {
							for (Gruppe g : projToImportInformation.getGruppe()) {
								row = updateWithSeparator(gridPane, row);
								gridPane.add(new Label(g.getName()), 0, row);
								gridPane.add(new Label(" \u2192 "), 1, row);

								ComboBox<AvaxUtil.GruppeWahl> cbGruppen = createComboBoxGruppen(
										projInformation.getGruppe());
								gSettings.put(g, cbGruppen);
								gridPane.add(cbGruppen, 2, row);

								// The listener receives this group's row, together with the dialog
								// and the group.
								final int frow = row;
								cbGruppen.getSelectionModel().selectedItemProperty()
										.addListener((observable, oldValue, newValue) -> _lambda$handleImportAvax$5(
												projInformation, gridPane, frow, g, dialog, observable, oldValue,
												newValue));

								// Skips one row per value of the group, leaving the rows below the
								// group free.
								row += g.getWert().size();
							}
						}
					} else {
						Label labelInfo = new Label(resourceBundleHelper.getResourceString("lbl.importNoGruppierungen"));
						borderPane.setTop(labelInfo);
					}

					// Set the button types.
					dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
					dialog.getDialogPane().setContent(borderPane);
					dialog.setResizable(true);

					// Set the parent window if provided
					if (owner != null) {
						dialog.initOwner(owner);
					}

					// Show the dialog and handle the result
					Optional<ButtonType> result = dialog.showAndWait();
					// The import runs only on OK or APPLY. Cancel or closing the dialog leaves the
					// project unchanged.
					result.ifPresent(buttonType -> {
						if (ButtonType.OK == buttonType || ButtonType.APPLY == buttonType) {
							doImportAvax(projToImport, f);
						}
					});
				}
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	public void handleImportAvaxPDF() {
		try {
			LOGGER.info("About to start importing Avax PDF");

			File f = FileChooserUtil.getFileChooserPDF(fileProj).showOpenDialog(getOwner());

			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);

				// The PDF content is merged into the current project in memory.
				Project projToImport = ExportImportPDF.getProjectFromPDF(f);

				Project proj = projectCache.getProject();
				AvaxUtil.importProject(proj, projToImport);

				// refresh view
				Platform.runLater(() -> updateData(proj, f, proj.getLeistung(), props));
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}

}
