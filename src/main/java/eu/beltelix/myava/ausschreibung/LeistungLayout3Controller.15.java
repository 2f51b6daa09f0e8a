package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Teilabschnitt;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.InfoPositionMerged;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.InfoPositionMergedUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.SearchStrategy;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.WorkingModeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;
import org.controlsfx.control.PropertySheet;

public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {
    protected Window owner;
    private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

    ProjectCache projectCache;
    List<LeistungPosition> leistungen;
    @FXML
    Label labelWarning;
    private String labelWarningMsg;
    private int labelWarningClicksLeft = 5;

    @FXML
    TableView<Leistung3> tblLeistungsverzeichnis;
    final ContextMenu tblLeistungsverzeichnisContextMenu = new ContextMenu();
    final ContextMenu tblLeistungsverzeichnisContextMenuEmpty = new ContextMenu();
    ObservableList<Leistung3> detailData = FXCollections.observableArrayList();

    TableFilter2<Leistung3> tableFilter;

    @FXML
    TableColumn<Leistung3, String> colNr;
    Map<LeistungPositionUtil.LeistungUID,String> nrs;
    final BooleanProperty bpNrsUserDefined = new SimpleBooleanProperty(false);

    @FXML
    TableColumn<Leistung3, String> colId;
    @FXML
    TableColumn<Leistung3, String> colEventualPosition;
    @FXML
    TableColumn<Leistung3, BigDecimal> colEinheitspreisDelta;
    @FXML
    TableColumn<Leistung3, BigDecimal> colMasseDelta;

    @FXML
    TableView<Masse3Leistung> tblMasse;
    @FXML
    ProgressBar progressBar;

    private Leistung3 leistungRoot;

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
                            String i = nrs.get(luid);
                            rp3.setNr(i);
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
}
