package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.BilderLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.MarktpreisErhebungLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.PreisanalyseLayoutController;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Position3;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Window;

/**
 * Controller for the Leistung3 detail area: it fills the quantity table and the detail, text,
 * image and price tabs for the selected position. In view-only mode it locks them.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {
  
  protected Window owner;
  
 boolean viewOnly;
  
  private final static Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());
  
  ProjectCache projectCache;
  List<LeistungPosition> leistungen;
  Properties props;
  String bauteilUUID;

  
  @FXML
  private LeistungTextLayoutController leistungTextController;
  
  @FXML
  private LeistungZusatzinfoLayoutController leistungZusatzinfoController;
  
  BilderLayoutController bilderController;
  ResourceBundle resourceBundleBilder;
  
  
  
  final ContextMenu tblLeistungsverzeichnisContextMenu = new ContextMenu();
    
  /**
   * When true, the context-menu index walk in updateDetails starts two items earlier.
   */
  final BooleanProperty bpNrsUserDefined = new SimpleBooleanProperty(false);
  
  @FXML
  TableColumn<Leistung3, String> colMassenReferenzInOut;
  
  @FXML
  TableView<Masse3Leistung> tblMasse;
  
  @FXML
  ToolBar toolBarMasse1;
  
  @FXML
  ToolBar toolBarMasse2;
  
  @FXML
  TableColumn<Masse3Leistung, String> colMassenReferenz;
  
  @FXML
  TabPane tabPaneMasseneingabe;
  
  @FXML
  Tab tabDetails;
  
  @FXML
  private LeistungDetailsLayoutController leistungDetailsController;
  
  @FXML
  Tab tabEinheitspreisBerechnung;
  
  @FXML
  Tab tabPreisanalyse;
  
  @FXML
  Tab tabPreiserhebung;
  
  @FXML
  Tab tabLangtext;
  
  @FXML
  Tab tabBild;
  
  
  ObservableList<Masse3Leistung> detailDataMassen;
  /**
   * Keys are row indexes into detailDataMassen, so both must be cleared and filled together.
   */
  final ObservableMap<Integer,Boolean> editableBlocked = FXCollections.observableHashMap();
  
  PreisanalyseLayoutController prevPreisanalyseLayoutController;
  MarktpreisErhebungLayoutController prevPreiserhebungLayoutController;
  
  /**
   * Context-menu items are matched against these exact instances by identity, so the items must be
   * built with these objects for copy and search to stay enabled in view-only mode.
   */
  final KeyCodeCombination copyKeyCodeCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
  final KeyCodeCombination searchKeyCodeCombination = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

  
  private void updatePreisanalyseTab(Leistung3 l3, boolean doViewOnly) {
    tabPreisanalyse.setDisable(!l3.isLeaf());
    
    // Each leaf selection loads a fresh layout, so the previous controller's price editors are
    // released first.
    if (prevPreisanalyseLayoutController!=null) {
      prevPreisanalyseLayoutController.cleanupRichtpreisEditors();
    }
    
    if (l3.isLeaf()) {
      try {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/PreisanalyseLayout");
        FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/PreisanalyseLayout.fxml"), resourceBundle);
        Node node = fxmlLoader.load();
        PreisanalyseLayoutController layoutController  = fxmlLoader.getController();
        // Kept so the next call can release this controller's editors.
        prevPreisanalyseLayoutController = layoutController;
        // read-only unless the position is a new price and editing is allowed
        layoutController.updateData(l3, projectCache.getPreisanalyseDefaults(), props, (node!=null && (!doViewOnly && l3.getNeupreis()!=null && l3.getNeupreis()==true)==false));
        tabPreisanalyse.setContent(node);
      } catch (IOException e) {
        LOGGER.warning(e.getMessage());
        DialogUtil.showAlertDialog(e, owner);
      }
    } else {
      tabPreisanalyse.setContent(null);
    }

  }
  
  private void updatePreiserhebungTab(Leistung3 l3, boolean doViewOnly) {
    tabPreiserhebung.setDisable(!l3.isLeaf());
    
    // Same release-then-reload order as the price analysis tab.
    if (prevPreiserhebungLayoutController!=null) {
      prevPreiserhebungLayoutController.cleanupRichtpreisEditors();
    }
    
    if (l3.isLeaf()) {
      try {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/MarktpreisErhebungLayout");
        FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/MarktpreisErhebungLayout.fxml"), resourceBundle);
        Node node = fxmlLoader.load();
        MarktpreisErhebungLayoutController layoutController  = fxmlLoader.getController();
        prevPreiserhebungLayoutController = layoutController;
        // read-only unless the position is a new price and editing is allowed
        layoutController.updateData(l3, null, props, (node!=null && (!doViewOnly && l3.getNeupreis()!=null && l3.getNeupreis()==true)==false));
        tabPreiserhebung.setContent(node);
      } catch (IOException e) {
        LOGGER.warning(e.getMessage());
        DialogUtil.showAlertDialog(e, owner);
      }
    } else {
      tabPreiserhebung.setContent(null);
    }

  }

  
  private void updatePropertySheets(Leistung3 l3, boolean doViewOnly) {
    Project proj = projectCache.getProject();
    leistungDetailsController.updateDetails(l3, proj, doViewOnly, this);
    
  }
  
  @Override
  public void updateDetailsMasseneingabe(Position3 p3) {
    // Other Position3 types leave the table and toolbars untouched.
    if (p3 instanceof Leistung3) {
      Leistung3 l3 = (Leistung3)p3;
      
      detailDataMassen.clear();
      editableBlocked.clear();
  
      // Everything is re-enabled first; the view-only branch below disables it again.
      if (tblMasse.getContextMenu()!=null) {
        for (MenuItem mi : tblMasse.getContextMenu().getItems()) {
          mi.setDisable(false);
        }
      }
      
      if (l3.isLeaf()) {
        tblMasse.setEditable(true);
        
        toolBarMasse1.setDisable(false);
        for (Node n : toolBarMasse1.getItems()) n.setDisable(false);
        
        toolBarMasse2.setDisable(false);
        for (Node n : toolBarMasse2.getItems()) n.setDisable(false);
        
        // The empty row is added to the position's own list, not only to the view, so a leaf
        // always shows at least one editable row.
        if (l3.l.getMasse().isEmpty()) {
          l3.l.getMasse().add(new Masse());
        }
        
        for (Masse m : l3.l.getMasse()) {
          detailDataMassen.add(new Masse3Leistung(m, l3, projectCache.getInformation().getTeilabschnitt(), projectCache));
        }
        
        
          // Every row index from 0 to size-1 is blocked, matching the rows just added.
          if (viewOnly) {
          for (int i=0; i<detailDataMassen.size(); i++) {
            editableBlocked.put(i, true);
          }
          
          tblMasse.setEditable(false);
          
          toolBarMasse1.setDisable(true);
          for (Node n : toolBarMasse1.getItems()) n.setDisable(true);
          
          toolBarMasse2.setDisable(true);
          for (Node n : toolBarMasse2.getItems()) n.setDisable(true);
          
          if (tblMasse.getContextMenu()!=null) {
            for (MenuItem mi : tblMasse.getContextMenu().getItems()) {
              if (mi.getAccelerator() != copyKeyCodeCombination && mi.getAccelerator() != searchKeyCodeCombination) {
                // viewOnly is always true here, so the remaining items are disabled.
                mi.setDisable(viewOnly);
              }
            }
          }
        }
        
        
        // detailDataMassen holds at least one row here, so the index is never negative.
        tblMasse.scrollTo(detailDataMassen.size()-1);
      } else {
          tblMasse.setEditable(false);
          
          toolBarMasse1.setDisable(true);
          for (Node n : toolBarMasse1.getItems()) n.setDisable(true);
          
          toolBarMasse2.setDisable(true);
          for (Node n : toolBarMasse2.getItems()) n.setDisable(true);
          
          // The list was cleared above, so non-leaf positions show only this placeholder.
          tblMasse.setPlaceholder(new Label(resourceBundleHelper.getResourceString("tbl.placeholder.masseingabeNurBlattpositionen")));
      }
    }
  }

    @Override
  protected void updateDetails(Leistung3 l3) {
    if (viewOnly) {
      // Walks the menu by position. Without user-defined numbers, items 0 and 3 onward are
      // disabled and items 1 and 2 keep their state. With them, i starts at -2, so items 2 and 5
      // onward are disabled and items 0, 1, 3 and 4 keep their state. The search item is never
      // disabled.
      int i=0;      
      if (bpNrsUserDefined!=null && bpNrsUserDefined.get()) {
        i-=2;
      }

      for (MenuItem mi : tblLeistungsverzeichnisContextMenu.getItems()) {
        if ((i==0||i>2) && mi.getAccelerator() != searchKeyCodeCombination) {
          mi.setDisable(viewOnly);
        }
        i++;
      }
    } else {
      for (MenuItem mi : tblLeistungsverzeichnisContextMenu.getItems()) {
        mi.setDisable(false);
      }
    }

    
    // Runs even when no position is selected.
    updateSumMasseSelection();

    
    if (l3!=null) {
      boolean doViewOnly = viewOnly;
      // Effectively final copy for use inside the listeners.
      final boolean fDoViewOnly = doViewOnly;

      tabDetails.setDisable(false);
      tabLangtext.setDisable(false);
      tabBild.setDisable(false);
      
      tabEinheitspreisBerechnung.setDisable(!l3.isLeaf());
      tabPreisanalyse.setDisable(!l3.isLeaf());
      tabPreiserhebung.setDisable(!l3.isLeaf());
      
      // If a price tab is open, the view switches to the tab that holds data for this position.
      // Unit-price calculation wins over the market survey, which wins over price analysis.
      if ((tabPreisanalyse.isSelected() || tabPreiserhebung.isSelected()) && PositionUtil.hasEinheitspreisBerechnung(l3.p)) {
        tabPaneMasseneingabe.getSelectionModel().select(tabEinheitspreisBerechnung);
      } else if ((tabEinheitspreisBerechnung.isSelected() || tabPreisanalyse.isSelected()) && PositionUtil.hasMarktpreisErhebung(l3.p)) {
        tabPaneMasseneingabe.getSelectionModel().select(tabPreiserhebung);
      } else if ((tabEinheitspreisBerechnung.isSelected() || tabPreiserhebung.isSelected()) && PositionUtil.hasPreisanalyse(l3.p)) {
        tabPaneMasseneingabe.getSelectionModel().select(tabPreisanalyse);
      }
      tabPaneMasseneingabe.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
        _lambda$updateDetails$127(l3, fDoViewOnly, doViewOnly, observable, oldValue, newValue);
      });

      updateDetailsMasseneingabe(l3);
      
      updatePropertySheets(l3, doViewOnly);
      
      l3.neupreisProperty().addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
        _lambda$updateDetails$128(l3, fDoViewOnly, doViewOnly, observable, oldValue, newValue);
        
      });
      
      updateEinheitspreisBerechnungTab(l3, doViewOnly);
      
      updatePreisanalyseTab(l3, doViewOnly);
      
      updatePreiserhebungTab(l3, doViewOnly);
      
      
      leistungTextController.updateText(l3, doViewOnly);
      
      leistungZusatzinfoController.updateText(l3, doViewOnly);
      
      
      // The image layout is loaded once and reused for every later position. If loading fails, it
      // is retried on the next call.
      if (bilderController==null) {
        try {
          resourceBundleBilder = ResourceBundle.getBundle("eu/beltelix/myava/BilderLayout");
          FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/BilderLayout.fxml"), resourceBundleBilder);
          Node node = fxmlLoader.load();
          bilderController  = fxmlLoader.getController();
          tabBild.setContent(node);
        } catch (IOException e) {
          LOGGER.warning(e.getMessage());
          DialogUtil.showAlertDialog(e, owner);
        }
      }
      
      // Skipped when the image layout could not be loaded, so the tab keeps its earlier content.
      if (l3.bildProperty()!=null && bilderController!=null) {
        bilderController.updateBilder(l3.getBilder());
      }
      
      tabBild.getContent().setDisable(doViewOnly);
      
    } else {
      // No selection: all editing is locked and the price tabs are emptied.
      tblMasse.setEditable(false);
      
      toolBarMasse1.setDisable(true);
      for (Node n : toolBarMasse1.getItems()) n.setDisable(true);
      
      toolBarMasse2.setDisable(true);
      for (Node n : toolBarMasse2.getItems()) n.setDisable(true);
      
      tabDetails.setDisable(true);
      tabEinheitspreisBerechnung.setDisable(true);
      tabEinheitspreisBerechnung.setContent(null);
      
      tabPreisanalyse.setDisable(true);
      tabPreisanalyse.setContent(null);
      
      tabPreiserhebung.setDisable(true);
      tabPreiserhebung.setContent(null);
      
      tabLangtext.setDisable(true);
      
      tabBild.setDisable(true);
    }
  }
  
  /**
   * True only for 0 to size-1, so an empty list always gives false. A null list throws
   * NullPointerException.
   */
  public boolean indexExists(final List list, final int index) {
      return index >= 0 && index < list.size();
  }

  
  public void updateData(final Project proj, final File parFile, List<LeistungPosition> leistungen, Properties props) {
    // Delegates with null as the fifth argument.
    updateData(proj, parFile, leistungen, props, null);
  }
  
  
  private void makeSureMassenReferenzColumnsAreVisible() {
    // Acts only when no Bauteil is set. The columns are only ever shown here, never hidden.
    if (projectCache!=null && (bauteilUUID==null || bauteilUUID.isEmpty())) {
      boolean hasMR = ProjectUtil.hasMassenReferenz(projectCache.getProject(), bauteilUUID);
      if (hasMR) {
        if (colMassenReferenzInOut!=null && !colMassenReferenzInOut.isVisible()) colMassenReferenzInOut.setVisible(true);
        if (colMassenReferenz!=null && !colMassenReferenz.isVisible()) colMassenReferenz.setVisible(true);
      }
    }
  }
  

}
