package eu.beltelix.myava.ausschreibung;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.Constants;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.beans.Teilabschnitt;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.converter.LeistungTypConverter;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.WorkingModeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.util.Callback;

/**
 * Controller for the Leistungsverzeichnis table and its Massen table. updateData may be called
 * repeatedly, and each call rebuilds group columns, menus and cell factories for the given
 * project.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements
    Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

  boolean viewOnly;
  private String labelWarningMsg;

  boolean noGroups;

  ProjectCache projectCache;

  File fileProj;
  List<LeistungPosition> leistungen;
  Properties props;
  String bauteilUUID;

  @FXML TableView<Leistung3> tblLeistungsverzeichnis;

  SortedList<Leistung3> sortedList;

  final ContextMenu tblLeistungsverzeichnisContextMenu = new ContextMenu();

  ObservableList<Leistung3> detailData = FXCollections.observableArrayList();

  @FXML TableColumn<Leistung3, String> colNr;
  boolean columnNrVisible;

  /**
   * This is false until set elsewhere, and controls whether the user-defined numbers item appears.
   */
  final BooleanProperty bpNrsUserDefined = new SimpleBooleanProperty(false);

  @FXML TableColumn<Leistung3, String> colArbeitskategorie;

  final List<TableColumn<Leistung3, String>> colGroups = new ArrayList<>();
  final Map<TableColumn<Leistung3, String>, String> colGroupsId = new HashMap<>();

  @FXML TableColumn<Leistung3, String> colDescriptionShortDe;

  @FXML TableColumn<Leistung3, String> colDescriptionShortIt;

  @FXML TableColumn<Leistung3, String> colMasseinheitDe;

  @FXML TableColumn<Leistung3, String> colMasseinheitIt;

  @FXML TableColumn<Leistung3, BigDecimal> colMasse;

  @FXML TableView<Masse3Leistung> tblMasse;

  ContextMenu tblMasseContextMenu;

  @FXML Button bMassenReferenz;

  @FXML TableColumn<Masse3Leistung, Teilabschnitt> colTeilabschnitt;
  @FXML TableColumn<Masse3Leistung, BigDecimal> colErgebnis;

  /**
   * Both stay -1 until group columns have been inserted once. The removal above uses them to take
   * out exactly the columns added by the previous call.
   */
  int indexGruppenStart = -1;
  int indexGruppenCount = -1;

  final KeyCodeCombination copyKeyCodeCombination =
      new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
  final KeyCodeCombination pasteKeyCodeCombination =
      new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
  final KeyCodeCombination cutKeyCodeCombination =
      new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
  final KeyCodeCombination searchKeyCodeCombination =
      new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

  /**
   * The factory is created once per controller and reused on every updateData call.
   */
  final Callback<TableView<Leistung3>, TableRow<Leistung3>> tblLeistungsverzeichnisRowFactory =
      tableView -> _lambda$new$170(tableView);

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
      colErgebnis.setCellFactory(column -> _lambda$updateData$129(precision, column));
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

    // These are cleared before the rebuild below, so they hold only the current project's groups.
    colGroups.clear();
    colGroupsId.clear();
    // remove currently existing groups
    if (indexGruppenStart >= 0) {
      // Each removal shifts the later columns left, so removing at the same index count times
      // drops a block of adjacent columns. This relies on the group columns from the last call
      // still sitting together at indexGruppenStart.
      for (int i = 0; i < indexGruppenCount; i++) {
        tblLeistungsverzeichnis.getColumns().remove(indexGruppenStart);
      }
    }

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
        colNr.setCellFactory(column -> _lambda$updateData$130(column));
        tblLeistungsverzeichnis.setEditable(true);
      }
    }

    if (tblLeistungsverzeichnis != null) {
      if (!noGroups) {
        ObservableList<TableColumn<Leistung3, ?>> columns = tblLeistungsverzeichnis.getColumns();
        // If colArbeitskategorie is not in the table, indexOf gives -1 and the increment makes it
        // 0, so the groups then go in front of all other columns. Example: category at index 2
        // with three groups puts them at 3, 4 and 5, giving start 3 and count 3.
        int indexNext = columns.indexOf(colArbeitskategorie);
        indexNext++;
        indexGruppenStart = indexNext;
        indexGruppenCount = gruppen.size();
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
          colGroup.setCellValueFactory(feature -> _lambda$updateData$131(g, feature));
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
      colTeilabschnitt.setCellFactory(column -> _lambda$updateData$133(teilabschnitte, column));

      colTeilabschnitt.setOnEditCommit(event -> _lambda$updateData$134(event));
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
              _lambda$updateData$135(e);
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
            _lambda$updateData$136(e);
          });

      // Kopieren
      MenuItem copyMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.kopieren"));
      copyMenuItem.setMnemonicParsing(false);
      copyMenuItem.setAccelerator(copyKeyCodeCombination);
      tblLeistungsverzeichnisContextMenu.getItems().add(copyMenuItem);
      copyMenuItem.setOnAction(
          (e) -> {
            _lambda$updateData$137(e);
          });

      // Kopieren inkl Massen
      MenuItem copyWithMassenMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.kopierenMitMassen"));
      copyWithMassenMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(copyWithMassenMenuItem);
      copyWithMassenMenuItem.setOnAction(
          (e) -> {
            _lambda$updateData$138(e);
          });

      // Einfuegen
      {
        MenuItem pasteMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.einfuegen"));
        pasteMenuItem.setMnemonicParsing(false);
        pasteMenuItem.setAccelerator(pasteKeyCodeCombination);
        tblLeistungsverzeichnisContextMenu.getItems().add(pasteMenuItem);
        pasteMenuItem.setOnAction(
            (e) -> {
              _lambda$updateData$139(e);
            });

        MenuItem pasteAsMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.einfuegenAls"));
        pasteAsMenuItem.setMnemonicParsing(false);
        tblLeistungsverzeichnisContextMenu.getItems().add(pasteAsMenuItem);
        pasteAsMenuItem.setOnAction(
            (e) -> {
              _lambda$updateData$140(e);
            });
      }

      // Loeschen
      MenuItem removeMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.loeschen"));
      removeMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(removeMenuItem);
      removeMenuItem.setOnAction(
          (e) -> {
            _lambda$updateData$141(e);
          });

      // Suche
      MenuItem searchMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.suchen"));
      searchMenuItem.setMnemonicParsing(false);
      searchMenuItem.setAccelerator(searchKeyCodeCombination);
      tblLeistungsverzeichnisContextMenu.getItems().add(searchMenuItem);
      searchMenuItem.setOnAction((e) -> _lambda$updateData$142(e));

      tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());

      // Duplizieren
      MenuItem duplicateMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.duplizieren"));
      duplicateMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(duplicateMenuItem);
      duplicateMenuItem.setOnAction(
          (e) -> {
            _lambda$updateData$143(e);
          });

      tblLeistungsverzeichnisContextMenu.getItems().add(new SeparatorMenuItem());

      // Subposition einfuegen
      MenuItem subpositionMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.subpositionEinfuegen"));
      subpositionMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(subpositionMenuItem);
      subpositionMenuItem.setOnAction((e) -> _lambda$updateData$144(e));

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
              _lambda$updateData$145(e);
            });
        MenuItem upMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.verschiebenEbeneNachOben"));
        upMenuItem.setMnemonicParsing(false);
        upMenuItem.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.LEVEL_UP));
        moveMenu.getItems().add(upMenuItem);
        upMenuItem.setOnAction(
            (e) -> {
              _lambda$updateData$146(e);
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
              _lambda$updateData$147(e);
            });
        MenuItem mSternchenpositionNoMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.nein"));
        mSternchenpositionNoMenuItem.setMnemonicParsing(false);
        mSternchenpositionMenu.getItems().add(mSternchenpositionNoMenuItem);
        mSternchenpositionNoMenuItem.setOnAction(
            (e) -> {
              _lambda$updateData$148(e);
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
                _lambda$updateData$149(lt, e);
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
              _lambda$updateData$150(e);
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
              _lambda$updateData$151(e);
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
                _lambda$updateData$152(e);
              });
          teilabschnittMenu.getItems().add(taLeerMenuItem);
        }
        for (Gruppe.Wert wert : projectCache.getInformation().getTeilabschnitt().getWert()) {
          MenuItem taMenuItem = new MenuItem(wert.getName());
          taMenuItem.setMnemonicParsing(false);
          taMenuItem.setOnAction(
              (e) -> {
                _lambda$updateData$153(wert, e);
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
            _lambda$updateData$154(e);
          });

      // Massen Faktor
      MenuItem mDeltaMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.massenDeltaSetzen"));
      mDeltaMenuItem.setMnemonicParsing(false);
      tblLeistungsverzeichnisContextMenu.getItems().add(mDeltaMenuItem);
      mDeltaMenuItem.setOnAction(
          (e) -> {
            _lambda$updateData$155(e);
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
              _lambda$updateData$156(e);
            });
        MenuItem mEventualPositionNoMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.nein"));
        mEventualPositionNoMenuItem.setMnemonicParsing(false);
        mEventualPositionMenu.getItems().add(mEventualPositionNoMenuItem);
        mEventualPositionNoMenuItem.setOnAction(
            (e) -> {
              _lambda$updateData$157(e);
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
            _lambda$updateData$158(e);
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
              _lambda$updateData$159(e);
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
            _lambda$updateData$160(e);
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
              _lambda$updateData$161(e);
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
              _lambda$updateData$162(e);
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
              _lambda$updateData$163(e);
            });
        tblMasseContextMenu.getItems().add(pasteMenuItem);
      }

      // Loeschen
      {
        MenuItem removeMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.loeschen"));
        removeMenuItem.setMnemonicParsing(false);
        removeMenuItem.setOnAction(
            (e) -> {
              _lambda$updateData$164(e);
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
                _lambda$updateData$165(e);
              });
          teilabschnittMenu.getItems().add(taLeerMenuItem);
        }
        for (Gruppe.Wert wert : projectCache.getInformation().getTeilabschnitt().getWert()) {
          MenuItem taMenuItem = new MenuItem(wert.getName());
          taMenuItem.setMnemonicParsing(false);
          taMenuItem.setOnAction(
              (e) -> {
                _lambda$updateData$166(wert, e);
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
              _lambda$updateData$167(e);
            });
        tblMasseContextMenu.getItems().add(mrWoMenuItem);
      }
    }

    // This runs last, after columns, comparator, filter and menus are in place.
    updateDetailData();
  }

}
