package eu.beltelix.myava;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.VarianteUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

public class MainLayoutController extends BorderPane implements Initializable {
	private ResourceBundleHelper resourceBundleHelper;

	/**
	 * mainScene
	 */
	private MainScene mainScene;

	/**
	 * Shows a preview table of the variants to import. On confirmation, it adds them to the
	 * current Abrechnung's Massbuch under the current variant id. Any exception, including a
	 * missing or ambiguous position, is reported in an alert dialog.
	 */
	protected void handleImportVarianten(Map<LeistungPositionUtil.LeistungUID, List<MasseVariante>> varianten) {
		try {
			Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(mainScene.getProject());
			List<MassbuchPosition> massbuch = abrechnung.getMassbuch();
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			BorderPane bpImport = new BorderPane();
			boolean hasIssueWarning = false;
			boolean hasIssueError = false;
			// BEGIN Table
			List<VarianteProperty> varianteList = new ArrayList<>();
			TableView<VarianteProperty> tableVariante = new TableView<>();
			ObservableList<TableColumn<VarianteProperty, ?>> columns = tableVariante.getColumns();
			TableColumn<VarianteProperty, String> infoCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.info"));
			infoCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$97(cellData));
			infoCol.setPrefWidth(80);
			columns.add(infoCol);
			infoCol.setCellFactory(
					new Callback<TableColumn<VarianteProperty, String>, TableCell<VarianteProperty, String>>() {
						@Override
						public TableCell<VarianteProperty, String> call(TableColumn<VarianteProperty, String> param) {
							return new TableCell<VarianteProperty, String>() {
								@Override
								public void updateItem(String item, boolean empty) {
									super.updateItem(item, empty);
									if (empty) {
										setGraphic(null);
									} else {
										// The label belongs to the row's VarianteProperty, so the
										// cell shows that object rather than a copy of the cell
										// value.
										Label LabelInfo = getTableView().getItems().get(getIndex()).getTextFieldInfo();
										setGraphic(LabelInfo);
									}
								}
							};
						}
					});
			TableColumn<VarianteProperty, MassbuchPositionAuswahl> auswahlCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.auswahl"));
			auswahlCol.setPrefWidth(120);
			columns.add(auswahlCol);
			auswahlCol.setCellFactory(
					new Callback<TableColumn<VarianteProperty, MassbuchPositionAuswahl>, TableCell<VarianteProperty, MassbuchPositionAuswahl>>() {
						@Override
						public TableCell<VarianteProperty, MassbuchPositionAuswahl> call(
								TableColumn<VarianteProperty, MassbuchPositionAuswahl> param) {
							return new TableCell<VarianteProperty, MassbuchPositionAuswahl>() {
								@Override
								public void updateItem(MassbuchPositionAuswahl item, boolean empty) {
									super.updateItem(item, empty);
									if (empty) {
										setGraphic(null);
									} else {
										ComboBox<MassbuchPositionAuswahl> comboBoxAuswahl = getTableView().getItems()
												.get(getIndex()).getComboBoxAuswahl();
										// The selection combo box is shown only when there is a
										// real choice of more than one entry. Otherwise the cell
										// stays blank.
										if (comboBoxAuswahl.getItems().size() > 1) {
											// The combo box follows the column width minus 6
											// pixels so it stays inside the cell when the column
											// is resized.
											comboBoxAuswahl.prefWidthProperty()
													.bind(auswahlCol.widthProperty().subtract(6));
											setGraphic(comboBoxAuswahl);
										} else {
											setGraphic(null);
										}
									}
								}
							};
						}
					});
			TableColumn<VarianteProperty, String> kodexCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.kodex"));
			kodexCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$98(cellData));
			kodexCol.setPrefWidth(100);
			columns.add(kodexCol);
			TableColumn<VarianteProperty, String> neupreisCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.neupreis"));
			neupreisCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$99(cellData));
			neupreisCol.setPrefWidth(30);
			columns.add(neupreisCol);
			TableColumn<VarianteProperty, String> saoCol = new TableColumn<>("SOA");
			saoCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$100(cellData));
			saoCol.setPrefWidth(40);
			columns.add(saoCol);
			TableColumn<VarianteProperty, Integer> varianteCol = new TableColumn<>("Variante");
			varianteCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$101(cellData));
			varianteCol.setPrefWidth(50);
			columns.add(varianteCol);
			TableColumn<VarianteProperty, String> beschreibungCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.beschreibung"));
			beschreibungCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$102(cellData));
			beschreibungCol.setPrefWidth(150);
			columns.add(beschreibungCol);
			TableColumn<VarianteProperty, String> aCol = new TableColumn<>("A");
			aCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$103(cellData));
			aCol.setPrefWidth(50);
			columns.add(aCol);
			TableColumn<VarianteProperty, String> bCol = new TableColumn<>("B");
			bCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$104(cellData));
			bCol.setPrefWidth(50);
			columns.add(bCol);
			TableColumn<VarianteProperty, String> cCol = new TableColumn<>("C");
			cCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$105(cellData));
			cCol.setPrefWidth(50);
			columns.add(cCol);
			TableColumn<VarianteProperty, String> dCol = new TableColumn<>("D");
			dCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$106(cellData));
			dCol.setPrefWidth(50);
			columns.add(dCol);
			TableColumn<VarianteProperty, String> eCol = new TableColumn<>("E");
			eCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$107(cellData));
			eCol.setPrefWidth(50);
			columns.add(eCol);
			TableColumn<VarianteProperty, String> fCol = new TableColumn<>("F");
			fCol.setCellValueFactory((cellData) -> _lambda$handleImportVarianten$108(cellData));
			fCol.setPrefWidth(50);
			columns.add(fCol);
			for (LeistungPositionUtil.LeistungUID luid : varianten.keySet()) {
				List<MassbuchPosition> mbps;
				if (luid instanceof LeistungPositionUtil.LeistungUIDGruppen) {
					List<PositionGruppe> gruppen = ((LeistungPositionUtil.LeistungUIDGruppen) luid).getGruppen();
					MassbuchPosition mp = MassbuchUtil.getMassbuchPosition(massbuch,
							luid.idComposed, Boolean.valueOf(luid.neupreis), luid.ltyp,
							luid.arbeitskategorie, gruppen);
					mbps = new ArrayList<>();
					// For the preview only, a missing grouped position falls back to the matching
					// positions without a group, so the row still gets candidates.
					if (mp != null) {
						mbps.add(mp);
					} else {
						mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch,
								luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
					}
				} else {
					mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch,
							luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
				}
				List<MasseVariante> mvs = varianten.get(luid);
				for (MasseVariante mv : mvs) {
					VarianteProperty varianteProperty = new VarianteProperty(mainScene.getProject(),
							mbps, mv,
							luid.idComposed, luid.neupreis ? "*" : null, luid.arbeitskategorie,
							mv.getVariante(), mv.getBeschreibung(),
							mv.getA(), mv.getB(), mv.getC(), mv.getD(), mv.getE(), mv.getF());
					if (varianteProperty.hasIssueWarning()) {
						hasIssueWarning = true;
					}
					if (varianteProperty.hasIssueError()) {
						hasIssueError = true;
					}
					varianteList.add(varianteProperty);
				}
			}
			// The info column is kept if any row has a warning or an error. The selection column
			// is kept only when some row has a warning. Removing a column that is already gone is
			// a no-op.
			if (!hasIssueWarning && !hasIssueError) {
				columns.remove(infoCol);
				columns.remove(auswahlCol);
			}
			if (!hasIssueWarning) {
				columns.remove(auswahlCol);
			}
			ObservableList<VarianteProperty> data2 = FXCollections.observableArrayList(varianteList);
			tableVariante.setItems(data2);
			new TableFilter2<>(tableVariante, false);
			// The table starts out sorted by kodex.
			tableVariante.getSortOrder().add(kodexCol);
			// END Table
			bpImport.setCenter(tableVariante);
			BorderPane bp = new BorderPane();
			TabPane tabPane = new TabPane();
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			bp.setCenter(tabPane);
			Tab tabImport = new Tab(resourceBundleHelper.getResourceString("tab.abrechnung.import"));
			tabPane.getTabs().add(tabImport);
			tabImport.setContent(bpImport);
			int vId = VarianteUtil.getCurrentVarianteId(abrechnung);
			Alert dialog = new Alert(Alert.AlertType.CONFIRMATION);
			// The header is one-based while the stored id is not. For example, vId 0 is shown as
			// "Variante 1" and is written as 0 at the assignment below.
			dialog.setHeaderText("Variante " + (vId + 1));
			dialog.getDialogPane().setContent(bp);
			dialog.initOwner(getOwner());
			Optional<ButtonType> result = dialog.showAndWait();
			// Closing the dialog without a button gives an empty result. That, or any button other
			// than APPLY or OK, leaves the project unchanged.
			if (!result.isPresent() || (result.get() != ButtonType.APPLY && result.get() != ButtonType.OK)) {// Abbrechen
				return;
			}
			// This runs only after the user confirms, so the positions are looked up again below
			// rather than reusing the preview's lists.
			makeSureMassbuchPositionExists(massbuch, null, projectCache.getLeistungenAllSortedAbrechnung());
			// Varianten can only be added if only ONE position exists!!
			int cnt = 0;
			for (LeistungPositionUtil.LeistungUID luid : varianten.keySet()) {
				List<MasseVariante> mvs = varianten.get(luid);
				List<MassbuchPosition> mbps;
				// Unlike the preview, a group key gets no fallback to positions without a group.
				// If no grouped position matches, the list stays empty and the check below throws.
				if (luid instanceof LeistungPositionUtil.LeistungUIDGruppen) {
					List<PositionGruppe> gruppen = ((LeistungPositionUtil.LeistungUIDGruppen) luid).getGruppen();
					MassbuchPosition mp = MassbuchUtil.getMassbuchPosition(massbuch,
							luid.idComposed, Boolean.valueOf(luid.neupreis), luid.ltyp,
							luid.arbeitskategorie, gruppen);
					mbps = new ArrayList<>();
					if (mp != null) {
						mbps.add(mp);
					}
				} else {
					mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch,
							luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
				}
				// Each key must resolve to exactly one Massbuch position, or the import stops
				// here. Variants already added for earlier keys stay in place, because nothing is
				// rolled back before the alert in the catch block.
				if (mbps == null || mbps.size() != 1) {
					throw new RuntimeException("No position (or not unique position) for " + luid.idComposed);
				}
				MassbuchPosition mbp = mbps.getFirst();
				for (MasseVariante mv : mvs) {
					// Every imported variant is given the current variant id and is appended to
					// the position's own list, so the project is changed in place.
					mv.setVariante(vId);
					mbp.getMasseVariante().add(mv);
					// The count covers every variant added across all keys and is shown in the
					// success message.
					cnt++;
				}
			}
			handleAccordion(true);
			DialogUtil.showInformationDialog(
					resourceBundleHelper.getResourceString("dlg.import.title"),
					resourceBundleHelper.getResourceString("dlg.import.title"),
					resourceBundleHelper.getResourceString("dlg.import.successVariante", cnt),
					getOwner());
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}
}
