package eu.beltelix.myava;

import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.beans.property.SimpleObjectProperty;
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
import org.controlsfx.control.PropertySheet;

/**
 * Controller that is itself a BorderPane. It uses mainScene for the project and
 * resourceBundleHelper for all visible texts.
 */
public class MainLayoutController extends BorderPane implements Initializable {
	private ResourceBundleHelper resourceBundleHelper;
	private MainScene mainScene;


	// Shows the import preview together with the existing quantities and imports after confirmation.
	protected void handleImportAbrechnungen(Map<LeistungPositionUtil.LeistungUID,List<MasseBaufortschritt>> abrechnungen, LocalDate from, LocalDate to) {		
		try {
			BorderPane bpImport = new BorderPane();

			ButtonType okButton = ButtonType.OK;
			ButtonType applyButton = ButtonType.APPLY;
			ButtonType cancelButton = ButtonType.CANCEL;

			boolean hasIssueWarning = false;
			boolean hasIssueError = false;
			
			List<AbrechnungProperty> list2 = new ArrayList<AbrechnungProperty>();
			
			// Appended to both header texts on a new line as "(from ... to)". LocalDate.toString
			// gives the ISO form yyyy-MM-dd.
			String sTimeRange = "\n(" + from.toString() + " ... " + to.toString() + ")";
			
			Project.Abrechnung abrechnungX = ProjectUtil.getAbrechnung(mainScene.getProject());
			List<MassbuchPosition> massbuch = abrechnungX.getMassbuch();
			
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			// Runs before the lookups in the loop below, which search this same massbuch list.
			makeSureMassbuchPositionExists(massbuch, null, projectCache.getLeistungenAllSortedAbrechnung());

			Alert alert;
			// With no entries the dialog is informational and offers only OK, so showAndWait can
			// never return APPLY and nothing is imported. The import tab stays an empty pane, but
			// the tab of existing quantities and the option sheet are still built and shown.
			if (abrechnungen.isEmpty()) {
				alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle(resourceBundleHelper.getResourceString("dlg.import.title"));
				alert.setHeaderText(resourceBundleHelper.getResourceString("dlg.import.headerText.no") + sTimeRange);
				alert.getButtonTypes().setAll(okButton);

			} else {

			    alert = new Alert(Alert.AlertType.CONFIRMATION);
			    alert.setTitle(resourceBundleHelper.getResourceString("dlg.import.title"));
			    alert.setHeaderText(resourceBundleHelper.getResourceString("dlg.import.headerText.yes") + sTimeRange);

			    alert.getButtonTypes().setAll(cancelButton, applyButton);
				alert.setResizable(true);

				// The table needs a larger dialog than the default, which is why the dialog is
				// also made resizable.
				alert.getDialogPane().setPrefSize(850, 650);

				// AbrechnungTable
		        TableView<AbrechnungProperty> tableAbrechnung = new TableView<>();
		        tableAbrechnung.setTableMenuButtonVisible(true);
		        ObservableList<TableColumn<AbrechnungProperty, ?>> ff = tableAbrechnung.getColumns();

		        TableColumn<AbrechnungProperty, String> infoCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.info"));
		        infoCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$109(cellData));
		        infoCol.setPrefWidth(80);
		        ff.add(infoCol);
		        
		        infoCol.setCellFactory(new Callback<TableColumn<AbrechnungProperty, String>, TableCell<AbrechnungProperty, String>>() {

		            @Override
		            public TableCell<AbrechnungProperty, String> call(TableColumn<AbrechnungProperty, String> param) {
		                return new TableCell<AbrechnungProperty, String>() {
		                    @Override
		                    public void updateItem(String item, boolean empty) {
		                        super.updateItem(item, empty);
		                        // Cells are reused while scrolling, so an empty cell must drop the
		                        // graphic it showed before.
		                        if (empty) {
		                        	setGraphic(null);
		                        } else {
		        		            // The graphic is the Label owned by the row object, looked up
		        		            // by index rather than taken from item. A node can have only
		        		            // one parent, so when a cell is reused the label moves with
		        		            // its row.
		        		            Label LabelInfo = ((AbrechnungProperty) getTableView().getItems().get(getIndex())).getTextFieldInfo();
		        		            setGraphic(LabelInfo);
		                        }
		                    }
		                };
		            }
		        });
		        
		        TableColumn<AbrechnungProperty, MassbuchPositionAuswahl> auswahlCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.auswahl"));
		        auswahlCol.setPrefWidth(120);
		        ff.add(auswahlCol);

		        auswahlCol.setCellFactory(new Callback<TableColumn<AbrechnungProperty, MassbuchPositionAuswahl>, TableCell<AbrechnungProperty, MassbuchPositionAuswahl>>() {

		            @Override
		            public TableCell<AbrechnungProperty, MassbuchPositionAuswahl> call(TableColumn<AbrechnungProperty, MassbuchPositionAuswahl> param) {
		                return new TableCell<AbrechnungProperty, MassbuchPositionAuswahl>() {
		                    @Override
		                    public void updateItem(MassbuchPositionAuswahl item, boolean empty) {
		                        super.updateItem(item, empty);
		                        if (empty) {
		                        	setGraphic(null);
		                        } else {
		        		            ComboBox<MassbuchPositionAuswahl> comboBoxAuswahl = ((AbrechnungProperty) getTableView().getItems().get(getIndex())).getComboBoxAuswahl();
		        		            // The selection is only offered when there is more than one choice
		        		            if (comboBoxAuswahl.getItems().size() > 1) {
		        		            	// Bound to the column width minus 6 so the box fits inside
		        		            	// the cell when the column is resized. A new bind replaces
		        		            	// the one from the previous updateItem.
		        		            	comboBoxAuswahl.prefWidthProperty().bind(auswahlCol.widthProperty().subtract(6));
			        		            setGraphic(comboBoxAuswahl);
		        		            } else {
		        		            	setGraphic(null);
		        		            }
		                        }
		                    }
		                };
		            }
		        });

		        TableColumn<AbrechnungProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.kodex"));
		        kodexCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$110(cellData));
		        kodexCol.setPrefWidth(100);
		        ff.add(kodexCol);
		        
		        TableColumn<AbrechnungProperty, String> neupreisCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.neupreis"));
		        neupreisCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$111(cellData));
		        neupreisCol.setPrefWidth(30);
		        ff.add(neupreisCol);
		        
