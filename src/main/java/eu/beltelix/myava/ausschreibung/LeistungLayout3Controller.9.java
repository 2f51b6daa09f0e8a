package eu.beltelix.myava.ausschreibung;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.BilderLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.Language;
import eu.beltelix.myava.LeistungSearchStage;
import eu.beltelix.myava.MarktpreisErhebungLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.PreisanalyseLayoutController;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.RichtpreiseLayout3Controller;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.WorkIndicatorDialog;
import eu.beltelix.myava.javafx.util.ExcelFileSelector;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.AvaxUtil;
import eu.beltelix.myava.util.GruppenUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;
import org.controlsfx.control.PopOver;

/**
 * Controller for the Leistung view: the main table of Leistung3 rows, the mass table, detail
 * panes, filter and mass-reference pop-overs, and the Anlage C1 import. clean() drops its
 * references when the view is closed.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {
    protected Window owner;
    private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());
    ProjectCache projectCache;
    File fileProj;
    List<LeistungPosition> leistungen;
    Properties props;
	
    //--------------------------------------------------------Content

    @FXML
    private LeistungTextLayoutController leistungTextController;

	@FXML
	private LeistungZusatzinfoLayoutController leistungZusatzinfoController;

    BilderLayoutController bilderController;

    //--------------------------------------------------Detail Table 
	
	@FXML
	TableView<Leistung3> tblLeistungsverzeichnis;

	SortedList<Leistung3> sortedList;

	final ContextMenu tblLeistungsverzeichnisContextMenu = new ContextMenu();
final ContextMenu tblLeistungsverzeichnisContextMenuEmpty = new ContextMenu();

	ObservableList<Leistung3> detailData = FXCollections.observableArrayList();

    TableFilter2<Leistung3> tableFilter;

    Map<LeistungPositionUtil.LeistungUID, String> nrs;

    @FXML
    TableColumn<Leistung3, String> colEventualPosition;

	final List<TableColumn<Leistung3, String>> colGroups = new ArrayList<TableColumn<Leistung3, String>>();
	final Map<TableColumn<Leistung3, String>, String> colGroupsId = new HashMap<TableColumn<Leistung3, String>, String>();
	PopOver filterPopOver;

	//--------------------------------------------------Mass Table 
    @FXML
    TableView<Masse3Leistung> tblMasse;

    ContextMenu tblMasseContextMenu;

    final PopOver massenReferenzPopOver = new PopOver();

	
	//--------------------------------------------------Details 
	@FXML
    private LeistungDetailsLayoutController leistungDetailsController;
	ObservableList<Masse3Leistung> detailDataMassen;

	
    //---------------------------------------------Other
    final List<RichtpreiseLayout3Controller> richtpreisEditors = new ArrayList<RichtpreiseLayout3Controller>();

    LeistungSearchStage<Leistung3> searchStage = null;

    final Map<Gruppe, ComboBox<AvaxUtil.GruppeWahl>> gSettings = new HashMap<Gruppe,ComboBox<AvaxUtil.GruppeWahl>>();

    final Map<Gruppe.Wert, ComboBox<AvaxUtil.GruppeWertWahl>> gwSettings = new HashMap<Gruppe.Wert,ComboBox<AvaxUtil.GruppeWertWahl>>();

	WorkIndicatorDialog<String> wd = null;	
    final ObservableMap<Integer, Boolean> editableBlocked = FXCollections.observableHashMap();  

	PreisanalyseLayoutController prevPreisanalyseLayoutController;
	MarktpreisErhebungLayoutController prevPreiserhebungLayoutController;


	/**
	 * Asks for an Anlage C1 import mode through three tabs. Tab 0 uses one file for both
	 * languages, tab 1 uses separate German and Italian files, and tab 2 only overwrites texts of
	 * rows already present. Any exception is logged and shown to the user instead of being thrown.
	 */
	public void handleImportAnlageC1() {
		try {
			LOGGER.info("About to start importing Anlage C1");
            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

			// These two constraints are shared by all three grids: a fixed 100-wide right-aligned
			// label column and a value column that takes the remaining width.
			ColumnConstraints column1 = new ColumnConstraints(100);
			column1.setHalignment(HPos.RIGHT);
			ColumnConstraints column2 = new ColumnConstraints();
			column2.setHgrow(Priority.ALWAYS);			

            Locale localeCurrent = LanguageResourceBundle.getLocalee();
			// Texts are Italian only when the current locale is Locale.ITALY and German otherwise.
			final Tab tab1 = new Tab((localeCurrent == Locale.ITALY) ? "1 lingua" : "1 Sprache");
			final ExcelFileSelector fileSelector1 = new ExcelFileSelector(fileProj);
			tabPane.getTabs().add(tab1);
			fileSelector1.setOwner(getOwner());
			
			GridPane grid = new GridPane();
			grid.getColumnConstraints().addAll(column1,column2);
			grid.setHgap(10);
			grid.setVgap(10);
			grid.setPadding(new Insets(10, 10, 10, 10));
			grid.add(new FontAwesomeIconView(FontAwesomeIcon.INFO_CIRCLE), 0, 0);			
			grid.add(new Label((localeCurrent == Locale.ITALY) ? "Le descrizioni vengono utilizzate per entrambe le lingue" : "Beschreibungen werden für beide Sprachen verwendet"), 1, 0);			
			grid.add(new Label((localeCurrent == Locale.ITALY) ? "Allegato C1:" : "Anlage C1:"), 0, 1);			
			grid.add(fileSelector1, 1, 1);
			tab1.setContent(grid);

			final Tab tab2 = new Tab((localeCurrent == Locale.ITALY) ? "Bilingue" : "2-Sprachig");
			final ExcelFileSelector fileSelector2De = new ExcelFileSelector(fileProj);
			final ExcelFileSelector fileSelector2It = new ExcelFileSelector(fileProj);
			tabPane.getTabs().add(tab2);
			fileSelector2De.setOwner(getOwner());
			fileSelector2It.setOwner(getOwner());
			
			GridPane grid2 = new GridPane();
			grid2.getColumnConstraints().addAll(column1,column2);
			grid2.setHgap(10);
			grid2.setVgap(10);
			grid2.setPadding(new Insets(10, 10, 10, 10));
			grid2.add(new FontAwesomeIconView(FontAwesomeIcon.INFO_CIRCLE), 0, 0);			
			grid2.add(new Label(
                (localeCurrent == Locale.ITALY) 
                ? "Le descrizioni vengono utilizzate in base alla selezione della lingua" 
                : "Beschreibungen werden entsprechend der Sprachauswahl verwendet"), 1, 0);			
			grid2.add(new Label((localeCurrent == Locale.ITALY) ? "Allegato C1 (de):" : "Anlage C1 (de):"), 0, 1);			
			grid2.add(fileSelector2De, 1, 1);
			grid2.add(new Label((localeCurrent == Locale.ITALY) ? "Allegato C1 (it):" : "Anlage C1 (it):"), 0, 2);			
			grid2.add(fileSelector2It, 1, 2);
			tab2.setContent(grid2);

			final Tab tab3 = new Tab((localeCurrent == Locale.ITALY) ? "Aggiornare la seconda lingua" : "2. Sprache aktualisieren");			
			final ExcelFileSelector fileSelector3 = new ExcelFileSelector(fileProj);
            final ComboBox<Language.Language1> comboBoxLang3 = new ComboBox<Language.Language1>();
			tabPane.getTabs().add(tab3);
			fileSelector3.setOwner(getOwner());

			GridPane grid3 = new GridPane();
			grid3.getColumnConstraints().addAll(column1,column2);
			grid3.setHgap(10);
			grid3.setVgap(10);
			grid3.setPadding(new Insets(10, 10, 10, 10));
			grid3.add(new FontAwesomeIconView(FontAwesomeIcon.INFO_CIRCLE), 0, 0);			
			grid3.add(new Label(
				(localeCurrent == Locale.ITALY) 
                ? "Aggiornamento delle descrizioni del progetto esistente" 
                : "Bei existierendem Projekt werden Beschreibungen aktualisiert"), 1, 0);			
			grid3.add(new Label((localeCurrent == Locale.ITALY) ? "Allegato C1:" : "Anlage C1:"), 0, 1);			
			grid3.add(fileSelector3, 1, 1);
			grid3.add(new Label((localeCurrent == Locale.ITALY) ? "Lingua:" : "Sprache:"), 0, 2);			
			comboBoxLang3.getItems().addAll(Language.Language1.Italienisch, Language.Language1.Deutsch);
			comboBoxLang3.getSelectionModel().select(0);
			comboBoxLang3.setMaxWidth(Double.MAX_VALUE);
			grid3.add(comboBoxLang3, 1, 2);
			tab3.setContent(grid3);

			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			Button btOk = (Button) alert.getDialogPane().lookupButton( ButtonType.OK );
			// An event filter runs before the dialog's own OK handling, so the handler can consume
			// the event and keep the dialog open.
			btOk.addEventFilter(ActionEvent.ACTION, event -> _lambda$handleImportAnlageC1$49(tabPane, fileSelector2De,
					fileSelector2It, fileSelector3, fileSelector1, event));
			alert.setHeaderText((localeCurrent == Locale.ITALY) ? "Scegliere tra le opzioni" : "Wähle aus den Möglichkeiten");
			alert.getDialogPane().setContent(tabPane);
			alert.setResizable(true);
			alert.getDialogPane().setPrefSize(520,320);			
			if (owner != null) {
				alert.initOwner(owner);
			}            
			Optional<ButtonType> result = alert.showAndWait();			
			
			if (result.isPresent() && result.get() == ButtonType.OK){
				// The tab index decides the mode, so the tab order above must match these
				// branches. Import runs only if both files are chosen; otherwise nothing happens.
				if (tabPane.getSelectionModel().getSelectedIndex() == 1) {
					File fDe = fileSelector2De.getSelectedFile();
					File fIt = fileSelector2It.getSelectedFile();						
					if (fDe != null && fIt != null) {
						List<LeistungPosition> leistungen = FormsManager.importAnlageC1(fDe, fIt);							
						importLeistungen(leistungen);
					}
				} else if (tabPane.getSelectionModel().getSelectedIndex() == 2) {
					File f = fileSelector3.getSelectedFile();
					Language.Language1 lang = comboBoxLang3.getSelectionModel().getSelectedItem();						
					if (f != null) {
						List<LeistungPosition> leistungen = FormsManager.importAnlageC1(f);							

						for (LeistungPosition lp : leistungen) {
							// Runs backwards from the last row to index 0 and does not stop at the
							// first match. Every row with the same composed id gets the new texts.
							for (int i=detailData.size();i-->0;) {
								Leistung3 l3 = detailData.get(i);
								
								// The imported id is compared in full, dots included, against the
								// composed id. importLeistungen would instead split it into parent
								// and local id.
								if (l3.getIdComposed().equals(lp.getId())) {								
									Position.Beschreibung pBesch = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), lang.lang);
									// Gives retrieveOrInitMasseinheitBeschreibung a unit to work
									// on. This changes the imported object, not the table row.
									if (lp.getMasseinheit() == null) {
										lp.setMasseinheit(new Masseinheit());
									}
									Masseinheit.Beschreibung me = LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), lang.lang);
									// Any language other than Italienisch writes the German
									// properties.
									if (lang == Language.Language1.Italienisch) {
										l3.descriptionShortItProperty().set(pBesch.getKurztext());
										l3.descriptionLongItProperty().set(pBesch.getLangtext());
										l3.masseinheitItProperty().set(me.getValue());					
									} else {
										l3.descriptionShortDeProperty().set(pBesch.getKurztext());
										l3.descriptionLongDeProperty().set(pBesch.getLangtext());
										l3.masseinheitDeProperty().set(me.getValue());					
									}
								}
							}
						}
					}
				} else {
					// Tab 0, or any other index: one file whose descriptions serve both languages.
					File f = fileSelector1.getSelectedFile();						
					if (f != null) {
						List<LeistungPosition> leistungen = FormsManager.importAnlageC1(f);							
						importLeistungen(leistungen);
					}
				}
			} 
		} catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
		}
    }

    /**
     * Adds imported positions under their parents. A dotted id is split at its last dot: "1.2.3"
     * becomes parent "1.2" and id "3", and the id is changed on the object itself. An id without a
     * dot gets a null parent.
     */
    void importLeistungen(List<LeistungPosition> leistungen) {
        boolean isEventualPosition = false;
        for (LeistungPosition l : leistungen) {
            String parentId = null;
            if (l.getId().contains(".")) {				
                String id = l.getId();
                int index = id.lastIndexOf('.');
                parentId = id.substring(0, index);
                id = id.substring(index+1);
                l.setId(id);
            }

            // isEventualPosition() may return null, so it is checked before unboxing.
            if (l.isEventualPosition() != null && l.isEventualPosition()) {
                isEventualPosition = true;
            }

            for (Masse m : l.getMasse()) {
                // With a top-level position the log line starts with "null.".
                LOGGER.info(parentId + "." + l.getId() + " " + MassenUtil.getFormel(m, projectCache));
            }
            addEntry(parentId, l);
        }

        // Column visibility depends only on this import: it is hidden unless at least one imported
        // position is an eventual position.
        if (colEventualPosition != null) {
            colEventualPosition.setVisible(isEventualPosition);
        }
    }
    
    /**
     * Rebuilds the filter tree on each call. Nothing happens while the pop-over or leistungen is
     * null. Only rows that have sub-Leistungen are listed (showAll false), and the empty root item
     * stays visible.
     */
    private void updateFilterPopOver() {
		if (filterPopOver != null) {
			if (leistungen != null) {
				TreeView<Leistung3TreeItem> treeView = new TreeView<Leistung3TreeItem>();	
				
				final TreeItem<Leistung3TreeItem> treeRoot = new TreeItem<Leistung3TreeItem>(new Leistung3TreeItem(null, null));
				treeView.setRoot(treeRoot);
				treeRoot.setExpanded(true);
				
				// Starts at level 1 with no parent id. The top level keeps the order of
				// sortedList.
				updateTreeView(treeRoot, null, sortedList, 1, false);
				treeView.getSelectionModel().selectedItemProperty().addListener(
					(ChangeListener<TreeItem<Leistung3TreeItem>>) (observable, oldValue, newValue) -> _lambda$updateFilterPopOver$50(observable, oldValue, newValue));

				BorderPane bp = new BorderPane();
				bp.setCenter(treeView);
						
				
				Button bResetAll = new Button(resourceBundleHelper.getResourceString("button.filter.resetall"));
				Button bCollapseMain = new Button(resourceBundleHelper.getResourceString("button.filter.collapsemain"));

				BorderPane bpBottom = new BorderPane();
				bpBottom.setPadding(new Insets(10,10,10,10));
				bpBottom.setLeft(bResetAll);
				bpBottom.setRight(bCollapseMain);			
				bp.setBottom(bpBottom);
				
				bResetAll.setOnAction((ActionEvent e) -> _lambda$updateFilterPopOver$51(e));
				
				bCollapseMain.setOnAction((ActionEvent e) -> _lambda$updateFilterPopOver$52(e));
				filterPopOver.setContentNode(bp);
			}
		}		
	}
	
    /**
     * Returns true if following mass references from `to` reaches `from`. from == to is a
     * dependency at once, because `to` is added before the check. The caller's set collects every
     * visited row and is never emptied here.
     */
    private boolean isCircularDependent(Leistung3 from, Leistung3 to, final Set<Leistung3> dependencies) {
        dependencies.add(to);
        
        if (dependencies.contains(from)) {
            return true;
        }

        if (to.l != null) {
            for (Masse m : to.l.getMasse()) {
                if (m.getMassenReferenzId() != null && !m.getMassenReferenzId().isEmpty()) {

                    Leistung3 to2 = null;
                    // A reference resolves to the first leaf row in the unfiltered backing list
                    // with an equal mass-reference id.
                    for (Leistung3 t : tableFilter.getBackingList()) {
                        if (t.l != null && t.isLeaf()) {
                            if (StringUtil.compare(m.getMassenReferenzId(), t.l.getMassenReferenzId()) == 0) {
                                to2 = t;
                                break;
                            }
                        }
                    }
                    boolean dep2 = isCircularDependent(from, to2, dependencies);
                    if (dep2) {
                        return true;
                    }
                }
            }
        }
        return false;
	}
	
    /**
     * Lists the names of the values this position holds, in the project's group order. Example:
     * values "A" and "B" give "[A,B]". Returns "" for a null position or when no group has a
     * value.
     */
    private String getGruppenInfos(final LeistungPosition lp) {
		if (lp != null) {
            final List<String> sGruppen = new ArrayList<String>();
            for (Gruppe g : projectCache.getInformation().getGruppe()) {
                String wertRef = GruppenUtil.getGruppeWertRef(lp.getGruppe(), g.getId());
                if (wertRef != null) {
					Gruppe.Wert gw = GruppenUtil.getWert(g, wertRef);
					if (gw != null) {
						sGruppen.add(gw.getName());
					}
				}
            }
            if (!sGruppen.isEmpty()) {
                return "[" + String.join(",", sGruppen) + "]";
            }
        }
        return "";
	}
	
	/**
	 * Rebuilds the mass-reference chooser. Unlike the filter tree, it lists every row (showAll
	 * true) and hides the root.
	 */
	private void updateMassenReferenzPopOver() {
		if (massenReferenzPopOver != null) {
			if (leistungen != null) {
                TreeView<Leistung3TreeItem> treeView = new TreeView<Leistung3TreeItem>();
					
				final TreeItem<Leistung3TreeItem> treeRoot = new TreeItem<Leistung3TreeItem>(new Leistung3TreeItem(null, null));
				treeView.setRoot(treeRoot);
				treeView.setShowRoot(false);
				treeRoot.setExpanded(true);
				
				updateTreeView(treeRoot, null, sortedList, 1, true);				
				treeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<Leistung3TreeItem>>) (observable, oldValue, newValue) -> _lambda$updateMassenReferenzPopOver$53(observable, oldValue, newValue));

				BorderPane bp = new BorderPane();
				bp.setCenter(treeView);				
                
                if (owner != null) {
                    // Half the owner width minus 100: a 1200-wide window gives 500. Without an
                    // owner it is a fixed 400.
                    bp.setPrefWidth(owner.getWidth()/2.0 - 100);
                } else {
                    bp.setPrefWidth(400);
                }
				massenReferenzPopOver.setContentNode(bp);
			}
		}			
	}
	
    /**
     * Recursive. At each depth only rows whose level equals `level` are taken, and each child list
     * is copied and sorted with Position3Comparator, numerically if the project says so. The
     * composed id of each row becomes its children's parent id.
     */
    private void updateTreeView(final TreeItem<Leistung3TreeItem> treeParent, final String parentId, final List<Leistung3> lps, int level, boolean showAll) {
        for (Leistung3 lp : lps) {
            if (lp.getLevel() == level && (showAll || !lp.getSubLeistungen().isEmpty())) {
                final TreeItem<Leistung3TreeItem> treeItem = new TreeItem<Leistung3TreeItem>(new Leistung3TreeItem(lp, parentId));
                treeParent.getChildren().add(treeItem);

                final List<Leistung3> sortedSublist = new ArrayList<Leistung3>(lp.getSubLeistungen());
                sortedSublist.sort(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(projectCache.getInformation()), null));
                	
                updateTreeView(treeItem, lp.getIdComposed(), sortedSublist, level + 1, showAll);
            }
        }
    }

	
    /**
     * Drops references so the closed view can be collected. Final collections and context menus
     * are emptied rather than set to null. Richtpreis editors of this controller and of the
     * previous Preisanalyse and Preiserhebung controllers are cleaned up as well.
     */
    @Override public void clean() {
        LOGGER.info("Clean called");
        owner = null;
        projectCache = null;
        fileProj = null;
        leistungen = null;
        props = null;

        leistungTextController = null;
        leistungZusatzinfoController =  null;
        bilderController = null;

        tblLeistungsverzeichnis = null;
        sortedList = null;
        tblLeistungsverzeichnisContextMenu.getItems().clear();
        tblLeistungsverzeichnisContextMenuEmpty.getItems().clear();
        detailData.clear();
        tableFilter = null;
        nrs = null;
        colGroups.clear();
        colGroupsId.clear();
		
        tblMasse = null;
        tblMasseContextMenu = null;

        leistungDetailsController = null;
		detailDataMassen = null;
		
        cleanupRichtpreisEditors();
        richtpreisEditors.clear();
        if (prevPreisanalyseLayoutController != null) {
            prevPreisanalyseLayoutController.cleanupRichtpreisEditors();
        }
        if (prevPreiserhebungLayoutController != null) {
            prevPreiserhebungLayoutController.cleanupRichtpreisEditors();
        }
    
        searchStage = null;

        gSettings.clear();
        gwSettings.clear();
        wd = null;
        editableBlocked.clear();      
    }

}
