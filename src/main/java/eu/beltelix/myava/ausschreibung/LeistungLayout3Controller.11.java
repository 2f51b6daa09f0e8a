package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.ConsistencyUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Window;
import javafx.util.Pair;

/**
 * Controller for the bill-of-quantities table and its quantity table. It handles filtering by
 * level and leaf status, bulk edits on selected positions, propagation of quantity references, and
 * the sum fields.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

    protected Window owner;

    ProjectCache projectCache;

    @FXML
    TableView<Leistung3> tblLeistungsverzeichnis;

    @FXML
    ToggleGroup filterToggleGroup;

    @FXML
    ToggleButton toggleButtonFilterAll;
    @FXML
    ToggleButton toggleButtonFilterKategorienEndposition;
    @FXML
    ToggleButton toggleButtonFilterEndposition;
    @FXML
    ToggleButton toggleButtonFilterKategorien;

    ObservableList<Leistung3> detailData = FXCollections.observableArrayList();

    TableFilter2<Leistung3> tableFilter;

    @FXML
    TableColumn<Leistung3, String> colLevel;
    @FXML
    TableColumn<Leistung3, Boolean> colLeaf;

    @FXML
    TableView<Masse3Leistung> tblMasse;

    @FXML
    TextField labelSum;
    @FXML
    TextField labelSumSelected;

    @FXML
    TextField labelSumMasseSelectedBetrag;
    @FXML
    TextField labelSumMasseSelected;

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
        menuItemEmpty.setOnAction(e -> _lambda$setContextMenuGruppe$124(g,e));

        for (Gruppe.Wert w:g.getWert()) {
            MenuItem menuItem = new MenuItem(w.getName());
            menuItem.setMnemonicParsing(false);
            gruppeMenu.getItems().add(menuItem);
            menuItem.setOnAction(e -> _lambda$setContextMenuGruppe$125(g,w,e));
        }
    }

    void setSOAHandler(MenuItem menuItem, String ak) {
        menuItem.setOnAction(e -> _lambda$setSOAHandler$126(ak,e));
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

}
