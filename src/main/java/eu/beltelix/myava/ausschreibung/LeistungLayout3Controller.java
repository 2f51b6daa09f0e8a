package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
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
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import org.controlsfx.control.PropertySheet;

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
  int                                              indexGruppenCount = -1;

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
   * This row factory gives only non-empty rows the Leistung context menu. A double click on a
   * non-empty row opens the details.
   */
  final Callback<TableView<Leistung3>, TableRow<Leistung3>> tblLeistungsverzeichnisRowFactory = tableView -> {
    final TableRow<Leistung3> row = new TableRow<>();
    row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(leistungContextMenu));
    row.setOnMouseClicked(event -> {
      if (event.getClickCount() == 2 && (!row.isEmpty())) openDetails(null);
    });
    // ShortcutHandler takes the context menus from the table's user data. The Leistung table fills
    // only the first slot, and this is set again for every row created.
    tableView.setUserData(new ShortcutHandler.ContextMenus(leistungContextMenu, null));
    return row;
  };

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
            // selected; that item is cast to Position3. Otherwise the details are cleared.
            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) updateDetailsMasseneingabe((Position3) tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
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

            if (tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1) updateDetailsMasseneingabe((Position3) tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().getFirst());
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

}
