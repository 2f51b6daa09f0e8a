/*
 * Edits the billing's day-work lists. A list view shows the lists, and the selected one fills a
 * date picker, a table of lines and a total field. Selecting a list calls show, which loads the
 * editor; with no selection the editor is disabled. Every committed cell edit writes into the line
 * object and then calls updateSumme, which refreshes both views and the total. updateData must run
 * first, because the add and remove handlers use project.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Regieliste;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RegielisteUtil;
import eu.beltelix.myava.util.TimeUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * Controller of the day-work lists screen (Regiearbeiten).
 */
public class RegiearbeitenLayoutController {

    private Window owner;
    private BorderPane ownerParent;

    @FXML
    ResourceBundle resources;
    @FXML
    ListView<Regieliste> listRegielisten;
    @FXML
    BorderPane paneRegieliste;
    @FXML
    DatePicker datePicker;
    @FXML
    TableView<Regieliste.Zeile> tblZeilen;
    @FXML
    TableColumn<Regieliste.Zeile, String> colBeschreibung;
    @FXML
    TableColumn<Regieliste.Zeile, Boolean> colMaterial;
    @FXML
    TableColumn<Regieliste.Zeile, String> colMasseinheit;
    @FXML
    TableColumn<Regieliste.Zeile, BigDecimal> colMasse;
    @FXML
    TableColumn<Regieliste.Zeile, BigDecimal> colEinheitspreis;
    @FXML
    TableColumn<Regieliste.Zeile, BigDecimal> colBetrag;
    @FXML
    TextField labelSumme;

    private Project project;

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    public void setOwnerParent(BorderPane ownerParent) {
        this.ownerParent = ownerParent;
    }

