package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.BilderLayoutController;
import eu.beltelix.myava.Constants;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.EinheitspreisBerechnungLayoutController;
import eu.beltelix.myava.ImportItemEditorFactory.ImportItem;
import eu.beltelix.myava.ImportItemEditorFactory.PositionSortierungWahl;
import eu.beltelix.myava.ImportItemEditorFactory.SpalteWahl;
import eu.beltelix.myava.ImportItemEditorFactory.TabellenblattWahl;
import eu.beltelix.myava.ImportItemEditorFactory.ZeileWahl;
import eu.beltelix.myava.ImportItemEditorFactory;
import eu.beltelix.myava.Language;
import eu.beltelix.myava.LeistungSearchStage;
import eu.beltelix.myava.Logging;
import eu.beltelix.myava.MarktpreisErhebungLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.PreisanalyseLayoutController;
import eu.beltelix.myava.Resources;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.RichtpreiseLayout3Controller;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Position3;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.beans.PositionAbstract3;
import eu.beltelix.myava.beans.Richtpreis3;
import eu.beltelix.myava.beans.Teilabschnitt;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.BlockedAutoShowComboBoxTableCell;
import eu.beltelix.myava.javafx.BlockedEditCell;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.EditCell;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.WorkIndicatorDialog;
import eu.beltelix.myava.javafx.util.ExcelFileSelector;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.TextFieldUtil;
import eu.beltelix.myava.javafx.util.converter.LeistungTypConverter;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.MyExpressionConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.javafx.util.table.ColumnFilter2;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Gruppe.Wert;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.InfoPositionMerged;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.AvaxUtil;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.ClipboardUtil;
import eu.beltelix.myava.util.ConsistencyUtil;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.GruppenUtil;
import eu.beltelix.myava.util.IconUtil;
import eu.beltelix.myava.util.InfoPositionMergedUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PopOverUtil;
import eu.beltelix.myava.util.Position3CellUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.SearchStrategy;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.WorkingModeUtil;
import eu.beltelix.myava.util.bim.archvision.ArchVisionImporter;
import eu.beltelix.myava.util.bim.archvision.ArchVisionLine;
import eu.beltelix.myava.util.bim.xca.XCAImporter;
import eu.beltelix.myava.util.bim.xca.XCALine;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.excel.ExcelUtil;
import eu.beltelix.myava.util.excel.Kosten32Importer;
import eu.beltelix.myava.util.excel.PriMusImporter;
import eu.beltelix.myava.util.gaeb.Gaeb32x81;
import eu.beltelix.myava.util.gaeb.Gaeb32x82;
import eu.beltelix.myava.util.mdb.ArchitextImporter;
import eu.beltelix.myava.util.mdb.LVImporter;
import eu.beltelix.myava.util.pdf.ExportImportPDF;
import eu.beltelix.myava.util.rpv.ExcelRpv;
import eu.beltelix.myava.util.rpv.OenormA2063;
import eu.beltelix.myava.util.rpv.XMLPwe;
import eu.beltelix.myava.util.rpv.XMLSIX.ListaQuotazioneDescrizione;
import eu.beltelix.myava.util.rpv.XMLSIX.PrezzarioDescrizione;
import eu.beltelix.myava.util.rpv.XMLSIX;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.Pair;
import javafx.util.converter.DefaultStringConverter;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MasterDetailPane;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.PropertySheet;

import xsd.six.Documento;