		        TableColumn<AbrechnungProperty, String> saoCol = new TableColumn<>("SOA");
		        saoCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$112(cellData));
		        saoCol.setPrefWidth(40);
		        ff.add(saoCol);
		        
		        TableColumn<AbrechnungProperty, LocalDate> datumCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.datum"));
		        datumCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$113(cellData));
		        datumCol.setPrefWidth(80);
		        ff.add(datumCol);
		        
		        TableColumn<AbrechnungProperty, String> beschreibungCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.beschreibung"));
		        beschreibungCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$114(cellData));
		        beschreibungCol.setPrefWidth(150);
		        ff.add(beschreibungCol);
		        
		        TableColumn<AbrechnungProperty, String> aCol = new TableColumn<>("A");
		        aCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$115(cellData));
		        aCol.setPrefWidth(50);
		        ff.add(aCol);
		        
		        TableColumn<AbrechnungProperty, String> bCol = new TableColumn<>("B");
		        bCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$116(cellData));
		        bCol.setPrefWidth(50);
		        ff.add(bCol);
		        
		        TableColumn<AbrechnungProperty, String> cCol = new TableColumn<>("C");
		        cCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$117(cellData));
		        cCol.setPrefWidth(50);
		        ff.add(cCol);
		        
		        TableColumn<AbrechnungProperty, String> dCol = new TableColumn<>("D");
		        dCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$118(cellData));
		        dCol.setPrefWidth(50);
		        ff.add(dCol);
		        
		        TableColumn<AbrechnungProperty, String> eCol = new TableColumn<>("E");
		        eCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$119(cellData));
		        eCol.setPrefWidth(50);
		        ff.add(eCol);
		        
		        TableColumn<AbrechnungProperty, String> fCol = new TableColumn<>("F");
		        fCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$120(cellData));
		        fCol.setPrefWidth(50);
		        ff.add(fCol);
		        
		        for (LeistungPositionUtil.LeistungUID luid : abrechnungen.keySet()) {
					List<MassbuchPosition> mbps;
					// A grouped UID resolves to at most one position, so mbps has zero or one
					// element. An ungrouped UID may match several positions, and those become the
					// choices of the selection column.
					if (luid instanceof LeistungPositionUtil.LeistungUIDGruppen) {
						List<PositionGruppe> gruppen = ((LeistungPositionUtil.LeistungUIDGruppen) luid).getGruppen();
					    MassbuchPosition mp = MassbuchUtil.getMassbuchPosition(massbuch, luid.idComposed, Boolean.valueOf( luid.neupreis ), luid.ltyp, luid.arbeitskategorie, gruppen);
					    mbps = new ArrayList<MassbuchPosition>();
					    if (mp != null) {
					    	mbps.add(mp);
					    }
					} else {				        	
						mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch, luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
					}

					List<MasseBaufortschritt> bfs = abrechnungen.get(luid);
					
					for (MasseBaufortschritt bf : bfs) {
						// One row per MasseBaufortschritt. All rows of the same UID share the same
						// mbps list.
						AbrechnungProperty abrechnungProperty = new AbrechnungProperty(
								mainScene.getProject(),								
								mbps
								, bf
								, luid.idComposed
								, luid.neupreis ? "*" : null
								, luid.arbeitskategorie
								, TimeUtil.toLocalDate(bf.getDatum())
								, bf.getBeschreibung()
								, bf.getA()
								, bf.getB()
								, bf.getC()
								, bf.getD()
								, bf.getE()
								, bf.getF()
							);
						// The flags collect over all rows. hasIssueError later decides whether the
						// extra confirmation is shown.
						if (abrechnungProperty.hasIssueWarning()) {
							hasIssueWarning = true;
						}
						if (abrechnungProperty.hasIssueError()) {
							hasIssueError = true;
						}

						list2.add(abrechnungProperty);
					}
				}

		        // The info column stays if any row has a warning or an error. The selection column
		        // stays only if some row has a warning. Removing a column that is already gone
		        // leaves the list unchanged, so the second removal is harmless after the first.
		        if (!hasIssueWarning && !hasIssueError) {
		        	ff.remove(infoCol);	
		        	ff.remove(auswahlCol);	
		        }
		        if (!hasIssueWarning) {
		        	ff.remove(auswahlCol);	
		        }

		        ObservableList<AbrechnungProperty> data2 = FXCollections.observableArrayList(list2);
		        tableAbrechnung.setItems(data2);

		        TableUtil.autoResizeColumns(tableAbrechnung, kodexCol);
	
			    // Add a customized filter to the table
			    @SuppressWarnings("unused")
				TableFilter2<AbrechnungProperty> table = new TableFilter2<>(tableAbrechnung, false);
				
			    // Default-Sortierung auf Kodex
			    tableAbrechnung.getSortOrder().add(kodexCol);
				
				bpImport.setCenter(tableAbrechnung);				
		        
			}

			BorderPane bp = new BorderPane();		
			TabPane tabPane = new TabPane();
			// Both tabs must stay available, so closing is disabled.
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			bp.setCenter(tabPane);
			
			Tab tabImport = new Tab(resourceBundleHelper.getResourceString("tab.abrechnung.import"));
			tabPane.getTabs().add(tabImport);
			tabImport.setContent(bpImport);		

			Tab tabExisting = new Tab(resourceBundleHelper.getResourceString("tab.abrechnung.bestehendeMassen"));
			tabPane.getTabs().add(tabExisting);
	        TableView<AbrechnungProperty> tableAbrechnung = new TableView<>();
	        tableAbrechnung.setTableMenuButtonVisible(true);
	        ObservableList<TableColumn<AbrechnungProperty, ?>> ff = tableAbrechnung.getColumns();

	        TableColumn<AbrechnungProperty, String> infoCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.info"));
	        infoCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$121(cellData));
	        infoCol.setPrefWidth(80);
	        ff.add(infoCol);
	        
	        infoCol.setCellFactory(new Callback<TableColumn<AbrechnungProperty, String>, TableCell<AbrechnungProperty, String>>() {
	
	            @Override
	            public TableCell<AbrechnungProperty, String> call(TableColumn<AbrechnungProperty, String> param) {
	                return new TableCell<AbrechnungProperty, String>() {
	                    @Override
	                    public void updateItem(String item, boolean empty) {
	                        super.updateItem(item, empty);
	                        if (empty) {
	                        	setGraphic(null);
	                        } else {
	        		            Label LabelInfo = ((AbrechnungProperty) getTableView().getItems().get(getIndex())).getTextFieldInfo();
	        		            setGraphic(LabelInfo);
	                        }
	                    }
	                };
	            }
	        });
	        
	        TableColumn<AbrechnungProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.kodex"));
	        kodexCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$122(cellData));
	        kodexCol.setPrefWidth(80);
	        ff.add(kodexCol);
	        
	        TableColumn<AbrechnungProperty, String> neupreisCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.neupreis"));
	        neupreisCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$123(cellData));
	        neupreisCol.setPrefWidth(30);
	        ff.add(neupreisCol);
	        
	        TableColumn<AbrechnungProperty, String> saoCol = new TableColumn<>("SOA");
	        saoCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$124(cellData));
	        saoCol.setPrefWidth(40);
	        ff.add(saoCol);
	        
	        TableColumn<AbrechnungProperty, LocalDate> datumCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.datum"));
	        datumCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$125(cellData));
	        datumCol.setPrefWidth(80);
	        ff.add(datumCol);
	        
	        TableColumn<AbrechnungProperty, String> beschreibungCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.beschreibung"));
	        beschreibungCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$126(cellData));
	        beschreibungCol.setPrefWidth(150);
	        ff.add(beschreibungCol);
	        
	        TableColumn<AbrechnungProperty, String> aCol = new TableColumn<>("A");
	        aCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$127(cellData));
	        aCol.setPrefWidth(50);
	        ff.add(aCol);
	        
	        TableColumn<AbrechnungProperty, String> bCol = new TableColumn<>("B");
	        bCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$128(cellData));
	        bCol.setPrefWidth(50);
	        ff.add(bCol);
	        
	        TableColumn<AbrechnungProperty, String> cCol = new TableColumn<>("C");
	        cCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$129(cellData));
	        cCol.setPrefWidth(50);
	        ff.add(cCol);
	        
	        TableColumn<AbrechnungProperty, String> dCol = new TableColumn<>("D");
	        dCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$130(cellData));
	        dCol.setPrefWidth(50);
	        ff.add(dCol);
	        
	        TableColumn<AbrechnungProperty, String> eCol = new TableColumn<>("E");
	        eCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$131(cellData));
	        eCol.setPrefWidth(50);
	        ff.add(eCol);
	        
	        TableColumn<AbrechnungProperty, String> fCol = new TableColumn<>("F");
	        fCol.setCellValueFactory(cellData -> _lambda$handleImportAbrechnungen$132(cellData));
	        fCol.setPrefWidth(50);
	        ff.add(fCol);
	        
			List<AbrechnungProperty> list2X = new ArrayList<AbrechnungProperty>();
	        
			// The existing-quantities tab lists the entries of the project returned for the same
			// from..to range, not of the live project.
			Project projCopy = ProjectUtil.getExportAbrechnung(mainScene.getProject(), from, to, false);
			
			Project.Abrechnung abrechnungCopy = ProjectUtil.getAbrechnung(projCopy);

	        // A single fresh MassbuchPosition is shared by every row of this tab. This table has
	        // no selection column.
	        List<MassbuchPosition> mbps1 = new ArrayList<MassbuchPosition>();
	        mbps1.add(new MassbuchPosition());

        	boolean hasBlockedDates = false;
        	
		    for (MassbuchPosition mp : abrechnungCopy.getMassbuch()) {
		    	if (!mp.getMasseBaufortschritt().isEmpty()) {
					for (MasseBaufortschritt mbf : mp.getMasseBaufortschritt()) {
						String snp = mp.isNeupreis() ? "*" : null;
						LocalDate ld = TimeUtil.toLocalDate(mbf.getDatum());
    		
						AbrechnungProperty ap = new AbrechnungProperty(
								mainScene.getProject(),								
								mbps1
								, mbf
								, mp.getLeistungId()
								, snp
								, mp.getArbeitskategorie()
								, ld
								, mbf.getBeschreibung()
								, mbf.getA()
								, mbf.getB()
								, mbf.getC()
								, mbf.getD()
								, mbf.getE()
								, mbf.getF()
							);
						// Only errors count here; warnings in existing rows do not keep the info
						// column.
						if (ap.hasIssueError()) {
							hasBlockedDates = true;
						}
						list2X.add(ap);
					}		    		
		    	}
		    }

	        if (!hasBlockedDates) {
	        	ff.remove(infoCol);	
	        }

	        ObservableList<AbrechnungProperty> data2 = FXCollections.observableArrayList(list2X);
	        tableAbrechnung.setItems(data2);
	        
	        TableUtil.autoResizeColumns(tableAbrechnung, kodexCol);
	        
		    // Add a customized filter to the table
		    @SuppressWarnings("unused")
			TableFilter2<AbrechnungProperty> table = new TableFilter2<>(tableAbrechnung, false);
			
		    // Default-Sortierung auf Kodex
		    tableAbrechnung.getSortOrder().add(kodexCol);
			
			tabExisting.setContent(tableAbrechnung);		

		    // Option, was mit bestehenden Mengen passiert.
	        PropertySheet propertySheet = new PropertySheet();
	        propertySheet.setModeSwitcherVisible(false);
	        propertySheet.setSearchBoxVisible(false);

	        ExportUtil exportUtil = new ExportUtil();
	        
	        ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
	        // The key "BESTEHENDE_MASSEN" must match the lookups at the property sheet and after
	        // the dialog closes. The default action is Loeschen.
	        exportOptions.put("BESTEHENDE_MASSEN", new SimpleObjectProperty<ExportUtil.AktionBestehendeMassen>(ExportUtil.AktionBestehendeMassen.Loeschen));
	        
	        // ExportItem is an inner class, so it needs the ExportUtil instance as its outer
	        // object.
	        propertySheet.getItems().add(exportUtil.new ExportItem("dlg.export.bestehendeMassen", exportOptions.get("BESTEHENDE_MASSEN")));
	        bp.setBottom(propertySheet);

			alert.getDialogPane().setContent(bp);

			// Set owner window
			if (getOwner() != null) {
				alert.initOwner(getOwner());
			}

			// Blocks until the dialog closes. Cancel, closing the window or OK in the empty case
			// all leave result different from APPLY.
			Optional<ButtonType> result = alert.showAndWait();
			if (result.isPresent() && result.get() == applyButton) {
				// Read only after the dialog closes, so the value is whatever the user picked in
				// the property sheet.
				ExportUtil.AktionBestehendeMassen aktionBM = (ExportUtil.AktionBestehendeMassen) exportOptions.get("BESTEHENDE_MASSEN").getValue();
				
				// Any row with an error needs a second confirmation, and only OK there proceeds.
				// In every path only list2, the rows of the import tab, is imported; list2X is
				// display only.
				if (hasIssueError) {
					Optional<ButtonType> resultd = DialogUtil.showConfirmationDialog(
							resourceBundleHelper.getResourceString("dlg.import.title"),
							resourceBundleHelper.getResourceString("dlg.import.issue.headerText"),
							resourceBundleHelper.getResourceString("dlg.import.issue.contentText"),
							getOwner());
	
					if (resultd.isPresent() && (resultd.get() == ButtonType.OK)) {				
						// Importiere
						doImportAbrechnungen(list2, aktionBM, from, to);
					}
				} else {					
					// Importiere
					doImportAbrechnungen(list2, aktionBM, from, to);
				}
			}
		} catch (Exception e) {
			// Any exception while building the dialog or importing ends here and is reported to
			// the user instead of propagating.
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

}
