package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.ImportItemEditorFactory;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.Resources;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.WorkIndicatorDialog;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.bim.archvision.ArchVisionImporter;
import eu.beltelix.myava.util.bim.archvision.ArchVisionLine;
import eu.beltelix.myava.util.bim.xca.XCAImporter;
import eu.beltelix.myava.util.bim.xca.XCALine;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.controlsfx.control.PropertySheet;

public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable,
		Cleanable, RichtpreisAddable, MassenUpdatable
{

	protected Window owner;
	private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

	ProjectCache projectCache; // contains the project data
	/**
	 * Also the directory the XCA and Excel file choosers open in.
	 */
	File fileProj; // used as starting point for the file choosers
	List<LeistungPosition> leistungen; // positions passed on when the data is updated
	Properties props; // properties passed on when the data is updated
	WorkIndicatorDialog<String> wd = null; // WorkIndicatorDialog, while importing...

	public enum BIMUpdateType {

		/**
		 * Row order in the preview tables follows this declaration order: the type column is the
		 * first sort key and enums compare by ordinal, so DELETE rows come first, then UPDATE,
		 * then NEW. Reordering the constants reorders the tables.
		 */
		DELETE, UPDATE, NEW;
	}

	/**
	 * Imports masses from an XCA file and lets the user confirm the resulting changes.
	 */
	public void handleImportXCA() {

		try {
			LOGGER.info("About to start importing XCA"); // $NON-NLS-1$

			File f = FileChooserUtil.getFileChooserXCA(fileProj).showOpenDialog(getOwner());

			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);

				// The file is parsed before the work dialog opens. A read or parse error therefore
				// reaches the outer catch and is shown at once, and no task is started.
				List<XCALine> xcaLines = XCAImporter.importMassen(new FileInputStream(f));

				// show a work indicator while the import is processed
				wd = new WorkIndicatorDialog<>(owner, resourceBundleHelper.getResourceString("lbl.importWirdVerarbeitet")); // $NON-NLS-1$

				// reset the dialog reference when the task is done
				wd.addTaskEndNotification(resultY -> {
					// The work dialog reference is held only while a task runs.
					wd = null;
				});

				wd.exec("123", inputParam -> { // $NON-NLS-1$

					try {

						// dry run: compute the changes without applying them
						XCAImporter.XCAUpdateResult xcaUpdateResult = XCAImporter.updateProject(projectCache.getProject(), xcaLines, new ArrayList<RichtpreisVerzeichnis>(),
								false, Collections.emptySet(), false);

						// Controls are built and shown through Platform.runLater because JavaFX
						// requires the application thread for them.
						Platform.runLater(() -> {

							PropertySheet propertySheet = new PropertySheet();
							propertySheet.setModeSwitcherVisible(false);
							propertySheet.setSearchBoxVisible(false);
							propertySheet.setPropertyEditorFactory(new ImportItemEditorFactory());

							ObservableList<ImportItemEditorFactory.RichtpreisWahl> listRPVs = FXCollections.observableArrayList();
							for (Resources.RichtpreisResource rr : Resources.RICHTPREISE_PROVINZ_BZ_DEFAULTS) {

								// The == compares references, so Italian names appear only when
								// getLocalee returns that same Locale.ITALY constant. Any other
								// locale, including a separately built Italian one, gets the
								// German names.
								String name = LanguageResourceBundle.getLocalee() == Locale.ITALY ? rr.nameIT() : rr.nameDE();
								listRPVs.add(new ImportItemEditorFactory.RichtpreisWahl(rr.url(), name));
							}
							ObjectProperty<Object> sopRichtpreise = new SimpleObjectProperty<>(listRPVs);
							propertySheet.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.richtpreise", sopRichtpreise));

							// Defaults: one position per mass off, object-name description on,
							// name and id descriptions off.
							ObjectProperty<Object> sopNeuePosition = new SimpleObjectProperty<>(false);
							propertySheet.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.newPositionForEachMasse", sopNeuePosition));

							ObjectProperty<Object> sopBeschreibungMasseNomeOggetto = new SimpleObjectProperty<>(true);
							propertySheet.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.masseNomeOggetto", sopBeschreibungMasseNomeOggetto));

							ObjectProperty<Object> sopBeschreibungMasseNome = new SimpleObjectProperty<>(false);
							propertySheet.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.masseNome", sopBeschreibungMasseNome));

							ObjectProperty<Object> sopBeschreibungMasseAllrightCompId = new SimpleObjectProperty<>(false);
							propertySheet.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.masseAllrightCompId", sopBeschreibungMasseAllrightCompId));

							//
							// TABLE for showing proposed changes (Änderungen): DELETE, UPDATE, NEW
							//
							TableView<BIMUpdateProperty> table = new TableView<>();
							ObservableList<TableColumn<BIMUpdateProperty, ?>> ff = table.getColumns();

							TableColumn<BIMUpdateProperty, BIMUpdateType> typCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.typ")); // $NON-NLS-1$
							typCol.setCellValueFactory(cellData -> _lambda$handleImportXCA$14((TableColumn.CellDataFeatures) cellData));
							typCol.setPrefWidth(100);
							ff.add(typCol);

							TableColumn<BIMUpdateProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.kodex")); // $NON-NLS-1$
							kodexCol.setCellValueFactory(cellData -> _lambda$handleImportXCA$15((TableColumn.CellDataFeatures) cellData));
							kodexCol.setPrefWidth(140);
							ff.add(kodexCol);

							TableColumn<BIMUpdateProperty, String> value1Col = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.alt")); // $NON-NLS-1$
							value1Col.setCellValueFactory(cellData -> _lambda$handleImportXCA$16((TableColumn.CellDataFeatures) cellData));
							value1Col.setPrefWidth(235);
							ff.add(value1Col);

							TableColumn<BIMUpdateProperty, String> value2Col = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.neu")); // $NON-NLS-1$
							value2Col.setCellValueFactory(cellData -> _lambda$handleImportXCA$17((TableColumn.CellDataFeatures) cellData));
							value2Col.setPrefWidth(235);
							ff.add(value2Col);

							TableColumn<BIMUpdateProperty, String> hintCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.hinweis")); // $NON-NLS-1$
							hintCol.setCellValueFactory(cellData -> _lambda$handleImportXCA$18((TableColumn.CellDataFeatures) cellData));
							hintCol.setPrefWidth(50);
							ff.add(hintCol);

							List<BIMUpdateProperty> list2 = new ArrayList<>();

							for (String k : xcaUpdateResult.allrightCompIdsDeleted.keySet()) {

								List<Masse> massen = xcaUpdateResult.allrightCompIdsDeleted.get(k);

								List<String> sMassen = new ArrayList<String>();
								for (Masse m : massen) {
									sMassen.add(MassenUtil.getFormel(m, projectCache));
								}

								// One DELETE row per id, with all of its masses' formulas joined.
								// For example, an id with three masses gives one row such as "a,
								// b, c", with no new value.
								BIMUpdateProperty xca = new BIMUpdateProperty(BIMUpdateType.DELETE, k, String.join(", ", sMassen), null); // $NON-NLS-1$
								list2.add(xca);
							}

							for (String k : xcaUpdateResult.allrightCompIdsUpdated.keySet()) {

								List<XCAImporter.XCAChange> changes = xcaUpdateResult.allrightCompIdsUpdated.get(k);

								for (XCAImporter.XCAChange change : changes) {
									// One UPDATE row per change rather than per id. The code shown
									// is the change's codetext, not the map key k, and the old and
									// new formulas come from m1 and m2.
									BIMUpdateProperty xca = new BIMUpdateProperty(BIMUpdateType.UPDATE, change.xcaLine.codetext, MassenUtil.getFormel(change.m1, projectCache),
											MassenUtil.getFormel(change.m2, projectCache));
									list2.add(xca);
								}
							}

							for (XCALine xcal : xcaUpdateResult.allrightCompIdsNew) {
								// NEW rows have no old value. The new value is the line's own mass
								// expression.
								BIMUpdateProperty xca = new BIMUpdateProperty(BIMUpdateType.NEW, xcal.codetext, null, xcal.getMasseExpression());
								list2.add(xca);
							}

							ObservableList<BIMUpdateProperty> data2 = FXCollections.observableArrayList(list2);
							table.setItems(data2);
							// Rows are sorted by type, then by code within each type.
							table.getSortOrder().add(typCol);
							table.getSortOrder().add(kodexCol);
							new TableFilter2<>(table, false);

							//
							// create Application Dialog
							//
							Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
							alert.setTitle(resourceBundleHelper.getResourceString("dlg.import.bim.dialog.title"));
							alert.setHeaderText(resourceBundleHelper.getResourceString("dlg.import.bim.dialog.headerText"));
							alert.setResizable(true);
							// The dialog is resizable and starts at 800 by 600 so that the options
							// sheet and the table fit together.
							alert.getDialogPane().setPrefSize(800, 600);

							BorderPane bp = new BorderPane();
							bp.setTop(propertySheet);
							bp.setCenter(table);

							alert.getDialogPane().setContent(bp);

							// initModality and initOwner must be called before showAndWait,
							// because JavaFX rejects them once the dialog is showing. The stage
							// stays on top since the dialog does not block other windows.
							alert.initModality(Modality.NONE); // allows anything else
							Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
							stage.setAlwaysOnTop(true);
							if (owner != null)
								alert.initOwner(owner);

							// apply the import only when confirmed with OK
							alert.showAndWait().filter(ButtonType.OK::equals).ifPresent(b -> {

								try {

									// get the (hopefully chosen) RPVs
									List<RichtpreisVerzeichnis> rpvs = new ArrayList<>();

									// Anything other than an ObservableList here yields an empty
									// price list rather than an error.
									Object o1 = sopRichtpreise.getValue();
									if (o1 instanceof ObservableList<?>) {
										@SuppressWarnings("unchecked")
										ObservableList<ImportItemEditorFactory.RichtpreisWahl> listRPVs2 = (ObservableList<ImportItemEditorFactory.RichtpreisWahl>) o1;

										for (ImportItemEditorFactory.RichtpreisWahl rpw : listRPVs2) {
											if (rpw.getURL() != null) {
												// Each entry with a URL is opened and parsed before
												// updateProject runs. If one fails, the catch below
												// aborts the whole import and the project stays
												// untouched. Entries without a URL are skipped.
												RichtpreisVerzeichnis rv = RPVSerDes.unmarshal(rpw.getURL().openStream());
												rpvs.add(rv);
											}
										}
									}

									// create new position for each different "Masse"
									boolean createNewPositionForEachMasse = false;
									Object neuePosition = sopNeuePosition.getValue();
									// A missing or non-Boolean value means no new position per
									// mass.
									if (neuePosition instanceof Boolean) {
										createNewPositionForEachMasse = (boolean) neuePosition;
									}

									// descriptions to be included in each Masse
									Set<String> setBeschreibungen = new HashSet<String>();
									// Each ticked description option adds its key. With the
									// defaults only MASSE_NOME_OGGETTO is sent. If none are
									// ticked, an empty set is passed.
									if (sopBeschreibungMasseNomeOggetto.getValue() instanceof Boolean && (Boolean) sopBeschreibungMasseNomeOggetto.getValue())
										setBeschreibungen.add("MASSE_NOME_OGGETTO");
									if (sopBeschreibungMasseNome.getValue() instanceof Boolean && (Boolean) sopBeschreibungMasseNome.getValue())
										setBeschreibungen.add("MASSE_NOME");
									if (sopBeschreibungMasseAllrightCompId.getValue() instanceof Boolean && (Boolean) sopBeschreibungMasseAllrightCompId.getValue())
										setBeschreibungen.add("MASSE_ALLRIGHT_COMP_ID");

									Project proj = projectCache.getProject();
									// The project object is changed in place. The table refresh is
									// then queued with the same project, file, positions and
									// properties.
									XCAImporter.updateProject(proj, xcaLines, rpvs, createNewPositionForEachMasse, setBeschreibungen, true);

									Platform.runLater(() -> {
										updateData(proj, fileProj, leistungen, props);
									});
								} catch (Exception e2) {
									LOGGER.warning(e2.getMessage());

									Platform.runLater(() -> {
										DialogUtil.showAlertDialog(e2, owner);
									});
								}

							});

						});
					} catch (Exception e) {
						LOGGER.warning(e.getMessage());

						Platform.runLater(() -> {
							DialogUtil.showAlertDialog(e, owner);
						});
					}

					// Returns 1 whether or not the preview succeeded. Failures are reported only
					// through the alert dialog.
					return 1;
				});
			}

		} catch (Exception e) {
			// This catch covers the file chooser and parsing, which run on the calling thread, so
			// the alert is shown directly without runLater.
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	/**
	 * Imports masses from an ArchVision Excel file and lets the user confirm the resulting changes.
	 */
	public void handleImportArchVision() {

		try {
			LOGGER.info("About to start importing ArchVision"); // $NON-NLS-1$

			File f = FileChooserUtil.getFileChooserExcel(fileProj).showOpenDialog(getOwner());

			if (f != null) {
				FileChooserUtil.setInitialDirectory(f);

				List<ArchVisionLine> avLines = ArchVisionImporter.importMassen(new FileInputStream(f));

				// show a work indicator while the import is processed
				wd = new WorkIndicatorDialog<>(owner, resourceBundleHelper.getResourceString("lbl.importWirdVerarbeitet")); // $NON-NLS-1$

				// reset the dialog reference when the task is done
				wd.addTaskEndNotification(resultY -> {
					wd = null;
				});

				// Start the task
				wd.exec("123", inputParam -> { // $NON-NLS-1$

					try {
						// Fetched once and reused for both the preview and the confirmed update
						// below.
						Project proj = projectCache.getProject();

						// dry run: compute the changes without applying them
						ArchVisionImporter.ArchVisionUpdateResult avUpdateResult = ArchVisionImporter.updateProject(proj, avLines, new ArrayList<RichtpreisVerzeichnis>(), false, false);

						Platform.runLater(() -> {

							PropertySheet propertySheet = new PropertySheet();
							propertySheet.setModeSwitcherVisible(false);
							propertySheet.setSearchBoxVisible(false);
							propertySheet.setPropertyEditorFactory(new ImportItemEditorFactory());

							ObservableList<ImportItemEditorFactory.RichtpreisWahl> listRPVs = FXCollections.observableArrayList();
							for (Resources.RichtpreisResource rr : Resources.RICHTPREISE_PROVINZ_BZ_DEFAULTS) {

								String name = LanguageResourceBundle.getLocalee() == Locale.ITALY ? rr.nameIT() : rr.nameDE();
								listRPVs.add(new ImportItemEditorFactory.RichtpreisWahl(rr.url(), name));
							}
							ObjectProperty<Object> sopRichtpreise = new SimpleObjectProperty<>(listRPVs);
							propertySheet.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.richtpreise", sopRichtpreise));

							ObjectProperty<Object> sopNeuePosition = new SimpleObjectProperty<>(false);
							propertySheet.getItems().add(new ImportItemEditorFactory.ImportItem("lbl.import.newPositionForEachMasse", sopNeuePosition));

							//
							// TABLE for showing proposed changes (Änderungen): DELETE, UPDATE, NEW
							//
							TableView<BIMUpdateProperty> table = new TableView<>();
							ObservableList<TableColumn<BIMUpdateProperty, ?>> ff = table.getColumns();

							TableColumn<BIMUpdateProperty, BIMUpdateType> typCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.typ")); // $NON-NLS-1$
							typCol.setCellValueFactory(cellData -> _lambda$handleImportArchVision$26((TableColumn.CellDataFeatures) cellData));
							typCol.setPrefWidth(100);
							ff.add(typCol);

							TableColumn<BIMUpdateProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.kodex")); // $NON-NLS-1$
							kodexCol.setCellValueFactory(cellData -> _lambda$handleImportArchVision$27((TableColumn.CellDataFeatures) cellData));
							kodexCol.setPrefWidth(140);
							ff.add(kodexCol);

							TableColumn<BIMUpdateProperty, String> value1Col = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.alt")); // $NON-NLS-1$
							value1Col.setCellValueFactory(cellData -> _lambda$handleImportArchVision$28((TableColumn.CellDataFeatures) cellData));
							value1Col.setPrefWidth(235);
							ff.add(value1Col);

							TableColumn<BIMUpdateProperty, String> value2Col = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.neu")); // $NON-NLS-1$
							value2Col.setCellValueFactory(cellData -> _lambda$handleImportArchVision$29((TableColumn.CellDataFeatures) cellData));
							value2Col.setPrefWidth(235);
							ff.add(value2Col);

							TableColumn<BIMUpdateProperty, String> hintCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.hinweis")); // $NON-NLS-1$
							hintCol.setCellValueFactory(cellData -> _lambda$handleImportArchVision$30((TableColumn.CellDataFeatures) cellData));
							hintCol.setPrefWidth(50);
							ff.add(hintCol);

							List<BIMUpdateProperty> list2 = new ArrayList<>();

							for (String k : avUpdateResult.archvisionIdsDeleted.keySet()) {

								List<Masse> massen = avUpdateResult.archvisionIdsDeleted.get(k);

								List<String> sMassen = new ArrayList<String>();
								for (Masse m : massen) {
									sMassen.add(MassenUtil.getFormel(m, projectCache));
								}

								BIMUpdateProperty bim = new BIMUpdateProperty(BIMUpdateType.DELETE, k, String.join(", ", sMassen), null); // $NON-NLS-1$
								list2.add(bim);
							}

							for (String k : avUpdateResult.archvisionIdsUpdated.keySet()) {

								List<ArchVisionImporter.ArchVisionChange> changes = avUpdateResult.archvisionIdsUpdated.get(k);

								for (ArchVisionImporter.ArchVisionChange change : changes) {
									// UPDATE rows show the change's tariffa, one row per change.
									BIMUpdateProperty bim = new BIMUpdateProperty(BIMUpdateType.UPDATE, change.avLine.tariffa, MassenUtil.getFormel(change.m1, projectCache),
											MassenUtil.getFormel(change.m2, projectCache));
									list2.add(bim);
								}
							}

							for (ArchVisionLine avl : avUpdateResult.archvisionIdsNew) {
								// NEW rows show the formula of the line's quantity, with no old
								// value.
								BIMUpdateProperty bim = new BIMUpdateProperty(BIMUpdateType.NEW, avl.tariffa, null, MassenUtil.getFormel(avl.quantita, projectCache));
								list2.add(bim);
							}

							ObservableList<BIMUpdateProperty> data2 = FXCollections.observableArrayList(list2);
							table.setItems(data2);
							table.getSortOrder().add(typCol);
							table.getSortOrder().add(kodexCol);
							new TableFilter2<>(table, false);

							//
							// create Application Dialog
							//
							Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
							alert.setTitle(resourceBundleHelper.getResourceString("dlg.import.bim.dialog.title"));
							alert.setHeaderText(resourceBundleHelper.getResourceString("dlg.import.bim.dialog.headerText"));
							alert.setResizable(true);
							alert.getDialogPane().setPrefSize(800, 600);

							BorderPane bp = new BorderPane();
							bp.setTop(propertySheet);
							bp.setCenter(table);

							alert.getDialogPane().setContent(bp);

							alert.initModality(Modality.NONE); // allows anything else
							Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
							stage.setAlwaysOnTop(true);
							if (owner != null)
								alert.initOwner(owner);

							// apply the import only when confirmed with OK
							alert.showAndWait().filter(ButtonType.OK::equals).ifPresent(b -> {

								try {

									// get the (hopefully chosen) RPVs
									List<RichtpreisVerzeichnis> rpvs = new ArrayList<>();

									Object o1 = sopRichtpreise.getValue();
									if (o1 instanceof ObservableList<?>) {
										@SuppressWarnings("unchecked")
										ObservableList<ImportItemEditorFactory.RichtpreisWahl> listRPVs2 = (ObservableList<ImportItemEditorFactory.RichtpreisWahl>) o1;

										for (ImportItemEditorFactory.RichtpreisWahl rpw : listRPVs2) {
											if (rpw.getURL() != null) {
												// A failing price list aborts the import before
												// updateProject runs, so the project stays
												// unchanged.
												RichtpreisVerzeichnis rv = RPVSerDes.unmarshal(rpw.getURL().openStream());
												rpvs.add(rv);
											}
										}
									}
									boolean createNewPositionForEachMasse;

									// A missing or non-Boolean value means no new position per
									// mass.
									Object o2 = sopNeuePosition.getValue();
									if (o2 instanceof Boolean) {
										createNewPositionForEachMasse = ((Boolean) o2).booleanValue();
									} else {
										createNewPositionForEachMasse = false;
									}

									// Changes the project in place. The refresh below is queued on
									// the application thread.
									ArchVisionImporter.updateProject(proj, avLines, rpvs, createNewPositionForEachMasse, true);

									Platform.runLater(() -> {
										updateData(proj, fileProj, leistungen, props);
									});
								} catch (Exception e2) {
									LOGGER.warning(e2.getMessage());

									Platform.runLater(() -> {
										DialogUtil.showAlertDialog(e2, owner);
									});
								}

							});

						});
					} catch (Exception e) {
						LOGGER.warning(e.getMessage());

						Platform.runLater(() -> {
							DialogUtil.showAlertDialog(e, owner);
						});
					}
					// Returns 1 whether or not the preview succeeded. Failures surface only as
					// alert dialogs.
					return 1;
				});
			}

		} catch (Exception e) {
			// Covers the file chooser and the Excel parsing, so read errors are shown without
			// starting a task.
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, owner);
		}
	}

}