public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3>
    implements
      Initializable,
      Cleanable,
      RichtpreisAddable,
      MassenUpdatable {

  protected Window                                 owner;

  boolean                                          viewOnly;

  boolean                                          noGroups;

  private static final Logger                      LOGGER            = Logger.getLogger(LeistungLayout3Controller.class.getName());

  static {
    // The file handler is attached only when one is configured. A SecurityException is ignored so
    // that loading the class never fails because of logging.
    try {
      if (Logging.LOGGER_FILE_HANDLER != null) LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
    } catch (SecurityException e) {
      // ignore this
    }
  }

  // Leistungsverzeichnis
  @FXML
  TableView<Leistung3>                             tblLeistungsverzeichnis;
  @FXML
  TableColumn<Leistung3, String>                   colNr;
  Map<LeistungPositionUtil.LeistungUID, String>    nrs;
  boolean                                          columnNrVisible;

  final BooleanProperty                            bpNrsUserDefined  = new SimpleBooleanProperty(false);

  @FXML
  MenuButton                                       mbRichtpreise;
  @FXML
  Button                                           buttonAddPreisposition;

  // Massgeometrieeingabe
  @FXML
  TableView<Masse3Leistung>                        tblMasse;
  ContextMenu                                      tblMasseContextMenu;

  @FXML
  Tab                                              tabDetails;

  @FXML
  Button                                           buttonAddKategorie;
  @FXML
  Button                                           buttonAddUnterkategorie;
  @FXML
  Button                                           buttonAddHauptposition;
  @FXML
  Button                                           buttonAddPosition;
  @FXML
  Button                                           buttonAddUnterposition;

  /**
   * handleRichtpreise clears this list before each add, so it holds at most one editor.
   */
  final List<RichtpreiseLayout3Controller>         richtpreisEditors = new ArrayList<>();

  LeistungSearchStage<Leistung3>                   searchStage       = null;

  Properties                                       props;

  /**
   * These static fields are shared by all controller instances and start as null.
   */
  static Integer                                   prevDatenAbZeile  = null;
  static Integer                                   prevKodex         = null;
  static Integer                                   prevKurzDe        = null;
  static Integer                                   prevKurzIt        = null;
  static Integer                                   prevLangDe        = null;
  static Integer                                   prevLangIt        = null;
  static Integer                                   prevEinheitspreis = null;
  static Integer                                   prevEinheitspreisDelta    = null;
  static Integer                                   prevEinheitDe     = null;
  static Integer                                   prevEinheitIt     = null;
  static Integer                                   prevNeupreis      = null;
  static Integer                                   prevEventualPosition      = null;
  static Integer                                   prevGruppe        = null;
  static Integer                                   prevMasseA        = null;
  static Integer                                   prevMasseB        = null;
  static Integer                                   prevMasseC        = null;
  static Integer                                   prevMasseD        = null;
  static Integer                                   prevMasseE        = null;
  static Integer                                   prevMasseF        = null;
  static Integer                                   prevMasseDatenAbZeile = null;
  static Integer                                   prevMasseKodex        = null;
  static Integer                                   prevMasseKurzDe       = null;
  static Integer                                   prevMasseKurzIt       = null;
  static Integer                                   prevMasseBerechnungA  = null;
  static Integer                                   prevMasseBerechnungB  = null;
  static Integer                                   prevMasseBerechnungC  = null;
  static Integer                                   prevMasseBerechnungD  = null;
  static Integer                                   prevMasseBerechnungE  = null;
  static Integer                                   prevMasseBerechnungF  = null;
  static Integer                                   prevMasseTeilabschnitt = null;

  final ObservableMap<Integer, Boolean>            editableBlocked   = FXCollections.observableHashMap();

  PreisanalyseLayoutController                     prevPreisanalyseLayoutController;
  MarktpreisErhebungLayoutController               prevPreiserhebungLayoutController;

  int                                              indexGruppenStart = -1;

  /**
   * These are the options for user-defined numbering. START_NUMBER is stored under the key
   * "NUMBER", which is also the label shown in the property sheet.
   */
  public static class UserdefinedNrsOptions extends HashMap<String, ObjectProperty<Object>> {
    private static final long serialVersionUID = -5338867113751585554L;

    public final static String PREFIX = "PREFIX";
    public final static String START_NUMBER  = "NUMBER";
    public final static String SUFFIX = "SUFFIX";
  };

  private Leistung3    leistungRoot;

  /**
   * CONTROL_DOWN means the Ctrl key on every platform, not the platform shortcut key.
   */
  final KeyCodeCombination copyKeyCodeCombination    = new KeyCodeCombination(KeyCode.C,
      KeyCombination.CONTROL_DOWN);
  final KeyCodeCombination pasteKeyCodeCombination   = new KeyCodeCombination(KeyCode.V,
      KeyCombination.CONTROL_DOWN);
  final KeyCodeCombination cutKeyCodeCombination     = new KeyCodeCombination(KeyCode.X,
      KeyCombination.CONTROL_DOWN);
  final KeyCodeCombination searchKeyCodeCombination  = new KeyCodeCombination(KeyCode.F,
      KeyCombination.CONTROL_DOWN);

  /**
   * The factory is created once per controller and reused on every updateData call.
   */
  final Callback<TableView<Leistung3>, TableRow<Leistung3>> tblLeistungsverzeichnisRowFactory =
      tableView -> buildRow(tableView);

  final Callback<TableView<Masse3Leistung>, TableRow<Masse3Leistung>> tblMasseRowFactory = new Callback<TableView<Masse3Leistung>, TableRow<Masse3Leistung>>() {
    @Override
    public TableRow<Masse3Leistung> call(TableView<Masse3Leistung> tableView) {
      final TableRow<Masse3Leistung> row = new TableRow<>();
      row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(tblMasseContextMenu));
      // The mass table fills only the second slot of the ContextMenus pair.
      tableView.setUserData(new ShortcutHandler.ContextMenus(null, tblMasseContextMenu));
      return row;
    }
  };

  /**
   * This combines the text, additional-info, details and main bundles so that one bundle serves
   * all parts of the layout.
   */
  public static ResourceBundle getResourceBundle() {
    ResourceBundle resourceBundleText = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungTextLayout");
    ResourceBundle resourceBundleZusatzinfo = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungZusatzinfoLayout");
    ResourceBundle resourceBundleDetails = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout");
    ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungLayout3");
    return new CombinedResourceBundle(Arrays.asList(resourceBundleText, resourceBundleZusatzinfo, resourceBundleDetails, resourceBundle));
  }

  /**
   * The add buttons, the Richtpreis menu and the Preisposition button are hidden and also
   * unmanaged, so they leave no gap in the layout. Before FXML injection only the flag is stored;
   * the null check on buttonAddKategorie stands in for all the injected controls.
   */
  public void setViewOnly(boolean viewOnly) {
    this.viewOnly = viewOnly;

    if (buttonAddKategorie != null) {
      buttonAddKategorie.setVisible(!viewOnly);
      buttonAddUnterkategorie.setVisible(!viewOnly);
      buttonAddHauptposition.setVisible(!viewOnly);
      buttonAddPosition.setVisible(!viewOnly);
      buttonAddUnterposition.setVisible(!viewOnly);
      buttonAddKategorie.setManaged(!viewOnly);
      buttonAddUnterkategorie.setManaged(!viewOnly);
      buttonAddHauptposition.setManaged(!viewOnly);
      buttonAddPosition.setManaged(!viewOnly);
      buttonAddUnterposition.setManaged(!viewOnly);
      mbRichtpreise.setVisible(!viewOnly);
      mbRichtpreise.setManaged(!viewOnly);
      buttonAddPreisposition.setVisible(!viewOnly);
      buttonAddPreisposition.setManaged(!viewOnly);
      tabDetails.setDisable(viewOnly);
    }
  }

  public void setNoGroups(boolean noGroups) {
    this.noGroups = noGroups;
  }

  /**
   * colNr must already be injected. The map is kept as passed, not copied by this method.
   */
  public void setColumnNrVisibile(boolean visible, Map<LeistungPositionUtil.LeistungUID, String> nrs, boolean nrsUserDefined) {
    this.columnNrVisible = visible;
    this.bpNrsUserDefined.set(nrsUserDefined);
    this.colNr.setVisible(visible);
    this.nrs = nrs;
  }

  public void setOwner(Window owner) {
    this.owner = owner;
  }

  @Override
  protected Window getOwner() {
    return owner;
  }

  /**
   * Closes every registered editor, skipping null entries, and then empties the list.
   */
  void cleanupRichtpreisEditors() {
    for (RichtpreiseLayout3Controller re : richtpreisEditors)
      if (re != null) re.doClose();
    richtpreisEditors.clear();
  }

  /**
   * After this, a later search opens a new stage.
   */
  void cleanupSearchWindow() {
    if (searchStage != null) searchStage.close();
    searchStage = null;
  }

  /**
   * When the given node is removed from its parent, the Richtpreis editors and the search window
   * are closed so they do not outlive the view. A null node registers nothing.
   */
  public void setOwnerParent(Node node) {
    if (node != null) node.parentProperty().addListener((observable, oldParent, newParent) -> {
      if (newParent == null) {
        cleanupRichtpreisEditors();
        cleanupSearchWindow();
      }
    });
  }

  /**
   * This moves the single selected mass row one place up in the Leistung's mass list. It does
   * nothing on the first row. Selecting several rows shows a hint instead, and any exception is
   * shown as an alert.
   */
  @FXML
  protected void handleMasseMoveUp() {
    try {
      ObservableList<Masse3Leistung> selectedItems = tblMasse.getSelectionModel().getSelectedItems();
      if (selectedItems != null && !selectedItems.isEmpty()) {
        if (selectedItems.size() == 1) {
          Masse3Leistung ti = selectedItems.getFirst();
          int index = ti.l3.l.getMasse().indexOf(ti.m);
          if (index > 0) {
            Collections.swap(ti.l3.l.getMasse(), index, index - 1);

            // The details are rebuilt from the Leistung selection only when exactly one item is
            // selected. Otherwise the details are cleared.
            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) updateDetailsMasseneingabe(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
            else updateDetailsMasseneingabe(null);

            // This selects the moved row again at its new place.
            TableUtil.scrollToAndSelect(tblMasse, index - 1);
          }
        } else {
          Alert alert = new Alert(Alert.AlertType.INFORMATION, resourceBundleHelper.getResourceString("lbl.nurEineZeileWaehlen"));
          if (owner != null) alert.initOwner(owner);
          alert.showAndWait();
        }
      }
    } catch (Exception e) {
      DialogUtil.showAlertDialog(e, owner);
    }
  }

  /**
   * This works the same as move-up, one place down. It does nothing on the last row.
   */
  @FXML
  protected void handleMasseMoveDown() {
    try {
      ObservableList<Masse3Leistung> selectedItems = tblMasse.getSelectionModel().getSelectedItems();
      if (selectedItems != null && !selectedItems.isEmpty()) {
        if (selectedItems.size() == 1) {
          Masse3Leistung ti = selectedItems.getFirst();
          int index = ti.l3.l.getMasse().indexOf(ti.m);
          if (index != ti.l3.l.getMasse().size() - 1) {
            Collections.swap(ti.l3.l.getMasse(), index, index + 1);

            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) updateDetailsMasseneingabe(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
            else updateDetailsMasseneingabe(null);

            TableUtil.scrollToAndSelect(tblMasse, index + 1);
          }
        } else {
          Alert alert = new Alert(Alert.AlertType.INFORMATION, resourceBundleHelper.getResourceString("lbl.nurEineZeileWaehlen"));
          if (owner != null) alert.initOwner(owner);
          alert.showAndWait();
        }
      }
    } catch (Exception e) {
      DialogUtil.showAlertDialog(e, owner);
    }
  }

  /**
   * Only one Richtpreis editor is kept open. Earlier editors are closed before the new one is
   * registered. The list is then read on a daemon thread so the window can appear at once, and the
   * daemon flag keeps the thread from holding the JVM open. A non-blank hint is appended to the
   * window title.
   */
  protected void handleRichtpreise(URL urlRP, String hint) {
    try {
      LOGGER.info("Trying to load Richtpreise");

      ResourceBundle resourceBundle = RichtpreiseLayout3Controller.getResourceBundle();

      FXMLLoader fxmlLoader = new FXMLLoader(
              Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"),
              resourceBundle);

      Node node = fxmlLoader.load();
      final RichtpreiseLayout3Controller layoutController = fxmlLoader.getController();
      layoutController.setLeistungAddable(this);

      StackPane root = new StackPane();
      Scene scene = new Scene(root);

      Stage stage = new Stage();
      stage.setTitle("myAVA " + resourceBundle.getString("title.richtpreise"));
      if (hint != null && !hint.trim().isEmpty()) stage.setTitle(stage.getTitle() + " " + hint);
      stage.setScene(scene);
      if (Resources.IMAGE_MYAVA_ICO != null) stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));

      // This must run before the add below. Otherwise the editor being opened would be closed and
      // dropped together with the old ones.
      cleanupRichtpreisEditors();

      richtpreisEditors.add(layoutController);

      root.getChildren().add(node);

      Task<Void> task = new Task<Void>() {

        @Override
        protected Void call() throws Exception {

          RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(urlRP);
          LOGGER.info("Load RPV: " + rpv);
          layoutController.updateData(rpv, hint, props);

          return null;
        }

        // Task.failed() runs on the JavaFX application thread, so the alert dialog can be shown
        // from here directly.
        @Override
        protected void failed() {
          LOGGER.warning("handleRichtpreise() failed with " + getException());
          DialogUtil.showAlertDialog(getException(), owner);
        }
      };
      Thread th = new Thread(task);
      th.setDaemon(true);
      th.start();

      layoutController.showStage(stage, owner);
    } catch (Exception e) {
      DialogUtil.showAlertDialog(e, owner);
    }
  }

  /**
   * This adds a comparison column filled from another Richtpreis list. Each call inserts one more
   * column at the far left with id "col" + name; existing columns with the same name are not
   * replaced.
   */
  protected void handleRichtpreiseVergleich(URL urlRP, String name) {
    try {
      LOGGER.info("Trying to load Richtpreise vergleich");

      Task<Void> task = new Task<Void>() {

        @Override
        protected Void call() throws Exception {

          RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(urlRP);
          LOGGER.info("Load RPV: " + rpv);
          // The same flag must go to both the map builder and the cell lookup, or keys built
          // without the Kodex prefix will not match.
          boolean ignoreKodexPrefix = true;
          Map<String, RichtpreisPosition> rpMap = RichtpreisUtil.getRichtpreisPositionMap(rpv, ignoreKodexPrefix);

          // The TableView may only be changed on the JavaFX application thread, so the column is
          // added there once the list has loaded in the background.
          Platform.runLater(() -> {
            ObservableList<TableColumn<Leistung3, ?>> columns = tblLeistungsverzeichnis.getColumns();

            TableColumn<Leistung3, String> colVergleich = new TableColumn<>(name);
            colVergleich.setId("col" + name);
            colVergleich.setPrefWidth(50);
            columns.addFirst(colVergleich);
            colVergleich.setSortable(false);
            colVergleich.setCellValueFactory(cellData -> cellData.getValue().rpvVergleichProperty(rpMap, ignoreKodexPrefix));

            updateTableFilter();
          });

          return null;
        }

        @Override
        protected void failed() {
          LOGGER.warning("handleRichtpreiseVergleich() failed with " + getException());
          DialogUtil.showAlertDialog(getException(), owner);
        }
      };
      Thread th = new Thread(task);
      th.setDaemon(true);
      th.start();
    } catch (Exception e) {
      DialogUtil.showAlertDialog(e, owner);
    }
  }

  /**
   * This numbers the selected leaf items with prefix + running number + suffix. Defaults are an
   * empty prefix, start 1 and an empty suffix. Nothing happens when the selection is empty.
   */
  protected void handleButtonUserdefinedNrs() {
    try {
      ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
      if (selectedItems != null && !selectedItems.isEmpty()) {

        PropertySheet propertySheet = new PropertySheet();

        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);

        final UserdefinedNrsOptions udo = new UserdefinedNrsOptions();
        udo.put(UserdefinedNrsOptions.PREFIX, new SimpleObjectProperty<Object>(""));
        udo.put(UserdefinedNrsOptions.START_NUMBER, new SimpleObjectProperty<Object>(Integer.valueOf(1)));
        udo.put(UserdefinedNrsOptions.SUFFIX, new SimpleObjectProperty<Object>(""));

        propertySheet.getItems().add(new UserdefinedNrItem("PREFIX", udo.get(UserdefinedNrsOptions.PREFIX)));
        propertySheet.getItems().add(new UserdefinedNrItem("NUMBER", udo.get(UserdefinedNrsOptions.START_NUMBER)));
        propertySheet.getItems().add(new UserdefinedNrItem("SUFFIX", udo.get(UserdefinedNrsOptions.SUFFIX)));

        Optional<ButtonType> result = showDialog(propertySheet);
        result.ifPresent(buttonType -> {
          // The dialog offers only OK and CANCEL, so in practice only OK applies the numbers.
          // Closing the dialog any other way changes nothing.
          if (ButtonType.OK == buttonType || ButtonType.APPLY == buttonType) {

            // A null prefix or suffix counts as empty; other values are trimmed.
            String prefix = (String) udo.get(UserdefinedNrsOptions.PREFIX).getValue();
            if (prefix == null) prefix = "";
            else
              prefix = prefix.trim();
            // A null start number falls back to 1.
            Integer number = (Integer) udo.get(UserdefinedNrsOptions.START_NUMBER).getValue();
            int nr = 1;
            if (number != null) nr = number.intValue();
            String suffix = (String) udo.get(UserdefinedNrsOptions.SUFFIX).getValue();
            if (suffix == null) suffix = "";
            else
              suffix = suffix.trim();

            // Numbers follow selection order, and non-leaf items are skipped without using up a
            // number. Example: prefix "A", start 5, suffix "/b" and three leaves with a group
            // between them give A5/b, A6/b, A7/b.
            for (Leistung3 l3 : selectedItems) {
              if (l3.isLeaf()) {
                l3.setNr(prefix + nr + suffix);
                nr++;
              }
            }
          }
        });
      }
    } catch (Exception e) {
      DialogUtil.showAlertDialog(e, owner);
    }
  }

  /**
   * The dialog is modal with OK and CANCEL and is owned by the owner window when one is set.
   */
  private Optional<ButtonType> showDialog(Node node) {
    Dialog<ButtonType> dialog = new Dialog<ButtonType>();

    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    BorderPane borderPane = new BorderPane();
    borderPane.setCenter(node);

    dialog.getDialogPane().setContent(borderPane);

    if (owner != null) dialog.initOwner(owner);

    return dialog.showAndWait();
  }
	
	ProjectCache projectCache;
	
	List<LeistungPosition> leistungen;
	
	ObservableList<Leistung3> detailData = FXCollections.observableArrayList();
	TableFilter2<Leistung3> tableFilter;
	
	@FXML
	Button bMassenReferenz;
	final PopOver massenReferenzPopOver = new PopOver();
	
	/**
	 * Exports the selected Leistungen to the clipboard together with all their ancestors below the
	 * root, so that a paste can rebuild the hierarchy. Each entry keeps the parent id taken from
	 * its composed id.
	 */
	protected void handleButtonCopy(boolean exportMassen) {
		try {			
			ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

			if (selectedItems != null && !selectedItems.isEmpty()) {
				
				List<ClipboardUtil.ParentIdLeistung> leistungen2Export = new ArrayList<ClipboardUtil.ParentIdLeistung>();
				
				for (Leistung3 l3 : selectedItems) {		
					
					if (l3.getParent() instanceof Leistung3) {
						Leistung3 parent = (Leistung3) l3.getParent();
						// Walks upward until it reaches the root or a parent that is not a
						// Leistung3.
						while (parent != null && parent != getLeistungRoot()) {
							String parentParentId = ClipboardUtil.getParentId(parent.getIdComposed());
							ClipboardUtil.ParentIdLeistung pil = new ClipboardUtil.ParentIdLeistung(parentParentId, parent.l);
							// Skips an ancestor that another selected item has already collected,
							// as judged by ParentIdLeistung equality.
							if (!leistungen2Export.contains(pil)) {
								leistungen2Export.add(pil);
							}
							if (parent.getParent() instanceof Leistung3) {
								parent = (Leistung3) parent.getParent();
							} else {
								parent = null;
							}
						}
					}
					
					LeistungPosition l = l3.l;

					String parentId = ClipboardUtil.getParentId(l3.getIdComposed());
					ClipboardUtil.ParentIdLeistung pil = new ClipboardUtil.ParentIdLeistung(parentId, l);
					leistungen2Export.add(pil);
				}
				
				// A paste calls addEntry in list order, so this sort order is also the order in
				// which entries are re-added.
				Collections.sort(leistungen2Export);
				
				ClipboardUtil.exportLeistungen(leistungen2Export, exportMassen);
			} 

		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}		
	}
	
    @FXML
    protected void handleButtonPaste() {
    	try {
    		if (!viewOnly) {
    			List<ClipboardUtil.ParentIdLeistung> leistungen2Import = ClipboardUtil.importLeistungen();
    			
    			// Each entry is added under its stored parent id, in clipboard order.
    			for (ClipboardUtil.ParentIdLeistung l : leistungen2Import) {
    				addEntry(l.parentId, l.leistung);
    			}
    		}
    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}
    }
    
    /**
     * Creates one new price position from the last copied Richtpreis and gives it the Massen of
     * the last copied Leistung. Without a copied Richtpreis nothing is added. Without a copied
     * Leistung, massen stays null.
     */
    protected void handleButtonPasteAs() {
        try {
        	if (!viewOnly) {
	        	List<Masse> massen = null;
	        	
	        	List<ClipboardUtil.ParentIdLeistung> leistungen2Import = ClipboardUtil.importLeistungen();
				if (!leistungen2Import.isEmpty()) {
					//only the last one is added
					ClipboardUtil.ParentIdLeistung toImport = leistungen2Import.getLast();
					massen = toImport.leistung.getMasse();
				}
				
				List<ClipboardUtil.ParentIdRichtpreis> richtpreise2Import = ClipboardUtil.importRichtpreise();
				if (!richtpreise2Import.isEmpty()) {
					//only the last one is added					
					ClipboardUtil.ParentIdRichtpreis toImport = richtpreise2Import.getLast();
					// For example, parent "01.02" and id "003" give "01.02.003". A null parent
					// uses the id alone.
					String id = (toImport.parentId == null) ? toImport.richtpreis.getId() : toImport.parentId + "." + toImport.richtpreis.getId();
					// Works on a deep copy, so the clipboard object is not changed by setId or
					// setNeupreis.
					RichtpreisPosition rp = ProjectSerDes.deepCopyJAXB(toImport.richtpreis);
					rp.setId(getInitialKodex(id));
					rp.setNeupreis(Boolean.TRUE);
					
					handleAddPreisposition(rp, massen);
				}
        	}			
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

	protected void handleButtonSearch() {
		try {
			// Only one search stage is kept open at a time.
			if (searchStage != null && searchStage.isShowing()) {
				return;
			}
			
			List<Leistung3> sortedFilteredData = new ArrayList<Leistung3>();
			for (Leistung3 lvg : tableFilter.getFilteredList()) {
				if (containedInFilteredList(lvg)) {
					sortedFilteredData.add(lvg);
				}
			}
			// The comparator sorts codes numerically or as text, depending on the project
			// information.
			sortedFilteredData.sort(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(projectCache.getInformation()), null));
			
			this.searchStage = new LeistungSearchStage<Leistung3>();
			searchStage.handleButtonSearch(sortedFilteredData, tblLeistungsverzeichnis, owner, projectCache.getInformation());
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

    protected void handleButtonDelete(boolean copy) {
    	if (!viewOnly) {
    		// The copy runs before removeLeistung asks for confirmation, so the clipboard is
    		// filled even if the user cancels.
    		if (copy) {
    			handleButtonCopy(false);
    		}
    		removeLeistung();
    	}
    }

	/**
	 * Duplicates selected leaf positions under their own parent. If any group is selected, nothing
	 * is duplicated and an information dialog is shown instead.
	 */
	@FXML
    protected void handleButtonDuplicate() {
    	try {
    		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

    		if (selectedItems != null && !selectedItems.isEmpty()) {
    			
    			boolean allLeafs = true;
    			List<Leistung3> selectedItemsNow = new ArrayList<Leistung3>();
    			for (Leistung3 l3 : selectedItems) {
    				if (!l3.isLeaf()) {
    					allLeafs = false;
    				} else {
    					selectedItemsNow.add(l3);
    				}
    			}
    			
    			if (allLeafs) {
	    			for (Leistung3 l3 : selectedItemsNow) {
	    				LeistungPosition lp = ProjectSerDes.deepCopyJAXB(l3.l);
	    				// The duplicate must not carry the original's Massenreferenz id.
	    				lp.setMassenReferenzId(null);
	    				addEntry(l3.getParent().getIdComposed(), lp);
	    			}
    			} else {
    				DialogUtil.showInformationDialog(
    						resourceBundleHelper.getResourceString("dlg.duplizieren.title"), 
    						resourceBundleHelper.getResourceString("dlg.duplizieren.headerText"), 
    						resourceBundleHelper.getResourceString("dlg.duplizieren.contentText"), 
    						owner);
    			}
    		} 

    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}		
    }

	@FXML
	protected void handleAddMasse() {
		try {
			if (!viewOnly) {
				Masse newMasse = new Masse();
				addMasse(newMasse);
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}	

	private void addMasse(Masse newMasse) {
		addMasse(newMasse, false);
	}
	
	/**
	 * Requires a selected Leistung. The new Masse goes right after the selected Masse row. With no
	 * selection, or with the last row selected, it is appended. For example, with 3 rows and row 1
	 * selected it is inserted at 2; with row 2 selected it is appended at 3. With removeFirstEmpty
	 * set, a single all-unset row is replaced instead of kept.
	 */
	private void addMasse(Masse newMasse, boolean removeFirstEmpty) {
		Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get();
		int selIndex = tblMasse.getSelectionModel().getSelectedIndex();
		if (selIndex >= 0 && selIndex < l3.l.getMasse().size() - 1) {
			l3.l.getMasse().add(selIndex + 1, newMasse);
			TableUtil.scrollToAndSelect(tblMasse, selIndex + 1);
		} else {
			if (removeFirstEmpty && (l3.l.getMasse().size() == 1) && (MassenUtil.isAllUnset(l3.l.getMasse().getFirst()))) {
				l3.l.getMasse().clear();
			}
			l3.l.getMasse().add(newMasse);
			TableUtil.scrollToAndSelect(tblMasse, l3.l.getMasse().size() -1 );
		}

		updateDetails(l3);
	}
	
	@FXML
	protected void handleAddZwischensumme() {
		try {
			if (!viewOnly) {			
				Masse newMasse = new Masse();
				newMasse.setZwischensumme(Boolean.TRUE);				
				addMasse(newMasse);
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}		
	}

	@FXML
    protected void handleAddMassenReferenz() {
		try {
			if (!viewOnly) {
				LOGGER.info("Try to add Massenreferenz");
				// The popover opens only when there are Leistungen and it is not already showing.
				if (leistungen != null && !leistungen.isEmpty() && !massenReferenzPopOver.isShowing()) {
					updateMassenReferenzPopOver();
					massenReferenzPopOver.show(bMassenReferenz);			
				}
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
    }

	@FXML
	protected void handleCopyMasse() {
		try {
			ObservableList<Masse3Leistung> selectedItems = tblMasse.getSelectionModel().getSelectedItems();

			if (selectedItems != null && !selectedItems.isEmpty()) {
				List<Masse> massen = new ArrayList<Masse>();
				boolean isMassenReferenz = false;
				for (Masse3Leistung m3 : selectedItems) {
					massen.add(m3.m);
					if (MassenUtil.isMassenReferenz(m3.m)) {
						isMassenReferenz = true;
					}
				}
				
				// This is only an information message. The Massen are exported either way.
				if (isMassenReferenz) {
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					alert.setHeaderText(resourceBundleHelper.getResourceString("lbl.kopierenMassenReferenzInfo"));					
					if (owner != null) {
						alert.initOwner(owner);
					}
					
					alert.showAndWait();
				}
				
				ClipboardUtil.exportMassen(massen, projectCache.getInformation().getTeilabschnitt());
			} 

		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handlePasteMasse() {
		try {
			if (!viewOnly) {
				List<Masse> massen = ClipboardUtil.importMassen(projectCache.getInformation().getTeilabschnitt());
				
				List<Leistung3> selItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
				// Pastes only when exactly one Leistung is selected and the clipboard holds
				// Massen.
				if (selItems != null && selItems.size() == 1 && !massen.isEmpty()) {
					Leistung3 l3 = selItems.getFirst();					
					int selIndex = tblMasse.getSelectionModel().getSelectedIndex();
					// For example, with rows [a, empty, c] and row 1 selected, the empty row is
					// removed and the paste starts at 1. With row 0 selected, the paste starts at
					// 1. With row 2 (the last) selected, the Massen are appended.
					if (selIndex >= 0 && selIndex < l3.l.getMasse().size() - 1) {
						//replace the selected position if it is empty, otherwise insert after it
						if (MassenUtil.isAllUnset(l3.l.getMasse().get(selIndex))) {
							l3.l.getMasse().remove(selIndex);
						} else {
							selIndex++;
						}
						l3.l.getMasse().addAll(selIndex, massen);
						
						// Selects the last pasted row.
						TableUtil.scrollToAndSelect(tblMasse, selIndex + massen.size() - 1);
					} else {
						//append at the end, replacing an empty last position
						if (!l3.l.getMasse().isEmpty()) {
							int lastIndex = l3.l.getMasse().size() - 1;
							if (MassenUtil.isAllUnset(l3.l.getMasse().get(lastIndex))) {
								l3.l.getMasse().remove(lastIndex);
							}
						}
						
						l3.l.getMasse().addAll(massen);
						
						TableUtil.scrollToAndSelect(tblMasse, l3.l.getMasse().size() -1 );
					}
					
					updateDetails(l3);
				} 
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}
	
	/**
	 * Deleting rows that are all unset needs no confirmation and never copies them. Otherwise the
	 * user must confirm with OK, and only then is the optional copy made.
	 */
	protected void handleDeleteMasse(boolean copy) {
		try {
			if (!viewOnly) {				
				ObservableList<Masse3Leistung> selectedItems = tblMasse.getSelectionModel().getSelectedItems();
	
				if (selectedItems != null && !selectedItems.isEmpty()) {
					
					int cntUnsets = 0;
					for (Masse3Leistung m3 : selectedItems) {
						if (MassenUtil.isAllUnset(m3.m)) {
							cntUnsets++;
						}
					}										
	
					if (cntUnsets != selectedItems.size()) {
						Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
						alert.setTitle(resourceBundleHelper.getResourceString("lbl.loeschen"));
						
						String msg = resourceBundleHelper.getResourceString("lbl.loeschePositionen", selectedItems.size());
						alert.setHeaderText(msg);
						alert.setContentText(resourceBundleHelper.getResourceString("lbl.fortfahren"));					
						if (owner != null) {
							alert.initOwner(owner);
						}
						
						Optional<ButtonType> result = alert.showAndWait();
						if ((result.isPresent()) && (result.get() == ButtonType.OK)) {
						    //remove
						} else {
						    // else don't remove
							return;
						}
						
						if (copy) {
							handleCopyMasse();
						}
					}
	
					// The index is read before the removal so the same position can be selected
					// again afterwards.
					int selIndex = tblMasse.getSelectionModel().getSelectedIndex();
					
					Leistung3 l3MassenReferenz = null;
					for (Masse3Leistung m3 : selectedItems) {
						// Each row is removed from its own Leistung, so a selection may span
						// several Leistungen.
						m3.l3.l.getMasse().remove(m3.m);
						if (MassenUtil.isMassenReferenz(m3.m)) {
							l3MassenReferenz = m3.l3;
						}
					}
					
					// Removing a Massenreferenz row triggers a project-wide cleanup and refreshes
					// the reference info on every row. Only the last affected Leistung has its
					// Betrag recalculated.
					if (l3MassenReferenz != null) {	
						ProjectUtil.doCleanUpMassenReferenzen(projectCache.getProject());
						l3MassenReferenz.updateBetrag();
						updateMassenReferenz(l3MassenReferenz.l.getMassenReferenzId());					
						for (Leistung3 l3 : detailData) {
							l3.updateMassenReferenzInfo();
						}
					}
					
					// Details are refreshed for the Leistung of the first selected row only.
					updateDetails(selectedItems.getFirst().l3);
	
					if (selIndex >= 0) {
						//restore the selection
						tblMasse.getSelectionModel().select(selIndex);
						tblMasse.scrollTo(selIndex);
					}
				} 
			}			
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleRemoveMasse() {
		handleDeleteMasse(false);
	}
    
    /**
     * Applies the value to every leaf below the given item, but only to leaves that pass the
     * current table filter.
     */
    void updateArbeitskategorie(String arbeitskategorie, Leistung3 ti) {
    	if (ti.isLeaf()) {
    		if (containedInFilteredList(ti)) {
    			ti.setArbeitskategorie(arbeitskategorie);
    		}
    	} else {
    		for (Leistung3 child : ti.getSubLeistungen()) {
				updateArbeitskategorie(arbeitskategorie, child);
			}
    	}
    }
    
    void updateArbeitskategorie(String arbeitskategorie) {
    	try {
    		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
    		if (selectedItems != null && !selectedItems.isEmpty()) {
    			for (Leistung3 ti : selectedItems) {
    				updateArbeitskategorie(arbeitskategorie, ti);
    			}
    		} 
    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}
    }
    
    private boolean containedInFilteredList(Leistung3 l3) {
    	return tableFilter.getFilteredList().contains(l3);
    }
    
    private void updateTyp(LeistungTyp lt, Leistung3 ti) {
    	if (ti.isLeaf()) {
    		if (containedInFilteredList(ti)) {
    			ti.setTyp(lt);
    		}
    	} else {
    		for (Leistung3 child : ti.getSubLeistungen()) {
				updateTyp(lt, child);
			}
    	}
    }
    
    void updateTyp(LeistungTyp lt) {
    	try {
    		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
    		if (selectedItems != null && !selectedItems.isEmpty()) {
    			for (Leistung3 ti : selectedItems) {
    				updateTyp(lt, ti);
    			}
    		} 
    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}
    }
        
    private void updateGruppe(Gruppe g, String wert, Leistung3 ti) {
        if (ti.isLeaf()) {
        	if (containedInFilteredList(ti)) {
    			String gruppeId = g.getId();
    			ti.setGruppe(gruppeId, wert);
        	}
    	} else {
    		for (Leistung3 child : ti.getSubLeistungen()) {
				updateGruppe(g, wert, child);
			}
    	}
    }
    
    void updateGruppe(Gruppe g, String wert) {
    	try {
    		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
    		if (selectedItems != null && !selectedItems.isEmpty()) {
    			for (Leistung3 ti : selectedItems) {
    				updateGruppe(g, wert, ti);
    			}
    		} 
    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}
    }

	/**
	 * Deletion is refused if any selected Leistung has a non-empty Massenreferenz id. Otherwise
	 * the user must confirm, and the message mentions sub-positions when a group is selected.
	 */
	void removeLeistung() {

		try {
			ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

			if (selectedItems != null && !selectedItems.isEmpty()) {

				boolean hasDependentMassenReferenzen = false;
				for (Leistung3 l3 : selectedItems) {
					if (l3.l != null) {
						if (l3.l.getMassenReferenzId() != null && !l3.l.getMassenReferenzId().isEmpty()) {
							hasDependentMassenReferenzen = true;
							break;
						}
					}
				}
				if (hasDependentMassenReferenzen) {
					Alert alert = new Alert(Alert.AlertType.WARNING);
					alert.setHeaderText(resourceBundleHelper.getResourceString("lbl.loeschenNichtMoeglichMassenReferenz"));
					if (owner != null) {
						alert.initOwner(owner);
					}

					alert.showAndWait();
					return;
				}

				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setTitle(resourceBundleHelper.getResourceString("lbl.loeschen"));

				String msg = resourceBundleHelper.getResourceString("lbl.loeschePositionen", selectedItems.size());
				boolean notLeaf = false;
				for (Leistung3 ti : selectedItems) {
					if (!ti.isLeaf()) {
						notLeaf = true;
					}										
				}
				if (notLeaf) {
					msg += "\n(" + resourceBundleHelper.getResourceString("lbl.loeschePositionenSub") + ")";
				}
				alert.setHeaderText(msg);
				alert.setContentText(resourceBundleHelper.getResourceString("lbl.fortfahren"));
				if (owner != null) {
					alert.initOwner(owner);
				}

				Optional<ButtonType> result = alert.showAndWait();
				if ((result.isPresent()) && (result.get() == ButtonType.OK)) {
					// Works on a copy, because removing from detailData may change the live
					// selection list.
					List<Leistung3> til = new ArrayList<Leistung3>(selectedItems);																			
					removeLeistungen(til);								
					ProjectUtil.doCleanUpMassenReferenzen(projectCache.getProject());							
					
					for (Leistung3 l3 : detailData) {
						l3.updateMassenReferenzInfo();
					}

					tblLeistungsverzeichnis.getSelectionModel().clearSelection();
					tblLeistungsverzeichnis.refresh();
				}
			} 

		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}		
	}
    
	void removeLeistungen(List<Leistung3> til) {				
		for (Leistung3 ti : til) {					
			if (ti.getParent() != null) {						
				removeLeistungUI(ti);					

				// A parent without p is the root, so the position is removed from the top-level
				// list. Otherwise it is removed from the parent's child list.
				if (ti.getParent().p == null) {
					leistungen.remove(ti.l);
				} else if (ti.getParent() instanceof Leistung3 l3p) {
					l3p.l.getLeistung().remove(ti.l);
				}

				if (ti.getParent() instanceof Leistung3 l3p) {
					l3p.getSubLeistungen().remove(ti);
				}
				
				// Parent sums are recalculated after the child is gone.
				ti.getParent().updateBetrag();
				ti.updateBetrag();
			}

		}		
	}
    
    /**
     * Removes the descendants first and then the item itself, from detailData only. The model
     * lists are left untouched.
     */
    void removeLeistungUI(Leistung3 l3) {
    	if (!l3.getSubLeistungen().isEmpty()) {
    		for (Leistung3 sub : l3.getSubLeistungen()) {
    			removeLeistungUI(sub);
    		}
    	}
    	
    	detailData.remove(l3);
    }
    
    /**
     * Returns the first entry with an equal id. Returns null if either argument is null or nothing
     * matches.
     */
    LeistungPosition getChildEntry(List<LeistungPosition> leistungen, LeistungPosition l) {
		if (leistungen != null && l != null) {
			for (LeistungPosition ll : leistungen) {
				if (ll.getId().equals(l.getId())) {
					return ll;
				}
			}
		}
		
		return null;
	}
    
    /**
     * Searches from the end, so among equal composed ids the last one in detailData wins. Returns
     * null if none matches.
     */
    Leistung3 findLeistung(String id) {
    	for (int i=detailData.size(); i-->0;) {				
			Leistung3 l3 = detailData.get(i);
			if (l3.getIdComposed().equals(id)) {
				return l3;
			}
    	}
		
		return null;
    }

	/**
	 * Entry shown when choosing a new parent: composed id plus short description in the current
	 * language. Leaves get a marker that depends on whether a unit price is set.
	 */
	final static class CodexName {
		final Leistung3 l3;
		final String idComposed;
		public CodexName(Leistung3 l3) {
			this.l3 = l3;
			this.idComposed = l3.getIdComposed();
		}
		public String toString() {
			String desc;
			if (LanguageResourceBundle.getLocalee() == Locale.ITALY)
				desc = l3.getDescriptionShortIt();
			else
				desc = l3.getDescriptionShortDe();

			if (desc != null && !desc.isEmpty()) {
				// Descriptions over 100 characters are cut. A 150-character text becomes its first
				// 100 characters plus "...".
				int newLen = Math.min(100, desc.length());
				if (newLen != desc.length()) {
					desc = desc.substring(0, newLen) + "...";
				}
			}

			// A null description leaves just the id. An empty one leaves the id with a trailing
			// space.
			String s = idComposed + (desc == null ? "" : " " + desc);
			if (l3.isLeaf())
				if (l3.getEinheitspreis() != null)
					s += " (\u20AC)";
				else
					s += " (\uD83C\uDF41)";

			return s;
		}
	}

	@Override
	public void add(String parentId, RichtpreisPosition parent, RichtpreisPosition rp, Options options) {
		add(parentId, parent, rp, options, false);
	}

	/**
	 * With useCurrentGroups and exactly one selected row, its type, work category and group values
	 * are copied onto the new position.
	 */
	public Leistung3 add(String parentId, RichtpreisPosition parent, RichtpreisPosition rp, Options options, boolean onlyIfChildDoesNotExists) {
		LeistungPosition l = RichtpreisUtil.toLeistungPosition(rp);

		// Get the groups of one selected Leistung and add them
		if (options != null && options.useCurrentGroups()) {
			ObservableList<Leistung3> sel = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
			if (sel != null && sel.size() == 1) {
				Leistung3 l3 = sel.getFirst();
				if (l3.getTyp() != null) {
					l.setTyp(l3.getTyp());
				}
				if (l3.getArbeitskategorie() != null) {
					l.setArbeitskategorie(l3.getArbeitskategorie());
				}
				for (Gruppe gr : projectCache.getInformation().getGruppe()) {
					String gruppe = l3.getGruppe(gr.getId());
					if (gruppe != null && !gruppe.isEmpty()) {
						PositionGruppe lg = new PositionGruppe();
						lg.setRef(gr.getId());
						String wertRef = null;
						for (Gruppe.Wert w : gr.getWert()) {
							// A group value is matched by name to a Wert id. The last match wins,
							// and a value with no matching Wert is left out.
							if (gruppe.equals(w.getName())) {
								wertRef = w.getId();
							}
						}
						if (wertRef != null) {
							lg.setWertRef(wertRef);
							l.getGruppe().add(lg);
						}
					}
				}
			}
		}
		return addEntry(parentId, l, onlyIfChildDoesNotExists);
	}

	/**
	 * The children are copied and then detached from l before l is added, so each child goes in
	 * through addEntry and its own duplicate checks. If l itself was not added, its children fall
	 * back to the root, where adding is forced.
	 */
	public void addEntryWithChildren(String parentId, LeistungPosition l) {
		Leistung3 l3Added = null;
		if (parentId == null || parentId.isEmpty()) {
			l3Added = addEntry(getLeistungRoot(), l, false, true);
		} else {
			l3Added = addEntry(parentId, l);
		}

		if (!l.getLeistung().isEmpty()) {
			List<LeistungPosition> children = new ArrayList<>(l.getLeistung());
			l.getLeistung().clear();

			for (LeistungPosition lChild : children) {
				addEntryWithChildren(l3Added == null ? null : l3Added.getIdComposed(), lChild);
			}
		}
	}

	public Leistung3 addEntry(String parentId, LeistungPosition l) {
		return addEntry(parentId, l, false);
	}

	/**
	 * A null or empty parentId means the root. An id that findLeistung cannot resolve adds nothing
	 * and returns null.
	 */
	public Leistung3 addEntry(String parentId, LeistungPosition l, boolean onlyIfChildDoesNotExists) {
		LOGGER.info("Find Item for: " + parentId);
		Leistung3 parent;
		if (parentId == null || parentId.isEmpty()) {
			parent = getLeistungRoot();
		} else {
			parent = findLeistung(parentId);
		}
		if (parent != null) {
			return addEntry(parent, l, onlyIfChildDoesNotExists);
		}
		return null;
	}

	/**
	 * Compares ids through StringUtil.compare. A null parent counts as having no such child.
	 */
	private boolean childDoesNotExist(LeistungPosition parent, String childId) {
		if (parent != null) {
			for (LeistungPosition lp : parent.getLeistung()) {
				if (StringUtil.compare(lp.getId(), childId) == 0) {
					return false;
				}
			}
		}
		return true;
	}

	public Leistung3 addEntry(Leistung3 parent, LeistungPosition l, boolean onlyIfChildDoesNotExists) {
		return addEntry(parent, l, onlyIfChildDoesNotExists, false);
	}

	/**
	 * Adding is refused when a child with the same id already exists under parent, with these
	 * exceptions. If the existing one is a leaf below a non-root parent, the new entry is added
	 * anyway. Otherwise it is added only when forced or when both the existing and the new entry
	 * are leaves. At the root the existing entry is looked up in leistungen, not in a parent's
	 * children.
	 */
	public Leistung3 addEntry(Leistung3 parent, LeistungPosition l, boolean onlyIfChildDoesNotExists, boolean forceAddingIt) {
		Leistung3 l3Added = null;

		if (parent != null) {
			LeistungPosition prev;
			if (parent == getLeistungRoot()) {
				prev = getChildEntry(leistungen, l);
			} else {
				prev = getChildEntry(parent.l.getLeistung(), l);
			}

			if (prev == null) {
				if (onlyIfChildDoesNotExists) {
					if (childDoesNotExist(parent.l, l.getId())) {
						l3Added = addPositionToParent(parent, l);
					}
				} else {
					l3Added = addPositionToParent(parent, l);
				}
			} else {
				// Currently, one entry with same id exists.
				// There are only two possibilities:
				// 1) The existing one is a leaf -> then it allways make sense to add the new one (folder position)
				// 2) The new one is a leaf -> only add it, if the existing one already exists as leaf -> otherwise, don't add it (because the existing one is the "sub tree")
				if (prev.getLeistung().isEmpty() && parent != getLeistungRoot()) {
					if (onlyIfChildDoesNotExists) {
						if (childDoesNotExist(parent.l, l.getId())) {
							l3Added = addPositionToParent(parent, l);
						}
					} else {
						l3Added = addPositionToParent(parent, l);
					}
				} else {
					boolean prevLeaf = prev.getLeistung().isEmpty();
					boolean newLeaf = l.getLeistung().isEmpty();
					if (forceAddingIt || (prevLeaf && newLeaf)) {
						// Both are leaves -> add it
						l3Added = addPositionToParent(parent, l);
					}
				}
			}
		}

		if (l3Added != null) {
			int index = tableFilter.getFilteredList().indexOf(l3Added);
			TableUtil.scrollTo(tblLeistungsverzeichnis, index);
			// The row is marked as new for 2000 ms. Then the flag is cleared and the table
			// refreshed so the marking goes away.
			l3Added.recentlyAdded = true;

			PauseTransition highlight = new PauseTransition(Duration.millis(2000));
			Leistung3 finalL3Added = l3Added;
			highlight.setOnFinished(event -> {
				finalL3Added.recentlyAdded = false;
				tblLeistungsverzeichnis.refresh();
			});
			highlight.play();
		}

		return l3Added;
	}

	/**
	 * The selection picks the parent. A row one level above thisLevel becomes the parent. A row at
	 * thisLevel gives its own parent, and the row is returned as the reference entry. For level 2
	 * with a single top entry, the first table row is used. Otherwise an information dialog is
	 * shown and both values are null. The pair itself is never null.
	 */
	protected Pair<LeistungPosition, Leistung3> getSelectedParent(int thisLevel) {
		LeistungPosition selected = null;
		Leistung3 parent = null;

		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

		if (selectedItems.size() == 1 && selectedItems.getFirst().getLevel() == thisLevel -1) {
			parent = selectedItems.getFirst();
		} else if (selectedItems.size() == 1 && selectedItems.getFirst().getLevel() == thisLevel) {
			Leistung3 rp3ToInsert = selectedItems.getFirst();
			selected = rp3ToInsert.l;
			if (rp3ToInsert.getParent() instanceof Leistung3) {
				parent = (Leistung3) rp3ToInsert.getParent();
			}
		} else if (thisLevel == 2 && leistungen.size() == 1 && !tblLeistungsverzeichnis.getItems().isEmpty()) {
			parent = tblLeistungsverzeichnis.getItems().getFirst();
		} else {
			DialogUtil.showInformationDialog(
					resourceBundleHelper.getResourceString("dlg.positionEinfuegen.title"),
					resourceBundleHelper.getResourceString("dlg.positionEinfuegen.headerText"),
					resourceBundleHelper.getResourceString("dlg.positionEinfuegen.contentText"),
					owner
			);
		}

		return new Pair<>(selected, parent);
	}

	@FXML
	protected void handleButtonKategorie() {
		try {
			LOGGER.info("handleButtonKategorie");
			int thisLevel = 1;
			LeistungPosition selected = null;

			ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

			if (selectedItems.size() == 1 && selectedItems.getFirst().getLevel() == thisLevel) {
				selected = selectedItems.getFirst().l;
			}
			// Level 1 entries always go directly under the root. A selected level 1 row is only
			// passed as the reference entry.
			addEntry(getLeistungRoot(), createLeistung(null, selected, thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonUnterkategorie() {
		try {
			LOGGER.info("handleButtonUnterkategorie");
			int thisLevel = 2;

			Pair<LeistungPosition, Leistung3> selectedParent = getSelectedParent(thisLevel);
			if (selectedParent != null && selectedParent.getValue() != null)
				addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonHauptposition() {
		try {
			LOGGER.info("handleButtonHauptposition");
			int thisLevel = 3;

			Pair<LeistungPosition, Leistung3> selectedParent = getSelectedParent(thisLevel);
			if (selectedParent != null && selectedParent.getValue() != null)
				addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonPosition() {
		try {
			LOGGER.info("handleButtonPosition");
			int thisLevel = 4;

			Pair<LeistungPosition, Leistung3> selectedParent = getSelectedParent(thisLevel);
			if (selectedParent != null && selectedParent.getValue() != null)
				addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonUnterposition() {
		try {
			LOGGER.info("handleButtonUnterposition");
			int thisLevel = 5;

			Pair<LeistungPosition, Leistung3> selectedParent = getSelectedParent(thisLevel);
			if (selectedParent != null && selectedParent.getValue() != null)
				addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonPreisposition() {
		try {
			LOGGER.info("handleButtonPreisposition");

			RichtpreisPosition rp = new RichtpreisPosition();
			// "01.01.01" is used when not exactly one row is selected.
			rp.setId(getInitialKodex("01.01.01"));
			rp.setNeupreis(Boolean.TRUE);
			handleAddPreisposition(rp, null);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	/**
	 * With exactly one row selected, the next free id among its siblings is proposed and prefixed
	 * with the parent's composed id. For example, a parent "01.02" gives "01.02.<next>". Otherwise
	 * def is returned unchanged.
	 */
	String getInitialKodex(String def) {
		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
		String initialId = def;

		if (selectedItems.size() == 1) {
			Leistung3 l3 = selectedItems.getFirst();
			int level = l3.getLevel();
			LeistungPosition parent = null;
			String idPrefix = null;
			if (l3.getParent() instanceof Leistung3 l3Parent) {
				idPrefix = l3Parent.getIdComposed();
				parent = l3Parent.l;
			}
			List<String> siblingIds = getListOfSiblings(parent);
			initialId = PositionUtil.getNextId(siblingIds, l3.getId(), level);
			if (idPrefix != null && !idPrefix.trim().isEmpty())
				initialId = idPrefix + "." + initialId;
		}

		return initialId;
	}

	/**
	 * After OK, an id like "01. 02..03" is split on dots and blank parts are dropped, giving 01,
	 * 02 and 03. Missing groups 01 and 01.02 are created only if no such child exists. rp is then
	 * renamed to "03" and added under "01.02".
	 */
	void handleAddPreisposition(RichtpreisPosition rp, List<Masse> massen) throws IOException {
		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		ResourceBundle resourceBundleDetails = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout");
		final FXMLLoader fxmlLoaderDetails = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout.fxml"), resourceBundleDetails);
		Node nodeDetails = fxmlLoaderDetails.load();
		LeistungDetailsLayoutController layoutControllerDetails = fxmlLoaderDetails.getController();

		ResourceBundle resourceBundleText = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungTextLayout");
		final FXMLLoader fxmlLoaderText = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungTextLayout.fxml"), resourceBundleText);
		Node nodeText = fxmlLoaderText.load();
		LeistungTextLayoutController layoutControllerText = fxmlLoaderText.getController();

		BorderPane bp = new BorderPane();
		bp.setTop(nodeDetails);

		VBox vbox = new VBox();
		vbox.setPadding(new Insets(10, 10, 0, 10));
		vbox.getChildren().add(nodeText);
		bp.setCenter(vbox);

		CheckBox checkBoxMassen = new CheckBox();
		if (massen != null && !massen.isEmpty()) {
			BigDecimal bdMasse = MassenUtil.getMasse(massen, projectCache);
			if (bdMasse != null) {
				VBox vboxMassen = new VBox();
				vboxMassen.setPadding(new Insets(10, 10, 0, 10));
				checkBoxMassen.setText(resourceBundleHelper.getResourceString("lbl.mitMassen") + ": " + bdMasse.toPlainString());
				checkBoxMassen.setSelected(true);
				vboxMassen.getChildren().add(checkBoxMassen);
				bp.setBottom(vboxMassen);
			}
		}

		Richtpreis3 p3 = new Richtpreis3(null, rp);

		layoutControllerDetails.setForbiddenChars(null);
		layoutControllerDetails.updateDetails(p3, null, false, null);
		layoutControllerText.updateText(p3, false);

		dialog.getDialogPane().setContent(bp);

		// Deferred so the focus request runs after the dialog content has been laid out.
		Platform.runLater(() -> {
			if (layoutControllerDetails.kodexEditor != null)
				layoutControllerDetails.kodexEditor.requestFocus();
		});

		if (owner != null)
			dialog.initOwner(owner);

		Optional<ButtonType> result = dialog.showAndWait();
		result.ifPresent(buttonType -> {
			if (ButtonType.OK == buttonType || ButtonType.APPLY == buttonType) {
				// ... user chose OK
				if (rp.getId() != null && !rp.getId().trim().isEmpty()) {
					String composedId = rp.getId().trim();
					String[] ids = composedId.split(Pattern.quote("."));
					List<String> lids = new ArrayList<>();
					for (String id : ids) {
						id = id.trim();
						if (!id.isEmpty())
							lids.add(id);
					}

					String parentId = null;
					RichtpreisPosition parent = null;
					for (int i = 0; i < lids.size() - 1; i++) {
						String id = lids.get(i);
						RichtpreisPosition rpi = new RichtpreisPosition();
						rpi.setId(id);
						rpi.setNeupreis(Boolean.TRUE);

						add(parentId, parent, rpi, new RichtpreisAddable.Options(), true);
						parent = rpi;
						parentId = parentId == null ? id : parentId + "." + id;
					}
					rp.setId(lids.getLast());
					Leistung3 l3 = add(parentId, parent, rp, new Options(), false);
					// checkBoxMassen starts unselected and is only shown when a total could be
					// computed, so quantities are attached only when the box was shown and left
					// ticked.
					if (l3 != null && checkBoxMassen.isSelected()) {
						if (massen != null)
							l3.l.getMasse().addAll(massen);
						l3.updateBetrag();
					}
				}
			}
		});
	}

	/**
	 * Adds a child one level below the single selected row. With no or several rows selected,
	 * nothing happens and no dialog is shown.
	 */
	protected void handleButtonSub() {
		LOGGER.info("handleButtonSub");
		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
		if (selectedItems.size() == 1) {
			Leistung3 parent = selectedItems.getFirst();
			int thisLevel = parent.getLevel()+1;
			addEntry(parent, createLeistung(parent.l, null, thisLevel), false);
		}
	}

	/**
	 * Offers every entry except the ones being moved and their descendants, so nothing can be
	 * moved under itself.
	 */
	List<CodexName> getPossibleNewParents(List<String> composedIdsToMove) {
		List<CodexName> newParents = new ArrayList<>();
		for (Leistung3 l3 : detailData) {
			CodexName cn = new CodexName(l3);

			// Now remove all codes that comes from the selected detail entry that should be moved
			boolean inSubHierarchy = false;
			for (String composedIdToMove : composedIdsToMove) {
				// The "." suffix keeps a move of "01.1" from also excluding "01.10".
				if (cn.idComposed.equals(composedIdToMove) || cn.idComposed.startsWith(composedIdToMove + ".")) {
					inSubHierarchy = true;
					break;
				}
			}

			if (!inSubHierarchy)
				newParents.add(cn);
		}

		// Sorting is plain string order, so "01.10" comes before "01.2".
		newParents.sort((a, b) -> {
			if (a != null && b != null) {
				return a.idComposed.compareTo(b.idComposed);
			}
			return 0;
		});
		return newParents;
	}

	File fileProj;

	// -------------------------------------------------------------------------
	// Table start
	// -------------------------------------------------------------------------

	@FXML
	TableColumn<Leistung3, String> colDescriptionShortDe;

	@FXML
	TableColumn<Leistung3, String> colDescriptionShortIt;

	@FXML
	TableColumn<Leistung3, BigDecimal> colEinheitspreisDelta;

	@FXML
	TableColumn<Masse3Leistung, String> colBeschreibungDe;

	@FXML
	TableColumn<Masse3Leistung, String> colBeschreibungIt;

	final Map<Gruppe, ComboBox<AvaxUtil.GruppeWahl>> gSettings = new HashMap<>();

	final Map<Gruppe.Wert, ComboBox<AvaxUtil.GruppeWertWahl>> gwSettings = new HashMap<>();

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
		List<String> siblingIds = new ArrayList<>(siblings.size());
		for (LeistungPosition lp : siblings) {
			siblingIds.add(lp.getId());
		}
		return siblingIds;
	}

	/**
	 * The new id is derived from the sibling ids, the selected position and the level. Placeholder
	 * short texts are set in German and Italian.
	 */
	LeistungPosition createLeistung(LeistungPosition parent, LeistungPosition selected, int level) {
		List<String> siblingIds = getListOfSiblings(parent);

		String selectedId = selected != null ? selected.getId() : null;
		String id = PositionUtil.getNextId(siblingIds, selectedId, level);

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

	protected void handleTableMasseWidthChange(Number newTableWidthValue) {
		if (tblMasse != null) {
			TableUtil.adjustColumnsToGrow(tblMasse, newTableWidthValue, 120, colBeschreibungDe, colBeschreibungIt);
		}
	}

	protected void reloadTableLeistungsverzeichnisWidthChange() {
		handleTableLeistungsverzeichnisWidthChange(tblLeistungsverzeichnis.widthProperty().get());
	}

	protected void handleTableLeistungsverzeichnisWidthChange(Number newTableWidthValue) {
		if (tblLeistungsverzeichnis != null) {
			TableUtil.adjustColumnsToGrow(tblLeistungsverzeichnis, newTableWidthValue, 150, colDescriptionShortDe,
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
										.addListener((observable, oldValue, newValue) -> onGruppeWahlChanged(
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
	String bauteilUUID;
	@FXML
	TableColumn<Masse3Leistung, Teilabschnitt> colTeilabschnitt;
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
					List<PrezzarioDescrizione> prezzarioDescrizioni = XMLSIX.getPrezzarioDescrizione(doc.getPrezzario());
					ChoiceDialog<PrezzarioDescrizione> dialog = new ChoiceDialog<>(prezzarioDescrizioni.getFirst(),
							prezzarioDescrizioni);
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
	} // WorkIndicatorDialog, while importing...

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
				wd.addTaskEndNotification(taskResult -> {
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
							ObservableList<TableColumn<BIMUpdateProperty, ?>> columns = table.getColumns();

							TableColumn<BIMUpdateProperty, BIMUpdateType> typCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.typ")); // $NON-NLS-1$
							typCol.setCellValueFactory(cellData -> getTypeCellValue((TableColumn.CellDataFeatures) cellData));
							typCol.setPrefWidth(100);
							columns.add(typCol);

							TableColumn<BIMUpdateProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.kodex")); // $NON-NLS-1$
							kodexCol.setCellValueFactory(cellData -> getKodexCellValue((TableColumn.CellDataFeatures) cellData));
							kodexCol.setPrefWidth(140);
							columns.add(kodexCol);

							TableColumn<BIMUpdateProperty, String> value1Col = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.alt")); // $NON-NLS-1$
							value1Col.setCellValueFactory(cellData -> xcaValue1CellValue((TableColumn.CellDataFeatures) cellData));
							value1Col.setPrefWidth(235);
							columns.add(value1Col);

							TableColumn<BIMUpdateProperty, String> value2Col = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.neu")); // $NON-NLS-1$
							value2Col.setCellValueFactory(cellData -> xcaValue2CellValue((TableColumn.CellDataFeatures) cellData));
							value2Col.setPrefWidth(235);
							columns.add(value2Col);

							TableColumn<BIMUpdateProperty, String> hintCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.hinweis")); // $NON-NLS-1$
							hintCol.setCellValueFactory(cellData -> xcaHintCellValue((TableColumn.CellDataFeatures) cellData));
							hintCol.setPrefWidth(50);
							columns.add(hintCol);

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
				wd.addTaskEndNotification(taskResult -> {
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
							ObservableList<TableColumn<BIMUpdateProperty, ?>> columns = table.getColumns();

							TableColumn<BIMUpdateProperty, BIMUpdateType> typCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.typ")); // $NON-NLS-1$
							typCol.setCellValueFactory(cellData -> archVisionTypeCellValue((TableColumn.CellDataFeatures) cellData));
							typCol.setPrefWidth(100);
							columns.add(typCol);

							TableColumn<BIMUpdateProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.kodex")); // $NON-NLS-1$
							kodexCol.setCellValueFactory(cellData -> archVisionKodexCellValue((TableColumn.CellDataFeatures) cellData));
							kodexCol.setPrefWidth(140);
							columns.add(kodexCol);

							TableColumn<BIMUpdateProperty, String> value1Col = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.alt")); // $NON-NLS-1$
							value1Col.setCellValueFactory(cellData -> archVisionValue1CellValue((TableColumn.CellDataFeatures) cellData));
							value1Col.setPrefWidth(235);
							columns.add(value1Col);

							TableColumn<BIMUpdateProperty, String> value2Col = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.neu")); // $NON-NLS-1$
							value2Col.setCellValueFactory(cellData -> archVisionValue2CellValue((TableColumn.CellDataFeatures) cellData));
							value2Col.setPrefWidth(235);
							columns.add(value2Col);

							TableColumn<BIMUpdateProperty, String> hintCol = new TableColumn<>(resourceBundleHelper.getResourceString("dlg.import.bim.tbl.column.hinweis")); // $NON-NLS-1$
							hintCol.setCellValueFactory(cellData -> archVisionHintCellValue((TableColumn.CellDataFeatures) cellData));
							hintCol.setPrefWidth(50);
							columns.add(hintCol);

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
	static ExcelRpv.PositionSortierung prevPositionReihenfolge = null;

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

			            	// The table is changed on the FX thread; this task runs on its own thread.
			            	Platform.runLater(() -> {
			            	importFlat(lpsFlat);
			            	
			            	// The project data is refreshed with bauteilUUID only when a group
			            	// column was chosen; with -1 only importFlat runs.
			            	if (gruppeCol >= 0) {
				            	updateData(projectCache.getProject(), fileProj, leistungen, props, bauteilUUID);
			            	}
			            	});
			            	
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
            final ObjectProperty<Object> sopTabellenblatt = new SimpleObjectProperty<>(initialSheetIndex);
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
                    wd.addTaskEndNotification(taskResult -> wd = null);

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
                            final Map<String, List<Masse>> massenByKodex =
                                    ExcelRpv.importMassen(fis, sheetIndex, datenAbZeile, kodexCol, teilabschnittCol, kurzbeschreibungDeCol, kurzbeschreibungItCol, berechnungACol, berechnungBCol, berechnungCCol, berechnungDCol, berechnungECol, berechnungFCol);
// End of all time consuming stuff, now update the project in the UI thread

                            Platform.runLater(() -> {
                                final Project proj = projectCache.getProject();
                                final List<String> notFound = ExcelRpv.addMassenAndAlignTeilabschnitte(massenByKodex, proj);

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
                                    for (final String kodex : massenByKodex.keySet()) {
                                        final List<Masse> massen = massenByKodex.get(kodex);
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
	
    //--------------------------------------------------------Content

    @FXML
    private LeistungTextLayoutController leistungTextController;

	@FXML
	private LeistungZusatzinfoLayoutController leistungZusatzinfoController;

    BilderLayoutController bilderController;

	SortedList<Leistung3> sortedList;

	final ContextMenu tblLeistungsverzeichnisContextMenu = new ContextMenu();
final ContextMenu tblLeistungsverzeichnisContextMenuEmpty = new ContextMenu();

	final List<TableColumn<Leistung3, String>> colGroups = new ArrayList<TableColumn<Leistung3, String>>();
	final Map<TableColumn<Leistung3, String>, String> colGroupsId = new HashMap<TableColumn<Leistung3, String>, String>();
	PopOver filterPopOver;

	
	//--------------------------------------------------Details 
	@FXML
    private LeistungDetailsLayoutController leistungDetailsController;
	ObservableList<Masse3Leistung> detailDataMassen;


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
			btOk.addEventFilter(ActionEvent.ACTION, event -> preventImportAnlageClosing(tabPane, fileSelector2De,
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
					(ChangeListener<TreeItem<Leistung3TreeItem>>) (observable, oldValue, newValue) -> onFilterTreeSelectionChanged(observable, oldValue, newValue));

				BorderPane bp = new BorderPane();
				bp.setCenter(treeView);
						
				
				Button bResetAll = new Button(resourceBundleHelper.getResourceString("button.filter.resetall"));
				Button bCollapseMain = new Button(resourceBundleHelper.getResourceString("button.filter.collapsemain"));

				BorderPane bpBottom = new BorderPane();
				bpBottom.setPadding(new Insets(10,10,10,10));
				bpBottom.setLeft(bResetAll);
				bpBottom.setRight(bCollapseMain);			
				bp.setBottom(bpBottom);
				
				bResetAll.setOnAction((ActionEvent e) -> onFilterResetAll(e));
				
				bCollapseMain.setOnAction((ActionEvent e) -> onFilterCodexReset(e));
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
				treeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<Leistung3TreeItem>>) (observable, oldValue, newValue) -> onMassenReferenzTreeSelectionChanged(observable, oldValue, newValue));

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

	// Tab Positionen / Leistungen
    @FXML
    MasterDetailPane mdpLeistungsverzeichnis;
    @FXML
    ToggleGroup filterToggleGroup;
    @FXML
    ToggleButton toggleButtonFilterKategorien;
    @FXML
    TableColumn<Leistung3, String> colLevel;
    @FXML
    TableColumn<Leistung3, String> colId;
    @FXML
    TableColumn<Leistung3, LeistungTyp> colTyp;
    @FXML
	TableColumn<Leistung3, String> colNeupreis;
    @FXML
    TableColumn<Leistung3, String> colArbeitskategorie;
	@FXML
	TableColumn<Leistung3, Boolean> colBild;
	@FXML
	TableColumn<Leistung3, String> colMasseinheitDe;
	@FXML
	TableColumn<Leistung3, String> colMasseinheitIt;
	@FXML
	TableColumn<Leistung3, BigDecimal> colEinheitspreis;
	@FXML
	TableColumn<Leistung3, BigDecimal> colEinheitspreisWithDelta;
	@FXML
	TableColumn<Leistung3, BigDecimal> colMasseDelta;
	@FXML
	TableColumn<Leistung3, BigDecimal> colMasse;
    @FXML
    TableColumn<Leistung3, String> colMassenReferenzInOut;
    @FXML
    TableColumn<Leistung3, BigDecimal> colBetrag;
	@FXML
	TableColumn<Leistung3, Boolean> colLeaf;
    @FXML
    MenuButton mbRichtpreiseVergleich;
    @FXML
	Button bFilterKodex;
	@FXML
	TableColumn<Masse3Leistung, String> colID;
	@FXML
    TableColumn<Masse3Leistung, String> colMassenReferenz;
	@FXML
	TableColumn<Masse3Leistung, String> colA;
	@FXML
	TableColumn<Masse3Leistung, String> colB;
	@FXML
	TableColumn<Masse3Leistung, String> colC;
	@FXML
	TableColumn<Masse3Leistung, String> colD;
	@FXML
	TableColumn<Masse3Leistung, String> colE;
	@FXML
	TableColumn<Masse3Leistung, String> colF;
	@FXML
	TableColumn<Masse3Leistung, String> colFormel;
	@FXML
	TableColumn<Masse3Leistung, BigDecimal> colErgebnis;
	@FXML
	TableColumn<Masse3Leistung, BigDecimal> colMasseBetrag;
    @FXML
	TabPane tabPaneMasseneingabe;
    @FXML
    TextField labelSum;
    @FXML
    TextField labelSumSelected;
    @FXML
    TextField labelSumMasseSelectedBetrag;
    @FXML
    TextField labelSumMasseSelected;

    /**
     * Wraps handleAddMasse as a Callable so it can be handed to the editable quantity cells. It
     * returns null because the result type is Void.
     */
    class CallableAdd implements Callable<Void> {
    	@Override
    	public Void call() {
    		handleAddMasse();
    		return null;
    	}
    }

	/**
	 * Wires all columns, menus and listeners for both tabs. The FXML loader calls it once. Calling
	 * it again would append the " (de)"/" (it)" header suffixes and the menu entries a second
	 * time.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		LOGGER.info("Init called");
		this.resourceBundleHelper = new ResourceBundleHelper(resources);

		toggleButtonFilterKategorien.setGraphic(IconUtil.getIconFilterKategorien());

        tabPaneMasseneingabe.getStylesheets().add("styles/disabledLighter.css");

		// Tab Positionen / Leistungen
        mdpLeistungsverzeichnis.getStylesheets().add("styles/copyable-text.css");

        TextFieldUtil.initCopyableLabel(labelSum);
        TextFieldUtil.initCopyableLabel(labelSumSelected);
        TextFieldUtil.initCopyableLabel(labelSumMasseSelectedBetrag);
        TextFieldUtil.initCopyableLabel(labelSumMasseSelected);

        // if the language is italian then swap the beschreibung deutsch with beschreibung italien columns
		Locale locale = LanguageResourceBundle.getLocalee();
		// This compares references, so it matches only when getLocalee returns the Locale.ITALY
		// constant itself.
		if (locale == Locale.ITALY)
		{
			// Moves the German description column one place to the right, behind the column that
			// follows it. colBeschreibungDe must be in tblMasse and must not be the last column;
			// otherwise remove(-1) or add(i + 1) throws.
			int i = tblMasse.getColumns().indexOf(colBeschreibungDe);
			tblMasse.getColumns().add(i + 1, tblMasse.getColumns().remove(i));
		}

		// Richtpreise
		mbRichtpreiseVergleich.setVisible(true);
		// Managed as well as visible, so the button also takes space in the layout.
		mbRichtpreiseVergleich.setManaged(true);

		// The same resources fill two menus: one applies a price list, the other compares against
		// it. Each menu gets its own MenuItem instances.
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			// Without this, underscores in resource names would be parsed as mnemonic markers
			// instead of being shown.
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> onRichtpreiseSelected(rpr, event));
			mbRichtpreise.getItems().add(mi);
		}
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> onRichtpreiseVergleichSelected(rpr, event));
			mbRichtpreiseVergleich.getItems().add(mi);
		}

		Menu mProvinzBZAltRPV = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_BZ_ALT));
		mProvinzBZAltRPV.setMnemonicParsing(false);
		mbRichtpreise.getItems().add(mProvinzBZAltRPV);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ_ALT)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> onRichtpreiseSelected2(rpr, event));
			mProvinzBZAltRPV.getItems().add(mi);
		}
		Menu mProvinzBZAltRPVVergleich = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_BZ_ALT));
		mProvinzBZAltRPVVergleich.setMnemonicParsing(false);
		mbRichtpreiseVergleich.getItems().add(mProvinzBZAltRPVVergleich);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ_ALT)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> onRichtpreiseVergleichSelected2(rpr, event));
			mProvinzBZAltRPVVergleich.getItems().add(mi);
		}

		Menu mProvinzTNRPV = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_TN));
		mProvinzTNRPV.setMnemonicParsing(false);
		mbRichtpreise.getItems().add(mProvinzTNRPV);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_TN)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> onRichtpreiseSelected3(rpr, event));
			mProvinzTNRPV.getItems().add(mi);
		}
		Menu mProvinzTNRPVVergleich = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_TN));
		mProvinzTNRPVVergleich.setMnemonicParsing(false);
		mbRichtpreiseVergleich.getItems().add(mProvinzTNRPVVergleich);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_TN)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> onRichtpreiseVergleichSelected3(rpr, event));
			mProvinzTNRPVVergleich.getItems().add(mi);
		}

		Menu mHerstellerRPV = new Menu(Resources.getGroupName(Resources.GROUP.HERSTELLER));
		mHerstellerRPV.setMnemonicParsing(false);
		mbRichtpreise.getItems().add(mHerstellerRPV);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_HERSTELLER)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> onRichtpreiseSelected4(rpr, event));
			mHerstellerRPV.getItems().add(mi);
		}
		Menu mHerstellerRPVVergleich = new Menu(Resources.getGroupName(Resources.GROUP.HERSTELLER));
		mHerstellerRPVVergleich.setMnemonicParsing(false);
		mbRichtpreiseVergleich.getItems().add(mHerstellerRPVVergleich);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_HERSTELLER)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> onRichtpreiseVergleichSelected4(rpr, event));
			mHerstellerRPVVergleich.getItems().add(mi);
		}

		Menu mUserRPV = new Menu(Resources.getGroupName(Resources.GROUP.BENUTZER_RPV));
		mUserRPV.setMnemonicParsing(false);
		mbRichtpreise.getItems().add(mUserRPV);
		ResourceBundle resourceBundleRPV = ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");
		// The callback must return a value, so it returns null after handling the selection. The
		// apply menu passes the hint; the comparison menu below passes a name derived from the
		// URL.
		RichtpreisUtil.refreshMenuBenutzerRichtpreise(mUserRPV, rpvInfos -> { handleRichtpreise(rpvInfos.url(), rpvInfos.hint()); return null; }, resourceBundleRPV, true, owner);
		Menu mUserRPVVergleich = new Menu(Resources.getGroupName(Resources.GROUP.BENUTZER_RPV));
		mUserRPVVergleich.setMnemonicParsing(false);
		mbRichtpreiseVergleich.getItems().add(mUserRPVVergleich);
		// The bundle is loaded again for the comparison menu, so each menu receives its own
		// reference.
		ResourceBundle resourceBundleRPVVergleich = ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");
		RichtpreisUtil.refreshMenuBenutzerRichtpreise(mUserRPVVergleich, rpvInfos -> { handleRichtpreiseVergleich(rpvInfos.url(), RichtpreisUtil.getUrlName(rpvInfos.url())); return null; }, resourceBundleRPVVergleich, true, owner);

        // Filter Kodex
        filterPopOver = new PopOver();
		bFilterKodex.setOnAction(event -> onFilterButtonAction(event));

		colNr.setCellValueFactory(cellData -> nrCellValue(cellData));
		colNr.setVisible(false);
		colLevel.setCellValueFactory(cellData -> levelCellValue(cellData));
		// Shared by every cell this level factory creates, so all of them work with the same
		// copy-popover reference.
		final AtomicReference<PopOver> currentCopyPopOver = new AtomicReference<>();
		colLevel.setCellFactory(new Callback<TableColumn<Leistung3, String>, TableCell<Leistung3, String>>() {
			@Override
			public TableCell<Leistung3, String> call(TableColumn<Leistung3, String> column)
			{
				final TableCell<Leistung3, String> cell = new TableCell<Leistung3, String>() {
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateItemCellLevel(item, empty, this, true);
					}
				};
				PopOverUtil.initPopOverCopy(cell, currentCopyPopOver);
				// fold / unfold the children of a clicked non-leaf position
				cell.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
					// The cell may not be attached to a row or a table yet.
					if (cell.getTableRow() != null && cell.getTableView() != null)
					{
						final int row = cell.getTableRow().getIndex();
						final ObservableList<? extends PositionAbstract3> obsLVAs = cell.getTableView().getItems();
						// Empty filler rows below the last item have indices past the end of the
						// list.
						if (obsLVAs != null && indexExists(obsLVAs, row))
						{
							PositionAbstract3 lva = cell.getTableView().getItems().get(row);
							String codexClicked = lva.getIdComposed();
							if (codexClicked != null && !lva.isLeaf())
							{
								LOGGER.info("Fold/unfold codex tree for " + codexClicked);
								boolean isShowingChildrenBefore = lva.isShowingChildren();
								boolean isShowingChildrenAfter = !isShowingChildrenBefore;
								// This iterates the backing list, not the filtered one, so
								// descendants that are currently hidden are reached as well.
								for (Leistung3 l3 : tableFilter.getBackingList())
								{
									if (l3.getIdComposed() != null && l3.getIdComposed().startsWith(codexClicked) && !l3.getIdComposed().equals(codexClicked))
									{
										// When unfolding, only descendants that l3.isVisible(lva)
										// accepts are shown again. When folding, all descendants
										// are hidden.
										if (isShowingChildrenAfter && l3.isVisible(lva))
										{
											tableFilter.selectValue(colId, l3.getIdComposed());
										}
										else
										{
											tableFilter.unselectValue(colId, l3.getIdComposed());
										}
									}
								}
								// The filter runs once, after every select/unselect call, instead
								// of once per row.
								tableFilter.executeFilter();
								// The flag is flipped only after the filter has run, and only for
								// the clicked row. The descendants' own flags stay as they were.
								lva.showingChildrenProperty().set(isShowingChildrenAfter);
							}
						}
					}
				});
				return cell;
			}
		});
		colId.setCellValueFactory(cellData -> composedIdCellValue(cellData));
		colId.setCellFactory(column -> createComposedIdCell(column));
		colNeupreis.setCellValueFactory(cellData -> neupreisInfoValue(cellData));
		colEventualPosition.setCellValueFactory(cellData -> eventualPositionInfoValue(cellData));
		colTyp.setCellValueFactory(cellData -> typValue(cellData));
		colTyp.setCellFactory(column -> createTypCell(column));
		colArbeitskategorie.setCellValueFactory(cellData -> arbeitskategorieValue(cellData));
		// The language suffix is appended to the header text that comes from the FXML.
		colDescriptionShortDe.setText(colDescriptionShortDe.getText() + " (de)");
		colDescriptionShortDe.setCellValueFactory(cellData -> descriptionShortDeValue(cellData));
		colDescriptionShortDe.setCellFactory(new Callback<TableColumn<Leistung3, String>, TableCell<Leistung3, String>>() {
			@Override
			public TableCell<Leistung3, String> call(TableColumn<Leistung3, String> tableColumn)
			{
				final TableCell<Leistung3, String> cell = new TableCell<Leistung3, String>() {
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						setText(item);
						Position3CellUtil.updateTooltip(this);
					}
				};
				// Resizing a column changes truncation without calling updateItem. This listener
				// keeps the tooltip in step.
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colDescriptionShortIt.setText(colDescriptionShortIt.getText() + " (it)");
		colDescriptionShortIt.setCellValueFactory(cellData -> descriptionShortItValue(cellData));
		colDescriptionShortIt.setCellFactory(new Callback<TableColumn<Leistung3, String>, TableCell<Leistung3, String>>() {
			@Override
			public TableCell<Leistung3, String> call(TableColumn<Leistung3, String> tableColumn)
			{
				final TableCell<Leistung3, String> cell = new TableCell<Leistung3, String>() {
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						setText(item);
						Position3CellUtil.updateTooltip(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colBild.setCellValueFactory(cellData -> bildValue(cellData));
		colBild.setCellFactory(column -> createBildCell(column));
		colMasseinheitDe.setText(colMasseinheitDe.getText() + " (de)");
		colMasseinheitDe.setCellValueFactory(cellData -> masseinheitDeValue(cellData));
		colMasseinheitIt.setText(colMasseinheitIt.getText() + " (it)");
		colMasseinheitIt.setCellValueFactory(cellData -> masseinheitItValue(cellData));
		colEinheitspreisDelta.setCellValueFactory(cellData -> einheitspreisDeltaValue(cellData));
		colEinheitspreisDelta.setCellFactory(column -> createEinheitspreisDeltaCell(column));
		colEinheitspreis.setCellValueFactory(cellData -> einheitspreisValue(cellData));
		colEinheitspreis.setCellFactory(column -> createEinheitspreisCell(column));
		colEinheitspreisWithDelta.setCellValueFactory(cellData -> einheitspreisWithDeltaValue(cellData));
		colEinheitspreisWithDelta.setCellFactory(column -> createEinheitspreisWithDeltaCell(column));
		colMasseDelta.setCellValueFactory(cellData -> masseDeltaValue(cellData));
		colMasseDelta.setCellFactory(column -> createMasseDeltaCell(column));
		colMasse.setEditable(false);
		colMasse.setCellValueFactory(cellData -> masseValue(cellData));
		colMassenReferenzInOut.setCellValueFactory(cellData -> massenReferenzInOutValue(cellData));
		colBetrag.setEditable(false);
		colBetrag.setCellValueFactory(cellData -> leistungBetragValue(cellData));
		// Amounts are shown with two decimals and a " €" suffix.
		colBetrag.setCellFactory(TextFieldTableCell.<Leistung3, BigDecimal>forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
		colLeaf.setEditable(false);
		colLeaf.setCellValueFactory(cellData -> leafValue(cellData));
		colLeaf.setCellFactory(CheckBoxTableCell.forTableColumn(colLeaf));

		// Daten Positionen / Leistungen
		Callback<Leistung3, Observable[]> cb = l3 -> idComposedObservables(l3);
		detailData = FXCollections.observableArrayList(cb);
		// No comparator is bound here, so rows keep the order of detailData. The sort order set
		// below does not reorder this list.
		sortedList = new SortedList<>(detailData);
	    tblLeistungsverzeichnis.setItems(sortedList);

	    filterToggleGroup.selectedToggleProperty().addListener(
				(observable, oldValue, newValue) -> onToggleChanged(observable, oldValue, newValue));

		// Tab Positionen / Leistungen
		tblLeistungsverzeichnis.setEditable(false);
		tblLeistungsverzeichnis.getSortOrder().add(colId);
		tblLeistungsverzeichnis.setTableMenuButtonVisible(true);
		tblLeistungsverzeichnis.getStylesheets().add("styles/treeTableView.css");
		tblLeistungsverzeichnis.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// disable sorting on all columns
		for (TableColumn<Leistung3, ?> c : tblLeistungsverzeichnis.getColumns()) {
			c.setSortable(false);
		}
		// update details when selection changed, details only are supported for one selected item
		tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Leistung3>) change -> {
			if (tblLeistungsverzeichnis != null && tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() != 1) {
				updateDetails(null);
				updateSumSelection();
			}
		});
		tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().addListener(
				(observable, oldValue, newValue) -> onSelectionChanged(observable, oldValue, newValue));
		// Start with an empty detail pane before anything is selected.
		updateDetails(null);
		// Showing or hiding a column changes the available width and possibly which texts are
		// truncated.
		tblLeistungsverzeichnis.getVisibleLeafColumns().addListener((ListChangeListener<TableColumn<Leistung3, ?>>) change -> {
			reloadTableLeistungsverzeichnisWidthChange();
			updateToolTip();
		});
    	tblLeistungsverzeichnis.widthProperty().addListener(
    			(observable, oldValue, newValue) -> onTableLeistungsverzeichnisWidthChanged(observable, oldValue, newValue));
		tblLeistungsverzeichnis.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> consumeDoubleClick(e));
		// Context Menu Empty
		tblLeistungsverzeichnis.setContextMenu(tblLeistungsverzeichnisContextMenuEmpty);
		MenuItem pasteMenuItem = new MenuItem(this.resourceBundleHelper.getResourceString("lbl.einfuegen"));
		pasteMenuItem.setMnemonicParsing(false);
		pasteMenuItem.setAccelerator(pasteKeyCodeCombination);
		tblLeistungsverzeichnisContextMenuEmpty.getItems().add(pasteMenuItem);
		pasteMenuItem.setOnAction(event -> onPasteAction(event));
		MenuItem pasteAsMenuItem = new MenuItem(this.resourceBundleHelper.getResourceString("lbl.einfuegenAls"));
		pasteAsMenuItem.setMnemonicParsing(false);
		tblLeistungsverzeichnisContextMenuEmpty.getItems().add(pasteAsMenuItem);
		pasteAsMenuItem.setOnAction(event -> onPasteAsAction(event));
		MenuItem searchMenuItem = new MenuItem(this.resourceBundleHelper.getResourceString("lbl.suchen"));
		searchMenuItem.setMnemonicParsing(false);
		searchMenuItem.setAccelerator(searchKeyCodeCombination);
		tblLeistungsverzeichnisContextMenuEmpty.getItems().add(searchMenuItem);
		searchMenuItem.setOnAction(event -> onSearchAction(event));

        // Tab Massen
        tblMasse.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// disable sorting on all columns
		for (TableColumn<Masse3Leistung, ?> c : tblMasse.getColumns()) {
			c.setSortable(false);
		}
        // One instance is shared by all editable quantity cells.
        final CallableAdd callableAdd = new CallableAdd();
    	colID.setCellValueFactory(cellData -> idValue(cellData));
        colID.setUserData(EditCell.NOT_TRAVERSABLE);
    	colTeilabschnitt.setCellValueFactory(cellData -> teilabschnittValue(cellData));
    	colBeschreibungDe.setCellValueFactory(cellData -> beschreibungDeValue(cellData));
		colBeschreibungDe.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				// The binding is true while editableBlocked has no non-null value for that row
				// index. Storing Boolean.FALSE for an index therefore flips it just as TRUE does.
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), BlockedEditCell.IDENTITY_CONVERTER, true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						// The check runs on redraw and again after a commit.
						Position3CellUtil.informAbout(this);
					}

					@Override
					public void commitEdit(String item) {
						super.commitEdit(item);
						Position3CellUtil.informAbout(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colBeschreibungDe.setOnEditCommit(event -> onBeschreibungDeEdited(event));
		colBeschreibungIt.setCellValueFactory(cellData -> beschreibungItValue(cellData));
		colBeschreibungIt.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), BlockedEditCell.IDENTITY_CONVERTER, true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAbout(this);
					}

					@Override
					public void commitEdit(String item) {
						super.commitEdit(item);
						Position3CellUtil.informAbout(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colBeschreibungIt.setOnEditCommit(event -> onBeschreibungItEdited(event));
		colMassenReferenz.setCellValueFactory(cellData -> massenReferenzValue(cellData));
		colMassenReferenz.setEditable(false);
		colA.setCellValueFactory(cellData -> aValue(cellData));
		colA.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				// Each cell gets its own expression converter instance.
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						// Possible expression errors are reported both when the cell is redrawn
						// and right after a commit.
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colB.setCellValueFactory(cellData -> bValue(cellData));
		colB.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colC.setCellValueFactory(cellData -> cValue(cellData));
		colC.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colD.setCellValueFactory(cellData -> dValue(cellData));
		colD.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colE.setCellValueFactory(cellData -> eValue(cellData));
		colE.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colF.setCellValueFactory(cellData -> fValue(cellData));
		colF.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colFormel.setCellValueFactory(cellData -> formelValue(cellData));
		colFormel.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new EditCell<>(new DefaultStringConverter())
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						// Cells are reused for other rows, so the highlight classes from a
						// previous row must be removed before they are reapplied.
						this.getStyleClass().remove("zwischensummeCell");
						this.getStyleClass().remove("massenReferenzCell");
						// Set Background for cell with Zwischensumme Type or Massenreferenz
						if (getTableRow() != null)
						{
							int row = getTableRow().getIndex();
							ObservableList<Masse3Leistung> obsLVAs = getTableView().getItems();
							if (obsLVAs != null && indexExists(obsLVAs, row))
							{
								Masse3Leistung lva = getTableView().getItems().get(row);
								if (lva != null) {
									// A row can be both a subtotal and a quantity reference; then
									// both classes are added.
									if (lva.isZwischensumme())
										this.getStyleClass().add("zwischensummeCell");
									if (lva.isMassenReferenz())
										this.getStyleClass().add("massenReferenzCell");
								}
							}
						}
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
        // The formula column uses an EditCell, but because the column is not editable, its cells
        // never enter edit mode.
        colFormel.setEditable(false);
		colErgebnis.setCellValueFactory(cellData -> ergebnisValue(cellData));
        colErgebnis.setEditable(false);
		colMasseBetrag.setCellValueFactory(cellData -> betragValue(cellData));
		colMasseBetrag.setCellFactory(column -> createMasseBetragCell(column));
        colMasseBetrag.setEditable(false);
		// No extractor here, unlike detailData. Editing a property of a row does not by itself
		// fire a list change.
		detailDataMassen = FXCollections.observableArrayList();
		tblMasse.getVisibleLeafColumns().addListener((ListChangeListener<TableColumn<Masse3Leistung, ?>>) change -> {
			reloadTableMasseWidthChange();
			updateToolTip();
		});
    	tblMasse.widthProperty().addListener(
    			(observable, oldValue, newValue) -> onMasseWidthChanged(observable, oldValue, newValue));
		tblMasse.setRowFactory(tblMasseRowFactory);
		SortedList<Masse3Leistung> sortedListMassen = new SortedList<>(detailDataMassen);
	    tblMasse.setItems(sortedListMassen);
		// Unlike the positions table, this sorted list follows the table's comparator, so its
		// order is whatever tblMasse's sort order yields.
		sortedListMassen.comparatorProperty().bind(tblMasse.comparatorProperty());
	    tblMasse.setEditable(true);
		tblMasse.setTableMenuButtonVisible(true);
		tblMasse.getStylesheets().add("styles/treeTableView.css");
		// The sums for the selected quantities are recomputed on every selection change.
		tblMasse.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Masse3Leistung>) change -> updateSumMasseSelection());

		// Keeps the totals in step with the amount of the root position.
		getLeistungRoot().betragProperty().addListener(
				(observable, oldValue, newValue) -> onSumChanged(observable, oldValue, newValue));
		// Initialises the sum fields before any amount change has been reported.
		updateSums(BigDecimal.ZERO);
	}

    @FXML
    ToggleButton toggleButtonFilterAll;
    @FXML
    ToggleButton toggleButtonFilterKategorienEndposition;
    @FXML
    ToggleButton toggleButtonFilterEndposition;

    /**
     * Recomputes the amount of every leaf whose quantities reference the given id. If such a leaf
     * has its own reference id, the call recurses so that chains of references update too. A null
     * or empty id does nothing.
     */
    protected void updateMassenReferenz(String massenReferenzId) {
        if (massenReferenzId==null||massenReferenzId.isEmpty())
            return;
        // Leaves are taken from the backing list, not the filtered view, so rows hidden by the
        // filter are recalculated as well.
        for (Leistung3 l3:tableFilter.getBackingList()) {
            if (!l3.isLeaf())
                continue;
            boolean containsRelatedMassenReferenzId = false;
            // The label makes `break outerloop` leave the whole `if`, so scanning stops at the
            // first matching reference.
            outerloop:
            if (l3.l!=null&&!l3.l.getMasse().isEmpty()) {
                for (Masse m : l3.l.getMasse()) {
                    if (MassenUtil.isMassenReferenz(m)&&
                            StringUtil.compare(massenReferenzId, m.getMassenReferenzId())==0) {
                        containsRelatedMassenReferenzId = true;
                        break outerloop;
                    }
                }
            }
            if (containsRelatedMassenReferenzId) {
                l3.updateBetrag();
                tblLeistungsverzeichnis.refresh();
                // look for other Massenreferenzen...
                if (l3.l!=null&&l3.l.getMassenReferenzId()!=null&&!l3.l.getMassenReferenzId().isEmpty())
                    updateMassenReferenz(l3.l.getMassenReferenzId());
            }
        }
    }

    protected void filter() {
        Toggle newToggle = filterToggleGroup.getSelectedToggle();
        // Queued before the filter runs, so the scroll happens after the filtered list is in
        // place. It only scrolls when exactly one row is selected.
        Platform.runLater(() -> { // make sure it is executed after filtering
            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size()==1)
                TableUtil.scrollTo(tblLeistungsverzeichnis, tblLeistungsverzeichnis.getSelectionModel().getSelectedIndex());
        });

        // A null toggle means the user deselected the active button. This is treated as "all", and
        // the all button is selected again so the group never shows no selection.
        if (newToggle==null||newToggle==toggleButtonFilterAll) {
            tableFilter.selectAllValues(colLeaf);
            tableFilter.selectAllValues(colLevel);
            tableFilter.executeFilter();
            if (!toggleButtonFilterAll.isSelected())
                toggleButtonFilterAll.setSelected(true);
        } else if (newToggle==toggleButtonFilterKategorienEndposition) {
            tableFilter.selectAllValues(colLeaf);
            // All levels are cleared first, so only the listed levels remain visible.
            tableFilter.unSelectAllValues(colLevel);
            tableFilter.selectValue(colLevel, "1");
            tableFilter.selectValue(colLevel, "4");
            tableFilter.selectValue(colLevel, "5");
            tableFilter.selectValue(colLevel, "6");
            tableFilter.selectValue(colLevel, "7");
            tableFilter.executeFilter();
        } else if (newToggle==toggleButtonFilterEndposition) {
            tableFilter.selectAllValues(colLevel);
            tableFilter.unSelectAllValues(colLeaf);
            tableFilter.selectValue(colLeaf, Boolean.TRUE);
            tableFilter.executeFilter();
        } else if (newToggle==toggleButtonFilterKategorien) {
            tableFilter.selectAllValues(colLeaf);
            tableFilter.unSelectAllValues(colLevel);
            tableFilter.selectValue(colLevel, "1");
            tableFilter.executeFilter();
        }

        reloadTableLeistungsverzeichnisWidthChange();
    }

    /**
     * Applies the flag to leaves only. Selecting a group reaches all its descendant leaves, but
     * only those in the filtered list, so leaves hidden by the filter are left unchanged.
     */
    private void handleSetSternchenposition(boolean yes, Leistung3 l3) {
        if (l3.isLeaf()) {
            if (containedInFilteredList(l3))
                l3.setNeupreis(yes);
        } else {
            for (Leistung3 child : l3.getSubLeistungen())
                handleSetSternchenposition(yes, child);
        }
    }

    protected void handleSetSternchenposition(boolean yes) {
        if (!tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().isEmpty())
            for (Leistung3 l3 : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems())
                handleSetSternchenposition(yes, l3);
    }

    /**
     * Same descent as the flag setters: only visible leaves receive the delta.
     */
    private void handleSetEinheitspreisDelta(BigDecimal bd, Leistung3 l3) {
        if (l3.isLeaf()) {
            if (containedInFilteredList(l3))
                l3.setEinheitspreisDelta(bd);
        } else {
            for (Leistung3 child : l3.getSubLeistungen())
                handleSetEinheitspreisDelta(bd, child);
        }
    }

    protected void handleSetEinheitspreisDelta() {
        if (!tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().isEmpty()) {
            // Default prefill for a multiple selection, written with a decimal comma. A single
            // selection is prefilled with its current delta instead.
            String initialValue = "-10,0";
            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size()==1) {
                Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
                if (l3.getEinheitspreisDelta()!=null)
                    initialValue = NumberToFormat.format2(l3.getEinheitspreisDelta());
            }

            TextInputDialog dialog = new TextInputDialog(initialValue);
            dialog.setHeaderText(resourceBundleHelper.getResourceString("dlg.einheitspreisDelta.headerText"));
            dialog.setTitle(resourceBundleHelper.getResourceString("lbl.einheitspreisDeltaSetzen"));
            dialog.setContentText(resourceBundleHelper.getResourceString("dlg.einheitspreisDelta.contentText"));
            if (owner != null)
                dialog.initOwner(owner);
            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) {
                // The key reports whether parsing succeeded. Invalid input changes nothing, and
                // cancelling yields an empty Optional, which also changes nothing.
                Pair<Boolean, BigDecimal> boolBigDecimal = BigDecimalUtil.parsePercentage(result.get());
                if (boolBigDecimal.getKey()) {
                    for (Leistung3 l3 : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems())
                        handleSetEinheitspreisDelta(boolBigDecimal.getValue(), l3);
                }
            }
        }
    }

    private void handleSetEventualPosition(boolean yes, Leistung3 l3) {
        if (l3.isLeaf()) {
            if (containedInFilteredList(l3))
                l3.setEventualPosition(yes);
        } else {
            for (Leistung3 child : l3.getSubLeistungen())
                handleSetEventualPosition(yes, child);
        }
    }

    protected void handleSetEventualPosition(boolean yes) {
        if (!tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().isEmpty())
            for (Leistung3 l3 : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems())
                handleSetEventualPosition(yes, l3);
    }

    private void handleSetMasseDelta(BigDecimal bd, Leistung3 l3) {
        if (l3.isLeaf()) {
            if (containedInFilteredList(l3))
                l3.setMasseDelta(bd);
        } else {
            for (Leistung3 child : l3.getSubLeistungen())
                handleSetMasseDelta(bd, child);
        }
    }

    protected void handleSetMasseDelta() {
        if (!tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().isEmpty()) {
            String initialValue = "10,0";
            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
                Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
                if (l3.getMasseDelta()!=null)
                    initialValue = NumberToFormat.format2(l3.getMasseDelta());
            }
            TextInputDialog dialog = new TextInputDialog(initialValue);
            dialog.setHeaderText(resourceBundleHelper.getResourceString("dlg.massenDelta.headerText"));
            dialog.setTitle(resourceBundleHelper.getResourceString("lbl.massenDeltaSetzen"));
            dialog.setContentText(resourceBundleHelper.getResourceString("dlg.massenDelta.contentText"));
            if (owner != null)
                dialog.initOwner(owner);
            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) {
                MyBigDecimalStringConverter lbdc = new MyBigDecimalStringConverter();
                boolean success = false;
                BigDecimal bd;
                // Blank input is valid and clears the delta (null) on every affected leaf.
                // Unparsable input makes the converter return null, and then nothing changes.
                if (result.get().trim().isEmpty()) {
                    bd = null;
                    success = true;
                } else {
                    bd = lbdc.fromString(result.get());
                    if (bd != null) {
                        // Stored rounded to two decimals.
                        bd = BigDecimalUtil.round2(bd);
                        success = true;
                    }
                }
                if (success) {
                    for (Leistung3 l3 : tblLeistungsverzeichnis.getSelectionModel().getSelectedItems())
                        handleSetMasseDelta(bd, l3);
                }
            }
        }
    }

    /**
     * Works only on a single selection. The selected position is matched by its composed id
     * against all positions in the project.
     */
    protected void handleAngleichenPositionen() {
        if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
            Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
            String kodex = l3.getIdComposed();
            Project proj = projectCache.getProject();
            List<LeistungPosition> matches = ConsistencyUtil.getMatchingPositions(proj, kodex);
            // The update requires confirmation only when more than one position shares the id. A
            // single match just gets an information dialog.
            if (matches.size()>1) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setContentText(resourceBundleHelper.getResourceString("dlg.positionenAngleichen.mehrfach.contentText", kodex, matches.size()));
                if (owner != null)
                    alert.initOwner(owner);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent()&&result.get() == ButtonType.OK) {
                    // Updates the project model first, then mirrors the same fields onto other
                    // table rows with that id so the view matches without reloading. The selected
                    // row itself is excluded by identity.
                    ConsistencyUtil.updateMatchingPositions(proj, kodex, l3.l);
                    for (Leistung3 l3Other:detailData)
                        if (l3Other!=l3&&l3.getIdComposed().equals(l3Other.getIdComposed())) {
                            l3Other.setNeupreis(l3.getNeupreis());
                            l3Other.updateNeupreisInfo();
                            l3Other.setEinheitspreis(l3.getEinheitspreis());
                            l3Other.setEinheitspreisDelta(l3.getEinheitspreisDelta());
                            l3Other.setMasseinheitDe(l3.getMasseinheitDe());
                            l3Other.setMasseinheitIt(l3.getMasseinheitIt());
                            l3Other.setEventualPosition(l3.getEventualPosition());
                            l3Other.setDescriptionShortDe(l3.getDescriptionShortDe());
                            l3Other.setDescriptionShortIt(l3.getDescriptionShortIt());
                            l3Other.descriptionLongDeProperty().set(l3.descriptionLongDeProperty().get());
                            l3Other.descriptionLongItProperty().set(l3.descriptionLongItProperty().get());
                            l3Other.zusatzinfoDeProperty().set(l3.zusatzinfoDeProperty().get());
                            l3Other.zusatzinfoItProperty().set(l3.zusatzinfoItProperty().get());
                        }
                }
            } else {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setContentText(resourceBundleHelper.getResourceString("dlg.positionenAngleichen.einmal.contentText", kodex));
                if (owner != null)
                    alert.initOwner(owner);
                alert.showAndWait();
            }
        }
    }

    void setContextMenuGruppe(Menu gruppeMenu, Gruppe g) {
        // The empty entry always comes first, ahead of the group's values.
        MenuItem menuItemEmpty = new MenuItem("<"+resourceBundleHelper.getResourceString("lbl.leer")+">");
        // Mnemonic parsing is disabled so underscores in labels and value names are shown
        // literally.
        menuItemEmpty.setMnemonicParsing(false);
        gruppeMenu.getItems().add(menuItemEmpty);
        menuItemEmpty.setOnAction(e -> onGruppeClearAction(g,e));

        for (Gruppe.Wert w:g.getWert()) {
            MenuItem menuItem = new MenuItem(w.getName());
            menuItem.setMnemonicParsing(false);
            gruppeMenu.getItems().add(menuItem);
            menuItem.setOnAction(e -> onGruppeWertAction(g,w,e));
        }
    }

    void setSOAHandler(MenuItem menuItem, String ak) {
        menuItem.setOnAction(e -> onSoaArbeitskategorieAction(ak,e));
    }

    /**
     * A null total is shown as zero. Nothing happens while the label is not yet injected.
     */
    void updateSums(BigDecimal newValue) {
        if(labelSum!=null) {
            if (newValue==null)
                newValue = BigDecimal.ZERO;
            labelSum.setText("\u2211 "+resourceBundleHelper.getResourceString("lbl.gesamt")+": "+NumberToFormat.format2(newValue)+" \u20AC");
            updateSumSelection();
        }
    }

    /**
     * Only leaf rows count toward the amount, so selecting a group row alone adds nothing. A leaf
     * counts as a price position if it has a unit price or a quantity.
     */
    void updateSumSelection() {
        int preispositionCount = 0;
        BigDecimal bdSelect = BigDecimal.ZERO;
        if (tblLeistungsverzeichnis!=null) {
            for (Leistung3 ti:tblLeistungsverzeichnis.getSelectionModel().getSelectedItems()) {
                if (ti!=null&&ti.isLeaf()) {
                    if (ti.getBetrag()!=null)
                        bdSelect = bdSelect.add(ti.getBetrag());
                    if (ti.getEinheitspreis()!=null||ti.getMasse()!=null)
                        preispositionCount++;
                }
            }

            // The single selected item, if it is a leaf with a reference id, triggers a
            // recalculation of the positions that reference it.
            Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().getSelectedItem();
            if (l3!=null&&l3.l!=null&&l3.isLeaf()&&l3.l.getMassenReferenzId()!=null&&!l3.l.getMassenReferenzId().isEmpty())
                updateMassenReferenz(l3.l.getMassenReferenzId());
        }

        if (labelSumSelected!=null)
            labelSumSelected.setText("\u2211 "+resourceBundleHelper.getResourceString("lbl.auswahlPreispositionen", preispositionCount)+": "+
                    NumberToFormat.format2(bdSelect)+" \u20AC");
        // The quantity table's sums and subtotals are refreshed on every selection change of the
        // main table.
        updateSumMasseSelection();
    }

    void updateSumMasseSelection() {
        BigDecimal bdSelectMasse = BigDecimal.ZERO, bdZwischensummeMasse = BigDecimal.ZERO;
        if (tblMasse!=null) {
            // Subtotal rows are skipped so that selecting them together with their rows does not
            // count the same quantity twice.
            for (Masse3Leistung mb:tblMasse.getSelectionModel().getSelectedItems())
                if (mb.getErgebnis()!=null&&!mb.isZwischensumme())
                    bdSelectMasse = bdSelectMasse.add(mb.getErgebnis());
            // Fills each subtotal row with the sum of the ordinary rows since the previous
            // subtotal, then starts again from zero. For example, rows 2, 3, subtotal, 5, subtotal
            // give the subtotals 5 and 5. Rows after the last subtotal are not assigned to any
            // subtotal row.
            for (Masse3Leistung mb:tblMasse.getItems())
                if (mb.isZwischensumme()) {
                    mb.ergebnisProperty().set(bdZwischensummeMasse);
                    bdZwischensummeMasse = BigDecimal.ZERO;
                } else if (mb.getErgebnis()!=null)
                    bdZwischensummeMasse = bdZwischensummeMasse.add(mb.getErgebnis());
        }

        BigDecimal bdSelectBetrag = BigDecimal.ZERO, bdZwischensummeBetrag = BigDecimal.ZERO;
        if (tblMasse!=null) {
            for (Masse3Leistung mb:tblMasse.getSelectionModel().getSelectedItems())
                if (mb.getBetrag()!=null&&!mb.isZwischensumme())
                    bdSelectBetrag = bdSelectBetrag.add(mb.getBetrag());
            // Same subtotal pass as for the quantities, applied to the amounts.
            for (Masse3Leistung mb:tblMasse.getItems())
                if (mb.isZwischensumme()) {
                    mb.betragProperty().set(bdZwischensummeBetrag);
                    bdZwischensummeBetrag = BigDecimal.ZERO;
                } else if (mb.getBetrag()!=null)
                    bdZwischensummeBetrag = bdZwischensummeBetrag.add(mb.getBetrag());
        }

        if (labelSumMasseSelected!=null)
            labelSumMasseSelected.setText("\u2211 "+resourceBundleHelper.getResourceString("lbl.auswahlMasse")+": "+NumberToFormat.format2(bdSelectMasse));
        if (labelSumMasseSelectedBetrag!=null)
            labelSumMasseSelectedBetrag.setText("\u2211 "+resourceBundleHelper.getResourceString("lbl.auswahlBetrag")+": "+NumberToFormat.format2(bdSelectBetrag)+" \u20AC");
    }

    void updateToolTip() {
        TableUtil.updateHeaderToolTip(tblLeistungsverzeichnis);
        TableUtil.updateHeaderToolTip(tblMasse);
    }

    // region Tab Einheitspreis Berechnung

    @FXML
    Tab tabEinheitspreisBerechnung;

    // endregion

    // region Tab "Table" Button Export

    @FXML
    protected void handleExportTable() {

        try {
            LOGGER.info("Export");

            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();

            // export options defaults
            exportOptions.put("POSITIONEN", new SimpleObjectProperty<>(ExportUtil.Positionen.AktuelleAnsichtFilter));
            exportOptions.put("MIT_MASSENZEILEN", new SimpleObjectProperty<>(Boolean.FALSE));

            // let the user change if necessary
            ExportUtil exportUtil = new ExportUtil();
            // The dialog is modal and writes the user's choices back into exportOptions. If it
            // returns false, nothing is exported.
            if (exportUtil.showExportOptionsDialog(projectCache.getInformation(), owner, exportOptions)) {   // modal dialog

                // options

                boolean withEinheitspreisDelta = false;
                boolean withZusatzinfo = false;
                boolean withZusatzvermerk = false;
                boolean withMassen = false;

                ExportUtil.Positionen positionenAuswahl = ExportUtil.Positionen.AktuelleAnsichtFilter;
                // The default chosen above is kept if the key is missing or holds a value of
                // another type.
                if (exportOptions.containsKey("POSITIONEN")) {
                    if (exportOptions.get("POSITIONEN").getValue() instanceof ExportUtil.Positionen p) {
                        positionenAuswahl = p;
                    }
                }

                // items
                java.util.List<Leistung3> leistungenOfInterest = new ArrayList<>();
                if (positionenAuswahl == ExportUtil.Positionen.Alle) {
                    // The backing list also holds rows the current filter hides.
                    leistungenOfInterest.addAll(tableFilter.getBackingList());
                } else if (positionenAuswahl == ExportUtil.Positionen.AktuelleAnsichtFilter) {
                    leistungenOfInterest.addAll(tableFilter.getFilteredList());
                } else if (positionenAuswahl == ExportUtil.Positionen.Selektiert) {
                    // Selected rows come in selection order and are then sorted like the other
                    // choices.
                    leistungenOfInterest.addAll(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems());
                }
                // Sorts the copied list only, so the table's own order and the selection stay
                // untouched. The numeric or textual Kodex ordering follows the project
                // information.
                leistungenOfInterest.sort(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(projectCache.getInformation()), null));

                // analyze -> determine options

                for (Leistung3 lvg : leistungenOfInterest) {

                    if (lvg == null) {
                        continue;
                    }

                    // export options: Einheitspreis Delta
                    if (lvg.getEinheitspreisDelta() != null) {
                        // Delta columns appear only if at least one exported Leistung has an
                        // Einheitspreis delta. Rows without one get an empty percentage cell.
                        withEinheitspreisDelta = true;
                    }

                    // export options: Zusatzinfo, Zusatzvermerk
                    if (lvg.l != null) {
                        // Zusatzinfo and Zusatzvermerk columns are added only if at least one
                        // exported Leistung has non-blank text in German or Italian. Both language
                        // columns are then always added together.
                        Position.Beschreibung pbDe = LanguageStringUtil.retrieveBeschreibung(lvg.l.getBeschreibung(), "de");
                        if (pbDe != null) {
                            if (pbDe.getZusatzinfo() != null && !pbDe.getZusatzinfo().trim().isEmpty()) {
                                withZusatzinfo = true;
                            }
                            if (pbDe.getZusatzvermerk() != null && !pbDe.getZusatzvermerk().trim().isEmpty()) {
                                withZusatzvermerk = true;
                            }
                        }
                        Position.Beschreibung pbIt = LanguageStringUtil.retrieveBeschreibung(lvg.l.getBeschreibung(), "it");
                        if (pbIt != null) {
                            if (pbIt.getZusatzinfo() != null && !pbIt.getZusatzinfo().trim().isEmpty()) {
                                withZusatzinfo = true;
                            }
                            if (pbIt.getZusatzvermerk() != null && !pbIt.getZusatzvermerk().trim().isEmpty()) {
                                withZusatzvermerk = true;
                            }
                        }
                    }

                }

                // export options: Massenzeilen
                if (exportOptions.containsKey("MIT_MASSENZEILEN")) {
                    // Unlike the Delta and Zusatz columns, Massen rows follow the user's choice,
                    // not the data.
                    if (exportOptions.get("MIT_MASSENZEILEN").getValue() instanceof Boolean mitMassenzeilen) {
                        withMassen = mitMassenzeilen;
                    }
                }

                // data

                // headers
                java.util.List<String> headers = new ArrayList<>();
                java.util.List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
                // Headers and dataFormats are built in step and must stay equal in length and
                // order to the cells added per row below. Every condition here (column visibility,
                // withZusatzinfo, withZusatzvermerk, withEinheitspreisDelta, withMassen) is
                // repeated in the row loop.
                if (colNr.isVisible()) {
                    headers.add(colNr.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                // Id and Neupreis columns are exported whether or not they are visible.
                headers.add(colId.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colNeupreis.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                if (colEventualPosition.isVisible()) {
                    headers.add(colEventualPosition.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                headers.add(colDescriptionShortDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colDescriptionShortIt.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(resourceBundleHelper.getResourceString("tbl.column.langtextDE"));
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(resourceBundleHelper.getResourceString("tbl.column.langtextIT"));
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                if (withZusatzinfo) {
                    headers.add(resourceBundleHelper.getResourceString("zusatzinfoDE"));
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add(resourceBundleHelper.getResourceString("zusatzinfoIT"));
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                if (withZusatzvermerk) {
                    headers.add(resourceBundleHelper.getResourceString("zusatzvermerkDE"));
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add(resourceBundleHelper.getResourceString("zusatzvermerkIT"));
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                headers.add(colTyp.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colArbeitskategorie.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                for (TableColumn<?, ?> cg : colGroups) {
                    headers.add(cg.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT); // assumed to be text
                }
                headers.add(colEinheitspreis.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                if (withEinheitspreisDelta) {
                    headers.add(colEinheitspreisDelta.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.PERCENTAGE);
                    headers.add(colEinheitspreisWithDelta.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                }
                if (withMassen) {
                    headers.add(colBeschreibungDe.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add(colBeschreibungIt.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    // A to F name the factors from Masse.getA() to getF() written into these
                    // columns.
                    headers.add("A");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("B");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("C");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("D");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("E");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("F");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    // The "=" column receives the Masse computed by MassenUtil.getMasse for each
                    // Massen line.
                    headers.add("=");
                    dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                }
                headers.add(colMasse.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                headers.add(colMasseinheitDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colMasseinheitIt.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colMasseDelta.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.PERCENTAGE);
                headers.add(colBetrag.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

                // table

                java.util.List<java.util.List<FormsManager.ExcelDataCell>> data = new ArrayList<>();

                for (Leistung3 lvg : leistungenOfInterest) {

                    java.util.List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
                    data.add(datai);

                    // One options object per Leistung, also used for all of its Massen rows.
                    FormsManager.ExcelDataCell.Options options = FormsManager.newInstanceOptionsBuilder(lvg).build();

                    // Same visibility check as for the header, so the Nr cell appears only when
                    // its header does.
                    if (colNr.isVisible()) {
                        datai.add(new FormsManager.ExcelDataCell(lvg.getNr(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.getIdComposed(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.neupreisInfoProperty().get(), options));
                    if (colEventualPosition.isVisible()) {
                        datai.add(new FormsManager.ExcelDataCell(lvg.eventualPositionInfoProperty().get(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortItProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionLongDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionLongItProperty().get(), options));
                    // Missing or blank texts become empty strings instead of skipped cells, so
                    // every row has the same columns once Zusatzinfo or Zusatzvermerk is on.
                    if (withZusatzinfo || withZusatzvermerk) {
                        String zusatzinfoDe = "";
                        String zusatzinfoIt = "";
                        String zusatzvermerkDe = "";
                        String zusatzvermerkIt = "";
                        if (lvg.l != null) {
                            Position.Beschreibung pbDe = LanguageStringUtil.retrieveBeschreibung(lvg.l.getBeschreibung(), "de");
                            Position.Beschreibung pbIt = LanguageStringUtil.retrieveBeschreibung(lvg.l.getBeschreibung(), "it");
                            if (pbDe != null) {
                                if (pbDe.getZusatzinfo() != null && !pbDe.getZusatzinfo().trim().isEmpty()) {
                                    zusatzinfoDe = pbDe.getZusatzinfo().trim();
                                }
                                if (pbDe.getZusatzvermerk() != null && !pbDe.getZusatzvermerk().trim().isEmpty()) {
                                    zusatzvermerkDe = pbDe.getZusatzvermerk().trim();
                                }
                            }
                            if (pbIt != null) {
                                if (pbIt.getZusatzinfo() != null && !pbIt.getZusatzinfo().trim().isEmpty()) {
                                    zusatzinfoIt = pbIt.getZusatzinfo().trim();
                                }
                                if (pbIt.getZusatzvermerk() != null && !pbIt.getZusatzvermerk().trim().isEmpty()) {
                                    zusatzvermerkIt = pbIt.getZusatzvermerk().trim();
                                }
                            }
                        }
                        if (withZusatzinfo) {
                            datai.add(new FormsManager.ExcelDataCell(zusatzinfoDe, options));
                            datai.add(new FormsManager.ExcelDataCell(zusatzinfoIt, options));
                        }
                        if (withZusatzvermerk) {
                            datai.add(new FormsManager.ExcelDataCell(zusatzvermerkDe, options));
                            datai.add(new FormsManager.ExcelDataCell(zusatzvermerkIt, options));
                        }
                    }
                    LeistungTyp lt = lvg.typProperty().get();
                    String lts = null;
                    if (lt != null) {
                        // Type is exported as a two-character code, with NACH_MASS as blanks. A
                        // null type gives an empty cell, so the column is still filled.
                        lts = switch (lt) {
                            case NACH_MASS -> "  ";
                            case PAUSCHAL -> "P ";
                            case SICHERHEIT -> "S ";
                        };
                    }
                    datai.add(new FormsManager.ExcelDataCell(lts, options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.arbeitskategorieProperty().get(), options));
                    for (TableColumn<?, ?> cg : colGroups) {
                        // Each column in colGroups needs an entry in colGroupsId to find its group
                        // value. Iterating colGroups here and for the headers keeps group cells in
                        // header order.
                        String gId = colGroupsId.get(cg);
                        datai.add(new FormsManager.ExcelDataCell(lvg.gruppeProperty(gId).get(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.einheitspreisProperty().get(), options));
                    if (withEinheitspreisDelta) {
                        BigDecimal d = lvg.einheitspreisDeltaProperty().get();
                        if (d != null) {
                            // The delta is stored as a fraction and converted for the PERCENTAGE
                            // format of its column.
                            datai.add(new FormsManager.ExcelDataCell(BigDecimalUtil.getPercentage(d), options));
                        } else {
                            datai.add(new FormsManager.ExcelDataCell(null, options));
                        }
                        datai.add(new FormsManager.ExcelDataCell(lvg.getEinheitspreisWithDeltaProperty().get(), options));
                    }
                    // Marks the column where the Massen block starts, so each Massen row can be
                    // padded with this many empty cells and line up under the Massen headers. The
                    // index counts the optional Nr, Eventualposition, Zusatz and Delta cells
                    // already added, so it stays right whichever of them are present.
                    int indexMassen = datai.size();
                    if (withMassen) {
                        // Nine empty cells fill the Massen columns on the Leistung row: two
                        // descriptions, A to F and the "=" result. This count must match the
                        // headers added under withMassen.
                        for (int i = 0; i < 9; i++) {
                            datai.add(new FormsManager.ExcelDataCell(null, options));
                        }
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitItProperty().get(), options));
                    BigDecimal d = lvg.masseDeltaProperty().get();
                    if (d != null) {
                        datai.add(new FormsManager.ExcelDataCell(BigDecimalUtil.getPercentage(d), options));
                    } else {
                        datai.add(new FormsManager.ExcelDataCell(null, options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.betragProperty().get(), options));

                    // rows for Massen, if any
                    if (withMassen && lvg.l != null) {
                        for (Masse m : lvg.l.getMasse()) {
                            // Zwischensumme lines are left out of the export. A null flag counts
                            // as a normal line.
                            if (m.isZwischensumme() != null && m.isZwischensumme()) {
                                continue;
                            }
                            java.util.List<FormsManager.ExcelDataCell> datam = new ArrayList<>();
                            data.add(datam);
                            // Empty cells up to indexMassen, so the description lands under the
                            // Beschreibung DE header.
                            for (int i = 0; i < indexMassen; i++) {
                                datam.add(new FormsManager.ExcelDataCell(null, options));
                            }
                            LanguageString lsDe = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "de");
                            LanguageString lsIt = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "it");
                            datam.add(new FormsManager.ExcelDataCell(lsDe == null ? "" : lsDe.getValue(), options));
                            datam.add(new FormsManager.ExcelDataCell(lsIt == null ? "" : lsIt.getValue(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getA(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getB(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getC(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getD(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getE(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getF(), options));
                            datam.add(new FormsManager.ExcelDataCell(MassenUtil.getMasse(m, projectCache), options));
                            // Empty cell under the Masse column, so the units that follow line up
                            // with Masseinheit DE and IT. Massen rows end there and have no Delta
                            // or Betrag cell.
                            datam.add(new FormsManager.ExcelDataCell(null, options));
                            datam.add(new FormsManager.ExcelDataCell(lvg.masseinheitDeProperty().get(), options));
                            datam.add(new FormsManager.ExcelDataCell(lvg.masseinheitItProperty().get(), options));
                        }
                    }
                }

                // export
                FormsManager.exportTable("Werte", headers, dataFormats, data);
            }
        } catch (Exception e) {
            // Any failure while building or writing the export is logged and shown to the user in
            // a dialog owned by the main window.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    // endregion

    // region Tab Einheitspreis Berechnung Update

    private void updateEinheitspreisBerechnungTab(final Leistung3 l3, final boolean doViewOnly) {

        // Unit price calculation exists only for leaf positions. The tab is disabled and emptied
        // for all others.
        tabEinheitspreisBerechnung.setDisable(!l3.isLeaf());

        if (l3.isLeaf()) {
            try {
                // load
                String eblLocation = "eu/beltelix/myava/EinheitspreisBerechnungLayout";
                ResourceBundle resourceBundle = ResourceBundle.getBundle(eblLocation);
                // The layout and its controller are loaded anew on every update, so the tab never
                // shows a stale controller from a previous Leistung.
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(eblLocation + ".fxml"), resourceBundle);
                Node node = fxmlLoader.load();
                EinheitspreisBerechnungLayoutController layoutController = fxmlLoader.getController();
                // update
                boolean viewOnly = false;
                // Editing is allowed only when the caller does not request view-only and the
                // Leistung is a Neupreis. A null Neupreis flag counts as false and gives
                // view-only.
                if (node == null || (!doViewOnly && l3.getNeupreis() != null && l3.getNeupreis())) {
                    // editing only allowed for Neupreise
                } else {
                    viewOnly = true;
                }
                // The controller gets its data before its node is placed in the tab.
                layoutController.updateData(l3, props, viewOnly);
                // set
                tabEinheitspreisBerechnung.setContent(node);
            } catch (IOException e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, owner);
            }
        } else {
            // Clearing the content drops the previous Leistung's calculation view.
            tabEinheitspreisBerechnung.setContent(null);
        }
    }

    // endregion


  ResourceBundle resourceBundleBilder;
  
  @FXML
  ToolBar toolBarMasse1;
  
  @FXML
  ToolBar toolBarMasse2;
  
  @FXML
  Tab tabPreisanalyse;
  
  @FXML
  Tab tabPreiserhebung;
  
  @FXML
  Tab tabLangtext;
  
  @FXML
  Tab tabBild;

  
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
        // the row's quantity and amount follow lines pasted or deleted since it was last totalled
        l3.updateBetrag();
        // the subtotal lines of the new rows are filled before they are shown
        updateSumMasseSelection();
        
        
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

  /** The shown position and its tab and Neupreis listeners, taken off when another is shown. */
  private Leistung3 detailsShown;
  private ChangeListener<Tab> detailsTabListener;
  private ChangeListener<Boolean> detailsNeupreisListener;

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

    
    if (detailsShown != null) {
      tabPaneMasseneingabe.getSelectionModel().selectedItemProperty().removeListener(detailsTabListener);
      detailsShown.neupreisProperty().removeListener(detailsNeupreisListener);
    }
    detailsShown = l3;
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
      detailsTabListener = (ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
        onTabSelectionChanged(l3, fDoViewOnly, doViewOnly, observable, oldValue, newValue);
      };
      tabPaneMasseneingabe.getSelectionModel().selectedItemProperty().addListener(detailsTabListener);

      updateDetailsMasseneingabe(l3);
      
      updatePropertySheets(l3, doViewOnly);
      
      detailsNeupreisListener = (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
        onNeupreisChanged(l3, fDoViewOnly, doViewOnly, observable, oldValue, newValue);
        
      };
      l3.neupreisProperty().addListener(detailsNeupreisListener);
      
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
        bilderController.updateBilder(l3.getBilder(), l3.bildProperty());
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
  private String labelWarningMsg;

  public void updateData(Project proj, File fileProj, List<LeistungPosition> leistungen, Properties props, String bauteilUUID) {
    // Every call builds a fresh cache, and all project settings below are read from it.
    projectCache = new ProjectCache(proj);

    this.fileProj = fileProj;
    this.leistungen = leistungen;
    this.props = props;

    // The root gets the new cache before any column or menu is set up.
    getLeistungRoot()._updateProject(projectCache);

    // a blank bauteilUUID is treated like none
    if (bauteilUUID != null && bauteilUUID.trim().isEmpty()) {
      bauteilUUID = null;
    }
    // The parameter itself was reassigned above, so the later checks that read bauteilUUID without
    // this also see null for a blank value.
    this.bauteilUUID = bauteilUUID;

    detailData.clear();

    ProjectCache.Precision precision = projectCache.getMassenPrecision();

    if (colMasse != null) {
      // Cell factories are replaced on every call, so a change in the project's Massen precision
      // takes effect.
      colMasse.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(precision.precision)));
    }
    if (colErgebnis != null) {
      colErgebnis.setCellFactory(column -> createMassenPrecisionCell(precision, column));
    }

    if (bauteilUUID != null) {
      bMassenReferenz.setVisible(false);
    }

    // The comparator is rebuilt for each project, because numeric or textual code sorting depends
    // on that project's information.
    if (sortedList != null) {
      sortedList
          .comparatorProperty()
          .set(
              new Position3View.Position3Comparator(
                  ProjectUtil.isKodexSortingNumeric(projectCache.getInformation()), null));
    }

    if (tblMasse != null) {
      // Teilabschnitt
      if (bauteilUUID == null && !projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
        TableUtil.setColumnVisibility(colTeilabschnitt, true, props, "TBL_MASSE_");
      } else {
        tblMasse.getColumns().remove(colTeilabschnitt);
      }
    }

    // remove currently existing groups, wherever a comparison column or the user has moved them
    if (indexGruppenStart >= 0) {
      tblLeistungsverzeichnis.getColumns().removeAll(colGroups);
    }
    // These are cleared before the rebuild below, so they hold only the current project's groups.
    colGroups.clear();
    colGroupsId.clear();

    // language
    if (colDescriptionShortDe != null && colDescriptionShortIt != null) {
      Locale localeCurrent = LanguageResourceBundle.getLocalee(projectCache.getInformation().getLang());
      // The Italian columns are used only when the returned Locale is the ITALY constant itself.
      // Every other locale shows the German columns.
      if (localeCurrent == Locale.ITALY) {
        colDescriptionShortDe.setVisible(false);
        colMasseinheitDe.setVisible(false);
      } else {
        colDescriptionShortIt.setVisible(false);
        colMasseinheitIt.setVisible(false);
      }
    }

    List<Gruppe> gruppen = projectCache.getInformation().getGruppe();

    // The number cells become editable only when the column is meant to be visible and the project
    // uses user-defined numbers. This switches the whole table to editable as well.
    if (colNr != null && columnNrVisible) {
      // A null flag counts as false, so the numbers stay read-only.
      Boolean b = projectCache.getInformation().isUserdefinedNumbers();
      if (b != null && b) {
        colNr.setEditable(true);
        colNr.setCellFactory(column -> createEditCell(column));
        tblLeistungsverzeichnis.setEditable(true);
      }
    }

    if (tblLeistungsverzeichnis != null) {
      if (!noGroups) {
        ObservableList<TableColumn<Leistung3, ?>> columns = tblLeistungsverzeichnis.getColumns();
        // If colArbeitskategorie is not in the table, indexOf gives -1 and the increment makes it
        // 0, so the groups then go in front of all other columns. Example: category at index 2
        // with three groups puts them at 3, 4 and 5, giving start 3.
        int indexNext = columns.indexOf(colArbeitskategorie);
        indexNext++;
        indexGruppenStart = indexNext;
        for (Gruppe g : gruppen) {
          String name = g.getName();
          TableColumn<Leistung3, String> colGroup = new TableColumn<>(name);
          // The id comes from the group name, so two groups with the same name get the same id.
          // colGroupsId is keyed by the column object, so each group's id stays separate.
          colGroup.setId("col" + name);
          colGroup.setPrefWidth(50);
          columns.add(indexNext++, colGroup);
          colGroups.add(colGroup);
          // Group columns do not take part in sorting. The order comes from the comparator set on
          // sortedList.
          colGroup.setSortable(false);
          colGroup.setCellValueFactory(feature -> gruppeValue(g, feature));
          colGroupsId.put(colGroup, g.getId());
        }
      }

      // first entry is the empty Teilabschnitt
      ObservableList<Teilabschnitt> teilabschnitte = FXCollections.observableArrayList();
      // The list therefore holds one more entry than the project has Teilabschnitt values.
      teilabschnitte.add(null);
      for (Gruppe.Wert w : projectCache.getInformation().getTeilabschnitt().getWert()) {
        teilabschnitte.add(new Teilabschnitt(w));
      }
      colTeilabschnitt.setCellFactory(column -> createTeilabschnittCell(teilabschnitte, column));

      colTeilabschnitt.setOnEditCommit(event -> onTeilabschnittEdited(event));
      if (projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
        colTeilabschnitt.setVisible(false);
      }

      // These run after the group columns exist, so filter and tooltips cover the current set of
      // columns.
      updateTableFilter();
      updateToolTip();
    }

    if (props != null && tblMasse != null) {
      // Without a Bauteil the layout key becomes "TBL_LV__", and with one it becomes "TBL_LV_" +
      // uuid + "_". Each Bauteil therefore keeps its own list layout, while the Massen table
      // shares a single key. Both are skipped unless tblMasse exists.
      String sfx = Objects.requireNonNullElse(this.bauteilUUID, "");

      // Restoring runs before the listener is attached, so the listener only sees changes made
      // after the saved layout has been applied.
      TableUtil.restoreTableWidthVisibilityPosition(tblLeistungsverzeichnis, props, "TBL_LV_" + sfx + "_");
      TableUtil.listenTableWidthVisibilityPosition(tblLeistungsverzeichnis, props, "TBL_LV_" + sfx + "_");

      TableUtil.restoreTableWidthVisibilityPosition(tblMasse, props, "TBL_MASSE_");
      TableUtil.listenTableWidthVisibilityPosition(tblMasse, props, "TBL_MASSE_");
    }

    // This runs after the saved layout is restored, so a stored hidden state cannot keep these
    // columns hidden.
    makeSureMassenReferenzColumnsAreVisible();

    // The root's children are emptied here, and the placeholder choice below looks at the incoming
    // list rather than the table.
    getLeistungRoot().getSubLeistungen().clear();
    if (tblLeistungsverzeichnis != null) {
      // An empty list shows the no-entries text, and otherwise a loading text is shown until rows
      // arrive. leistungen must not be null whenever the table exists.
      if (leistungen.isEmpty()) {
        tblLeistungsverzeichnis.setPlaceholder(new Label(resourceBundleHelper.getResourceString("tbl.keineEintraege")));
      } else {
        tblLeistungsverzeichnis.setPlaceholder(new Label(resourceBundleHelper.getResourceString("tbl.datenWerdenGeladen")));
      }
    }

    // A controller set to view-only stays that way. Otherwise the working-mode message decides,
    // and when a message exists, setViewOnly is not called here.
    if (!viewOnly) {
      labelWarningMsg = WorkingModeUtil.getMessage(proj);
      if (labelWarningMsg != null) {
        updateLabelWarningMessage();
      } else {
        setViewOnly(false);
      }
    } else {
      setViewOnly(true);
    }

    if (tblLeistungsverzeichnis != null) {
      // The context menu is a final field that is reused across calls. Without clearing it, every
      // updateData would append another full set of items.
      tblLeistungsverzeichnisContextMenu.getItems().clear();
      tblLeistungsverzeichnis.setRowFactory(tblLeistungsverzeichnisRowFactory);

      // The property is read only while the menu is built, so later changes to it do not add or
      // remove this item.
      if (bpNrsUserDefined.get()) {
        // benutzerdefinierte Positionsnummern
        MenuItem nrsUserdefinedMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.nrsUserdefined"));
        nrsUserdefinedMenuItem.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(nrsUserdefinedMenuItem);
        nrsUserdefinedMenuItem.setOnAction(
            (e) -> {
              onButtonUserdefinedNrsAction(e);
            });

        tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());
      }

      // Ausschneiden
      MenuItem cutMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.ausschneiden"));
      cutMenuItem.setMnemonicParsing(false);
      // The same key combinations serve as accelerators in both context menus.
      cutMenuItem.setAccelerator(cutKeyCodeCombination);
      tblLeistungsverzeichnisContextMenu.getItems().add(cutMenuItem);
      cutMenuItem.setOnAction(
          (e) -> {
            onButtonDeleteWithCopyAction(e);
          });

      // Kopieren
      MenuItem copyMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.kopieren"));
      copyMenuItem.setMnemonicParsing(false);
      copyMenuItem.setAccelerator(copyKeyCodeCombination);
      tblLeistungsverzeichnisContextMenu.getItems().add(copyMenuItem);
      copyMenuItem.setOnAction(
          (e) -> {
            onButtonCopyAction(e);
          });

      // Kopieren inkl Massen
      MenuItem copyWithMassenMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.kopierenMitMassen"));
      copyWithMassenMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(copyWithMassenMenuItem);
      copyWithMassenMenuItem.setOnAction(
          (e) -> {
            onButtonCopyMassenAction(e);
          });

      // Einfuegen
      {
        MenuItem pasteMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.einfuegen"));
        pasteMenuItem.setMnemonicParsing(false);
        pasteMenuItem.setAccelerator(pasteKeyCodeCombination);
        tblLeistungsverzeichnisContextMenu.getItems().add(pasteMenuItem);
        pasteMenuItem.setOnAction(
            (e) -> {
              onButtonPasteAction(e);
            });

        MenuItem pasteAsMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.einfuegenAls"));
        pasteAsMenuItem.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(pasteAsMenuItem);
        pasteAsMenuItem.setOnAction(
            (e) -> {
              onButtonPasteAsAction(e);
            });
      }

      // Loeschen
      MenuItem removeMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.loeschen"));
      removeMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(removeMenuItem);
      removeMenuItem.setOnAction(
          (e) -> {
            onButtonDeleteWithoutCopyAction(e);
          });

      // Suche
      MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.suchen"));
      searchMenuItem.setMnemonicParsing(false);
      searchMenuItem.setAccelerator(searchKeyCodeCombination);
      tblLeistungsverzeichnisContextMenu.getItems().add(searchMenuItem);
      searchMenuItem.setOnAction((e) -> onButtonSearchAction(e));

      tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());

      // Duplizieren
      MenuItem duplicateMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.duplizieren"));
      duplicateMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(duplicateMenuItem);
      duplicateMenuItem.setOnAction(
          (e) -> {
            onButtonDuplicateAction(e);
          });

      tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());

      // Subposition einfuegen
      MenuItem subpositionMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.subpositionEinfuegen"));
      subpositionMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(subpositionMenuItem);
      subpositionMenuItem.setOnAction((e) -> onButtonSubAction(e));

      // Verschieben
      {
        Menu moveMenu = new Menu(resourceBundleHelper.getResourceString("lbl.verschieben"));
        moveMenu.setMnemonicParsing(false);
        moveMenu.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.ARROWS_ALT));
        tblLeistungsverzeichnisContextMenu.getItems().add(moveMenu);
        MenuItem moveMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.verschiebenUnter"));
        moveMenuItem.setMnemonicParsing(false);
        moveMenuItem.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.EXTERNAL_LINK));
        moveMenu.getItems().add(moveMenuItem);
        moveMenuItem.setOnAction(
            (e) -> {
              onButtonDownAction(e);
            });
        MenuItem upMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.verschiebenEbeneNachOben"));
        upMenuItem.setMnemonicParsing(false);
        upMenuItem.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.LEVEL_UP));
        moveMenu.getItems().add(upMenuItem);
        upMenuItem.setOnAction(
            (e) -> {
              onButtonUpAction(e);
            });
      }

      tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());

      // Sternchenposition
      {
        Menu mSternchenpositionMenu = new Menu(resourceBundleHelper.getResourceString("lbl.sternchenpositionZuweisen"));
        mSternchenpositionMenu.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(mSternchenpositionMenu);
        MenuItem mSternchenpositionYesMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.ja"));
        mSternchenpositionYesMenuItem.setMnemonicParsing(false);
        mSternchenpositionMenu.getItems().add(mSternchenpositionYesMenuItem);
        mSternchenpositionYesMenuItem.setOnAction(
            (e) -> {
              onSternchenAnAction(e);
            });
        MenuItem mSternchenpositionNoMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.nein"));
        mSternchenpositionNoMenuItem.setMnemonicParsing(false);
        mSternchenpositionMenu.getItems().add(mSternchenpositionNoMenuItem);
        mSternchenpositionNoMenuItem.setOnAction(
            (e) -> {
              onSternchenAusAction(e);
            });
      }

      // Typ Zuweisen
      {
        Menu typMenu = new Menu(resourceBundleHelper.getResourceString("lbl.typZuweisen"));
        typMenu.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(typMenu);

        for (LeistungTyp lt : LeistungTyp.values()) {
          MenuItem menuItem = new MenuItem(LeistungTypConverter.getString(lt));
          menuItem.setMnemonicParsing(false);
          typMenu.getItems().add(menuItem);
          menuItem.setOnAction(
              (e) -> {
                onLeistungTypAction(lt, e);
              });
        }
      }

      // Arbeitskategorien Zuweisen
      {
        Menu arbeitskategorieMenu = new Menu(resourceBundleHelper.getResourceString("lbl.arbeitskategorieZuweisen"));
        arbeitskategorieMenu.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(arbeitskategorieMenu);

        // leer
        MenuItem menuItemSOAEmpty = new MenuItem("<" + resourceBundleHelper.getResourceString("lbl.leer") + ">");
        menuItemSOAEmpty.setMnemonicParsing(false);
        arbeitskategorieMenu.getItems().add(menuItemSOAEmpty);
        // An empty string assigns no work category.
        setSOAHandler(menuItemSOAEmpty, "");

        // benutzerdefiniert
        MenuItem menuItemSOABenutzerdefiniert =
            new MenuItem("<" + resourceBundleHelper.getResourceString("lbl.benutzerdefiniert") + ">");
        menuItemSOABenutzerdefiniert.setMnemonicParsing(false);
        arbeitskategorieMenu.getItems().add(menuItemSOABenutzerdefiniert);
        menuItemSOABenutzerdefiniert.setOnAction(
            (e) -> {
              changeArbeitskategorie(e);
            });

        // OG
        {
          Menu arbeitskategorieOGMenu = new Menu("OG");
          arbeitskategorieOGMenu.setMnemonicParsing(false);
          arbeitskategorieMenu.getItems().add(arbeitskategorieOGMenu);
          for (String ak : Constants.SOAS_OG) {
            MenuItem menuItem = new MenuItem(ak);
            menuItem.setMnemonicParsing(false);
            arbeitskategorieOGMenu.getItems().add(menuItem);
            setSOAHandler(menuItem, ak);
          }
        }

        // OS
        {
          Menu arbeitskategorieOSMenu = new Menu("OS");
          arbeitskategorieOSMenu.setMnemonicParsing(false);
          arbeitskategorieMenu.getItems().add(arbeitskategorieOSMenu);
          for (String ak : Constants.SOAS_OS) {
            MenuItem menuItem = new MenuItem(ak);
            menuItem.setMnemonicParsing(false);
            arbeitskategorieOSMenu.getItems().add(menuItem);
            setSOAHandler(menuItem, ak);
          }
        }
      }

      // Teilabschnitt
      if (!projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
        MenuItem teilabschnittAendernMenuItem =
            new MenuItem(resourceBundleHelper.getResourceString("lbl.teilabschnittAendernMassen"));
        teilabschnittAendernMenuItem.setMnemonicParsing(false);
        // The item starts disabled, and nothing in this method enables it.
        teilabschnittAendernMenuItem.setDisable(true);
        tblLeistungsverzeichnisContextMenu.getItems().add(teilabschnittAendernMenuItem);
        teilabschnittAendernMenuItem.setOnAction(
            (e) -> {
              changeTeilabschnitt(e);
            });

        Menu teilabschnittMenu =
            new Menu(resourceBundleHelper.getResourceString("lbl.teilabschnittZuweisenAlleMassen"));
        teilabschnittMenu.setMnemonicParsing(false);
        {
          // The "<leer>" entry comes first, matching the null first entry in the cell choices.
          MenuItem taLeerMenuItem = new MenuItem("<" + resourceBundleHelper.getResourceString("lbl.leer") + ">");
          taLeerMenuItem.setMnemonicParsing(false);
          taLeerMenuItem.setOnAction(
              (e) -> {
                clearTeilabschnitt(e);
              });
          teilabschnittMenu.getItems().add(taLeerMenuItem);
        }
        for (Gruppe.Wert wert : projectCache.getInformation().getTeilabschnitt().getWert()) {
          MenuItem taMenuItem = new MenuItem(wert.getName());
          taMenuItem.setMnemonicParsing(false);
          taMenuItem.setOnAction(
              (e) -> {
                applyTeilabschnittWert(wert, e);
              });
          teilabschnittMenu.getItems().add(taMenuItem);
        }
        tblLeistungsverzeichnisContextMenu.getItems().add(teilabschnittMenu);
      }

      // One menu is added per project group, in project order, even when noGroups suppresses the
      // group columns.
      for (final Gruppe g : gruppen) {
        Menu gruppeMenu = new Menu(resourceBundleHelper.getResourceString("lbl.gruppeZuweisen") + " " + g.getName());
        gruppeMenu.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(gruppeMenu);
        setContextMenuGruppe(gruppeMenu, g);
      }

      tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());
      addPreisanalyseContextMenu(
          tblLeistungsverzeichnisContextMenu, tblLeistungsverzeichnis);

      addMarktpreisErhebungContextMenu(
          tblLeistungsverzeichnisContextMenu, tblLeistungsverzeichnis);

      tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());

      // EP Faktor
      MenuItem epFaktorMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.einheitspreisDeltaSetzen"));
      epFaktorMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(epFaktorMenuItem);
      epFaktorMenuItem.setOnAction(
          (e) -> {
            onSetEinheitspreisDelta(e);
          });

      // Massen Faktor
      MenuItem mDeltaMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.massenDeltaSetzen"));
      mDeltaMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(mDeltaMenuItem);
      mDeltaMenuItem.setOnAction(
          (e) -> {
            onSetMasseDelta(e);
          });

      {
        Menu mEventualPositionMenu = new Menu(resourceBundleHelper.getResourceString("lbl.eventualPositionSetzen"));
        mEventualPositionMenu.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(mEventualPositionMenu);
        MenuItem mEventualPositionYesMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.ja"));
        mEventualPositionYesMenuItem.setMnemonicParsing(false);
        mEventualPositionMenu.getItems().add(mEventualPositionYesMenuItem);
        mEventualPositionYesMenuItem.setOnAction(
            (e) -> {
              onSetEventualPosition(e);
            });
        MenuItem mEventualPositionNoMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.nein"));
        mEventualPositionNoMenuItem.setMnemonicParsing(false);
        mEventualPositionMenu.getItems().add(mEventualPositionNoMenuItem);
        mEventualPositionNoMenuItem.setOnAction(
            (e) -> {
              onClearEventualPosition(e);
            });
      }

      tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());

      // Positionen angleichen
      MenuItem mAngleichenMenuItem =
          new MenuItem(resourceBundleHelper.getResourceString("lbl.positionenAngleichen"));
      mAngleichenMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(mAngleichenMenuItem);
      mAngleichenMenuItem.setOnAction(
          (e) -> {
            onAngleichenPositionen(e);
          });

      // Writing into the Massen reference is offered only without a Bauteil, the same case in
      // which bMassenReferenz stays visible.
      if (bauteilUUID == null) {
        tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());
        // In Massenreferenz schreiben
        MenuItem mrMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.massenReferenzIn"));
        mrMenuItem.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(mrMenuItem);
        mrMenuItem.setOnAction(
            (e) -> {
              showMassenReferences(e);
            });
      }

      SeparatorMenuItem separatorMenuItemExtended = new SeparatorMenuItem();
      // The separator and the Extended menu are both bound to EXTENDED_MODE. They show and hide
      // together without rebuilding the menu.
      separatorMenuItemExtended.visibleProperty().bind((ObservableValue) Constants.EXTENDED_MODE);
      tblLeistungsverzeichnisContextMenu.getItems().add(separatorMenuItemExtended);
      Menu menuExtended = new Menu("Extended");
      menuExtended.visibleProperty().bind((ObservableValue) Constants.EXTENDED_MODE);
      tblLeistungsverzeichnisContextMenu.getItems().add(menuExtended);
      MenuItem mMoveNeupreiseVariante = new MenuItem("Move NP/Variante");
      mMoveNeupreiseVariante.setMnemonicParsing(false);
      menuExtended.getItems().add(mMoveNeupreiseVariante);
      mMoveNeupreiseVariante.setOnAction(
          (e) -> {
            moveToNeupreis(e);
          });
    }

    if (tblMasse != null) {
      // Unlike the list menu, the Massen table gets a fresh context menu on every call.
      tblMasseContextMenu = new ContextMenu();
      tblMasse.setContextMenu(tblMasseContextMenu);

      // Ausschneiden
      {
        MenuItem cutMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.ausschneiden"));
        cutMenuItem.setMnemonicParsing(false);
        cutMenuItem.setAccelerator(cutKeyCodeCombination);
        cutMenuItem.setOnAction(
            (e) -> {
              onDeleteMasseWithCopy(e);
            });
        tblMasseContextMenu.getItems().add(cutMenuItem);
      }

      // Kopieren
      {
        MenuItem copyMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.kopieren"));
        copyMenuItem.setMnemonicParsing(false);
        copyMenuItem.setAccelerator(copyKeyCodeCombination);
        copyMenuItem.setOnAction(
            (e) -> {
              onCopyMasse(e);
            });
        tblMasseContextMenu.getItems().add(copyMenuItem);
      }

      // Einfuegen
      {
        MenuItem pasteMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.einfuegen"));
        pasteMenuItem.setMnemonicParsing(false);
        pasteMenuItem.setAccelerator(pasteKeyCodeCombination);
        pasteMenuItem.setOnAction(
            (e) -> {
              onPasteMasse(e);
            });
        tblMasseContextMenu.getItems().add(pasteMenuItem);
      }

      // Loeschen
      {
        MenuItem removeMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.loeschen"));
        removeMenuItem.setMnemonicParsing(false);
        removeMenuItem.setOnAction(
            (e) -> {
              onDeleteMasseWithoutCopy(e);
            });
        tblMasseContextMenu.getItems().add(removeMenuItem);
      }

      // Teilabschnitt
      if (!projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
        tblMasseContextMenu.getItems().add(new SeparatorMenuItem());
        Menu teilabschnittMenu =
            new Menu(resourceBundleHelper.getResourceString("lbl.teilabschnittZuweisen"));
        teilabschnittMenu.setMnemonicParsing(false);
        {
          MenuItem taLeerMenuItem = new MenuItem("<" + resourceBundleHelper.getResourceString("lbl.leer") + ">");
          taLeerMenuItem.setMnemonicParsing(false);
          taLeerMenuItem.setOnAction(
              (e) -> {
                clearTeilabschnittOfSelection(e);
              });
          teilabschnittMenu.getItems().add(taLeerMenuItem);
        }
        for (Gruppe.Wert wert : projectCache.getInformation().getTeilabschnitt().getWert()) {
          MenuItem taMenuItem = new MenuItem(wert.getName());
          taMenuItem.setMnemonicParsing(false);
          taMenuItem.setOnAction(
              (e) -> {
                applyTeilabschnittToSelection(wert, e);
              });
          teilabschnittMenu.getItems().add(taMenuItem);
        }
        tblMasseContextMenu.getItems().add(teilabschnittMenu);
      }

      // Taking values from the Massen reference is likewise offered only when no Bauteil is set.
      if (bauteilUUID == null) {
        tblMasseContextMenu.getItems().add(new SeparatorMenuItem());

        // Aus Massenreferenz uebernehmen
        MenuItem mrWoMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.massenReferenzOut"));
        mrWoMenuItem.setMnemonicParsing(false);
        mrWoMenuItem.setOnAction(
            (e) -> {
              showMassenReference(e);
            });
        tblMasseContextMenu.getItems().add(mrWoMenuItem);
      }
    }

    // This runs last, after columns, comparator, filter and menus are in place.
    updateDetailData();
  }
    @FXML
    Label labelWarning;
    private int labelWarningClicksLeft = 5;
    @FXML
    ProgressBar progressBar;

    @Override
    protected ProjectCache getProjectCache() {
        return projectCache;
    }

    public class TableFilter2Leistung3 extends TableFilter2<Leistung3> {
        TableFilter2Leistung3(TableView<Leistung3> tableView, boolean isLazy) {
            super(tableView, isLazy);
        }

        /*
         * Uses Leistung3-specific column filters for every (nested) column.
         */
        @Override
        public void applyForAllColumns() {
            // The raw Collection cast lets the list of Leistung3-specific column filters be stored
            // in columnFilters.
            columnFilters.setAll(
                    (Collection) tableView.getColumns().stream()
                            .flatMap(this::extractNestedColumns)
                            .map(c -> new ColumnFilter2Leistung3<>(this, c))
                            .collect(Collectors.toList()));
        }

    }

    void updateTableFilter() {
        // The filter is created only once; later calls leave the existing filter and its settings
        // untouched.
        if ( tableFilter == null ) {
            tableFilter = new TableFilter2Leistung3(tblLeistungsverzeichnis, false);
            tableFilter.setSearchStrategy(SearchStrategy.getLeadingSearchStrategy());
            tableFilter.setResetFilterCallable(() -> {
                // On reset, every row is expanded again, so collapsed parents do not keep hiding
                // children that the filter no longer excludes.
                for ( Leistung3 l3 : tableFilter.getBackingList()) {
                    l3.showingChildrenProperty().set(true);
                }
                return null;
            }, colId);
        }
    }

    /**
     * Requires updateTableFilter to have run first, since tableFilter is created there. Selects
     * every colId value and resets before executing, then filters again on a later FX pulse.
     */
    public void updateFilter() {
        LOGGER.info("Update Filter so that Erweiterter Filter works if selectec");
        tableFilter.selectAllValues(colId);
        tableFilter.resetAllFilters();
        tableFilter.executeFilter();
        Platform.runLater(this::filter);
    }

    void updateDetailData() {
        detailData.clear();

        if ( progressBar != null ) progressBar.setVisible(true);
        // The rebuild runs later on the FX thread, so detailData stays empty and the progress bar
        // stays visible until it has run.
        Platform.runLater(() -> {
            addLeistungen(leistungen, getLeistungRoot());
            getLeistungRoot().updateBetrag();

            boolean isEventualPosition = false;
            boolean isEinheitspreisFestNotDefault = false;
            boolean isEPDelta = false;
            boolean isMDelta = false;

            // Each optional column is shown only if at least one row has a value for it. The loop
            // stops early once all three column flags are set.
            for (Leistung3 l3 : detailData) {
                if (isEPDelta && isMDelta && isEventualPosition) break;
                if (l3.getEinheitspreisDelta() != null) isEPDelta = true;
                if (l3.getMasseDelta() != null) isMDelta = true;
                if (l3.getEventualPosition() != null && l3.getEventualPosition()) isEventualPosition = true;
                if (l3.getTyp() == LeistungTyp.SICHERHEIT) {
                    if (l3.getEinheitspreisFest() != null && !l3.getEinheitspreisFest()) {
                        isEinheitspreisFestNotDefault = true;
                    }
                } else {
                    if (l3.getEinheitspreisFest() != null && l3.getEinheitspreisFest()) {
                        isEinheitspreisFestNotDefault = true;
                    }
                }
            }

            if (colEinheitspreisDelta != null) colEinheitspreisDelta.setVisible(isEPDelta);
            if (colMasseDelta != null) colMasseDelta.setVisible(isMDelta);
            if (colEventualPosition != null) colEventualPosition.setVisible(isEventualPosition);

            if ( progressBar != null ) progressBar.setVisible(false);
        });
    }

    void updateLabelWarningMessage() {
        // The table stays view-only until the warning label has been clicked
        // labelWarningClicksLeft times (5 at the start). Any count at or below zero unlocks it.
        // The label is also unmanaged so it no longer takes layout space.
        if (labelWarningClicksLeft <= 0) {
            labelWarning.setManaged(false);
            labelWarning.setVisible(false);

            setViewOnly(false);
            if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
                // Refreshes the details of the current selection so they follow the new view-only
                // state.
                updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
            }
        } else {
            labelWarning.setManaged(true);
            labelWarning.setVisible(true);

            setViewOnly(true);
            labelWarning.setText(WorkingModeUtil.getClicksMessage(labelWarningMsg,labelWarningClicksLeft));
        }
    }
    @FXML
    protected void handleLabelWarningClicked() {
        try {
            LOGGER.info("handleLabelWarningClicked");
            labelWarningClicksLeft--;
            updateLabelWarningMessage();
        } catch ( Exception e ) {
            DialogUtil.showAlertDialog(e,owner);
        }
    }

    /*
     * Recursively adds the positions and their sub-positions to detailData and to their parent.
     */
    void addLeistungen(List<LeistungPosition> rps, Leistung3 parent) {
        if (rps != null) {
            for (LeistungPosition rp : rps) {
                Leistung3 rp3 = new Leistung3(parent, rp, projectCache);

                if (colNr != null && colNr.isVisible()) {
                    // Only leaf positions (no sub-positions) get a number, and only while colNr
                    // exists and is visible. The key combines composed id, type, Neupreis flag and
                    // Arbeitskategorie, so equal ids with a different category get separate
                    // numbers.
                    if (rp.getLeistung().isEmpty()) {
                        LeistungPositionUtil.LeistungUID luid = new LeistungPositionUtil.LeistungUID(rp3.getIdComposed(), rp.getTyp(), rp.isNeupreis(), rp.getArbeitskategorie());
                        if (bpNrsUserDefined.get()) {
                            Information information = projectCache.getInformation();
                            List<InfoPositionMerged> infoPositions = information.getInfoPositionMerged();
                            // May create and add a new InfoPositionMerged to the project
                            // information, so building the view can change the project.
                            InfoPositionMerged ipm = InfoPositionMergedUtil.getOrCreateInfoPosition(infoPositions, luid);
                            rp3.setNrUserdefined(ipm);
                        } else {
                            // A key missing from nrs gives a null number.
                            rp3.setNr(nrs.get(luid));
                        }
                    } else {
                        if (bpNrsUserDefined.get()) {
                            // In user-defined mode, group positions are explicitly given a null
                            // user-defined number.
                            rp3.setNrUserdefined(null);
                        }
                    }
                }
                detailData.add(rp3);
                if (parent != null) {
                    parent.getSubLeistungen().add(rp3);
                }


                addLeistungen(rp.getLeistung(), rp3);
            }
        }
    }
    public Leistung3 getLeistungRoot() {
        // The root is created once with no parent and no position and then reused; top-level
        // positions hang below it.
        if ( leistungRoot == null ) leistungRoot = new Leistung3(null, null, projectCache);
        return leistungRoot;
    }
    private TableRow buildRow(TableView tableView) {
        TableRow<Leistung3> row = new TableRow<Leistung3>() {
            @Override
            protected void updateItem(Leistung3 item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    // Rows are reused for other items, so the highlight class must also be removed
                    // when the new item is not recently added.
                    if (item.recentlyAdded) getStyleClass().add("highlighting-table-row");
                    else getStyleClass().remove("highlighting-table-row");
                }
            }
        };
        // Empty rows get the context menu for empty space; filled rows get the position menu.
        row.contextMenuProperty().bind(
                Bindings.when(row.emptyProperty())
                        .then(tblLeistungsverzeichnisContextMenuEmpty)
                        .otherwise(tblLeistungsverzeichnisContextMenu));
        //add the user data to the table
        tableView.setUserData(new ShortcutHandler.ContextMenus(tblLeistungsverzeichnisContextMenuEmpty, tblLeistungsverzeichnisContextMenu));
        return row;
    }

    /**
     * Opens a dialog that shows the position referenced by the selected Masse.
     */
    private void showMassenReference(ActionEvent event) {
        // Works only with exactly one selected Masse. The first position carrying the same
        // MassenReferenzId is shown. No dialog opens if none matches.
        if (tblMasse.getSelectionModel().getSelectedItems().size() == 1) {
            Masse3Leistung m3 = tblMasse.getSelectionModel().getSelectedItems().getFirst();
            if (m3.isMassenReferenz()) {
                Leistung3 l3MR = null;
                for (Leistung3 l3 : detailData) {
                    if (l3.l.getMassenReferenzId() != null) {
                        if (l3.l.getMassenReferenzId().equals(m3.m.getMassenReferenzId())) {
                            l3MR = l3;
                            break;
                        }
                    }
                }
                if (l3MR != null) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setHeaderText(l3MR.getIdComposed() + " " + getGruppenInfos(l3MR.l));
                    if (owner != null) alert.initOwner(owner);
                    alert.showAndWait();
                }
            }
        }
    }
    private void applyTeilabschnittToSelection(Gruppe.Wert wert, ActionEvent event) {
        if (!tblMasse.getSelectionModel().getSelectedItems().isEmpty()) {
            for (Masse3Leistung m3l : tblMasse.getSelectionModel().getSelectedItems()) {
                // Each selected Masse gets its own new Teilabschnitt object built from the chosen
                // value.
                m3l.setTeilabschnitt(new Teilabschnitt(wert));
            }
        }
    }

    private void clearTeilabschnittOfSelection(ActionEvent event) {
        if (!tblMasse.getSelectionModel().getSelectedItems().isEmpty()) {
            for (Masse3Leistung m3l : tblMasse.getSelectionModel().getSelectedItems()) {
                m3l.setTeilabschnitt(null);
            }
        }
    }

    private void onDeleteMasseWithoutCopy(ActionEvent event) {
        handleDeleteMasse(false);
    }

    private void onPasteMasse(ActionEvent event) {
        handlePasteMasse();
    }

    private void onCopyMasse(ActionEvent event) {
        handleCopyMasse();
    }

    private void onDeleteMasseWithCopy(ActionEvent event) {
        handleDeleteMasse(true);
    }

    private void moveToNeupreis(ActionEvent event) {
        String errorMsg = null;
        if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
            Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
            // Only a single leaf position can be moved; a group would carry sub-positions along.
            if (l3 != null && l3.isLeaf()) {
                LeistungPosition lpCopy = RPVSerDes.deepCopyJAXB(l3.l);
                Project.Abrechnung abrechnung = projectCache.getAbrechnung();
                // The copy can only be placed when there is exactly one Neupreis group. It is
                // added there before the original leaf is removed from the parent's model list,
                // the parent's sub-list and detailData.
                if (abrechnung.getNeupreis().size() == 1) {
                    abrechnung.getNeupreis().getFirst().getLeistung().add(lpCopy);

                    if (l3.getParent() != null) {
                        Leistung3 l3Parent = (Leistung3) l3.getParent();
                        l3Parent.l.getLeistung().remove(l3.l);
                        l3Parent.getSubLeistungen().remove(l3);
                        detailData.remove(l3);
                    } else {
                        errorMsg = "Could not remove from parent";
                    }
                } else {
                    errorMsg = "NP size != 1";
                }

                abrechnung.getNeupreis();

            } else {
                errorMsg = "select null or not leaf";
            }
        } else {
            errorMsg = "select 1 only!";
        }
        if (errorMsg != null) {
            // Every rejected case is reported through one alert that wraps the message in a
            // RuntimeException.
            DialogUtil.showAlertDialog(new RuntimeException(errorMsg), getOwner());
        }
    }

    private void showMassenReferences(ActionEvent event) {
        if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) {
            Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst();
            Set<String> referencesTo = new HashSet<>();
            // Collects every position that has a Masse pointing at this position's
            // MassenReferenzId. A position without an id gets the "none" message.
            if (!(l3.l.getMassenReferenzId() == null || l3.l.getMassenReferenzId().isEmpty())) {
                String mrId = l3.l.getMassenReferenzId();
                for (Leistung3 l : detailData) {
                    for (Masse m : l.l.getMasse()) {
                        if (MassenUtil.isMassenReferenz(m)) {
                            if (mrId.equals(m.getMassenReferenzId())) {
                                String info = l.getIdComposed() + " " + getGruppenInfos(l.l);
                                // The set drops duplicate entries; its iteration order, and so the
                                // listed order, is not defined.
                                referencesTo.add(info);
                            }
                        }
                    }
                }
            }
            String sAllReferences;
            // An empty result shows an Italian word for the Italian locale and a German word
            // otherwise.
            if (referencesTo.isEmpty()) {
                sAllReferences = LanguageResourceBundle.getLocalee(projectCache.getInformation().getLang()) == Locale.ITALY ? "Nessun" : "Keine";
            } else {
                sAllReferences = String.join("\n", referencesTo);
            }
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setContentText(sAllReferences);
            alert.initOwner(owner);
            alert.showAndWait();
        } else {
            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                    resourceBundleHelper.getResourceString("lbl.nurEineZeileWaehlen"),
                    new ButtonType[0]);
            alert.initOwner(owner);
            alert.showAndWait();

        }
    }

    private void onAngleichenPositionen(ActionEvent event) {
        handleAngleichenPositionen();
    }

    private void onClearEventualPosition(ActionEvent event) {
        handleSetEventualPosition(false);
        // The column is forced visible so the value just set can be seen, since updateDetailData
        // hides columns with no values.
        if (!colEventualPosition.isVisible()) colEventualPosition.setVisible(true);
    }
    private void onSetEventualPosition(ActionEvent event) {
        handleSetEventualPosition(true);
        if (!colEventualPosition.isVisible()) colEventualPosition.setVisible(true);
    }
    private void onSetMasseDelta(ActionEvent event) {
        handleSetMasseDelta();
        if (!colMasseDelta.isVisible()) colMasseDelta.setVisible(true);
    }
    private void onSetEinheitspreisDelta(ActionEvent event) {
        handleSetEinheitspreisDelta();
        if (!colEinheitspreisDelta.isVisible()) colEinheitspreisDelta.setVisible(true);
    }
    private void applyTeilabschnittWert(Gruppe.Wert wert, ActionEvent event) {
        ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for ( Leistung3 ti : selectedItems ) {
                // Only the Masse directly on each selected position are changed, not those of its
                // sub-positions.
                for ( Masse m : ti.l.getMasse() ) {
                    m.setTeilabschnitt(wert.getId());
                }
            }
        }
        if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
            updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
        }
    }
    private void clearTeilabschnitt(ActionEvent event) {
        ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for ( Leistung3 ti : selectedItems ) {
                for ( Masse m : ti.l.getMasse() ) {
                    m.setTeilabschnitt(null);
                }
            }
        }
        if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
            updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
        }
    }

    /**
     * Moves Masse of the selected positions from one Teilabschnitt to another. Only Masse whose
     * current value matches "von" are changed. An empty choice stands for no Teilabschnitt, so it
     * can assign Masse that have none or clear the matching ones.
     */
    private void changeTeilabschnitt(ActionEvent event) {
        ExportUtil exportUtil = new ExportUtil();

        // export options
        ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();

        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setPropertyEditorFactory(new ExportUtil.ExportItemFactory(projectCache.getInformation()));
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);

        // TEILABSCHNITT VON
        String sTeilabschnittVon = "TEILABSCHNITT_VON";
        // Each chooser starts as a GruppenWertWahl wrapping null, so the values read back after
        // the dialog are not null unless the editor replaces them.
        exportOptions.put(sTeilabschnittVon, new SimpleObjectProperty<>(new LeistungPositionUtil.GruppenWertWahl(null)));

        ExportUtil.ExportItem psiVon = exportUtil.new ExportItem("teilabschnitt", exportOptions.get(sTeilabschnittVon));
        psiVon.setDescriptionSuffix(" " + resourceBundleHelper.getResourceString("lbl.teilabschnittAendernMassenVon"));
        propertySheet.getItems().add(psiVon);


        // TEILABSCHNITT NACH
        String sTeilabschnittNach = "TEILABSCHNITT_NACH";
        exportOptions.put(sTeilabschnittNach, new SimpleObjectProperty<>(new LeistungPositionUtil.GruppenWertWahl(null)));

        ExportUtil.ExportItem psiNach = exportUtil.new ExportItem("teilabschnitt", exportOptions.get(sTeilabschnittNach));
        psiNach.setDescriptionSuffix(" " + resourceBundleHelper.getResourceString("lbl.teilabschnittAendernMassenNach"));
        propertySheet.getItems().add(psiNach);

        Optional<ButtonType> bt = showDialog(propertySheet);
        if (bt.isPresent()) {
            if (bt.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                LeistungPositionUtil.GruppenWertWahl gwwVon = (LeistungPositionUtil.GruppenWertWahl) exportOptions.get(sTeilabschnittVon).getValue();
                LeistungPositionUtil.GruppenWertWahl gwwNach = (LeistungPositionUtil.GruppenWertWahl) exportOptions.get(sTeilabschnittNach).getValue();
                if ( gwwVon != null && gwwNach != null ) {
                    ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
                    if (selectedItems != null && !selectedItems.isEmpty()) {
                        for ( Leistung3 ti : selectedItems ) {
                            for ( Masse m : ti.l.getMasse() ) {
                                String von = m.getTeilabschnitt();
                                if (  StringUtil.compare(von, (gwwVon.gw == null ? null : gwwVon.gw.getId()),true) == 0 ) {
                                    m.setTeilabschnitt(gwwNach.gw == null ? null : gwwNach.gw.getId());
                                }
                            }
                        }
                    }
                }
            }
        }

        // The details are refreshed even when the dialog was cancelled.
        if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
            updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
        }
    }

    private void changeArbeitskategorie(ActionEvent event) {
        String defValue = tblLeistungsverzeichnis.getSelectionModel().getSelectedItem().getArbeitskategorie();
        // A missing Arbeitskategorie is shown as an empty field. An empty entry is passed on as
        // given, and only a confirmed dialog changes anything.
        if ( defValue == null ) defValue = "";
        TextInputDialog dialog = new TextInputDialog(defValue);
        if (owner != null) dialog.initOwner(owner);
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            updateArbeitskategorie(result.get());
            if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null) {
                updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
            }
        }
    }

	private void onLeistungTypAction(LeistungTyp lt, ActionEvent event) {
		updateTyp(lt);
		// After the type change the details are rebuilt for the current selection. The selected
		// item may be null, which updateDetails accepts, as onSelectionChanged shows.
		if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null)
			updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
	}

	private void onSternchenAusAction(ActionEvent event) {
		handleSetSternchenposition(false);
	}

	private void onSternchenAnAction(ActionEvent event) {
		handleSetSternchenposition(true);
	}

	private void onButtonUpAction(ActionEvent event) {
		handleButtonUp();
	}

	private void onButtonDownAction(ActionEvent event) {
		handleButtonDown();
	}

	private void onButtonSubAction(ActionEvent event) {
		handleButtonSub();
	}

	private void onButtonDuplicateAction(ActionEvent event) {
		handleButtonDuplicate();
	}

	private void onButtonSearchAction(ActionEvent event) {
		handleButtonSearch();
	}

	private void onButtonDeleteWithoutCopyAction(ActionEvent event) {
		handleButtonDelete(false);
	}

	private void onButtonPasteAsAction(ActionEvent event) {
		handleButtonPasteAs();
	}

	private void onButtonPasteAction(ActionEvent event) {
		handleButtonPaste();
	}

	private void onButtonCopyMassenAction(ActionEvent event) {
		handleButtonCopy(true);
	}

	private void onButtonCopyAction(ActionEvent event) {
		handleButtonCopy(false);
	}

	private void onButtonDeleteWithCopyAction(ActionEvent event) {
		handleButtonDelete(true);
	}

	private void onButtonUserdefinedNrsAction(ActionEvent event) {
		handleButtonUserdefinedNrs();
	}

	private static void onTeilabschnittEdited(TableColumn.CellEditEvent t) {
		Teilabschnitt newT = (Teilabschnitt) t.getNewValue();
		ObservableList<Masse3Leistung> items = t.getTableView().getItems();
		TablePosition<Masse3Leistung, Teilabschnitt> tablePosition = t.getTablePosition();
		// The row index comes from the edit event's own table. The items there must be
		// Masse3Leistung, or the cast fails.
		Masse3Leistung fieldRow = items.get(tablePosition.getRow());
		fieldRow.setTeilabschnitt(newT);
	}

	private TableCell createTeilabschnittCell(ObservableList teilabschnitte, TableColumn column) {
		// The empty body creates an anonymous subclass of the cell.
		return new BlockedAutoShowComboBoxTableCell<Masse3Leistung, Teilabschnitt>(
				i -> Bindings.valueAt(editableBlocked, i).isNull(), Teilabschnitt.getTeilabschnittConverter(teilabschnitte),
				teilabschnitte) {
		};
	}

	private static ObservableValue gruppeValue(Gruppe g, TableColumn.CellDataFeatures param) {
		// Each Gruppe has its own column, bound to the property stored under the group's id.
		return ((Leistung3) param.getValue()).gruppeProperty(g.getId());
	}

	private TableCell createEditCell(TableColumn column) {
		return new EditCell<Leistung3, String>(new DefaultStringConverter(), true) {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Both classes are removed first, because a reused cell would otherwise keep the
				// style of the row it showed before.
				getStyleClass().remove("warningCell");
				getStyleClass().remove("inputCell");
				if (getTableRow() != null) {
					int row = getTableRow().getIndex();
					ObservableList<Leistung3> obsLVAs = getTableView().getItems();
					// TableView also renders filler rows past the end of the items, so the row
					// index is checked before get to avoid an IndexOutOfBoundsException.
					if (obsLVAs != null && indexExists(obsLVAs, row)) {
						Leistung3 lva = getTableView().getItems().get(row);
						// Only rows that have a Masse get either style. A null or empty string
						// counts as missing input and shows the warning style.
						if (lva != null && lva.getMasse() != null)
							if (item != null && !empty && !item.isEmpty()) {
								setText(item);
								getStyleClass().add("inputCell");
							} else {
								setText(null);
								getStyleClass().add("warningCell");
							}
					}
				}
			}
		};
	}

	private TableCell createMassenPrecisionCell(ProjectCache.Precision precision, TableColumn column) {
		// The number of decimal places for parsing and display comes from the project precision
		// passed in.
		return new EditCell<Masse3Leistung, BigDecimal>(new MyBigDecimalStringConverter(precision.precision)) {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				// A row can be both a Zwischensumme and a Massenreferenz. In that case both
				// classes are added.
				getStyleClass().remove("zwischensummeCell");
				getStyleClass().remove("massenReferenzCell");
				if (getTableRow() != null) {
					int row = getTableRow().getIndex();
					ObservableList<Masse3Leistung> obsLVAs = getTableView().getItems();
					if (obsLVAs != null && indexExists(obsLVAs, row)) {
						Masse3Leistung lva = getTableView().getItems().get(row);
						if (lva != null) {
							if (lva.isZwischensumme())
								getStyleClass().add("zwischensummeCell");
							if (lva.isMassenReferenz())
								getStyleClass().add("massenReferenzCell");
						}
					}
				}
			}
		};
	}

	/**
	 * The flags are captured when the listener is created, and the old and new values are not
	 * read. Property sheets and Preisanalyse use fDoViewOnly, while Einheitspreis and
	 * Preiserhebung use doViewOnly.
	 */
	private void onNeupreisChanged(Leistung3 l3, boolean fDoViewOnly, boolean doViewOnly, ObservableValue observable,
	        Boolean oldValue, Boolean newValue) {
		updatePropertySheets(l3, fDoViewOnly);
		updateEinheitspreisBerechnungTab(l3, doViewOnly);
		updatePreisanalyseTab(l3, fDoViewOnly);
		updatePreiserhebungTab(l3, doViewOnly);
	}

	private void onTabSelectionChanged(Leistung3 l3, boolean fDoViewOnly, boolean doViewOnly, ObservableValue ov, Tab tOld,
	        Tab tNew) {
		LOGGER.info("Tab Selection changed from " + tOld + " --> " + tNew);
		// Only leaving one of the three detail tabs triggers a refresh. Switching between any
		// other tabs does nothing here.
		if (tOld == tabEinheitspreisBerechnung || tOld == tabPreisanalyse || tOld == tabPreiserhebung) {
			updatePropertySheets(l3, fDoViewOnly);
			// The Einheitspreis tab is refreshed unless it is the tab being left.
			if (tOld != tabEinheitspreisBerechnung)
				updateEinheitspreisBerechnungTab(l3, doViewOnly);
		}
	}

	private void onSoaArbeitskategorieAction(String ak, ActionEvent event) {
		updateArbeitskategorie(ak);
		if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null)
			updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
	}

	private void onGruppeWertAction(Gruppe g, Gruppe.Wert w, ActionEvent event) {
		updateGruppe(g, w.getName());
		if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null)
			updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
	}

	private void onGruppeClearAction(Gruppe g, ActionEvent event) {
		// An empty name clears the group value for the selection.
		updateGruppe(g, "");
		if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null)
			updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
	}

	private void onSumChanged(ObservableValue observable, BigDecimal oldValue, BigDecimal newValue) {
		updateSums(newValue);
	}

	private void onMasseWidthChanged(ObservableValue observable, Number oldValue, Number newValue) {
		handleTableMasseWidthChange(newValue);
	}

	@SuppressWarnings("unchecked")
	private TableCell createMasseBetragCell(TableColumn column) {
		return new TableCell<Masse3Leistung, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					// Amounts are formatted with two decimals and a euro suffix. Null or empty
					// cells show no text.
					setText(NumberToFormat.format2(item) + " €");
				} else {
					setText(null);
				}
				// The style is reset after the text is set, so rows with a null Betrag still show
				// subtotal and reference styling.
				getStyleClass().remove("zwischensummeCell");
				getStyleClass().remove("massenReferenzCell");
				if (getTableRow() != null) {
					int row = getTableRow().getIndex();
					ObservableList<Masse3Leistung> obsLVAs = getTableView().getItems();
					if (obsLVAs != null && indexExists(obsLVAs, row)) {
						Masse3Leistung lva = getTableView().getItems().get(row);
						if (lva != null) {
							if (lva.isZwischensumme())
								getStyleClass().add("zwischensummeCell");
							if (lva.isMassenReferenz())
								getStyleClass().add("massenReferenzCell");
						}
					}
				}
			}
		};
	}

	private static ObservableValue betragValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).betragProperty();
	}

	private static ObservableValue ergebnisValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).ergebnisProperty();
	}

	private static ObservableValue formelValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).formelProperty();
	}

	private static ObservableValue fValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).fProperty();
	}

	private static ObservableValue eValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).eProperty();
	}

	private static ObservableValue dValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).dProperty();
	}

	private static ObservableValue cValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).cProperty();
	}

	private static ObservableValue bValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).bProperty();
	}

	private static ObservableValue aValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).aProperty();
	}

	private static ObservableValue massenReferenzValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).massenReferenzProperty();
	}

	private static void onBeschreibungItEdited(TableColumn.CellEditEvent t) {
		((Masse3Leistung) t.getTableView().getItems().get(t.getTablePosition().getRow())).setBeschreibungIt((String) t
		        .getNewValue());
	}

	private static ObservableValue beschreibungItValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).beschreibungItProperty();
	}

	private static void onBeschreibungDeEdited(TableColumn.CellEditEvent t) {
		((Masse3Leistung) t.getTableView().getItems().get(t.getTablePosition().getRow())).setBeschreibungDe((String) t
		        .getNewValue());
	}

	private static ObservableValue beschreibungDeValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).beschreibungDeProperty();
	}

	private static ObservableValue teilabschnittValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).teilabschnittProperty();
	}

	private static ObservableValue idValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).idProperty();
	}

	private void onSearchAction(ActionEvent event) {
		handleButtonSearch();
	}

	private void onPasteAsAction(ActionEvent event) {
		handleButtonPasteAs();
	}

	private void onPasteAction(ActionEvent event) {
		handleButtonPaste();
	}

	// Swallows primary double clicks so they are not processed further.
	private static void consumeDoubleClick(MouseEvent t) {
		// Single clicks and other mouse buttons are left untouched.
		if (t.getButton() == MouseButton.PRIMARY) {
			if (t.getClickCount() >= 2) {
				t.consume();
			}
		}
	}

	private void onTableLeistungsverzeichnisWidthChanged(ObservableValue observable, Number oldValue, Number newValue) {
		handleTableLeistungsverzeichnisWidthChange(newValue);
	}

	/** The selected row's details follow a change of its leaf state, e.g. when a child is added or its last child leaves. */
	private final ChangeListener<Boolean> selectedLeafListener = (o, a, b) -> onSelectionChanged(null, null, tblLeistungsverzeichnis.getSelectionModel().getSelectedItem());

	private void onSelectionChanged(ObservableValue observable, Leistung3 oldValue, Leistung3 newValue) {
		if (observable != null) {
			if (oldValue != null) oldValue.leafProperty().removeListener(selectedLeafListener);
			if (newValue != null) newValue.leafProperty().addListener(selectedLeafListener);
		}
		// Details are shown only for exactly one selected item. No selection or a multi-selection
		// passes null, which clears the panel. The selection sum is refreshed in every case.
		if (newValue != null && tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1)
			updateDetails(newValue);
		else
			updateDetails(null);
		// Runs after updateDetails, whether or not a single item was selected.
		updateSumSelection();
	}

	private void onToggleChanged(ObservableValue ov, Toggle oldToggle, Toggle newToggle) {
		LOGGER.info("Toggle changed to " + newToggle);
		filter();
	}

	private static Observable[] idComposedObservables(Leistung3 l3) {
		// When this is used as a list extractor, only changes to idComposed are reported as
		// updates of the element.
		return new Observable[] { l3.idComposedProperty() };
	}

	private static ObservableValue leafValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).leafProperty();
	}

	private static ObservableValue leistungBetragValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).betragProperty();
	}

	private static ObservableValue massenReferenzInOutValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).massenReferenzInOutProperty();
	}

	private static ObservableValue masseValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).masseProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createMasseDeltaCell(TableColumn column) {
		return new TableCell<Leistung3, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					String pfx;
					// Negative values already carry their own minus sign from formatting. Zero and
					// positive values get "+", so -3.5 shows without a prefix and 0 shows as "+"
					// followed by the formatted zero.
					if (item.compareTo(BigDecimal.ZERO) < 0)
						pfx = "";
					else
						pfx = "+";
					setText(pfx + NumberToFormat.format2(item) + " %");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue masseDeltaValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).masseDeltaProperty();
	}

	private TableCell createEinheitspreisWithDeltaCell(TableColumn column) {
		return new TableCell<Leistung3, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					setText(NumberToFormat.format2(item) + " €");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue einheitspreisWithDeltaValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).getEinheitspreisWithDeltaProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createEinheitspreisCell(TableColumn column) {
		return new TableCell<Leistung3, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					setText(NumberToFormat.format2(item) + " €");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue einheitspreisValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).einheitspreisProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createEinheitspreisDeltaCell(TableColumn column) {
		return new TableCell<Leistung3, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					String pfx;
					// Same sign rule as the Masse delta: zero is shown with "+".
					if (item.compareTo(BigDecimal.ZERO) < 0)
						pfx = "";
					else
						pfx = "+";
					setText(pfx + NumberToFormat.format2(item) + " %");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue einheitspreisDeltaValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).einheitspreisDeltaProperty();
	}

	private static ObservableValue masseinheitItValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).masseinheitItProperty();
	}

	private static ObservableValue masseinheitDeValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).masseinheitDeProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createBildCell(TableColumn column) {
		return new TableCell<Leistung3, Boolean>() {
			@Override
			protected void updateItem(Boolean item, boolean empty) {
				super.updateItem(item, empty);
				// A null or false flag leaves the cell blank. Only true shows the picture symbol.
				if (item != null && item && !empty) {
					setText("🖼");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue bildValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).bildProperty();
	}

	private static ObservableValue descriptionShortItValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).descriptionShortItProperty();
	}

	private static ObservableValue descriptionShortDeValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).descriptionShortDeProperty();
	}

	private static ObservableValue arbeitskategorieValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).arbeitskategorieProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createTypCell(TableColumn column) {
		return new TableCell<Leistung3, LeistungTyp>() {
			@Override
			protected void updateItem(LeistungTyp item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && !empty) {
					// Each code is two characters wide. NACH_MASS shows two blanks rather than no
					// text.
					switch (item) {
					case NACH_MASS:
						setText("  ");
						break;
					case PAUSCHAL:
						setText("P ");
						break;
					case SICHERHEIT:
						setText("S ");
						break;
					}
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue typValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).typProperty();
	}

	private static ObservableValue eventualPositionInfoValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).eventualPositionInfoProperty();
	}

	private static ObservableValue neupreisInfoValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).neupreisInfoProperty();
	}
    
    /**
     * Keeps the import dialog open until the file the selected tab needs has been chosen. Tab 1
     * needs both the German and the Italian file, and tab 2 needs the third selector. Any other
     * tab needs the first selector.
     */
    private static void preventImportAnlageClosing(final TabPane tabPane, 
            final ExcelFileSelector fileSelector2De, final ExcelFileSelector fileSelector2It, 
            final ExcelFileSelector fileSelector3, final ExcelFileSelector fileSelector1,
            ActionEvent event) {
        boolean preventClosing;
        if(tabPane.getSelectionModel().getSelectedIndex() == 1) {
            preventClosing = fileSelector2De.getSelectedFile() == null
                    || fileSelector2It.getSelectedFile() == null;
        } else if(tabPane.getSelectionModel().getSelectedIndex() == 2) {
            preventClosing = fileSelector3.getSelectedFile() == null;
        } else {
            preventClosing = fileSelector1.getSelectedFile() == null;
        }
        
        if(preventClosing) {
            // Consuming the event is what stops the close.
            event.consume();
        }
    }
    
    /**
     * Restores the choices from the previous import. A column or row never chosen is shown as -1,
     * and the position order falls back to KODEX.
     */
    private static void prefillImportExcelEditors(
            final ObjectProperty sopDatenAbZeile, 
            final ObjectProperty sopKodex, 
            final ObjectProperty sopPositionReihenfolge, 
            final ObjectProperty sopKurzDe, 
            final ObjectProperty sopKurzIt, 
            final ObjectProperty sopLangDe, 
            final ObjectProperty sopLangIt, 
            final ObjectProperty sopEinheitspreisA,
            final ObjectProperty sopEinheitspreisDeltaA,
            final ObjectProperty sopEinheitDeA,
            final ObjectProperty sopEinheitItA,
            final ObjectProperty sopNeupreisA,
            final ObjectProperty sopEventualA,
            final ObjectProperty sopGruppeA,
            final ObjectProperty sopMasseA,
            final ObjectProperty sopMasseB,
            final ObjectProperty sopMasseC,
            final ObjectProperty sopMasseD,
            final ObjectProperty sopMasseE,
            final ObjectProperty sopMasseF,
            ActionEvent actionEvent) {
        
        sopDatenAbZeile.setValue(new ImportItemEditorFactory.ZeileWahl(prevDatenAbZeile == null ? -1 : prevDatenAbZeile));        
        sopKodex.setValue(new ImportItemEditorFactory.SpalteWahl(prevKodex == null ? -1 : prevKodex));        
        sopPositionReihenfolge.setValue(new ImportItemEditorFactory.PositionSortierungWahl(
                prevPositionReihenfolge == null ? ExcelRpv.PositionSortierung.KODEX : prevPositionReihenfolge));        
        sopKurzDe.setValue(new ImportItemEditorFactory.SpalteWahl(prevKurzDe == null ? -1 : prevKurzDe));        
        sopKurzIt.setValue(new ImportItemEditorFactory.SpalteWahl(prevKurzIt == null ? -1 : prevKurzIt));        
        sopLangDe.setValue(new ImportItemEditorFactory.SpalteWahl(prevLangDe == null ? -1 : prevLangDe));        
        sopLangIt.setValue(new ImportItemEditorFactory.SpalteWahl(prevLangIt == null ? -1 : prevLangIt));
        
        sopEinheitspreisA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEinheitspreis == null ? -1 : prevEinheitspreis));
        sopEinheitspreisDeltaA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEinheitspreisDelta == null ? -1 : prevEinheitspreisDelta));
        sopEinheitDeA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEinheitDe == null ? -1 : prevEinheitDe));
        sopEinheitItA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEinheitIt == null ? -1 : prevEinheitIt));
        sopNeupreisA.setValue(new ImportItemEditorFactory.SpalteWahl(prevNeupreis == null ? -1 : prevNeupreis));
        sopEventualA.setValue(new ImportItemEditorFactory.SpalteWahl(prevEventualPosition == null ? -1 : prevEventualPosition));
        sopGruppeA.setValue(new ImportItemEditorFactory.SpalteWahl(prevGruppe == null ? -1 : prevGruppe));
        
        sopMasseA.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseA == null ? -1 : prevMasseA));
        sopMasseB.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseB == null ? -1 : prevMasseB));
        sopMasseC.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseC == null ? -1 : prevMasseC));
        sopMasseD.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseD == null ? -1 : prevMasseD));
        sopMasseE.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseE == null ? -1 : prevMasseE));
        sopMasseF.setValue(new ImportItemEditorFactory.SpalteWahl(prevMasseF == null ? -1 : prevMasseF));
    }
    
    // Guesses the column assignment from the description row of the selected sheet
    private static void guessImportExcelEditors(
            final ObjectProperty sopTabellenblatt, 
            final XSSFWorkbook workbook, 
            final ObjectProperty sopDatenAbZeile, 
            final ObjectProperty sopKodex, 
            final ObjectProperty sopKurzDe, 
            final ObjectProperty sopKurzIt, 
            final ObjectProperty sopLangDe, 
            final ObjectProperty sopLangIt, 
            final ObjectProperty sopEinheitspreisA,
            final ObjectProperty sopEinheitspreisDeltaA,
            final ObjectProperty sopEinheitDeA,
            final ObjectProperty sopEinheitItA,
            final ObjectProperty sopNeupreisA,
            final ObjectProperty sopEventualA,
            final ObjectProperty sopMasseA,
            final ObjectProperty sopMasseB,
            final ObjectProperty sopMasseC,
            final ObjectProperty sopMasseD,
            final ObjectProperty sopMasseE,
            final ObjectProperty sopMasseF,
            ActionEvent actionEvent) {
        
        // The sheet property must hold a TabellenblattWahl. Any other value fails the cast.
        int sheetIndex = ((ImportItemEditorFactory.TabellenblattWahl) sopTabellenblatt.get()).index;
        int rowDescription = ExcelRpv.guessRowDescription(workbook, sheetIndex);
        // When no description row is found, row 0 is assumed. Data always starts on the row after
        // it: a guess of 3 gives data from row 4, and a failed guess gives row 1.
        if(rowDescription < 0) {
            rowDescription = 0;
        }
        int datenAbZeile = rowDescription + 1;
        
        sopDatenAbZeile.setValue(new ImportItemEditorFactory.ZeileWahl(datenAbZeile));
        // The group column and the position order are not guessed and keep their current values.
        sopKodex.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnKodex(workbook, sheetIndex, rowDescription)));
        sopKurzDe.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnKurzbeschreibungDe(workbook, sheetIndex, rowDescription)));
        sopKurzIt.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnKurzbeschreibungIt(workbook, sheetIndex, rowDescription)));
        sopLangDe.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnLangtextDe(workbook, sheetIndex, rowDescription)));
        sopLangIt.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnLangtextIt(workbook, sheetIndex, rowDescription)));
        
        sopEinheitspreisA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEinheitspreis(workbook, sheetIndex, rowDescription)));
        sopEinheitspreisDeltaA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEinheitspreisDelta(workbook, sheetIndex, rowDescription)));
        sopEinheitDeA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEinheitDe(workbook, sheetIndex, rowDescription)));
        sopEinheitItA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEinheitIt(workbook, sheetIndex, rowDescription)));
        sopNeupreisA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnNeupreis(workbook, sheetIndex, rowDescription)));
        sopEventualA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnEventual(workbook, sheetIndex, rowDescription)));
        
        sopMasseA.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseA(workbook, sheetIndex, rowDescription)));
        sopMasseB.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseB(workbook, sheetIndex, rowDescription)));
        sopMasseC.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseC(workbook, sheetIndex, rowDescription)));
        sopMasseD.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseD(workbook, sheetIndex, rowDescription)));
        sopMasseE.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseE(workbook, sheetIndex, rowDescription)));
        sopMasseF.setValue(new ImportItemEditorFactory.SpalteWahl(ExcelRpv.guessColumnMasseF(workbook, sheetIndex, rowDescription)));
    }
    
    private static ObservableValue composedIdCellValue(TableColumn.CellDataFeatures param) {
        return ((Leistung3) param.getValue()).idComposedProperty();
    }
    
    private static ObservableValue levelCellValue(TableColumn.CellDataFeatures param) {
        // The level is a number and is bound as a string so it can be shown in a string column.
        return ((Leistung3) param.getValue()).levelProperty().asString();
    }
    
    private static ObservableValue nrCellValue(TableColumn.CellDataFeatures param) {
        return ((Leistung3) param.getValue()).nrProperty();
    }
    
    /**
     * Builds the composed-id cell. The column only ever grows: when the padded text is wider than
     * the current width, the preferred width becomes text width plus 10. Example: column 80, text
     * 95 gives an extension of 25 and a preferred width of 105.
     */
    private TableCell createComposedIdCell(final TableColumn column) {
        return new TableCell<Leistung3, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {                    
                super.updateItem(item, empty);
                
                // widen the column when the composed id does not fit
                if(item != null && column != null) {
                    Text text = new Text(item + "  ");
                    double textWidth = text.getLayoutBounds().getWidth();
                    
                    if(column.getWidth() < textWidth) {
                        double widthExtension = textWidth - column.getWidth() + 10;
                        column.setPrefWidth(column.getWidth() + widthExtension);
                        LeistungLayout3Controller.this.reloadTableLeistungsverzeichnisWidthChange();
                        LOGGER.fine("ComposedID column increased by " + widthExtension);
                    }
                }
                
                // Cells are reused for other rows, so the prefix label from an earlier item must
                // be cleared before anything else is set.
                setGraphic(null);
                if (item != null && !empty) {
                    setText(item);
                    // show the prefix up to the first '_' greyed out
                    int index = item.indexOf('_');
                    // A prefix is split off only when '_' is found after the first character.
                    // "A_12" shows a grey "A_" followed by "12". A leading '_' or no '_' shows the
                    // whole text.
                    if(index > 0) {
                        String pfx = item.substring(0, index + 1);
                        String rest = item.substring(index + 1);
                        Label lPfx = new Label(pfx);
                        lPfx.setStyle("-fx-text-fill: silver");
                        setGraphic(lPfx);
                        setText(rest);
                    }
                } else {
                    setText(null);
                }
            }
        };
    }
    
    private void onFilterButtonAction(ActionEvent event) {
        // Opens the filter only when there are positions and the popover is not already open.
        if(leistungen != null && !leistungen.isEmpty() && !filterPopOver.isShowing()) {
            updateFilterPopOver();
            filterPopOver.show(bFilterKodex);
        }
    }
    
    /**
     * The numbered variants below all do the same thing for their own menu entry.
     */
    private void onRichtpreiseVergleichSelected(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreiseVergleich(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseSelected(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreise(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseVergleichSelected2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreiseVergleich(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseSelected2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreise(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseVergleichSelected3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreiseVergleich(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseSelected3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreise(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseVergleichSelected4(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreiseVergleich(rpr.url(), rpr.toString());
    }
    
    private void onRichtpreiseSelected4(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRichtpreise(rpr.url(), rpr.toString());
    }
    
    /**
     * A selected leaf adds a quantity that refers to the chosen position. A selected branch is
     * only expanded. Nothing happens while either the observable value or the new value is null.
     */
    private void onMassenReferenzTreeSelectionChanged(ObservableValue observable, TreeItem oldValue, TreeItem newValue) {
        LOGGER.info("TreeView new selected " + newValue);
        final Leistung3TreeItem sv = newValue == null ? null : (Leistung3TreeItem) newValue.getValue();        
        final TreeItem<Leistung3TreeItem> ti = (TreeItem<Leistung3TreeItem>) observable.getValue();
        if(ti != null && sv != null) {
            if(ti.getChildren().isEmpty()) {
                Leistung3 to = sv.lp;
                Leistung3 from = tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get();
                
                // Uses a fresh visited set on each check, so earlier selections do not affect it.
                if(isCircularDependent(from, to, new HashSet<>())) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    Locale localeCurrent = LanguageResourceBundle.getLocalee();
                    // The Italian header is used only when the current locale is the Locale.ITALY
                    // instance itself. Every other locale gets the German text.
                    if(localeCurrent == Locale.ITALY) {
                        alert.setHeaderText("Riferimento circolare");
                    } else {
                        alert.setHeaderText("Zirkuläre Abhängigkeit.");
                    }
                    // The alert gets an owner window only when one has been set.
                    if(owner != null) {
                        alert.initOwner(owner);
                    }
                    alert.showAndWait();
                } else {
                    LOGGER.info("Select Codex " + to.getIdComposed());
                    
                    // The new quantity points at the chosen position within the current section
                    // and carries a German and an Italian description naming that position.
                    Masse newMasse = new Masse();
                    String section = bauteilUUID;
                    MassenUtil.setupMassenReferenzId(projectCache, to.l, section, newMasse);
                    LanguageStringUtil.retrieveOrInitLanguageString(newMasse.getBeschreibung(), "de").setValue("Siehe Position " + to.getIdComposed());
                    LanguageStringUtil.retrieveOrInitLanguageString(newMasse.getBeschreibung(), "it").setValue("Vedi voce " + to.getIdComposed());
                   
                    addMasse(newMasse, true);
                    
                    // The popover closes and the reference columns are made visible before both
                    // positions refresh their reference info. The table is then reloaded so that
                    // column widths follow.
                    massenReferenzPopOver.hide();
                    makeSureMassenReferenzColumnsAreVisible();
                    
                    from.updateMassenReferenzInfo();
                    to.updateMassenReferenzInfo();
                    
                    reloadTableLeistungsverzeichnisWidthChange();
                }
            } else {
                if(!ti.isExpanded()) {
                    ti.setExpanded(true);
                }
            }
        }
    }
    
    /**
     * Resets every filter, then collapses each first-level entry. Entries that follow it and whose
     * composed id starts with its id are unselected. This relies on children coming right after
     * their first-level parent in the backing list. Entries before the first level-1 entry are
     * left selected.
     */
    private void onFilterCodexReset(ActionEvent actionEvent) {
        tableFilter.resetAllFilters();
        toggleButtonFilterAll.setSelected(true);
        
        // collapse every first level entry and hide its children
        String codexFirstLevel = null;
        for(Leistung3 l3: tableFilter.getBackingList()) {
            if(l3.getLevel() == 1) {
                l3.showingChildrenProperty().set(false);
                codexFirstLevel = l3.getId();         
            } else if(codexFirstLevel != null && l3.getIdComposed() != null && l3.getIdComposed().startsWith(codexFirstLevel)) {
                tableFilter.unselectValue(colId, l3.getIdComposed());
            }            
        }
        // The filter is applied once, after all unselects, rather than once per entry.
        tableFilter.executeFilter();
        
        filterPopOver.hide();
    }
    
    private void onFilterResetAll(ActionEvent actionEvent) {
        tableFilter.resetAllFilters();
        toggleButtonFilterAll.setSelected(true);
        filterPopOver.hide();
    }
    
    /**
     * Choosing the entry without a position shows everything. Any other entry first clears the id
     * selection, then selects the chosen row and every row below it.
     */
    private void onFilterTreeSelectionChanged(ObservableValue observable, TreeItem oldValue, TreeItem newValue) {
        LOGGER.info("TreeView new selected " + newValue);
        if(newValue != null) {
            final Leistung3TreeItem sv = (Leistung3TreeItem) newValue.getValue();
            if(sv != null) {
                if(sv.lp == null) {
                    LOGGER.info("Show all (no filter)");
                    tableFilter.selectAllValues(colId);                
                    tableFilter.executeFilter();
                } else {
                    String sel = sv.lp.getIdComposed();
                    LOGGER.info("Select Codex " + sel);
                    
                    tableFilter.unSelectAllValues(colId);
                    for(Leistung3 l3: tableFilter.getBackingList()) {
                        if(l3.getIdComposed().equals(sel) || l3.getIdComposed().startsWith(sel + ".")) {
                            tableFilter.selectValue(colId, l3.getIdComposed());
                        }
                    }
                    tableFilter.executeFilter();
                }
                
                // The popover closes and the table reloads only when the tree item carried a
                // value.
                filterPopOver.hide();
                reloadTableLeistungsverzeichnisWidthChange();
            }
        }
    }

    /**
     * The BIM columns expect rows of type BIMUpdateProperty. The archVision and xca columns read
     * the same value and hint properties.
     */
    private static ObservableValue archVisionTypeCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).typeProperty();
    }

    private static ObservableValue archVisionValue1CellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).value1Property();
    }

    private static ObservableValue archVisionValue2CellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).value2Property();
    }

    private static ObservableValue archVisionHintCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).hintProperty();
    }

    private static ObservableValue archVisionKodexCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).kodexProperty();
    }

    private static ObservableValue xcaValue1CellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).value1Property();
    }

    private static ObservableValue xcaValue2CellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).value2Property();
    }

    private static ObservableValue xcaHintCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty) param.getValue()).hintProperty();
    }


    /**
     * These cell value factories cast the row value, so they only suit tables whose rows are of
     * the cast type.
     */
    private static ObservableValue getKodexCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty)param.getValue()).kodexProperty();
    }

    private static ObservableValue getTypeCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty)param.getValue()).typeProperty();
    }

    private static ObservableValue getTeilabschnittCellValue(TableColumn.CellDataFeatures param) { return ((Masse3Leistung)param.getValue()).teilabschnittProperty(); }

    private void onGruppeWahlChanged(Information projInformation, GridPane gridPane, int frow, Gruppe  g, Dialog dialog, ObservableValue observable, AvaxUtil.GruppeWahl oldValue, AvaxUtil.GruppeWahl newValue) {
        // Matching is by identity. gNew stays null when nothing is chosen or the choice is not
        // among the project's groups, and then the rows are only cleared.
        Gruppe gNew = null;
        for (Gruppe gx : projInformation.getGruppe())
            if (newValue!=null && newValue.g == gx)
                gNew = gx;

        List<Node> toRemove = new ArrayList<>();
        for (Node node : gridPane.getChildren()) {
            int ci  = GridPane.getColumnIndex(node);
            int ri  = GridPane.getRowIndex(node);
            // Clears column 3 and beyond for the rows of the current group, from frow up to frow
            // plus the size of g's values (exclusive). For example, frow 2 with 3 values clears
            // rows 2 to 4.
            if (ci >= 3 && ri >= frow && ri < (frow+g.getWert().size())) {
                GridPane.clearConstraints(node);
                toRemove.add(node);
            }
        }
        // Removal happens after the loop so the children list is not changed while it is being
        // iterated.
        gridPane.getChildren().removeAll(toRemove);
        if (gNew != null) {
            updateGridPaneForWerte(gridPane,3,frow,g.getWert(),gNew.getWert());
        }
        // Resizes the window so it fits the rebuilt rows.
        dialog.getDialogPane().getScene().getWindow().sizeToScene();
    }

    private void onOwnerParentChanged(Node node, ObservableValue obs, Parent oldParent, Parent newParent) {
        // A null parent means the node was detached from the scene graph, so the windows opened
        // from it are closed.
        if (newParent==null) {
            LOGGER.info("Owner Pane closed: "+node);
            // close the richtpreis editors and the search window
            cleanupRichtpreisEditors();
            cleanupSearchWindow();
        }
    }

    public class ColumnFilter2Leistung3<R> extends ColumnFilter2<Leistung3, R> {

        public ColumnFilter2Leistung3(TableFilter2<Leistung3> tableFilter, TableColumn<Leistung3, R> tableColumn) {
            super(tableFilter, tableColumn);
        }

        @Override
        public boolean evaluate(Leistung3 item) {
            // For type, eventual position, work category and group columns, a non-leaf row matches
            // only if at least one leaf below it matches, so groups stay visible when a child
            // fits. All other columns use the normal evaluation.
            if (colTyp == getTableColumn() || colEventualPosition == getTableColumn()
                || colArbeitskategorie == getTableColumn()
                || colGroups.contains(getTableColumn())) {

                // these we only look in the leaf items !!
                if (item.isLeaf()) // we are a leaf evaluate like super!
                    return super.evaluate(item);

                // Recurses through the whole subtree. A non-leaf item with no sub-Leistungen never
                // matches these columns.
                for (Leistung3 l3Sub : item.getSubLeistungen()) {
                    boolean bSub = evaluate(l3Sub);
                    if (bSub)
                        return true;
                }

                return false; // no leaf match found
            }
            return super.evaluate(item);
        }
    }

    public class UserdefinedNrItem implements PropertySheet.Item {

        public static final String KEY_PREFIX = "PREFIX";
        public static final String KEY_START_NUMBER = "NUMBER";
        public static final String KEY_SUFFIX = "SUFFIX";

        final String key;
        private final ObjectProperty<Object> property;

        public UserdefinedNrItem(String key, ObjectProperty<Object> property) {
            this.key = key;
            this.property = property;
        }

        @Override
        public Class<?> getType() {
            Class c;
            // The start number is edited as an Integer. Prefix, suffix and any unknown key are
            // edited as String.
            switch (key) {
                case KEY_START_NUMBER:
                    c = Integer.class;
                    break;
                case KEY_PREFIX:
                case KEY_SUFFIX:
                    c = String.class;
                    break;
                default:
                    c = String.class;
            }
            return c;
        }

        public String getCategory() {
            return "";
        }

        @Override
        public String getName() {
            // The displayed name and the description are always the same text.
            return getDescription();
        }

        @Override
        public String getDescription() {
            String desc;
            // A null or empty key yields an empty description instead of a resource lookup.
            if (key!=null && !key.isEmpty())
                desc = resourceBundleHelper.getResourceString(key);
            else
                desc = "";
            return desc;
        }

        public Object getValue() {
            return property.get();
        }

        public void setValue(Object value) {
            property.set(value);
        }

        @Override
        public Optional<ObservableValue<?>> getObservableValue() {
            return Optional.of(property);
        }
    }


    public static class BIMUpdateProperty {

        private final SimpleObjectProperty<BIMUpdateType> type;
        private final SimpleStringProperty kodex;
        private final SimpleStringProperty value1;
        private final SimpleStringProperty value2;
        private final SimpleStringProperty hint;

        public BIMUpdateProperty(BIMUpdateType type, String kodex, String value1, String value2) {
            this.type = new SimpleObjectProperty(type);
            this.kodex = new SimpleStringProperty(kodex);
            this.value1 = new SimpleStringProperty(value1);
            this.value2 = new SimpleStringProperty(value2);
            this.hint = new SimpleStringProperty();
            // Only UPDATE entries get a hint: " = " when StringUtil.compare finds the values
            // equal, " ≠ " otherwise. The hint stays null for other types.
            if (type == BIMUpdateType.UPDATE)
                this.hint.set(StringUtil.compare(value1, value2) == 0 ? " = " : " ≠ ");
        }

        public BIMUpdateType getType() {
            return type.get();
        }

        public SimpleObjectProperty<BIMUpdateType> typeProperty() {
            return type;
        }

        public String getKodex() {
            return kodex.get();
        }

        public SimpleStringProperty kodexProperty() {
            return kodex;
        }

        public String getValue1() {
            return value1.get();
        }

        public SimpleStringProperty value1Property() {
            return value1;
        }

        public String getValue2() {
            return value2.get();
        }

        public SimpleStringProperty value2Property() {
            return value2;
        }

        public String getHint() { return hint.get(); }

        public SimpleStringProperty hintProperty() {
            return hint;
        }
    }


    class Leistung3TreeItem {

        public final Leistung3 lp;
        public final String parentId;

        public Leistung3TreeItem(Leistung3 lp, String parentId) {
            this.lp = lp;
            this.parentId = parentId;
        }

        /**
         * Evaluated once per instance, so a later locale change does not affect existing items.
         */
        final String TREE_VIEW_ROOT = LanguageResourceBundle.getLocalee() == Locale.ITALY
                ? "Tutti Codici" : "Alle Kodexe";

        @Override
        public String toString() {
            // A null Leistung stands for the tree root.
            if (lp == null)
                return TREE_VIEW_ROOT;
            // Prefixes the parent id, so parent "3" and id "2" give "3.2".
            String cId = (parentId == null) ? lp.getId() : parentId + "." + lp.getId();
            String sDesc;
            if (LanguageResourceBundle.getLocalee() == Locale.ITALY)
                sDesc = lp.getDescriptionShortIt();
            else
                sDesc = lp.getDescriptionShortDe();


            if (sDesc == null)
                sDesc = "";
            // Only items without sub-Leistungen show group info and mass. A null mass is shown as
            // 0.
            if (lp.getSubLeistungen().isEmpty()) {

                String sGruppen = getGruppenInfos(lp.l);
                if (sGruppen != null && !sGruppen.isEmpty())
                    sDesc += " " + sGruppen;

                BigDecimal bdMasse = MassenUtil.getMasse(lp.l.getMasse(), projectCache);
                if (bdMasse == null)
                    bdMasse = BigDecimal.ZERO;
                sDesc += " (" + bdMasse.toPlainString() + ")";
            }
            return cId + " " + sDesc;
        }
    }
}