    @FXML
    void initialize() {
        // The cell text comes from RegielisteWahl with a 1-based position, so the third row gets
        // 3.
        listRegielisten.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(Regieliste item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : new RegielisteUtil.RegielisteWahl(item, null, getIndex() + 1, false).toString());
            }
        });
        // Also fires with null when the selection is cleared, which disables the editor.
        listRegielisten.getSelectionModel().selectedItemProperty().addListener((o, a, rl) -> show(rl));
        // Writes the picked date into the selected list. show's own setValue also triggers this
        // and writes back the date it just read. With no selection nothing is written.
        datePicker.valueProperty().addListener((o, a, d) -> {
            Regieliste rl = listRegielisten.getSelectionModel().getSelectedItem();
            if (rl != null) {
                rl.setDatum(TimeUtil.toXMLGregorianCalendar(d));
                // Refreshed so the list cells rebuild their text from the item.
                listRegielisten.refresh();
            }
        });
        editable(colBeschreibung, Regieliste.Zeile::getBeschreibung, Regieliste.Zeile::setBeschreibung, new DefaultStringConverter());
        editable(colMasseinheit, Regieliste.Zeile::getMasseinheit, Regieliste.Zeile::setMasseinheit, new DefaultStringConverter());
        editable(colMasse, Regieliste.Zeile::getMasse, Regieliste.Zeile::setMasse, new MyBigDecimalStringConverter());
        editable(colEinheitspreis, Regieliste.Zeile::getEinheitspreis, Regieliste.Zeile::setEinheitspreis, new MyBigDecimalStringConverter());
        // Each call makes a fresh property whose listener writes changes into the line. The
        // checkbox edits the property directly, so no commit handler runs and updateSumme is not
        // called on toggling.
        colMaterial.setCellValueFactory(f -> {
            SimpleBooleanProperty material = new SimpleBooleanProperty(f.getValue().isMaterial());
            material.addListener((o, a, v) -> f.getValue().setMaterial(v));
            return material;
        });
        colMaterial.setCellFactory(CheckBoxTableCell.forTableColumn(colMaterial));
        // Computed from the line and recomputed only when the table refreshes, which updateSumme
        // does after every edit.
        colBetrag.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(RegielisteUtil.getBetrag(f.getValue())));
        colBetrag.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" \u20ac", 2)));
    }

    /**
     * Wires a column for display through the getter and for editing through the converter. A
     * commit writes the new value with the setter, then updateSumme refreshes the amount column,
     * the list and the total.
     */
    private <T> void editable(TableColumn<Regieliste.Zeile, T> column, Function<Regieliste.Zeile, T> getter,
            BiConsumer<Regieliste.Zeile, T> setter, StringConverter<T> converter) {
        column.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(getter.apply(f.getValue())));
        column.setCellFactory(TextFieldTableCell.forTableColumn(converter));
        column.setOnEditCommit(e -> {
            setter.accept(e.getRowValue(), e.getNewValue());
            updateSumme();
        });
    }

    /** @param propsTable the table settings of the project */
    public void updateData(Project project, Properties propsTable) {
        // The table shows the billing's own lists, which the add and remove handlers change in
        // step.
        this.project = project;
        listRegielisten.getItems().setAll(ProjectUtil.getAbrechnung(project).getRegieliste());
        // Column widths, visibility and order are restored from keys prefixed "TBL_REGIE_" and
        // then watched under the same prefix; without settings this is skipped.
        if (propsTable != null) {
            TableUtil.restoreTableWidthVisibilityPosition(tblZeilen, propsTable, "TBL_REGIE_");
            TableUtil.listenTableWidthVisibilityPosition(tblZeilen, propsTable, "TBL_REGIE_");
        }
        // On an empty list nothing is selected and show is not called.
        listRegielisten.getSelectionModel().selectFirst();
    }

    private void show(Regieliste rl) {
        // A null list disables the pane, empties the date and the table, and blanks the total.
        paneRegieliste.setDisable(rl == null);
        datePicker.setValue(rl == null ? null : TimeUtil.toLocalDate(rl.getDatum()));
        tblZeilen.getItems().setAll(rl == null ? List.of() : rl.getZeile());
        updateSumme();
    }

    private void updateSumme() {
        Regieliste rl = listRegielisten.getSelectionModel().getSelectedItem();
        // Both views are refreshed before the total is set, so amount cells and list texts match
        // the edited line.
        tblZeilen.refresh();
        listRegielisten.refresh();
        // Shows the localized "lbl.summe" label with the amount formatted by format2.
        labelSumme.setText(rl == null ? "" : "\u2211 " + resources.getString("lbl.summe") + ": "
                + NumberToFormat.format2(RegielisteUtil.getBetrag(rl)) + " \u20ac");
    }

    @FXML
    void handleAddRegieliste() {
        // The helper adds the new list to the project; this adds it to the view, and selecting it
        // calls show.
        Regieliste rl = RegielisteUtil.createAndAddRegieliste(project);
        listRegielisten.getItems().add(rl);
        listRegielisten.getSelectionModel().select(rl);
    }

    @FXML
    void handleRemoveRegieliste() {
        Regieliste rl = listRegielisten.getSelectionModel().getSelectedItem();
        if (rl != null) {
            // Removing the selected entry changes the selection, which calls show for the next
            // list or for null.
            ProjectUtil.getAbrechnung(project).getRegieliste().remove(rl);
            listRegielisten.getItems().remove(rl);
        }
    }

    @FXML
    void handleAddZeile() {
        // Needs a selected list; the new empty line is added to the model and the table, then
        // selected.
        Regieliste rl = listRegielisten.getSelectionModel().getSelectedItem();
        if (rl != null) {
            Regieliste.Zeile zeile = new Regieliste.Zeile();
            rl.getZeile().add(zeile);
            tblZeilen.getItems().add(zeile);
            tblZeilen.getSelectionModel().select(zeile);
            updateSumme();
        }
    }

    @FXML
    void handleRemoveZeile() {
        Regieliste rl = listRegielisten.getSelectionModel().getSelectedItem();
        Regieliste.Zeile zeile = tblZeilen.getSelectionModel().getSelectedItem();
        // Needs both a list and a line selected.
        if (rl != null && zeile != null) {
            rl.getZeile().remove(zeile);
            tblZeilen.getItems().remove(zeile);
            updateSumme();
        }
    }
}
